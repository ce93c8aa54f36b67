package com.ba.mobile.android.primo.util2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.CallEngine;
import com.ba.mobile.android.primo.account.LogManager;
import com.primo.mobile.android.app.R;

public class ScreenManager {
	private static boolean turnedOn;
	
	private static PowerManager.WakeLock wakeLock;
	
	/**
	 * This call generates a wake signal
	 * which turns the screen on
	 */
	public static void turnScreenOn() {
		final Activity pActivity = PrimoApplication.getInstance().getCurrentActivity();
		
		if (pActivity != null) {
			// The window flags are applied later through the application's post, not during this
			// call. The activity used is the one that was current when this method ran.
			PrimoApplication.getInstance().post(new Runnable() {
				@Override
			    public void run() {
					Window qWindow = pActivity.getWindow();
					qWindow.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); 
					qWindow.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
					qWindow.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
					
					LogManager.getInstance().logEntry(3, -1, "ScreenManager", "turnScreenOn: setup screen");
				}
			});
		} else {
			LogManager.getInstance().logEntry(3, -1, "ScreenManager", "turnScreenOn: activity is NULL");
		}
	}
	
	public static void wakeUpDevice() {
		PowerManager pPowerManager = (PowerManager) PrimoApplication.getInstance().getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The lock is
		// released right away, so it triggers the wake-up but does not keep the screen on.
		wakeLock = pPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "WAKE_UP-DEVICE");
		wakeLock.acquire();
		releaseWakeLock();
	}
	
	/**
	 * Does nothing when no lock is held. Clearing the field stops a second call from releasing the
	 * same lock twice.
	 */
	private static void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	/**
	 * This method get means to retrieve the display width of the current device
	 * @param iActivity - the point of contact needed to get the display width
	 * @return the display width in pixels
	 */
	public static int getDisplayWidth(Activity iActivity) {
		// The size follows the current rotation, so width and height swap when the device turns.
		Display pDisplay = iActivity.getWindowManager().getDefaultDisplay();
		Point pPoint = new Point();
		
		pDisplay.getSize(pPoint);
		
		return pPoint.x;
	}
	
	public static void applyLockedOrientation(Activity iActivity) {
		// Acts only when the isRotationLocked resource is true. It is also skipped when
		// isCallAnswered() holds and the call type is 1.
		if (!iActivity.getResources().getBoolean(R.bool.isRotationLocked)) {
			return;
		}
		
		if (PrimoApplication.getInstance().isCallAnswered() && CallEngine.getInstance().getCallType() == 1) {
			return;
		}
		
		int pScreenOrientation = computeScreenOrientation(iActivity);
		
		// Only a landscape result switches the activity to sensor portrait. Portrait results leave
		// the requested orientation untouched.
		if (pScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || pScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
			iActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}
	
	@SuppressLint("InlinedApi")
	private static int computeScreenOrientation(Activity iActivity) {
		Display pDisplay = iActivity.getWindowManager().getDefaultDisplay();
		int pRotation = pDisplay.getRotation();
		Point pPoint = new Point();
		pDisplay.getSize(pPoint);
			
		int pOrientation;
		// if the device's natural orientation is portrait:
		if ((pRotation == Surface.ROTATION_0 || pRotation == Surface.ROTATION_180) && pPoint.x <= pPoint.y) {
			switch(pRotation) {
				case Surface.ROTATION_0:
					pOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				
				case Surface.ROTATION_180:
					pOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				
				// Not reached, because the enclosing condition already limits rotation to 0 or
				// 180.
				default:
					pOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
			}
		} else if ((pRotation == Surface.ROTATION_90 || pRotation == Surface.ROTATION_270) && pPoint.x <= pPoint.y) { // natural orientation is landscape, device turned to portrait:
			switch(pRotation) {
				case Surface.ROTATION_90:
					pOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				
				case Surface.ROTATION_270:
					pOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				
				// Not reached, because the enclosing condition already limits rotation to 90 or
				// 270.
				default:
					pOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
			}
		} else { // the display is currently wider than it is tall:
			// Every display that is wider than it is tall lands here. Rotations 0 and 90 map to
			// LANDSCAPE, and 180 and 270 map to REVERSE_LANDSCAPE.
			switch(pRotation) {
				case Surface.ROTATION_0:
					pOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				
				case Surface.ROTATION_90:
					pOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				
				case Surface.ROTATION_180:
					pOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				
				case Surface.ROTATION_270:
					pOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				
				default:
					pOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
			}
		}
		
		return pOrientation;
	}
	
	/**
	 * This method returns the standard list item
	 * height
	 * @param iActivity
	 * 					- the current activity
	 * @return
	 * 			The standard list item height as retrieved
	 * 			from the current activity theme
	 */
	public static int getListItemHeight(Activity iActivity) {
		// A null activity gives 0.
		if (iActivity != null) {
			TypedValue pTypedValue = new TypedValue();
			iActivity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, pTypedValue, true);
			DisplayMetrics pDisplayMetrics = new DisplayMetrics();
			iActivity.getWindowManager().getDefaultDisplay().getMetrics(pDisplayMetrics);
			
			// getDimension converts the theme value to pixels with these metrics, and the cast
			// truncates. Example: 64dp at density 1.5 gives 96 px.
			int pPreferredPixelSize = (int) pTypedValue.getDimension(pDisplayMetrics); // px
			return pPreferredPixelSize;
		} else {
			return 0;
		}
	}
	
	
	/**
	 * This method returns the action bar height
	 * as it's displayed on the current device
	 * (based on the device's resolution and form factor [phone vs tablet])
	 * @return
	 * 			The action bar height
	 */
	public static int getActionBarHeight() {
		int pActionBarHeight;
		
		if (DeviceUtils.isTablet()) {
			TypedValue pTypedValue = new TypedValue();
			PrimoApplication.getInstance().getApplicationContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, pTypedValue, true);
			pActionBarHeight = PrimoApplication.getInstance().getApplicationContext().getResources().getDimensionPixelSize(pTypedValue.resourceId); // px
		} else {
			pActionBarHeight = PrimoApplication.getInstance().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.action_bar_height);// px
			DisplayMetrics pDisplayMetrics = PrimoApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics();
			
			// On phones, fixed pixel heights replace the dimen value. Density above 1.3 up to 1.5
			// gives 84 px (56 x 1.5), and exactly 2.0 gives 112 px (56 x 2). Other densities keep
			// the dimen value.
			if (pDisplayMetrics.density > 1.3 && pDisplayMetrics.density <= 1.5) {
				pActionBarHeight = 84;// px
			}
			
			if (pDisplayMetrics.density == 2.0) {
				pActionBarHeight = 112;// px
			}
		}
			
		return pActionBarHeight;
	}
}
