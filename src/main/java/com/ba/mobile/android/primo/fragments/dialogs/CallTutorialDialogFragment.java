/*
 * Shows a tap-to-close tutorial image over a translucent black window. Tapping the image records
 * in user preferences that the call tutorial was presented, then closes the dialog. onCreateView
 * inflates the layout, binds the image, positions it with adjustImageMargins, and then sets the
 * window's no-title feature and background.
 */
package com.ba.mobile.android.primo.fragments.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.ScreenManager;
import com.primo.mobile.android.app.R;

public class CallTutorialDialogFragment extends BaseDialogFragment {

    private ImageView callTutorialImage;

    public CallTutorialDialogFragment() {
        //Empty
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_call_tutorial, container, false);
        initImage(rootView);
        adjustImageMargins();
        setHasOptionsMenu(false);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // An alpha of 140 out of 255 makes the black backdrop about 55 percent opaque, so the
        // screen behind stays visible.
        Drawable d = new ColorDrawable(Color.BLACK);
        d.setAlpha(140);
        getDialog().getWindow().setBackgroundDrawable(d);

        return rootView;
    }

    private void initImage(View rootView) {

        callTutorialImage = (ImageView) rootView.findViewById(R.id.img_call_tutorial);
        callTutorialImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference is written before dismissing. dismissAllowingStateLoss lets the
                // tap close the overlay even after the activity saved its state.
                UserPreferences.getInstance().setCallTutorialPresented(true);
                dismissAllowingStateLoss();
            }
        });

    }

    public void adjustImageMargins() {

        // Returns early when the fragment is not attached, because getActivity() is needed for the
        // display width.
        if (!isAdded()) {
            return;
        }

        // Copying the current layout params keeps the image's width and height, so only the
        // margins change.
        ViewGroup.MarginLayoutParams newMargins = new ViewGroup.MarginLayoutParams(callTutorialImage.getLayoutParams());

        DisplayMetrics metrics = PrimoApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics();

        final int actionBarHeight = ScreenManager.getActionBarHeight();

        // The left margin is a quarter of the display width minus 33dp. The top margin is the
        // action bar height plus 24dp minus 32dp, with each dp term truncated separately. For
        // example, a display 1080 px wide at density 3 gives 270 - 99 = 171 px on the left and
        // actionBarHeight + 72 - 96 = actionBarHeight - 24 px on top.
        newMargins.setMargins((int)((ScreenManager.getDisplayWidth(getActivity())*0.25)-(metrics.density *33)), actionBarHeight
                + (int)(24*metrics.density)-(int)(32*metrics.density),0,0);
        // The margins are applied as RelativeLayout params built from the copied values.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(newMargins);
        callTutorialImage.setLayoutParams(layoutParams);
    }

}
