package com.ba.mobile.android.primo.account;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;
import android.view.Window;
import android.view.WindowManager;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.activity.UserActionActivity;
import com.ba.mobile.android.primo.api.server.message.ServerMessage;
import com.ba.mobile.android.primo.api.pps.messages.ResponseMessage;
import com.ba.mobile.android.primo.api.pps.payload.MissedCallNotification;
import com.ba.mobile.android.primo.api.pps.payload.PpsMessage;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.ba.mobile.android.primo.service.StopCallInProgressNotificationService;
import com.ba.mobile.android.primo.util2.ScreenManager;
import com.ba.mobile.android.primo.util2.UnicodeEscapes;
import com.ba.mobile.android.primo.util2.VersionUtils;
import com.primo.mobile.android.app.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Each kind of notification is posted under one fixed id: 6896 chat, 6897 missed call, 6892 call
 * in progress, 6899 incoming call, 6898 custom message, 6895 service message and reward, 6894
 * contact joined, 6893 credit and 6891 voice mail. Posting again under the same id replaces the
 * shown notification, so every kind appears at most once, and counts are kept in the maps below.
 */
public class NotificationHelper {
    // Log tag
    private final static String TAG = "u";

    // Singleton instance for class
    private static NotificationHelper instance;

    private HashMap<String, ChatEntry> chatEntries = new HashMap<String, ChatEntry>();
    private HashMap<String, List<Integer>> missedCallIds = new HashMap<String, List<Integer>>();
    /**
     * This only supplies PendingIntent request codes and the ids stored in the maps below. It is
     * not used as a notification id, because those ids are fixed per kind.
     */
    private int notificationCounter = 0;
    private boolean screenLocked = false;
    private boolean badgeSupported = true;

