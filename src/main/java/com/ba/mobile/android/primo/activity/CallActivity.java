/*
 * Runs one call screen from setup to teardown; subclasses supply the call banner and the
 * end-of-call hook. handleIntent registers the broadcast receivers and then calls startCall. For
 * an incoming offer, startCall shows the offer fragment and rings. Otherwise it places the call,
 * which adds the call fragment, asks CallEngine for the partner address and then answers or starts
 * the call. Engine events arrive as broadcasts, which CallActionReceiver routes to answer,
 * hang-up, end/error and control handling. tearDownCall releases sensors, then receivers, then
 * runs cleanupCall, which removes fragments, frees audio, broadcasts callEnded and calls
 * onCallEnded.
 */
package com.ba.mobile.android.primo.activity;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AudioController;
import com.ba.mobile.android.primo.account.CallEngine;
import com.ba.mobile.android.primo.account.CallLauncher;
import com.ba.mobile.android.primo.account.ChatMessagesManager;
import com.ba.mobile.android.primo.account.CrashHandler;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.NotificationHelper;
import com.ba.mobile.android.primo.callback.FormListener;
import com.ba.mobile.android.primo.callback.ItemChangeListener;
import com.ba.mobile.android.primo.callback.VisibilityListener;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.fragments.CallFragment;
import com.ba.mobile.android.primo.fragments.DialpadFragment;
import com.ba.mobile.android.primo.fragments.HudFragment;
import com.ba.mobile.android.primo.fragments.OfferFragment;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.ba.mobile.android.primo.permission.PermissionResultListener;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.receiver.PhoneStateReceiver;
import com.ba.mobile.android.primo.service.StopCallInProgressNotificationService;
import com.ba.mobile.android.primo.util2.DeviceUtils;
import com.ba.mobile.android.primo.util2.ScreenManager;
import com.crashlytics.android.Crashlytics;
import com.primo.mobile.android.app.R;

/**
 * Base activity for a call. It is the sensor listener for proximity blanking, the answer listener
 * for OfferFragment, and the control target for CallFragment. Fields such as intent, callPartner,
 * ownsCall and callControl are filled in during setup and read by later callbacks and broadcasts.
 */
public abstract class CallActivity extends BaseActivity implements SensorEventListener, OfferFragment.CallAnswerListener, CallFragment.CallControls, ItemChangeListener, VisibilityListener {

    private static final String logTag = "" + CallActivity.class.getSimpleName();

    /**
     * Black layout shown in place of callScreen while the proximity sensor reports near and no
     * wake lock is held. cleanupCall clears its background.
     */
    protected RelativeLayout blackBackground;

    /**
     * Floating button whose icon is chosen by updateKeypadIcon. Every use here checks it for null
     * first, so a subclass may leave it unset.
     */
    protected FloatingActionButton keypadButton;
    /**
     * Watches the phone's own call state while a call screen is up. It is registered at the end of
     * startCall and unregistered in cleanupCall or, failing that, in onDestroy.
     */
    private PhoneStateReceiver phoneStateReceiver;
    /**
     * Controls that receive answer, error and update events. It stays null until the
     * requestAddress callback in placeCall sets it to the current callFragment.
     */
    private FormListener callControl;
    /**
     * Non-null while the microphone-in-use warning is showing; showMicrophoneWarning uses it to
     * avoid stacking a second dialog. Both buttons set it back to null.
     */
    private AlertDialog microphoneDialog;
    private String callPartner = null;
    /**
     * False while only the incoming offer is shown, true once this activity places, answers or
     * aborts the call. When true, unregisterReceivers deactivates the engine and cleanupCall
     * disconnects the peer.
     */
    private boolean ownsCall;
    private boolean callActive;
    /**
     * Only read in this class. When false, Back simply leaves and proximity readings are ignored.
     */
    protected boolean callInteractive = false;
    /**
     * When true, onBackPressed does nothing. It is set by a free user's normal call end or by the
     * ads broadcast, and cleared in cleanupCall.
     */
    protected boolean callEnded = false;
    private boolean speakerEnabled = true;
    private CallFragment callFragment;
    private DialpadFragment keypadFragment;
    private HudFragment extraFragment;
    private OfferFragment offerFragment;
    /**
     * Tracks whether the in-call dialpad fragment is added, so Back can hide it before offering to
     * disconnect.
     */
    private boolean keypadShown = false;
    /**
     * Local-broadcast receiver for engine events. It is nulled after unregistering so that
     * onDestroy does not unregister it a second time.
     */
    private CallActionReceiver actionReceiver;
    /**
     * Cleared while the proximity sensor reports near; dispatchTouchEvent then swallows every
     * touch.
     */
    private boolean touchEnabled = true;
    /**
     * Proximity wake lock acquired in placeCall on supported phones. While it exists, the view
     * swapping in onSensorChanged and restoreCallScreen is skipped.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Launching intent. placeCall rewrites its extras and passes them to CallFragment as
     * arguments; cleanupCall sets it to null.
     */
    private Intent intent;
    /**
     * Second receiver, registered on the application context rather than LocalBroadcastManager,
     * for the hang-up action from the notification.
     */
    private CallActionReceiver hangUpReceiver;
    /**
     * Reset to false by each handleIntent so that setupViews looks up the layouts again for the
     * new call.
     */
    private boolean callScreenInitialized = false;
    private int callType;
    private RelativeLayout callScreen;
    private ProgressBar progressBar;
    private boolean callInProgress = false;


