/*
 * Offers a diagnostic screen with switches that connect or disconnect the XMPP service connection
 * and the PPS web socket, plus a button that reports whether a VPN is active. Each switch is set
 * from the current connection state before its listener is attached, so setting that initial
 * position does not itself connect or disconnect anything. After that, each toggle drives its
 * connection directly. The switches read the state only once, when the view is created, and
 * nothing here updates them if a connection changes by other means.
 */
package com.ba.mobile.android.primo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.network.PpsWebSocketManager2;
import com.primo.mobile.android.app.R;

public class ZendeskHelpFragment extends BaseFragment {

    /** The constant TAG. */
    public static final String TAG = "" + ZendeskHelpFragment.class.getSimpleName();

    public static ZendeskHelpFragment create() {
        ZendeskHelpFragment f = new ZendeskHelpFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_test, container, false);
        initViews(root);
        return root;
    }

    protected void initViews(View v) {

        final Switch xmppSwitch = (Switch) v.findViewById(R.id.switchXmpp);
        // Set before the listener exists, so this does not call connect or disconnect.
        xmppSwitch.setChecked(SmackConnection.getInstance().isServiceConnected());
        xmppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checked connects the XMPP service and unchecked disconnects it, with no check of
                // the current state.
                if (isChecked) {
                    SmackConnection.getInstance().connect();
                } else {
                    SmackConnection.getInstance().disconnect();
                }
            }
        });

        final Switch ppsSwitch = (Switch) v.findViewById(R.id.switchPps);
        ppsSwitch.setChecked(PpsWebSocketManager2.getInstance().isConnected());
        ppsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    PpsWebSocketManager2.getInstance().connect();
                } else {
                    // Turning the switch off calls disconnectAndStop rather than a plain
                    // disconnect.
                    PpsWebSocketManager2.getInstance().disconnectAndStop();
                }
            }
        });

        final TextView vpnView = (TextView) v.findViewById(R.id.textViewVPN);
        vpnView.setTypeface(primaryTypeface);

        Button btnVPN = (Button) v.findViewById(R.id.buttonVPN);
        btnVPN.setTypeface(boldTypeface);
        btnVPN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks the VPN state on every click and replaces the text with the result, true
                // or false.
                vpnView.setText("VPN is turned on  = " + NetworkUtils.isVpnConnected());
            }
        });
    }
}
