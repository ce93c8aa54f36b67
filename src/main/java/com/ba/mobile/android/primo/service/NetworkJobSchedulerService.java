/*
 * A job service that, when started, posts work to the service handler. That work reports a network
 * change to PrimoApplication and then registers a ConnectivityManager callback matching any
 * network, VPNs included. Each callback event is logged; lost and available also call
 * onNetworkChange(null) on the application, and every event calls onNetworkChanged, which has an
 * empty body here. onStartJob returns true so the job counts as still running after it returns,
 * and onStopJob returns false so a stopped job is not rescheduled.
 */
package com.ba.mobile.android.primo.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.util2.NetworkUtils;

public class NetworkJobSchedulerService extends JobService {
	
	private static final String TAG = NetworkJobSchedulerService.class.getSimpleName();


	
	public NetworkJobSchedulerService() {
	}
	
	/**
	 * Registers a callback that reports changes of the network state.
	 */
	@Override
	public boolean onStartJob(final JobParameters params) {
		// The work runs later on the service handler rather than inside onStartJob itself.
		ThreadManager.getInstance().getServiceHandler().post(new Runnable() {
			@Override
			public void run() {
				logMessage("onStartJob ");
				
				ConnectivityManager connectivityManager =
					(ConnectivityManager) PrimoApplication.getInstance().getApplicationContext().getSystemService(NetworkJobSchedulerService.this.CONNECTIVITY_SERVICE);
				
				// Reported once at start, so the application sees the current state before any
				// callback arrives.
				PrimoApplication.getInstance().onNetworkChange(null);
				
				// Removing NOT_VPN widens the request to VPN networks, which a default
				// NetworkRequest.Builder excludes.
				NetworkRequest networkRequest = new NetworkRequest.Builder()
					.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
					.build();
				
				// A new callback is registered each time the job starts.
				connectivityManager.registerNetworkCallback(networkRequest, new ConnectivityManager.NetworkCallback() {
					@Override
					public void onLost(Network network) {
						logMessage("onLost " + network);
						// Only onLost and onAvailable tell the application; losing, capability and
						// link-property events are only logged.
						PrimoApplication.getInstance().onNetworkChange(null);
						onNetworkChanged(network);
					}
					
					
					@Override
					public void onAvailable(Network network) {
						super.onAvailable(network);
						logMessage("onAvailable " + network);
						PrimoApplication.getInstance().onNetworkChange(null);
						
						// The metered status is logged each time a network becomes available.
						logMessage("Active network in metered = " + NetworkUtils.isActiveNetworkMetered());
						
						onNetworkChanged(network);
					}
					
					
					@Override
					public void onLosing(Network network, int maxMsToLive) {
						super.onLosing(network, maxMsToLive);
						logMessage("onLosing " + network);
						
						onNetworkChanged(network);
					}
					
					
					@Override
					public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
						super.onCapabilitiesChanged(network, networkCapabilities);
						logMessage("onCapabilitiesChanged " + network + " , networkCapabilities = " + networkCapabilities.toString());
						
						onNetworkChanged(network);
					}
					
					
					@Override
					public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
						super.onLinkPropertiesChanged(network, linkProperties);
						logMessage("onLinkPropertiesChanged " + network + " linkProperties = " + linkProperties.toString());
						
						onNetworkChanged(network);
					}
				});
			}
		});
		
		
		// True tells JobScheduler the work continues after this method returns.
		return true;
	}
	
	
	@Override
	public boolean onStopJob(JobParameters params) {
		logMessage("onStopJob");
		// False tells JobScheduler not to reschedule the job after it is stopped.
		return false;
	}
	
	private void logMessage(final String value) {
		LogManager.getInstance().logEntry(3, -4, TAG, value);
	}
	
	public void onNetworkChanged(Network network) {
	}
	
}
