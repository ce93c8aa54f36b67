/*
 * Shows the lock screen's settings, picking the debug or release preference XML, and manages an
 * optional four-character PIN. Turning the enablePin checkbox on opens a dialog; its OK button
 * stores the typed PIN, and validatePin then either keeps it and sets enablePin, or unchecks the
 * box and clears the PIN, reporting the outcome in a snackbar. Turning the box off, by the user or
 * by uncheckPinPreference, clears the stored PIN through the change listener. A change to
 * checkUpdate runs LockScreenModule.update outside the start-up chain.
 */
package com.belmelio.lockscreen;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.design.R;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.belmelio.sdk.core.SdkCore;
import com.belmelio.sdk.core.util.AppInfo;
import com.belmelio.sdk.core.util.Logger;
import com.belmelio.sdk.core.util.Preferences;

/**
 * Settings activity
 */
public class SettingsActivity extends BaseActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Default shared preferences of this activity; they hold enablePin, while the PIN is read and
     * written through the Preferences helper.
     */
    private SharedPreferences preferences;
    private LayoutInflater inflater;
    /**
     * The last snackbar shown, kept so its action button and the enablePin handler can dismiss it.
     */
    private Snackbar snackbar;

    /**
     * Returns true only for ConnectionResult.SUCCESS. A resolvable error shows the error dialog
     * over this activity; any other error finishes the activity. onCreate ignores the result.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        final int status = googleApiAvailability.isGooglePlayServicesAvailable(SettingsActivity.this);
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(SettingsActivity.this, status, 2407).show();
            } else {
                Logger.info("corvana", "Device has no or incorrect Google Play Services.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the PIN the OK handler stored just before. Example: "123" fails the length test
     * whatever the confirmation; "1234" confirmed as "1243" is a mismatch; "1234" typed twice is
     * kept and enablePin set. Both failures uncheck the box, which fires the change listener, and
     * clear the PIN.
     */
    private void validatePin(String confirmPin) {
        String pin = Preferences.getString("pin", "");
        if (pin.length() != 4) {
            uncheckPinPreference();
            clearStoredPin();
            int resId = AppResources.string.text_invalid_pin_settings;
            showSnackbar(resId);
        }
        else if (!confirmPin.equals(pin)) {
            uncheckPinPreference();
            clearStoredPin();
            int resId = AppResources.string.text_confirm_pin_mismatch;
            showSnackbar(resId);
        } else {
            markPinEnabled();
            int resId = AppResources.string.text_pin_has_been_saved;
            showSnackbar(resId);
        }
    }

    /**
     * Static, so it works without an instance of this activity. It is true only when enablePin is
     * true and the stored PIN has exactly four characters; enablePin true with an empty PIN gives
     * false.
     */
    public static boolean isPinLockSet() {
        final boolean isComplete;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SdkCore.getInstance().getContext());
        String pin = Preferences.getString("pin", "");
        isComplete = preferences.getBoolean("enablePin", false)
                && (pin != null) && (pin.length() == 4);
        return isComplete;
    }

    private void markPinEnabled() {
        // When enablePin is already true, as right after the user checked it, the value does not
        // change, so no change event follows and the dialog does not reopen.
        preferences.edit().putBoolean("enablePin", true).apply();
    }

    private void uncheckPinPreference() {
        // Unchecking persists false for enablePin; when that changes the value, the registered
        // listener clears the PIN again.
        CheckBoxPreference preference = (CheckBoxPreference) findPreference("enablePin");
        preference.setChecked(false);
    }

    private void clearStoredPin() {
        Preferences.putString("pin", "");
    }

    public void showSnackbar(int resId) {
        // LENGTH_INDEFINITE keeps the message on screen until its action dismisses it.
        snackbar = Snackbar.make(findViewById(android.R.id.content), resId, Snackbar.LENGTH_INDEFINITE);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                .setTextColor(Color.WHITE);
        snackbar.setAction(AppResources.string.dismiss_snack_bar,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                }).setActionTextColor(getResources().getColor(AppResources.color.received_text))
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before uncheckPinPreference, which looks up the checkbox by its key in the
        // loaded XML.
        addPreferencesFromResource(SdkCore.getInstance().isDebugBuild() ? AppResources.xml.prefs_debug : AppResources.xml.prefs);
        setContentView(AppResources.layout.preferences);

        TextView version = (TextView) findViewById(AppResources.id.version_number);
        if (version != null) {
            version.setText(getString(AppResources.string.version_settings, AppInfo.getVersion()));
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);

        // Reconciles the checkbox and the stored PIN before the listener is registered, so
        // unchecking here does not reach onSharedPreferenceChanged.
        if (isPinLockSet()) {
            markPinEnabled();
        } else {
            uncheckPinPreference();
            clearStoredPin();
        }

        preferences.registerOnSharedPreferenceChangeListener(this);
        inflater = LayoutInflater.from(SettingsActivity.this);
        checkPlayServices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ((preferences != null) && LockScreenModule.isInitialized()) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Only the first key-down of a back press goes to onBackPressed; auto-repeats and other
        // keys go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onBackPressed();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        // The action-bar home button acts like back; other items return false without calling
        // super.
        if (id == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "checkUpdate":
                // A null emitter makes update run its check without completing any chain step.
                LockScreenModule.update(null);
                break;

            case "enablePin":
                // True only when enablePin has just become true; a change to false, from the user
                // or from uncheckPinPreference, clears the PIN in the else branch.
                if (sharedPreferences.getBoolean(key, false)) {
                    if (snackbar != null) {
                        try {
                            // Removes the previous outcome message before the dialog opens; any
                            // exception from dismiss is ignored.
                            snackbar.dismiss();
                        } catch (Exception ignore) {}
                    }
                    View snackBarLayout = inflater.inflate(AppResources.layout.pin, null);
                    final TextView pinInput = (TextView) snackBarLayout.findViewById(AppResources.id.pin);
                    final TextView pinConfirmInput = (TextView) snackBarLayout.findViewById(AppResources.id.pin_confirm);
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setView(snackBarLayout);
                    builder.setTitle(AppResources.string.text_enter_pin);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CharSequence pin = pinInput.getText();
                            CharSequence confirmPin = pinConfirmInput.getText();
                            // Stored before validation; validatePin clears it again if the
                            // check fails.
                            Preferences.putString("pin", pin.toString());
                            validatePin(confirmPin.toString());
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unchecking changes enablePin to false, and that change
                                    // clears the PIN through this same listener.
                                    uncheckPinPreference();
                                }
                            });
                    builder.create().show();
                } else {
                    Preferences.putString("pin", "");
                }
                break;
        }
    }
}
