package com.ba.mobile.android.primo;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.ba.mobile.android.primo.account.LogManager;

/**
 * Started service whose work runs on the shared "primo-service" thread from ThreadManager; each
 * start request becomes one message on that thread.
 */
public class PrimoService extends Service
{
    private final static String TAG = "PrimoService";
    private Looper serviceLooper;
    private ServiceHandler serviceHandler;

    private final class ServiceHandler extends Handler
    {
        public ServiceHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Holds the thread for five seconds, then stops for this request's start id. Messages are
         * handled one after another, so each start adds its own five seconds.
         */
        @Override
        public void handleMessage(Message msg)
        {

            // Wait for 5 seconds before stopping.
            long endTime = SystemClock.elapsedRealtime() + 5000;
            // elapsedRealtime does not move with wall-clock changes. The loop waits again after an
            // early wake-up until the full interval has passed.
            while (SystemClock.elapsedRealtime() < endTime)
            {
                synchronized (this)
                {
                    try
                    {
                        wait(endTime - SystemClock.elapsedRealtime());
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithCodeError(1, -1, TAG, "ServiceHandler - handleMessage", e);
                    }
                }
            }

            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            stopSelf(msg.arg1);
        }
    }

    @Override
    public void onCreate()
    {
        // The looper belongs to ThreadManager, so this service never quits it.
        serviceLooper = ThreadManager.getInstance().getServiceHandler().getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    /**
     * With START_STICKY the system may recreate the service after a kill and call this with a null
     * intent. The intent is not read here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        LogManager.getInstance().logWithError(4, TAG, "service starting", null);

        // Get a message from the pool to let the handler do the work
        Message msg = this.serviceHandler.obtainMessage();

        // Set the startId, so we know the id of this request when it's done
        msg.arg1 = startId;

        // Send the message
        this.serviceHandler.sendMessage(msg);

        // Notify the system what has to happen if this service is killed
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Binding is not supported
        return null;
    }

    @Override
    public void onDestroy()
    {
        LogManager.getInstance().logWithError(4, TAG, "service done", null);
    }

}
