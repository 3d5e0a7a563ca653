/*
 * Upload or download progress of one request, as a percentage.
 */
package com.calvodor.sdkbase;

/**
 * 上传或下载进度: value is a percentage of the request's body.
 */
public class Progress {
	public int type;
	public String requesterId;
	public int value;

	public Progress(int type, String requesterId, int value) {
		this.type = type;
		this.requesterId = requesterId;
		this.value = value;
	}
}
