/*
 * Holds the lock-screen module's process-wide state in static fields and drives its start-up. The
 * public init stores the application, UUID and debug flag and starts SdkCore. The package-level
 * init then stores the feature flags, builds the three default AdManagers and runs six steps in
 * order on an io thread: recorders, subscription, waterfall config, app update check, rewards
 * update check, and topic subscription with event logging. sProcessing, sInitialized and
 * sLogoutAfterInitialization coordinate that chain with logout, which waits while the chain runs.
 * The public init must come first, since adModule throws when sApplication or sAppUuid is null.
 */
package com.belmelio.lockscreen;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.belmelio.ads.AdManager;
import com.belmelio.ads.AdManagerBuilder;
import com.belmelio.ads.AdUnit;
import com.belmelio.lockscreen.service.FirebaseTopic;
import com.belmelio.lockscreen.service.LockScreenService;
import com.belmelio.sdk.core.IConfigurationCallback;
import com.belmelio.sdk.core.IUpdateCallback;
import com.belmelio.sdk.core.SdkCore;
import com.belmelio.sdk.core.Subscriptions.SubscriptionListener;
import com.belmelio.sdk.core.build.SdkBuild;
import com.belmelio.sdk.core.util.AppInfo;
import com.belmelio.sdk.core.util.Done;
import com.belmelio.sdk.core.util.Logger;
import com.belmelio.sdk.core.util.recorder.Recorder;
import com.belmelio.sdk.core.util.recorder.Recorders;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * This class represents a locker
 */
public abstract class LockScreenModule {

    /**
     * Called once, on the main thread, when the start-up chain ends: onComplete after all six
     * steps, or onError when the chain ends with an error, such as an exception thrown inside a
     * step. A throw from either method is caught and logged by the subscriber.
     */
    interface Callback {
        void onComplete();
        void onError(Throwable error);
    }

    /**
     * Receives the remote version code and download url reported by checkUpdate. Private update
     * calls it before completing the step's emitter, so any download request is issued before the
     * next step starts.
     */
    interface UpdateListener {
        void onRemoteVersion(int remoteVersion, String url);
    }

    /**
     * Set only by the public init; read by adModule, the start-up steps and processSubscription.
     */
    private static Application sApplication;
    /**
     * Written by both inits; the package-level init overwrites the value the public init stored.
     */
    private static String sAppUuid;
    /**
     * Set by the public init; passed to every AdManager build and used to pick the subscribe path.
     */
    private static boolean sDebugBuild;
    /**
     * These four feature flags are written only by the package-level init, before the chain
     * starts, and read through their getters; until then they stay false.
     */
    private static boolean sLocalWaterfall;
    private static boolean sEmergencyDialer;
    private static boolean sAppUpdate;
    private static boolean sNotificationBar;

    /**
     * Claimed by whichever of init or logout wins getAndSet(true), and released by onDone or at
     * the end of logout. While it is set, a second init is refused and a logout is deferred.
     */
    private static AtomicBoolean sProcessing = new AtomicBoolean(false);
    /**
     * True only after the chain ends with no pending logout; cleared by logout. Once set, further
     * init calls return at once.
     */
    private static AtomicBoolean sInitialized = new AtomicBoolean(false);
    /**
     * Records a logout that arrived mid-chain, so onDone can run it after clearing the other
     * flags.
     */
    private static AtomicBoolean sLogoutAfterInitialization = new AtomicBoolean(false);

    /**
     * One AdManager per ad unit, created lazily by adModule; processSubscription replaces the
     * entries for the three default units.
     */
    private static Map<AdUnit, AdManager> sModules = new HashMap<>();

    /**
     * Create the AdManager for the given ad unit on demand and cache it.
     */
    public static AdManager adModule(AdUnit adUnit) {
        AdManager adModule = sModules.get(adUnit);

        if (adModule == null) {
            checkParameter(sApplication, "sApplication");
            checkParameter(sAppUuid, "sAppUuid");

            // Built without birth date or gender; processSubscription later replaces the default
            // units with managers that carry them.
            adModule = new AdManagerBuilder(sApplication, sAppUuid).build(adUnit.getId(), sDebugBuild);
            sModules.put(adUnit, adModule);
        }

        return adModule;
    }

