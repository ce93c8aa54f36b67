/*
 * Drives the in-call screen for voice and video calls: it inflates the call layout, wires its
 * buttons to the hosting activity through CallControls, and keeps the timer, ringing text,
 * busy/retry panel and video surfaces in step with the call. Call details come from the fragment
 * arguments read in setupCallState, and state then changes through onReset when the call is
 * answered, onInput when a failure message arrives, onSubmit on hang-up, and CallStateReceiver
 * when the engine reports state changes. For video calls a main-thread handler runs a
 * once-a-second idle check, tagged with controlsToken, that hides the controls after 6 seconds
 * without interaction. The headset, signal and core listeners registered in onCreate are removed
 * in onDestroy.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AdManager;
import com.ba.mobile.android.primo.account.AudioController;
import com.ba.mobile.android.primo.account.CallEngine;
import com.ba.mobile.android.primo.account.LinphoneCallEngine;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.NotificationHelper;
import com.ba.mobile.android.primo.account.SignalStrengthMonitor;
import com.ba.mobile.android.primo.account.SipPresenceManager;
import com.ba.mobile.android.primo.callback.FormListener;
import com.ba.mobile.android.primo.callback.ItemChangeListener;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.ImageLoader;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.RtlLocales;
import com.primo.mobile.android.app.R;

import java.util.Locale;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

/**
 * The host activity must implement CallControls; onCreate casts it and fails fast otherwise, and
 * every action that leaves this screen (hang-up, redial, minimize, keypad, camera) is delegated to
 * it.
 */
public class CallFragment extends WindowModeFragment implements ItemChangeListener, FormListener {

	private static final String TAG = "l";
	/**
	 * Bound to the main looper so every posted runnable touches views on the UI thread; it carries
	 * both the controls' idle loop and the delayed hang-ups.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Tag passed to postAtTime so that removeCallbacksAndMessages(controlsToken) cancels only the
	 * controls-visibility runnables and leaves other posts on the shared handler alone.
	 */
	private final Object controlsToken = new Object();
	private TextView contactNameText;
	private TextView contactLocationText;
	private ImageView avatarImage;
	private ImageButton disconnectButton;
	private ImageButton cancelButton;
	private ImageButton retryButton;
	private Button unmuteButton = null;
	private Button keypadButton = null;
	private Button speakerphoneButton = null;
	private ImageButton arrowButton;
	private ImageButton cameraButton = null;
	private Chronometer callTimer = null;
	private LinearLayout buttonsCallContainer = null;
	private LinearLayout busyCallContainer = null;
	private Button videoButton;
	private ImageView onlineStatusImage;
	private HeadsetPlugReceiver headsetReceiver;
	private NetworkSignalReceiver networkReceiver;
	private CallStateReceiver callStateReceiver;
	private View rootView;
	private CallControls callControls;
	private RelativeLayout noVideoBackground;
	private TextView ringingText;
	private TextView userInCallText;
	private TextView signalStrengthText;
	private TextView signalTypeText;
	private LinearLayout networkContainer;
	private RelativeLayout actionBar;
	private LinearLayout bannerContainer;
	private com.facebook.ads.AdView adView = null;

	private boolean micMuted = false;
	private boolean speakerOn = false;
	private boolean videoOn = false;
	private boolean outgoingCall = false;
	private boolean callAnswered = false;
	private boolean callStarted = false;
	private String callPartner;
	/**
	 * 1 means video and 2 means voice-only; a missing argument gives -1, which counts as neither,
	 * so such a call takes the non-voice branches where code tests isVoiceOnlyCall.
	 */
	private int callType;
	/**
	 * Set once a failure message is shown; while true, updateChronometer keeps the ringing text up
	 * with the timer hidden and setNoVideoBackgroundVisible forces the background visible. onReset
	 * clears it.
	 */
	private boolean retryPending = false;
	/**
	 * Last orientation bucket (0, 90, 180 or 270); starting at unknown means the first valid
	 * sensor reading is always reported to the engine.
	 */
	private int lastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	/**
	 * Keeps the idle-check runnable reposting itself; volatile because onStop and the handler
	 * thread both touch it. Cleared by setControlsVisible and onStop.
	 */
	private volatile boolean timerRunning = false;
	private OrientationEventListener orientationListener;

	private SurfaceView previewSurface;
	private SurfaceView videoSurface;
	private AndroidVideoWindowImpl videoWindow;

	/**
	 * Any keypad update closes the keypad through the host; the number itself is not used here.
	 */
	@Override
	public void onUpdate(String number) {

		callControls.showKeypad(false);

	}

	@Override
	public void onReset() {

		logInfo(TAG, "onCallAnswered   ");
		// Clearing outgoingCall and callAnswered first forces updateChronometer into its incoming
		// branch, which rebases the chronometer to the current elapsed time so the display counts
		// from the moment of answer, and hides the ringing text.
		outgoingCall = false;
		retryPending = false;
		callAnswered = false;
		updateChronometer(outgoingCall);
		callAnswered = true;
		// Starts the display ticking; onPause stops it and onResume restarts it without moving the
		// base.
		callTimer.start();
		busyCallContainer.setVisibility(View.GONE);
		buttonsCallContainer.setVisibility(View.VISIBLE);

		// let phones rotate freely once the call is answered
		if (getResources().getBoolean(R.bool.isPhone) && getActivity() != null)
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		// Starts the idle loop for video calls only; for voice calls it does nothing.
		scheduleTimeoutCheck();

	}

