/*
 * Tracks and publishes the user's own XMPP presence and draws contacts' presence in views. The
 * chosen status and note live in UserPreferences, and sending goes through sendPresence, which
 * builds a Smack Presence and hands it to SmackConnection. Most public entry points first post
 * their work to ThreadManager's presence handler, so reads and changes of the shared state run in
 * order on that one thread. Idle detection uses three parts: a three-minute away timer, an
 * interaction checker that polls every minute, and markInteraction, which turns the shared
 * systemAway flag back off when the user acts. Incoming roster presences are filtered by priority,
 * stored on the device contact and announced by local broadcast, while presences from the user's
 * other resources can replace the saved status.
 */
package com.ba.mobile.android.primo.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.api.push.DeviceInfo;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.messaging.xmpp.RosterCallback;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.messaging.xmpp.handler.XmppMessageHandler;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.ImageLoader;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.primo.mobile.android.app.R;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jxmpp.util.XmppStringUtils;

/**
 * Process-wide singleton whose constructor keeps only the application context, so no Activity is
 * held. Fields that are read both from the presence handler thread and from callers' threads are
 * volatile.
 */
public class SipPresenceManager {

    private static final String TAG = "t";
    /**
     * Set through setResumePending; onUserActive acts only while this is true and then clears it.
     */
    private volatile boolean resumePending = false;
    /**
     * The pending away task from scheduleAwayTimer, kept so that a new schedule or onUserActive
     * can remove it from the presence handler before it fires.
     */
    private Runnable awayRunnable = null;
    /**
     * Compared by InteractionChecker against SystemClock.elapsedRealtime(), so markInteraction and
     * setLastInteraction must receive values from that clock, not wall-clock time.
     */
    private volatile long lastInteraction = 0;
    /**
     * True while the automatic away status is in effect. It is written at the end of the
     * setSystemAway task, and also directly by the away timer and by onUserActive.
     */
    private volatile boolean systemAway = false;
    /**
     * Set by the first positive-priority presence or by the fallback send in
     * updateUserSipPresence, so that fallback runs at most once.
     */
    private boolean presenceInitialized = false;
    private Context context;
    private InteractionChecker interactionChecker;

    private static SipPresenceManager instance;

    /**
     * Creates the instance lazily; synchronized so threads that call at the same moment share one
     * instance.
     */
    public static synchronized SipPresenceManager getInstance(){
        if(instance== null){
            instance = new SipPresenceManager();
        }

        return instance;
    }

    private SipPresenceManager() {
        context = PrimoApplication.getInstance().getApplicationContext();
    }

    /**
     * This getter and the four below load a status drawable from the app resources on each call;
     * showPresenceIcon chooses among them.
     */
    public Drawable getOnlineDrawable() {
        return ContextCompat.getDrawable(context, R.drawable.img_contact_online_status_circle);
    }

    public Drawable getOfflineDrawable() {
        return ContextCompat.getDrawable(context, R.drawable.img_contact_offline_status_circle);
    }

    public Drawable getAwayDrawable() {
        return ContextCompat.getDrawable(context, R.drawable.img_contact_away_status_circle);
    }

    public Drawable getBusyDrawable() {
        return ContextCompat.getDrawable(context, R.drawable.img_contact_busy_status_circle);
    }

    public Drawable getInvisibleDrawable() {
        return ContextCompat.getDrawable(context, R.drawable.img_contact_invisible_status_circle);
    }

    /**
     * Republishes the saved status at priority 0 without saving it.
     */
    public void resendPresence() {
        sendPresence(UserPreferences.getInstance().getSipPresenceStatus(), null, false, 0);
    }

    /**
     * The stanza is posted a second time by sendPresenceStanza, so when save is true the
     * preferences are written before the stanza actually goes out. The note only reaches
     * saveSipPresence and is never put in the stanza.
     */
    public void sendPresence(final String status, final String note, final boolean save, final int priority) {
        ThreadManager.getInstance().getPresenceHandler().post(new Runnable() {
            @Override
            public void run() {
                sendPresenceStanza(status, priority);
                if (save) {
                    saveSipPresence(status, note);
                }
            }
        });
    }

