/*
 * Overlay that shows the time, an optional PIN field and an unlock button on black. Each instance
 * registers with EventBus on construction and becomes the static current one. A matching unlock
 * goes through DefaultLockScreen.unlock, whose UnlockedEvent comes back to onEvent and hides the
 * view on the main thread. release must be called to unregister, or EventBus keeps hold of the
 * instance and it goes on receiving events.
 */
package com.belmelio.lockscreen.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmelio.lockscreen.DefaultLockScreen;
import com.belmelio.lockscreen.SettingsActivity;
import com.belmelio.sdk.core.util.Preferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The lock: time, an unlock button and, when a PIN is set, the PIN field. The service holds the
 * current instance; it goes away on unlock and on release.
 */
public class LockScreenView extends OverlayView {

    private static LockScreenView sCurrent;

    public LockScreenView() {
        sCurrent = this;
        EventBus.getDefault().register(this);
    }

    static LockScreenView current() {
        return sCurrent;
    }

    @Override
    View createView(final Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.BLACK);

        TextView time = new TextView(context);
        time.setTextColor(Color.WHITE);
        time.setTextSize(48);
        // Formatted once when the view is built and not updated afterwards.
        time.setText(DateFormat.getTimeFormat(context).format(new java.util.Date()));
        layout.addView(time);

        final EditText pin = new EditText(context);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setTextColor(Color.WHITE);
        // Read once per createView; a PIN set or cleared later applies only when the view is built
        // again.
        final boolean pinRequired = SettingsActivity.isPinLockSet();
        if (pinRequired) {
            layout.addView(pin);
        }

        Button unlock = new Button(context);
        unlock.setText(android.R.string.ok);
        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A wrong entry only clears the field and shows no message.
                if (!pinRequired || pin.getText().toString().equals(Preferences.getString("pin", ""))) {
                    // DefaultLockScreen keeps no instance state, so a fresh one works like any
                    // other; its unlock clears ScreenState.locked and posts UnlockedEvent.
                    new DefaultLockScreen().unlock(context);
                } else {
                    pin.setText("");
                }
            }
        });
        layout.addView(unlock);
        return layout;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UnlockedEvent event) {
        hide();
    }

    public void release() {
        hide();
        EventBus.getDefault().unregister(this);
        // Same guard as in AdWallView: a release from an older instance leaves a newer current one
        // in place.
        if (sCurrent == this) {
            sCurrent = null;
        }
    }
}