	/**
	 * Shows or hides the call buttons after delay milliseconds, for video calls only. Any earlier
	 * pending call to this method is cancelled, so rapid calls leave only the last one in effect;
	 * showing restarts the idle loop.
	 */
	public void setControlsVisible(final boolean visible, long delay) {

		if (isVideoCall()) {

			// Drops only the controls' pending update and any running timeout loop; the delayed
			// hang-ups posted by onSubmit and showCallEnded stay.
			handler.removeCallbacksAndMessages(controlsToken);
			// Stops the current idle loop from reposting; when visible is true the runnable below
			// starts a fresh one.
			timerRunning = false;

			Runnable uiRunnable = new Runnable() {
				@Override
				public void run() {

					if (buttonsCallContainer != null) {
						buttonsCallContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
					}
					if (visible) {
						scheduleTimeoutCheck();
					}
					if (callControls != null) {
						callControls.onControlsVisibilityChanged(visible);
					}

				}
			};

			// Scheduled with postAtTime against uptime so it can carry controlsToken; a delay of 0
			// runs it on the next turn of the main loop.
			handler.postAtTime(uiRunnable, controlsToken, SystemClock.uptimeMillis() + delay);


		}
	}

	@Override
	public void onSubmit() {

		// Seconds since the chronometer base; for example a base set 12,500 ms ago gives 12 after
		// integer division.
		long delta = (SystemClock.elapsedRealtime() - callTimer.getBase()) / 1000;

		logInfo(TAG, "Duration is " + delta + " start time is " + callTimer.getBase());

		// Answered calls by non-paying users that lasted at least 10 seconds show the ad banner in
		// place of the controls and timer for 5 seconds before the host hangs up; all other cases
		// hang up at once.
		if (callAnswered && !UserPreferences.getInstance().isPayingUser() && delta >= 10) {

			LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent("com.primo.mobile.android.app.adsOnCallScreenShowed"));

			buttonsCallContainer.setVisibility(View.GONE);
			callTimer.setVisibility(View.GONE);
			bannerContainer.setVisibility(View.VISIBLE);

			LinphoneCallEngine.getInstance().setVideoEnabled(true);

			// Posted without controlsToken, so setControlsVisible cannot cancel this pending
			// hang-up.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					CallFragment.this.callControls.hangUpCall();
				}
			}, 5000);
		} else {
			callControls.hangUpCall();
		}

	}

	/**
	 * A non-empty message is treated as a failed call: it replaces the ringing text and swaps the
	 * call buttons for the busy panel with cancel and retry. A null or empty message leaves the
	 * screen untouched.
	 */
	@Override
	public void onInput(String errorMessage) {

		if (errorMessage != null && !errorMessage.isEmpty()) {

			retryPending = true;

			if (ringingText.getVisibility() != View.VISIBLE) {
				ringingText.setVisibility(View.VISIBLE);
			}

			ringingText.setText(errorMessage);

			// With retryPending already set, this keeps the ringing text visible and the timer
			// hidden even if the call had been answered.
			updateChronometer(true);
			// retryPending makes the background visible whatever the argument.
			setNoVideoBackgroundVisible(true);

			buttonsCallContainer.setVisibility(View.GONE);

			if (isVideoCall()) {

				handler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			busyCallContainer.setVisibility(View.VISIBLE);


			// The retry icon matches the call type; any non-voice type, including an unknown one,
			// also hides the remote video surface.
			if (isVoiceOnlyCall()) {
				retryButton.setImageResource(R.drawable.button_call_offer_accept);
			} else {
				retryButton.setImageResource(R.drawable.button_call_offer_video);
				videoSurface.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * Refreshes the presence icon for the number only when the cached contact is a device contact;
	 * unknown numbers and other contacts get the icon hidden. Does nothing before the view is
	 * inflated.
	 */
	@Override
	public void onChange(String number) {

		if (onlineStatusImage != null) {

			Contact contact = ContactCache.getInstance().getItemByKey(number);

			if (contact != null && contact.isDeviceContact()) {
				SipPresenceManager.getInstance().showPresenceIcon(contact, this.onlineStatusImage);
			} else {
				onlineStatusImage.setVisibility(View.INVISIBLE);
			}

		}
	}


	@Override
	public void onAdd(String number) {

	}

	@Override
	public void onRemove(String number) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(false);

		// A host that does not implement CallControls causes a ClassCastException with a localized
		// message, so the fragment cannot run without its controller.
		try {
			callControls = (CallControls) getActivity();
		} catch (ClassCastException ex) {
			throw new ClassCastException(getString(R.string.navigation_txt_err_must_imp_callback_calls_list));
		}

		headsetReceiver = new HeadsetPlugReceiver();
		IntentFilter headsetFilter = new IntentFilter();
		headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Registered through LocalBroadcastManager, so this receiver only sees intents sent
		// through LocalBroadcastManager inside this process.
		LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(headsetReceiver, headsetFilter);

		networkReceiver = new NetworkSignalReceiver();
		IntentFilter signalFilter = new IntentFilter();
		signalFilter.addAction("com.primo.mobile.android.app.onNetworkSignalStrength");
		LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(networkReceiver, signalFilter);

		callStateReceiver = new CallStateReceiver();
		// Engine callbacks from this listener drive video surface visibility; the listener is
		// removed in onDestroy.
		LinphoneCallEngine.getInstance().addCoreListener(callStateReceiver);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Bundle bundle = getArguments();

		if (bundle != null) {
			// callType must be read here, before setupCallState runs, because isVideoCall below
			// decides whether a native video window is created.
			callType = bundle.getInt("callType", -1);
		}

		// Both layouts must contain every view id looked up below, since most lookups are used
		// without a null check.
		if (CallEngine.getInstance().isOpenGlBroken()) {
			this.rootView = inflater.inflate(R.layout.fragment_call_video_no_opengl, container, false);
		} else {
			this.rootView = inflater.inflate(R.layout.fragment_call_video, container, false);
		}

			videoSurface = (SurfaceView) rootView.findViewById(R.id.videoSurface);
			previewSurface = (SurfaceView) rootView.findViewById(R.id.videoCaptureSurface);
			videoSurface.setVisibility(View.INVISIBLE);
			// Places the local preview above the remote video.
			configureSurfaces(videoSurface, previewSurface);

			// Only video calls get a native video window; voice calls keep the surfaces in the
			// layout but never hand them to the core.
			if (isVideoCall()) {

				// The listener swaps the surface fields to whatever surface the window reports
				// ready and passes it to the core; the destroyed callbacks null the fields so
				// later null checks skip them.
				videoWindow = new AndroidVideoWindowImpl(videoSurface, previewSurface, new AndroidVideoWindowImpl.VideoWindowListener() {
					public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {

						videoSurface = surface;
						CallEngine.getInstance().getCore().setNativeVideoWindowId(vw);
						logInfo(TAG, " onVideoRenderingSurfaceReady");

					}

					public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {

						videoSurface = null;

					}

					public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {

						previewSurface = surface;
						logInfo(TAG, "onVideoPreviewSurfaceReady");

						CallEngine.getInstance().getCore().setNativePreviewWindowId(previewSurface);

					}


					public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {

						previewSurface = null;

					}
				});
			}

		videoButton = (Button) rootView.findViewById(R.id.button_call_video);
		videoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				logInfo(TAG, "buttonVideoOnOff");
				// Flips local video state and mirrors it on the button, the engine and the preview
				// surface before telling the host.
				videoOn = !videoOn;
				videoButton.setSelected(videoOn);
				LinphoneCallEngine.getInstance().setVideoEnabled(videoOn);

				if (previewSurface != null) {
					previewSurface.setVisibility(videoOn ? SurfaceView.VISIBLE : SurfaceView.INVISIBLE);
				}

				callControls.toggleVideo();

			}


		});

		// Any touch on the video or background areas re-shows the controls immediately for video
		// calls; returning true consumes the event in every case.
		View.OnTouchListener imageTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (isVideoCall())
					setControlsVisible(true, 0);

				return true;
			}
		};

		previewSurface.setOnTouchListener(imageTouchListener);
		videoSurface.setOnTouchListener(imageTouchListener);

		// Feeds bucketed device rotation to the engine while the screen is alive.
		enableOrientationListener();

		Typeface regularTypeface = PrimoApplication.getInstance().getRegularTypeface();

		contactNameText = (TextView) rootView.findViewById(R.id.contact_name_call);
		contactLocationText = (TextView) rootView.findViewById(R.id.contact_location);
		contactLocationText.setTypeface(regularTypeface);
		avatarImage = (ImageView) rootView.findViewById(R.id.contact_avatar);
		onlineStatusImage = (ImageView) rootView.findViewById(R.id.contact_call_online_status);
		disconnectButton = (ImageButton) rootView.findViewById(R.id.button_call_disconnect);

		unmuteButton = (Button) rootView.findViewById(R.id.button_unmute);
		keypadButton = (Button) rootView.findViewById(R.id.button_keypad);
		speakerphoneButton = (Button) rootView.findViewById(R.id.button_speakerphone);
		callTimer = (Chronometer) rootView.findViewById(R.id.encoder_stat);
		callTimer.setVisibility(Chronometer.INVISIBLE);
		buttonsCallContainer = (LinearLayout) rootView.findViewById(R.id.buttons_call_container);
		busyCallContainer = (LinearLayout) rootView.findViewById(R.id.buttons_busy_call_container);
		cancelButton = (ImageButton) rootView.findViewById(R.id.buttonCancel);
		retryButton = (ImageButton) rootView.findViewById(R.id.buttonRetry);

		arrowButton = (ImageButton) rootView.findViewById(R.id.button_arrow);

		// Mirrors the arrow for right-to-left locales.
		if (RtlLocales.isRtl(Locale.getDefault())) {
			arrowButton.setRotation(180f);
		}

		cameraButton = (ImageButton) rootView.findViewById(R.id.button_camera);
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The host is told first; an ArithmeticException from the engine is logged as no
				// camera being available and does not stop the button feedback below.
				callControls.switchCamera();

				try {
					logInfo(TAG, "buttonCameraSwitch");
					CallEngine.getInstance().switchCamera(previewSurface);
				} catch (ArithmeticException e) {
					Log.e("Cannot swtich camera : no camera");
				}

				// Dims the button as tap feedback; the isAdded check stops the restore from
				// touching a detached fragment.
				cameraButton.setAlpha(0.6f);
				cameraButton.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (CallFragment.this.isAdded() && cameraButton != null) {
							cameraButton.setAlpha(1f);
						}
					}
				}, 200); // change back after 200ms

			}
		});

		// Null-checked here and elsewhere because the view may be absent from the inflated layout.
		noVideoBackground = (RelativeLayout) rootView.findViewById(R.id.no_video_background);

		if (noVideoBackground != null) {
			noVideoBackground.setOnTouchListener(imageTouchListener);
		}

		actionBar = (RelativeLayout) rootView.findViewById(com.zendesk.sdk.R.id.action_bar);
		actionBar.setVisibility(View.VISIBLE);

		ringingText = (TextView) rootView.findViewById(R.id.ringing_text);
		ringingText.setTypeface(this.mediumTypeface);

		userInCallText = (TextView) rootView.findViewById(R.id.txt_user_in_call);

		// Sends a local broadcast requesting the floating button, then minimizes through the host;
		// the button is disabled around the call so a repeat tap cannot start a second minimize
		// meanwhile.
		arrowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(
						new Intent().setAction("com.primo.mobile.android.app.setFloatingButton"));

				arrowButton.setEnabled(false);
				callControls.minimizeCall();
				arrowButton.setEnabled(true);

				// lock phones back to portrait
				if (getResources().getBoolean(R.bool.isPhone) && getActivity() != null)
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			}
		});

		disconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				LogManager.getInstance().logEntry(1, -6, TAG, "Button disconnect clicked");

				disconnectButton.setSelected(!disconnectButton.isSelected());

				// Video calls first show the call-ended state and hang up 200 ms later; voice
				// calls go straight to onSubmit.
				if (isVideoCall()) {
					showCallEnded();

				} else {
					onSubmit();
				}

			}
		});

		unmuteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Mute mic
				AudioController.getInstance().setMicrophoneMute(!AudioController.getInstance().isMicrophoneMute());
				// Reads the mute state back from AudioController after toggling rather than
				// trusting the flip, then forwards that value to the engine.
				micMuted = AudioController.getInstance().isMicrophoneMute();

				CallEngine.getInstance().setMicrophoneMuted(micMuted);

				unmuteButton.setSelected(micMuted);// True if mic is off


			}
		});

		speakerphoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AudioController.getInstance().toggleSpeakerphone();
				// Same pattern as mute: the button reflects the state AudioController reports
				// after the toggle.
				speakerOn = AudioController.getInstance().isSpeakerphoneOn();

				speakerphoneButton.setSelected(speakerOn);// True if speaker is on

			}
		});

		keypadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				callControls.showKeypad(true);

			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				LogManager.getInstance().logEntry(1, -6, TAG, "Button cancel clicked");

				if (isVideoCall()) {
					showCallEnded();

				} else {
					onSubmit();
				}

			}
		});

		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// retryPending is left set here; it is only cleared by onReset once the redialed
				// call is answered.
				SignalStrengthMonitor.getInstance().refreshSignal();
				ringingText.setText(getString(R.string.call_txt_calling));
				busyCallContainer.setVisibility(View.GONE);
				buttonsCallContainer.setVisibility(View.VISIBLE);
				callControls.redialCall();

			}
		});

		signalStrengthText = (TextView) rootView.findViewById(R.id.signal_strength_txt);
		signalStrengthText.setTypeface(this.secondaryTypeface);
		signalTypeText = (TextView) rootView.findViewById(R.id.signal_type_txt);
		signalTypeText.setTypeface(this.secondaryTypeface);
		signalTypeText.setText(getString(R.string.call_network_quality));

		networkContainer = (LinearLayout) rootView.findViewById(R.id.network_container);
		// Stays hidden until the first signal broadcast reaches updateSignalStrength.
		networkContainer.setVisibility(View.INVISIBLE);

		contactNameText.setTypeface(regularTypeface);
		userInCallText.setTypeface(regularTypeface);

		// Must run after all view lookups above, since it writes to the name, timer, buttons and
		// containers.
		setupCallState();

		// In multi-window mode the buttons get tighter margins and the avatar and presence icon
		// are hidden to save space.
		if (inMultiWindowMode) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, (int) getResources().getDimension(R.dimen.call_voice_button_right_distance), 0);
			speakerphoneButton.setLayoutParams(params);
			videoButton.setLayoutParams(params);

			LinearLayout.LayoutParams paramsEndButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			paramsEndButton.setMargins(0, 0, 0, 0);
			disconnectButton.setLayoutParams(paramsEndButton);
			avatarImage.setVisibility(View.GONE);
			onlineStatusImage.setVisibility(View.GONE);
		}
		else
		{
			avatarImage.setVisibility(View.VISIBLE);
			onlineStatusImage.setVisibility(View.VISIBLE);
		}

		// The camera button becomes invisible, keeping its space, while the video button is
		// removed from layout for non-video calls.
		updateButtonsForCallType(callType);

		bannerContainer = (LinearLayout) rootView.findViewById(R.id.banner_container);
		bannerContainer.setVisibility(View.GONE);

		// The banner is prepared only for non-paying users while attached; its container stays
		// hidden until onSubmit reveals it.
		if (!UserPreferences.getInstance().isPayingUser() && isAdded()) {

			adView = new com.facebook.ads.AdView(getActivity(), "YOUR_PLACEMENT_ID", com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
			AdManager.getInstance().showBanner(bannerContainer, adView);

		}


		return rootView;

	}

	private void updateButtonsForCallType(int callType) {
		boolean videoCall = callType == 1;
		cameraButton.setVisibility(videoCall ? View.VISIBLE : View.INVISIBLE);
		videoButton.setVisibility(videoCall ? View.VISIBLE : View.GONE);
	}

	/**
	 * The preview is drawn as a media overlay above the main video surface.
	 */
	private void configureSurfaces(SurfaceView primarySurface, SurfaceView previewSurface) {
		primarySurface.setZOrderOnTop(false);
		previewSurface.setZOrderOnTop(true);
		previewSurface.setZOrderMediaOverlay(true);
	}

	private void setupCallState() {

		SignalStrengthMonitor.getInstance().refreshSignal();

		// Phones are locked to portrait until the call is answered; onReset and onResume release
		// the lock.
		if (getResources().getBoolean(R.bool.isPhone) && getActivity() != null)
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Arguments are read only on the first setup before the call is answered.
		if (!callAnswered) {

			Bundle bundle = getArguments();

			if (bundle != null) {

				callPartner = bundle.getString("callPartner");
				String callDisplayName = bundle.getString("displayName", null);

				// The display name falls back to the partner id when missing or empty.
				if (callDisplayName != null && !callDisplayName.equals("")) {
					bindContactInfo(callPartner, callDisplayName);
				} else {
					bindContactInfo(callPartner, callPartner);
				}

				callType = bundle.getInt("callType", -1);
				outgoingCall = bundle.getBoolean("callDirection", false);
				retryPending = bundle.getBoolean("retryCall", false);

				// Voice calls always show the background; outgoing video calls show it while
				// ringing, and incoming video calls hide it and start the idle loop.
				if (isVoiceOnlyCall()) {
					setNoVideoBackgroundVisible(true);
				} else {
					setNoVideoBackgroundVisible(outgoingCall);
					if (!outgoingCall) {
						scheduleTimeoutCheck();
					}
				}

			}
		}

		// Voice calls start with speakerphone off; video calls start with speakerphone and video
		// on.
		if (isVoiceOnlyCall()) {
			speakerOn = false;
			videoOn = false;

			speakerphoneButton.setSelected(speakerOn);
			AudioController.getInstance().setSpeakerphone(speakerOn);
		} else {

			speakerOn = true;
			videoOn = true;

			speakerphoneButton.setSelected(speakerOn);
			AudioController.getInstance().setSpeakerphone(speakerOn);
			videoButton.setSelected(videoOn);
		}

		refreshMuteState();
		// An outgoing call shows the ringing text with the timer hidden; an incoming call is
		// marked answered here and its timer starts counting from now.
		updateChronometer(outgoingCall);
		busyCallContainer.setVisibility(View.GONE);
	}

	/**
	 * Shows the call-ended state, then hangs up 200 ms later so the message is seen; the isAdded
	 * check skips the hang-up if the fragment was removed meanwhile.
	 */
	private void showCallEnded() {

		try {
			actionBar.setAlpha(1);
			noVideoBackground.setVisibility(View.VISIBLE);
			buttonsCallContainer.setVisibility(View.GONE);
			busyCallContainer.setVisibility(View.GONE);
			ringingText.setText(getResources().getString(R.string.call_txt_call_ended));
			ringingText.setVisibility(View.VISIBLE);
			callTimer.setVisibility(View.GONE);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (CallFragment.this.isAdded()) {
						CallFragment.this.onSubmit();
					}
				}
			}, 200);
		} catch (Exception ex) {
			onSubmit();
		}

	}

	/**
	 * Only acts while the call is not yet answered: incoming (outgoing false) rebases the timer to
	 * now, shows it and marks the call answered; outgoing shows the ringing text instead. A
	 * pending retry then overrides both, keeping the ringing text up.
	 */
	private void updateChronometer(boolean outgoing) {

		if (!callAnswered) {

			if (!outgoing) {

				callTimer.setBase(SystemClock.elapsedRealtime());
				callAnswered = true;
				ringingText.setVisibility(View.INVISIBLE);
				callTimer.setVisibility(Chronometer.VISIBLE);
				logInfo(TAG, "chronometerCallDuration    VISISBLE");

			} else {

				ringingText.setVisibility(View.VISIBLE);
				callTimer.setVisibility(Chronometer.INVISIBLE);
				logInfo(TAG, "chronometerCallDuration    INVISIBLE");
				callAnswered = false;

			}

		}

		if (retryPending) {
			ringingText.setVisibility(View.VISIBLE);
			callTimer.setVisibility(Chronometer.INVISIBLE);
			logInfo(TAG, "chronometerCallDuration    INVISIBLE  retry");

		}

	}

	/**
	 * Syncs the mute button with the microphone state AudioController reports, so changes made
	 * outside this screen show after setup and on resume.
	 */
	private void refreshMuteState() {

		micMuted = AudioController.getInstance().isMicrophoneMute();

		unmuteButton.setSelected(micMuted);// True if mic is off

	}


	/**
	 * Drops backgrounds, drawables and the background's touch listener of the views; any exception
	 * is logged rather than thrown so onDestroy continues its cleanup.
	 */
	private void clearDrawables() {
		try {
			if (rootView != null) {
				rootView.setBackground(null);
			}

			if (avatarImage != null) {
				avatarImage.setBackground(null);
				avatarImage.setImageDrawable(null);
			}

			if (noVideoBackground != null) {
				noVideoBackground.setBackground(null);
				noVideoBackground.setOnTouchListener(null);
			}

			if (cancelButton != null) {
				cancelButton.setBackground(null);
				cancelButton.setImageDrawable(null);
			}

			if (retryButton != null) {
				retryButton.setImageDrawable(null);
				retryButton.setBackground(null);
			}
			if (unmuteButton != null) {
				unmuteButton.setBackground(null);
			}
			if (speakerphoneButton != null) {
				speakerphoneButton.setBackground(null);
			}
			if (videoButton != null) {
				videoButton.setBackground(null);
			}
			if (keypadButton != null) {
				keypadButton.setBackground(null);
			}
			if (arrowButton != null) {
				arrowButton.setImageDrawable(null);
				arrowButton.setBackground(null);
			}
			if (cameraButton != null) {
				cameraButton.setImageDrawable(null);
				cameraButton.setBackground(null);
			}
			if (disconnectButton != null) {
				disconnectButton.setImageDrawable(null);
				disconnectButton.setBackground(null);
			}
			if (onlineStatusImage != null) {
				onlineStatusImage.setImageDrawable(null);
				onlineStatusImage.setBackground(null);
			}

		} catch (Exception e) {
			logError(TAG, "clearDrawable",e);
		}

	}


	@Override
	public void onResume() {

		super.onResume();

		// let phones rotate freely while the call is answered
		if (getResources().getBoolean(R.bool.isPhone) && callAnswered && getActivity() != null)
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		refreshMuteState();

		// Outgoing unanswered calls keep the timer idle; onReset clears outgoingCall, so answered
		// calls resume here. Chronometer keeps its base across stop and start, so the shown time
		// includes the paused period.
		if (!outgoingCall) {
			callTimer.start();
		}

		if (videoWindow != null) {
			// Locks on the window object, as onPause does, so attaching and detaching the native
			// window do not interleave.
			synchronized (videoWindow) {
				logInfo(TAG, "onResume ");
				CallEngine.getInstance().getCore().setNativeVideoWindowId(videoWindow);
			}
		}

	}

	@Override
	public void onPause() {

		super.onPause();

		// Stops display updates only; the base is unchanged, so onSubmit's duration still counts
		// time spent paused.
		callTimer.stop();

		if (videoWindow != null) {
			synchronized (videoWindow) {
				logInfo(TAG, "onPause ");
				// Detaches the native video window from the core while the screen is not visible.
				CallEngine.getInstance().getCore().setNativeVideoWindowId(null);
			}
		}

	}

	@Override
	public void onStop() {
		logInfo(TAG, "onStop ");
		super.onStop();

		// The pending idle check may still run once, but it will not repost itself.
		timerRunning = false;
	}


	@Override
	public void onDestroyView() {

		// The ad view is taken out of its container before being destroyed.
		if (adView != null)
			bannerContainer.removeView(adView);

		if (adView != null) {
			adView.destroy();
			adView = null;
		}

		super.onDestroyView();
	}

	/**
	 * Undoes what onCreate and onCreateView set up: receivers, the core listener, surfaces, the
	 * native video window and the orientation listener.
	 */
	@Override
	public void onDestroy() {
		logInfo(TAG, "onDestroy ");
		clearDrawables();

		if (headsetReceiver != null) {
			LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(headsetReceiver);
		}
		if (networkReceiver != null) {
			LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(networkReceiver);
		}
		SignalStrengthMonitor.release();
		if (previewSurface != null) {
			previewSurface.setOnTouchListener(null);
			previewSurface = null;
		}
		if (videoSurface != null) {
			videoSurface.setOnTouchListener(null);
			videoSurface = null;
		}
		if (videoWindow != null) {
			videoWindow.release();
			videoWindow = null;
		}
		if (callStateReceiver != null) {
			LinphoneCallEngine.getInstance().removeCoreListener(callStateReceiver);
		}
		if (callControls != null) {
			callControls = null;
		}
		if (orientationListener != null) {
			orientationListener.disable();
			orientationListener = null;
		}

		super.onDestroy();

	}

	/**
	 * While a retry is pending the background is forced visible and the argument is ignored.
	 */
	public void setNoVideoBackgroundVisible(boolean visible) {

		if (noVideoBackground != null) {

			if (!retryPending) {
				noVideoBackground.setVisibility(visible ? View.VISIBLE : View.GONE);

			} else
				noVideoBackground.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Video calls hide the large name and show it in the in-call line instead; voice calls show
	 * the name and a fixed label. Also posts the in-progress notification, loads the avatar and
	 * refreshes presence through onChange.
	 */
	private void bindContactInfo(String contactID, String displayName) {

		contactNameText.setText(ContactCache.getInstance().getDisplayName(displayName));

		String uiName = ContactCache.getInstance().getDisplayName(displayName);

		if (isVideoCall()) {
			contactNameText.setVisibility(View.GONE);
		} else {
			contactNameText.setVisibility(View.VISIBLE);
			contactNameText.setText(uiName);
		}
		if (isVideoCall())
			userInCallText.setText(uiName);
		else
			userInCallText.setText(getResources().getString(R.string.call_txt_primo_call));

		contactLocationText.setText(ContactCache.getInstance().getResidence(contactID));

		NotificationHelper.getInstance().notifyCallInProgress(contactID, uiName);

		ImageLoader.getInstance().loadItemImage(contactID, avatarImage);

		onChange(contactID);

	}

	private boolean isVideoCall() {
		return callType == 1;
	}

	private boolean isVoiceOnlyCall() {
		return callType == 2;
	}

	/**
	 * Starts the idle loop for video calls only; each tick compares elapsed time with the last
	 * interaction, so a gap of 7,000 ms hides the controls while 5,000 ms leaves them shown.
	 */
	private void scheduleTimeoutCheck() {


		if (isVideoCall()) {

			timerRunning = true;

			// If after 6 seconds there is no new touch event, then hide controls
			Runnable checkRunnable = new Runnable() {
				@Override
				public void run() {

					if ((SystemClock.elapsedRealtime() - SipPresenceManager.getInstance().getLastInteraction()) > 6000) {
						setControlsVisible(false, 0);
					}

					// The check reposts itself every 1000 ms while timerRunning is true. Hiding
					// the controls goes through setControlsVisible, which clears the flag and the
					// controls' queued runnables, so the loop ends once the controls are hidden and
					// starts again only when they are shown.
					if (timerRunning) {
						handler.postAtTime(this, controlsToken, SystemClock.uptimeMillis() + 1000);
					}

				}
			};

			// The first check runs on the next turn of the main loop, tagged so setControlsVisible
			// can cancel it.
			handler.postAtTime(checkRunnable, controlsToken, SystemClock.uptimeMillis());

		}

	}

	/**
	 * Implemented by the host activity.
	 */
	public interface CallControls {

		void showKeypad(boolean visible);

		void hangUpCall();

		void switchCamera();

		void toggleVideo();

		void redialCall();

		void minimizeCall();

		void onControlsVisibilityChanged(boolean visible);

	}

	/**
	 * Local headset broadcasts: state 0 forces speakerphone on for video calls and off otherwise,
	 * state 1 turns it off if it was on, and any other state is ignored. The button always
	 * reflects the state AudioController reports.
	 */
	private class HeadsetPlugReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

				int state = intent.getIntExtra("state", -1);
				int mic = intent.getIntExtra("microphone", -1);

				switch (state) {
					case 0:

						if (isVideoCall()) {
							if (!AudioController.getInstance().isSpeakerphoneOn()) {
								AudioController.getInstance().setSpeakerphone(true);
							}
						} else {
							if (AudioController.getInstance().isSpeakerphoneOn()) {
								AudioController.getInstance().setSpeakerphone(false);
							}
						}

						if (speakerphoneButton != null) {
							speakerOn = AudioController.getInstance().isSpeakerphoneOn();
							speakerphoneButton.setSelected(speakerOn);
						}

						break;
					case 1:

						if (AudioController.getInstance().isSpeakerphoneOn()) {
							AudioController.getInstance().toggleSpeakerphone();
							if (speakerphoneButton != null) {
								speakerOn = AudioController.getInstance().isSpeakerphoneOn();
								speakerphoneButton.setSelected(speakerOn);
							}
						}

						break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * Passes the broadcast's strength extra, or -1 when absent, to updateSignalStrength.
	 */
	private class NetworkSignalReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.primo.mobile.android.app.onNetworkSignalStrength")) {
				int strength = intent.getIntExtra("com.primo.mobile.android.app.signalStrength", -1);
				int type = intent.getIntExtra("com.primo.mobile.android.app.signalType", -1);
				updateSignalStrength(strength);
			}
		}
	}

	/**
	 * Only video calls react: on Connected or UpdatedByRemote the remote surface shows and the
	 * background hides when the remote side has video enabled, the reverse when it does not; End,
	 * Error and Released hide the surface.
	 */
	private class CallStateReceiver extends CoreListenerStub {

		@Override
		public void onTransferStateChanged(Core lc, Call vid, Call.State new_call_state) {
			logInfo(TAG, " transferState - new_call_state = " + new_call_state.toString());
		}

		@Override
		public void onCallStateChanged(Core core, Call call, Call.State state, String message) {

			logInfo(TAG," callState - state = " + state.toString());

			if (isVideoCall()) {

				if (state == Call.State.Connected || state == Call.State.UpdatedByRemote) {

					if ((call != null) && (call.getRemoteParams() != null)) {

						if (videoSurface != null)
							videoSurface.setVisibility(call.getRemoteParams().videoEnabled() ? View.VISIBLE : View.GONE);

						if (noVideoBackground != null)
							noVideoBackground.setVisibility(call.getRemoteParams().videoEnabled() ? View.GONE : View.VISIBLE);

					}
				} else if (state == Call.State.End || state == Call.State.Error || state == Call.State.Released) {

					if (videoSurface != null)
						videoSurface.setVisibility(View.GONE);

				}

			}
		}

	}

	/**
	 * Creates the listener once per fragment and re-enables it on each onCreateView.
	 */
	private synchronized void enableOrientationListener() {
		if (orientationListener == null)
			orientationListener = new CallOrientationListener(getActivity());
		orientationListener.enable();
	}

	private class CallOrientationListener extends OrientationEventListener {

		public CallOrientationListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {

			if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
				return;
			}
			int newOrientation;
			// Buckets the raw degrees into quarters, for example 100 gives 90, 200 gives 180, 300
			// gives 270, and 30 or 330 give 0.
			if (orientation < 45 || orientation > 315) {
				newOrientation = 0; // phone is bottom
			} else if (orientation < 135) {
				newOrientation = 90; // phone is right
			} else if (orientation < 225) {
				newOrientation = 180; // phone is upside down
			} else {
				newOrientation = 270; // phone is left
			}
			// Only bucket changes reach the engine, so sensor jitter within a quarter is ignored.
			if (lastOrientation == newOrientation) {
				return;
			}
			lastOrientation = newOrientation;
			logInfo(TAG, "Phone orientation changed to " + newOrientation);
			// The engine gets the opposite direction: 90 gives 270, 270 gives 90, and 0 stays 0
			// through the modulo.
			int rotation = (360 - lastOrientation) % 360;
			CallEngine.getInstance().setDeviceRotation(rotation);
		}

	}

	private void updateSignalStrength(int signalStrength) {
		logInfo(TAG, "setUIForSignalStrength:" + signalStrength);
		// With no network the level is forced to 0, then clamped to -1..4; for example 7 becomes 4
		// (excellent) and -5 becomes -1, which hides the network row.
		int numberOfBars = NetworkUtils.isNetworkConnected() ? signalStrength : 0;
		if (numberOfBars < -1) {
			numberOfBars = -1;
		} else if (numberOfBars > 4) {
			numberOfBars = 4;
		}
		signalTypeText.setVisibility(View.VISIBLE);
		switch (numberOfBars) {
			case -1:
				networkContainer.setVisibility(View.INVISIBLE);
				break;
			case 0:
				networkContainer.setVisibility(View.VISIBLE);
				signalStrengthText.setText(getString(R.string.call_network_quality_no_network));
				signalStrengthText.setTextColor(ContextCompat.getColor(PrimoApplication.getInstance(),
						R.color.signal_strength_red));
				break;
			case 1:
				networkContainer.setVisibility(View.VISIBLE);
				signalStrengthText.setText(getString(R.string.call_network_quality_poor));
				signalStrengthText.setTextColor(ContextCompat.getColor(PrimoApplication.getInstance(),
						R.color.signal_strength_red));
				break;
			case 2:
				networkContainer.setVisibility(View.VISIBLE);
				signalStrengthText.setText(getString(R.string.call_network_quality_average));
				signalStrengthText.setTextColor(ContextCompat.getColor(PrimoApplication.getInstance(),
						R.color.signal_strength_orange));
				break;
			case 3:
				networkContainer.setVisibility(View.VISIBLE);
				signalStrengthText.setText(getString(R.string.call_network_quality_good));
				signalStrengthText.setTextColor(ContextCompat.getColor(PrimoApplication.getInstance(),
						R.color.signal_strength_yellow));
				break;
			case 4:
				networkContainer.setVisibility(View.VISIBLE);
				signalStrengthText.setText(getString(R.string.call_network_quality_excellent));
				signalStrengthText.setTextColor(ContextCompat.getColor(PrimoApplication.getInstance(),
						R.color.signal_strength_teal));
				break;
			default:
				networkContainer.setVisibility(View.INVISIBLE);
				break;
		}
	}

}