    private static void checkParameter(Object value, String fieldName) {
        if (value == null) {
            throw new IllegalStateException(fieldName + "can't be null");
        }
    }

    public static boolean debugBuild() {
        return sDebugBuild;
    }

    public static boolean doAppUpdate() {
        return sAppUpdate;
    }

    /**
     * Get the UUID of the app
     *
     * @return the app UUID
     */
    public static String getAppUuid() {
        return sAppUuid;
    }

    /**
     * Returns a DefaultLockScreen at once; the chain finishes later and reports through callback.
     * A null appUuid throws IllegalStateException before any flag is checked. A call made while
     * the module is initialized, or while init or logout holds sProcessing, only logs a warning
     * and returns a new DefaultLockScreen without changing any state.
     */
    static LockScreen init(final String appUuid, final String facebookAppId,
                           final String facebookKey, final String mdn, final String simCardId, final boolean useLocalWaterfall,
                           final boolean useEmergencyDialer, final boolean doAppUpdate, final boolean showNotificationBar,
                           final Callback callback) {
        checkParameter(appUuid, "sAppUuid");

        // Order matters here. When already initialized, getAndSet is never reached, so sProcessing
        // is left as it is. Otherwise getAndSet tests and claims the flag in one atomic step, so
        // two concurrent callers cannot both pass.
        if (sInitialized.get() || sProcessing.getAndSet(true)) {
            Logger.warn("corvana", "Please don't call LockScreenBuilder.build() more than once.");
            return new DefaultLockScreen();
        }

        // Replaces the UUID from the public init; the adModule calls below build with this value.
        sAppUuid = appUuid;

        sLocalWaterfall = useLocalWaterfall;
        sEmergencyDialer = useEmergencyDialer;
        sAppUpdate = doAppUpdate;
        sNotificationBar = showNotificationBar;

        // Create the default AdManagers eagerly
        adModule(AdConfig.PRIMARY);
        // Like the call above, these go through adModule, so they throw IllegalStateException if
        // the public init has not set sApplication; a manager already cached for a unit is kept.
        adModule(AdConfig.SECONDARY);
        adModule(AdConfig.TERTIARY);

        // Each step below calls emitter.onSuccess on its success and its failure paths alike. Keep that
        // when adding a path: onDone, which clears sProcessing, runs only from the subscriber's
        // onComplete or onError.
        Single.concatArray(
                // launch sdk recorders
                Single.create(new SingleOnSubscribe<Object>() {
                    @Override
                    public void subscribe(SingleEmitter<Object> emitter) {
                        // concatArray subscribes to each Single only after the previous one emits,
                        // so the steps run one at a time in the listed order. An error from any
                        // step skips the remaining steps and goes to onError.
                        initRecorders(emitter);
                    }
                }),

                // subscribe
                Single.create(new SingleOnSubscribe<Object>() {
                    @Override
                    public void subscribe(SingleEmitter<Object> emitter) {
                        // sApplication and sDebugBuild are read when this step runs, not when init
                        // was called.
                        LockScreenModule.subscribe(sApplication, appUuid, facebookAppId, facebookKey, mdn, simCardId, emitter, sDebugBuild);
                    }
                }),

                // load config
                Single.create(new SingleOnSubscribe<Object>() {
                    @Override
                    public void subscribe(SingleEmitter<Object> emitter) {
                        // loadConfig and update are public and can also take a null emitter from
                        // outside the chain; inside the chain they always get the step's emitter.
                        loadConfig(emitter);
                    }
                }),

                // update
                Single.create(new SingleOnSubscribe<Object>() {
                    @Override
                    public void subscribe(SingleEmitter<Object> emitter) {
                        update(emitter);
                    }
                }),

                // update rewards
                Single.create(new SingleOnSubscribe<Object>() {
                    @Override
                    public void subscribe(SingleEmitter<Object> emitter) {
                        updateRewards(emitter);
                    }
                }),

                // other initial stuff
                Single.create(new SingleOnSubscribe<Object>() {
                    @Override
                    public void subscribe(SingleEmitter<Object> emitter) {
                        initMisc(sApplication, emitter);
                    }
                })
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    // subscribeOn runs each step's body on an io thread, while observeOn moves
                    // onNext, onError and onComplete, and with them onDone and callback, to the
                    // main thread.
                    @Override
                    public void onSubscribe(Subscription s) {
                        // Requests every value up front; the six emitted values are discarded in
                        // onNext.
                        s.request(Long.MAX_VALUE);
                    }

                    @Override
                    public void onNext(Object o) {
                        // do nothing
                    }

                    @Override
                    public void onError(Throwable t) {
                        // onDone runs before callback, so the flags are settled when callback code
                        // reads isInitialized. An error still releases sProcessing and marks the
                        // module initialized unless a logout is pending.
                        onDone(sApplication);

                        if (callback != null) {
                            try {
                                callback.onError(t);
                            } catch (Throwable e) {
                                Logger.info("corvana", e.getMessage(), e);
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        onDone(sApplication);

                        if (callback != null) {
                            try {
                                callback.onComplete();
                            } catch (Throwable e) {
                                Logger.info("corvana", e.getMessage(), e);
                            }
                        }
                    }
                });

        // subscribe returns as soon as the work is scheduled on the io thread, so the service is
        // launched while the steps are still running.
        LockScreenService.launch(sApplication, false, false);

        return new DefaultLockScreen();
    }

    /**
     * @param application the app's application
     * @param appUuid     the app's UUID
     * @param debugBuild  true in case of a debug build
     */
    public static void init(Application application, String appUuid, boolean debugBuild) {
        // Sets no lifecycle flag. Calling it again overwrites the three fields and calls
        // SdkCore.init again.
        checkParameter(application, "application");
        checkParameter(appUuid, "appUuid");

        sApplication = application;
        sAppUuid = appUuid;
        sDebugBuild = debugBuild;

        SdkCore.init(application, application.getPackageName(), debugBuild);
    }

    private static void initMisc(Application application, SingleEmitter<Object> emitter) {
        // Subscribes to both topics on every run of the chain; the returned tasks are not awaited.
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        firebaseMessaging.subscribeToTopic(FirebaseTopic.getDefault().getTopic());
        firebaseMessaging.subscribeToTopic(FirebaseTopic.getAlternate().getTopic());

        // A RemoteException inside saveEvent is logged there, so these calls can't stop the
        // emitter.onSuccess call below.
        saveEvent("lockscreen", "hasgoogleplay", isGooglePlayServicesAvailable(application) ? "yes" : "no");
        saveEvent("lockscreen", "hasfacebook", isFacebookInstalled(application) ? "yes" : "no");

        emitter.onSuccess(Done.INSTANCE);
    }

    private static void initRecorders(SingleEmitter<Object> emitter) {
        // Recorders.init must precede getInstance; the "Total" recorder starts in the first step,
        // before the other five run, and is not stopped here.
        Recorders.init();
        Recorder.getInstance().start("Total");
        emitter.onSuccess(Done.INSTANCE);
    }

    /**
     * Asks the package manager for the named package; NameNotFoundException, the only exception
     * caught, means it is absent.
     */
    private static boolean isFacebookInstalled(Context context) {
        boolean isInstalled;

        try {
            context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }

        Logger.info("corvana", "Facebook is " + (isInstalled ? "" : "not ") + "installed");

        return isInstalled;
    }

    private static boolean isGooglePlayServicesAvailable(Context context) {
        // Any status other than ConnectionResult.SUCCESS, such as missing, outdated or disabled
        // services, counts as unavailable.
        boolean isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;

        Logger.info("corvana", "Google Play Services is " + (isAvailable ? "" : "not ") + "installed");

        return isAvailable;
    }

    /**
     * False during the chain, after logout and before the first init; SettingsActivity reads it in
     * onDestroy.
     */
    public static boolean isInitialized() {
        return sInitialized.get();
    }

    /**
     * Calls emitter.onSuccess exactly once per call when an emitter is given, whether the local waterfall
     * is used, the fetch succeeds or the fetch fails. Only a successful fetch stores a config. The
     * emitter is null when called outside the chain.
     */
    public static void loadConfig(final SingleEmitter<Object> emitter) {
        // The flag is set by the package-level init, so an outside call made before that init
        // always takes the fetch branch.
        if (useLocalWaterfall()) {
            Logger.info("corvana", "LockScreenImpl.useLocalWaterfall() is true -> use default waterfall");

            if (emitter != null) {
                emitter.onSuccess("");
            }
        } else {
            Logger.info("corvana", "Loading waterfall configuration");

            try {
                SdkCore.getInstance().fetchConfig(getAppUuid(), new IConfigurationCallback.ConfigurationCallbackStub() {
                    @Override
                    public void onConfigUpdated(String config) {
                        AdManagerBuilder.saveConfig(config);

                        if (emitter != null) {
                            emitter.onSuccess("");
                        }
                    }

                    @Override
                    public void onConfigFailed(String message) {
                        Logger.info("corvana", "Error while loading waterfall configuration -> use default waterfall");

                        if (emitter != null) {
                            emitter.onSuccess("");
                        }
                    }
                });
            } catch (RemoteException e) {
                Logger.info("corvana", "Error while loading waterfall configuration -> use default waterfall");

                if (emitter != null) {
                    emitter.onSuccess("");
                }
            }
        }
    }

    /**
     * getAndSet(true) both checks and claims sProcessing, so a logout never runs alongside the
     * init chain. If the flag was already held, whether by the chain or by another logout, only
     * the deferral flag is set.
     */
    public static void logout(Context context) {
        Logger.info("corvana", "User is being logged out");

        if (sProcessing.getAndSet(true)) {
            // Logout was called while the initialization is still running.
            // Only the flag is set here, the logout is then processed in onDone()...
            sLogoutAfterInitialization.set(true);
        } else {
            // Cleared before the SdkCore call, so isInitialized reads false even when that call
            // throws; the RemoteException is ignored.
            sInitialized.set(false);

            try {
                SdkCore.getInstance().logout(getAppUuid());
            } catch (RemoteException ignore) {}

            // Releases the claim taken above, letting a later init start.
            sProcessing.set(false);
        }
    }

    /**
     * Called once, from the subscriber on the main thread. With a deferred logout it clears all
     * three flags first, so the logout call below finds sProcessing false and takes its immediate
     * branch. Otherwise it releases sProcessing and marks the module initialized, which makes any
     * later init return at once.
     */
    private static void onDone(Application application) {
        if (sLogoutAfterInitialization.get()) {
            sProcessing.set(false);
            sInitialized.set(false);
            sLogoutAfterInitialization.set(false);

            logout(application);
        } else {
            sProcessing.set(false);
            sInitialized.set(true);
        }
    }

    /**
     * Parses the subscription JSON and rebuilds the three default AdManagers with its birth date
     * and gender, replacing the ones init created. Other cached units are not rebuilt. A null
     * result, or JSON that throws JsonSyntaxException while parsing, leaves the current managers
     * in place.
     */
    private static void processSubscription(Application application, String appUuid, String subscribeResult,
                                            boolean debugBuild) {
        if (subscribeResult != null) {
            try {
                com.belmelio.lockscreen.model.Subscription subscription = new Gson().fromJson(
                        subscribeResult, com.belmelio.lockscreen.model.Subscription.class);

                // One builder serves all three units; only the unit id passed to build differs.
                AdManagerBuilder builder = new AdManagerBuilder(application, appUuid)
                        .setDateOfBirth(subscription.getDateOfBirth())
                        .setGender(subscription.getGender());

                sModules.put(AdConfig.PRIMARY, builder.build(AdConfig.PRIMARY.getId(), debugBuild));
                sModules.put(AdConfig.SECONDARY, builder.build(AdConfig.SECONDARY.getId(), debugBuild));
                sModules.put(AdConfig.TERTIARY, builder.build(AdConfig.TERTIARY.getId(), debugBuild));
            } catch (JsonSyntaxException e) {
                Logger.info("corvana", "Error while loading subscription, there might " +
                        "be a server side issue...", e);
            }
        }
    }

    public static void saveEvent(String category, String action, String label) {
        saveEvent(category, action, label, 0);
    }

    /**
     * A RemoteException is logged with category, action and label and not rethrown, so callers
     * carry on.
     */
    public static void saveEvent(String category, String action, String label, long value) {
        try {
            SdkCore.getInstance().recordEvent(getAppUuid(), category, action, label, "", 0, value);
        } catch (RemoteException e) {
            Logger.error("corvana", "Can't save event: " + category + ", " + action + ", " + label, e);
        }
    }

    public static boolean showNotificationBar() {
        return sNotificationBar;
    }

    private static void subscribe(Application application, String appUuid, String facebookAppId, String facebookKey, String mdn, String simCardId, SingleEmitter<Object> emitter, boolean debugBuild) {
        // Both listener callbacks call emitter.onSuccess, so a failed subscription still completes this
        // step. fromCache is ignored, and cached data is processed like fresh data.
        SubscriptionListener subscriptionListener = new SubscriptionListener() {
            @Override
            public void onSubscribed(String data, boolean fromCache) {
                // Runs before onSuccess, so the rebuilt AdManagers are in sModules before the
                // load-config step starts.
                processSubscription(application, appUuid, data, debugBuild);

                emitter.onSuccess(Done.INSTANCE);
            }

            @Override
            public void onSubscribeFailed(String message) {
                emitter.onSuccess(Done.INSTANCE);
            }
        };

        // In a release build, this UUID always uses the fixed endpoint, even when Facebook keys,
        // MDN or SIM card id are given.
        if ("YOUR_LEGACY_APP_UUID".equals(appUuid) && !debugBuild) {
            SdkCore.getInstance().subscribe(appUuid, subscriptionListener, "http://old-api.corvana.example", null, null);
        } else {
            // When only one of the two keys is non-null, this falls through to the MDN branch. For
            // example, a debug build using the fixed-endpoint UUID with no keys reaches the MDN
            // overload and forwards mdn and simCardId.
            if ((facebookAppId != null) && (facebookKey != null)) {
                SdkCore.getInstance().subscribeWithKeys(appUuid, facebookAppId, facebookKey, subscriptionListener);
            } else {
                // mdn and simCardId are forwarded only in debug builds or for this one MDN;
                // otherwise the plain overload is used.
                if (debugBuild || "15555550100".equals(mdn)) {
                    SdkCore.getInstance().subscribe(appUuid, subscriptionListener, null, mdn, simCardId);
                } else {
                    SdkCore.getInstance().subscribe(appUuid, subscriptionListener);
                }
            }
        }
    }

    /**
     * The check runs when app updates are enabled or SdkCore reports a debug build. The listener
     * downloads only when doAppUpdate is true, so a debug build without it just logs both
     * versions. Otherwise the step completes at once. A null emitter, as SettingsActivity passes,
     * runs the same check without completing anything.
     */
    public static void update(SingleEmitter<Object> emitter) {
        if (doAppUpdate() || SdkCore.getInstance().isDebugBuild()) {
            // Name, code and SDK version are captured here and sent with any download request; the
            // comparison below reads the version code again.
            final String version = AppInfo.getVersionName();
            final Integer code = AppInfo.getVersionCode();
            final int sdkCode = SdkBuild.getSdkVersion();

            update(emitter, getAppUuid(), new UpdateListener() {
                @Override
                public void onRemoteVersion(int remoteVersion, String url) {
                    Integer installedVersion = AppInfo.getVersionCode();

                    Logger.info("corvana", "Latest remote version: " + remoteVersion + ", installed version: " + installedVersion);

                    // Example: remote 12, installed 10 and a non-null url start a download. Remote
                    // 10 against installed 10, or a null url, only logs that no update is needed.
                    if (doAppUpdate() && (remoteVersion > installedVersion) && (url != null)) {
                        Logger.info("corvana", "  --> updating");

                        // The download targets this app's own package name, taken from the SdkCore
                        // context.
                        String packageName = SdkCore.getInstance().getContext().getApplicationContext().getPackageName();

                        try {
                            SdkCore.getInstance().downloadUpdate(getAppUuid(), version, code, sdkCode,
                                    packageName, url);
                        } catch (RemoteException e) {
                            Logger.warn("corvana", "Can't update: " + e.getMessage());
                        }
                    } else {
                        Logger.info("corvana", "  --> no update needed");
                    }
                }
            });
        } else {
            if (emitter != null) {
                emitter.onSuccess(Done.INSTANCE);
            }
        }
    }

    /**
     * Wraps SdkCore.checkUpdate. When an emitter is given, each outcome calls onSuccess once, and
     * only onUpdateReceived reaches the listener, which runs first. appUuid is forwarded as given;
     * updateRewards passes a UUID other than the module's.
     */
    private static void update(final SingleEmitter<Object> emitter, String appUuid, final UpdateListener listener) {
        try {
            final String localVersion = AppInfo.getVersionName();
            final Integer localVersionCode = AppInfo.getVersionCode();
            final int sdkVersionCode = SdkBuild.getSdkVersion();

            SdkCore.getInstance().checkUpdate(appUuid, localVersion, localVersionCode, sdkVersionCode, new IUpdateCallback.UpdateCallbackStub() {
                @Override
                public void onUpdateFailed(String message) {
                    if (emitter != null) {
                        emitter.onSuccess(Done.INSTANCE);
                    }
                }

                @Override
                public void onUpdateReceived(int remoteVersion, String url) {
                    listener.onRemoteVersion(remoteVersion, url);

                    if (emitter != null) {
                        emitter.onSuccess(Done.INSTANCE);
                    }
                }
            });
        } catch (RemoteException e) {
            // The step completes before the warning is logged, so a failure to reach SdkCore does
            // not stop the chain.
            if (emitter != null) {
                emitter.onSuccess(Done.INSTANCE);
            }

            Logger.warn("corvana", "Can't check update: " + e.getMessage());
        }
    }

    /**
     * Runs only when updates are enabled and the module's UUID equals the one tested here;
     * otherwise the step completes at once. The version check is made under a second UUID, and the
     * result is compared with the installed version of the package named in the listener, not this
     * app's.
     */
    private static void updateRewards(final SingleEmitter<Object> emitter) {
        if (doAppUpdate() && "YOUR_HOST_APP_UUID".equals(getAppUuid())) {
            final String localVersion = AppInfo.getVersionName();
            final Integer localVersionCode = AppInfo.getVersionCode();
            final int sdkVersionCode = SdkBuild.getSdkVersion();

            update(emitter, "YOUR_REWARDS_APP_UUID", new UpdateListener() {
                @Override
                public void onRemoteVersion(int remoteVersionCode, String url) {
                    final String packageName = "com.belmelio.life.datarewards";
                    // A null version code for that package starts no download. Example: installed
                    // 5, remote 6 and a url present start a download; remote 5 does not.
                    Integer installedVersionCode = AppInfo.getVersionCode(packageName);

                    Logger.info("corvana", "Rewards: remote version: " + remoteVersionCode + ", installed version: " + installedVersionCode);

                    if ((installedVersionCode != null) && (remoteVersionCode > installedVersionCode) && (url != null)) {
                        Logger.info("corvana", "  --> updating");

                        try {
                            // The request carries this app's UUID and version values, but the
                            // other package's name and url.
                            SdkCore.getInstance().downloadUpdate(getAppUuid(), localVersion, localVersionCode, sdkVersionCode,
                                    packageName, url);
                        } catch (RemoteException e) {
                            Logger.warn("corvana", "Can't update: " + e.getMessage());
                        }
                    } else {
                        Logger.info("corvana", "  --> no update needed");
                    }
                }
            });
        } else {
            if (emitter != null) {
                emitter.onSuccess(Done.INSTANCE);
            }
        }
    }

    public static boolean useEmergencyDialer() {
        return sEmergencyDialer;
    }

    public static boolean useLocalWaterfall() {
        return sLocalWaterfall;
    }
}
