/*
 * Builds audio messages from a local file, from a forwarded file or from pushed data. Sending
 * paths check the measured duration against the configured maximum first and then fill in the
 * common media fields. The received path trusts the pushed duration once it is positive.
 */
package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;

/** 语音消息对象 */
public class AudioMessage extends RKCloudChatBaseMessage {
	private static final String TAG = AudioMessage.class.getSimpleName();

	public static final String TYPE = MSG_TYPE_AUDIO;

	@Override
	public String getType() {
		return TYPE;
	}

	/** Builds an outgoing audio message from a local file; null when a check fails. */
	public static AudioMessage buildMsg(String chatId, String audioPath) {
		// The same checks as forwarding, but the file is not treated as a forward.
		return buildMsg(chatId, audioPath, false);
	}

	/** Builds a message forwarding a stored audio file; the file is copied, not moved. */
	public static AudioMessage buildForwardMsg(String chatId, String audioPath) {
		return buildMsg(chatId, audioPath, true);
	}

	/** Builds a message from pushed data; null when an id, the sender or the file name is empty, or duration is not positive. */
	public static AudioMessage buildReceivedMsg(String chatId, String sender, String msgSerialNum, long fileId, String fileName,
			long fileSize, int duration, long createTime) {
		AudioMessage msgObj = new AudioMessage();
		// A duration of 0 or less stops the build before the common fields are filled.
		if (duration <= 0 || !initReceivedFileMsg(msgObj, chatId, sender, msgSerialNum, fileId, fileName, fileSize, createTime)) {
			return null;
		}
		msgObj.mDuration = duration;
		return msgObj;
	}

	/**
	 * As for video: at least 1 s; up to 2 s over the maximum is cut to the maximum, longer fails.
	 */
	private static AudioMessage buildMsg(String chatId, String audioPath, boolean isForward) {
		// An empty path is treated as duration 0, which the check below rejects.
		int duration = TextUtils.isEmpty(audioPath) ? 0 : getMediaDuration(audioPath);
		// With a maximum of 60, a duration of 62 passes and 63 fails, and anything under 1 fails
		// too.
		if (duration < 1 || duration > RKCloud.getAudioMmsMaxDuration() + 2) {
			RKCloudLog.d(TAG, "buildMsg--media file's duration is less than 1s or exceed.");
			return null;
		}
		AudioMessage msgObj = new AudioMessage();
		// Files are handled under the "audios" name.
		if (!initSendMediaMsg(msgObj, chatId, audioPath, isForward, "audios")) {
			return null;
		}
		// Cuts the accepted overrun down to the maximum: a measured 62 is stored as 60.
		msgObj.mDuration = Math.min(duration, RKCloud.getAudioMmsMaxDuration());
		return msgObj;
	}
}
