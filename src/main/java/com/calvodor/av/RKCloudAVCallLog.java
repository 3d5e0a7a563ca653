/*
 * One call record as stored by AVCallLogDao; callType 1 means missed, 2 outgoing and 3 incoming.
 */
package com.calvodor.av;

/** 呼叫记录 */
public class RKCloudAVCallLog {
	public long id;
	public String realCallId;
	/** the other account */
	public String number;
	/** 1 missed, 2 outgoing, 3 incoming */
	public int callType;
	/** seconds of talking */
	public int duration;
	/** when the call began and when it was answered, in ms; 0 when it was not */
	public long start;
	public long realStart;
	public boolean isVideoCall;

	@Override
	public String toString() {
		// realCallId is printed under the label callId.
		return "RKCloudAVCallLog[id=" + id + ", callId=" + realCallId + ", number=" + number + ", callType=" + callType
				+ ", duration=" + duration + ", start=" + start + ", realStart=" + realStart + ", isVideoCall=" + isVideoCall + "]";
	}
}
