/*
 * Runs the device VPN tunnel backed by a native library. A start outside airplane mode makes
 * startTunnel initialise the native side, establish the tun interface, pass its descriptor and the
 * installed apps' uids to native code, post a connection event and show a persistent notification
 * through the handler. A watchdog thread polls the native connection every ten seconds and posts a
 * StopEvent if it drops, which onStopEvent handles on the main thread. Connectivity broadcasts
 * stop or restart the tunnel as airplane mode changes, and the notification, a stop broadcast or
 * onDestroy tear it down through stopTunnel.
 */
package com.belmelio.zero.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import com.belmelio.sdk.core.util.Logger;
import com.belmelio.sdk.core.util.Preferences;
import com.belmelio.zero.R;
import com.belmelio.zero.di.AppComponent;
import com.belmelio.zero.events.ConnectionEvent;
import com.belmelio.zero.events.ConnectionReason;
import com.belmelio.zero.events.DisconnectEvent;
import com.belmelio.zero.events.DisconnectReason;
import com.belmelio.zero.events.StopEvent;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AFZeroVpnService extends VpnService {

    @Inject
    EventBus eventBus;
    private Thread connectionThread;
    private Handler handler;
    private ParcelFileDescriptor tunnelDescriptor;
    /**
     * Guards starting and stopping; the watchdog loop reads it, startTunnel sets it true only once
     * the tunnel is fully up, and stopTunnel sets it false.
     */
    private boolean connected;
    private NotificationManager notificationManager;
    private String className = AFZeroVpnService.class.getName();
    /**
     * Lets onDestroy unregister networkReceiver only if onCreate registered it.
     */
    private boolean receiversRegistered = false;
    /**
     * One builder lasts for the service's lifetime and is reused by every startTunnel call.
     */
    VpnService.Builder builder = new VpnService.Builder();



    static {
        // Loads the native library when the class is first loaded, before any jni_ method can be
        // called.
        System.loadLibrary("af_zero-lib");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppComponent.get(getApplication()).inject(this);
        // The isRegistered check is needed because EventBus rejects a second registration of the
        // same subscriber.
        if (!eventBus.isRegistered(this))
        eventBus.register(this);
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, connectivityFilter);
        registerReceiver(stopReceiver, new IntentFilter("stop"));
        receiversRegistered = true;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's PendingIntent starts the service with this extra; such a start tears
        // the tunnel down and returns START_NOT_STICKY, so the system does not bring the service
        // back for it.
        if (intent != null && intent.hasExtra("stop")) {
            if (connected)
                stopTunnel(true);
            return Service.START_NOT_STICKY;
        }
        // The handler is created on each regular start, before startTunnel uses it to send the
        // notification message.
        setupHandler();
        if (!isAirplaneModeOn(this)) {
            if (!connected)
                startTunnel();
        } else {
            // In airplane mode no tunnel is tried: the service reports AIRPLANE_MODE_ON, leaves
            // the event bus and stops itself.
            eventBus.post(new DisconnectEvent(DisconnectReason.AIRPLANE_MODE_ON));
            eventBus.unregister(this);
            stopSelf();
        }
        // START_STICKY asks the system to restart the service after it is killed; that restart
        // passes a null intent, which skips the stop branch and reconnects.
        return Service.START_STICKY;
    }

    private void setupHandler() {
        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {

                // Only code 47743, which startTunnel sends after connecting, is acted on; any
                // other code is ignored.
                switch (msg.what) {

                    case 47743:
                        showNotification();
                        break;

                }
            }
        };
    }


    private void showNotification() {
        Intent resultIntent = new Intent(this, AFZeroVpnService.class);
        resultIntent.putExtra("stop", true);
        // FLAG_UPDATE_CURRENT keeps the stop extra on any existing matching PendingIntent.
        PendingIntent resultPendingIntent = PendingIntent.getService(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder mBuilder = new Notification.Builder(this);
        mBuilder.setAutoCancel(false);
        mBuilder.setSmallIcon(R.drawable.af0_notif_icon);
        mBuilder.setContentTitle(getResources().getString(R.string.vpn_notif_title));
        mBuilder.setContentText(getResources().getString(R.string.vpn_notif_message));
        mBuilder.setContentIntent(resultPendingIntent);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        // Assigning FLAG_NO_CLEAR replaces the builder's flags, so the user cannot swipe the
        // notification away; it stays until stopTunnel cancels id 232234.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationManager.notify(232234, notification);
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                // ignore changes of the VPN network itself
                if (intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 8) ==
                         ConnectivityManager.TYPE_VPN)
                    return;
            }
            // Airplane mode stops the tunnel but not the service, so a later broadcast with
            // airplane mode off can start it again in the same service instance.
            if (isAirplaneModeOn(context)) {
                if (connected)
                    stopTunnel(false);
            }
            else {
                if (!connected)
                    startTunnel();
            }
        }
    };


    @Override
    public void onDestroy() {
        // The tunnel stops before jni_destroy, so jni_stop runs on the descriptor before the
        // native side is destroyed.
        if (connected)
            stopTunnel(true);
        eventBus.post(new DisconnectEvent(DisconnectReason.APPLICATION_DISCONNECT));
        jni_destroy();
        if (receiversRegistered) {
            unregisterReceiver(networkReceiver);
            receiversRegistered = false;
        }
        unregisterReceiver(stopReceiver);
        eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so a StopEvent posted from the watchdog thread is handled on the
     * same thread as the start and broadcast handlers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStopEvent(StopEvent event) {
        if (connected)
            stopTunnel(true);
    }

    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("stop"))
                stopTunnel(true);
        }
    };

    private void startTunnel() {
        try {
            // jni_init runs on every start, including restarts after airplane mode, and always
            // before jni_start.
            jni_init("127.0.0.1", 1080, "127.0.0.1", 8888, "TOKEN");
            // The default route sends all IPv4 traffic into the tun interface; establish returns
            // null when the app has not been prepared for VPN.
            tunnelDescriptor = builder.setSession("ZeroVpnService").addAddress("10.1.10.1", 24).addDnsServer("8.8.8.8").addRoute("0.0.0.0", 0).setMtu(10000).establish();
            // With a null descriptor, stopTunnel skips the native stop and ends the service.
            if (tunnelDescriptor == null) {
                Logger.error(className, "VPN interface could not be established");
                stopTunnel(true);
                return;
            }
            jni_start(tunnelDescriptor.getFd(), true);
            addAppsToFilter();
            Preferences.putBoolean("com.belmelio.zero.IS_VPN_CONNECTED", true);
            eventBus.post(new ConnectionEvent(ConnectionReason.INITIAL_CONNECTION));
            // connected turns true only after native start and the event post, and before the
            // watchdog starts, so the loop sees it set.
            connected = true;
            handler.sendEmptyMessage(47743);
            // The watchdog wakes every 10000 ms and ends when connected turns false, or when
            // native code reports the connection down, after posting a StopEvent; an interrupt
            // only cuts one sleep short.
            connectionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (connected) {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!jni_isconnected()) {
                            Logger.error(className, "C Thread connection went down");
                            eventBus.post(new StopEvent());
                            break;
                        }
                    }
                }
            });
            connectionThread.start();

        } catch (IllegalStateException e) {
            // An IllegalStateException from the setup calls is logged and ends the service with a
            // clean stop.
            Logger.error(className, e.getMessage());
            stopTunnel(true);
        }
    }

    private void stopTunnel(boolean cleanStop) {
        try {
            // The preference is cleared first, so it reads false even if closing the descriptor
            // throws.
            Preferences.putBoolean("com.belmelio.zero.IS_VPN_CONNECTED", false);
            if (tunnelDescriptor != null) {
                // jni_stop gets the fd while it is still open; the descriptor is closed
                // afterwards.
                jni_stop(tunnelDescriptor.getFd());
                tunnelDescriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // notificationManager is set only in showNotification, so a stop before any notification
        // fetches it here.
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(232234);
         connected = false;
        // Airplane mode passes false, which keeps the service alive to wait for connectivity
        // changes; true also stops the service.
        if (cleanStop)
             stopSelf();
   }

    private void addAppsToFilter() {
        AppList.INSTANCE.loadApps(this);
        // Each uid key in the map AppList has just loaded goes to the native filter, one call per
        // app.
        for (Map.Entry<Integer, ApplicationInfo> entry : AppList.INSTANCE.getApps().entrySet()) {
            jni_add_app_to_filter(entry.getKey());
        }
    }

    private static boolean isAirplaneModeOn(Context context) {
        // From JELLY_BEAN_MR1 the setting is read from Settings.Global, before that from
        // Settings.System; a missing setting defaults to 0 and counts as off.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0 : Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    private native void jni_init(String serverIp, int serverPort, String altServerIp, int altServerPort, String password);
    private native void jni_start(int tun, boolean sendDataThroughSockets);
    private native void jni_stop(int tun);
    private native void jni_destroy();
    private native void jni_add_app_to_filter(int uid);
    private native boolean jni_isconnected();
}
