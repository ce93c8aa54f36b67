/*
 * Keeps one shared holder of background Handlers, each bound to its own HandlerThread that is
 * named, started and wrapped the first time its getter runs; later calls to that getter return the
 * same Handler, so work posted from anywhere lands on the same looper in order. getInstance
 * creates the holder on demand. release quits the loopers of the handlers that releaseAllHandlers
 * lists and drops the holder, so the next getInstance starts from an empty holder whose getters
 * create new threads. quitXmppHandler stops and clears one thread without touching the others.
 */
package com.ba.mobile.android.primo;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.ba.mobile.android.primo.account.LogManager;

/**
 * 
 * ThreadManager class creates a handler for each non UI thread in the application.
 * 
 */
public class ThreadManager {
    /**
     * Null until the first getInstance call, and set back to null by release.
     */
    private static ThreadManager instance = null;
    /**
     * Each handler field stays null until its getter creates the thread, and is set back to null
     * when its looper is quit.
     */
    private Handler serviceHandler = null;
    private Handler presenceHandler = null;
    private Handler imHandler = null;
    private Handler dialManagerHandler = null;
    private Handler phoneBookHandler = null;
    private Handler contactManagerHandler = null;
    private Handler xmppHandler = null;
    private Handler ppsManagerHandler = null;
    private Handler ppsWsHandler = null;
    private Handler logHandler = null;
    private Handler recentManagerHandler = null;
    private Handler taskManagerHandler = null;
    private Handler imReadHandler = null;
    private Handler linphoneHandler = null;
    private Handler statisticsHandler = null;


    private ThreadManager() {
        super();
    }

    /**
     * Synchronized so that two threads calling this at the same moment cannot each construct a
     * holder and keep different handler sets.
     */
    public static synchronized ThreadManager getInstance() {
        if (instance == null) {
            instance = new ThreadManager();

        }

        return instance;
    }

    /**
     * The finally block clears the instance even if quitting a looper throws, so a later
     * getInstance still builds a new holder.
     */
    public static void release() {
        try {
            releaseAllHandlers();
        }
        finally {
            instance = null;
        }
    }

    /**
     * Quits the looper of each listed handler that is non-null, which ends that HandlerThread, and
     * clears the field so its getter would create a new thread. Does nothing when no holder
     * exists.
     */
    private static void releaseAllHandlers() {

        if (instance != null) {


            if (instance.presenceHandler != null) {
                instance.presenceHandler.getLooper().quit();
                instance.presenceHandler = null;
            }

            if (instance.serviceHandler != null) {
                instance.serviceHandler.getLooper().quit();
                instance.serviceHandler = null;
            }

            if (instance.imHandler != null) {
                instance.imHandler.getLooper().quit();
                instance.imHandler = null;
            }

            if (instance.dialManagerHandler != null) {
                instance.dialManagerHandler.getLooper().quit();
                instance.dialManagerHandler = null;
            }

            if (instance.phoneBookHandler != null) {
                instance.phoneBookHandler.getLooper().quit();
                instance.phoneBookHandler = null;
            }

            if (instance.contactManagerHandler != null) {
                instance.contactManagerHandler.getLooper().quit();
                instance.contactManagerHandler = null;
            }

            if (instance.xmppHandler != null) {
                instance.xmppHandler.getLooper().quit();
                instance.xmppHandler = null;
            }

            if (instance.ppsManagerHandler != null) {
                instance.ppsManagerHandler.getLooper().quit();
                instance.ppsManagerHandler = null;
            }

            if (instance.ppsWsHandler != null) {
                instance.ppsWsHandler.getLooper().quit();
                instance.ppsWsHandler = null;
            }

            if (instance.logHandler != null) {
                instance.logHandler.getLooper().quit();
                instance.logHandler = null;
            }

            if (instance.recentManagerHandler != null) {
                instance.recentManagerHandler.getLooper().quit();
                instance.recentManagerHandler = null;
            }

            if (instance.taskManagerHandler != null) {
                instance.taskManagerHandler.getLooper().quit();
                instance.taskManagerHandler = null;
            }

            if (instance.imReadHandler != null) {
                instance.imReadHandler.getLooper().quit();
                instance.imReadHandler = null;
            }

            if (instance.linphoneHandler != null) {
                instance.linphoneHandler.getLooper().quit();
                instance.linphoneHandler = null;
            }
        }
    }

    /**
     * The first call starts a thread named "primo-presence" and builds a Handler on its looper;
     * HandlerThread.getLooper waits until the started thread has prepared its looper, so the
     * Handler is never built on a null looper.
     */
    public Handler getPresenceHandler() {
        if (this.presenceHandler == null) {
            HandlerThread thread = new HandlerThread("primo-presence");
            thread.start();
            this.presenceHandler = new Handler(thread.getLooper());

        }
        return this.presenceHandler;
    }

