/*
 * Builds its view in code: an optional Kiip button above a list that fills the rest of the screen.
 * Each resume starts a BackendTask for the offers. Its result replaces the list's rows on the main
 * thread and posts the balance the backend reported as a BalanceEvent for other screens. The rows
 * list is the adapter's backing store, so it is only changed together with a notifyDataSetChanged
 * call.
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

import com.belmelio.datarewards.activity.KiipActivity;
import com.belmelio.datarewards.model.BaseOfferModel;
import com.belmelio.datarewards.model.redeemed.OfferState;
import com.belmelio.datarewards.util.BalanceEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.kiip.sdk.Kiip;
import simplifii.framework.rest.TaskRequests;

/**
 * The "earn" tab: the offers the backend has for the user, and Kiip rewards when Kiip runs.
 */
public class EarnFragment extends Fragment {

    private final List<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static EarnFragment newInstance() {
        return new EarnFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        // The button appears only when a Kiip instance exists at view creation; it is not added
        // later if Kiip starts afterwards.
        if (Kiip.getInstance() != null) {
            Button kiip = new Button(getContext());
            kiip.setText("Kiip");
            kiip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(), KiipActivity.class));
                }
            });
            layout.addView(kiip);
        }

        ListView list = new ListView(getContext());
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        // Height 0 with weight 1 makes the list take all the space left after the button.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        new BackendTask<BaseOfferModel>(TaskRequests.OFFERS, BaseOfferModel.class) {
            @Override
            void onResult(BaseOfferModel result) {
                // A failed or unsuccessful call leaves the previous rows and balance untouched.
                if (result == null || !result.isStatus() || adapter == null) {
                    return;
                }
                rows.clear();
                if (result.getData() != null) {
                    for (OfferState offer : result.getData().getOffers()) {
                        // Each row reads as the name, two spaces and the amount with a plus sign,
                        // for example "Survey  +50".
                        rows.add(offer.getName() + "  +" + offer.getAmount());
                    }
                }
                adapter.notifyDataSetChanged();
                EventBus.getDefault().post(new BalanceEvent(result.getBalanceFloat()));
            }
        }.execute();
    }
}
