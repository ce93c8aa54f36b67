/*
 * Gives form fragments a submit button whose state follows three checks: the subclass's
 * isInputValid result, NetworkUtils connectivity, and whether progressBar is showing.
 * refreshButtonState combines them. It runs on every text change of a field passed to
 * attachTextWatcher, and on each local network-state broadcast received between onStart and
 * onStop. Subclasses must assign progressBar and submitButton and implement isInputValid and
 * setLoading. styleInputField switches a field between a centered hint look, when it is empty and
 * unfocused, and an editing look aligned to the locale's text direction.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.RtlLocales;

import java.util.Locale;

/**
 * Base class for fragments that require keyboard input.
 */
public abstract class BaseFormFragment extends BaseFragment {
    /**
     * Assigned by subclasses; while it is VISIBLE the submit button is disabled. showProgress and
     * hideProgress use it without a null check, so it must be set before either is called.
     */
    protected ProgressBar progressBar;
    protected Button submitButton;
    /**
     * A new receiver is created on each onStart, so onStop unregisters the instance that the
     * latest onStart registered.
     */
    private FormNetworkReceiver networkReceiver;

    @Override
    public void onStart() {
        super.onStart();
        networkReceiver = new FormNetworkReceiver();
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction("com.primo.mobile.android.app.onNetworkStateChanged");
        // Registration uses the local broadcast manager of the application context, so only
        // in-process broadcasts with this action reach the receiver.
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(networkReceiver, networkFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (networkReceiver != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(networkReceiver);
        }
    }

    /**
     * Called from refreshButtonState, so it runs on every keystroke in a watched field and on
     * every network-state broadcast.
     */
    protected abstract boolean isInputValid();

    protected abstract void setLoading(boolean isLoading);

    /**
     * Does nothing while the fragment is not added. Example: valid input, a connected network and
     * an INVISIBLE progress bar give an enabled, clickable button at alpha 1.0. A VISIBLE progress
     * bar alone is enough to give a disabled button at alpha 0.4.
     */
    protected void refreshButtonState() {
        if (isAdded()) {
            boolean isValid = isInputValid();
            boolean isNetworkConnected = NetworkUtils.isNetworkConnected();
            // A null progressBar counts as not loading.
            boolean isEnabled = (progressBar != null && progressBar.getVisibility() == View.VISIBLE) ? false : true;
            if (submitButton != null) {
                submitButton.setEnabled(isEnabled && isValid && isNetworkConnected);
                // Clickable is set together with enabled, and the alpha change gives the visible
                // cue for the same combined condition.
                submitButton.setClickable(isEnabled && isValid && isNetworkConnected);
                if (isEnabled && isValid && isNetworkConnected) {
                    submitButton.setAlpha(1.0F);
                } else {
                    submitButton.setAlpha(0.4F);
                }
            }
        }
    }

    /**
     * Showing the bar makes the next refreshButtonState disable the button; this method does not
     * call refreshButtonState itself.
     */
    protected void showProgress() {
        if (isAdded()) {
            progressBar.setVisibility(View.VISIBLE);
            setLoading(false);
        }
    }

    protected void hideProgress() {
        if (isAdded()) {
            progressBar.setVisibility(View.INVISIBLE);
            setLoading(true);
        }
    }

    /**
     * Links a field to refreshButtonState so the button is rechecked on each text change; the
     * before and after callbacks do no work.
     */
    protected void attachTextWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshButtonState();

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * An empty, unfocused field gets centered text, the hint, a hidden cursor and 14sp on screens
     * with density at most 1.5. Otherwise the field aligns to the text end in RTL locales and to
     * the start in others, gets 16sp on such screens, shows the cursor and clears the hint.
     * Example: density 1.5 qualifies for the size change; density 2.0 keeps the current size.
     */
    protected void styleInputField(EditText editText, String hint, boolean focused) {
        if (!focused && editText.getText().toString().isEmpty()) {
            // setTextAlignment exists only from API 17 (JELLY_BEAN_MR1), so older versions set
            // gravity alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                editText.setGravity(Gravity.CENTER);
            } else {
                editText.setGravity(Gravity.CENTER);
            }
            if (getResources().getDisplayMetrics().density <= 1.5) {
                editText.setTextSize(14.0F);
            }
            editText.setCursorVisible(false);
            editText.setHint(hint);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (RtlLocales.isRtl(Locale.getDefault())) {
                    editText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                    editText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                } else {
                    editText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                }
            } else {
                if (RtlLocales.isRtl(Locale.getDefault())) {
                    editText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                } else {
                    editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                }
            }
            if (getResources().getDisplayMetrics().density <= 1.5) {
                editText.setTextSize(16.0F);
            }
            editText.setCursorVisible(true);
            editText.setHint("");
        }

    }

    /**
     * Null or empty messages are ignored, so callers can pass an error string through unchecked.
     */
    protected void showToast2(String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike showToast2, this shows the message for the long duration and has no empty check.
     */
    protected void showToastResource(int resId) {
        Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), getString(resId), Toast.LENGTH_LONG).show();
    }

    /**
     * Resizes the window for the soft keyboard and starts with the keyboard hidden; getActivity
     * must be non-null, so call it only while attached.
     */
    protected void configureSoftInput() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Refreshes only for the network-state action, the single action in the filter registered in
     * onStart.
     */
    private class FormNetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.primo.mobile.android.app.onNetworkStateChanged")) {
                refreshButtonState();
            }
        }
    }
}