    public Handler getServiceHandler() {

        if (this.serviceHandler == null) {
            // This thread and the statistics thread run at background priority, while the other
            // getters use HandlerThread's default. PrimoService takes this handler's looper and
            // builds its own ServiceHandler on it.
            HandlerThread thread = new HandlerThread("primo-service", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            this.serviceHandler = new Handler(thread.getLooper());

        }
        return this.serviceHandler;
    }

    public Handler getImHandler() {

        if (this.imHandler == null) {
            HandlerThread thread = new HandlerThread("primo-im");
            thread.start();
            this.imHandler = new Handler(thread.getLooper());

        }
        return this.imHandler;
    }

    public Handler getDialManagerHandler() {
        if (this.dialManagerHandler == null) {
            HandlerThread thread = new HandlerThread("primo-dial-manager");
            thread.start();
            this.dialManagerHandler = new Handler(thread.getLooper());

        }
        return this.dialManagerHandler;
    }

    public Handler getPhoneBookHandler() {
        if (this.phoneBookHandler == null) {
            HandlerThread thread = new HandlerThread("primo-phoneBookLoader");
            thread.start();
            this.phoneBookHandler = new Handler(thread.getLooper());

        }
        return this.phoneBookHandler;
    }

    public Handler getContactManagerHandler() {
        if (this.contactManagerHandler == null) {
            HandlerThread thread = new HandlerThread("primo-all-contact-manager");
            thread.start();
            this.contactManagerHandler = new Handler(thread.getLooper());

        }
        return this.contactManagerHandler;
    }

    public Handler getXmppHandler() {
        if (this.xmppHandler == null) {
            HandlerThread thread = new HandlerThread("primo-xmpp-smack");
            thread.start();
            this.xmppHandler = new Handler(thread.getLooper());

        }
        return this.xmppHandler;
    }

    /**
     * Quits the looper if one exists and swallows any exception from that. The finally block
     * clears the field in every case, so the next getXmppHandler call starts a new
     * "primo-xmpp-smack" thread.
     */
    public void quitXmppHandler() {
        try {
            if (this.xmppHandler != null) this.xmppHandler.getLooper().quit();
        }
        catch (Exception e) {

        }
        finally {
            this.xmppHandler = null;
        }
    }

    public Handler getPpsManagerHandler() {
        if (this.ppsManagerHandler == null) {
            HandlerThread thread = new HandlerThread("primo-pps-manager");
            thread.start();
            this.ppsManagerHandler = new Handler(thread.getLooper());

        }
        return this.ppsManagerHandler;
    }

    public Handler getPpsWsHandler() {
        if (this.ppsWsHandler == null) {
            HandlerThread thread = new HandlerThread("primo-pps-ws");
            thread.start();
            this.ppsWsHandler = new Handler(thread.getLooper());

        }
        return this.ppsWsHandler;
    }

    public Handler getLogHandler() {
        if (this.logHandler == null) {
            HandlerThread thread = new HandlerThread("primo-log");
            thread.start();
            this.logHandler = new Handler(thread.getLooper());

        }
        return this.logHandler;
    }

    public Handler getRecentManagerHandler() {
        if (this.recentManagerHandler == null) {
            HandlerThread thread = new HandlerThread("primo-recent-manager");
            thread.start();
            this.recentManagerHandler = new Handler(thread.getLooper());

        }
        return this.recentManagerHandler;
    }

    public Handler getTaskManagerHandler() {
        if (this.taskManagerHandler == null) {
            HandlerThread thread = new HandlerThread("primo-task-manager");
            thread.start();
            this.taskManagerHandler = new Handler(thread.getLooper());

        }
        return this.taskManagerHandler;
    }

    public Handler getImReadHandler() {

        if (this.imReadHandler == null) {
            HandlerThread thread = new HandlerThread("primo-im-read");
            thread.start();
            this.imReadHandler = new Handler(thread.getLooper());

        }
        return this.imReadHandler;
    }
    
    public Handler getLinphoneHandler() {

        if (this.linphoneHandler == null) {
            HandlerThread thread = new HandlerThread("primo-linphone");
            thread.start();
            this.linphoneHandler = new Handler(thread.getLooper());

        }
        // Runs on every call, including calls that return the cached handler.
        this.logHandlerInfo(this.linphoneHandler);
        return this.linphoneHandler;
    }
    
    public Handler getStatisticsHandler() {

        if (this.statisticsHandler == null) {
            HandlerThread thread = new HandlerThread("primo-statistics", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            this.statisticsHandler = new Handler(thread.getLooper());

        }
        return this.statisticsHandler;
    }

    /**
     * The inner check compares the main looper with the calling thread's looper and, when they
     * match, logs the action name under the caller's tag.
     */
    public void warnIfOnMainThread(String action_name, String tag) {
        // Only active in debug builds
        if ("release".equals("debug")) {

            if (Looper.getMainLooper() == Looper.myLooper()) {

                logError(action_name + " running on main thread", null, tag);
            }
        }
    }

    /**
     * Sends the message and optional exception to LogManager with fixed codes 1 and -1.
     */
    private void logError(String message, Exception error, String tag) {
        LogManager.getInstance().logWithCodeError(1, -1, tag, message, error);
    }

    /**
     * The inner block reads caller names from fixed stack depths, so the names it logs depend on
     * this method being reached from a getter such as getLinphoneHandler; it then logs the
     * handler, its looper and the looper's thread.
     */
    public void logHandlerInfo(Handler handler) {
        // Only active in debug builds
        if ("release".equals("debug")) {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            logThread((trace[4].getMethodName() + " : " + trace[3].getMethodName()));
            logThread(handler.toString() + " - " + handler.getLooper().toString() + " - " + handler.getLooper().getThread().toString());
        }
    }

    /**
     * All thread notes are logged under the "PrimoThread" tag with codes 3 and -1.
     */
    private void logThread(final String name) {
        LogManager.getInstance().logEntry(3, -1, "PrimoThread", name);
    }

}
