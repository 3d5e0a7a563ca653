/*
 * Builds video chat messages in two ways: outgoing ones from a local video file, and incoming ones
 * from metadata already known for a received message. The outgoing path checks the chat id, the
 * file and its size, then reads the duration with MediaPlayer and clamps or rejects it against the
 * configured maximum. It then renames the file, writes a 200 by 200 JPEG thumbnail and reads that
 * thumbnail's size back into the message. Both public send builders share one private builder,
 * which differs only in the forward flag passed on to the rename step. Each check that fails logs
 * a line and returns null.
 */
package com.calvodor.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import com.calvodor.chat.manager.ChatMessageManagerImpl;
import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/** 视频消息对象 */
public class VideoMessage extends RKCloudChatBaseMessage {
    private static final String TAG = VideoMessage.class.getSimpleName();
    
    /**
     * Type tag returned by getType for every instance of this class.
     */
    public static final String TYPE = "VIDEO";

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * 获取视频消息缩略图在手机的存放路径。
     * 
     * @return 视频缩略图文件存放路径。
     */
    public String getThumbPath() {
        return mThumbPath;
    }

    /**
     * 得到视频消息的时长，单位 秒
     * @return 视频消息时长
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * 得到文件id
     * 
     * @return 文件id
     */
    public long getFileId() {
        return mFileId;
    }
    
    /**
     * 获取视频文件在本地存放路径
     * 
     * @return 视频文件存放路径
     */
    public String getFilePath() {
        return mFilePath;
    }
    
    /**
     * 获取视频文件名称
     * 
     * @return 文件名称
     */
    public String getFileName() {
        return mFileName;
    }
    
    /**
     * 获取视频文件大小，单位: B
     * 
     * @return 文件大小
     */
    public long getFileSize() {
        return mFileSize;
    }

    /** 得到原始图片宽度 */
    public int getImageWidth() {
        return mImageWidth;
    }

    /** 得到原始图片高度 */
    public int getImageHeight() {
        return mImageHeight;
    }
    
    /**
     * Builds an outgoing message that is not a forward; it returns null under the same conditions
     * as the private buildMsg.
     */
    public static VideoMessage buildMsg(String chatId, String videoPath) {
        return buildMsg(chatId, videoPath, false);
    }

    /**
     * 创建转发视频消息对象
     * 
     * @param chatId
     *            消息发送ChatId
     * @param videoPath
     *            视频在本地的路径
     * @return VideoMessage 转发视频消息对象
     */
    public static VideoMessage buildForwardMsg(String chatId, String videoPath) {
        return buildMsg(chatId, videoPath, true);
    }

    /**
     * Rebuilds a message from server-side fields only, so no local file path or thumbnail path is
     * set here, just the file ids. It returns null when chatId, sender, serial number or file name
     * is empty, or when duration is zero or negative.
     */
    public static VideoMessage buildReceivedMsg(String chatId, String sender, String msgSerialNum, long fileId, long thumbFileId, String fileName,
            long fileSize, int duration, long createTime) {
        if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(sender) || TextUtils.isEmpty(msgSerialNum) || TextUtils.isEmpty(fileName) || duration <= 0) {
            RKCloudLog.d(TAG, "buildReceivedMsg--params are error.");
            return null;
        }
        
        VideoMessage msgObj = new VideoMessage();
        msgObj.mMsgSerialNum = msgSerialNum;
        msgObj.mChatId = chatId;
        msgObj.mSender = sender;
        
        // A sender equal to the logged-in user, ignoring case, marks this as one of the account's
        // own messages, already read. Any other sender, including the case where the current user
        // name is null and equalsIgnoreCase gives false, makes it a received message.
        if (sender.equalsIgnoreCase(RKCloud.getUserName())) { // 发送端 
            msgObj.mDirection = MSG_DIRECTION.SEND;
            msgObj.mStatus = MSG_STATUS.READED;
        }
        else{ // 接收端
            msgObj.mDirection = MSG_DIRECTION.RECEIVE;
            msgObj.mStatus = MSG_STATUS.RECEIVE_RECEIVED;
        }
        
        // Message time is in seconds. A createTime of zero or less falls back to now, for example
        // 5,500 ms since the epoch gives 5.
        msgObj.mMsgTime = createTime > 0 ? createTime : System.currentTimeMillis() / 1000;
        msgObj.mFileId = fileId;
        msgObj.mFileName = fileName;
        msgObj.mFileSize = fileSize;
        msgObj.mDuration = duration;
        msgObj.mThumbFileId = thumbFileId;
        
