/*
 * Shows one card per consent config in a RecyclerView and sends the user's accept or reject choice
 * to the server. onBindViewHolder gives each row one of three looks and wires its controls to
 * setConsent. setConsent uses setLoading to disable the row while the request runs. On success it
 * updates local consent state, sends a local broadcast and redraws every row. setConsentForAll
 * sends an accept for every item through the same path, showing progress on the holder created
 * last, and each view change made from a response is skipped once the fragment is no longer added.
 */
package com.ba.mobile.android.primo.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.ContainerConfig;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.ConsentSuccessResponse;
import com.primo.mobile.android.app.R;

import java.util.List;

public class ConsentsAdapter extends RecyclerView.Adapter<ConsentsAdapter.ConsentViewHolder> {

    /**
     * Log tag passed to LogManager when starting a consent request throws.
     */
    public final static String TAG = "h";

    /**
     * Same object as activity; used for inflating rows and loading drawables.
     */
    private Context context;
    private Activity activity;
    /**
     * Its isAdded state gates the view changes made from network callbacks and from setLoading, so
     * a late response does not touch the rows of a detached screen.
     */
    private Fragment fragment;

    /**
     * Held by reference as passed in. getItemCount treats null as empty, but onBindViewHolder and
     * setConsentForAll index it directly.
     */
    private final List<ContainerConfig> consents;
    /**
     * Overwritten by every onCreateViewHolder call, so it holds the holder created last, and is
     * null before the first one. setConsentForAll shows the loading state of every item on this
     * one holder.
     */
    private ConsentViewHolder currentHolder;
    /**
     * Both typefaces are read once from the application here and applied to each new holder's text
     * views in its constructor.
     */
    private Typeface boldTypeface;
    private Typeface regularTypeface;

    public ConsentsAdapter(Activity activity, Fragment fragment, List<ContainerConfig> items) {
        this.context = activity;
        this.activity = activity;
        this.fragment = fragment;
        this.consents = items;
        boldTypeface = PrimoApplication.getInstance().getBoldTypeface();
        regularTypeface = PrimoApplication.getInstance().getRegularTypeface();
    }