    /**
     * The channel is created once per singleton. Its id must match the channel id passed to every
     * NotificationCompat.Builder in this class.
     */
    private NotificationHelper() {

        if (VersionUtils.supportsNotificationChannels()) {
            NotificationManager mNotificationManager =
                    (NotificationManager) PrimoApplication.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW applies to every notification here. On Android versions with
            // channels, the channel's importance, lights and vibration take the place of the
            // builders' per-notification priority, lights and defaults.
            NotificationChannel mChannel = new NotificationChannel(
                    "com.primo.mobile.android.app.primoChannel", "Primo", NotificationManager.IMPORTANCE_LOW);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            } else {
                logError("Notification manager is nullllllll", null);
            }
        }
    }

    /**
     * Singleton method for NotificationHelper
     */
    public static synchronized NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }

        return instance;
    }

    public static void reset() {
        try {
            clearAll();
        } finally {
            // The finally block drops the singleton even if a cancel call throws, so the next
            // getInstance() starts with empty maps and a counter at 0.
            instance = null;
        }
    }

    /**
     * This clears the maps and removes all eight notifications that have cancel methods. Does
     * nothing before the first getInstance().
     */
    private static void clearAll() {
        if (instance != null) {
            if (instance.chatEntries != null) {
                instance.chatEntries.clear();
            }
            if (instance.missedCallIds != null) {
                instance.missedCallIds.clear();
            }
            instance.cancelCallInProgressNotification();
            instance.cancelIncomingCallNotification();
            instance.cancelMissedCallNotification();
            instance.cancelChatNotifications();
            instance.cancelInfoNotification();
            instance.cancelServiceNotification();
            instance.cancelContactNotification();
            instance.cancelCreditNotification();
        }
    }


    /**
     * Method checks if screen is locked
     *
     * @return true if screen is marked as locked
     */
    public boolean isScreenLocked() {
        return screenLocked;
    }

    /**
     * Method sets if screen is locked
     *
     * @param screenLocked new locked flag
     */
    public void setScreenLocked(boolean screenLocked) {
        this.screenLocked = screenLocked;
    }

    /**
     * Method unlocks lock screen if lock screen is visible
     */
    public void unlockScreen() {
        logInfo("lockScreen");

        // check if lock screen is visible
        if (screenLocked) {

            // get reference of current activity
            Activity mCurrentActivity = PrimoApplication.getInstance().getCurrentActivity();

            if (mCurrentActivity != null) {

                final Window wind = mCurrentActivity.getWindow();

                // remove lock screen flags from window
                wind.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                wind.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                wind.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }

            // The flag is cleared even when no activity is current, so the window flags are not
            // retried later.
            screenLocked = false;
        }
    }

    /**
     * Method creates new notification for incoming chat messaged
     *
     * @param primoChatMessage  incoming chat message
     * @param notifOnLockScreen not used
     * @param shouldGetHistory  whether chat history should be loaded when opened
     */
    public void notifyChatMessage(ChatMessage2 primoChatMessage,
                                  boolean notifOnLockScreen, boolean shouldGetHistory) {
        logInfo("notifyUser: chat from: "
                + ((primoChatMessage != null) ? primoChatMessage.getFrom() : ""));

        // reference to application context
        Context appContext =
                PrimoApplication.getInstance().getApplicationContext();

        /* if chat message is null or current activity is chat view return */
        if (primoChatMessage == null || isChatOpenWithSender(primoChatMessage)) {

            // No notification is posted, and no chat entry is recorded, for a null message or for
            // the sender whose chat is open.
            return;
        }

        // get next notification id
        int nextNotificationId = nextNotificationId();

        String from = primoChatMessage.getFrom();
        String text;
        int notificationIconID;

        if (primoChatMessage.isPing()) {
            // ping message
            text = appContext.getString(R.string.chat_txt_ping_you, getDisplayName(from));
            notificationIconID = R.drawable.notification_chat_ping;
        } else {
            if (primoChatMessage.getFormat() != null
                    && primoChatMessage.getFormat().equalsIgnoreCase("application/file_sharing")) {
                text = appContext.getString(R.string.notif_file_share, getDisplayName(from));
            } else {
                text = getDisplayName(from) + ": " + UnicodeEscapes.unescapeUnicode(primoChatMessage.getMsg());
            }
            notificationIconID = R.drawable.notification_chat;
        }

        Intent iMainAction;
        // While a call is active, the content intent names no activity class. Only the extras below are
        // set on it.
        if (PrimoApplication.getInstance().isCallActive()) {
            iMainAction = new Intent();
        } else {
            iMainAction = new Intent(appContext, UserActionActivity.class);
        }

        // set notification user name
        iMainAction.putExtra("userName",
                from);

        // set open chat view flag
        iMainAction.putExtra("openChatView", true);

        // set get history flag
        iMainAction.putExtra("getHistory",
                shouldGetHistory);

        // create pending intent for main action
        PendingIntent piMainAction =
                PendingIntent.getActivity(appContext, nextNotificationId,
                        iMainAction, PendingIntent.FLAG_UPDATE_CURRENT);

        // set chat entry for notification user
        putChatEntry(from, nextNotificationId, text);

        NotificationCompat.BigTextStyle bigStyle;
        int contentNumber;

        // chatEntries already holds the current sender at this point, because putChatEntry ran
        // just before. So size() > 1 means at least two different senders, and the else branch can
        // read chatEntries.get(from) without a null check.
        if (chatEntries.size() > 1) {
            // set number of users who wrote
            contentNumber = chatEntries.size();

            List<ChatEntry> entries = new ArrayList<ChatEntry>(chatEntries.values());

            bigStyle =
                    new NotificationCompat.BigTextStyle().setBigContentTitle(
                            appContext.getString(R.string.notif_new_users_wrote,
                                    contentNumber)).setSummaryText(
                            AccountManager2.getInstance()
                                    .getDisplayName());

            // add big text for different user
            for (ChatEntry chatEntry : entries) {
                // Each entry's last text is passed in turn. The text set by the final iteration is
                // what the style keeps.
                bigStyle.bigText(chatEntry.getLastText());
            }
        } else {
            // get notification ids size for notification user name
            contentNumber =
                    chatEntries.get(from).notificationIds.size();

            // One sender: the count is the number of messages recorded for that sender since the
            // chat notifications were last cleared. For example, three messages from one sender
            // give "3 " plus the new-messages text.
            bigStyle =
                    new NotificationCompat.BigTextStyle()
                            .bigText(text).setBigContentTitle(contentNumber + " "
                                    + appContext.getString(R.string.notif_new_messages))
                            .setSummaryText(AccountManager2.getInstance()
                                    .getDisplayName());
        }

        // check if notification is allowed
        if (VersionUtils.supportsAppOps() && !(new NotificationPermissionChecker()).isEnabled()) {
            // The result is only logged. The notification below is still built and posted when
            // notifications are disabled.
            logInfo("We need to show notification but notifications are disabled");
        }
        // Get notification
        Notification notification;
        if (VersionUtils.supportsDirectReply()) {
            notification =
                    buildChatNotification("msg", text,
                            appContext.getString(R.string.notif_chat_message),
                            text, bigStyle,
                            appContext.getString(R.string.notif_chat_message),
                            piMainAction, contentNumber, 2000, 2000,
                            notificationIconID, nextNotificationId, from);
            // This broadcast is sent only on the direct-reply path, after the notification is
            // built and before it is posted.
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                    new Intent().setAction("com.primo.mobile.android.app.onReplyDirectMessage"));
        } else {
            notification =
                    buildNotification("msg", text,
                            appContext.getString(R.string.notif_chat_message),
                            text, bigStyle,
                            appContext.getString(R.string.notif_chat_message),
                            piMainAction, contentNumber, 2000, 2000, notificationIconID);
        }
        // get notification manager
        NotificationManager notificationManager =
                getNotificationManager();

        // show notification
        notificationManager.notify(6896,
                notification);

        // turn screen on
        ScreenManager.wakeUpDevice();
    }

    /**
     * Method creates and shows notification for call in progress
     *
     * @param caller      number of the caller
     * @param displayName name to show, display name of caller is used if empty
     */
    public void notifyCallInProgress(final String caller, final String displayName) {
        logInfo("notifyUserCallInProgress: caller " + caller + " displayName" + displayName);

        String userDisplayName;
        if (displayName == null || displayName.isEmpty()) {
            userDisplayName = getDisplayName(caller);
        } else {
            userDisplayName = displayName;
        }

        final Context appContext = PrimoApplication.getInstance().getApplicationContext();

        // Falls back to formatting with an empty argument when neither the given name nor the
        // contact lookup yields text.
        String callBannerText = appContext.getString(R.string.call_in_progress_txt_tap_to_return, "");
        if (userDisplayName != null && !userDisplayName.isEmpty()) {
            callBannerText = appContext.getString(R.string.call_in_progress_txt_tap_to_return, userDisplayName);
        }

        // set call banner text
        PrimoApplication.getInstance().setCallBannerText(callBannerText);

        // notify view about call started
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                new Intent().setAction("com.primo.mobile.android.app.callStarted")
                        .putExtra("com.primo.mobile.android.app.callDescription", callBannerText));

        // The title is captured for the connection callback. It is the tap-to-return text with the
        // name, or with an empty argument when no name resolves.
        final String title = callBannerText;

        /*
         * create service connection for stop call in progress notification
         * service
         */
        ServiceConnection serviceConnection = new ServiceConnection() {

            // Everything here runs only once the service binds. If binding fails, no
            // call-in-progress notification is shown.
            @Override
            public void onServiceConnected(ComponentName arg0, IBinder service) {
                final String subtitle;
                if (displayName == null || displayName.isEmpty()) {
                    subtitle = getDisplayName(caller);
                } else {
                    subtitle = displayName;
                }
                logInfo("onServiceConnected");

                // get ref to stop call in progress notification service binder
                StopCallInProgressNotificationService.NotificationBinder binder =
                        (StopCallInProgressNotificationService.NotificationBinder) service;

                // get ref to stop call in progress notification service
                StopCallInProgressNotificationService notificationService =
                        (StopCallInProgressNotificationService) binder.service;

                // start stop call in progress notification service
                notificationService.startService(new Intent(
                        PrimoApplication.getInstance()
                                .getApplicationContext(),
                        StopCallInProgressNotificationService.class));

                /* create pending intent for main action */
                Context appContext =
                        PrimoApplication.getInstance().getApplicationContext();
                Intent mainAction =
                        new Intent(appContext, UserActionActivity.class);
                // set call in progress flag to main action
                mainAction
                        .putExtra(
                                "notificationCallInProtress",
                                true);

                // The main and hang-up intents each take a fresh request code, so neither replaces
                // the other or an earlier one.
                PendingIntent piMainAction =
                        PendingIntent.getActivity(appContext,
                                nextNotificationId(), mainAction,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                // create delete intent
                Intent deleteIntent =
                        new Intent("com.primo.mobile.android.app.NotificationDismissedReceiver");
                // The delete intent always uses request code 0 and no flags, so an existing
                // matching PendingIntent is reused unchanged.
                PendingIntent piDeleteAction =
                        PendingIntent.getBroadcast(appContext, 0, deleteIntent,
                                0);

                Intent hangUpAction = new Intent();
                hangUpAction.setAction("com.primo.mobile.android.app.hangUpInNotif");
                PendingIntent piHangUpAction =
                        PendingIntent.getBroadcast(appContext,
                                nextNotificationId(), hangUpAction,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                // create big text for style
                NotificationCompat.InboxStyle inboxStyle =
                        new NotificationCompat.InboxStyle()
                                .setBigContentTitle(title).addLine(subtitle);
                Bitmap largeIcon =
                        BitmapFactory.decodeResource(appContext.getResources(),
                                R.mipmap.ic_launcher);
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(appContext, "com.primo.mobile.android.app.primoChannel");
                // VISIBILITY_PRIVATE hides the content on the lock screen. The chronometer counts
                // from the post time.
                builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setSmallIcon(
                        R.drawable.notification_incoming_call).setCategory("call").setTicker(title)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(title).setContentText(subtitle).setStyle(inboxStyle)
                        .setPriority(NotificationCompat.PRIORITY_MAX).setGroupSummary(false)
                        .setUsesChronometer(true);

                // The main PendingIntent serves both the content tap and the return action.
                // AutoCancel is off, so tapping does not remove the call notification.
                builder.setContentIntent(piMainAction)
                        .setDeleteIntent(piDeleteAction)
                        .addAction(
                                R.drawable.notification_missed_call,
                                appContext
                                        .getString(R.string.call_in_progress_dismiss),
                                piHangUpAction)
                        .addAction(
                                R.drawable.notification_incoming_call,
                                appContext
                                        .getString(R.string.call_in_progress_return),
                                piMainAction).setAutoCancel(false);
                Notification notification = builder.build();

                // get notification manager
                NotificationManager notificationManager =
                        getNotificationManager();

                // show notification
                notificationManager.notify(
                        6892,
                        notification);
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                logInfo("onServiceDisconnected");
            }
        };

        /* bind to stop call in progress notification service */
        try {
            // create intent for stop call in progress notification service
            Intent serviceIntent =
                    new Intent(PrimoApplication.getInstance()
                            .getApplicationContext(),
                            StopCallInProgressNotificationService.class);

            // bind to stop call in progress notification
            appContext.bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } catch (Exception e) {
            // Only an exception thrown by bindService itself is logged here. A bind that returns
            // false is not.
            logError("bindService ", e);
        }
    }

    /**
     * Method creates and shows notification for missed call
     *
     * @param from number from which call is missed
     */
    public void notifyMissedCall(String from) {
        logInfo("notifyUserForMissedCall: " + from);

        Context appContext =
                PrimoApplication.getInstance().getApplicationContext();
        Intent iMainAction = new Intent(appContext, UserActionActivity.class);

        // set missed call flag
        iMainAction.putExtra("notification", true);

        // create pending intent for main action
        PendingIntent piMainAction =
                PendingIntent.getActivity(appContext, nextNotificationId(),
                        iMainAction, PendingIntent.FLAG_CANCEL_CURRENT);

        // add number for next missed call
        addMissedCallId(from, nextNotificationId());

        // Keys are distinct callers, so the title counts callers, not calls.
        List<String> entries = new ArrayList<String>(missedCallIds.keySet());

        // create big text style for missed calls
        NotificationCompat.BigTextStyle mBigTextStyle =
                new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(
                                appContext.getString(
                                        R.string.notif_users_calls,
                                        missedCallIds.size()))
                        .setSummaryText(
                                AccountManager2.getInstance()
                                        .getDisplayName());

        // add lines to big text style
        for (String str : entries) {
            mBigTextStyle.bigText(getDisplayName(str));
        }

        // The count badge shows distinct callers, not calls.
        int contentNumber = missedCallIds.size();
        String ticker =
                appContext.getString(R.string.notif_missed_call_from) + " "
                        + getDisplayName(from);
        String contentTitle = appContext.getString(R.string.notif_missed_call);
        String contentText = getDisplayName(from);

        // Tapping clears the badge via auto-cancel. The per-caller ids remain until
        // cancelMissedCallNotification.
        Notification notification =
                buildNotification("call", ticker, contentTitle,
                        contentText, mBigTextStyle,
                        appContext.getString(R.string.notif_missed_call),
                        piMainAction, contentNumber, 3000, 2000,
                        R.drawable.notification_missed_call);

        // get notification manager
        NotificationManager notificationManager =
                getNotificationManager();

        notificationManager.notify(6897,
                notification);
    }

    /**
     * Method creates and shows notification for missed calls received from pps
     *
     * @param payload missed calls
     */
    public void notifyMissedCallsFromPps(MissedCallNotification payload) {
        logInfo("notifyUserForMissedCall: pps");

        Context appContext =
                PrimoApplication.getInstance().getApplicationContext();

        Intent iMainAction = new Intent(appContext, UserActionActivity.class);

        // add missed call entry for every caller and remember the last one
        PpsMessage lastCall = null;
        // Every call in the payload is recorded before the notification is built, and the last
        // element supplies the sender shown. An empty payload leaves lastCall null.
        for (PpsMessage missedCall : payload.getData()) {
            lastCall = missedCall;
            addMissedCallId(missedCall.getFrom(), nextNotificationId());
        }
        // set missed call flag
        iMainAction.putExtra("notification", true);

        // create pending intent for main action
        PendingIntent piMainAction =
                PendingIntent.getActivity(appContext, nextNotificationId(),
                        iMainAction, PendingIntent.FLAG_CANCEL_CURRENT);


        int contentNumber;
        String ticker;
        String contentTitle;
        String contentText;
        NotificationCompat.BigTextStyle mBigTextStyle;

        // The size includes callers recorded earlier, not only those in this payload.
        if (missedCallIds.size() > 1) {
            // create big text style for missed calls
            List<String> entries = new ArrayList<String>(missedCallIds.keySet());
            // The count is also prefixed to the title here, before the formatted string.
            mBigTextStyle = new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(
                            missedCallIds.size()
                                    + " "
                                    + appContext.getString(
                                    R.string.notif_users_calls,
                                    missedCallIds.size()))
                    .setSummaryText(
                            AccountManager2.getInstance()
                                    .getDisplayName());

            // add lines to big text style
            for (String str : entries) {
                // Lines use the raw caller keys, not display names.
                mBigTextStyle.bigText(str);
            }
            contentNumber = missedCallIds.size();
        } else if (lastCall != null) {
            // One caller: the count is the number of calls recorded for that caller.
            mBigTextStyle = new NotificationCompat.BigTextStyle()
                    .bigText(getDisplayName(lastCall.getFrom())).setBigContentTitle(
                            appContext.getString(
                                    R.string.notif_users_calls,
                                    missedCallIds.get(lastCall.getFrom()).size()))
                    .setSummaryText(
                            AccountManager2.getInstance()
                                    .getDisplayName());
            contentNumber = missedCallIds.get(lastCall.getFrom()).size();
        } else {
            // Reached when the payload is empty and exactly one caller was recorded before. The
            // notification is then posted with no style and count 0.
            mBigTextStyle = null;
            contentNumber = 0;
        }

        // Without a last call, the ticker is the missed-call text followed by a single space.
        ticker =
                appContext.getString(R.string.notif_missed_call_from)
                        + ((lastCall != null && getDisplayName(lastCall.getFrom()) != null)
                        ? " " + getDisplayName(lastCall.getFrom()) : " ");
        contentTitle = appContext.getString(R.string.notif_missed_call);
        contentText =
                appContext.getString(R.string.notif_missed_call_from)
                        + ((lastCall != null && getDisplayName(lastCall.getFrom()) != null)
                        ? " " + getDisplayName(lastCall.getFrom()) : " ");

        Notification notification =
                buildNotification("call", ticker, contentTitle,
                        contentText, mBigTextStyle,
                        appContext.getString(R.string.notif_missed_call),
                        piMainAction, contentNumber, 3000, 2000,
                        R.drawable.notification_missed_call);

        // get notification manager
        NotificationManager notificationManager =
                getNotificationManager();

        notificationManager.notify(6897,
                notification);
    }

    /**
     * notification for np call
     *
     * @param primoServerMessage incoming server response message
     */
    public void notifyIncomingCallNp(ServerMessage primoServerMessage) {

        if (primoServerMessage == null) {
            logError("notifyUserForIncomingCallNP", new Exception("primoServerMessage is NULL"));

            return;
        }

        // check if caller is blocked
        try {

            // Any exception from the blocked check is logged, and handling continues as if the
            // caller were not blocked.
            if (ContactCache.getInstance().isBlocked(
                    primoServerMessage.getData().getB().getCaller())) {

                return;
            }
        } catch (Exception e) {
            logError("checking if user is blocked ", e);
        }

        logInfo("notifyUserForIncomingCallNP: " + primoServerMessage.writeString());

        // reference to application context
        Context appCtx =
                PrimoApplication.getInstance().getApplicationContext();

        // create intent for notification action
        Intent iNotifAction = new Intent(appCtx, UserActionActivity.class);
        iNotifAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iNotifAction.putExtra("call", true);

        iNotifAction.setComponent(new ComponentName(appCtx,
                UserActionActivity.class.getName()));

        // switch the screen on unless application state is 3
        if (PrimoApplication.getInstance().getAppState() != 3) {
            // State 3 skips turning the screen on and, below, leaves the lock flag cleared.
            ScreenManager.turnScreenOn();
        }

        int callState = PrimoApplication.getInstance().getAppStatus();

        logInfo("Call STATE for APP is " + callState);

        // The app status decides the path. 0 and 2 (idle paths) start a fresh incoming call. 1
        // treats the message as a cancel or a further offer. 3 and 4 may auto-connect a new offer
        // from the same caller. Any other value goes to the busy or refresh handling.
        switch (callState) {
            // Status 0 deliberately falls through to the handling for status 2.
            case 0:

            // A pickup starting with "*" here only logs. No incoming call screen is started for
            // it.
            case 2:
                // a pickup starting with "*" cancels the call
                if (primoServerMessage.getData() != null
                        && primoServerMessage.getData().getB() != null && primoServerMessage.getData().getB().getPickup() != null && primoServerMessage.getData().getB().getPickup().startsWith("*")) {
                    logInfo("receive canceling for " + primoServerMessage.getData().getB().getCaller());
                } else {

                    // Status 1 is set only when isStatusTwo() is false, so that state is not
                    // overwritten.
                    if (!PrimoApplication.getInstance().isStatusTwo()) {
                        PrimoApplication.getInstance().setAppStatus(1);
                    }

                    // mark screen as locked unless application state is 3
                    if (PrimoApplication.getInstance().getAppState() != 3) {
                        setScreenLocked(true);
                    } else {
                        setScreenLocked(false);
                    }
                    // The response must be built before the activity starts, so the call screen
                    // finds it.
                    CallTracker.getInstance().buildResponse(primoServerMessage);

                    PrimoApplication.getInstance().startIntent(null, iNotifAction);

                    ScreenManager.wakeUpDevice();
                }

                break;
            case 1:
                // Only a "*" pickup matching the current call counts as a cancel. Any other pickup
                // is handled as a new offer.
                if (isCancelingCall(primoServerMessage)) {
                    logInfo("receive canceling for " + primoServerMessage.getData().getB().getCaller());
                    // to canceling call and delete notification call in progress
                    Intent canceledCall = new Intent().setAction("com.primo.mobile.android.app.onEscReceived");
                    // send broadcast to activity with call to update data
                    LocalBroadcastManager.getInstance(appCtx).sendBroadcast(canceledCall);
                } else {
                    handleIncomingCallOffer(primoServerMessage, null);
                }
                break;

            // Statuses 3 and 4 are the only ones that pass iNotifAction. The auto-connect branch
            // in handleIncomingCallOffer requires it to be non-null.
            case 3:
                // Fall through intended

            case 4:
                // Place other call only if it is from the same user
                handleIncomingCallOffer(primoServerMessage, iNotifAction);
                break;
            default:
                handleIncomingCallOffer(primoServerMessage, null);
                break;
        }
    }


    /**
     * Handles an offer that arrives while a call is already being handled. It takes one of three
     * actions. If it is a repeat from the ringing caller in status 1, the response is rebuilt. If
     * it comes from the same caller during status 3 or 4 with a live activity, the call is
     * accepted and reconnected. Otherwise a busy reply is sent. A "*" pickup is only logged.
     */
    private void handleIncomingCallOffer(final ServerMessage primoServerMessage, final Intent iNotifAction) {

        if (primoServerMessage != null
                && primoServerMessage.getData() != null
                && primoServerMessage.getData().getB() != null
                && primoServerMessage.getData().getB().getPickup() != null
                && primoServerMessage.getData().getB().getPickup().startsWith("*")) {
            logInfo("receive canceling for " + primoServerMessage.getData().getB().getCaller());
        } else {
            ResponseMessage message = CallTracker.getInstance().getResponse();
            // The caller is matched case-insensitively against the current response's sender. Any
            // other caller falls through to the busy reply.
            if (PrimoApplication.getInstance().getAppStatus() == 1
                    && message != null
                    && message.getFrom() != null
                    && message.getFrom().equalsIgnoreCase(primoServerMessage.getData().getB().getCaller())) {
                CallTracker.getInstance().buildResponse(primoServerMessage);
            } else if ((iNotifAction != null)
                    && (PrimoApplication.getInstance().getAppStatus() == 3 ||
                    PrimoApplication.getInstance().getAppStatus() == 4)
                    && message != null
                    && message.getFrom() != null
                    && message.getFrom().equalsIgnoreCase(primoServerMessage.getData().getB().getCaller())
                    && PrimoApplication.getInstance().isActivityAlive()) {
                logInfo("receive new offer from caller in call " + primoServerMessage.getData().getB().getCaller() + "  try to connect call");
                // The existing response is rejected before the new offer replaces it, and the call
                // info is updated at once. Rebuilding the response is deferred.
                CallEngine.getInstance().sendResponse(true, message);
                CallTracker.getInstance().setPendingResponse(primoServerMessage);
                // send response after a delay
                ThreadManager.getInstance().getLinphoneHandler().postDelayed(new Runnable() {
                    // This runs 1000 ms later on the linphone handler thread. It rebuilds the
                    // response from the new offer, marks it auto-answer so the screen answers
                    // without user input, and only then opens the activity.
                    @Override
                    public void run() {
                        CallTracker.getInstance().buildResponse(primoServerMessage);
                        CallTracker.getInstance().getResponse().setAutoAnswer(true);
                        PrimoApplication.getInstance().startIntent(null, iNotifAction);
                    }
                }, 1000);
            } else {
                logInfo("receive new offer from " + primoServerMessage.getData().getB().getCaller() + " and send busy state");
                // The busy reply goes to the offer's host and carries the offer's own pickup. No
                // local call state is changed.
                CallEngine.getInstance().sendBusyMessage(primoServerMessage.getData().getB().getHost(),
                        primoServerMessage.getData().getB().getPickup());
            }
        }
    }

    /**
     * check if we receive a message for canceling the current call
     *
     * @param primoServerMessage ServerMessage - check if message is a canceling message
     * @return boolean - is canceling call flag
     */
    private boolean isCancelingCall(ServerMessage primoServerMessage) {
        if (primoServerMessage != null
                && primoServerMessage.getData() != null
                && primoServerMessage.getData().getB() != null
                && primoServerMessage.getData().getB().getPickup() != null
                && primoServerMessage.getData().getB().getPickup().startsWith("*")) {
            // only if it has same pickup code, as current call
            String pickup;
            // getResponse() may return nothing when no call is tracked. The resulting exception is
            // treated as having no current pickup, which means the message does not cancel
            // anything.
            try {
                pickup = CallTracker.getInstance().getResponse().getPickup();
            } catch (Exception e) {
                pickup = null;
            }

            if (pickup != null) {
                // The cancel pickup carries a leading "*" that the current call's pickup does not,
                // so the first character is stripped before comparing. For example, "*123" cancels
                // only the call whose pickup is "123".
                if (pickup.equals(primoServerMessage.getData().getB().getPickup().substring(1))) {
                    logInfo("receive canceling for call in progress");
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Method creates and shows notification for incoming call
     *
     * @param from number from which call is incoming
     */
    public void notifyIncomingCall(String from) {
        logInfo("notifyUserForIncomingCall: " + from);

        // reference to application context
        Context appCtx =
                PrimoApplication.getInstance().getApplicationContext();

        // create intent for notification action
        Intent iNotifAction = new Intent(appCtx, UserActionActivity.class);
        iNotifAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // When the app is not active, the call screen is opened directly before the notification
        // is posted.
        if (!PrimoApplication.getInstance().isActive()) {
            PrimoApplication.getInstance().startIntent(null, iNotifAction);
        }

        // create pending intent for main action
        iNotifAction = new Intent(appCtx, UserActionActivity.class);
        String contentTitle =
                appCtx.getString(R.string.notif_incoming_call);
        String contentText =
                getDisplayName(from);
        String groupKey =
                appCtx.getString(R.string.notif_incoming_call);

        PendingIntent piMainAction =
                PendingIntent.getActivity(appCtx, nextNotificationId(),
                        iNotifAction, PendingIntent.FLAG_CANCEL_CURRENT);

        // create big text style for incoming call
        NotificationCompat.BigTextStyle mBigTextStyle =
                new NotificationCompat.BigTextStyle()
                        .bigText(contentText)
                        .setBigContentTitle(contentTitle)
                        .setSummaryText(
                                AccountManager2.getInstance()
                                        .getDisplayName());

        // get notification for incoming call
        Notification notification =
                buildNotification("call", contentTitle + " "
                                + contentText, contentTitle,
                        contentTitle + " " + contentText, mBigTextStyle,
                        groupKey, piMainAction, 1, 1000, 2000,
                        R.drawable.notification_incoming_call);

        logInfo("notifyUserForIncomingCall: send notification"
                + from);
        // get notification manager
        NotificationManager notificationManager =
                getNotificationManager();

        notificationManager.notify(6899,
                notification);
    }

    /**
     * Method creates and shows notification for custom message
     *
     * @param customMessage message for notification
     */
    public void notifyCustomMessage(String customMessage) {
        logInfo("notifyUserForCustomMessage: "
                + customMessage);

        Context appContext =
                PrimoApplication.getInstance().getApplicationContext();
        Intent iMainAction = new Intent(appContext, UserActionActivity.class);

        // set info notification flag
        iMainAction.putExtra("infoNotification", true);
        iMainAction.putExtra("notificationText",
                customMessage);

        // create pending intent for main action
        PendingIntent piMainAction =
                PendingIntent.getActivity(appContext, nextNotificationId(),
                        iMainAction, PendingIntent.FLAG_CANCEL_CURRENT);

        // The message text is stored as a key in missedCallIds. It therefore counts as a caller in
        // later missed-call notifications until those are cleared.
        addMissedCallId(customMessage, nextNotificationId());

        // create big text style for info notification
        NotificationCompat.BigTextStyle mBidTextStyle =
                new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(
                                appContext
                                        .getString(R.string.notif_service_message))
                        .setSummaryText(
                                AccountManager2.getInstance()
                                        .getDisplayName());

        int contentNumber = 1;
        String contentTitle =
                appContext.getString(R.string.notif_service_message);
        String contentText =
                appContext.getString(R.string.notif_service_message) + " "
                        + customMessage;
        String groupKey =
                appContext.getString(R.string.notif_service_message);

        Notification notification =
                buildNotification("service", customMessage, contentTitle,
                        contentText, mBidTextStyle, groupKey,
                        piMainAction, contentNumber, 1000, 1000,
                        R.drawable.notification_system_info_new);

        // get notification manager
        NotificationManager notificationManager =
                getNotificationManager();

        notificationManager.notify(6898,
                notification);

        // turn screen on
        ScreenManager.wakeUpDevice();
    }

    /**
     * Method creates notification for service messaged
     *
     * @param message service message
     */
    public void notifyServiceMessage(String message) {
        logInfo("notifyUser: " + message);

        // reference to application context
        Context appContext =
                PrimoApplication.getInstance().getApplicationContext();

        // create big text style for service message
        NotificationCompat.BigTextStyle mBigTextStyle =
                new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(
                                appContext
                                        .getString(R.string.notif_service_message))
                        .setSummaryText(
                                AccountManager2.getInstance()
                                        .getDisplayName());

        // create pending intent for main action
        Intent iMainAction = new Intent(appContext, UserActionActivity.class);
        iMainAction.setAction(Intent.ACTION_MAIN);
        iMainAction
                .addCategory(Intent.CATEGORY_LAUNCHER);

        // set info notification flag
        iMainAction.putExtra("infoNotification", true);
        iMainAction.putExtra("notificationText", message);

        // Request code 0 is shared with the reward and voice mail intents. Intents that differ
        // only in extras count as the same PendingIntent, so FLAG_UPDATE_CURRENT overwrites the
        // extras of any earlier outstanding one with the latest call's extras.
        PendingIntent piMainAction =
                PendingIntent.getActivity(appContext, 0, iMainAction,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        int contentNumber = 1;
        String contentTitle =
                appContext.getString(R.string.notif_service_message);
        String contentText =
                appContext.getString(R.string.notif_service_message) + " "
                        + message;
        String groupKey =
                appContext.getString(R.string.notif_service_message);

        Notification notification =
                buildNotification("service", message, contentTitle,
                        contentText, mBigTextStyle, groupKey,
                        piMainAction, contentNumber, 1000, 1000,
                        R.drawable.notification_system_info_new);

        // get notification manager
        NotificationManager notificationManager =
                getNotificationManager();

        notificationManager.notify(6895,
                notification);

        // turn screen on
        ScreenManager.wakeUpDevice();
    }

    /**
     * Method creates notification for reward
     *
     * @param message    reward message
     * @param rewardName name of the reward
     */
    public void notifyReward(String message, String rewardName) {
        Context appContext =
                PrimoApplication.getInstance().getApplicationContext();

        // create big text style for reward
        NotificationCompat.BigTextStyle mBigTextStyle =
                new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(
                                appContext
                                        .getString(R.string.notif_service_message))
                        .setSummaryText(
                                AccountManager2.getInstance()
                                        .getDisplayName());

        // create pending intent for main action
        Intent iMainAction = new Intent(appContext, UserActionActivity.class);
        iMainAction.setAction(Intent.ACTION_MAIN);
        iMainAction
                .addCategory(Intent.CATEGORY_LAUNCHER);

        // set reward notification flag
        iMainAction.putExtra("notificationText", message);
        iMainAction.putExtra("notificationRewardName", rewardName);
        iMainAction.putExtra("notificationReward", true);


        PendingIntent piMainAction =
                PendingIntent.getActivity(appContext, 0, iMainAction,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        int contentNumber = 1;
        String contentTitle =
                appContext.getString(R.string.notif_service_message);
        String contentText =
                appContext.getString(R.string.notif_service_message) + " "
                        + message;
        String groupKey =
                appContext.getString(R.string.notif_service_message);

        Notification notification =
                buildNotification("service", message, contentTitle,
                        contentText, mBigTextStyle, groupKey,
                        piMainAction, contentNumber, 1000, 1000,
                        R.drawable.notification_system_info_new);

        // get notification manager
        NotificationManager notificationManager =
                getNotificationManager();

        // Shares id 6895 with service messages, so a reward replaces a shown service message, and
        // the reverse also applies.
        notificationManager.notify(6895,
                notification);

        // turn screen on
        ScreenManager.wakeUpDevice();
    }

    /**
     * Method creates and shows notification for voice mail
     *
     * @param from number from which voice mail is incoming
     */
    public void notifyVoiceMail(String from) {
        logInfo("notifyUserForVoiceMail: " + from);

        Context appContext =
                PrimoApplication.getInstance().getApplicationContext();

        // create big text for new voice mail for display user name
        NotificationCompat.BigTextStyle mBigTextStyle =
                new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(
                                appContext
                                        .getString(R.string.notif_new_voice_mail))
                        .setSummaryText(
                                AccountManager2.getInstance()
                                        .getDisplayName());

        // create pending intent for main action
        Intent iMainAction = new Intent(appContext, UserActionActivity.class);
        iMainAction.setAction(Intent.ACTION_MAIN);
        iMainAction
                .addCategory(Intent.CATEGORY_LAUNCHER);

        // set voice mail notification flag
        iMainAction.putExtra("voiceMailNotification",
                true);

        // Request code 0 again, so this shares one PendingIntent with service and reward
        // notifications. Extras from the latest of these calls win.
        PendingIntent piMainAction =
                PendingIntent.getActivity(appContext, 0, iMainAction,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // create notification for voice mail
        String ticker =
                appContext.getString(R.string.notif_new_voice_mail_from,
                        from);
        String contentTitle =
                appContext.getString(R.string.notif_new_voice_mail);
        String contentText =
                getDisplayName(from);
        int contentNumber = 1;

        Notification notification =
                buildNotification("service", ticker, contentTitle,
                        contentText, mBigTextStyle, contentTitle,
                        piMainAction, contentNumber, 3000, 2000,
                        R.drawable.notification_system_info_new);

        // show notification
        // get notification manager
        NotificationManager notificationManager =
                getNotificationManager();
        notificationManager.notify(6891,
                notification);
    }

    /**
     * Method creates and shows notification that contact became online
     *
     * @param from     number which became online
     * @param userName user name of the contact
     */
    public void notifyContactJoined(String from, String userName) {
        Context appContext =
                PrimoApplication.getInstance().getApplicationContext();

        Intent iMainAction = new Intent(appContext, UserActionActivity.class);
        iMainAction.putExtra("contactBecomePrimo", true);
        iMainAction.putExtra("userName",
                userName);

        // create pending intent for main action
        PendingIntent piMainAction =
                PendingIntent.getActivity(appContext, nextNotificationId(),
                        iMainAction, PendingIntent.FLAG_CANCEL_CURRENT);

        String name =
                appContext.getString(R.string.notif_txt_update_contact,
                        from);

        // create big text style for contact become primo
        NotificationCompat.BigTextStyle mBigTextStyle =
                new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(
                                appContext
                                        .getString(R.string.notif_service_message))
                        .setSummaryText(
                                AccountManager2.getInstance()
                                        .getDisplayName());

        String contentTitle =
                appContext.getString(R.string.notif_user_become_primo);
        String contentText =
                appContext.getString(R.string.notif_user_become_primo)
                        + " " + name;
        int contentNumber = 1;

        Notification notification =
                buildNotification("service", name, contentTitle, contentText,
                        mBigTextStyle, contentTitle,
                        piMainAction, contentNumber, 4000, 1000,
                        R.drawable.notification_contact_matching);

        // get notification manager
        NotificationManager notificationManager =
                getNotificationManager();

        notificationManager.notify(
                6894, notification);
    }

    /**
     * Method creates notification that credit is successfully delivered
     *
     * @param message which should be shown
     */
    public void notifyCreditDelivered(String message) {
        Context appContext =
                PrimoApplication.getInstance().getApplicationContext();

        // create main action intent for credits
        Intent iMainAction = new Intent(appContext, UserActionActivity.class);
        iMainAction.putExtra(
                "notificationForCredit", true);

        // create pending intent for main action
        PendingIntent piMainAction =
                PendingIntent.getActivity(appContext, nextNotificationId(),
                        iMainAction, PendingIntent.FLAG_CANCEL_CURRENT);

        String text;

        // check if message is not set
        if (message == null || message.isEmpty()) {
            // set notification text
            text =
                    appContext
                            .getString(R.string.notif_delivered_your_order);
        } else {
            text = message;
        }

        NotificationCompat.BigTextStyle bigTextStyle =
                new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(
                                appContext
                                        .getString(R.string.notif_service_message))
                        .setSummaryText(
                                AccountManager2.getInstance()
                                        .getDisplayName());

        Notification notification =
                buildNotification("service", text,
                        appContext
                                .getString(R.string.notif_delivered_your_order),
                        text, bigTextStyle,
                        appContext
                                .getString(R.string.notif_delivered_your_order),
                        piMainAction, 1, 5000, 1000, R.drawable.notification_reward);

        // get notification manager
        NotificationManager notificationManager =
                getNotificationManager();

        notificationManager.notify(6893,
                notification);
    }

    /**
     * Method cancels missed call notification
     */
    public void cancelMissedCallNotification() {
        // Clearing the map restarts the counts, so the next missed call shows 1.
        getNotificationManager().cancel(6897);
        if (missedCallIds != null) {
            missedCallIds.clear();
        }
    }

    /**
     * Method does cancel notification for chat
     */
    public void cancelChatNotifications() {
        getNotificationManager().cancel(6896);
        if (chatEntries != null) {
            chatEntries.clear();
        }
    }

    /**
     * Method removes chat entry for specific user and cancels chat
     * notification when no entries are left
     */
    public void removeChatNotification(String from) {
        if (chatEntries != null) {
            ChatEntry entry = chatEntries.get(from);
            if (entry != null) {
                chatEntries.remove(from);
                // The shown chat notification is cancelled only when the last sender is removed.
                // With senders left, it keeps its old content until the next chat message.
                if (chatEntries.isEmpty()) {
                    getNotificationManager().cancel(6896);
                }
            }
        }
    }

    /**
     * Method cancels incoming call notification
     */
    public void cancelIncomingCallNotification() {
        getNotificationManager().cancel(6899);
    }

    /**
     * Method cancels call in progress notification
     */
    public void cancelCallInProgressNotification() {
        getNotificationManager().cancel(6892);
    }

    /**
     * Method cancels info notification
     */
    public void cancelInfoNotification() {
        getNotificationManager().cancel(6898);
    }

    /**
     * Method cancels service notification
     */
    public void cancelServiceNotification() {
        getNotificationManager().cancel(6895);
    }

    /**
     * Method cancels contact notification
     */
    public void cancelContactNotification() {
        getNotificationManager().cancel(6894);
    }

    /**
     * Method cancels credit notification
     */
    public void cancelCreditNotification() {
        getNotificationManager().cancel(6893);
    }

    /**
     * Method returns notification manager
     *
     * @return notification manager
     */
    private NotificationManager getNotificationManager() {
        return (NotificationManager) PrimoApplication.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Method computes next notification id from notification counter
     *
     * @return new notification id
     */
    private int nextNotificationId() {

        // increment notification counter
        int lNotificationId = notificationCounter++;

        // check if notification counter is maximum
        if (notificationCounter >= Integer.MAX_VALUE) {
            // reset notification counter
            notificationCounter = 0;
        }

        // The returned id is the counter's value before the increment, so ids run 0, 1, 2, and so
        // on. When the increment reaches Integer.MAX_VALUE the counter goes back to 0. So after
        // returning MAX_VALUE - 1, the next call returns 0, and MAX_VALUE itself is never handed
        // out.
        return lNotificationId;
    }

    /**
     * Method builds notification from passed parameters
     *
     * @param category     notification category
     * @param ticker       ticker text
     * @param contentTitle notification title
     * @param contentText  notification text
     * @param style        big text style
     * @param groupKey     key for grouping notifications
     * @param pIntent      content intent
     * @param number       count events in notification
     * @param onMS         light appears for onMS milliseconds
     * @param offMS        light turned off for offMS milliseconds
     * @param imageSource  resource id of notification image
     * @return notification
     */
    private Notification buildNotification(String category,
                                           String ticker, String contentTitle, String contentText,
                                           NotificationCompat.BigTextStyle style, String groupKey,
                                           PendingIntent pIntent, int number, int onMS, int offMS,
                                           int imageSource) {

        // get reference to application context
        Context appCtx =
                PrimoApplication.getInstance().getApplicationContext();

        // set notification large icon
        Bitmap largeIcon =
                BitmapFactory.decodeResource(appCtx.getResources(),
                        R.mipmap.ic_launcher);

        // create notification
        NotificationCompat.Builder notiBuilder =
                new NotificationCompat.Builder(appCtx, "com.primo.mobile.android.app.primoChannel");
        // VISIBILITY_PUBLIC shows full content on the lock screen. Lights are opaque blue,
        // blinking onMS on and offMS off. Each call is its own group summary.
        notiBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(
                imageSource).setCategory(category).setTicker(ticker)
                .setLights(Color.BLUE, onMS, offMS).setLargeIcon(largeIcon)
                .setContentTitle(contentTitle).setContentText(contentText)
                .setStyle(style).setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE).setGroup(groupKey)
                .setGroupSummary(true);

        // Auto-cancel removes the notification when tapped. The number is shown as the count
        // badge.
        notiBuilder.setContentIntent(pIntent).setAutoCancel(true)
                .setNumber(number);

        return notiBuilder.build();
    }

    /**
     * Method builds notification for chat with a direct reply action from
     * passed parameters
     *
     * @param category     notification category
     * @param ticker       ticker text
     * @param contentTitle notification title
     * @param contentText  notification text
     * @param style        big text style
     * @param groupKey     key for grouping notifications
     * @param pIntent      content intent
     * @param number       count events in notification
     * @param onMS         light appears for onMS milliseconds
     * @param offMS        light turned off for offMS milliseconds
     * @param imageSource  resource id of notification image
     * @param requestCode  notification id of the message
     * @param msgFrom      sender of the message
     * @return notification
     */
    private Notification buildChatNotification(String category,
                                               String ticker, String contentTitle, String contentText,
                                               NotificationCompat.BigTextStyle style, String groupKey,
                                               PendingIntent pIntent, int number, int onMS, int offMS,
                                               int imageSource, int requestCode, String msgFrom) {

        // get reference to application context
        Context appCtx =
                PrimoApplication.getInstance().getApplicationContext();

        // set notification large icon
        Bitmap largeIcon =
                BitmapFactory.decodeResource(appCtx.getResources(),
                        R.mipmap.ic_launcher);

        // Key for the string that's delivered in the action's intent
        String KEY_TEXT_REPLY = "keyNotificationReply";


        Intent intent = new Intent("com.primo.mobile.android.app.ChatMessageDirectReceiver");
        intent.putExtra("userName", msgFrom);
        // Request code 0 with FLAG_UPDATE_CURRENT gives every chat notification one reply
        // PendingIntent. Its "userName" extra always holds the sender of the most recent message,
        // which matches the single chat notification under id 6896.
        PendingIntent replyPendingIntent =
                PendingIntent.getBroadcast(appCtx,
                        0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteInput remoteInput;
        boolean usePrimoLabel;
        // phone numbers use the primo label only for a matching device contact
        if (Patterns.PHONE.matcher(msgFrom).matches()) {
            Contact contact = ContactCache.getInstance().getItemByPhone(msgFrom);
            usePrimoLabel = (contact != null && contact.isDeviceContact());
        } else {
            usePrimoLabel = true;
        }
        remoteInput = new RemoteInput.Builder(KEY_TEXT_REPLY)
                .setLabel((usePrimoLabel) ? appCtx.getString(R.string.chat_edt_enter_text_primo) :
                        appCtx.getString(R.string.chat_edt_enter_text_sms))
                .build();
        // The reply text arrives in the broadcast under the key "keyNotificationReply".
        // System-generated smart replies are allowed.
        NotificationCompat.Action action =
                new NotificationCompat.Action.Builder(android.R.drawable.stat_notify_chat,
                        appCtx.getString(R.string.notification_action_reply), replyPendingIntent)
                        .addRemoteInput(remoteInput)
                        .setAllowGeneratedReplies(true)
                        .build();
        NotificationCompat.Builder notiBuilder =
                new NotificationCompat.Builder(appCtx, "com.primo.mobile.android.app.primoChannel");
        notiBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(
                imageSource).setCategory(category).setTicker(ticker)
                .setLights(Color.BLUE, onMS, offMS).setLargeIcon(largeIcon)
                .setContentTitle(contentTitle).setContentText(contentText)
                .setStyle(style).setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE).setGroup(groupKey)
                .setGroupSummary(true);

        notiBuilder.setContentIntent(pIntent).setAutoCancel(true)
                .setNumber(number).addAction(action);

        return notiBuilder.build();
    }

    /**
     * Method saves chat entry for specific user name
     *
     * @param from    user name
     * @param counter notification id of the message
     * @param text    which should be displayed
     */
    private void putChatEntry(String from, int counter, String text) {
        // Each sender keeps one entry holding every notification id received and only the latest
        // text.
        ChatEntry mNewChatEntry;
        ChatEntry mOldChatEntry = chatEntries.get(from);

        // check if any chat entry for user exists
        if (mOldChatEntry == null) {
            // create new chat entry for user
            mNewChatEntry = new ChatEntry(counter, text);
        } else {
            // update chat entry for user name
            mOldChatEntry.update(counter, text);

            // set old chat entry
            mNewChatEntry = mOldChatEntry;
        }

        chatEntries.put(from, mNewChatEntry);
    }

    /**
     * Method adds missed call entry for specific user name
     *
     * @param from           user name
     * @param notificationId notification id of the entry
     */
    private void addMissedCallId(String from, int notificationId) {
        // The list size per key is what the missed-call notifications show as a count. Repeated
        // keys append, never replace.
        List<Integer> entries = missedCallIds.get(from);

        // check if any missed call entries for user exists
        if (entries == null) {
            entries = new ArrayList<Integer>();
        }

        entries.add(notificationId);

        missedCallIds.put(from, entries);
    }

    /**
     * Method return display name for specific number that is if number is in
     * address book real name of corresponding contact is returned otherwise
     * number itself
     *
     * @param number to get display name
     * @return display name of corresponding number
     */
    public String getDisplayName(String number) {
        String userName = "";

        // Only the part before the first "@" is looked up, so "user@host" is looked up as "user".
        // A null or empty number is looked up as an empty string.
        if (number != null && !number.isEmpty()) {
            // discard domain from full user name
            userName = number.split("@")[0];
        }

        return ContactCache.getInstance().getDisplayName(userName);
    }

    /**
     * Method checks whether the chat message from the currently opened chat
     * view should be canceled
     *
     * @param primoChatMessage message to be checked
     * @return true if notification for the message should be canceled
     */
    private boolean isChatOpenWithSender(ChatMessage2 primoChatMessage) {

        // If the application instance is null, the notification is not suppressed.
        if (PrimoApplication.getInstance() == null) {

            return false;
        }

        // check if current activity is chat view
        Contact chatContact = PrimoApplication.getInstance().getOpenChatContact();

        // The sender is compared case-insensitively with the address of the Contact that
        // getOpenChatContact() returns. A missing address, sender or message means no match.
        if (chatContact != null && chatContact.getAddress() != null && primoChatMessage != null && primoChatMessage.getFrom() != null) {
            // get chat address
            String chatAddress = chatContact.getAddress();

            if (primoChatMessage.getFrom().equalsIgnoreCase(chatAddress)) {
                logInfo("notification arrived while in chat with same user");
                return true;
            }
        }


        return false;
    }

    /**
     * Method sets launcher badge count, stops trying once unsupported
     *
     * @param unreadChatCount count to show
     */
    public void updateBadgeCount(int unreadChatCount) {

        try {
            if (badgeSupported) {
                // The result is stored, so once applyCount reports failure the badge is never
                // tried again for this instance. An exception leaves the flag unchanged, so later
                // calls try again.
                badgeSupported = ShortcutBadger.applyCount(
                        PrimoApplication.getInstance().getApplicationContext(), unreadChatCount);
            }
        } catch (Exception e) {
            logError("setBadge", e);
        }
    }


    /**
     * notificationIds.size() is the message count for that sender. The list only grows until the
     * entry is removed or the map is cleared.
     */
    private class ChatEntry {
        private List<Integer> notificationIds;
        private String chatEntry;

        public ChatEntry(Integer counter, String text) {
            // initialize counter list
            notificationIds = new ArrayList<Integer>();

            // add notification with notification id to counter list
            notificationIds.add(counter);

            chatEntry = text;
        }

        /**
         * Method adds message to chat entry
         *
         * @param counter recent message notification id
         * @param text    recent message which should be displayed
         */
        public void update(Integer counter, String text) {
            // add notification with notification id to counter list
            notificationIds.add(counter);

            chatEntry = text;
        }

        public String getLastText() {
            return chatEntry;
        }
    }

    private class NotificationPermissionChecker {
        public boolean isEnabled() {
            // Without app-ops support the checker reports disabled. The caller above only runs it
            // when support exists.
            if (!VersionUtils.supportsAppOps()) {
                return false;
            }

            // reference to application context
            Context appCtx = PrimoApplication.
                    getInstance().getApplicationContext();

            AppOpsManager mAppOps = (AppOpsManager) appCtx.
                    getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = appCtx.getApplicationInfo();
            String pkg = appCtx.getPackageName();
            int uid = appInfo.uid;
            Class appOpsClass;

            try {
                appOpsClass = Class.forName(AppOpsManager.class.getName());

                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow",
                        Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // The field is static, so the object passed to get() is ignored.
                int value = (Integer) opPostNotificationValue.get(Integer.class);

                // OP_POST_NOTIFICATION and checkOpNoThrow are reached by reflection. Only mode 0
                // (MODE_ALLOWED) counts as enabled; every other mode reports disabled.
                return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
            } catch (ClassNotFoundException e) {
                LogManager.getInstance().logWithError(3, TAG, "isNotificationEnabled:ClassNotFoundException", e);
            } catch (NoSuchMethodException e) {
                LogManager.getInstance().logWithError(3, TAG, "isNotificationEnabled:NoSuchMethodException", e);
            } catch (NoSuchFieldException e) {
                LogManager.getInstance().logWithError(3, TAG, "isNotificationEnabled:NoSuchFieldException", e);
            } catch (InvocationTargetException e) {
                LogManager.getInstance().logWithError(3, TAG, "isNotificationEnabled:InvocationTargetException", e);
            } catch (IllegalAccessException e) {
                LogManager.getInstance().logWithError(3, TAG, "isNotificationEnabled:IllegalAccessException", e);
            }
            // Any reflection failure ends here, so "unknown" is reported the same as disabled.
            return false;
        }
    }

    private void logInfo(String log) {
        LogManager.getInstance().logEntry(3, -1, TAG, log);
    }

    private void logError(String log, Exception e) {
        LogManager.getInstance().logWithCodeError(1, -1, TAG, log, e);
    }
}
