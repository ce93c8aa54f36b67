/*
 * Loads the user's call history page by page from the account manager into a RecyclerView, with a
 * swipe from the bottom to fetch the next page. initViews clears the list and adapter and requests
 * page 0. Each non-empty page either creates the adapter around the first list or appends to that
 * list and scrolls to the first new row, then enables swipe loading. An empty page turns swipe
 * loading off and shows either a "no more" toast or the empty view. nextPage, lastCount, loading
 * and callHistory are shared between the network callback and the refresh listener.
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
import com.ba.mobile.android.primo.adapter.CallingHistoryAdapter;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.CallRecord;
import com.ba.mobile.android.primo.api.request.PagedTimeRangeRequest;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.primo.mobile.android.app.R;

import java.util.List;

/**
 * Shows the user's calling history, loaded page by page.
 */
public class CallingHistoryFragment extends BaseFragment {


    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout emptyView;
    private SwipyRefreshLayout refreshLayout;
    private CallingHistoryAdapter adapter = null;
    /**
     * The zero-based page index that the next swipe requests; it goes back to 0 once no more pages
     * are expected.
     */
    private int nextPage = 0;
    private int lastCount = 0; //The last count in the List;
    /**
     * True while a request is in flight; the refresh listener checks it so swipes never start a
     * second request.
     */
    protected boolean loading = false;
    /**
     * The first page's list object becomes the adapter's backing list, and later pages are
     * appended to it.
     */
    private List<CallRecord> callHistory = null;

    public static CallingHistoryFragment newInstance() {
        CallingHistoryFragment fragment = new CallingHistoryFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_calling_history, container, false);

        initViews(rootView);

        setHasOptionsMenu(true);

        return rootView;
    }

    protected void initViews(View rootView) {
        setActionBarTitle(getString(R.string.title_calling_history));
        recyclerView = (RecyclerView) rootView.findViewById(R.id.calling_history_list);
        Typeface primaryTypeface = PrimoApplication.getInstance().getRegularTypeface();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        refreshLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.swipeLayoutCallingHistoryFragment);
        refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
        refreshLayout.setEnabled(false); //disable initially.

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        emptyView = (LinearLayout) rootView.findViewById(R.id.empty_section);
        TextView emptyText = (TextView) rootView.findViewById(R.id.empty_text);
        emptyText.setTypeface(primaryTypeface);

        // Clearing both means a rebuilt view starts again at page 0 with a fresh adapter instead
        // of appending to old rows.
        callHistory = null;
        adapter = null;
        loadCallHistory(0);
    }

    private void loadCallHistory(final int page) {
        loading = true;
        // Only the first page shows the central progress bar; later pages rely on the swipe
        // layout's indicator.
        if (page == 0) {
            progressBar.setVisibility(View.VISIBLE);
        }
        try {
            AccountManager2.getInstance().getCallHistory(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse apiResponse) {

                    if (apiResponse != null && apiResponse.isSuccess()) {
                        com.ba.mobile.android.primo.api.account3.CallHistoryResponse response = (com.ba.mobile.android.primo.api.account3.CallHistoryResponse) apiResponse;
                        final List<CallRecord> history = response.getCall_history();
                        if (isAdded()) {//applying only is the Calling Fragment is alive.
                            if (history != null && !history.isEmpty()) {
                                if (callHistory == null) {
                                    callHistory = history;
                                    lastCount = 0;
                                } else {
                                    // Records the size before appending, which is the index of the
                                    // first new row. For example, 10 rows plus a new page of 10
                                    // gives lastCount 10, so the list scrolls to position 10.
                                    lastCount = callHistory.size();
                                }
                                // Only a non-empty page advances the index; page 2 succeeding
                                // makes the next swipe request page 3.
                                nextPage = page + 1;
                                if (adapter == null) {
                                    adapter = new CallingHistoryAdapter(getActivity(), callHistory);
                                    recyclerView.setAdapter(adapter);
                                    adapter.getItemCount();
                                    emptyView.setVisibility(View.INVISIBLE);
                                } else {
                                    callHistory.addAll(history);
                                    adapter.notifyDataSetChanged();
                                    recyclerView.setAdapter(adapter);
                                    // Posting defers the scroll until the RecyclerView has
                                    // processed the enlarged data set.
                                    recyclerView.post(new Runnable() {
                                        public void run() {
                                            if (null != adapter && adapter.getItemCount() >= lastCount)
                                                recyclerView.smoothScrollToPosition(lastCount);
                                        }
                                    });
                                }
                                setupRefresh(true);
                            } else { //NULL or Empty List
                                setupRefresh(false);
                                // If rows are already showing, the user is told there are no more;
                                // if none were ever loaded, the empty section appears.
                                if (adapter != null && adapter.getItemCount() != 0) {
                                    Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), getResources().getString(R.string.search_txt_user_no_more_found), Toast.LENGTH_SHORT).show();
                                } else {
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                            }
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Cleared whether or not the response succeeded or the fragment is still
                    // added, so later swipes are not blocked.
                    loading = false;
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    progressBar.setVisibility(View.INVISIBLE);
                    setupRefresh(false);
                }
            }, new PagedTimeRangeRequest(10, page + 1));
        } catch (Throwable e) {
            // A synchronous failure hides both the progress bar and the empty view and turns swipe
            // loading off.
            LogManager.getInstance().logWithError(1, "CallingHistoryDialogFragment", "loadCallingHistory", e);
            progressBar.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
            setupRefresh(false);
        }
    }


    /**
     * Stops the refresh animation, clears the loading flag, enables the swipe only when more pages
     * may exist, and installs the listener again on every call.
     */
    private void setupRefresh(boolean hasMore) {
        refreshLayout.setRefreshing(false);
        loading = false;
        refreshLayout.setEnabled(hasMore);
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Swipes that arrive during a request are ignored rather than queued.
                if (!loading) {
                    loadCallHistory(nextPage);
                }

            }
        });
        if (!hasMore) {
            // Resetting here means that if swiping is enabled again, loading restarts at page 0.
            nextPage = 0;
        }
    }

}