    private void sendPresenceStanza(final String status, final int priority) {
        // Posting again puts the send after whatever task is running on the handler right now,
        // including the caller's own save step.
        ThreadManager.getInstance().getPresenceHandler().post(new Runnable() {
            @Override
            public void run() {
                SmackConnection smackConnection = SmackConnection.getInstance();
                smackConnection.sendStanza(buildPresence(status, priority));
            }
        });
    }

    /**
     * Turns a known status string into an available presence that carries the string as its status
     * text; only offline becomes type unavailable. An unknown string gives a bare available
     * presence with no status text. Example: busy with priority 4 gives type available, status
     * busy, priority 4.
     */
    private Presence buildPresence(String status, int priority) {
        Presence presence = new Presence(Presence.Type.available);
        presence.setPriority(priority);
        switch (status) {
            case "unknown":
            case "online":
            case "system_away":
            case "away":
            case "on-the-phone":
            case "busy":
            case "invisible":
                presence.setStatus(status);
                break;
            case "offline":
                presence.setType(Presence.Type.unavailable);
                presence.setStatus(status);
                break;
            default:
                break;
        }

        return presence;
    }

    /**
     * Announces on-the-phone at priority 4 unless the saved status is invisible, so an invisible
     * user stays hidden during calls. The saved status is not touched, so sendCurrentSipPresence
     * can restore it later.
     */
    public void sendOnThePhonePresence() {
        ThreadManager.getInstance().getPresenceHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isInvisible()) {
                    sendPresence("on-the-phone", null, false, 4);
                }
            }
        });

    }

    /**
     * Re-sends the saved status and note at priority 4 without saving; sendPresenceIfNeeded uses
     * this to restore the user's chosen status.
     */
    public void sendCurrentSipPresence() {
        ThreadManager.getInstance().getPresenceHandler().post(new Runnable() {
            @Override
            public void run() {
                UserPreferences userPreferences = UserPreferences.getInstance();

                String status = userPreferences.getSipPresenceStatus();
                String note = userPreferences.getSipPresenceNote();
                logInfo("sendSipPresenceCurrent:" + status);
                sendPresence(status, note, false, 4);
            }
        });
    }

    /**
     * For a status the user picks: sends it at priority 4, saves it with the existing note, then
     * sends the onMySipPresenceChange broadcast. The broadcast goes out as soon as sendPresence
     * has queued its work, before that work runs.
     */
    public void setPresenceStatus(final String status) {
        ThreadManager.getInstance().getPresenceHandler().post(new Runnable() {
            @Override
            public void run() {
                UserPreferences userPreferences = UserPreferences.getInstance();
                final String note = userPreferences.getSipPresenceNote();
                sendPresence(status, note, true, 4);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onMySipPresenceChange"));
            }
        });
    }

    /**
     * Keeps the saved status and sends it again with the new note, saving both. Unlike
     * setPresenceStatus, no broadcast is sent.
     */
    public void setPresenceNote(final String note) {
        ThreadManager.getInstance().getPresenceHandler().post(new Runnable() {
            @Override
            public void run() {
                final UserPreferences userPreferences = UserPreferences.getInstance();
                final String status = userPreferences.getSipPresenceStatus();
                sendPresence(status, note, true, 4);
            }
        });
    }

    /**
     * A null argument leaves that stored value unchanged. The note is stored lower-cased but
     * compared in the case it was given, so note Hi over a stored hi returns true although the
     * stored value stays hi. Otherwise returns true when either non-null argument differs from
     * what was stored.
     */
    public boolean saveSipPresence(String status, String note) {
        logDebug("saveSipPresence status" + status + " note" + note);
        UserPreferences prefs = UserPreferences.getInstance();
        String currentStatus = prefs.getSipPresenceStatus();
        String currentNote = prefs.getSipPresenceNote();
        if (status != null) {
            prefs.setSipPresenceStatus(status);
        }
        if (note != null) {
            prefs.setSipPresenceNote(note.toLowerCase());
        }

        return  ( status != null && !status.equals(currentStatus)) || ( note != null && !note.equals(currentNote));
    }

    /**
     * Works out the icon on the presence handler thread, then passes it to ImageLoader for the
     * view. It starts from the offline icon, which stays when the contact, device contact or
     * presence is missing, when the network is down, or when an exception is thrown.
     */
    public synchronized void showPresenceIcon(final Contact contact, final ImageView imageView) {

        ThreadManager.getInstance().getPresenceHandler().post(new Runnable() {
            @Override
            public void run() {
                Drawable statusDrawable = null;

                try {
                    statusDrawable = getOfflineDrawable();

                    if (contact != null) {
                        com.ba.mobile.android.primo.contacts.Contact contactToUpdate = contact.getDeviceContact();
                        if (contactToUpdate != null) {
                            Presence presence = contactToUpdate.getPresence();

                            if (presence != null && NetworkUtils.isNetworkConnected()) {

                                Presence.Type type = presence.getType();
                                String msg = presence.getStatus();

                                if (type != null) {
                                    switch (type) {
                                        case available:
                                            if (msg != null) {
                                                // The status text written by this class's
                                                // buildPresence wins over the XMPP mode. Unknown
                                                // shows as online and invisible as offline, so an
                                                // invisible user looks offline to others.
                                                switch (msg) {

                                                    case "unknown":
                                                        statusDrawable = getOnlineDrawable();
                                                        break;
                                                    case "online":
                                                        statusDrawable = getOnlineDrawable();
                                                        break;
                                                    case "away":
                                                    case "system_away":
                                                        statusDrawable = getAwayDrawable();
                                                        break;
                                                    case "busy":
                                                    case "on-the-phone":
                                                        statusDrawable = getBusyDrawable();
                                                        break;
                                                    case "invisible":
                                                    case "offline":
                                                        statusDrawable = getOfflineDrawable();
                                                        break;
                                                    default:
                                                        statusDrawable = getOfflineDrawable();
                                                        break;
                                                }
                                            } else {
                                                // With no status text it falls back to the standard
                                                // XMPP show mode; xa is drawn with the invisible
                                                // icon.
                                                switch (presence.getMode()) {
                                                    case available:
                                                        statusDrawable = getOnlineDrawable();
                                                        break;
                                                    case chat:
                                                        statusDrawable = getOnlineDrawable();
                                                        break;
                                                    case away:
                                                        statusDrawable = getAwayDrawable();
                                                        break;
                                                    case xa:
                                                        statusDrawable = getInvisibleDrawable();
                                                        break;
                                                    case dnd:
                                                        statusDrawable = getBusyDrawable();
                                                        break;
                                                }
                                            }
                                            break;
                                        // Each of these non-available types shows as offline.
                                        case subscribe:
                                        case subscribed:
                                        case unsubscribe:
                                        case unsubscribed:
                                        case error:
                                        case probe:
                                        case unavailable:
                                            statusDrawable = getOfflineDrawable();
                                            break;
                                    }
                                }
                                else {
                                    statusDrawable = getOfflineDrawable();
                                }
                            }
                        }
                    }

                }
                catch (Exception e) {
                    logError("getSipPresenceDrawable", e);
                }

                ImageLoader.getInstance().setBackgroundDrawable(statusDrawable, imageView);
            }
        });
    }

    /**
     * Hides the label when the contact or its username is missing, or when the presence type is
     * available. Otherwise it asks for the contact's XMPP Last Activity. With no answer or an idle
     * time of zero, the label is left as it was.
     */
    public synchronized void showLastSeenText(final com.ba.mobile.android.primo.contacts.Contact contact, final TextView textView) {
        ThreadManager.getInstance().getPresenceHandler().post(new Runnable() {
            @Override
            public void run() {
                if (contact == null || contact.getUserName() == null) {
                    ImageLoader.getInstance().setTextAndVisibility(View.INVISIBLE, null, textView);
                    return;
                }

                if (contact.getPresence() != null && contact.getPresence().getType() != null &&  contact.getPresence().getType().equals(Presence.Type.available)) {
                    ImageLoader.getInstance().setTextAndVisibility(View.INVISIBLE, null, textView);
                    return;
                } else {
                    LastActivity activity = null;
                    activity = SmackConnection.getInstance().getLastActivity(XmppMessageHandler.getInstance().getJIDForPrimoUsername(contact.getUserName()));

                    if (activity != null && activity.getIdleTime() > 0) {
                        // Idle time comes in seconds and is turned into milliseconds. Example: an
                        // idle time of 120 gives 120000 ms, so the label shows the localized
                        // prefix followed by a relative span such as 2 minutes ago.
                        long value = activity.getIdleTime() * 1000;
                        final String lastSeenText = PrimoApplication.getInstance().getString(R.string.last_time_seen_txt) + " " +DateUtils.getRelativeTimeSpanString(System.currentTimeMillis() - value);
                        ImageLoader.getInstance().setTextAndVisibility(View.VISIBLE, lastSeenText, textView);
                    }
                }
            }
        });

    }

    /**
     * Offline when the device has no network, when the contact, device contact or presence is
     * missing, or when the presence is not available.
     */
    public boolean isUserOffline(Contact contact) {
        logDebug("isUserOffline");
        boolean isOffline = !NetworkUtils.isNetworkConnected() || contact == null || contact.getDeviceContact() == null || contact.getDeviceContact().getPresence() == null || !contact.getDeviceContact().getPresence().isAvailable();

        return isOffline;
    }

    public String getSipStatus() {
        return UserPreferences.getInstance().getSipPresenceStatus();
    }

    public String getSipNote() {
        return UserPreferences.getInstance().getSipPresenceNote();
    }

    /**
     * Any interaction clears system away, which also restarts the interaction checker through
     * setSystemAway(false). The timestamp must come from SystemClock.elapsedRealtime() for
     * InteractionChecker's comparison to work.
     */
    public void markInteraction(long timestamp) {
        if (systemAway) {
            SipPresenceManager.getInstance().setSystemAway(false);
        }
        lastInteraction = timestamp;
    }

    /**
     * With true it announces system_away with the saved note at priority 4 unless the user is
     * invisible, without saving, so the chosen status is kept; then it refreshes cached contact
     * presence. With false it re-sends the saved status and restarts the interaction checker. The
     * flag is written last, inside the task, so isSystemAway returns the old value until this task
     * has run.
     */
    public synchronized void setSystemAway(final boolean systemAway1) {
        ThreadManager.getInstance().getPresenceHandler().post(new Runnable() {
            @Override
            public void run() {
                if (systemAway1) {
                    String note = SipPresenceManager.getInstance().getSipNote();

                    if (!isInvisible()) {
                        sendPresence("system_away", note, false, 4);
                        logInfo("set Presence status to SYSTEM_AWAY");
                    }
                    else {
                        logInfo("set Presence status to SYSTEM_AWAY - NOT BECAUSE WE ARE INVISIBLE");
                    }


                    ContactCache.getInstance().refreshPresence();
                }
                else {
                    // force is needed because systemAway still holds its old value at this point.
                    sendPresenceIfNeeded(true);
                    logInfo("set Presence status to user define Status");
                    startInteractionChecker();
                }
                SipPresenceManager.this.systemAway = systemAway1;
            }
        });
    }

    public boolean isSystemAway() {
        return systemAway;
    }

    /**
     * Stores the presence on the device contact. Does nothing when either argument or the device
     * contact is null.
     */
    public synchronized void applyPresence(Contact contact, Presence presence) {
        if (presence == null || contact == null) {
            return;
        }

        com.ba.mobile.android.primo.contacts.Contact contactToUpdate = contact.getDeviceContact();

        if (contactToUpdate != null) {
            contactToUpdate.setPresence(presence);
        }

    }
    /**
     * Adds the user's JID to the roster under the given name. A second task, queued 3000 ms out,
     * fetches the roster, copies the contact's current presence onto the cached contact and
     * broadcasts onSipNotifyReceived with the username. That second task is queued even when the
     * username is empty.
     */
    public void addUserToRoster(final String username, final String name){
        ThreadManager.getInstance().getPresenceHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (username != null && !username.isEmpty()) {
                    String jidForPrimoUsername = XmppMessageHandler.getInstance().getJIDForPrimoUsername(username);
                    SmackConnection.getInstance().sendEntityToRoster(jidForPrimoUsername, name, true);
                } else {
                    logError("addUserForSubscribeToFirstPlace: username is NULL", null);
                }
            }
        });
        ThreadManager.getInstance().getPresenceHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                SmackConnection.getInstance().getRoster(new RosterCallback() {
                    @Override
                    public void onRoster(Roster roster) {
                        if (roster != null) {
                            Contact contact = ContactCache.getInstance().getItemByKey(username);
                            // This JID is built from the cached contact's device id, not from the
                            // username used for the add.
                            String jid = XmppMessageHandler.getInstance().getJIDForPrimoUsername(contact.getDeviceId());
                            if (jid != null){
                                Presence presence = roster.getPresence(jid);

                                SipPresenceManager.getInstance().applyPresence(contact, presence);
                                Intent intentNotify = new Intent().setAction("com.primo.mobile.android.app.onSipNotifyReceived");
                                intentNotify.putExtra("com.primo.mobile.android.app.sipNotifyUser", username);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intentNotify);
                            }
                        }
                    }
                });
            }
        }, 3000);

    }
    /**
     * Checks the username before posting, so an empty name only logs an error and queues nothing.
     * It then passes false and no name to sendEntityToRoster.
     */
    public void removeUserFromRoster(final String username){
        if (username != null && !username.isEmpty())
        {
            ThreadManager.getInstance().getPresenceHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    logDebug("removeUserForSubscribeToFirstPlace");
                    String jidForPrimoUsername = XmppMessageHandler.getInstance().getJIDForPrimoUsername(username);
                    SmackConnection.getInstance().sendEntityToRoster(jidForPrimoUsername, null, false);
                }
            });
        }
        else {
            logError("removeUserForSubscribeToFirstPlace: username is NULL", null);
        }
    }


    /**
     * Filters with isPresenceRelevant. For a user found in ContactCache it stores the presence and
     * broadcasts onSipNotifyReceived with the username; users not in the cache are dropped.
     */
    public void onRosterPresence(final Presence presence, final String username){
        ThreadManager.getInstance().getPresenceHandler().post(new Runnable(){
            @Override
            public void run()
            {
                if (isPresenceRelevant(presence)) {
                    Contact contact;
                    contact = ContactCache.getInstance().findItem(username);
                    if (contact != null)
                    {
                        applyPresence(contact, presence);
                        Intent intentNotify = new Intent().setAction("com.primo.mobile.android.app.onSipNotifyReceived");
                        intentNotify.putExtra("com.primo.mobile.android.app.sipNotifyUser", username);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentNotify);
                    }
                }
            }
        });
    }

    /**
     * Accepts any positive priority, such as the priority 4 presences this class sends. At
     * priority Integer.MIN_VALUE only available and unavailable types pass; every other zero or
     * negative priority is rejected. Example: an available presence with priority 0 returns false.
     */
    private boolean isPresenceRelevant(Presence presence)
    {
        if (presence != null) {
            if (presence.getPriority() > 0 )
            {
                return true;
            }
            else {
                if (presence.getPriority() == Integer.MIN_VALUE)
                {
                    if (Presence.Type.available.equals(presence.getType()) || Presence.Type.unavailable.equals(presence.getType()))
                    {
                      return true;
                    }
                }
            }
        }

        return false;
    }

    public void sendPresenceIfNeeded(boolean force) {
        // Nothing is sent while a call is active. Passing force sends even when system away
        // is set.
        if (!PrimoApplication.getInstance().isCallActive() && (!isSystemAway() || force)) {
            sendCurrentSipPresence();
        }
    }

    /**
     * Presences whose JID resource equals this device's Android id, or that arrive while that id
     * is null, are ignored. For a positive priority from another resource: a null status, the
     * status already saved, or on-the-phone is ignored; system_away makes this device re-send its
     * own status unless it is itself system away; offline re-applies the current away flag; any
     * other status is saved and onMySipPresenceChange is broadcast.
     */
    public void updateUserSipPresence(Presence presence) {
        boolean isUpdateNeeded = false;

        if (presence != null && presence.getPriority() > 0) {
            // Set before the early returns below, so even an ignored positive-priority presence
            // counts as initialization.
            presenceInitialized = true;
            logInfo("updateUserSipPresence: was = "  +UserPreferences.getInstance().getSipPresenceStatus() + " , "+ presence.toString());

            String from = presence.getFrom();

            String resource = XmppStringUtils.parseResource(from);
            isUpdateNeeded = true;
            String androidId = DeviceInfo.getAndroidId();
            if (androidId == null || androidId.equals(resource)) {
                return;
            }
            String status = presence.getStatus();

            if (status == null) {
                return;
            }

            else if (status.equals(UserPreferences.getInstance().getSipPresenceStatus())) {
                return;
            }
            else if (status.equals("on-the-phone")) {
                return;
            }
            else if (status.equals("system_away")){
                if (!isSystemAway() ) {
                    logInfo("updateUserSipPresence: send presence because we got away ");
                    sendPresenceIfNeeded(true);
                }
                return;

            }
            else if (status.equals("offline")){
                logInfo("updateUserSipPresence: send presence because we got offline ");
                // Passing the current flag re-applies it: when away it announces system_away
                // again, otherwise it re-sends the saved status and restarts the interaction
                // checker.
                setSystemAway(systemAway);
                return;
            } else {
                logInfo("updateUserSipPresence : saveSipPresence = " + status);
                saveSipPresence(status, UserPreferences.getInstance().getSipPresenceNote());
            }
            // Reached only by the branch that saved the new status, since every other branch
            // returns first.
            if (isUpdateNeeded)
            {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onMySipPresenceChange"));
            }

        }  else if (presence != null && presence.getPriority() == Integer.MIN_VALUE) {
            String from = presence.getFrom();

            String resource = XmppStringUtils.parseResource(from);

            String androidId = DeviceInfo.getAndroidId();
            if (androidId == null || androidId.equals(resource)) {
                return;
            }

            sendPresenceIfNeeded(true);

        } else if (!presenceInitialized) {
            sendPresenceIfNeeded(true);

            presenceInitialized = true;
        }
    }

    public long getLastInteraction() {
        return lastInteraction;
    }

    public void setLastInteraction(long lastInteraction) {
        this.lastInteraction = lastInteraction;
    }

    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    /**
     * Acts only when logged in with a resume flagged: it cancels any pending away timer and, if
     * system away, queues the switch back. systemAway is cleared at once so later checks see the
     * new value before the queued setSystemAway task writes it again.
     */
    public synchronized void onUserActive() {
        ThreadManager.getInstance().getPresenceHandler().post(new Runnable() {
            @Override
            public void run() {

                if (AccountManager2.getInstance().isLoggedIn()) {
                    if (resumePending) {
                        if (awayRunnable != null) {
                            ThreadManager.getInstance().getPresenceHandler().removeCallbacks(awayRunnable);
                        }

                        if (systemAway) {
                            setSystemAway(false);
                            systemAway = false;
                        }

                        resumePending = false;
                    }
                }
            }
        });
    }

    /**
     * Replaces any pending away timer with one that fires after 3 × 60 × 1000 = 180000 ms and
     * switches to system away if not already away. The old timer is removed first, so only one
     * stays pending.
     */
    public synchronized void scheduleAwayTimer() {
        ThreadManager.getInstance().getPresenceHandler().post(new Runnable() {
            @Override
            public void run() {
                if (AccountManager2.getInstance().isLoggedIn()) {
                    if (awayRunnable != null) {
                        ThreadManager.getInstance().getPresenceHandler().removeCallbacks(awayRunnable);
                    }

                    awayRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (!systemAway) {
                                setSystemAway(true);
                                systemAway = true;
                            }
                        }
                    };

                    ThreadManager.getInstance().getPresenceHandler().postDelayed(awayRunnable, 3 * 60 * 1000);
                }
            }
        });
    }

    /**
     * Only in the foreground, with a live activity and a logged-in account. After 5000 ms it
     * re-applies the systemAway flag as read at that time, republishing either system_away or the
     * saved status.
     */
    public void scheduleStatusRefresh(boolean foreground) {
        if (foreground && PrimoApplication.getInstance().isActivityAlive()) {
            if (AccountManager2.getInstance().isLoggedIn()) {
                ThreadManager.getInstance().getPresenceHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setSystemAway(systemAway);
                    }
                }, 5000);
            }
        }
    }

    /**
     * Compares the saved status with invisible, ignoring case.
     */
    private boolean isInvisible() {
        String status = getSipStatus();

        return status.equalsIgnoreCase("invisible");
    }

    /**
     * Only drops the reference. A checker already queued on the handler is not removed, and the
     * next startInteractionChecker creates a new one.
     */
    public void resetInteractionChecker()
    {
        interactionChecker = null;
    }

    /**
     * Keeps reusing one checker instance so removeCallbacks can cancel its earlier posting before
     * it is queued again 6000 ms out, leaving that instance queued at most once.
     */
    private void startInteractionChecker() {
        if (AccountManager2.getInstance().isLoggedIn()) {
            if (interactionChecker == null) {
                interactionChecker = new InteractionChecker();
                interactionChecker.owner = this;
            }
            ThreadManager.getInstance().getPresenceHandler().removeCallbacks(interactionChecker);
            ThreadManager.getInstance().getPresenceHandler().postDelayed(interactionChecker, 6000L);
        }
    }

    /**
     * First runs 6 s after start, then queues itself every 60000 ms until system away is set;
     * setSystemAway(false) starts it again.
     */
    private class InteractionChecker implements Runnable {
        SipPresenceManager owner;

        @Override
        public void run() {
            if (AccountManager2.getInstance().isLoggedIn()) {
                long now = SystemClock.elapsedRealtime();
                boolean isConnected = NetworkUtils.isNetworkConnected();
                // 185000 ms is 3 min 5 s without interaction. The away state is only entered while
                // no call is active and the network is up, because an app in a call or
                // offline has no reason to announce away.
                if (!PrimoApplication.getInstance().isCallActive() && isConnected && !owner.systemAway && now - owner.lastInteraction > 185000L) {
                    owner.setSystemAway(true);
                    owner.logInfo("checkUserInteraction: SEND AWAY STATUS");
                }
                // Right after owner.setSystemAway(true) the flag is still false, because that call
                // only queues the change, so one more poll is queued. That poll sees the flag set
                // and stops.
                if (!owner.systemAway) {
                    ThreadManager.getInstance().getPresenceHandler().postDelayed(this, 60000L);
                }
            }
        }
    }

    /**
     * Reports through logError only when the build check matches and the call runs on the main
     * looper.
     */
    private void logDebug(String text ){
        // debug builds only: report calls made on the main thread
        if("release".equals("debug") && Looper.getMainLooper() == Looper.myLooper()){
            logError(text + " running on main thread", null);
        }
    }

    /**
     * Both log helpers forward to LogManager under this class's tag.
     */
    private void logInfo(String text){
        LogManager.getInstance().logEntry(3, -1, TAG, text);
    }

    private void logError(String description, Exception error){
        LogManager.getInstance().logWithCodeError(1, -1, TAG, description, error);
    }

}