    /**
     * Distance below which a proximity reading counts as near. It starts at 1 and placeCall
     * replaces it with 0.8 times the sensor's maximum range; for example, a range of 5 gives 4.0.
     */
    private float proximityThreshold = 1;
    private Sensor proximitySensor;
    private SensorManager sensorManager;

    /**
     * Called with null from cleanupCall to clear the banner once the call is over.
     */
    protected abstract void updateCallBanner(String description);

    /**
     * Called near the end of cleanupCall, after fragments are removed and state is reset, but
     * before the in-progress notification service is stopped.
     */
    public abstract void onCallEnded();

    /**
     * The receivers are registered before startCall so that broadcasts the engine sends while the
     * call is starting can already be delivered.
     */
    protected void handleIntent(Intent intent) {
        this.callScreenInitialized = false;
        this.registerReceivers();
        this.startCall(intent);
        this.setCallActive();
    }

    /**
     * Order matters here: the sensor and wake lock go first, then the receivers (which may
     * deactivate the engine), and the screen and media cleanup runs last.
     */
    public void tearDownCall(boolean endClose) {
        this.releaseSensorsAndLock();
        this.unregisterReceivers();
        this.cleanupCall(endClose);
    }


    /**
     * Two paths, chosen by the showOffer extra. If it is set, the offer fragment is shown and the
     * incoming ring plays. Otherwise the call is placed at once, using the callType, callPartner
     * and callDirection extras. Both paths then watch the phone state.
     */
    protected void startCall(Intent intent) {
        this.intent = intent;
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        this.setFullScreenFlags();
        this.showMicrophoneWarning();

        // ownsCall stays false while the offer is on screen, so a teardown at this stage neither
        // deactivates the engine in unregisterReceivers nor disconnects the peer.
        boolean openOffer = this.intent.getBooleanExtra("showOffer", false);
        this.ownsCall = !openOffer;
        if (openOffer) {
            // Runtime permission requests exist only from API 23 on; older devices are granted
            // permissions at install time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(this.intent.getIntExtra("callType", -1));
            }

            Bundle sendBundle = this.intent.getExtras();
            this.offerFragment = new OfferFragment();
            this.offerFragment.setArguments(sendBundle);
            FragmentTransaction sendTransaction = this.getFragmentManager().beginTransaction();
            sendTransaction.add(R.id.offer_fragment_container, this.offerFragment);
            sendTransaction.commit();
            // The engine is marked incoming and the incoming-call sound starts; releaseMedia stops
            // it later when onAnswer or the cleanup runs.
            CallEngine.getInstance().setIncoming(true);
            AudioController.getInstance().init(6);
            AudioController.getInstance().playIncomingCall();
            this.setupViews(8);
        } else {
            CallEngine.getInstance().setIncoming(false);
            CallEngine.getInstance().setInitiatedFrom(this.intent.getStringExtra("initiatedFrom"));
            // Outgoing and direct calls skip the offer. A missing callType extra arrives as -1,
            // which matches neither sensor branch in placeCall.
            this.placeCall(this.intent.getIntExtra("callType", -1), this.intent.getStringExtra("callPartner"), this.intent.getBooleanExtra("callDirection", false), false);
        }
        // Registered on both paths, so an accepted phone call can end the app call even while the
        // offer is showing.
        this.registerPhoneStateReceiver();
    }

    /**
     * Asks for permissions in a chain: phone state, then record audio, then camera only when
     * requestedType is 1. Each step starts only after the previous one is granted. A denial at any
     * step aborts the call through abortCallNoPermission and shows a toast.
     */
    private void requestPermissions(final int requestedType) {
        // on Android Marshmallow (API 23) we need to check on non granted permissions and request them
        boolean allowRecording = PermissionManager.getInstance().checkPhoneStatePermission(PrimoApplication.getInstance().getCurrentActivity()) & PermissionManager.getInstance().checkRecordAudioPermission(PrimoApplication.getInstance().getCurrentActivity());
        // The whole chain starts again if anything is missing. For type 1, a missing camera
        // permission alone triggers it; for any other type, only phone state or audio matter.
        // Because the non-short-circuit & is used, every check runs.
        if (requestedType == 1 ? !(allowRecording & PermissionManager.getInstance().checkCameraPermission(PrimoApplication.getInstance().getCurrentActivity())) : !allowRecording) {
            PermissionManager.getInstance().requestCallPhonePermission(PrimoApplication.getInstance().getCurrentActivity(), 152, new PermissionResultListener() {
                @Override
                public void onGranted(int requestCode) {
                    PermissionManager.getInstance().requestRecordAudioPermission(PrimoApplication.getInstance().getCurrentActivity(), 149, new PermissionResultListener() {
                        @Override
                        public void onGranted(int requestCode) {
                            if (requestedType == 1) {
                                PermissionManager.getInstance().requestCameraPermission(PrimoApplication.getInstance().getCurrentActivity(), 148, new PermissionResultListener() {
                                    @Override
                                    public void onGranted(int requestCode) {
                                        //no op
                                    }

                                    @Override
                                    public void onDenied(int requestCode) {
                                        LogManager.getInstance().logEntry(3, -6, logTag, "onPermissionDenied 1");
                                        abortCallNoPermission();
                                        Toast.makeText(CallActivity.this, getString(R.string.call_toast_disconnecting_call_need_permission), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            // Runs once audio is granted and repeats the microphone check that
                            // startCall made before permission was known. It does not wait for the
                            // camera result.
                            showMicrophoneWarning();
                        }

                        @Override
                        public void onDenied(int requestCode) {
                            LogManager.getInstance().logEntry(3, -6, logTag, "onPermissionDenied 2");
                            abortCallNoPermission();
                            Toast.makeText(CallActivity.this, getString(R.string.call_toast_disconnecting_call_need_permission), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onDenied(int requestCode) {
                    LogManager.getInstance().logEntry(3, -6, logTag, "onPermissionDenied 3");
                    abortCallNoPermission();
                    Toast.makeText(CallActivity.this, getString(R.string.call_toast_disconnecting_call_need_permission), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Engine events go through LocalBroadcastManager and stay inside the app. The notification
     * hang-up is registered globally because it does not come through the local manager.
     */
    protected void registerReceivers() {
        this.actionReceiver = new CallActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.primo.mobile.android.app.onAnswerReceived");
        filter.addAction("com.primo.mobile.android.app.onEscReceived");
        filter.addAction("com.primo.mobile.android.app.hangUp");
        filter.addAction("com.primo.mobile.android.app.onPeerConnectionStatsReady");
        filter.addAction("com.primo.mobile.android.app.onSipNotifyReceived");
        filter.addAction("com.primo.mobile.android.app.adsOnCallScreenShowed");
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(this.actionReceiver, filter);
        this.hangUpReceiver = new CallActionReceiver();
        IntentFilter hangUpFilter = new IntentFilter();
        hangUpFilter.addAction("com.primo.mobile.android.app.hangUpInNotif");
        PrimoApplication.getInstance().getApplicationContext().registerReceiver(this.hangUpReceiver, hangUpFilter);
        // The keypad button is hidden when the application reports itself as active.
        if (PrimoApplication.getInstance().isActive()) {
            this.hideKeypadButton();
        }
    }

    protected void setCallActive() {
        this.callActive = true;
    }

    /**
     * Unregisters only the proximity sensor, releases the wake lock if held but keeps the
     * reference (cleanupCall clears it later), and marks the call inactive.
     */
    protected void releaseSensorsAndLock() {
        if (this.sensorManager != null && this.proximitySensor != null) {
            this.sensorManager.unregisterListener(this, this.proximitySensor);
        }
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        this.callActive = false;
    }

    protected void unregisterReceivers() {
        // The engine is deactivated here only when this activity owns the call; cleanupCall
        // deactivates it again in every case.
        if (this.ownsCall) {
            CallEngine.getInstance().deactivate();
        }
        if (this.actionReceiver != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(this.actionReceiver);
            this.actionReceiver = null;
        }
        if (this.hangUpReceiver != null) {
            PrimoApplication.getInstance().getApplicationContext().unregisterReceiver(this.hangUpReceiver);
            this.hangUpReceiver = null;
        }
    }

    /**
     * Catches receivers still registered when the activity is destroyed without a teardown. The
     * null checks skip receivers already removed, since unregistering twice throws.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.phoneStateReceiver != null) {
            PrimoApplication.getInstance().getApplicationContext().unregisterReceiver(this.phoneStateReceiver);
            this.phoneStateReceiver = null;
        }
        if (this.actionReceiver != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(this.actionReceiver);
            this.actionReceiver = null;
        }
        if (this.hangUpReceiver != null) {
            PrimoApplication.getInstance().getApplicationContext().unregisterReceiver(this.hangUpReceiver);
            this.hangUpReceiver = null;
        }
    }

    protected void cleanupCall(final boolean endClose) {
        // Runs while wakeLock is still set. So when a proximity lock was used, only touch is
        // re-enabled and the views stay as they are.
        this.restoreCallScreen();
        this.clearFullScreenFlags();
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        this.wakeLock = null;
        PrimoApplication.getInstance().setCallBannerText(null);
        this.updateCallBanner(null);
        if (this.phoneStateReceiver != null) {
            PrimoApplication.getInstance().getApplicationContext().unregisterReceiver(this.phoneStateReceiver);
            this.phoneStateReceiver = null;
        }
        // Deactivated whether or not this activity owns the call, and before the peer is
        // disconnected below.
        CallEngine.getInstance().deactivate();
        PrimoApplication.getInstance().setAppStatus(0);
        this.releaseMedia();

        // The disconnect is wrapped so that an engine failure is logged and the rest of the
        // cleanup (broadcast, fragment removal, onCallEnded) still runs.
        try {
            if (this.ownsCall) {
                this.disconnectPc(endClose);
            }
        } catch (Exception ex) {
            LogManager.getInstance().logWithError(1, logTag, "Error onDestroy callActivity", ex);
        }

        // Tells other parts of the app through the local broadcast manager that the call is over.
        Intent i = new Intent();
        i.setAction("com.primo.mobile.android.app.callEnded");
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(i);
        // A single transaction removes every fragment still held. commitAllowingStateLoss is used
        // because cleanup can run from a broadcast after the activity state has been saved, where
        // a plain commit would throw.
        FragmentTransaction cleanupTransaction = getFragmentManager().beginTransaction();
        if (this.callFragment != null) {
            cleanupTransaction.remove(this.callFragment);
        }

        if (this.extraFragment != null) {
            cleanupTransaction.remove(this.extraFragment);
        }

        if (this.offerFragment != null) {
            cleanupTransaction.remove(this.offerFragment);
        }

        if (this.keypadFragment != null) {
            cleanupTransaction.remove(this.keypadFragment);
        }

        try {
            cleanupTransaction.commitAllowingStateLoss();
        } catch (Exception ex) {
            LogManager.getInstance().logWithError(1, logTag, "onDestroyCall() - transaction commit allowing state loss", ex);
            Crashlytics.log("onDestroyCall commitAllowingStateLoss : " + ex.getLocalizedMessage());
            Crashlytics.logException(ex);
        }

        // The fields are cleared only after the removal has been committed, so the transaction
        // above still sees every fragment.
        if (this.callFragment != null) {
            this.callFragment = null;
        }

        if (this.extraFragment != null) {
            this.extraFragment = null;
        }

        if (this.offerFragment != null) {
            this.offerFragment = null;
        }

        if (this.keypadFragment != null) {
            this.keypadFragment = null;
        }

        if (this.blackBackground != null) {
            this.blackBackground.setBackground(null);
            this.blackBackground.destroyDrawingCache();
        }

        if (this.callScreen != null) {
            this.callScreen.setBackground(null);
            this.callScreen.destroyDrawingCache();
        }

        this.intent = null;
        this.callControl = null;
        this.proximitySensor = null;
        // Cleared so that Back works again on the screen left after the call.
        this.callEnded = false;
        ScreenManager.applyLockedOrientation(this);
        this.onCallEnded();
        // Stops the service that handles the call-in-progress notification, by explicit class.
        this.stopService(new Intent("android.intent.action.MAIN").setClass(this, StopCallInProgressNotificationService.class));
        FrameLayout callFragmentContainer = (FrameLayout) findViewById(R.id.call_fragment_container);
        if (callFragmentContainer != null) {
            callFragmentContainer.removeAllViews();
        }
    }

    /**
     * With callEnded set, Back is ignored. If the app is neither active nor in status two, or the
     * call isn't interactive, Back acts normally. Otherwise an open dialpad is closed first, and
     * only a second Back asks before tearing the call down with endClose true.
     */
    @Override
    public void onBackPressed() {
        if (this.callEnded) {
            return;
        }

        if ((!PrimoApplication.getInstance().isActive() && !PrimoApplication.getInstance().isStatusTwo()) || !this.callInteractive) {
            super.onBackPressed();
        } else if (this.keypadShown) {
            this.setKeypadVisibility(false);
        } else {
            new AlertDialog.Builder(this).setTitle(this.getText(R.string.call_dlg_warning)).setMessage(this.getText(R.string.call_dlg_ask_disconnect)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    CallActivity.this.tearDownCall(true);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).create().show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed only when AudioController reports that it handled them;
        // otherwise they go to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (AudioController.getInstance().increaseVolume()) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (AudioController.getInstance().decreaseVolume()) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks the layouts up once per call and paints the proximity cover black. Later calls do
     * nothing until handleIntent resets callScreenInitialized.
     */
    private void setupViews(int visibility) {
        if (!this.callScreenInitialized) {
            this.callScreenInitialized = true;
            this.callScreen = (RelativeLayout) findViewById(R.id.call_screen);
            this.blackBackground = (RelativeLayout) findViewById(R.id.background_black);
            this.blackBackground.setBackgroundColor(ContextCompat.getColor(PrimoApplication.getInstance().getApplicationContext(), R.color.black));
        }
    }

    /**
     * Removes a showing offer and sets ownsCall, so the following hang-up disconnects the peer and
     * deactivates the engine even though the call was never answered.
     */
    private void abortCallNoPermission() {
        if (this.offerFragment != null) {
            FragmentTransaction ft = this.getFragmentManager().beginTransaction();
            ft.remove(this.offerFragment);
            ft.commit();
        }
        this.ownsCall = true;
        this.hangUpCall();
        LogManager.getInstance().logEntry(3, -1, logTag, this.getString(R.string.call_toast_disconnecting_call_need_permission));
    }

    /**
     * Shared by outgoing calls, answered offers and redials. It stores the call details in the
     * intent, adds a fresh CallFragment and replaces any offer fragment. It may set up the
     * proximity sensor and wake lock, then asks CallEngine to resolve the partner before answering
     * or starting.
     */
    private void placeCall(final int callType, final String callPartner, boolean isIncoming, boolean isReTry) {
        this.ownsCall = true;
        this.callType = callType;
        this.callPartner = callPartner;
        // CrashHandler becomes the process-wide default uncaught exception handler each time a
        // call is placed.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        this.setupViews(0);
        // The fragment reads its arguments from these extras; callBackground is true only for call
        // type 2.
        this.intent.putExtra("callBackground", this.callType == 2);
        this.intent.putExtra("callType", this.callType);
        this.intent.putExtra("callPartner", this.callPartner);
        this.intent.putExtra("callDirection", isIncoming);
        this.intent.putExtra("retryCall", isReTry);
        // On a redial the old CallFragment is removed in its own transaction before the new one is
        // added, and the app status is set to 2.
        if (isReTry) {
            PrimoApplication.getInstance().setAppStatus(2);
            FragmentTransaction cleanupTransaction = this.getFragmentManager().beginTransaction();
            if (this.callFragment != null) {
                cleanupTransaction.remove(this.callFragment);
            }

            cleanupTransaction.commit();
        }

        this.callFragment = new CallFragment();
        this.callFragment.setArguments(this.intent.getExtras());
        // The proximity sensor is set up only on phone layouts and only for call type 2. The wake
        // lock is added only where DeviceUtils reports proximity locking and PowerManager supports
        // that level.
        if (this.getResources().getBoolean(R.bool.isPhone) && callType == 2) {
            this.sensorManager = ((SensorManager) this.getSystemService(Context.SENSOR_SERVICE));
            this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (this.proximitySensor != null) {
                this.proximityThreshold = (float) 0.8 * this.proximitySensor.getMaximumRange();
                if (DeviceUtils.isProximityLockSupported()) {
                    PowerManager powerManager = (PowerManager) this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    if (powerManager.isWakeLockLevelSupported(32)) {
                        this.wakeLock = powerManager.newWakeLock(32, "call");
                        this.wakeLock.acquire();
                    }
                }
            }
        }

        // Type 1 stops proximity updates and type 2 starts them; any other type leaves the current
        // registration unchanged.
        if (callType == 1) {
            if (this.sensorManager != null && this.proximitySensor != null) {
                this.sensorManager.unregisterListener(this);
            }
        } else if (callType == 2) {
            if (this.sensorManager != null && this.proximitySensor != null) {
                this.sensorManager.registerListener(this, this.proximitySensor, SensorManager.SENSOR_DELAY_UI);
            }
        }

        this.keypadShown = false;
        // Adding the call fragment and removing the offer happen in one transaction, so the two
        // never show together.
        FragmentTransaction params1 = this.getFragmentManager().beginTransaction();
        params1.add(R.id.call_fragment_container, this.callFragment);
        if (this.offerFragment != null) {
            params1.remove(this.offerFragment);
        }

        params1.commit();
        if (this.offerFragment != null) {
            this.offerFragment = null;
        }
        // The callback replaces callPartner with the resolved address and wires the fragment as
        // callControl. When not incoming, it answers through handleCallStatus; when incoming, it
        // starts the call through handleConnected.
        CallEngine.getInstance().requestAddress(this.callPartner, new CallEngine.ActionCallback() {
            @Override
            public void onResult(String to, boolean isIncoming) {
                CallActivity.this.callPartner = to;
                CallActivity.this.callControl = CallActivity.this.callFragment;
                if (!isIncoming) {
                    CallActivity.this.handleCallStatus(CallActivity.this.callType);
                } else {
                    CallActivity.this.handleConnected(CallActivity.this.callType);
                }

                // Runs after the handler above, so it overrides the unspecified orientation set on
                // success.
                CallActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        });
    }

    private void registerPhoneStateReceiver() {
        // Only an accepted phone call has an effect. It sends the partner a chat message saying
        // the call was interrupted, then hangs up the app call. The other phone states are
        // ignored.
        this.phoneStateReceiver = new PhoneStateReceiver(new PhoneStateReceiver.CallStateListener() {
            @Override
            public void onCallAccepted() {
                String msg = CallActivity.this.getString(R.string.call_txt_interrupt_msg);
                ChatMessagesManager.getInstance().sendPlainText(CallActivity.this.callPartner, msg);
                LogManager.getInstance().logEntry(3, -6, logTag, "IncomingCallReceiver onCallAccepted()");
                CallActivity.this.hangUpCall();
            }

            @Override
            public void onRinging() {
            }

            @Override
            public void onOffhook() {
            }

            @Override
            public void onCallEnded() {
            }

            @Override
            public void onOutgoingCallEnded() {
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("android.intent.action.ANSWER");
        PrimoApplication.getInstance().getApplicationContext().registerReceiver(this.phoneStateReceiver, filter);
    }

    /**
     * Clears a pending launcher call only if one had been started, then runs the full teardown
     * with endClose true.
     */
    private void resetAudioAndEnd() {
        CallLauncher callLauncher = CallLauncher.getInstance();
        if (callLauncher.isCallStarted()) {
            callLauncher.clearPendingCall();
            callLauncher.setCallStarted(false);
        }
        this.tearDownCall(true);
    }

    protected void disconnectPc(boolean deactivate) {
        CallEngine.getInstance().disconnectPc(this.callPartner, deactivate);
    }

    /**
     * Stops the ring or ringing player and closes the audio controller. A failure is logged so the
     * callers can go on.
     */
    private void releaseMedia() {
        try {
            AudioController.getInstance().releasePlayer();
            AudioController.getInstance().close();
        } catch (Exception ex) {
            LogManager.getInstance().logWithError(3, logTag, this.getString(R.string.call_txt_err_release_media_fail), ex);
        }

    }

    /**
     * Asks the engine to answer the call. If that fails, teardown is posted to the UI thread
     * because it touches views and fragments.
     */
    private void handleCallStatus(int callType) {
        if (CallEngine.getInstance().answerCall(callType)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CallActivity.this.resetAudioAndEnd();
                }
            });
        }

    }

    /**
     * Same as handleCallStatus, but the engine starts the call, and on success the controller
     * switches to mode 7 and plays the ringing tone.
     */
    private void handleConnected(int callType) {
        if (CallEngine.getInstance().startCall(callType)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            AudioController.getInstance().init(7);
            AudioController.getInstance().playRinging();
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CallActivity.this.resetAudioAndEnd();
                }
            });
        }

    }

    /**
     * Tells the call controls that the call was answered and stops the player before deciding
     * whether the launcher is enabled.
     */
    private void onCallAnswered() {
        LogManager.getInstance().logEntry(3, -1, logTag, "onAnswerReceived");
        PrimoApplication.getInstance().setAppStatus(4);
        this.callControl.onReset();
        AudioController.getInstance().releasePlayer();
        // The partner comes from the launch intent extra, not the resolved callPartner field.
        String partner = this.intent.getStringExtra("callPartner");
        int itemType = ContactCache.getInstance().getItemType(this.intent.getStringExtra("callPartner"));
        // && binds tighter than ||, so item types 2 and 6 always mark the launcher call as
        // started, and type 1 does so only when the partner matches the phone-number pattern. For
        // example, type 1 with a partner like "user@host" does not.
        if (itemType == 2 || itemType == 6 || itemType == 1 && Patterns.PHONE.matcher(partner).matches()) {
            CallLauncher.getInstance().setCallStarted(true);
        }
    }

    /**
     * Shown only when the microphone is unavailable and no warning is already open. OK ends the
     * call; Cancel keeps it going.
     */
    private void showMicrophoneWarning() {
        if (!AudioController.getInstance().isMicrophoneAvailable() && this.microphoneDialog == null) {
            this.microphoneDialog = new AlertDialog.Builder(this).setTitle(this.getText(R.string.call_dlg_warning)).setMessage(this.getText(R.string.call_dlg_microphone_in_use)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    CallActivity.this.resetAudioAndEnd();
                    CallActivity.this.microphoneDialog = null;
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    CallActivity.this.microphoneDialog = null;
                }
            }).create();
            this.microphoneDialog.show();
        }
    }

    /**
     * Re-enables touch and, when there is no wake lock, makes the call screen visible again and
     * hides the black cover.
     */
    private void restoreCallScreen() {
        this.touchEnabled = true;
        if (this.wakeLock == null) {
            if (this.callScreen != null) {
                this.callScreen.setVisibility(View.VISIBLE);
            }

            if (this.blackBackground != null) {
                this.blackBackground.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Handles the end of a call on the UI thread. A response code below 400, including 0 for a
     * missing or unreadable response, counts as a normal end. Anything from 400 up hangs up and
     * deactivates the engine, but leaves the screen up with an error message in the controls.
     */
    public void onEscReceived(final int wcwId, final String response) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CallActivity.this.restoreCallScreen();
                int responseCode = CallActivity.this.parseResponseId(response);
                if (responseCode < 400) {
                    LogManager.getInstance().logEntry(3, -1, CallActivity.logTag, "onEscReceived,   wcw_id = " + wcwId);
                    boolean isPaidUser = UserPreferences.getInstance().isPayingUser();
                    // Free users keep the screen and only get callEnded (which blocks Back) plus
                    // onSubmit on the controls. Paid users get the full teardown, but only when
                    // hangUp reports success.
                    if (!isPaidUser) {
                        CallActivity.this.callEnded = true;
                        if (CallActivity.this.callControl != null) {
                            CallActivity.this.callControl.onSubmit();
                        }
                    }

                    if (CallEngine.getInstance().hangUp(wcwId) && isPaidUser) {
                        CallActivity.this.resetAudioAndEnd();
                    }
                } else {
                    // The error branch doesn't run tearDownCall. The receivers stay registered and
                    // the screen stays up, while media, sensors and the wake lock are released.
                    CallEngine.getInstance().hangUp(wcwId);
                    CallEngine.getInstance().deactivate();
                    PrimoApplication.getInstance().setAppStatus(2);
                    CallActivity.this.releaseMedia();
                    String errorMsg = CallActivity.this.getErrorMessage(responseCode);
                    if (CallActivity.this.callControl != null) {
                        CallActivity.this.callControl.onInput(errorMsg);
                    }
                    CallActivity.this.releaseSensorsAndLock();
                }

            }
        });
    }

    /**
     * Returns the numeric code, or 0 when the response is null, empty or not a whole number.
     */
    private int parseResponseId(String response) {
        int responseCode = 0;
        if (response != null && !response.isEmpty()) {
            try {
                responseCode = Integer.parseInt(response);
            } catch (NumberFormatException ex) {
                LogManager.getInstance().logWithCodeError(1, -1, logTag, "checkResponseId response  = " + response, ex);
            }
        }

        return responseCode;
    }

    /**
     * Maps a response code to the text shown in the controls. For 486, 600 and 603 the text names
     * the partner, using the display name of the part of callPartner before "@"; for example,
     * "123@host" is looked up as "123". Unlisted codes give the generic failure text followed by
     * the code, as in " : 502".
     */
    private String getErrorMessage(int responseCode) {
        String errorMsg = "";
        switch (responseCode) {
            case 404:
                errorMsg = this.getString(R.string.call_error_404);
                break;
            case 603:
                errorMsg = callPartner.split("@")[0];
                errorMsg = ContactCache.getInstance().getDisplayName(errorMsg) + " " + this.getString(R.string.call_user_reject_call);
                break;
            case 408:
                errorMsg = this.getString(R.string.call_error_408);
                break;
            case 480:
                errorMsg = this.getString(R.string.call_error_480);
                break;
            case 500:
                errorMsg = this.getString(R.string.call_error_500);
                break;
            case 503:
                errorMsg = this.getString(R.string.call_error_503);
                break;
            case 486:
            case 600:
                errorMsg = callPartner.split("@")[0];
                errorMsg = ContactCache.getInstance().getDisplayName(errorMsg) + " " + this.getString(R.string.call_user_reject_call);
                break;
            case 487:
                errorMsg = this.getString(R.string.call_error_487);
                break;
            case 666:
                errorMsg = this.getString(R.string.call_failed_no_network);
                break;
            default:
                errorMsg = this.getString(R.string.call_user_reject_call_failed) + " : " + responseCode;
        }

        return errorMsg;
    }

    /**
     * The dialpad's added text is sent to the engine as DTMF tones.
     */
    @Override
    public void onAdd(final String name) {
        CallEngine.getInstance().sendDtmf(name);
    }

    /**
     * Called when the user accepts the offer. It records the caller and type, stops the incoming
     * ring, then places the call with ownsCall set, which also replaces the offer fragment.
     */
    @Override
    public void onAnswer(String from, int status) {
        PrimoApplication.getInstance().setAppStatus(4);
        this.callType = status;
        this.callPartner = from;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        this.releaseMedia();
        this.placeCall(this.callType, from, false, false);
        if (this.callType == 2 && this.sensorManager != null && this.proximitySensor != null) {
            this.sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
        }

    }

    /**
     * Every hang-up path leads here: the broadcasts, the phone-state receiver and the permission
     * aborts all end with the full teardown.
     */
    @Override
    public void hangUpCall() {
        LogManager.getInstance().logEntry(3, -1, logTag, this.getString(R.string.call_toast_disconnecting_call));

        this.resetAudioAndEnd();
    }

    @Override
    public void onControlsVisibilityChanged(boolean shown) {
        this.speakerEnabled = shown;
    }

    @Override
    public void onRemove(String sender) {
    }

    @Override
    public void showKeypad(boolean visible) {
        this.setKeypadVisibility(visible);
    }

    /**
     * Type 1 shows the keypad icon and type 2 the new-message icon; any other value hides the
     * button.
     */
    protected void updateKeypadIcon(int callIntentType) {
        if (this.keypadButton != null) {
            if (callIntentType == 1) {
                this.keypadButton.setImageDrawable(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.recent_calls_keypad));
                this.keypadButton.setVisibility(View.VISIBLE);
            } else if (callIntentType == 2) {
                this.keypadButton.setImageDrawable(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.recent_chats_new_message));
                this.keypadButton.setVisibility(View.VISIBLE);
            } else {
                this.keypadButton.setVisibility(View.GONE);
            }
        }

    }

    protected void hideKeypadButton() {
        if (this.keypadButton != null) {
            this.keypadButton.setVisibility(View.GONE);
        }

    }

    /**
     * Reuses the stored callType and the callPartner extra as it was saved to the intent. isReTry
     * set to true makes placeCall drop the old fragment first.
     */
    @Override
    public void redialCall() {
        this.placeCall(this.callType, this.intent.getStringExtra("callPartner"), false, true);
    }

    @Override
    public void switchCamera() {
    }

    @Override
    public void toggleVideo() {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings are ignored unless the call is interactive. For example, with a range of 5 and
        // a threshold of 4, a reading of 0 counts as near and disables touch, while 5 counts as
        // far and restores it.
        if (this.callInteractive && event != null && event.sensor != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY && event.values.length > 0) {
            if (event.values[0] < this.proximityThreshold) {
                this.touchEnabled = false;
                if (this.wakeLock == null) {
                    this.callScreen.setVisibility(View.INVISIBLE);
                    this.blackBackground.setVisibility(View.VISIBLE);
                }
            } else {
                this.touchEnabled = true;
                if (this.wakeLock == null) {
                    this.callScreen.setVisibility(View.VISIBLE);
                    this.blackBackground.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // When touch is disabled the event is consumed without being delivered; otherwise the
            // result of the normal dispatch is returned unchanged.
            return this.touchEnabled && !super.dispatchTouchEvent(ev) ? false : true;
        } catch (Exception ex) {
            LogManager.getInstance().logWithCodeError(1, -1, logTag, "dispatchTouchEvent", ex);
            return false;
        }
    }

    @Override
    public void onUpdate(String from) {
        // An update from the controls always closes the dialpad.
        this.setKeypadVisibility(false);
    }

    /**
     * One DialpadFragment instance is reused for the whole call. keypadShown changes only after a
     * commit succeeds, and any transaction exception is logged instead of thrown.
     */
    protected void setKeypadVisibility(boolean visible) {
        try {
            if (visible) {
                if (this.keypadFragment == null) {
                    this.keypadFragment = DialpadFragment.newInstance("", true, true);
                }

                if (this.keypadFragment != null) {
                    FragmentTransaction cleanupTransaction = this.getFragmentManager().beginTransaction();
                    cleanupTransaction.add(R.id.keypad_fragment_container, this.keypadFragment);
                    cleanupTransaction.setTransition(4099);
                    cleanupTransaction.commit();
                    this.keypadShown = true;
                }
            } else if (this.keypadFragment != null) {
                FragmentTransaction cleanupTransaction = this.getFragmentManager().beginTransaction();
                cleanupTransaction.remove(this.keypadFragment);
                cleanupTransaction.setTransition(4099);
                cleanupTransaction.commit();
                this.keypadShown = false;
            }
        } catch (Exception ex) {
            LogManager.getInstance().logWithCodeError(1, -1, logTag, "setInCallDialPadVisibility", ex);
        }

    }

    private void onDismiss() {
    }

    /**
     * Used for both the local and the global receiver. Each action is dispatched to the matching
     * activity method.
     */
    private class CallActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                LogManager.getInstance().logWithCodeError(1, -1, CallActivity.logTag, "onReceive but action is NULLLLLL!", null);
            } else {
                String action = intent.getAction();
                switch (action) {
                    case "com.primo.mobile.android.app.hangUp":
                        CallActivity.this.hangUpCall();
                        break;
                    case "com.primo.mobile.android.app.onAnswerReceived":
                        CallActivity.this.onCallAnswered();
                        break;
                    case "com.primo.mobile.android.app.onEscReceived":
                        CallActivity.this.setKeypadVisibility(false);
                        NotificationHelper.getInstance().cancelCallInProgressNotification();
                        // The socket id defaults to 0 and the response text is read from the extra
                        // named "486".
                        CallActivity.this.onEscReceived(intent.getIntExtra("com.primo.mobile.android.app.webSocketID", 0),
                                intent.getStringExtra("486"));
                        break;
                    case "com.primo.mobile.android.app.hangUpInNotif":
                        CallActivity.this.hangUpCall();
                        break;
                    case "com.primo.mobile.android.app.onPeerConnectionStatsReady":
                        CallActivity.this.onDismiss();
                        break;
                    case "com.primo.mobile.android.app.onSipNotifyReceived":
                        String user = intent.getStringExtra("com.primo.mobile.android.app.sipNotifyUser");
                        // Only notifications for the current partner reach the controls; the match
                        // ignores case and is made against the resolved address.
                        if (user != null && user.equalsIgnoreCase(CallActivity.this.callPartner)) {
                            CallActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (CallActivity.this.callControl != null) {
                                        CallActivity.this.callControl.onChange(CallActivity.this.callPartner);
                                    }

                                }
                            });
                        }

                        break;
                    case "com.primo.mobile.android.app.adsOnCallScreenShowed":
                        // Once the ad on the call screen is shown, Back is blocked the same way as
                        // after a normal end.
                        CallActivity.this.callEnded = true;
                        break;
                }
            }

        }
    }
}
