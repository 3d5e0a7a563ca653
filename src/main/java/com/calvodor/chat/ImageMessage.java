/*
 * Builds image messages for sending, forwarding and receiving. Outgoing images also get their
 * pixel size and a thumbnail path, filled in after the shared media initializer has accepted the
 * file. Received images carry neither; their width and height keep the field defaults.
 */
package com.calvodor.chat;

import android.graphics.BitmapFactory;

/** 图片消息对象 */
public class ImageMessage extends RKCloudChatBaseMessage {
	public static final String TYPE = MSG_TYPE_IMAGE;

	@Override
	public String getType() {
		return TYPE;
	}

	/** 得到原始图片宽度 */
	public int getImageWidth() {
		return mImageWidth;
	}

	/** 得到原始图片高度 */
	public int getImageHeight() {
		return mImageHeight;
	}

	/** Builds an outgoing image message from a local image; null when a check fails. */
	public static ImageMessage buildMsg(String chatId, String imagePath) {
		return buildMsg(chatId, imagePath, false);
	}

	/** Builds a message forwarding a stored image; the file is copied, not moved. */
	public static ImageMessage buildForwardMsg(String chatId, String imagePath) {
		return buildMsg(chatId, imagePath, true);
	}

	/** Builds a message from pushed data; null when an id, the sender or the file name is empty. */
	public static ImageMessage buildReceivedMsg(String chatId, String sender, String msgSerialNum, long fileId, String fileName,
			long fileSize, long createTime) {
		ImageMessage msgObj = new ImageMessage();
		return initReceivedFileMsg(msgObj, chatId, sender, msgSerialNum, fileId, fileName, fileSize, createTime) ? msgObj : null;
	}

	/** The image shows as its own thumbnail on the sending device. */
	private static ImageMessage buildMsg(String chatId, String imagePath, boolean isForward) {
		ImageMessage msgObj = new ImageMessage();
		if (!initSendMediaMsg(msgObj, chatId, imagePath, isForward, "images")) {
			return null;
		}
		// With inJustDecodeBounds set, BitmapFactory reads only the image header for its size and
		// allocates no pixels, so large images cost nothing here.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads mFilePath as stored by initSendMediaMsg, so this call must stay after that
		// initializer.
		BitmapFactory.decodeFile(msgObj.mFilePath, options);
		// BitmapFactory leaves outWidth and outHeight at -1 when it cannot read the file, so an
		// unreadable image ends up as 0 by 0 rather than negative.
		msgObj.mImageWidth = Math.max(options.outWidth, 0);
		msgObj.mImageHeight = Math.max(options.outHeight, 0);
		msgObj.mThumbPath = msgObj.mFilePath;
		return msgObj;
	}
}
