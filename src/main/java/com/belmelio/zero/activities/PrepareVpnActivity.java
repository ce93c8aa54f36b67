/*
 * Gets the user's VPN consent before starting AFZeroVpnService. onStart asks VpnService.prepare
 * whether consent is needed; if so, a non-cancelable dialog leads to the system consent screen,
 * whose answer arrives in onActivityResult. Granted consent starts the service and finishes the
 * activity. A refusal posts a disconnect event and shows an error dialog that clears the connected
 * preference.
 */
package com.belmelio.zero.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belmelio.sdk.core.util.Preferences;
import com.belmelio.zero.R;
import com.belmelio.zero.di.AppComponent;
import com.belmelio.zero.events.ConnectionReason;
import com.belmelio.zero.events.DisconnectEvent;
import com.belmelio.zero.events.DisconnectReason;
import com.belmelio.zero.services.AFZeroVpnService;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

public class PrepareVpnActivity extends Activity {
    @Inject
    EventBus eventBus;


    public static Intent createIntent(ConnectionReason connectionReason, Context context) {
        Intent intent = new Intent(context, PrepareVpnActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers without an activity context, such as a service,
        // start this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.belmelio.zero.activities.CONNECTION_REASON_EXTRA", connectionReason);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(android.R.layout.simple_spinner_item);
        // Injection in onCreate sets eventBus before any later path posts to it.
        AppComponent.get(getApplication()).inject(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // prepare returns null when consent has already been granted, so the service starts
        // without a dialog.
        Intent intent = VpnService.prepare(getApplicationContext());
        if (intent != null) {
            showPrepareDialog(intent);
        } else {
            startVpnService();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including the user backing out of the system screen,
        // counts as a refusal; requestCode is not checked because only one request is made.
        if (resultCode == Activity.RESULT_OK) {
            startVpnService();
        } else {
            showErrorDialog();
        }
    }

    private void showErrorDialog() {
        // The USER_BLOCKED event is posted before the dialog appears, so listeners learn of the
        // refusal even if the dialog is never confirmed.
        eventBus.post(new DisconnectEvent(DisconnectReason.USER_BLOCKED));
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        final View dialogView = getLayoutInflater().inflate(R.layout.vpn_dialog_layout, null);

        dialog.setView(dialogView);
        dialog.setCancelable(false);

        dialogView.findViewById(R.id.vpn_dial_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the connected flag in preferences before the activity closes.
                Preferences.putBoolean("com.belmelio.zero.IS_CONNECTED_PREF", false);
                finish();
                dialog.dismiss();
            }
        });

        ((TextView) dialogView.findViewById(R.id.vpn_dial_title)).setText(getResources().getString(R.string.vpn_error_title));
        ((TextView) dialogView.findViewById(R.id.vpn_dial_message)).setText(getResources().getString(R.string.vpn_error_msg));
        dialog.show();
    }

    private void showPrepareDialog(final Intent intent) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        final View dialogView = getLayoutInflater().inflate(R.layout.vpn_dialog_layout, null);

        dialog.setView(dialogView);
        dialog.setCancelable(false);

        dialogView.findViewById(R.id.vpn_dial_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is the only one used; the answer comes back through
                // onActivityResult.
                startActivityForResult(intent, 0);
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    private void startVpnService() {
        startService(new Intent(getApplicationContext(), AFZeroVpnService.class));
        // The activity only relays consent, so it closes once the service has been started.
        finish();
    }


}
