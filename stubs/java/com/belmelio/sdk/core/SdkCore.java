// Stand-in for the belmelio SDK core service: events, subscription, config and update checks against the SDK server.
package com.belmelio.sdk.core;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;

import com.ba.mobile.android.primo.api.ServerHost;
import com.belmelio.sdk.core.event.SyncEventsReceiver;
import com.belmelio.sdk.core.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SdkCore {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String PREFS = "belmelio_sdk_core";

    private static SdkCore sInstance;

    private final Context context;
    private final String packageName;
    private final boolean debugBuild;
    private final OkHttpClient client = new OkHttpClient();

    private interface ResultHandler {
        void onResult(String body);

        void onFailure(String message);
    }

    private SdkCore(Context context, String packageName, boolean debugBuild) {
        this.context = context;
        this.packageName = packageName;
        this.debugBuild = debugBuild;
    }

    public static synchronized void init(Context context, String packageName, boolean debugBuild) {
        sInstance = new SdkCore(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                packageName, debugBuild);
        // The core schedules its receivers' alarms when it starts: the event sync and the daily stats.
        SyncEventsReceiver.scheduleSync();
        SyncEventsReceiver.scheduleStats();
    }

    public static synchronized SdkCore getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("SdkCore.init() must be called first");
        }
        return sInstance;
    }

    public static SdkCore instance() {
        return getInstance();
    }

    public Context getContext() {
        return context;
    }

    public boolean isDebugBuild() {
        return debugBuild;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Placeholder host of the SDK server; get and post point every URL at primo.server where it is set.
    private static String baseUrl() {
        return "https://api.corvana.example";
    }

    private void get(String url, ResultHandler handler) {
        execute(new Request.Builder().url(ServerHost.rewrite(url)).get().build(), handler);
    }

    private void post(String url, JSONObject body, ResultHandler handler) {
        execute(new Request.Builder().url(ServerHost.rewrite(url)).post(RequestBody.create(JSON, body.toString())).build(), handler);
    }

    private void execute(Request request, final ResultHandler handler) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : null;
                if (response.isSuccessful()) {
                    handler.onResult(body);
                } else {
                    handler.onFailure("HTTP " + response.code() + (body != null ? ": " + body : ""));
                }
            }
        });
    }

    private static JSONObject object(String... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                if (keysAndValues[i + 1] != null) {
                    json.put(keysAndValues[i], keysAndValues[i + 1]);
                }
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    // --- subscription ---

    private void subscribe(final String appUuid, String url, JSONObject body, final ResultHandler listener) {
        String endpoint = (url != null ? url : baseUrl()) + "/v1/apps/" + appUuid + "/subscribe";
        post(endpoint, body, new ResultHandler() {
            @Override
            public void onResult(String result) {
                prefs().edit().putString("subscription_" + appUuid, result).apply();
                listener.onResult(result);
            }

            @Override
            public void onFailure(String message) {
                listener.onFailure(message);
            }
        });
    }

    private ResultHandler handler(final String appUuid, final Subscriptions.SubscriptionListener listener) {
        return new ResultHandler() {
            @Override
            public void onResult(String body) {
                listener.onSubscribed(body, false);
            }

            @Override
            public void onFailure(String message) {
                String cached = prefs().getString("subscription_" + appUuid, null);
                if (cached != null) {
                    listener.onSubscribed(cached, true);
                } else {
                    listener.onSubscribeFailed(message);
                }
            }
        };
    }

    private ResultHandler handler(final String appUuid, final SubscriptionClient.SubscribeListener listener) {
        return new ResultHandler() {
            @Override
            public void onResult(String body) {
                listener.onSuccess(body, false);
            }

            @Override
            public void onFailure(String message) {
                String cached = prefs().getString("subscription_" + appUuid, null);
                if (cached != null) {
                    listener.onSuccess(cached, true);
                } else {
                    listener.onError(message);
                }
            }
        };
    }

    public void subscribe(String appUuid, Subscriptions.SubscriptionListener listener) {
        subscribe(appUuid, listener, null, null, null);
    }

    public void subscribe(String appUuid, Subscriptions.SubscriptionListener listener, String url, String prefix, String model) {
        subscribe(appUuid, url, object("package", packageName, "prefix", prefix, "model", model), handler(appUuid, listener));
    }

    public void subscribeWithKeys(String appUuid, String facebookAppId, String facebookKey,
                                  Subscriptions.SubscriptionListener listener) {
        subscribe(appUuid, null, object("package", packageName, "facebook_app_id", facebookAppId,
                "facebook_key", facebookKey), handler(appUuid, listener));
    }

    public void subscribe(String appUuid, SubscriptionClient.SubscribeListener listener) {
        subscribe(appUuid, listener, null, null, null);
    }

    public void subscribe(String appUuid, SubscriptionClient.SubscribeListener listener, String url, String mdn, String simCardId) {
        subscribe(appUuid, url, object("package", packageName, "mdn", mdn, "simcard_id", simCardId), handler(appUuid, listener));
    }

    public void subscribe(String appUuid, String userName, String userSecret, SubscriptionClient.SubscribeListener listener) {
        subscribe(appUuid, null, object("package", packageName, "auth_user", userName, "auth_secret", userSecret),
                handler(appUuid, listener));
    }

    public void logout(String appUuid) throws RemoteException {
        prefs().edit().remove("subscription_" + appUuid).apply();
        post(baseUrl() + "/v1/apps/" + appUuid + "/logout", object("package", packageName), new ResultHandler() {
            @Override
            public void onResult(String body) {
                Logger.info("sdkcore", "Logged out");
            }

            @Override
            public void onFailure(String message) {
                Logger.warn("sdkcore", "Logout not sent: " + message);
            }
        });
    }

    // --- configuration ---

    public void fetchConfig(String appUuid, final IConfigurationCallback callback) throws RemoteException {
        get(baseUrl() + "/v1/apps/" + appUuid + "/config", new ResultHandler() {
            @Override
            public void onResult(String body) {
                callback.onConfigUpdated(body);
            }

            @Override
            public void onFailure(String message) {
                callback.onConfigFailed(message);
            }
        });
    }

    public void fetchConfig(String appUuid, final IRestCallback callback) throws RemoteException {
        get(baseUrl() + "/v1/apps/" + appUuid + "/config", new ResultHandler() {
            @Override
            public void onResult(String body) {
                callback.onRestResult(body);
            }

            @Override
            public void onFailure(String message) {
                callback.onRestError(message);
            }
        });
    }

    // --- updates ---

    public void checkUpdate(String appUuid, String versionName, Integer versionCode, int sdkVersion,
                            final IUpdateCallback callback) throws RemoteException {
        final int installed = versionCode != null ? versionCode : 0;
        get(baseUrl() + "/v1/apps/" + appUuid + "/update?version_name=" + Uri.encode(versionName)
                + "&version_code=" + installed + "&sdk=" + sdkVersion, new ResultHandler() {
            @Override
            public void onResult(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    int remote = json.optInt("version_code", 0);
                    String url = json.isNull("url") ? null : json.optString("url", null);
                    prefs().edit().putBoolean("update_available", remote > installed && url != null).apply();
                    callback.onUpdateReceived(remote, url);
                } catch (JSONException e) {
                    callback.onUpdateFailed(e.getMessage());
                }
            }

            @Override
            public void onFailure(String message) {
                callback.onUpdateFailed(message);
            }
        });
    }

    public boolean isUpdateAvailable() {
        return prefs().getBoolean("update_available", false);
    }

    public void downloadUpdate(String appUuid, String versionName, Integer versionCode, int sdkVersion,
                               String appName, String url) throws RemoteException {
        saveEvent(appUuid, "update", "download", appName, versionName, versionCode != null ? versionCode : 0, sdkVersion);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(appName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadManager.enqueue(request);
        }
    }

    public void update(String appUuid, String versionName, int versionCode, int sdkVersion, String appName,
                       String url) throws RemoteException {
        downloadUpdate(appUuid, versionName, versionCode, sdkVersion, appName, url);
    }

    // --- events and logging ---

    public void recordEvent(String appUuid, String category, String action, String label, String info,
                            int count, long value) throws RemoteException {
        saveEvent(appUuid, category, action, label, info, count, value);
    }

    public synchronized void saveEvent(String appUuid, String category, String action, String label, String info,
                                       long value, long time) throws RemoteException {
        try {
            JSONArray events = new JSONArray(prefs().getString("events", "[]"));
            JSONObject event = object("app_uuid", appUuid, "category", category, "action", action,
                    "label", label, "info", info);
            event.put("value", value);
            event.put("time", time != 0 ? time : System.currentTimeMillis());
            events.put(event);
            prefs().edit().putString("events", events.toString()).apply();
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    public synchronized void syncEvents() throws RemoteException {
        final String pending = prefs().getString("events", "[]");
        final JSONArray events;
        try {
            events = new JSONArray(pending);
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
        if (events.length() == 0) {
            return;
        }
        JSONObject body = object("package", packageName);
        try {
            body.put("events", events);
        } catch (JSONException ignored) {
        }
        post(baseUrl() + "/v1/events", body, new ResultHandler() {
            @Override
            public void onResult(String result) {
                synchronized (SdkCore.this) {
                    try {
                        // keep events recorded while the request was on its way
                        JSONArray now = new JSONArray(prefs().getString("events", "[]"));
                        JSONArray rest = new JSONArray();
                        for (int i = events.length(); i < now.length(); i++) {
                            rest.put(now.get(i));
                        }
                        prefs().edit().putString("events", rest.toString()).apply();
                    } catch (JSONException e) {
                        prefs().edit().putString("events", "[]").apply();
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                Logger.warn("sdkcore", "Events not synced: " + message);
            }
        });
    }

    public void syncLogging() throws RemoteException {
        prefs().edit().putBoolean("logging", Logger.isEnabled()).apply();
    }
}
