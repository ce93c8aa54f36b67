/*
 * Builds a status line, a connect/disconnect button and a data-usage view in code, and keeps them
 * matched to the tunnel's state. The button reads IS_VPN_CONNECTED. When it is set, the button
 * clears the user's choice and posts a StopEvent; otherwise it sets the choice and starts the
 * preparation activity with USER_REQUEST. While started, the fragment listens on the default
 * EventBus and redraws on the main thread for connection and disconnection events. onStart also
 * redraws from the stored flag to catch changes made while the fragment was stopped.
 */
package com.belmelio.zero.ui;

import android.net.TrafficStats;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmelio.datarewards.views.DataUsageView;
import com.belmelio.sdk.core.util.Preferences;
import com.belmelio.zero.activities.PrepareVpnActivity;
import com.belmelio.zero.events.ConnectionEvent;
import com.belmelio.zero.events.ConnectionReason;
import com.belmelio.zero.events.DisconnectEvent;
import com.belmelio.zero.events.StopEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Switches the zero-rating VPN on and off and shows the mobile data used.
 */
public class MainFragment extends Fragment {

    private static final String IS_CONNECTED_PREF = "com.belmelio.zero.IS_CONNECTED_PREF";
    private static final String IS_VPN_CONNECTED = "com.belmelio.zero.IS_VPN_CONNECTED";

    private TextView status;
    private Button toggle;
    private DataUsageView usage;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(getContext());
        layout.addView(status);
        toggle = new Button(getContext());
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice depends on the tunnel flag, not on the user's preference, so a user
                // who asked to connect but whose tunnel is not up sees Connect again.
                if (Preferences.getBoolean(IS_VPN_CONNECTED, false)) {
                    Preferences.putBoolean(IS_CONNECTED_PREF, false);
                    EventBus.getDefault().post(new StopEvent());
                } else {
                    Preferences.putBoolean(IS_CONNECTED_PREF, true);
                    startActivity(PrepareVpnActivity.createIntent(ConnectionReason.USER_REQUEST, getContext()));
                }
            }
        });
        layout.addView(toggle);
        usage = new DataUsageView(getContext());
        layout.addView(usage);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events never reach the views of a stopped
        // fragment.
        EventBus.getDefault().register(this);
        showState(Preferences.getBoolean(IS_VPN_CONNECTED, false));
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnected(ConnectionEvent event) {
        showState(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisconnected(DisconnectEvent event) {
        showState(false);
    }

    private void showState(boolean connected) {
        status.setText(connected ? "Connected" : "Disconnected");
        toggle.setText(connected ? "Disconnect" : "Connect");
        // Device-wide mobile byte counts since boot. When the counters are unavailable each call
        // returns -1, the sum is negative, and the usage view keeps its previous text.
        long mobileBytes = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
        if (mobileBytes >= 0) {
            // Whole mebibytes rounded down: 5,767,168 bytes gives "5".
            usage.setUsedData(String.valueOf(mobileBytes / (1024 * 1024)));
        }
    }
}
