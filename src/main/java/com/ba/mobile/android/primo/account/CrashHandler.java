/*
 * An uncaught-exception handler that keeps the activity it was built with; when a thread dies it
 * only queries the application's current activity and then returns.
 */
package com.ba.mobile.android.primo.account;

import android.app.Activity;

import com.ba.mobile.android.primo.PrimoApplication;

public class CrashHandler implements Thread.UncaughtExceptionHandler 
{
	private static final String logTag = "" + CrashHandler.class.getSimpleName();

	private final Activity activity;

	public CrashHandler(Activity activity) 
	{
		super();
		this.activity = activity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) 
	{
		PrimoApplication.getInstance().getCurrentActivity();
	}
}
