/*
 * Offers three payment rows for a Product passed in the arguments, with optional price and warning
 * text. The first row starts the purchase through LoadingIndicator and closes at once. The other
 * two both go through purchaseWithCallback, showing progress and closing when the payment listener
 * confirms or the plan confirmation is cancelled. On either path, a RATED or UNLIMITED product
 * bought while the account has a current rate plan gets a confirmation step. Back and outside taps
 * are disabled, so apart from the base-class dismiss broadcast, the cancel button and these flows
 * close the dialog.
 */
package com.ba.mobile.android.primo.fragments.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account2.Product;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.dialogs.PurchaseConfirmationDialog;
import com.ba.mobile.android.primo.payment.BraintreePaymentManager;
import com.ba.mobile.android.primo.util.LoadingIndicator;
import com.primo.mobile.android.app.R;

public class PaymentOptionsDialogFragment extends BaseDialogFragment {

    public static final String TAG;

    static {
        TAG = "";
    }

    private Product product;
    private ProgressBar progressBar;
    private String message;
    private String price;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three are optional here. The purchase paths call product.getType() without a check,
        // though, so product must be present before any payment row is tapped.
        if (getArguments() != null) {
            product = getArguments().getParcelable("product");
            message = getArguments().getString("message");
            price = getArguments().getString("price");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_payment_options, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        bindViews(v);
        // Turns off dismissal by the back button and by touches outside the dialog.
        this.setCancelable(false);
        return v;
    }

    private void bindViews(View v) {
        Button cancelButton = (Button) v.findViewById(R.id.payment_cancel_btn);
        cancelButton.setTypeface(buttonTypeface);

        TextView head = (TextView) v.findViewById(com.zendesk.sdk.R.id.title);
        head.setTypeface(titleTypeface);

        TextView priceTxt = (TextView) v.findViewById(R.id.price);
        priceTxt.setTypeface(buttonTypeface);

        // Price and message are shown only when non-empty; otherwise their views are removed from
        // the layout.
        if (price != null && !price.isEmpty()) {
            priceTxt.setVisibility(View.VISIBLE);
            priceTxt.setText(price);
        } else {
            priceTxt.setVisibility(View.GONE);
        }

        TextView messageTxT = (TextView) v.findViewById(R.id.warring_message);
        messageTxT.setTypeface(bodyTypeface);

        if (message != null && !message.isEmpty()) {
            messageTxT.setVisibility(View.VISIBLE);
            messageTxT.setText(message);
        } else {
            messageTxT.setVisibility(View.GONE);
        }


        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

        RelativeLayout googlePlayLayout = (RelativeLayout) v.findViewById(R.id.google_play_layout);
        googlePlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes right after the purchase starts, so LoadingIndicator carries
                // on, including any confirmation, without it.
                purchaseProduct(product);
                dismissSafely();
            }
        });

        RelativeLayout payPalLayout = (RelativeLayout) v.findViewById(R.id.pay_pal_layout);
        payPalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress shows until the payment listener confirms or the confirmation is
                // cancelled. Both paths end in dismissSafely, which hides it.
                setProgressVisibility(View.VISIBLE);
                purchaseWithCallback(product, new PaymentListener() {
                    @Override
                    public void onConfirmed() {
                        dismissSafely();
                    }
                });
            }
        });

        RelativeLayout adyenLayout = (RelativeLayout) v.findViewById(R.id.adyen_layout);
        adyenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setProgressVisibility(View.VISIBLE);
                // Same call and listener as the row above, so both rows take the same payment
                // path.
                purchaseWithCallback(product, new PaymentListener() {
                    @Override
                    public void onConfirmed() {
                        dismissSafely();
                    }
                });
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissSafely();
            }
        });
    }

    private void purchaseProduct(final Product product) {
        String productType = product.getType();

        // The type check is case-insensitive. For example, "rated" with a current rate plan takes
        // the confirmation path, while "RATED" with no plan, or any other type, is bought
        // directly.
        if (("RATED".equalsIgnoreCase(productType)
                || "UNLIMITED".equalsIgnoreCase(productType)) &&
                AccountManager2.getInstance().getCurrentRatePlan2() != null) {
            LoadingIndicator.getInstance().purchaseWithConfirmation(product);
        } else {
            LoadingIndicator.getInstance().purchase(product);
        }
    }

    private void purchaseWithCallback(final Product product, final PaymentListener listener) {
        String productType = product.getType();
        if (("RATED".equalsIgnoreCase(productType)
                || "UNLIMITED".equalsIgnoreCase(productType)) &&
                AccountManager2.getInstance().getCurrentRatePlan2() != null) {
            // Confirming starts the payment with the same listener. Cancelling closes this dialog,
            // which also hides the progress bar.
            showPlanConfirmation(new PurchaseConfirmationDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    BraintreePaymentManager.getInstance().startBraintreePayment(product, listener);
                }

                @Override
                public void onCancel() {
                    dismissSafely();
                }
            });
        } else {
            BraintreePaymentManager.getInstance().startBraintreePayment(product, listener);
        }
    }

    public void showPlanConfirmation(final PurchaseConfirmationDialog.ConfirmListener listener) {
        // planMinutes falls back to 0 when the profile, the user or its plan minutes are missing,
        // so the info-left string is still formatted, just with 0.
        final AccountProfile response = AccountManager2.getInstance().getResponse();
        UserAccount user = null;
        int planMinutes = 0;
        if (response != null) {
            user = response.getUser();
            if (user != null) {
                if (user.getPlan_minutes() != null) {
                    planMinutes = user.getPlan_minutes();
                }
            }
        }
        // Uses the application's current activity rather than getActivity(), and reads texts from
        // the application context's resources. The info-left text, formatted with planMinutes, is
        // joined to the info text by one space.
        Activity activity = PrimoApplication.getInstance().getCurrentActivity();
        Context context = PrimoApplication.getInstance().getApplicationContext();
        new PurchaseConfirmationDialog(
                activity,
                context.getResources().getString(R.string.purchase_txt_confirm), context.getResources().getString(R.string.purchase_txt_info_left, planMinutes) + " " + context.getResources().getString(R.string.purchase_txt_info),
                listener);
    }

    public interface PaymentListener {
        void onConfirmed();
    }

    /**
     * Hides the progress bar even when the fragment is no longer added, so a late payment callback
     * leaves no spinner showing.
     */
    private void dismissSafely() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }

        setProgressVisibility(View.GONE);
    }

    private void setProgressVisibility(int visibility) {
        // progressBar is null until the views are bound
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                // Raises the spinner above its siblings, such as the payment rows, in its parent
                // layout.
                progressBar.bringToFront();
            }
        }
    }
}
