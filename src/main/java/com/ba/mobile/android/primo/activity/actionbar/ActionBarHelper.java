/*
 * Configures the support action bar of a UserActionActivity with one of three custom layouts, each
 * inflated from action_bar_pager: a search field, a text title or a logo. The search and title
 * layouts take an optional back icon. A single instance lives in a static field and stays bound to
 * the activity passed to the first getInstance call until reset clears it. If that activity is not
 * a UserActionActivity the bar stays null, and the layout methods only log a debug error.
 */
package com.ba.mobile.android.primo.activity.actionbar;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.activity.UserActionActivity;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.callback.DismissListener;
import com.primo.mobile.android.app.R;

public class ActionBarHelper {
    private static final String TAG = "a";
    /**
     * Used to inflate the custom layout, and held by the static instance until reset is called.
     */
    private Activity activity;
    private static ActionBarHelper instance;
    /**
     * Null unless the constructor received a UserActionActivity, and every public method checks it
     * before doing anything.
     */
    private ActionBar actionBar;

    private ActionBarHelper(Activity activity) {
        this.activity = activity;
        if (activity instanceof UserActionActivity) {
            actionBar = ((UserActionActivity) activity).getSupportActionBar2();
        } else {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "ActionBar initialized from wrong activity!", null);
        }
    }

    /**
     * The argument is used only when no instance exists. Later calls with another activity still
     * return the helper bound to the first one, until reset.
     */
    public static ActionBarHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new ActionBarHelper(activity);
        }

        return instance;
    }

    public static void reset() {
        instance = null;
    }


    /**
     * Method to show the search view on action bar
     *
     * @param listener invoked when the back icon is clicked, or null to hide the icon
     * @return the search view, or null if the action bar is not initialized
     */
    public SearchView showSearchView(final DismissListener listener) {

        SearchView searchView = null;

        if (actionBar != null) {
            // Switches the bar to custom-view-only mode: home and up are off, the standard title
            // is hidden and the icon is transparent, so only the layout below shows.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setTitle("");
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

            // Main
            View readyView = actionBar.getCustomView();
            // An existing custom view is reused, so repeated calls update the same layout. Its
            // back-icon click handler is replaced, or the icon is disabled, on each call.
            if (readyView == null) {
                readyView = activity.getLayoutInflater().inflate(R.layout.action_bar_pager, null);
            }

            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            TextView textView = (TextView) readyView.findViewById(R.id.txt_ab_title);
            textView.setText("");
            textView.setVisibility(View.VISIBLE);
            ((ImageView) readyView.findViewById(R.id.img_logo)).setVisibility(View.GONE);

            final RelativeLayout rl_icon = ((RelativeLayout) readyView.findViewById(R.id.left_icon_layout));

            final ImageView img_left = (ImageView) readyView.findViewById(R.id.img_back);
            // With a listener, the whole left icon area becomes clickable and calls onDismiss.
            // Without one, the area is disabled and the back image hidden.
            if (listener != null) {
                img_left.setVisibility(View.VISIBLE);
                rl_icon.setEnabled(true);
                rl_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onDismiss();
                    }
                });
            } else {
                rl_icon.setEnabled(false);
                img_left.setVisibility(View.GONE);
            }

            // This search view is the one returned, so callers can attach query listeners to it.
            searchView = (SearchView) readyView.findViewById(R.id.search_view);
            searchView.setVisibility(View.VISIBLE);

            // Set customized action bar
            actionBar.setCustomView(readyView, params);


        } else {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "ActionBar not initialized!", null);
        }

        return searchView;
    }

    /**
     * Method to set title on action bar
     *
     * @param title
     */
    public void showTitle(String title, final DismissListener listener) {
        // Same setup as showSearchView, except the title is written to both the bar and the custom
        // text view and the search field is hidden.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setTitle(title);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

            // Main
            View readyView = actionBar.getCustomView();
            if (readyView == null) {
                readyView = activity.getLayoutInflater().inflate(R.layout.action_bar_pager, null);
            }

            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            TextView textView = (TextView) readyView.findViewById(R.id.txt_ab_title);
            textView.setText(title);
            textView.setVisibility(View.VISIBLE);
            ((ImageView) readyView.findViewById(R.id.img_logo)).setVisibility(View.GONE);

            final RelativeLayout rl_icon = ((RelativeLayout) readyView.findViewById(R.id.left_icon_layout));

            final ImageView img_left = (ImageView) readyView.findViewById(R.id.img_back);
            if (listener != null) {
                img_left.setVisibility(View.VISIBLE);
                rl_icon.setEnabled(true);
                rl_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onDismiss();
                    }
                });
            } else {
                rl_icon.setEnabled(false);
                img_left.setVisibility(View.GONE);
            }

            ((SearchView) readyView.findViewById(R.id.search_view)).setVisibility(View.GONE);

            // Set customized action bar
            actionBar.setCustomView(readyView, params);

        } else {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "ActionBar not initialized!", null);
        }
    }

    /**
     * Method to show logo on action bar
     */
    public void showLogo() {
        // Unlike the other two methods, this always inflates a fresh layout, so anything set on an
        // earlier custom view is dropped. The title is hidden, the logo shown and the back icon
        // disabled.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

            // Main
            View readyView = activity.getLayoutInflater().inflate(R.layout.action_bar_pager, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            TextView textView = (TextView) readyView.findViewById(R.id.txt_ab_title);
            textView.setVisibility(View.GONE);
            ((ImageView) readyView.findViewById(R.id.img_logo)).setVisibility(View.VISIBLE);

            final RelativeLayout rl_icon = ((RelativeLayout) readyView.findViewById(R.id.left_icon_layout));

            final ImageView img_left = (ImageView) readyView.findViewById(R.id.img_back);
            rl_icon.setEnabled(false);
            img_left.setVisibility(View.GONE);

            ((SearchView) readyView.findViewById(R.id.search_view)).setVisibility(View.GONE);

            // Set customized action bar
            actionBar.setCustomView(readyView, params);
        } else {
            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "ActionBar not initialized!", null);
        }
    }

    /**
     * Method to hide action bar
     */
    public void hideActionBar() {
        // Hiding and showing do nothing, and log nothing, when the bar was never obtained.
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Method to show action bar
     */
    public void showActionBar() {
        if (actionBar != null) {
            actionBar.show();
        }
    }

}
