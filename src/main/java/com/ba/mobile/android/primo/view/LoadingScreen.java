/*
 * Builds the tutorial pager and a button in code inside the activity's tutorial container, and
 * moves through the pages on each press. show() creates both views and wires the button. finish()
 * runs only from that button, after the last page: it removes what show() added, records the
 * tutorial as seen and notifies the activity through a local broadcast. The pager and button
 * fields are shared by both methods, so finish() relies on show() having run first.
 */
package com.ba.mobile.android.primo.view;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ba.mobile.android.primo.adapter.TabPagerAdapter2;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;

/**
 * Hosts the tutorial pages inside the activity's tutorial screen. The button moves to the next page;
 * on the last page it marks the tutorial as presented and broadcasts showTutorial=false, so the
 * activity leaves the tutorial screen.
 */
public class LoadingScreen {

    private final Activity activity;
    private ViewPager viewPager;
    private Button nextButton;

    public LoadingScreen(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        final ViewGroup screen = (ViewGroup) activity.findViewById(R.id.tutorial_screen);
        // Without the container there is nowhere to attach views, so nothing is built and the
        // button never exists.
        if (screen == null) {
            return;
        }
        final TabPagerAdapter2 adapter = new TabPagerAdapter2(activity.getFragmentManager());
        viewPager = new ViewPager(activity);
        // The pager's fragments are added to the container by its id, so it needs one.
        viewPager.setId(View.generateViewId());
        viewPager.setAdapter(adapter);
        screen.addView(viewPager, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        nextButton = new Button(activity);
        nextButton.setText(android.R.string.ok);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Added after the pager, so it is drawn on top of it; the RelativeLayout rules pin it to
        // the bottom centre.
        screen.addView(nextButton, params);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 3 pages, a press on page index 2 gives next 3, which is not below the count
                // of 3, so the tutorial ends; with no pages, the first press ends it.
                int next = viewPager.getCurrentItem() + 1;
                if (next < adapter.getCount()) {
                    viewPager.setCurrentItem(next);
                } else {
                    finish(screen);
                }
            }
        });
    }

    private void finish(ViewGroup screen) {
        // Dropping the adapter first lets the pager release its page fragments before the view
        // leaves the container.
        viewPager.setAdapter(null);
        screen.removeView(viewPager);
        screen.removeView(nextButton);
        // Recorded before the broadcast, so whatever handles the broadcast already sees the
        // tutorial as presented.
        UserPreferences.getInstance().setTutorialPresented(true);
        LocalBroadcastManager.getInstance(activity.getApplicationContext())
                .sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.showTutorial")
                        .putExtra("showTutorial", false));
    }
}
