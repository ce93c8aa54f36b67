package com.belmelio.lockscreen;

/**
 * Builder to initialize the lockscreen.
 */
public class LockScreenBuilder {

    /* App UUID */
    private final String mAppUuid;

    /* Customer MDN */
    private String mMDN;

    /* Simcard ID */
    private String mSimCard;

    /* Customer username */
    private String mUserName;

    /* Customer user secret */
    private String mUserSecret;

    /* Whether to use the local waterfall */
    private boolean mLocalWaterfall;

    /* Whether to enable the emergency dialer */
    private boolean mEmergencyDialer;

    /* Whether to enable app updates */
    private boolean mAppUpdate;

    /* Whether to display notification in notification bar or not*/
    private boolean mNotificationBar;

    /* Default all features are off */
    public LockScreenBuilder(String appUuid) {
        // Only the UUID is fixed here. Every other field stays null or false until its setter
        // runs, so calling build() right away turns every feature off.
        mAppUuid = appUuid;
    }

    /**
     * Sets the user credentials.
     *
     * @param userName   User name
     * @param userSecret User secret
     */
    public LockScreenBuilder userCredentials(String userName, String userSecret) {
        // Name and secret are always set together. A later call replaces both, and null clears
        // them.
        mUserName = userName;
        mUserSecret = userSecret;
        return this;
    }

    /**
     * Sets the SIM card ID of the device.
     *
     * @param simcard Identifier of the SIM card.
     */
    public LockScreenBuilder simcardId(String simcard) {
        // Like every setter here, this returns the builder for chaining, and the last call wins.
        mSimCard = simcard;
        return this;
    }

    /**
     * Customer MDN is MDN of device.
     *
     * @param MDN Phone number of device
     */
    public LockScreenBuilder mdn(String MDN) {
        mMDN = MDN;
        return this;
    }

    /**
     * Enables or disables the local waterfall.
     */
    public LockScreenBuilder localWaterfall(boolean enabled) {
        mLocalWaterfall = enabled;
        return this;
    }

    /**
     * Enables or disables the emergency dialer.
     *
     * @param enabled whether enables the emergency dialer
     */
    public LockScreenBuilder emergencyDialer(boolean enabled) {
        mEmergencyDialer = enabled;
        return this;
    }

    /**
     * Enables or disables app updates.
     */
    public LockScreenBuilder appUpdate(boolean enabled) {
        mAppUpdate = enabled;
        return this;
    }

    /**
     * If true, notifications are shown in the notification bar.
     */
    public LockScreenBuilder notificationBar(boolean enabled) {
        mNotificationBar = enabled;
        return this;
    }

    /**
     * Initializes the lock screen with the given settings.
     */
    public LockScreen build() {
        // Passes a null callback to LockScreenModule.init.
        return build(null);
    }

    /**
     * Initializes the lock screen with the given settings.
     */
    public LockScreen build(LockScreenModule.Callback callback) {
        // The argument order must match init. The MDN and SIM id are neighbouring Strings, as are
        // the user name and secret, so swapping them still compiles.
        return LockScreenModule.init(
                mAppUuid,
                mUserName,
                mUserSecret,
                mMDN, mSimCard,
                mLocalWaterfall,
                mEmergencyDialer,
                mAppUpdate,
                mNotificationBar,
                callback);
    }
}
