/*
 * Shows the user's rewards transaction history as a paged list, with the current balance above it.
 * onPostCreate requests page 1, and onPostExecute routes each result to handleResponse.
 * handleResponse replaces the list for page 1 or appends for later pages, updates the shared
 * balance, and adds a load-more footer while pages remain. An error code can trigger one token
 * fetch, whose success reloads page 1, or it can trigger a logout. Push broadcasts arrive through
 * onReceive and show a dialog whose OK button also reloads page 1.
 */
package com.belmelio.datarewards.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belmelio.datarewards.AppResources;
import com.belmelio.datarewards.DataRewardsModule;
import com.belmelio.datarewards.RewardsBalance;
import com.belmelio.datarewards.model.TokenModel;
import com.belmelio.datarewards.model.transactions.TransactionData;
import com.belmelio.datarewards.model.transactions.TransactionResponse;
import com.belmelio.datarewards.util.SessionUtil;
import com.belmelio.sdk.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import simplifii.framework.activity.BaseActivity;
import simplifii.framework.adapter.CustomListAdapter;
import simplifii.framework.adapter.CustomListAdapterInterface;
import simplifii.framework.receivers.GenericBroadcaster;
import simplifii.framework.rest.TaskRequests;
import simplifii.framework.utility.Preferences;
import simplifii.framework.utility.Util;

public class TransactionActivity extends BaseActivity implements CustomListAdapterInterface {

    /**
     * Holds the most recently parsed response. The footer's click listener reads it at click time,
     * so the next page number comes from the latest response, not from the one present when the
     * footer was added.
     */
    private TransactionResponse response;
    private ListView transactionList;
    /**
     * Backing list shared with the adapter. It is changed in place, and
     * adapter.notifyDataSetChanged then redraws it.
     */
    private List<TransactionData> transactions = new ArrayList<>();
    private CustomListAdapter<TransactionData> adapter;
    private View footerView;
    /**
     * Set once the footer has been added. updateFooter uses it to remove the footer before
     * deciding again, so the footer is not stacked twice.
     */
    private boolean footerAdded;
    /**
     * Limits token refresh to one fetch per activity instance, because nothing here clears it. A
     * repeated 1005 code shows the empty view instead of fetching again.
     */
    private boolean tokenRequested;

