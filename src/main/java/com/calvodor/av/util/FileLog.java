/*
 * Appends timestamped analysis lines to a daily log file, <external
 * storage>/rkvelog/<yyyy-MM-dd>.log, which is opened lazily on the first write. The public log
 * methods format a line and encode it as UTF-8. The synchronized byte writer owns all the shared
 * state: the open stream, the init flag, the current file name and path, and a write counter. When
 * the day changes or the file is deleted, the writer closes the stream and retries, and the retry
 * reopens today's file. If the file cannot be opened, the message is dropped.
 */
package com.calvodor.av.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FileLog {

	private static final String TAG = FileLog.class.getSimpleName();
	
	private static final int LOG_EXPIRED_TIME = 10;
	private static final String LOGFILE_PREFIX = "";
	private static FileOutputStream mSystemLog = null;
	private static boolean mIntialized = false;
	private static String lastFileName;
	private static String lastFilePath;
	private static int flushCount = 0;

	// per-thread formatter for the daily log file name
	private static ThreadLocal<DateFormat> mFileNameFormatter = new ThreadLocal<DateFormat>() {
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		}
	};

	/**
	 * Writes one line of the form "LOGANALYSE <callId> <millis> <funTag> <u1> <u2> succ", ending
	 * in "fail" instead when ret is false.
	 */
	public synchronized static void log(String callId, String funTag, String u1,
			String u2, boolean ret) {
		
		String msg = "";
		if(ret){
			msg = String.format(Locale.US, "LOGANALYSE %s %d %s %s %s %s\n", callId, System.currentTimeMillis(),
					funTag, u1, u2, "succ");
		}else{
			msg = String.format(Locale.US, "LOGANALYSE %s %d %s %s %s %s\n", callId, System.currentTimeMillis(),
					funTag, u1, u2, "fail");
		}
		log(msg);
	}

	/**
	 * 
	 * @param callId if none,please give ""
	 * @param funTag
	 * @param u1
	 * @param u2
	 */
	public static void log(String callId, String funTag, String u1, String u2) {
		
		// Same layout as the overload above, but without the trailing succ/fail field.
		String msg = String.format(Locale.US, "LOGANALYSE %s %d %s %s %s\n", callId, System.currentTimeMillis(), funTag, u1, u2);
		log(msg);
	}
	
	private static void log(String logStr){
		
		// UTF-8 is supported on every Java platform, so this catch is not expected to run.
		try {
			log(logStr.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the class lock, so initialization, rollover and the write counter run one thread at a
	 * time.
	 */
	private static synchronized void log(byte[] msg) {
		if (!mIntialized) {
			try {
				
				intialize();
			} catch (Exception e) {
				
			}
		}

		// A null stream means opening failed, so this message is dropped. The flag is cleared so
		// that the next call tries to initialize again.
		FileOutputStream flog = mSystemLog;
		if (flog == null) {
			mIntialized = false;
			return;
		}

		String name = mFileNameFormatter.get().format(
				System.currentTimeMillis());

		// After midnight the formatted name differs from lastFileName, or the file may have been
		// removed. In either case the stream is closed and the call repeats, which reinitializes
		// against the current day's file.
		if (!lastFileName.equals(name)||!new File(lastFilePath).exists()) {//文件已过期，需要重新初始化
			close();
			log(msg);
			return;
		}

		FileLock lock = null;
		try {
			flushCount ++ ;
			// The channel lock is held only for this write and is released in finally, so
			// processes sharing the file take turns.
			lock = flog.getChannel().lock();
			flog.write(msg);
			
			// flush runs on the fifth write, and the counter then restarts from 0.
			if (flushCount % 5 == 0) {
				flushCount = 0;
				flog.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Closing after a write error also clears the init flag, so the next message reopens
			// the file.
			close();
		} finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Returns without setting the stream if mkdirs or createNewFile fails, which makes the caller
	 * drop the message.
	 */
	private static void intialize() throws IOException {
		File logDir = new File(String.format(Locale.US, "%s/rkvelog/", getSDCardPath()));
		if (!logDir.exists())
			if (!logDir.mkdirs())
				return;

		StringBuilder path = new StringBuilder();
		path.append(logDir.getAbsolutePath());
		String name = mFileNameFormatter.get().format(
				System.currentTimeMillis());

		path.append(String.format(Locale.US, "/%s%s.log", LOGFILE_PREFIX, name));
		File logFile = new File(path.toString());
		Log.i(TAG, "log file path = " + logFile.getAbsolutePath());
		
		if (!logFile.exists()) {
			if (!logFile.createNewFile()) {
				return;
			}
		}

		lastFilePath = logFile.getAbsolutePath();
		lastFileName = name;

		// Append mode keeps earlier lines when the same day's file is reopened.
		mSystemLog = new FileOutputStream(logFile, true);

		mIntialized = true;
		Log.i(TAG, "init sucess");
	}

	private static void close() {
		mIntialized = false;

		if (mSystemLog != null) {
			try {
				mSystemLog.close();
			} catch (IOException e) {

			}
		}

		mSystemLog = null;
	}

	private static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

}
