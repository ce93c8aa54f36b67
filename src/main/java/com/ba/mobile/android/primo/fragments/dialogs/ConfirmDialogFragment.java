/*
 * Shows a configurable dialog with an optional title, body text, two optional action buttons and a
 * close area, and reports the user's choice to a TripleActionListener. onCreate reads the texts
 * from the argument bundle, and bindViews hides any part whose text is missing. Each action first
 * notifies the listener and then closes through dismissDialog. The first button calls onStart, the
 * second onStop, and the close area or the back key onCancel. Touching outside does nothing, so
 * these four are the only ways out.
 */
package com.ba.mobile.android.primo.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.callback.TripleActionListener;
import com.primo.mobile.android.app.R;

/**
 * Confirm Dialog Fragment , which adds two button clicking actions.
 */
public class ConfirmDialogFragment extends BaseDialogFragment {

    public static String TAG = "ConfirmDialogFragment";

    /**
     * May stay null. Every call to it is guarded, so without a listener the dialog simply closes.
     */
    private TripleActionListener confirmListener;

    private String title;
    private String text1;
    private String button1Text;
    private String button2Text;

    public ConfirmDialogFragment() {
    }

    /**
     * The overridden back key reports onCancel and closes the dialog. It does not call
     * super.onBackPressed, so the non-cancelable setting made in onCreateView does not block it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // handle back button from here.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (confirmListener != null) {
                    confirmListener.onCancel();
                }
                dismissDialog();
            }
        };

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are required, since the bundle is read without a null check. Any missing
        // key reads as null, which later hides that part.
        Bundle mBundle = getArguments();
        title = mBundle.getString("customDialogTitle");
        text1 = mBundle.getString("customTxt1");
        button1Text = mBundle.getString("customBtnTxt1");
        button2Text = mBundle.getString("customBtnTxt2");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_custom_fragment, container, false);
        // Outside taps and the default cancel are both turned off, leaving the buttons, the close
        // area and the overridden back key.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        // The no-title feature must be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        bindViews(rootView);
        return rootView;
    }


    private void bindViews(View rootView) {
        TextView titleTxt = (TextView) rootView.findViewById(R.id.custom_dialog_title);
        // The title and body are hidden only when null. An empty string still shows an empty view.
        if (title != null) {
            titleTxt.setText(title);
            titleTxt.setTypeface(titleTypeface);
        } else {
            titleTxt.setVisibility(View.GONE);
        }
        TextView text1View = (TextView) rootView.findViewById(R.id.custom_txt_1);
        if (text1 != null) {
            text1View.setText(text1);
            text1View.setTypeface(bodyTypeface);
        } else {
            text1View.setVisibility(View.GONE);
        }
        Button button1 = (Button) rootView.findViewById(R.id.custom_btn_1);
        // A button is shown only for a non-null, non-empty text. A hidden button has no click
        // listener, so onStart or onStop cannot fire through it.
        if (button1Text != null && !button1Text.isEmpty()) {
            button1.setText(button1Text);
            button1.setTypeface(buttonTypeface);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmListener != null) {
                        confirmListener.onStart();
                    }
                    dismissDialog();
                }
            });
        } else {
            button1.setVisibility(View.GONE);
        }

        Button button2 = (Button) rootView.findViewById(R.id.custom_btn_2);
        if (button2Text != null && !button2Text.isEmpty()) {
            button2.setText(button2Text);
            button2.setTypeface(buttonTypeface);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmListener != null) {
                        confirmListener.onStop();
                    }
                    dismissDialog();
                }
            });
        } else {
            button2.setVisibility(View.GONE);
        }
        LinearLayout closeButton = (LinearLayout) rootView.findViewById(R.id.custom_close_dialog_layout);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmListener != null) {
                    confirmListener.onCancel();
                }
                dismissDialog();
            }
        });

    }

    /**
     * Not saved in any bundle, so after the fragment is re-created the listener is null until it
     * is set again.
     */
    public void setConfirmListener(TripleActionListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Skips dismissing when the fragment is no longer attached. dismissAllowingStateLoss also
     * works after the activity saved its state.
     */
    private void dismissDialog() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

}
