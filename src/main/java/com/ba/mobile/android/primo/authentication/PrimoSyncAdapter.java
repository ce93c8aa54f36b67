/*
 * Sync adapter that only writes log entries: one when it is constructed and one each time the
 * framework calls onPerformSync.
 */
package com.ba.mobile.android.primo.authentication;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.ba.mobile.android.primo.account.LogManager;
import com.primo.mobile.android.app.R;

/**
 * Defines a sync adapter for the primo app.
 */
public class PrimoSyncAdapter extends AbstractThreadedSyncAdapter {
	private static final String TAG = "b";
	
	public PrimoSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		
		LogManager.getInstance().logEntry(3, -1, TAG,context.getString(R.string.sync_txt_adapter_created));
		
	}
	/**
	 * Runs on the framework's sync thread; it logs the call and leaves syncResult unchanged,
	 * reading none of its arguments.
	 */
	@Override
	public void onPerformSync(
			Account account,
			Bundle extras,
			String authority,
			ContentProviderClient provider,
			SyncResult syncResult) {
		LogManager.getInstance().logEntry(3, -1, TAG,getContext().getString(R.string.sync_txt_adapter_called));			
		
	}
	

}
