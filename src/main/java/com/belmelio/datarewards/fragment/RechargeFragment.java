/*
 * Shows the stored balance and the phone number saved in the framework preferences, with a button
 * that sends a recharge request for that number through BackendTask. On success the new balance
 * goes out as a BalanceEvent and the text is redrawn from RewardsBalance; on failure a toast shows
 * the backend's error code.
 */
package com.belmelio.datarewards.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmelio.datarewards.RewardsBalance;
import com.belmelio.datarewards.model.RechargeModel;
import com.belmelio.datarewards.util.BalanceEvent;

import org.greenrobot.eventbus.EventBus;

import simplifii.framework.rest.TaskRequests;
import simplifii.framework.utility.Preferences;

/**
 * The "recharge" tab: turns the balance into mobile data for the signed-in phone number.
 */
public class RechargeFragment extends Fragment {

    private TextView balanceText;

    public static RechargeFragment newInstance() {
        return new RechargeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        balanceText = new TextView(getContext());
        layout.addView(balanceText);

        // Read once when the view is built, so a number changed later is used only after the view
        // is recreated; an empty string is sent if none was saved.
        final String phone = Preferences.getData("Phone", "");
        TextView phoneText = new TextView(getContext());
        phoneText.setText(phone);
        layout.addView(phoneText);

        final Button recharge = new Button(getContext());
        recharge.setText("Recharge");
        recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until the answer arrives, so repeated taps cannot start several
                // recharges at once.
                recharge.setEnabled(false);
                new BackendTask<RechargeModel>(TaskRequests.RECHARGE, RechargeModel.class, phone) {
                    @Override
                    void onResult(RechargeModel result) {
                        // Re-enabled on every outcome; when the fragment is no longer attached,
                        // the toast and the text update are skipped.
                        recharge.setEnabled(true);
                        if (getContext() == null) {
                            return;
                        }
                        if (result != null && result.isStatus()) {
                            EventBus.getDefault().post(new BalanceEvent(result.getBalanceFloat()));
                            balanceText.setText(RewardsBalance.getDisplayBalance());
                        } else {
                            // A null result means no answer was obtained, so a fixed message takes
                            // the place of the missing code.
                            Toast.makeText(getContext(), result != null ? result.getCode() : "No connection",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            }
        });
        layout.addView(recharge);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        balanceText.setText(RewardsBalance.getDisplayBalance());
    }
}
