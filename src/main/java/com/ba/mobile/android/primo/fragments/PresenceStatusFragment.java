/*
 * Lets the user pick one of four presence statuses: online, away, busy or invisible. Tapping a row
 * passes the status string to the listener given at creation, navigates back if the fragment is
 * still attached, and records the status for analytics. When the view is created, the current SIP
 * status from the presence manager gets a check mark. The listener is dropped on detach.
 */
package com.ba.mobile.android.primo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.account.SipPresenceManager;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.callback.PairSelectionListener;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.primo.mobile.android.app.R;

public class PresenceStatusFragment extends BaseFragment {

    /**
     * The fragment's TAG is set to "w", unlike other fragments, which derive theirs from the class
     * name.
     */
    public static final String TAG = "w";

    private ImageView onlineCheck;
    private ImageView awayCheck;
    private ImageView dndCheck;
    private ImageView invisibleCheck;
    /**
     * The listener is kept in a field rather than in the argument bundle. It is therefore null on
     * any instance not built through newInstance or setStatusListener, which is why setStatus
     * checks for null.
     */
    private PairSelectionListener statusListener;

    public static PresenceStatusFragment newInstance(PairSelectionListener l) {
        PresenceStatusFragment f = new PresenceStatusFragment();
        f.setStatusListener(l);
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_status_dialog, container,false);
        initViews(v);
        // This screen contributes no options menu items.
        setHasOptionsMenu(false);
        return v;
    }

    protected void initViews(View v) {

        setActionBarTitle(getString(R.string.title_status));

        RelativeLayout onlineLayout = (RelativeLayout) v.findViewById(R.id.online_layout);
        onlineLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setStatus("online");
            }
        });
        RelativeLayout awayLayout = (RelativeLayout) v.findViewById(R.id.away_layout);
        awayLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setStatus("away");
            }
        });
        RelativeLayout busyLayout = (RelativeLayout) v.findViewById(R.id.busy_layout);
        busyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The "busy" row corresponds to the dndCheck mark shown by showStatusMark.
                setStatus("busy");
            }
        });
        RelativeLayout hiddenLayout = (RelativeLayout) v.findViewById(R.id.hidden_layout);
        hiddenLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setStatus("invisible");
            }
        });

        TextView tv = (TextView) v.findViewById(R.id.textView_online);
        tv.setTypeface(primaryTypeface);
        tv = (TextView) v.findViewById(R.id.textView_away);
        tv.setTypeface(primaryTypeface);
        tv = (TextView) v.findViewById(R.id.textView_busy);
        tv.setTypeface(primaryTypeface);
        tv = (TextView) v.findViewById(R.id.textView_hidden);
        tv.setTypeface(primaryTypeface);

        onlineCheck = (ImageView) v.findViewById(R.id.online_check_mark);
        awayCheck = (ImageView) v.findViewById(R.id.away_check_mark);
        dndCheck = (ImageView) v.findViewById(R.id.dnd_check_mark);
        invisibleCheck = (ImageView) v.findViewById(R.id.invisible_check_mark);
        // Marks the status that is current at the moment the view is built. It is not refreshed
        // while the screen stays open.
        showStatusMark(SipPresenceManager.getInstance().getSipStatus());

    }

    /**
     * Shows the check mark next to the current presence status, only while the service is connected
     */
    private void showStatusMark(String sipStatus) {
        // All four marks are hidden first, so at most one is ever visible and none is shown while
        // disconnected.
        onlineCheck.setVisibility(View.GONE);
        awayCheck.setVisibility(View.GONE);
        dndCheck.setVisibility(View.GONE);
        invisibleCheck.setVisibility(View.GONE);

        if (!SmackConnection.getInstance().isServiceConnected()) {
            return;
        }

        // "unknown" is shown as online. A status matching none of these strings leaves every mark
        // hidden.
        if (sipStatus.equalsIgnoreCase("online") || sipStatus.equalsIgnoreCase("unknown")) {
            onlineCheck.setVisibility(View.VISIBLE);
        } else if (sipStatus.equalsIgnoreCase("away")) {
            awayCheck.setVisibility(View.VISIBLE);
        } else if (sipStatus.equalsIgnoreCase("invisible")) {
            invisibleCheck.setVisibility(View.VISIBLE);
        } else if (sipStatus.equalsIgnoreCase("busy")) {
            dndCheck.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener is notified before navigating back. Analytics tracking runs even when the
     * fragment is no longer attached.
     */
    public void setStatus(String status) {
        if (statusListener != null)
            statusListener.onPairSelected(status, null);
        if (isAdded()) {
            navigateBack();
        }
        AnalyticsTracker.getInstance().trackStatus(status);
    }

    public void setStatusListener(PairSelectionListener sL) {
        statusListener = sL;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment never forwards a selection to a listener that may
        // belong to a destroyed screen.
        statusListener = null;
    }
}
