/*
 * Acts as the process-wide application object. It tracks which activities are visible to derive a
 * foreground state, holds call, login and network flags, and owns the receivers for screen, power,
 * phone, notification and connectivity events. onCreate registers those receivers, sets up crash
 * reporting, analytics, image loading, emoji and deep-link libraries, and then either schedules a
 * connectivity job or falls back to a broadcast receiver. Network events flow through
 * onNetworkChange, which broadcasts the state locally and, in the foreground and logged in,
 * reconnects through registerToServices and connectServices. logout, disconnectAll,
 * disconnectServices and clearCaches tear down sockets, push registrations, sign-in sessions and
 * singleton caches in a fixed order.
 */
package com.ba.mobile.android.primo;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import io.branch.referral.Branch;
import io.branch.referral.InstallListener;

import com.ba.mobile.android.primo.activity.UserActionActivity;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AdManager;
import com.ba.mobile.android.primo.account.CallEngine;
import com.ba.mobile.android.primo.account.CallLauncher;
import com.ba.mobile.android.primo.account.ChatMessagesManager;
import com.ba.mobile.android.primo.account.CountryCache;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.NotificationHelper;
import com.ba.mobile.android.primo.account.PlanCatalog;
import com.ba.mobile.android.primo.account.RecentsManager;
import com.ba.mobile.android.primo.account.SignalStrengthMonitor;
import com.ba.mobile.android.primo.account.SipPresenceManager;
import com.ba.mobile.android.primo.account.UnreadBadgeManager;
import com.ba.mobile.android.primo.account.VoiceMailManager;
import com.ba.mobile.android.primo.account.ZendeskManager;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account.SessionManager;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.gcm.GcmRegistrationManager;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.ContactSyncManager;
import com.ba.mobile.android.primo.contacts.PhoneContactsCache;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.ba.mobile.android.primo.callback.TripleActionListener;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.network.PpsWebSocketManager2;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.receiver.NetworkStateReceiver;
import com.ba.mobile.android.primo.receiver.NotificationReplyReceiver;
import com.ba.mobile.android.primo.receiver.PhoneStateReceiver;
import com.ba.mobile.android.primo.service.NetworkJobSchedulerService;
import com.ba.mobile.android.primo.service.NotificationDismissedReceiver;
import com.ba.mobile.android.primo.util2.DeviceUtils;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.primo.mobile.android.app.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.OkHttpClient;

