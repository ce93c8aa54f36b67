/*
 * A dialog fragment confirming that setup is complete, with an optional replacement text for the
 * first message line. Its close control only dismisses the dialog. Its call button dismisses and
 * then sends a local broadcast asking for the main page with tab position 1. The typefaces are
 * fields not declared here, so they are inherited from BaseDialogFragment.
 */
package com.ba.mobile.android.primo.fragments.dialogs;

import android.content.Context;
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
import com.primo.mobile.android.app.R;

public class YouAreAllSetDialog extends BaseDialogFragment {

    public static final String TAG = "k";


    /**
     * Read only in initViews during onCreateView, so setMessage must be called before the view is
     * created. A null or empty value keeps the layout's own text.
     */
    private String message = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        View v = inflater.inflate(R.layout.dialog_you_are_all_set_now_layout, container, false);
        // Requested while the view is being created, before the fragment hands its content to the
        // dialog, because a no-title feature cannot be requested after content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        initViews(v);

        return v;
    }


    public void setMessage(String msg) {
        message = msg;
    }


    private void initViews(View v) {

        // The title id comes from a library's resource class rather than the app's R, so the
        // inflated layout must contain a view with that id.
        TextView title = (TextView) v.findViewById(com.zendesk.sdk.R.id.title);
        title.setTypeface(titleTypeface);

        TextView msg1Txt = (TextView) v.findViewById(R.id.all_set_txt_1);
        msg1Txt.setTypeface(bodyTypeface);

        TextView msg2Txt = (TextView) v.findViewById(R.id.all_set_txt_2);
        msg2Txt.setTypeface(bodyTypeface);

        // Only the first message line is replaced; the second always keeps its layout text.
        if (message != null && !message.isEmpty()) {
            msg1Txt.setText(message);
        }

        Button makeACallBtn = (Button) v.findViewById(R.id.make_a_call_btn);
        makeACallBtn.setTypeface(buttonTypeface);

        // X button
        LinearLayout closeDialogImgBtn = (LinearLayout) v.findViewById(R.id.close_dialog_img_btn_layout);
        closeDialogImgBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissIfAdded();

            }
        });


        makeACallBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismissIfAdded();

                Context ctx = PrimoApplication.getInstance().getApplicationContext();
                // The action and the extra key are both built from the app package prefix. Only
                // receivers registered with LocalBroadcastManager for this exact action receive
                // it.
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app" + ".openMainPage").putExtra("com.primo.mobile.android.app" + ".mainTabPositionValue", 1));


            }
        });

    }

    /**
     * isAdded skips dismissal when the fragment is not attached. The state-loss variant lets
     * dismissal go ahead even after the host has saved its state.
     */
    private void dismissIfAdded(){

        if (isAdded()){
            dismissAllowingStateLoss();
        }

    }
}