    /**
     * Inflates with attachToRoot false so that RecyclerView adds the view itself, then records the
     * new holder in currentHolder.
     */
    @Override
    public ConsentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.adapter_consents, viewGroup, false);
        currentHolder = new ConsentViewHolder(view);

        return currentHolder;
    }

    /**
     * Listeners are set again on each bind because holders are reused; each closure captures this
     * position's consent and holder.
     */
    @Override
    public void onBindViewHolder(final ConsentViewHolder holder, final int position) {

        final ContainerConfig consent = this.consents.get(position);
        holder.consentText.setText(consent.getDescription());
        holder.urlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = consent.getUrl();
                if(!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;
                NavigationManager.getInstance(PrimoApplication.getInstance().getCurrentActivity()).showWebPageViewer(url, "", false);

            }
        });

        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setConsent(holder, consent, true, null);
            }
        });


        holder.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setConsent(holder, consent, false, null);
            }
        });

        // rejectText sends the same reject as rejectButton and is shown only on rows in the
        // accepted state.
        holder.rejectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setConsent(holder, consent, false, null);

            }
        });

        // requiresUpdate wins over status: such a row gets the question icon and both buttons
        // whatever its status. Otherwise status 1 gives the accepted look, with the button layout
        // hidden and rejectText shown, and any other status gives the rejected look, with only the
        // accept button. Every branch sets the same eight views, so a recycled holder never keeps
        // the previous row's look.
        if (consent.isRequiresUpdate()) {
            holder.stateImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.consent_question));
            holder.titleText.setText(consent.getTitle());
            holder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.round_edget_box));
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.rejectButton.setVisibility(View.VISIBLE);
            holder.rejectButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_custom_small_selector_gray));
            holder.buttonLayout.setVisibility(View.VISIBLE);
            holder.rejectText.setVisibility(View.GONE);

        } else if (consent.getStatus() == 1) {
            holder.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.consent_accept));
            holder.titleText.setText(consent.getTitle());
            holder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.round_edget_box_green));
            holder.buttonLayout.setVisibility(View.GONE);
            holder.rejectText.setVisibility(View.VISIBLE);
            holder.acceptButton.setVisibility(View.GONE);
            holder.rejectButton.setVisibility(View.VISIBLE);
            holder.rejectButton.setBackground(ContextCompat.getDrawable(context, R.color.white));
        } else {
            holder.stateImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.consent_reject));
            holder.titleText.setText(consent.getTitle());
            holder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.round_edget_box_gray));
            holder.buttonLayout.setVisibility(View.VISIBLE);
            holder.rejectText.setVisibility(View.GONE);
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.rejectButton.setVisibility(View.GONE);
            holder.rejectButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_custom_small_selector_gray));

        }


    }

    /**
     * A null list counts as zero rows.
     */
    @Override
    public int getItemCount() {
        if (this.consents != null) {
            return this.consents.size();

        } else {
            return 0;
        }
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * apiCallback is optional and may be null. On success it is told only after the local updates,
     * and only when the response is non-null and successful and the fragment is still added. On
     * error it is told whatever the fragment state.
     */
    private void setConsent(final ConsentViewHolder holder, final ContainerConfig consent, final boolean acceptConsent, final ApiCallback apiCallback) {
        // start loading
        setLoading(holder, consent, false);

        // Before this, setLoading with false disabled the row's three controls and showed its
        // progress bar. If starting the request throws, the catch logs it and restores the row
        // with true; that path does not notify apiCallback.
        try {

            // The request goes through the AccountManager2 of the api.account package, named in
            // full because the imported AccountManager2 of the account package is a different
            // class. That imported class holds the local consent state that is updated on success.
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().setConsentStatus(new ApiCallback() {

                @Override
                public void onSuccess(ApiResponse response) {
                    // Only a non-null, successful response with the fragment still added goes on;
                    // the cast assumes such a response is a ConsentSuccessResponse.
                    if (response != null && response.isSuccess() && fragment.isAdded()) {
                        ConsentSuccessResponse successResponse = (ConsentSuccessResponse) response;

                        // Re-enables the row and requests a redraw first. It then applies a new
                        // ContainerConfig built from the consent and the choice and updates the
                        // stored consent with the same choice.
                        setLoading(holder, consent, true);

                        // apply
                        AccountManager2.getInstance().applyConsent(new ContainerConfig(consent, acceptConsent));
                        // update
                        AccountManager2.getInstance().updateConsent(consent, acceptConsent);

                        // Receivers registered with LocalBroadcastManager for this action learn
                        // that a consent changed; the intent carries no extras.
                        Intent intent = new Intent("com.primo.mobile.android.app.onConsentUpdated");
                        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(intent);

                        if (apiCallback != null) {
                            apiCallback.onSuccess(response);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                    // On error the row's controls are restored and the progress bar is hidden only
                    // while the fragment is still added.
                    if (fragment.isAdded()) {
                        setLoading(holder, consent, true);
                    }

                    if (apiCallback != null) {
                        apiCallback.onError(errorCode, errorMessage);
                    }
                }
            }, consent.getName(), acceptConsent);

        } catch (Throwable ex) {
            LogManager.getInstance().logWithError(1, TAG, "setConsent", ex);
            setLoading(holder, consent, true);
        }
    }

    /**
     * With false, this disables rejectText and both buttons and shows the progress bar. With true,
     * it enables them, hides the bar and redraws all rows. It does nothing once the fragment is no
     * longer added.
     */
    private void setLoading(ConsentViewHolder holder, ContainerConfig holderConsent, boolean loading) {

        if (fragment.isAdded()) {

            holder.rejectText.setEnabled(loading);
            holder.acceptButton.setEnabled(loading);
            holder.rejectButton.setEnabled(loading);

            // INVISIBLE rather than GONE keeps the bar's space in the layout, so the row does not
            // change size when loading starts or ends.
            holder.progressBar.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);

            // The redraw runs only for true, so each request causes one full rebind, when it ends.
            if (loading) {
                // just once after the loading is finished
                notifyDataSetChanged();
            }

        }
    }

    /**
     * All requests start in this one loop without waiting for earlier replies. Every item's error
     * is passed to callback, but only the last item's success is, so callback can get several
     * onError calls, or both onError and onSuccess. An empty list makes no request and no call.
     * Once any item exists, callback must be non-null, because the wrappers call it directly.
     */
    public void setConsentForAll(final ApiCallback callback) {
        for (int i = 0; i < consents.size(); i++) {

            if (i == consents.size() - 1) {
                // apply and execute the callback
                setConsent(currentHolder, consents.get(i), true, new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse responseDTO) {
                        callback.onSuccess(responseDTO);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        callback.onError(errorCode, errorMessage);
                    }
                });
            } else {

                // apply the item without executing the callback
                setConsent(currentHolder, consents.get(i), true, new ApiCallback() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        callback.onError(errorCode, errorMessage);
                    }

                    @Override
                    public void onSuccess(ApiResponse responseDTO) {

                    }
                });
            }
        }
    }

    /**
     * Inner rather than static so its constructor can read the adapter's typefaces. It looks up
     * the row's views once, so binds skip findViewById.
     */
    public class ConsentViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private TextView consentText;
        private TextView urlText;
        private TextView rejectText;
        private Button acceptButton;
        private Button rejectButton;
        private RelativeLayout container;
        private ImageView stateImage;
        private LinearLayout buttonLayout;
        private ProgressBar progressBar;

        public ConsentViewHolder(final View itemView) {
            super(itemView);

            this.titleText = (TextView) itemView.findViewById(R.id.text_title_consent);
            this.consentText = (TextView) itemView.findViewById(R.id.text_consent);
            this.urlText = (TextView) itemView.findViewById(R.id.text_url);
            this.rejectText = (TextView) itemView.findViewById(R.id.text_reject);
            this.acceptButton = (Button) itemView.findViewById(R.id.accept_btn);
            this.rejectButton = (Button) itemView.findViewById(R.id.reject_btn);
            this.container = (RelativeLayout) itemView.findViewById(R.id.containter);
            this.stateImage = (ImageView) itemView.findViewById(R.id.image_state);
            this.buttonLayout = (LinearLayout) itemView.findViewById(R.id.button_layout);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);


            titleText.setTypeface(boldTypeface);
            consentText.setTypeface(regularTypeface);
            urlText.setTypeface(regularTypeface);
            rejectText.setTypeface(regularTypeface);


        }

    }
}