public class PrimoApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = PrimoApplication.class.getSimpleName() + "";
    /**
     * Set to the running application in onCreate, so once the platform has created the
     * application, getInstance returns that object rather than building another.
     */
    private static PrimoApplication instance;
    private Contact openChatContact;
    /**
     * Foreground state derived from activity callbacks and screen events: 3 while any tracked
     * activity is visible, 2 in between (paused with nothing tracked, or screen off), 1 after the
     * last tracked activity stops. It starts at 1 so the first activity to appear triggers
     * onUserActive.
     */
    private volatile int appState = 1;

    /**
     * Set by onActivityStarted for UserActionActivity or through setCurrentActivity. Callers read
     * it through getCurrentActivity, which hides it once it is finishing or destroyed.
     */
    private Activity currentActivity;

    /**
     * Tracks a telephony call on the device, set from the PhoneStateReceiver listener in onCreate:
     * true when off-hook, false when that call ends. It is independent of appStatus.
     */
    private boolean inCall = false;
    private volatile boolean callInProgress = false;
    /**
     * Separate from appState and set only through setAppStatus. The helpers below treat 3 and 4 as
     * a call going on.
     */
    private volatile int appStatus = 0;
    /**
     * While set, registerToServices returns early and onNetworkChange leaves networkConnected
     * unchanged. registering likewise blocks registerToServices.
     */
    private volatile boolean loggingOut = false;
    private volatile boolean registering = false;
    /**
     * Created in the constructor on the looper of the thread that builds the application object.
     * The post helpers fall back to the main looper only if it is null.
     */
    private Handler mainHandler;
    /**
     * Language code of the default locale at startup, replaced by the new configuration's language
     * in onConfigurationChanged.
     */
    private String language;
    private String aaId = null;
    private BroadcastReceiver appReceiver;
    /**
     * True only when JobScheduler returned RESULT_SUCCESS in scheduleNetworkJob. When false,
     * connectivity changes arrive through connectivityReceiver instead.
     */
    private boolean jobScheduled;
    private NetworkStateReceiver connectivityReceiver;
    private NotificationReplyReceiver chatReceiver;
    /**
     * Last connectivity value onNetworkChange acted on. It is updated only while an activity is
     * alive and no logout is running, so a change during those times is compared again on the next
     * event.
     */
    private volatile boolean networkConnected;
    private NotificationDismissedReceiver notificationReceiver;
    private InstallListener referrerReceiver;
    /**
     * Written by ScreenStateReceiver from the doze state on Android 6 and later, or from
     * power-save mode on Android 5.x.
     */
    private boolean deviceIdle = false;

    /**
     * Loaded on first use by the matching getter and kept for the life of the application.
     */
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    private Typeface semiboldTypeface;
    private Typeface lightTypeface;
    private Typeface italicTypeface;

    /**
     * Activities currently counted as visible, keyed by local class name; the value is never read.
     * Two live instances of one class share a key, so a hide callback from either removes it.
     */
    private HashMap<String, Integer> activeActivities = new HashMap<>();

    public static synchronized PrimoApplication getInstance() {
        if (instance == null) {
            instance = new PrimoApplication();
        }
        return instance;
    }


    /**
     * A Handler made with no arguments binds to the looper of the current thread, which for the
     * application object is normally the main thread.
     */
    public PrimoApplication() {
        mainHandler = new Handler();
    }

    public Contact getOpenChatContact() {
        return openChatContact;
    }

    public void setOpenChatContact(Contact openChatContact) {
        this.openChatContact = openChatContact;
    }

    public int getAppState() {
        return appState;
    }

    public Activity getCurrentActivity() {
        // Returns null rather than an activity that is finishing or destroyed, so callers must
        // check for null.
        if (isActivityAlive()) {
            return currentActivity;
        }
        return null;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }



    public boolean isActive() {
        // True during a telephony call or while appStatus is 3 or 4, so callers can avoid
        // disturbing either kind of call.
        return (inCall || isCallActive());
    }

    public boolean isInCall() {
        return inCall;
    }

    /**
     * True while the call screen is shown, from showCallScreen until the user screen is restored.
     */
    public boolean isCallInProgress() {
        return callInProgress;
    }

    public void setCallInProgress(boolean callInProgress) {
        this.callInProgress = callInProgress;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }

    public boolean isCallActive() {
        return  (appStatus > 2);
    }

    public boolean isCallAnswered() {
        // Only status 4 counts as answered; status 3 is active but not answered.
        return  (appStatus == 4);
    }

    public boolean isStatusTwo() {
        return  (appStatus == 2);
    }


    public boolean isCallIdle() {
        return  (appStatus == 0);
    }

    /**
     * Plain holder for text set and read by other classes; nothing in this class reads it.
     */
    private String callBannerText = null;
    /**
     * elapsedRealtime of the last stop that moved the app to state 1. That clock keeps counting
     * through deep sleep and ignores wall-clock changes.
     */
    private long stoppedAt = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Created, started and resumed all mark the activity visible, so it is tracked from
        // creation onward.
        onActivityVisible(activity.getLocalClassName(), "onActivityCreated");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        onActivityVisible(activity.getLocalClassName(), "onActivityStarted");

        // Only UserActionActivity becomes the current activity here, and only where the job
        // scheduler is supported; on other devices it has to be set through setCurrentActivity.
        if (DeviceUtils.isJobSchedulerSupported() &&  activity instanceof UserActionActivity) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onActivityVisible(activity.getLocalClassName(), "onActivityResumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
       // Paused, stopped and destroyed all go to onActivityHidden. The callback name is passed
       // along because only a stop may move the app to the background state.
       onActivityHidden(activity.getLocalClassName(), "onActivityPaused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        onActivityHidden(activity.getLocalClassName(), "onActivityStopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        onActivityHidden(activity.getLocalClassName(), "onActivityDestroyed");
    }

    public void updateLastUsed(long time) {
        // Forwards the interaction time to the presence manager; no state in this class changes.
        SipPresenceManager.getInstance().markInteraction(time);
    }

    /**
     * Returning from the background, for example when the user reopens the app after it was
     * stopped, finds appState 1, so the presence manager is told the user is active before the
     * state becomes 3. From state 2 or 3 only the state is set.
     */
    private void onActivityVisible(String activity, String activityMethod) {

            activeActivities.put(activity, 1);
            if(appState == 1){
                SipPresenceManager.getInstance().onUserActive();
            }

            appState = 3;

    }

    private void onActivityHidden(String activity, String activityMethod) {
            activeActivities.remove(activity);
            // Example of switching from activity A to B. A pauses first and empties the map,
            // giving state 2. B's create, start and resume add B, giving state 3. When A then
            // stops, B is still tracked, so the state stays 3 and no away timer starts.
            if (activeActivities.size()>0) {

                if (appState == 1) {
                    SipPresenceManager.getInstance().onUserActive();
                    // Coming back from the background while another activity is still tracked also
                    // resumes ad handling, which onActivityVisible does not do.
                    AdManager.getInstance().setPaused(false);
                }
                appState = 3;
            } else {

                // Only a stop of the last tracked activity moves to the background state (1). It
                // also arms the away timer, flags a pending resume and records the stop time. A
                // pause or destroy with nothing tracked gives the in-between state (2) instead,
                // unless already in the background state (1), so a quick pause/resume never
                // reaches the away timer.
                if(activityMethod.equals("onActivityStopped")) {
                    appState = 1;
                    SipPresenceManager.getInstance().scheduleAwayTimer();
                    SipPresenceManager.getInstance().setResumePending(true);
                    stoppedAt = SystemClock.elapsedRealtime();
                } else if (appState != 1) {
                    appState = 2;
                }
            }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before any other step, so singletons created below that call getInstance get this
        // object.
        instance = this;



        logDebug("Primo start");
        // Crashlytics
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());


        String registrationId =  GcmRegistrationManager.getInstance().getRegistrationId();
        // An empty stored registration id is normalized to null, so later checks only need to
        // handle the null case.
        if(registrationId == null || registrationId.length() == 0){
            GcmRegistrationManager.getInstance().saveRegistrationId(null);
        }

        Locale locale = Locale.getDefault();
        language = locale.getLanguage();

        logDebug("System language is  " + language);




        // Screen on and off broadcasts reach only receivers registered at runtime, so this
        // receiver cannot be declared in the manifest. It also receives the doze and power-save
        // change actions.
        appReceiver = new ScreenStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(appReceiver, intentFilter);

        //get current state of network
        networkConnected = NetworkUtils.isNetworkConnected();


        notificationReceiver = new NotificationDismissedReceiver();
        IntentFilter intentFilter2 = new IntentFilter();
        // The custom action strings here and below must match the intents that other parts of the
        // app send for dismissed notifications and inline chat replies.
        intentFilter2.addAction("com.primo.mobile.android.app.NotificationDismissedReceiver");
        registerReceiver(notificationReceiver, intentFilter2);


        //chat
        chatReceiver = new NotificationReplyReceiver();
        IntentFilter intentFilter3 = new IntentFilter();
        intentFilter3.addAction("com.primo.mobile.android.app.ChatMessageDirectReceiver");
        registerReceiver(chatReceiver, intentFilter3);

        // The deep-link library's install listener receives the Play Store install referrer
        // broadcast.
        referrerReceiver = new InstallListener();
        IntentFilter intentFilter4 = new IntentFilter();
        intentFilter4.addAction("com.android.vending.INSTALL_REFERRER");
        registerReceiver(referrerReceiver, intentFilter4);


        IntentFilter intentPhoneFilter = new IntentFilter();
        intentPhoneFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intentPhoneFilter.addAction(Intent.ACTION_ANSWER);

        // This receiver is not kept in a field, so it stays registered for the life of the
        // process.
        registerReceiver(new PhoneStateReceiver(new PhoneStateReceiver.CallStateListener() {
            @Override
            public void onOffhook() {
                inCall = true;
            }

            @Override
            public void onRinging() {
            }

            @Override
            public void onCallAccepted() {
            }

            @Override
            public void onCallEnded() {
                inCall = false;
            }

            @Override
            public void onOutgoingCallEnded() {
                // A pending call is cleared only when one had started; the started flag is reset
                // in every case, so the next outgoing call begins from a clean state.
                CallLauncher callLauncher = CallLauncher.getInstance();
                if(callLauncher.isCallStarted()) {
                    callLauncher.clearPendingCall();
                }
                callLauncher.setCallStarted(false);
            }
        }),intentPhoneFilter);


        // Runs last among the receivers because it may register connectivityReceiver as a
        // fallback.
        scheduleNetworkJob(getApplicationContext());

        setupPicasso();
        initAmplitude();
        // Installs the emoji provider once per process, before any emoji view is created.
        com.vanniktech.emoji.EmojiManager.install(new com.vanniktech.emoji.one.EmojiOneProvider());

        // Initialize the Branch SDK
        Branch.getAutoInstance(this, true);

    }

    // Check for duplicate apps - must be 1 primo installed
    public void checkDuplicateApps(UserActionActivity userActionActivity) {

        // Scans every installed application and counts those whose task affinity equals the fixed
        // string. At the second match it shows a dialog whose every action kills this process. Any
        // further match shows another dialog, because count stays above 1. Errors while listing
        // packages are only logged.
        try {
            int count = 0;
            PackageManager pm = getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo packageInfo : packages) {

                if ("com.ultra.primo.andorid.app".equalsIgnoreCase(packageInfo.taskAffinity)) {
                    logDebug("TaskAffinity :" + packageInfo.taskAffinity + "\nInstalled package :" + packageInfo.packageName);
                    count += 1;


                    if (count > 1) {


                        NavigationManager.getInstance(userActionActivity)
                                .showCustomDialog(new TripleActionListener() {
                                    @Override
                                    public void onStart() {

                                        //close app to not confuse the user
                                        Process.killProcess(Process.myPid());

                                    }

                                    @Override
                                    public void onStop() {

                                        //close app to not confuse the user
                                        Process.killProcess(Process.myPid());

                                    }

                                    @Override
                                    public void onCancel() {
                                        //close app to not confuse the user
                                        Process.killProcess(Process.myPid());

                                    }
                                }, getString(R.string.notif_service_message), "You have more then one Primo app on the phone!!!!", getString(R.string.ok), null);
                    }
                }
            }

        }catch (Exception e){
            logError("checking ", e);
        }


    }

    public void initAmplitude() {
        // Amplitude
        com.amplitude.api.AmplitudeClient mAmplitude = com.amplitude.api.Amplitude.getInstance();
        // Opt-out is cleared before initialize, so tracking is enabled from the first event. The
        // API key comes from string resources.
        mAmplitude.setOptOut(false);
        mAmplitude = com.amplitude.api.Amplitude.getInstance().initialize(this, getString(R.string.amplitude_api_key));
        // Foreground tracking needs the Application to observe activity lifecycles, which is why
        // this object is passed.
        mAmplitude.enableForegroundTracking(this);

    }

    private void setupPicasso() {
        // Picasso allows its singleton to be set only once and throws IllegalStateException after
        // that, so a second call is logged here instead of crashing onCreate.
        try {
            // Make the new Picasso available globally as the singleton
            OkHttpClient client = new OkHttpClient();
            com.jakewharton.picasso.OkHttp3Downloader downloader = new com.jakewharton.picasso.OkHttp3Downloader(client);
            com.squareup.picasso.Picasso.Builder builder = new com.squareup.picasso.Picasso.Builder(getApplicationContext());
            builder.downloader(downloader);

            // Set this as the global instance
            com.squareup.picasso.Picasso.setSingletonInstance(builder.build());
        }catch (Exception e){
            logError("setupPicasso", e);
        }
    }


    @Override
    public void onTerminate() {
        logDebug("onTerminate");
        super.onTerminate();

        //unreg broadcast
        unregisterReceiver(appReceiver);

        if(connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }

        if(chatReceiver != null) {
            unregisterReceiver(chatReceiver);
        }

        if(notificationReceiver != null) {
            unregisterReceiver(notificationReceiver);
        }

        if(referrerReceiver != null) {
            unregisterReceiver(referrerReceiver);
        }

    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex must be installed in attachBaseContext, before onCreate or any class from a
        // secondary dex file is loaded.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {

            // Runs on every configuration change, not only language changes, so the country cache
            // is reset and the language is recomputed each time.
            String newLanguage = DeviceUtils.getLocale(newConfig).getLanguage();
            String preferred_language = "";
            logDebug("onConfigurationChanged: old language was " + language + " now is " + newLanguage);
            CountryCache.reset();
            language = newLanguage;

            AccountProfile accountProfile =  AccountManager2.getInstance().getResponse();
            if (accountProfile != null && accountProfile.getUser() != null) {
                preferred_language = accountProfile.getUser().getPreferred_language();
            }

            // Example: device language "de", logged in, profile language "EN". The codes differ,
            // so "DE" is sent to the server. With profile "DE" the case-insensitive match sends
            // nothing. An empty profile language, a code that is not two letters, or a logged-out
            // user also send nothing.
            if (AccountManager2.getInstance().isLoggedIn() && language != null && !language.equalsIgnoreCase("") && language.trim().length() == 2){

                // compare with preferred_language only if previous values are right
                if (preferred_language != null && !preferred_language.equalsIgnoreCase("") && !language.equalsIgnoreCase(preferred_language)) {
                    //set new preferred lang

                    com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().setPreferredLanguage(new ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            AccountProfile accountProfile =  AccountManager2.getInstance().getResponse();
                            if (accountProfile != null && accountProfile.getUser() != null) {
                                // Reads the language field when the reply arrives, so the cached
                                // profile takes whatever language is current at that moment.
                                accountProfile.getUser().setPreferred_language(language.toUpperCase());
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {

                        }
                    }, language.toUpperCase());
                }
            }


        } catch (Exception e){
            logError("onConfigurationChanged ", e);
        }
    }

    @Override
    public void onLowMemory() {
        logDebug("onLowMemory");
        super.onLowMemory();

    }

    public void post(Runnable r) {
        // Each of these helpers creates a main-looper Handler only when the field is null, so
        // posting does not depend on constructor timing.
        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(r);
    }

    public void postDelayed(Runnable r, long delay) {
        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.postDelayed(r, delay);
    }


    public Handler getMainHandler() {
        if (mainHandler == null)
            mainHandler = new Handler(Looper.getMainLooper());

        // Logs details of the handler through ThreadManager on each call before returning it.
        ThreadManager.getInstance().logHandlerInfo(mainHandler);

        return mainHandler;
    }

    private void logDebug(String text) {
        LogManager.getInstance().logEntry(Log.DEBUG, -1, TAG, text);
    }

    private void logError(String text, Exception e) {
        LogManager.getInstance().logWithCodeError(1, -1,   TAG, text, e);
    }

    public boolean isLoggingOut() {
        return loggingOut;
    }

    public void setLoggingOut(boolean loggingOut) {
        this.loggingOut = loggingOut;
    }


    public boolean isRegistering() {
        return registering;
    }

    public void setRegistering(boolean registering) {
        this.registering = registering;
    }


    public String getLanguage(){
        return language;
    }



    public boolean isDeviceIdle() {
        return deviceIdle;
    }


    public String getCallBannerText() {
        return callBannerText;
    }

    public void setCallBannerText(String callBannerText) {
        this.callBannerText = callBannerText;
    }

    public String getAaId() {
        return aaId;
    }

    public void setAaId(String aaId) {
        this.aaId = aaId;
        logDebug("my aa_id  = " + aaId);
    }

    public void startIntent(Activity activity, Intent in) {
        // A null intent is ignored. An intent that resolves to no activity is silently dropped
        // instead of raising ActivityNotFoundException.
        if(in == null) return;
        if(activity == null) {
            // Verify it resolves
            if(in.resolveActivity(getPackageManager()) != null){
                // Starting an activity from the application context, outside any activity,
                // requires FLAG_ACTIVITY_NEW_TASK.
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);
            }
            return;
        }

        // Verify it resolves
        if(in.resolveActivity(getPackageManager()) != null){
            activity.startActivity(in);
        }
    }

    public boolean canResolve(Intent in) {
        // The intent must not be null. This performs the same resolve check that startIntent runs
        // before launching.
        return in.resolveActivity(getPackageManager()) != null;
    }

    public void onNetworkChange(Intent intent){
        // The connectivity check can be overridden by the broadcast's EXTRA_NO_CONNECTIVITY flag.
        // Example: old value false, new value true while in state 3 and logged in: both local
        // broadcasts go out, registerToServices runs and any pending call starts.
        boolean newValue =  NetworkUtils.isNetworkConnected();
        logDebug("Network connectivity change newValue = " + newValue + " oldValue =" + networkConnected);

        if (intent != null && intent.getExtras() != null) {
            boolean noConnectivity = intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
            if (noConnectivity) {
                logDebug("There's no network connectivity");
                newValue = false;
            }
        }
        if (isActivityAlive()) {
            // Goes out on every event while an activity is alive, even when the value has not
            // changed; offline also sets the signal strength to 0.
            Intent networkStateIntent = new Intent().setAction("com.primo.mobile.android.app.onNetworkStateChangedCall");
            networkStateIntent.putExtra("com.primo.mobile.android.app.networkState", newValue);
            if(!newValue){
                //mark signal as no signal when no net
                SignalStrengthMonitor.getInstance().setSignalStrength(0);
            }
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(networkStateIntent);
        }

        // The state is stored and announced only on a real change, outside logout and with a live
        // activity.
        if((newValue != networkConnected) && (!isLoggingOut()) && isActivityAlive()) {
            logDebug("INTERNET STATUS = " + newValue);
            networkConnected = newValue;
            SipPresenceManager.getInstance().scheduleStatusRefresh(networkConnected);

            broadcastNetworkState(networkConnected);

            // Reconnection happens only in foreground state 3; in states 1 or 2 the new value is
            // stored and broadcast, but no services are registered.
            if (networkConnected && isActivityAlive() && appState == 3) {
                logDebug("checkNetworkState: registerToServices");
                registerToServices();
            }
        }

        if (newValue && isActivityAlive() && AccountManager2.getInstance().isLoggedIn()) {
            // Runs on every online event with a live activity and a logged-in user, changed or
            // not, so a call queued while offline starts once connectivity returns.
            CallLauncher.getInstance().startPendingCall(getCurrentActivity());
        }

    }

    public void scheduleNetworkJob(Context context) {
        // Uses job id 0 with an override deadline of 500 ms, so the job runs within half a second.
        // Scheduling again with the same id replaces a pending job.
        jobScheduled=false;

        if(DeviceUtils.isJobSchedulerSupported()) {
            try {
                ComponentName serviceName = new ComponentName(context, NetworkJobSchedulerService.class);

                if (((JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(0, serviceName)
                        .setOverrideDeadline(500) // maximum delay
                        .build()) == JobScheduler.RESULT_SUCCESS) {
                    jobScheduled = true;
                    logDebug("scheduleJob");
                } else {
                    logDebug("scheduleJob FAILED");
                }

            } catch (Exception e) {
                logError("scheduleJob", e);
                Crashlytics.log("scheduleJob : " + e.getLocalizedMessage());
                Crashlytics.logException(e);
            }
        }

        // The broadcast receiver is the fallback whenever the job scheduler is unsupported,
        // rejects the job or throws.
        if (!jobScheduled) {
            // Start Broadcast Receiver
            connectivityReceiver = new NetworkStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, intentFilter);
        }
    }

    private void broadcastNetworkState(boolean newValue) {

        logDebug("SENT BROADCAST INTERNET STATUS = " + newValue);
        Intent in = new Intent().setAction("com.primo.mobile.android.app.onNetworkStateChanged");
        in.putExtra("com.primo.mobile.android.app.networkState", newValue);
        // Check if we have a context
        if(getApplicationContext() != null) {
            // LocalBroadcastManager delivers only to receivers inside this process.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);
        } else {
            logDebug("getApplicationContext is null ");
        }

    }

    public boolean isActivityAlive() {
        // An activity counts as alive only if it is set, not finishing and, on API 17 or later,
        // not destroyed. Each call logs which check decided the result.
        if (currentActivity == null) {
           logDebug("isActivityAlive: UserActionActivity is null");
            return false;
        }

        if (currentActivity.isFinishing()) {
            logDebug("isActivityAlive: UserActionActivity is FINISHING");
            return false;
        }

        // Activity.isDestroyed exists only from API 17, so older devices rely on the finishing
        // check alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && currentActivity.isDestroyed()) {
            logDebug("isActivityAlive: UserActionActivity is DESTROY");
            return false;
        }

        logDebug("isActivityAlive: is ALIVE ");
        return true;
    }


    public void registerToServices(){
        // Does nothing during logout, during registration or when logged out.
        if (loggingOut || registering ||  !AccountManager2.getInstance().isLoggedIn()){
            return;
        }
        logDebug(" registerToServices");
        if(AccountManager2.getInstance().isServiceInfoAvailable()){
            // With service info cached, services connect at once. Otherwise the SIP info is
            // fetched first and the connection happens in the success callback.
            connectServices();
        } else {
            LogManager.getInstance().logEntry(Log.DEBUG, -1, TAG,  "getUserDataFromServer");
            AccountManager2.getInstance().refreshSipInfo(new SuccessErrorCallback() {
                @Override
                public void onSuccess(boolean arg0) {
                    connectServices();
                }

                @Override
                public void onError(String errorMsg) {
                    // On failure the error is only logged; nothing here retries, so the next
                    // network change or foreground registration has to try again.
                    LogManager.getInstance().logEntry(1, -1, TAG, errorMsg);
                    NetworkUtils.logInfo(TAG + " refreshSipInfo err");
                }
            });
        }
    }

    private void connectServices() {
        LogManager.getInstance().logEntry(Log.DEBUG, -1, TAG,  "Connect");

        // The call engine enters the foreground before the sockets reconnect.
        CallEngine.getInstance().enterForeground();

        PpsWebSocketManager2.getInstance().connect();

        // Fetches the push token when none is saved; the token then goes to the sockets and the server.
        GcmRegistrationManager.getInstance().register(null);

        if(AccountManager2.getInstance().getXmppPassword()!=null && AccountManager2.getInstance().getXmppUsername()!=null){
            // XMPP connects only when both username and password are known; a missing value skips
            // chat without affecting the other services.
            SmackConnection.getInstance().connect();
        }

        NetworkUtils.logInfo(TAG + " connect");
    }

    public boolean isJobScheduled() {
        return jobScheduled;
    }

    // Get the regular style
    public Typeface getRegularTypeface() {

        // Each style is read from assets on first request and cached in its field, so later calls
        // reuse the same Typeface.
        if(regularTypeface == null)
            regularTypeface = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        return regularTypeface;
    }

    // Get the bold style
    public Typeface getBoldTypeface() {
        if(boldTypeface == null)
            boldTypeface = Typeface.createFromAsset(getAssets(), "OpenSans-Bold.ttf");
        return boldTypeface;
    }

    // Get the semi bold style
    public Typeface getSemiboldTypeface() {
        if(semiboldTypeface == null)
            semiboldTypeface = Typeface.createFromAsset(getAssets(), "OpenSans-Semibold.ttf");
        return semiboldTypeface;
    }

    // Get the light style
    public Typeface getLightTypeface() {
        if(lightTypeface == null)
            lightTypeface = Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf");
        return lightTypeface;
    }

    // Get the italic style
    public Typeface getItalicTypeface() {
        if(italicTypeface == null)
            italicTypeface = Typeface.createFromAsset(getAssets(), "OpenSans-Italic.ttf");
        return italicTypeface;
    }

    public void logout(boolean onboarding) {
        // During onboarding the server logout is skipped, but the local teardown below still runs.
        if (!onboarding) {
            if (AccountManager2.getInstance().isLoggedIn()) {
                try {
                    // The server logout runs asynchronously and the local teardown does not wait
                    // for it. Its outcome is only logged.
                    com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().logout(new ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            LogManager.getInstance().logEntry(Log.INFO, -1, TAG, "logout success");
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            LogManager.getInstance().logEntry(1, -1, TAG, "logout error");
                        }
                    }, UserPreferences.getInstance().getLoginToken());
                } catch (Exception e) {
                    LogManager.getInstance().logWithError(1, TAG, "logout exception", e);
                }
            }
        }
        // All these steps share one try, so an exception skips the ones after it, including
        // clearing the session and calling disconnectAll.
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.hangUp"));
            clearBadges();

            com.facebook.login.LoginManager.getInstance().logOut();

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.server_client_id))
                    .requestEmail()
                    .requestServerAuthCode(getString(R.string.server_client_id))
                    .requestProfile()
                    .build();

            // The Google sign-out client is built from the current activity with the same options
            // used for sign-in.
            GoogleSignIn.getClient(getCurrentActivity(), gso).signOut();

            if(com.facebook.AccessToken.getCurrentAccessToken() != null)
                com.facebook.login.LoginManager.getInstance().logOut();

            // The stored session and user name are cleared before disconnectAll stops the sockets
            // and push registrations.
            SessionManager.clearSession();

            UserPreferences extPref =  UserPreferences.getInstance();
            extPref.setCurrentUserName("");
            extPref.setDid("");

            disconnectAll();
        }catch(Exception e){
            LogManager.getInstance().logWithError(1, TAG, "logout", e);
        }
        //always clear
        clearCaches();
    }

    public void clearBadges() {
        // Remove the notifications and badge icon
        UserPreferences.getInstance().setDrawerBubbleNotificationsCounter(0, 2);
        UserPreferences.getInstance().setDrawerBubbleNotificationsCounter(0, 1);
        UnreadBadgeManager.getInstance().clearAll();
        // Clear all badges
        try {
            // Launcher badge support varies by device, so a failure here is logged and reported
            // but not rethrown.
            ShortcutBadger.removeCount(this);
        }catch (Exception e){
            LogManager.getInstance().logWithError(1, TAG, "clear Badger", e);
            Crashlytics.log("Clear Badger failed: " + e.getLocalizedMessage());
            Crashlytics.logException(e);
        }
    }

    public void clearCaches(){
        // The call engine is reset in its own try, so a failure there still lets the other caches
        // reset.
        try {
            CallEngine.reset();
        }catch (Exception e){
            LogManager.getInstance().logWithError(1, TAG, "clear cache", e);
        }
        try {
            // These resets share one try, so an exception stops every reset after it. The account
            // singleton is cleared last.
            VoiceMailManager.release();
            PhoneContactsCache.reset();
            RecentsManager.reset();
            NotificationHelper.reset();
            ContactCache.reset();
            AdManager.destroy();
            ContactSyncManager.reset();
            ChatMessagesManager.reset();
            PpsWebSocketManager2.releaseInstance();
            SipPresenceManager.getInstance().resetInteractionChecker();
            ThreadManager.release();
            PlanCatalog.reset();
            AccountManager2.clearInstance();
        }catch (Exception e){
            LogManager.getInstance().logWithError(1, TAG, "clear cache", e);
        }
    }


    public void disconnectServices() {
        // Drops the sockets and XMPP connection and clears caches, but keeps push registrations.
        // Each disconnect has its own try, so one failure does not stop the other.
        try {
            PpsWebSocketManager2.getInstance().disconnectAndStop();
        }catch (Exception e){
            LogManager.getInstance().logWithError(1, TAG, "disconnect PPS", e);
            Crashlytics.log("Disconnect PPS failed: " + e.getLocalizedMessage());
            Crashlytics.logException(e);
        }

        try {
            SmackConnection.getInstance().disconnect();
        }catch (Exception e){
            LogManager.getInstance().logWithError(1, TAG, "disconnect XMPP", e);
            Crashlytics.log("Disconnect XMPP failed: " + e.getLocalizedMessage());
            Crashlytics.logException(e);
        }

        // The SIP gateway host and token are cleared outside any try, so the next connect must
        // fetch new ones.
        AccountManager2.getInstance().setSipGatewayHost(null, false);
        AccountManager2.getInstance().setSipGatewayToken(null);
        clearCaches();
    }

    public void disconnectAll() {
        // Ends everything tied to the user: sockets, XMPP with unregistration, push tokens,
        // support-chat push and the deep-link session. Each step has its own try so one failure
        // cannot block the rest. Caches are not cleared here; logout calls clearCaches afterwards.
        try {
            PpsWebSocketManager2.getInstance().disconnectAndStop();
        }catch (Exception e){
            LogManager.getInstance().logWithError(1, TAG, "disconnect PPS", e);
            Crashlytics.log("Disconnect PPS failed: " + e.getLocalizedMessage());
            Crashlytics.logException(e);
        }

        try {
            SmackConnection.getInstance().disconnectAndUnregister();
        }catch (Exception e){
            LogManager.getInstance().logWithError(1, TAG, "disconnect XMPP", e);
            Crashlytics.log("Disconnect XMPP failed: " + e.getLocalizedMessage());
            Crashlytics.logException(e);
        }

        try {
            GcmRegistrationManager.getInstance().unregister();
        } catch (Exception e){
            LogManager.getInstance().logWithError(1, TAG, "unregister GCM", e);
            Crashlytics.log("Disconnect GCM failed: " + e.getLocalizedMessage());
            Crashlytics.logException(e);
        }

        try {
            ZendeskManager.getInstance().unregisterPush();
        } catch (Exception e){
            LogManager.getInstance().logWithError(1, TAG, "unregister Zendesk", e);
            Crashlytics.log("Disconnect Zendesk failed: " + e.getLocalizedMessage());
            Crashlytics.logException(e);
        }

        try {
            Branch branch = Branch.getInstance(getApplicationContext());
            branch.logout();
        } catch (Exception e){
            LogManager.getInstance().logWithError(1, TAG, "disconnect Branch", e);
            Crashlytics.log("Disconnect Branch failed: " + e.getLocalizedMessage());
            Crashlytics.logException(e);
        }

        AccountManager2.getInstance().setSipGatewayHost(null, false);
        AccountManager2.getInstance().setSipGatewayToken(null);
    }


    /**
     * An inner class, so it reads and writes the enclosing application's appState and deviceIdle
     * directly.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) ) {

                // Screen off from the foreground gives state 2 and starts the away timer. If
                // already in the background the timer was armed on stop, so nothing changes.
                if(appState != 1) {
                    appState = 2;
                    SipPresenceManager.getInstance().scheduleAwayTimer();
                }
             } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) ) {
                  // Screen on only refreshes the last-interaction time; appState becomes 3 again
                  // only when an activity becomes visible.
                  SipPresenceManager.getInstance().setLastInteraction(SystemClock.elapsedRealtime());

            } else {
                if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                    // On Android 6 and later both actions read doze mode; on Android 5.x they read
                    // power-save mode instead. Below 5.0, deviceIdle stays as it was.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        logDebug("ACTION_DEVICE_IDLE_MODE_CHANGED " + ((powerManager != null) ? "isDeviceIdleMode = " + powerManager.isDeviceIdleMode() : " PowerManager is null"));

                        if (powerManager != null && powerManager.isDeviceIdleMode()) {
                            deviceIdle = true;
                        } else {
                            deviceIdle = false;
                        }
                    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        logDebug("ACTION_DEVICE_IDLE_MODE_CHANGED " + ((powerManager != null) ? "isPowerSaveMode = " + powerManager.isPowerSaveMode() : " PowerManager is null"));

                        if (powerManager != null && powerManager.isPowerSaveMode()) {
                            deviceIdle = true;
                        } else {
                            deviceIdle = false;
                        }
                    }
                } else if (intent.getAction().equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        logDebug("ACTION_POWER_SAVE_MODE_CHANGED " + ((powerManager != null) ? "isDeviceIdleMode = " + powerManager.isDeviceIdleMode() : " PowerManager is null"));

                        if (powerManager != null && powerManager.isDeviceIdleMode()) {
                            deviceIdle = true;
                        } else {
                            deviceIdle = false;
                        }
                    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        logDebug("ACTION_POWER_SAVE_MODE_CHANGED " + ((powerManager != null) ? "isPowerSaveMode = " + powerManager.isPowerSaveMode() : " PowerManager is null"));

                        if (powerManager != null && powerManager.isPowerSaveMode()) {
                            deviceIdle = true;
                        } else {
                            deviceIdle = false;
                        }
                    }
                }
                // Only entry into idle is forwarded to the XMPP connection; when deviceIdle turns
                // false, this receiver sends nothing.
                if(deviceIdle){
                    SmackConnection.getInstance().setIdleMode(deviceIdle);
                }
            }
        }
    }

}
