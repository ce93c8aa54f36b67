package com.ba.mobile.android.primo.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ba.mobile.android.primo.account.LogManager;
import com.primo.mobile.android.app.R;

/**
 * Basic service to provide a sync adapter
 */
public class PrimoSyncService extends Service {
	
	private static final String TAG = PrimoSyncService.class.getSimpleName();
	
	// Storage for an instance of the sync adapter service
	private static PrimoSyncAdapter syncAdapter = null;
	private static final Object syncAdapterLock = new Object();

    public PrimoSyncService() {
        super();
    }

    /*
     * Service starts and creates the sync adapter
     */ 
    @Override
    public void onCreate() {
        LogManager.getInstance().logEntry(3, -1, TAG, getString(R.string.sync_txt_service_created));
        // The lock keeps a single static adapter across service instances; later onCreate calls
        // reuse it.
        synchronized (syncAdapterLock) {
        	if (syncAdapter == null) {
        		// Uses the application context, so the static adapter does not keep this service
        		// alive.
        		syncAdapter = new PrimoSyncAdapter(getApplicationContext(), true);
        	}	
        }
    }
    
	/*
     * Return Binder handle for IPC
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogManager.getInstance().logEntry(3, -1, TAG, getString(R.string.sync_txt_service_binded));
        // Android runs onCreate before onBind, so syncAdapter is already set here.
        return syncAdapter.getSyncAdapterBinder();
    }
}
