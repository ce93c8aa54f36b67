/*
 * Shows Kiip rewards (poptarts) for the host app through a headless KiipFragmentCompat that the
 * activity adds or recovers in onCreate and keeps in the fragment field. Rewards arrive through
 * Kiip callbacks: the activity itself for saved moments, and anonymous callbacks for the session
 * that opens in onStart and closes in onStop. Every path hands its poptart to showReward, which
 * passes it to the fragment. Moments are saved only while Kiip.getInstance() is non-null. Rewards
 * depend on onCreate having set the fragment first.
 */
package com.belmelio.datarewards.activity;

import android.os.Bundle;

import com.belmelio.datarewards.DataRewardsModule;
import com.belmelio.sdk.core.log.Logger;

import java.util.concurrent.atomic.AtomicInteger;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Poptart;

import simplifii.framework.activity.BaseActivity;
import simplifii.framework.util.Preferences;

/**
 * Activity that displays Kiip rewards.
 *
 */
public class KiipActivity extends BaseActivity implements Kiip.Callback {

    /**
     * Set once in onCreate; showReward displays every reward through it, so it must exist before
     * any Kiip callback fires.
     */
    private KiipFragmentCompat fragment;

    /**
     * Counts down on every resume; when it runs out, the "returning" moment is saved and it starts over at 3.
     */
    private AtomicInteger pendingResumes = new AtomicInteger(3);

    /**
     * Shows a reward.
     *
     * @param poptart The reward.
     */
    private void showReward(final Poptart poptart) {
        // Kiip can finish a moment or session call without a reward, so a null poptart is logged
        // instead of being shown.
        if (poptart == null) {
            Logger.warn("rewards_sdk", "Kiip successful moment, but no reward");
        }
        else {
            fragment.showPoptart(poptart);
        }
    }

    /**
     * Calls a Kiip event. The matching reward will be shown automatically.
     *
     * @param tag The Kiip event tag to use.
     */
    protected void saveMoment(final String tag) {
        Logger.debug("rewards_sdk", "Saving Kiip moment: " + tag);

        // Without an initialized Kiip singleton the moment is skipped and only logged; no callback
        // follows.
        if (Kiip.getInstance() != null) {
            // This activity is the callback, so a finished call lands in onFinished and then
            // showReward, and a failure lands in onFailed.
            Kiip.getInstance().saveMoment(tag, this);
        }
        else {
            Logger.warn("rewards_sdk", "Kiip could not call a moment since it's not initialized");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the fragment added earlier under the same
        // tag, so it is looked up rather than added again. Adding it again would leave two Kiip
        // fragments attached.
        if (savedInstanceState != null) {
            fragment = (KiipFragmentCompat)getSupportFragmentManager().findFragmentByTag("kiip_fragment_tag");
        }
        else {
            fragment = new KiipFragmentCompat();
            getSupportFragmentManager().beginTransaction().add(fragment, "kiip_fragment_tag").commit();
        }

        // Finishing here keeps the later Kiip calls from running against an uninitialized SDK.
        if (Kiip.getInstance() == null) {
            // Check we have been initialized before (avoid crash)
            Logger.warn("rewards_sdk", "Kiip Activity could not be started as Kiip is not initialised");
            finish();
        }
        else {
            // Set user ID - this must have been retrieved before
            Kiip.getInstance().setUserId(Preferences.getString("user_id", ""));

            // getAndSet(false) reads the module's check-in flag and clears it in one step. The
            // "checkin" moment is therefore saved once per time the flag is set, not on every
            // creation.
            if (DataRewardsModule.getKiipCheckin().getAndSet(false)) {
                saveMoment("checkin");
            }
        }
    }

    @Override
    public void onFailed(Kiip kiip, Exception exception) {
        Logger.warn("rewards_sdk", "Kiip could not call a moment since it's not initialized - Error: " + exception.getMessage());
    }

    @Override
    public void onFinished(final Kiip kiip, final Poptart poptart) {
        showReward(poptart);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starting from 3, the first resume leaves 2 and the second leaves 1. The third reaches 0,
        // resets the counter to 3 and saves "returning", so the moment fires on every third
        // resume.
        if (pendingResumes.decrementAndGet() <= 0) {
            pendingResumes.set(3);
            saveMoment("returning");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Start the Kiip session
        if (Kiip.getInstance() != null) {
            // A session that finishes can also carry a reward, which is shown the same way as a
            // moment's reward.
            Kiip.getInstance().startSession(new Kiip.Callback() {
                @Override
                public void onFailed(Kiip kiip, Exception exception) {
                    Logger.warn("rewards_sdk", "Kiip session could not be started in onStart() - Error: " + exception.getMessage());
                }
                @Override
                public void onFinished(Kiip kiip, Poptart poptart) {
                    Logger.debug("rewards_sdk", "Kiip session started");
                    showReward(poptart);
                }
            });
        }
        else {
            Logger.warn("rewards_sdk", "Kiip session could not be started in onStart()");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // End the Kiip session
        if (Kiip.getInstance() != null) {
            // Closing the session can also return a poptart, which is passed to showReward like
            // any other reward.
            Kiip.getInstance().endSession(new Kiip.Callback() {
                @Override
                public void onFailed(Kiip kiip, Exception exception) {
                    Logger.warn("rewards_sdk", "Kiip session could not be stopped in onStop() - Error: " + exception.getMessage());
                }
                @Override
                public void onFinished(Kiip kiip, Poptart poptart) {
                    Logger.debug("rewards_sdk", "Kiip session stopped");
                    showReward(poptart);
                }
            });
        }
        else {
            Logger.warn("rewards_sdk", "Kiip session could not be stopped in onStop()");
        }
    }

}
