/*
 * On creation cancels the notification with id 6892, then stays up as a sticky service that
 * exposes itself to bound clients through NotificationBinder.
 */
package com.ba.mobile.android.primo.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class StopCallInProgressNotificationService extends Service {

	private NotificationManager notificationManager;

	private final IBinder binder = new NotificationBinder(this);

	@Override
	public void onCreate() {
		this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// The cancel runs once per service creation; later onStartCommand calls do not cancel
		// again.
		this.notificationManager.cancel(6892);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}
	
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY has the system recreate the service after it is killed, which runs onCreate
		// and cancels the notification again.
		return START_STICKY;
	}

	/**
	 * <p>Gives bound clients access to the {@code Service}.</p>
	 */
	public class NotificationBinder extends Binder {

		/**
		 * The service passed in; here that is always the enclosing service, set by the binder
		 * field.
		 */
		public final Service service;

		public NotificationBinder(final Service s) {
			this.service = s;
		}
	}
}