    @Override
    protected boolean isRegistrationNeeded() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.activity_transaction);
        initToolBar(getString(AppResources.string.rewards_transaction_history_title));
        transactionList = (ListView) findViewById(AppResources.id.lv_transactions);
        // The adapter must exist before any result arrives, since handleResponse calls
        // adapter.notifyDataSetChanged.
        setupAdapter();
        initFooter();

    }

    @Override
    protected void onInternetException() {
        super.onInternetException();
    }

    private void initFooter() {
        footerView = LayoutInflater.from(this).inflate(AppResources.layout.layout_footer_load_more, null);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first page is requested here, after onCreate has built the list and adapter that the
        // result will update.
        loadTransactions(1);
    }

    private void loadTransactions(int page) {
        // TRANSACTIONS loads the first page, TRANSACTIONS_MORE any further page
        int taskCode = (page == 1) ? TaskRequests.TRANSACTIONS : TaskRequests.TRANSACTIONS_MORE;
        // The page travels with the request. taskCode lets onPostExecute tell a first page, which
        // replaces the list, from a later page, which is appended.
        executeTask(taskCode, TransactionResponse.class, DataRewardsModule.getAppUuid(), page);
    }

    @Override
    public void onPostExecute(Object output, int taskCode, Object... params) {
        super.onPostExecute(output, taskCode, params);
        // A null result from any task, including a token fetch, shows the empty view and leaves
        // the list as it was.
        if (output == null) {
            showEmptyView();
            return;
        }
        switch (taskCode) {
            case TaskRequests.TRANSACTIONS:
                handleResponse(false, output);
                break;
            case TaskRequests.TRANSACTIONS_MORE:
                handleResponse(true, output);
                break;
            case TaskRequests.TOKEN:
                if (output != null) {
                    TokenModel tokenModel = (TokenModel) output;
                    // A successful token fetch retries the history from page 1; a failed one shows
                    // the empty view.
                    if (tokenModel.isStatus()) {
                        loadTransactions(1);
                    } else {
                        showEmptyView();
                    }

                }
                break;
        }
    }

    private void handleResponse(boolean append, Object output) {
        response = (TransactionResponse) output;
        if (response == null) {
            showEmptyView();
            return;
        }
        if (response.isStatus()) {
            // The balance is stored in RewardsBalance before display, so showBalance shows the
            // value from this response.
            RewardsBalance.setBalance(response.getBalanceFloat());
            showBalance();
            // On a first page the old rows are dropped, so a reload after a token refresh or a
            // push dialog does not duplicate entries.
            if (!append) {
                transactions.clear();
            }
            List<TransactionData> transactions = response.getData();
            // An empty or missing data list shows the empty view, and rows already in the list
            // stay.
            if (transactions != null && transactions.size() > 0) {
                hideEmptyView();
                this.transactions.addAll(transactions);
            } else {
                showEmptyView();
            }
            // The footer is settled before notifying, so the list redraws with the new rows and
            // the footer state together.
            updateFooter();
            adapter.notifyDataSetChanged();
        } else {
            // A failed status passes the server code to handleErrorCode and leaves the list,
            // balance and footer untouched.
            String code = response.getCode();
            handleErrorCode(code);
        }
    }

    private void handleErrorCode(String code) {
        // Code 1005 starts a token refresh and 1006 logs out. Any other code, including null,
        // shows the empty view.
        if ("1005".equalsIgnoreCase(code)) {
            refreshToken();
        } else if ("1006".equalsIgnoreCase(code)) {
            SessionUtil.logout(this);
        } else {
            showEmptyView();
        }
    }

    private void setupAdapter() {
        adapter = new CustomListAdapter<>(this, AppResources.layout.row_transaction, transactions, this);
        transactionList.setAdapter(adapter);
        // The framework empty view is hidden right after being registered, so it is not shown
        // while the first page loads.
        transactionList.setEmptyView(findViewById(android.R.id.empty));
        hideEmptyView();
    }

    private void showBalance() {
        setText(getString(AppResources.string.rewards_transaction_history_total), AppResources.id.tv_current_balance);
        setText(RewardsBalance.getDisplayBalance(), AppResources.id.tv_balance_amount);
    }

    private void fetchToken() {
        executeTask(TaskRequests.TOKEN, TokenModel.class, DataRewardsModule.getAppUuid());
    }

    private void refreshToken() {
        if (!tokenRequested) {
            fetchToken();
            tokenRequested = true;
        } else {
            showEmptyView();
        }
    }

    private void updateFooter() {
        if (footerAdded) {
            transactionList.removeFooterView(footerView);
        }
        // For example, currentPage 2 with pages 3 keeps the footer. Clicking it loads page 3 as
        // TRANSACTIONS_MORE, and when that page reports currentPage 3 the footer is removed and
        // not added back.
        if (response.getCurrentPage() < response.getPages()) {
            transactionList.addFooterView(footerView);
            footerAdded = true;
            // The listener is set again on each add, replacing the earlier one on the same reused
            // view.
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadTransactions(response.getCurrentPage() + 1);
                }
            });
        }
    }

    private void hideEmptyView() {
        hideVisibility(android.R.id.empty);
    }

    private void showEmptyView() {
        showVisibility(android.R.id.empty);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup, int layoutId, LayoutInflater inflater) {
        TransactionViewHolder holder;
        // Rows are recycled. A new view gets a holder stored in its tag, and a recycled view
        // reuses that holder and skips the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, null);
            holder = new TransactionViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TransactionViewHolder) convertView.getTag();
        }
        TransactionData transaction = transactions.get(position);
        // For an amount of 50, the text is 50, a space, then the stored currency.
        String amount = transaction.getAmount() + " " + Preferences.getCurrency();
        StringBuffer src = new StringBuffer();
        String carrierName = getString(AppResources.string.airfoxsdk_carrier_name);
        // A non-empty carrier name gets a trailing space so the type label follows it, and an
        // empty one adds nothing.
        carrierName = StringUtils.isEmpty(carrierName) ? "" : carrierName + " ";
        src.append(carrierName);

        // Types are matched ignoring case. An unknown or null type leaves only the carrier prefix
        // as the source text.
        if ("offer".equalsIgnoreCase(transaction.getType())) {
            src.append(getString(AppResources.string.airtime_earned));
        } else if ("recharge".equalsIgnoreCase(transaction.getType())) {
            src.append(getString(AppResources.string.airtime_recharged));
        } else if ("survey".equalsIgnoreCase(transaction.getType())) {
            src.append(getString(AppResources.string.airtime_earned_survey));
        } else if ("video".equalsIgnoreCase(transaction.getType())) {
            src.append(getString(AppResources.string.airtime_earned_video));
        }
        holder.sourceText.setText(src.toString());
        holder.amountText.setText(amount);
        // Converts the server timestamp, which carries milliseconds, to a short month-day-year
        // form.
        String date = Util.convertDateFormat(transaction.getDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS", "MMM dd, yyyy");
        holder.dateText.setText(date);
        return convertView;

    }

    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);
        // Only the push broadcast action is handled here; other actions reach only the base class.
        if (GenericBroadcaster.ACTION_PUSH_BROADCAST.equals(intent.getAction())) {
            handlePushIntent(intent);
        }
    }

    public void handlePushIntent(final Intent intent) {
        // The title and message come from the pushTitle and pushMessage extras, and an absent
        // extra gives null.
        String title = intent.getStringExtra("pushTitle");
        String msg = intent.getStringExtra("pushMessage");
        showPushDialog(title, msg);
    }

    private void showPushDialog(String title, String msg) {
        Util.createAlertDialog(this, msg, title, false, getString(android.R.string.ok), null,
                new Util.DialogListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirming the dialog reloads page 1, replacing the list with fresh
                        // data. The negative callback does nothing.
                        loadTransactions(1);
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Caches the three text views of a transaction row, so getView fills them without searching
     * the row again.
     */
    class TransactionViewHolder {
        TextView amountText, dateText, sourceText;

        TransactionViewHolder(View itemView) {
            amountText = (TextView) itemView.findViewById(AppResources.id.tv_transaction_amount);
            dateText = (TextView) itemView.findViewById(AppResources.id.tv_transaction_date);
            sourceText = (TextView) itemView.findViewById(AppResources.id.tv_transaction_source);
        }
    }
}
