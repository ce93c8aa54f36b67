/*
 * Shows a dialog with an optional title, body text and two buttons, filled from the argument
 * bundle read in onCreate. Taps are reported through a TripleActionListener: the first button
 * calls onStart, the second onStop and the close area onCancel, and each tap then does a guarded
 * dismiss. A DeepLink set before the view is built overrides the title and both buttons. In that
 * mode the first button sends the link as a local broadcast instead. The listener is read at tap
 * time, but the deep-link content is read only once, in bindViews.
 */
package com.ba.mobile.android.primo.fragments.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account2.DeepLink;
import com.ba.mobile.android.primo.callback.TripleActionListener;
import com.ba.mobile.android.primo.util2.EmoticonUtils;
import com.primo.mobile.android.app.R;

public class CustomDialogFragment extends BaseDialogFragment {

    public static String TAG = "CustomDialogFragment";
    private String title;
    private String text1;
    private String button1Text;
    private String button2Text;
    private TripleActionListener listener;
    /**
     * Held by reference. The country and bolton branches below rewrite the link on this same
     * object.
     */
    private DeepLink deepLinkContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced without a check, so an argument bundle must be set. A
        // missing key gives null, which bindViews treats as hidden.
        Bundle args = getArguments();
        title = args.getString("customDialogTitle");
        text1 = args.getString("customTxt1");
        button1Text = args.getString("customBtnTxt1");
        button2Text = args.getString("customBtnTxt2");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_custom_fragment, container, false);
        // Removes the platform title bar so only the layout's own title view shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        bindViews(v);
        return v;
    }

    private void bindViews(View v) {
        TextView titleTextView = (TextView) v.findViewById(R.id.custom_dialog_title);
        // Title and body are hidden only when null, so an empty string still shows an empty view.
        // The buttons below are also hidden when their text is empty.
        if (title != null) {
            titleTextView.setText(title);
            titleTextView.setTypeface(titleTypeface);
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        TextView customTextView1 = (TextView) v.findViewById(R.id.custom_txt_1);
        if (text1 != null) {
            customTextView1.setText(text1);
            customTextView1.setTypeface(bodyTypeface);
        } else {
            customTextView1.setVisibility(View.GONE);
        }

        Button customButton1 = (Button) v.findViewById(R.id.custom_btn_1);
        if (button1Text != null && !button1Text.isEmpty()) {
            customButton1.setText(button1Text);
            customButton1.setTypeface(buttonTypeface);
            customButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onStart();
                    }
                    dismissSafely();
                }
            });
        } else {
            customButton1.setVisibility(View.GONE);
        }

        Button customButton2 = (Button) v.findViewById(R.id.custom_btn_2);
        if (button2Text != null && !button2Text.isEmpty()) {
            customButton2.setText(button2Text);
            customButton2.setTypeface(buttonTypeface);
            customButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onStop();
                    }
                    dismissSafely();
                }
            });
        } else {
            customButton2.setVisibility(View.GONE);
        }

        // The close area is always wired, whatever the arguments, and it is the only path that
        // reports onCancel.
        LinearLayout closeDialogLayout = (LinearLayout) v.findViewById(R.id.custom_close_dialog_layout);
        closeDialogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismissSafely();
            }
        });

        // Runs after the plain setup, so it replaces the title text and both buttons' click
        // handlers. A view keeps only one click listener, so the new handlers win. The first
        // button keeps whatever typeface the plain setup gave it.
        if (deepLinkContent != null) {
            titleTextView.setText(deepLinkContent.getDescription());
            titleTextView.setTypeface(titleTypeface);
            titleTextView.setVisibility(View.VISIBLE);
            customButton1.setText(deepLinkContent.getDeep_link_title());
            customButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onStart();
                    }

                    // For country and bolton links, a code is pulled out first. The link is then
                    // reduced to a fixed prefix before it goes into the intent, so the receiver
                    // gets the bare prefix plus the code. The bolton branch reuses the same
                    // country-value extra key for its month-year code.
                    if (EmoticonUtils.isCountryUrl(deepLinkContent.getDeep_link())) {
                        String countryCode = EmoticonUtils.getCountryCode(deepLinkContent.getDeep_link());
                        deepLinkContent.setDeep_link("primo://country_");
                        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(
                                new Intent()
                                        .setAction("com.primo.mobile.android.app.appBoyDeepLink")
                                        .putExtra("notificationDeepLinkCountryValue", countryCode)
                                        .putExtra("notificationDeepLinkValue", deepLinkContent.getDeep_link()));
                    } else if (EmoticonUtils.isBoltonUrl(deepLinkContent.getDeep_link())) {
                        String monthYear = EmoticonUtils.getBoltonCode(deepLinkContent.getDeep_link());
                        deepLinkContent.setDeep_link("primo://bolton_");
                        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(
                                new Intent()
                                        .setAction("com.primo.mobile.android.app.appBoyDeepLink")
                                        .putExtra("notificationDeepLinkCountryValue", monthYear)
                                        .putExtra("notificationDeepLinkValue", deepLinkContent.getDeep_link()));
                    } else {
                        // Any other link is forwarded unchanged, with no country-value extra.
                        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(
                                new Intent()
                                        .setAction("com.primo.mobile.android.app.appBoyDeepLink")
                                        .putExtra("notificationDeepLinkValue", deepLinkContent.getDeep_link()));
                    }
                    // The broadcast does not depend on the fragment, so it is sent even when the
                    // dismiss guard finds the fragment detached.
                    dismissSafely();
                }
            });
            customButton1.setVisibility(View.VISIBLE);
            // In deep-link mode the second button always shows the cancel string, replacing any
            // argument text. It still reports onStop, like the plain second button.
            customButton2.setText(getString(R.string.cancel));
            customButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onStop();
                    }
                    dismissSafely();
                }
            });
            customButton2.setVisibility(View.VISIBLE);
        }
    }

    public void setListener(TripleActionListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before the view is created. bindViews reads it once, so a later call changes
     * nothing on screen.
     */
    public void setDeepLinkContent(DeepLink deepLinkContent) {
        this.deepLinkContent = deepLinkContent;
    }

    /**
     * isAdded guards against taps that arrive after detachment. Allowing state loss lets a tap
     * after onSaveInstanceState close the dialog without throwing.
     */
    private void dismissSafely() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