        return msgObj;
    }
    
    /**
     * @param videoPath
     *            视频在本地的路径
     * @param isForward
     *            是否是转发视频消息
     * @return VideoMessage 返回视频消息对象
     */
    private static VideoMessage buildMsg(String chatId, String videoPath, boolean isForward) {
        String username = RKCloud.getUserName();
        if (TextUtils.isEmpty(chatId) || chatId.length() > 50 || TextUtils.isEmpty(videoPath) || TextUtils.isEmpty(username)) {
            RKCloudLog.d(TAG, "buildMsg--params are error.");
            return null;
        }
        
        File file = new File(videoPath);
        // A directory or an empty file is rejected here, as well as a missing path.
        if (!file.exists() || !file.isFile() || 0 == file.length()) {
            RKCloudLog.d(TAG, "buildMsg--media file is null or not exist, or not real file. ");
            return null;
        }
        
        // 校验视频文件的大小
        if (file.length() > RKCloud.getMediaMmsMaxSize()) {
            RKCloudLog.d(TAG, "buildMsg--media file's length beyond maximum value. ");
            return null;
        }
        
        int duration = 0;
        MediaPlayer mediaPlayer = null;
        // Any failure to set the source or prepare leaves duration at 0, so the check below
        // returns null.
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(videoPath);
            // After prepare, getDuration is in milliseconds and the next line floors it to whole
            // seconds: 2,999 ms gives 2, and 999 ms gives 0.
            mediaPlayer.prepare();
            
            // 向下取整
            duration = (int) Math.floor(mediaPlayer.getDuration()/1000.0f);
        } catch (Exception e) {
            RKCloudLog.d(TAG, "get media file's duration exception, info=" + e.getMessage());
            e.getStackTrace();
        } finally {
            // The player is reset and released on every path, so its native resources are not held
            // once the duration has been read.
            if (null != mediaPlayer) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        
        // 校验视频文件的时长是否小于1s
        if (duration < 1) {
            RKCloudLog.d(TAG, "buildMsg--media file is error, duration is less than 1s.");
            return null;
        }
        
        // 超出最大时长2s之内截取到最大值；超出两秒构建失败
        if (duration > (RKCloud.getVideoMmsMaxDuration() + 2)) {
            RKCloudLog.d(TAG, "buildMsg--media file's duration is exceed.");
            return null;
        } else if(duration > RKCloud.getVideoMmsMaxDuration()){
            duration = RKCloud.getVideoMmsMaxDuration();
        }
        
        VideoMessage msgObj = new VideoMessage();
        msgObj.mMsgSerialNum = ChatUtils.createMsgSerialNum();
        // Lowercased with a fixed locale so the stored id does not depend on the device language.
        msgObj.mChatId = chatId.toLowerCase(Locale.US);
        msgObj.mDirection = MSG_DIRECTION.SEND;
        msgObj.mSender = username;
        msgObj.mStatus = MSG_STATUS.SEND_SENDING;
        // mMsgTime is in seconds, while mCreatedTime on the next line keeps milliseconds.
        msgObj.mMsgTime = System.currentTimeMillis() / 1000;
        msgObj.mCreatedTime = System.currentTimeMillis();
        msgObj.mFileSize = file.length();
        msgObj.mDuration = duration;
        // The name comes from the original path given by the caller, not from mFilePath set by the
        // rename below.
        msgObj.mFileName = ChatUtils.getFileName(videoPath);
        
        // 重新命名视频
        msgObj.mFilePath = reNameSendMMSFileName(file, msgObj.mMsgSerialNum, isForward, "videos");
        
        // 构建视频缩略图
        msgObj.mThumbPath = getVideoThumbnailFilePath(msgObj.mMsgSerialNum, msgObj.mFilePath);
        // The thumbnail is made from mFilePath. An empty result, from a folder that cannot be
        // made, a video with no frame or a failed write, aborts the build.
        if (TextUtils.isEmpty(msgObj.mThumbPath)) {
            RKCloudLog.d(TAG, "buildMsg--please check if your media file's type is correct.");
            return null;
        }
        
        // The thumbnail just written is decoded only to record its width and height, and it is
        // recycled right after, so the message keeps sizes rather than pixels. If decoding gives
        // null, the size fields are not assigned here.
        Bitmap imgBitmap = null;
        try {
            imgBitmap = BitmapFactory.decodeFile(msgObj.mThumbPath);
            
            if (imgBitmap != null) {
                msgObj.mImageWidth = imgBitmap.getWidth();
                msgObj.mImageHeight = imgBitmap.getHeight();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (imgBitmap != null) {
                if (!imgBitmap.isRecycled()) {
                    imgBitmap.recycle();
                }

                imgBitmap = null;
            }
        }
        
        return msgObj;
    }

    /**
     * 用户根据视频在手机里存放的路径获取视频的本地缩略图
     * 
     * @param msgSerialNum
     *            消息系列号
     * @param videoPath
     *            视频在手机里的绝对路径
     * @return String 本地缩略图在手机里的绝对路径
     */
    private static String getVideoThumbnailFilePath(String msgSerialNum, String videoPath) {
        int thumbWidth = 200; // 缩略图宽度
        int thumbHeight = 200; // 缩略图高度
        // No separator is added between the user chat path and the videos folder name.
        File file = new File(String.format("%s%s/%s_thumb", ChatMessageManagerImpl.getUserChatPath(), "videos", msgSerialNum));
        
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                return "";
            }
        }
        
        Bitmap bitmap = null;
        FileOutputStream fos = null;
        
        try {
            // MICRO_KIND asks the platform for a small frame, which the next step scales to
            // exactly 200 by 200 with filtering, whatever the video's aspect ratio.
            bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, Video.Thumbnails.MICRO_KIND);
            if (bitmap == null) {
                return "";
            }
            
            bitmap = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true);
            fos = new FileOutputStream(file);
            // Written as JPEG at quality 100, although the file name has no extension.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            return file.getAbsolutePath();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        } finally {
            // The stream is closed and the bitmap recycled in finally, so both are released on
            // success, on the null-frame return and on exceptions.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }

                fos = null;
            }

            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }
}
