/*
 * Builds its view in code: a list of pending offers filling the screen above a column of help
 * buttons. refresh runs on every resume and can also be called from outside. It loads the pending
 * offers through BackendTask, and the result replaces the rows, rebuilds the help buttons and
 * posts the reported balance as a BalanceEvent. The rows list backs the adapter, so it is only
 * changed before notifyDataSetChanged.
 */
package com.belmelio.datarewards.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belmelio.datarewards.RewardsState;
import com.belmelio.datarewards.activity.SupportWeb;
import com.belmelio.datarewards.model.redeemed.OfferState;
import com.belmelio.datarewards.model.redeemed.RedeemResponse;
import com.belmelio.datarewards.model.redeemed.SupportUrl;
import com.belmelio.datarewards.util.BalanceEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import simplifii.framework.rest.TaskRequests;

/**
 * The "pending" tab: offers done but not paid out yet (verifying or incomplete), with the help
 * pages the backend names.
 */
public class RedeemedFragment extends Fragment {

    private final List<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private LinearLayout supportLinks;

    public static RedeemedFragment newInstance() {
        return new RedeemedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(getContext());
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        supportLinks = new LinearLayout(getContext());
        supportLinks.setOrientation(LinearLayout.VERTICAL);
        layout.addView(supportLinks);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /** Reloads the pending offers. */
    public void refresh() {
        // Cleared before the request rather than after the answer, so a push that arrives during
        // the load sets the flag again and is not lost.
        RewardsState.pushReceived = false;
        new BackendTask<RedeemResponse>(TaskRequests.REDEEMED, RedeemResponse.class) {
            @Override
            void onResult(RedeemResponse result) {
                // Nothing changes when the call fails, or when the fragment has not built its view
                // or has no context any more; the previous rows and buttons stay.
                if (result == null || !result.isStatus() || adapter == null || getContext() == null) {
                    return;
                }
                rows.clear();
                for (OfferState state : result.getOfferStatusList()) {
                    // A row looks like "Survey  50  (verifying)": the name, the amount and the
                    // state in brackets.
                    rows.add(state.getName() + "  " + state.getAmount() + "  (" + state.getState() + ")");
                }
                adapter.notifyDataSetChanged();
                showSupportLinks(result.getSupporturls());
                EventBus.getDefault().post(new BalanceEvent(result.getBalanceFloat()));
            }
        }.execute();
    }

    private void showSupportLinks(List<SupportUrl> urls) {
        // Old buttons go first, so each refresh shows only the latest list; a null list leaves no
        // buttons.
        supportLinks.removeAllViews();
        if (urls == null) {
            return;
        }
        // Each button captures its own entry and opens SupportWeb with the page address under
        // "supportUrl" and its title under "ToolBarTitle".
        for (final SupportUrl url : urls) {
            Button link = new Button(getContext());
            link.setText(url.getTitle());
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(), SupportWeb.class)
                            .putExtra("supportUrl", url.getUrl())
                            .putExtra("ToolBarTitle", url.getTitle()));
                }
            });
            supportLinks.addView(link);
        }
    }
}
