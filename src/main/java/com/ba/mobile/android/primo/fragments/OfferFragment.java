package com.ba.mobile.android.primo.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.CallEngine;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.NotificationHelper;
import com.ba.mobile.android.primo.account.SipPresenceManager;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.util2.ImageLoader;
import com.primo.mobile.android.app.R;

/**
 * Incoming call offer screen. callHandled makes answer, hangUp and notifyMissedCall mutually
 * exclusive: whichever runs first wins, and later calls do nothing.
 */
public class OfferFragment extends BaseFragment {
    private static final String TAG = "ak";
    private CallAnswerListener listener;
    private Handler handler;
    private Runnable rejectTimeout = null;
    private String callPartner;
    private boolean callHandled = false;
    private TextView callingText;
    private TextView contactLocation;
    private EscReceiver escReceiver;
    private boolean autoAnswer;
    private RelativeLayout videoCallLayout;
    private RelativeLayout voiceCallLayout;
    private String displayName = null;
    private ImageButton denyButton;
    private ImageButton answerVideoButton;
    private ImageButton answerVoiceButton;
    private ImageView contactPicture;
    private ImageView onlineStatusIcon;
    private View rootView;

    private class EscReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An ESC broadcast ends the offer as a missed call.
            if (intent.getAction().equals("com.primo.mobile.android.app.onEscReceived")) {
                notifyMissedCall();
                LogManager.getInstance().logEntry(3, -1, TAG, "Received BROADCAST_ON_ESC_RECEIVED in Offer fragment ");
            } else if (intent.getAction().equals("com.primo.mobile.android.app.onSipNotifyReceived")) {
                String date = intent.getStringExtra("com.primo.mobile.android.app.sipNotifyUser");
                // Only presence updates for this caller matter, matched case-insensitively. The
                // icon is updated on the UI thread because the broadcast may not arrive there.
                if (date != null && date.equalsIgnoreCase(callPartner) &&  isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateOnlineStatus(callPartner);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The host activity must implement CallAnswerListener. Otherwise creation fails with a
            // ClassCastException carrying a readable message.
            listener = (CallAnswerListener) getActivity();
        } catch (ClassCastException ex) {
            throw new ClassCastException(getString(R.string.contacts_txt_err_imp_listener));
        }
         // Registered in onCreate and unregistered in onDestroy, so ESC broadcasts are handled for
         // the fragment's whole lifetime, even while no view exists.
         escReceiver = new EscReceiver();
        LocalBroadcastManager broadcasterEscReceiver = LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext());
        IntentFilter intentFilterEsc = new IntentFilter();
        intentFilterEsc.addAction("com.primo.mobile.android.app.onEscReceived");
        intentFilterEsc.addAction("com.primo.mobile.android.app.onSipNotifyReceived");
        broadcasterEscReceiver.registerReceiver(escReceiver, intentFilterEsc);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_offer, container, false);
        Bundle bundle = getArguments();
        // Defaults to 2 (voice only). bindViews hides the voice row for 1 and the video row for 2.
        int callOfferType = 2;

        // Without arguments the views are not bound and the caller is not shown.
        if (bundle != null) {
            callPartner = bundle.getString("callPartner");
            callOfferType = bundle.getInt("callType");
            displayName = bundle.getString("displayName", null);
            bindViews(rootView, callOfferType);
            showCaller(callPartner);
            autoAnswer = bundle.getBoolean("autoAnswer", false);
        }
        // and now hide the notification
        NotificationHelper.getInstance().cancelIncomingCallNotification();

        // ensure state
        callHandled = false;

        // Reject timeout and auto-answer share this main-looper handler, so cancelTimeouts clears
        // both.
        handler = new Handler(Looper.getMainLooper());
        rejectTimeout = new Runnable() {
            @Override
            public void run() {

                notifyMissedCall();
                LogManager.getInstance().logEntry(3, -1, TAG, "Timer reject call !!!!!!!!  ");
            }
        };
        // auto reject after 35 seconds
        handler.postDelayed(rejectTimeout, 35000L);

        LogManager.getInstance().logEntry(3, -1, TAG, "onCreateView ");
        if (autoAnswer) {
            final int type = callOfferType;
            // The 50 ms delay lets the view finish creating before answering.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // only the first answer is taken, later ones are ignored
                    answer(callPartner, 2);
                    if (type == 1) {
                        answer(callPartner, 1);
                    } else {
                        answer(callPartner, 2);
                    }
                }
            }, 50);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearDrawables();
        handler = null;
        rejectTimeout = null;
        LocalBroadcastManager broadcasterEscReceiver = LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext());
        broadcasterEscReceiver.unregisterReceiver(escReceiver);
        listener = null;
    }

    /**
     * Teardown must not fail, so any exception is logged and swallowed.
     */
    private void clearDrawables() {
        try {
            if (rootView != null) {
                rootView.setBackground(null);
            }
            if (contactPicture != null) {
                contactPicture.setBackground(null);
                contactPicture.setImageDrawable(null);
            }
            if (answerVideoButton != null) {
                answerVideoButton.setImageDrawable(null);
                answerVideoButton.setBackground(null);
            }
            if (answerVoiceButton != null) {
                answerVoiceButton.setImageDrawable(null);
                answerVoiceButton.setBackground(null);
            }
            if (denyButton != null) {
                denyButton.setImageDrawable(null);
                denyButton.setBackground(null);
            }
            if (videoCallLayout != null) {
                videoCallLayout.setBackground(null);
            }
            if (voiceCallLayout != null) {
                voiceCallLayout.setBackground(null);
            }
            if (onlineStatusIcon != null) {
                onlineStatusIcon.setImageDrawable(null);
                onlineStatusIcon.setBackground(null);
            }
        } catch (Exception ex) {
            LogManager.getInstance().logWithCodeError(1, -1, TAG, "clearDrawable",
                    ex);
        }
    }

    private void bindViews(View view, int callOfferType) {

        answerVoiceButton = (ImageButton) view.findViewById(R.id.buttonAnswerVoice);
        answerVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(callPartner, 2);
            }
        });
        voiceCallLayout = (RelativeLayout) view.findViewById(R.id.relative_voice_call);
        // Video-only offer: the voice answer row is hidden.
        if (callOfferType == 1) {
            voiceCallLayout.setVisibility(View.GONE);
        }

        answerVideoButton = (ImageButton) view.findViewById(R.id.buttonAnswerVideo);
        answerVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(callPartner, 1);
            }
        });
        videoCallLayout = (RelativeLayout) view.findViewById(R.id.relative_video_call);
        // Voice-only offer: the video answer row is hidden.
        if (callOfferType == 2) {
            videoCallLayout.setVisibility(View.GONE);
        }

        TextView ringing = (TextView) view.findViewById(R.id.ringing_text);
        ringing.setTypeface(mediumTypeface);

        denyButton = (ImageButton) view.findViewById(R.id.buttonDeny);
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user decline passes true to sendResponse; the timeout and ESC path in
                // notifyMissedCall passes false.
                hangUp(true);
            }
        });
        contactPicture = (ImageView) view.findViewById(R.id.imageViewPicture);
        callingText = (TextView) view.findViewById(R.id.textViewIsCalling);
        callingText.setTypeface(primaryTypeface);
        contactLocation = (TextView) view.findViewById(R.id.contact_location);
        onlineStatusIcon = (ImageView) view.findViewById(R.id.contact_call_online_status);
    }

    /**
     * Shared by the 35 s timer and ESC. hangUp must run before callHandled is set here, because
     * hangUp itself returns early once callHandled is true and would then send no response.
     */
    private void notifyMissedCall() {
        if (!callHandled) {
            NotificationHelper.getInstance().notifyMissedCall(callPartner);
            LogManager.getInstance().logEntry(3, -1, TAG, "Notify user for missed call in Offer fragment ");
            hangUp(false);
            cancelTimeouts();
            callHandled = true;
        }
    }

    /**
     * Sends the call response and tells the host to close the call screen. The hangUp broadcast is
     * sent only while attached, but the engine response is always sent.
     */
    private void hangUp(boolean reject) {
        if (!callHandled) {
            callHandled = true;
            CallEngine.getInstance().sendResponse(reject, null);
            if (isAdded()) {
                Intent intent = new Intent().setAction("com.primo.mobile.android.app.hangUp");
                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext());
                broadcaster.sendBroadcast(intent);
            }
            cancelTimeouts();
        }
    }

    private void answer(String fromUri, int callType) {
        if (!callHandled) {
            // Marked handled before notifying the listener, so a second tap or the auto-answer
            // runnable cannot answer twice. Cancelling first keeps the timer from reporting a
            // missed call after answering.
            callHandled = true;
            cancelTimeouts();
            listener.onAnswer(fromUri, callType);
        }
    }

    private void cancelTimeouts() {

        if (handler != null) {
            if (rejectTimeout != null) {
                handler.removeCallbacks(rejectTimeout);
            }
            // Removes everything this handler has queued, including a pending auto-answer
            // runnable.
            handler.removeCallbacksAndMessages(null);
        }
    }


    public interface CallAnswerListener {
        void onAnswer(String fromUri, int callOfferType);
    }

    private void showCaller(String callPartner) {
        String name = ContactCache.getInstance().getDisplayName(callPartner);
        // The passed-in display name is used only when it is non-empty and the cache could only
        // return the raw partner id. Example: cache returns "1234" for partner "1234" and the
        // bundle holds "Home", so "Home" is shown. The cache name must be non-null.
        String displayName = this.displayName != null && !this.displayName.isEmpty() && name.equalsIgnoreCase(callPartner) ? this.displayName : name;
        callingText.setText(displayName);
        contactLocation.setText(ContactCache.getInstance().getResidence(callPartner));
        ImageLoader.getInstance().loadItemImage(callPartner, contactPicture);
        updateOnlineStatus(callPartner);
    }

    /**
     * Public and safe to call before views are bound, since it does nothing while the icon is
     * null. Only device contacts show presence. Others get INVISIBLE rather than GONE, so the
     * layout does not shift.
     */
    public void updateOnlineStatus(String callPartner) {
        if (onlineStatusIcon != null) {
            Contact contact = ContactCache.getInstance().getItemByKey(callPartner);

            if (contact != null && contact.isDeviceContact()) {
                SipPresenceManager.getInstance().showPresenceIcon(contact, onlineStatusIcon);
            } else {
                onlineStatusIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

}
