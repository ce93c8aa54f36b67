// Stand-in for the belmelio SDK core's connectivity statistics listener.
package com.belmelio.sdk.core.util.stats;

import com.belmelio.sdk.core.util.NetworkUtils.NetworkState;

import java.util.Map;

public interface StatsListener {

    void onConnectivityChanged(long day, Map<NetworkState, Long> stats);
}
