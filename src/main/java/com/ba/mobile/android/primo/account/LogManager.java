/*
 * Shared, lazily created logger that builds message text, writes level-1 entries to Logcat and,
 * when remote logging is on, sends entries as LogEvent requests through PpsWebSocketManager2. Each
 * log method only posts a Runnable to the log handler from ThreadManager, so callers return at
 * once and the work runs on that handler's thread. enable and disable set the enabled flag and the
 * level threshold that every posted entry checks. It also holds the paths of the HTML log files in
 * the log directory, can share them through a chooser, and builds a header with user and device
 * details.
 */
package com.ba.mobile.android.primo.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.api.pps.payload.LogEvent;
import com.ba.mobile.android.primo.api.push.DeviceInfo;
import com.ba.mobile.android.primo.network.PpsWebSocketManager2;
import com.ba.mobile.android.primo.prefs.FileManager;
import com.primo.mobile.android.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogManager
{
    /**
     * Hex RGB strings for the log colors; they are static but filled in by the constructor.
     */
    private static String colorError;
    private static String colorInfo;
    private static String colorDebug;
    private static String colorVerbose;
    private static String colorWarning;
    private static String colorDefault;

    private static LogManager instance;

    /**
     * Absolute paths of the HTML log files, all under FileManager.getLogDirectory; sendLogs
     * attaches them.
     */
    private String logFile;
    private String logCallFile;
    private String logPpsFile;
    private String logXmppFile;
    private String logServiceConnFile;
    private String logRecentFile;
    private String logP2pFile;
    private String logImFile;
    private String logTemplateName = "logtemplate.html";
    private String logTemplateWsName = "logtemplatews.html";

    // entries are sent remotely only when enabled and within the configured level
    private boolean enabled = false;
    /**
     * Highest level sent remotely; an entry goes out when its level is at or below this value.
     * Example: level 2 sends levels 1 and 2 but not the level-3 debug lines.
     */
    private int level = 2;

    private AssetManager assets;

    /**
     * Needs PrimoApplication to be ready, because it reads the app context, the log directory and
     * the color resources.
     */
    private LogManager()
    {
        Context context = PrimoApplication.getInstance().getApplicationContext();
        logFile = FileManager.getLogDirectory(context) + "/log.html";
        logCallFile = FileManager.getLogDirectory(context) + "/logCall.html";
        logPpsFile = FileManager.getLogDirectory(context) + "/logPPS.html";
        logXmppFile = FileManager.getLogDirectory(context) + "/logXMPP.html";
        logServiceConnFile = FileManager.getLogDirectory(context) + "/logServiceConn.html";
        logRecentFile = FileManager.getLogDirectory(context) + "/logRecent.html";
        logP2pFile = FileManager.getLogDirectory(context) + "/logP2P.html";
        logImFile = FileManager.getLogDirectory(context) + "/logIM.html";
        assets = context.getAssets();

        // colors as hex strings without the alpha part
        colorDefault = Integer.toHexString(ContextCompat.getColor(context, R.color.log_color_default)).substring(2);
        // Example: a color int of 0xFF112233 gives "ff112233", and substring(2) keeps "112233".
        colorError = Integer.toHexString(ContextCompat.getColor(context, R.color.log_color_error)).substring(2);
        colorInfo = Integer.toHexString(ContextCompat.getColor(context, R.color.log_color_info)).substring(2);
        colorDebug = Integer.toHexString(ContextCompat.getColor(context, R.color.log_color_debug)).substring(2);
        colorVerbose = Integer.toHexString(ContextCompat.getColor(context, R.color.log_color_verbose)).substring(2);
        colorWarning = Integer.toHexString(ContextCompat.getColor(context, R.color.log_color_warning)).substring(2);
    }

    public static synchronized LogManager getInstance()
    {
        if (null == instance) {
            instance = new LogManager();
        }
        return instance;
    }

    /**
     * Text is msg, followed by "->" and the throwable's message, or its toString when there is no
     * message; a null msg gives empty text even when error is set. The level parameter hides the
     * field, so the threshold test uses LogManager.this.level.
     */
    public void logWithError(final int level, final String tag, final String msg, final Throwable error) {
        ThreadManager.getInstance().getLogHandler().post(new Runnable() {
            @Override
            public void run() {
                String errMes = "";
                if (msg != null) {
                    if (error == null) {
                        errMes = msg;
                    } else if (error.getMessage() != null) {
                        errMes = msg + "->" + error.getMessage();
                    } else if (error.toString() != null) {
                        errMes = msg + "->" + error.toString();
                    }
                }
                switch (level) {
                case 1:
                    Log.e(tag, errMes);
                    break;
                default:
                    break;
                }
                if (enabled && LogManager.this.level >= level) {
                    LogEvent req = new LogEvent(level, -1, new Date().getTime(), tag, errMes);
                    PpsWebSocketManager2.getInstance().sendRequest(req);
                }
            }
        });

    }

    /**
     * Builds the message and checks the level the same way as logWithError; this variant also
     * takes a trace id for the remote event.
     */
    public void logWithCodeError(final int level, final int traceId, final String tag, final String msg, final Throwable error) {
        ThreadManager.getInstance().getLogHandler().post(new Runnable() {
            @Override
            public void run() {
                String errMes = "";
                if (msg != null) {
                    if (error == null) {
                        errMes = msg;
                    } else if (error.getMessage() != null) {
                        errMes = msg + "->" + error.getMessage();
                    } else if (error.toString() != null) {
                        errMes = msg + "->" + error.toString();
                    }
                }

                switch (level) {
                case 1:
                    Log.e(tag, errMes);
                    break;
                default:
                    break;
                }
                if (enabled && LogManager.this.level >= level) {
                    LogEvent req = new LogEvent(level, traceId < 0 ? traceId : -1, new Date().getTime(), tag, errMes);
                    PpsWebSocketManager2.getInstance().sendRequest(req);
                }
            }
        });
    }

    /**
     * Logs a plain message with no throwable; a null msg becomes an empty string.
     */
    public void logEntry(final int level, final int traceId, final String tag, final String msg) {
        ThreadManager.getInstance().getLogHandler().post(new Runnable() {
            @Override
            public void run() {
                String errMes = msg != null ? msg : "";
                switch (level) {
                case 1:
                    Log.e(tag, errMes);
                    break;
                default:
                    break;
                }
                if (enabled && LogManager.this.level >= level) {
                    LogEvent req = new LogEvent(level, traceId < 0 ? traceId : -1, new Date().getTime(), tag, errMes);
                    PpsWebSocketManager2.getInstance().sendRequest(req);
                }
            }
        });
    }

    /**
     * Duplicated from {@link LogManager#logEntry(int, int, String, String)}
     */
    public void logEntryAlt(final int level, final int traceId, final String tag, final String msg) {
        ThreadManager.getInstance().getLogHandler().post(new Runnable() {
            @Override
            public void run() {
                String errMes = msg != null ? msg : "";
                switch (level) {
                case 1:
                    Log.e(tag, errMes);
                    break;
                default:
                    break;
                }
                if (enabled && LogManager.this.level >= level) {
                    LogEvent req = new LogEvent(level, traceId < 0 ? traceId : -1, new Date().getTime(), tag, errMes);
                    PpsWebSocketManager2.getInstance().sendRequest(req);
                }
            }
        });
    }

    /**
     * Gathers the log paths that are not null in a fixed order, turns them into content URIs
     * through FileProvider with the app's provider authority, and opens a chooser for
     * ACTION_SEND_MULTIPLE. Nothing opens when no app can handle the intent.
     */
    public void sendLogs(Activity activity) {
        List<String> logFiles = new ArrayList<String>();
        if (logFile != null) {
            logFiles.add(logFile);
        }
        if (logImFile != null) {
            logFiles.add(logImFile);
        }
        if (logP2pFile != null) {
            logFiles.add(logP2pFile);
        }
        if (logCallFile != null) {
            logFiles.add(logCallFile);
        }
        if (logPpsFile != null) {
            logFiles.add(logPpsFile);
        }
        if (logServiceConnFile != null) {
            logFiles.add(logServiceConnFile);
        }
        if (logRecentFile != null) {
            logFiles.add(logRecentFile);
        }
        if (logXmppFile != null) {
            logFiles.add(logXmppFile);
        }

        if (logFiles.isEmpty()) {
            return;
        }

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String fileName : logFiles) {
            File logFile = new File(fileName);
            Uri fileUri = FileProvider.getUriForFile(activity, "com.primo.mobile.android.app.provider", logFile);
            uris.add(fileUri);
        }

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        if (PrimoApplication.getInstance().canResolve(emailIntent)) {
            activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }
    }

    public void enable(String level) {
        enabled = true;
        // level has to be a decimal string such as "3"; Integer.valueOf throws
        // NumberFormatException for anything else.
        this.level = Integer.valueOf(level);
    }

    /**
     * Once disabled, the level has no effect, since every send checks enabled first.
     */
    public void disable() {
        enabled = false;
        level = 3;
    }

    /**
     * Appends the user and device details to header, and a null header gives just those details.
     * Example: "Logs" becomes "Logs Username = name Device = agent".
     */
    public String buildLogHeader(String header) {
        String deviceInfo = " Device = " + DeviceInfo.getUserAgent();
        String userInfo = " Username = " + AccountManager2.getInstance().getUsername2();
        if (header != null) {
            header += userInfo + deviceInfo;
        } else {
            header = userInfo + deviceInfo;
        }
        return header;
    }
}
