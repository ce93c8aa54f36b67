/*
 * Shows the account's billing history as a list filled one page of ten entries at a time, and
 * extended by pulling up from the bottom. initViews sets up the views and requests the first page.
 * The loadPage callback either appends entries and turns the pull on, or turns it off and shows
 * the empty section or a "no more" toast. The loading flag, nextPage and previousCount are shared
 * between that callback and the refresh listener that setRefreshState installs, and they stop a
 * pull from starting a second request while one is in flight.
 */
package com.ba.mobile.android.primo.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.adapter.BillingHistoryAdapter;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.HistoryEntry;
import com.ba.mobile.android.primo.api.request.TimeRangePagedRequest;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.BillingHistoryResponse;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.primo.mobile.android.app.R;

import java.util.List;

public class BillingHistoryFragment extends BaseFragment {

    private RecyclerView transactionHistoryList;
    private BillingHistoryAdapter adapter = null;
    /**
     * Zero-based index of the next page to request. It becomes page + 1 after a non-empty page and
     * goes back to 0 whenever the pull gesture is turned off.
     */
    private int nextPage = 0;
    /**
     * Size of the list before the latest append, which is also the position of the first new entry
     * and the scroll target.
     */
    private int previousCount = 0;
    private LinearLayout emptySection;
    private ProgressBar progressBar;
    /**
     * Set at the start of loadPage and cleared by its callback or by setRefreshState; the refresh
     * listener checks it to skip overlapping requests.
     */
    protected boolean loading = false;
    private SwipyRefreshLayout swipeLayout;

    private List<HistoryEntry> billingHistory = null;

    public static BillingHistoryFragment newInstance() {
        BillingHistoryFragment fragment = new BillingHistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_billing_history, container, false);
        initViews(view);
        setHasOptionsMenu(true);
        return view;
    }

    protected void initViews(View view) {

        transactionHistoryList = (RecyclerView) view.findViewById(R.id.transaction_history_list);
        setActionBarTitle(getString(R.string.title_billing_history));
        Typeface font = PrimoApplication.getInstance().getRegularTypeface();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        transactionHistoryList.setLayoutManager(linearLayoutManager);

        swipeLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipeLayoutBillingHistoryFragment);
        swipeLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
        // The bottom pull stays off until a non-empty page arrives, so the user cannot ask for the
        // next page before the first one has loaded.
        swipeLayout.setEnabled(false);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        // Both are cleared before the first load so that a recreated view starts a new list and
        // adapter rather than appending to the old ones.
        billingHistory = null;
        adapter = null;

        loadPage(0);

        emptySection = (LinearLayout) view.findViewById(R.id.empty_section);
        TextView emptyText = (TextView) view.findViewById(R.id.empty_text);
        emptyText.setTypeface(font);


    }

    /**
     * Requests one page. The local index is zero-based, so page 0 is sent as request page 1 with a
     * page size of 10, and page 2 as request page 3.
     */
    private void loadPage(final int page) {

        loading = true;

        // The progress bar is shown only for the first page; later pages are started by the pull
        // gesture, whose spinner setRefreshState stops.
        if(page == 0)
            progressBar.setVisibility(View.VISIBLE);

        try {

            AccountManager2.getInstance().getBillingHistory(
                new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse apiResponse) {

                        // A response that arrives after the fragment is detached is dropped,
                        // because the views and resources it would touch may no longer be usable;
                        // only the loading flag below is cleared.
                        if ((apiResponse != null && apiResponse.isSuccess()) && isAdded()) {

                            List<HistoryEntry> phHistory = ((BillingHistoryResponse) apiResponse).getBillingHistory();

                            if (phHistory != null && !phHistory.isEmpty()) {

                                // The first non-empty page becomes the backing list itself; for
                                // later pages the current size is recorded before their entries
                                // are appended.
                                if (billingHistory == null) {

                                    billingHistory = phHistory;
                                    previousCount = 0;

                                } else {

                                    // For example, with 10 entries already shown, previousCount
                                    // becomes 10, and the first entry of the next page lands at
                                    // position 10, where the list then scrolls.
                                    previousCount = billingHistory.size();

                                }

                                nextPage = page + 1;

                                if (adapter == null) {

                                    // The adapter is built with billingHistory, and later pages
                                    // are added to that same list object and announced with
                                    // notifyDataSetChanged.
                                    adapter = new BillingHistoryAdapter(getActivity(), billingHistory);
                                    transactionHistoryList.setAdapter(adapter);
                                    int count = adapter.getItemCount();

                                    emptySection.setVisibility(View.INVISIBLE);

                                } else {

                                    billingHistory.addAll(phHistory);

                                    adapter.notifyDataSetChanged();
                                    transactionHistoryList.setAdapter(adapter);
                                    // The scroll is posted so it runs after the list has handled
                                    // the data change; the size check keeps the target inside the
                                    // list.
                                    transactionHistoryList.post(new Runnable() {
                                        @Override public void run() {
                                            if(adapter != null && adapter.getItemCount() >= previousCount)
                                                transactionHistoryList.smoothScrollToPosition(previousCount);
                                        }
                                    });

                                }

                                // A non-empty page means more may follow, so the bottom pull is
                                // turned on to fetch nextPage.
                                setRefreshState(true);

                            } else {

                                // An empty or missing page ends paging: the pull is turned off and
                                // nextPage resets to 0. An empty adapter shows the empty section;
                                // otherwise a toast says nothing more was found.
                                setRefreshState(false);

                                if (adapter == null || 0 == adapter.getItemCount())
                                    emptySection.setVisibility(View.VISIBLE);
                                else
                                    Toast.makeText(PrimoApplication.getInstance().getApplicationContext(),
                                            getResources().getString(R.string.search_txt_user_no_more_found),
                                            Toast.LENGTH_SHORT).show();

                            }

                            progressBar.setVisibility(View.INVISIBLE);

                        }

                        loading = false;

                    }

                    @Override
                    public void onError(int status, String errorMessage) {

                        if(isAdded()) {

                            // Turning the pull off here also resets nextPage to 0 and clears the
                            // loading flag.
                            setRefreshState(false);
                            progressBar.setVisibility(View.INVISIBLE);
                            emptySection.setVisibility(View.INVISIBLE);

                        }

                    }
                },
                new TimeRangePagedRequest(10, page + 1)
            );

        } catch (Throwable e) {

            // Catches failures thrown while issuing the request, before any callback runs, and
            // leaves the list as it was.
            setRefreshState(false);
            LogManager.getInstance().logWithError(1, "TransactionHistoryFragment", "loadTransactionHistory", e);
            progressBar.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * Stops the refresh spinner, clears the loading flag and turns the bottom pull on or off. The
     * listener is replaced on every call and loads nextPage only when no request is in flight.
     */
    private void setRefreshState(boolean scrollEnabled) {

        swipeLayout.setRefreshing(false);
        loading = false;
        swipeLayout.setEnabled(scrollEnabled);
        swipeLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {

                if (!loading)
                    loadPage(nextPage);

            }
        });

        if (!scrollEnabled) nextPage = 0;

    }

}
