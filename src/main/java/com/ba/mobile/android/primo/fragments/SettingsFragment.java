/*
 * Shows the settings screen built from the settings_preference XML and stores its values in a
 * SharedPreferences file named after the current user. onCreate binds that file, loads the
 * preferences and registers a local receiver for the draw-over-other-apps permission result.
 * onCreateView starts listening for preference changes and adds a small version label under the
 * list; onDestroyView and onDestroy remove these registrations again. A change to a tracked key is
 * sent to AnalyticsTracker with its value read back from UserPreferences. A click on contacts_sort
 * opens a dialog whose choice sits in the static sortOrder until Done saves it and reloads the
 * contact cache.
 */
package com.ba.mobile.android.primo.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.activity.actionbar.ActionBarHelper;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.callback.DismissListener;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.StartupHelper;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The hosting activity, cast in onCreate and passed to ActionBarHelper.showTitle; cleared in
     * onDestroy.
     */
    private DismissListener listener;
    /**
     * Static, so one value is shared by every instance. It holds the radio choice while the sort
     * dialog is open, goes back to empty on Cancel or after Done, and other classes in the package
     * read it through getSortOrder.
     */
    private static String sortOrder = "";
    private Dialog sortDialog;
    /**
     * Created and registered in onCreate, unregistered in onDestroy, so it also gets broadcasts
     * while the view is destroyed.
     */
    private OverlayPermissionReceiver overlayReceiver;

    /**
     * When the permission broadcast reports a denial, turns the lock-screen option off and
     * rebuilds the preference screen from XML, so its items read their values again.
     */
    private class OverlayPermissionReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.primo.mobile.android.app.onPermissionDrawOverlaysGrandted")) {

                // A missing extra defaults to false and is handled as a denial.
                boolean permissionGranted = intent.getBooleanExtra("com.primo.mobile.android.app.keyPermissionDrawOverlaysGrandted", false);

                if (!permissionGranted) {

                    com.ba.mobile.android.primo.prefs.UserPreferences.getInstance().setLockScreenOption(false);

                    // The receiver lives until onDestroy, so a broadcast can arrive while the
                    // fragment is detached; the screen is rebuilt only when it is attached.
                    if (isAdded()) {
                        setPreferenceScreen(null);
                        addPreferencesFromResource(R.xml.settings_preference);
                    }
                }
            }
        }
    }

    @Override public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        try {
            // A host that does not implement DismissListener fails here, with the message taken
            // from resources instead of the plain cast error.
            listener = (DismissListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getString(R.string.navigation_txt_err_must_imp_callback_settings_fragment));
        }

        // need to use current user sared preferences - saving preferences atomatically
        getPreferenceManager().setSharedPreferencesName(UserPreferences.getInstance().getCurrentUserName() + "userSettings");
        // Mode 0 is Context.MODE_PRIVATE. Together with the name above, a user name "x" gives the
        // file "xuserSettings".
        getPreferenceManager().setSharedPreferencesMode(0);

        // Must come after the name and mode are set, so the preferences bind to the per-user file
        // rather than the default one.
        addPreferencesFromResource(R.xml.settings_preference);

        overlayReceiver = new OverlayPermissionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.primo.mobile.android.app.onPermissionDrawOverlaysGrandted");
        // Uses the application context, so onDestroy gets the same LocalBroadcastManager to
        // unregister from.
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext());
        mgr.registerReceiver(overlayReceiver, intentFilter);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView, so change callbacks follow the view
        // lifecycle, not the fragment's.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        ActionBarHelper.getInstance(getActivity()).showTitle(getString(R.string.title_settings), listener);

        // onCreateOptionsMenu then clears the menu, so this screen adds no items of its own.
        setHasOptionsMenu(true);

        // The cast assumes the default preference layout root is a LinearLayout; the label becomes
        // its last child, below the list.
        LinearLayout base = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

        TextView tvVersion = new TextView(getActivity().getApplicationContext());
        // The label is the settings_txt_primo resource followed by a fixed build string.
        tvVersion.setText(getString(R.string.settings_txt_primo) + " 244 (1.0.48)");
        tvVersion.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
        tvVersion.setGravity(Gravity.CENTER);
        // setTextSize(float) takes scaled pixels, so this is 10sp.
        tvVersion.setTextSize(10);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        base.addView(tvVersion, params);

        return base;
    }

    @Override public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            ListView listView = view.findViewById(android.R.id.list);
            // Done in onResume because the list view exists only after onCreateView.
            listView.setDivider(null);
        }
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        listener = null;
        if (overlayReceiver != null) {
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext());
            mgr.unregisterReceiver(overlayReceiver);
        }
    }

    @Override public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Only the contacts_sort item opens the dialog; every click still goes to the superclass
        // for its default handling.
        if (preference != null && preference.getKey().equals("contacts_sort"))
            showSortDialog();

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    /**
     * Handles three ids: sending logs through LogManager and opening two screens through
     * NavigationManager. Any other id goes to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_email_log:
                LogManager.getInstance().sendLogs(getActivity());
                return true;
            case R.id.action_test:
                NavigationManager.getInstance(getActivity()).showZendeskHelp();
                return true;
            case R.id.test_api_call:
                NavigationManager.getInstance(getActivity()).showSupport();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The flag value sent comes from UserPreferences, not from the sharedPreferences passed in.
     * Keys not listed here produce no event.
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (sharedPreferences != null){
        switch (key){
            case "mobile_data_voice":
                AnalyticsTracker.getInstance().trackFlagEvent("Set\"Use Mobile Data for Voice Calls\"", "Use mobile data for voice calls",
                        UserPreferences.getInstance().isMobileDataVoice());
                break;
            case "mobile_data_video":
                AnalyticsTracker.getInstance()
                        .trackFlagEvent("Set\"Use Mobile Data for Video Calls\"", "Use mobile data for video calls", UserPreferences.getInstance().isMobileDataVideo());
                break;
            case "mobile_data_sharing":
                AnalyticsTracker.getInstance().trackFlagEvent("Set\"Use Mobile Data for file sharing and sync\"", "Use Mobile Data for file sharing and sync",
                        UserPreferences.getInstance().isMobileDataSharing());
                break;
            case "chat_history":
                AnalyticsTracker.getInstance().trackFlagEvent("Set \"Disable saving and syncing history\"", "Disable saving and syncing history",
                        UserPreferences.getInstance().isChatHistorySaved());
                break;
            case "statistics":
                AnalyticsTracker.getInstance().trackFlagEvent("Set \"Enable Video Call Statistics\"", "Enable Video Call Statistics",
                        UserPreferences.getInstance().isStatisticsEnabled());
                break;
            case "marketing_option":
                AnalyticsTracker.getInstance().trackFlagEvent("Set \"Opt out for marketing messages\"", "Opt out for marketing messages",
                        UserPreferences.getInstance().isMarketingOption());
                break;
            case "dialing_rules":
                AnalyticsTracker.getInstance().trackFlagEvent("Set \"Enable call type override\"", "Enable call type override", UserPreferences.getInstance()
                        .isDialingRules());
                break;
        }
    }
}

    /*
    Sort contact list dialog
     */
    private void showSortDialog() {
        // custom dialog layout
        sortDialog = new Dialog(getActivity());
        // Android requires window features to be requested before setContentView, so this call
        // must come first.
        sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (sortDialog.getWindow() != null)
            sortDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        sortDialog.setContentView(R.layout.dialog_choose_sort_contacts);

        // Back and outside touches do not close the dialog, so Cancel and Done are its only ways
        // out.
        sortDialog.setCancelable(false);

        Button cancelBtn = sortDialog.findViewById(R.id.btn_cancel);
        Button doneBtn = sortDialog.findViewById(R.id.btn_done);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Cancel drops the pending choice and leaves the stored sort type unchanged.
                sortOrder = "";
                sortDialog.dismiss();
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Saves whatever the radio listener last set. Because the initial setChecked below
                // fires that listener, Done without any change writes the stored value back.
                UserPreferences.getInstance().setContactOrderSortType(sortOrder);
                sortOrder = "";
                // contacts reorder
                ContactCache.getInstance().load((StartupHelper.Callback) null, true);

                sortDialog.dismiss();
            }
        });

        RadioButton fnRadioBtn = sortDialog.findViewById(R.id.first_name_radioBtn);
        RadioButton lnRadioBtn = sortDialog.findViewById(R.id.last_name_radioBtn);
        // check what button to check
        RadioGroup radioGroup = sortDialog.findViewById(R.id.radioButtons);

        // Maps the child position, not the view id: index 0 gives byFirstName and index 1 gives
        // byLastName. Reordering the buttons in the layout changes which value each one saves.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = group.findViewById(checkedId);
                int idx = group.indexOfChild(radioButton);
                switch (idx) {
                    case 0:
                        sortOrder = "byFirstName";
                        break;
                    case 1:
                        sortOrder = "byLastName";
                        break;
                }
            }
        });

        // For example, a stored "byLastName" checks the last-name button, the listener sees index
        // 1 and sortOrder becomes "byLastName". A null or empty value selects first name. Any
        // other value checks nothing, so sortOrder stays empty.
        String sortType = UserPreferences.getInstance().getContactOrderSortType();
        if (sortType == null || sortType.isEmpty()) {
            fnRadioBtn.setChecked(true);
        } else {
            if (sortType.equals("byFirstName"))
                fnRadioBtn.setChecked(true);
            else if (sortType.equals("byLastName"))
                lnRadioBtn.setChecked(true);
        }

        sortDialog.show();
    }

    /**
     * Package-private read access to the pending dialog choice.
     */
    static String getSortOrder() {
        return sortOrder;
    }

    /**
     * Attaches an empty argument Bundle.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
}
