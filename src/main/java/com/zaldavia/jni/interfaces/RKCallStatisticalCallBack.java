/*
 * Called with each batch of org.webrtc StatsReport entries gathered for the current call; the
 * array may be empty.
 */
package com.zaldavia.jni.interfaces;

import org.webrtc.StatsReport;

/** The statistics of the current call, as the peer connection reports them. */
public interface RKCallStatisticalCallBack {
	void onStatisticalDataReciver(StatsReport[] reports);
}
