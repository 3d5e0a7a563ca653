/*
 * The call states that the state machine moves between.
 */
package com.calvodor.av.impl;

/** 呼叫状态: each state has its CallStateProcess in CallStateMachine. */
public enum CallState {
	IDLE, CALLING_PREPARE, CALLED_PREPARE, CALLED_CONNECTING, TALKING
}
