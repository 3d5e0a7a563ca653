/*
 * Holds the one counter, starting at 1, that every module's request type constants draw from.
 */
package com.calvodor.sdkbase;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 请求类型: every module draws its request type numbers from this one counter, so they never clash.
 */
public class Type {
	protected static final AtomicInteger base = new AtomicInteger(1);
}
