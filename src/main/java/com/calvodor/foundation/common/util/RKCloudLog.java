/*
 * Static logger that sends each message to three places: a daily log file under external storage,
 * Android logcat and an optional callback. The level methods v, d, i, w and e do nothing unless
 * setDebug(true) was called. They prefix the caller's method and line, append to the file through
 * the private byte writer, then write to logcat and the callback. File output also needs
 * setContext. The file opens lazily on the first write and switches when the date changes or the
 * file disappears. Old files are pruned when an existing directory is reopened. All file state is
 * changed under the class lock.
 */
package com.calvodor.foundation.common.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RKCloudLog {

	private static final String TAG = RKCloudLog.class.getSimpleName();

	/**
	 * Receives every message a level method emits, and every message from log(int, ...) whatever
	 * the debug flag.
	 */
	private static RKCloudLogCallBack mLogCallBack = null;
	private static Context CONTEXT = null;
	private static boolean IS_DEBUG = false;

	/**
	 * Age in days at which deleteOlderLogFile removes a log file.
	 */
	private static final int LOG_EXPIRED_TIME = 10;
	private static final String LOGFILE_PREFIX = "";
	private static FileOutputStream mSystemLog = null;
	/**
	 * True once intialize has opened a file. It is cleared by close and when the stream is found
	 * null, so the next write retries opening.
	 */
	private static boolean mIntialized = false;

	public static void setRKCloudLogCallBack(RKCloudLogCallBack logCallBack) {
		RKCloudLog.mLogCallBack = logCallBack;
	}

	public static void setDebug(boolean debug) {
		IS_DEBUG = debug;
	}

	public static void setContext(Context context) {
		CONTEXT = context;
	}

	public static void v(String tag, String str) {
		if (!IS_DEBUG) {
			return;
		}

		str = getCallerInfo() + " : " + str;
		log(tag, str);
		Log.v(tag, str);
		if (null != mLogCallBack) {
			mLogCallBack.onLog(android.util.Log.VERBOSE, tag, str);
		}
	}

	public static void d(String tag, String str) {
		if (!IS_DEBUG) {
			return;
		}

		str = getCallerInfo() + " : " + str;
		log(tag, str);
		Log.d(tag, str);
		if (null != mLogCallBack) {
			mLogCallBack.onLog(android.util.Log.DEBUG, tag, str);
		}
	}

	public static void i(String tag, String str) {
		if (!IS_DEBUG) {
			return;
		}

		str = getCallerInfo() + " : " + str;
		log(tag, str);
		Log.i(tag, str);
		if (null != mLogCallBack) {
			mLogCallBack.onLog(android.util.Log.INFO, tag, str);
		}
	}

	public static void e(String tag, String str) {
		if (!IS_DEBUG) {
			return;
		}

		str = getCallerInfo() + " : " + str;
		log(tag, str);
		Log.e(tag, str);
		if (null != mLogCallBack) {
			mLogCallBack.onLog(android.util.Log.ERROR, tag, str);
		}
	}

	public static void e(String tag, String str, Throwable throwable) {
		if (!IS_DEBUG) {
			return;
		}

		str = getCallerInfo() + " : " + str;
		// The file gets the message plus the formatted stack trace, and logcat gets the throwable
		// itself. The callback gets only the message, without the trace.
		String content = str + '\n' + getStackTraceString(throwable);
		log(tag, content);
		Log.e(tag, str, throwable);
		if (null != mLogCallBack) {
			mLogCallBack.onLog(android.util.Log.ERROR, tag, str);
		}
	}

	/**
	 * Returns "" for null, and also when any throwable in the cause chain is an
	 * UnknownHostException, so host-lookup failures are logged without a trace.
	 */
	public static String getStackTraceString(Throwable tr) {
		if (tr == null) {
			return "";
		}

		// Skip stack traces caused by UnknownHostException
		Throwable t = tr;
		while (t != null) {
			if (t instanceof UnknownHostException) {
				return "";
			}
			t = t.getCause();
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		tr.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	public static void w(String tag, String str) {
		if (!IS_DEBUG) {
			return;
		}

		str = getCallerInfo() + " : " + str;
		log(tag, str);
		Log.w(tag, str);
		if (null != mLogCallBack) {
			mLogCallBack.onLog(android.util.Log.WARN, tag, str);
		}
	}

	public static void w(String tag, String str, Throwable throwable) {
		if (!IS_DEBUG) {
			return;
		}

		str = getCallerInfo() + " : " + str;
		String content = str + '\n' + getStackTraceString(throwable);
		log(tag, content);
		Log.w(tag, str, throwable);
		if (null != mLogCallBack) {
			mLogCallBack.onLog(android.util.Log.WARN, tag, str);
		}
	}

	public static void log(int logLevel, String tag, String str) {
		log(logLevel, tag, str, null);
	}

	/**
	 * Unlike the level methods, this adds no caller prefix and calls the callback even with
	 * debugging off; file and logcat output still need the debug flag. A trace is appended
	 * straight onto str, with no newline between them.
	 */
	public static void log(int logLevel, String tag, String str, Throwable throwable) {
		if (null != throwable) {
			str += getStackTraceString(throwable);
		}

		RKCloudLog.log(String.format("[%s] (%s): %s\n", mFormatter.get().format(new Date()), tag, str));
		switch (logLevel) {
		case android.util.Log.VERBOSE:
			if (IS_DEBUG) {
				if (throwable == null) {
					Log.v(tag, str);
				} else {
					Log.v(tag, str, throwable);
				}
			}
			break;
		case android.util.Log.DEBUG:
			if (IS_DEBUG) {
				if (throwable == null) {
					Log.d(tag, str);
				} else {
					Log.d(tag, str, throwable);
				}
			}
			break;
		case android.util.Log.INFO:
			if (IS_DEBUG) {
				if (throwable == null) {
					Log.i(tag, str);
				} else {
					Log.i(tag, str, throwable);
				}
			}
			break;
		case android.util.Log.WARN:
			if (IS_DEBUG) {
				if (throwable == null) {
					Log.w(tag, str);
				} else {
					Log.w(tag, str, throwable);
				}
			}
			break;
		case android.util.Log.ERROR:
			if (IS_DEBUG) {
				if (throwable == null) {
					Log.e(tag, str);
				} else {
					Log.e(tag, str, throwable);
				}
			}
			break;
		// Levels outside VERBOSE to ERROR go to logcat at debug level, while the callback still
		// receives the original logLevel.
		default:
			if (IS_DEBUG) {
				if (throwable == null) {
					Log.d(tag, str);
				} else {
					Log.d(tag, str, throwable);
				}
			}
			break;
		}

		if (null != mLogCallBack) {
			mLogCallBack.onLog(logLevel, tag, str);
		}
	}

	/**
	 * File-only entry point. It writes one "[MM-dd HH:mm:ss.SSS] (tag): message" line and touches
	 * neither logcat nor the callback.
	 */
	public static void log(String tag, String str) {
		RKCloudLog.log(String.format("[%s] (%s): %s\n", mFormatter.get().format(new Date()), tag, str));
	}

	private static void log(String message) {
		try {
			RKCloudLog.log(message.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on the class, so the stream, counter and file-name fields change under one
	 * lock. Errors from intialize are ignored here. A null stream afterwards means opening failed,
	 * so the flag is cleared and the message dropped.
	 */
	private static synchronized void log(byte[] buffer) {
		if (!IS_DEBUG || CONTEXT == null) {
			return;
		}

		if (!mIntialized) {
			try {
				intialize();
			} catch (Exception e) {
			}
		}

		FileOutputStream flog = mSystemLog;
		if (flog == null) {
			mIntialized = false;
			return;
		}

		String fileName = mFileNameFormatter.get().format(System.currentTimeMillis());
		// Rolls over when the day changes or the file was deleted. close drops the stream, and the
		// recursive call reinitializes with today's file before writing. If reopening fails, that
		// call returns at the null check, so the recursion normally ends after one step.
		if (!lastFileName.equals(fileName) || !new File(lastFilePath).exists()) {
			close();
			RKCloudLog.log(buffer);
			return;
		}

		FileLock lock = null;

		try {
			flushCount++;
			// An exclusive lock on the file channel keeps writes from other processes sharing this
			// file from interleaving. Any write error closes the stream, so the next call reopens
			// it.
			lock = flog.getChannel().lock();
			flog.write(buffer);
			if (flushCount % 5 == 0) {
				flushCount = 0;
				flog.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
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
	 * Date string and absolute path of the open file. intialize sets them, and each write compares
	 * against them to detect rollover.
	 */
	private static String lastFileName, lastFilePath;
	private static int flushCount = 0;

	/**
	 * Per-thread formatters, because SimpleDateFormat is not thread-safe. This one stamps each
	 * line; the next one names the daily file.
	 */
	private static ThreadLocal<DateFormat> mFormatter = new ThreadLocal<DateFormat>() {

		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
		}

	};

	private static ThreadLocal<DateFormat> mFileNameFormatter = new ThreadLocal<DateFormat>() {

		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		}

	};

	/**
	 * Opens <external
	 * storage>/Android/data/<package>/com.calvodor.foundation.sdk/log/<yyyy-MM-dd>.log in append
	 * mode, so restarts on the same day extend the same file. Old files are pruned only when the
	 * directory already exists. Each early return leaves mSystemLog null, which the caller treats
	 * as failure.
	 */
	private static void intialize() throws IOException {
		File logDir = new File(String.format("%s/Android/data/%s/com.calvodor.foundation.sdk/log/", getSDCardPath(),
				CONTEXT.getPackageName()));
		if (IS_DEBUG) {
			Log.i(TAG, "log dir path = " + logDir.getAbsolutePath());
		}

		if (!logDir.exists()) {
			if (!logDir.mkdirs()) {
				return; // can't make directory
			}
		} else {
			deleteOlderLogFile(logDir);
		}

		String fileName = mFileNameFormatter.get().format(System.currentTimeMillis());
		File logFile = new File(String.format(Locale.US, "%s/%s%s.log", logDir.getAbsolutePath(), LOGFILE_PREFIX,
				fileName));
		if (IS_DEBUG) {
			Log.i(TAG, "log file path = " + logFile.getAbsolutePath());
		}

		if (!logFile.exists() && !logFile.createNewFile()) {
			return; // can't create file
		}

		lastFilePath = logFile.getAbsolutePath();
		lastFileName = fileName;
		mSystemLog = new FileOutputStream(logFile, true);
		mIntialized = true;
		if (IS_DEBUG) {
			Log.i(TAG, "init sucess");
		}
	}

	/**
	 * Names are compared as text with the file name for ten days ago. Because yyyy-MM-dd sorts in
	 * date order, a log from ten days back compares equal and is deleted, while one from nine days
	 * back sorts later and stays.
	 */
	private static void deleteOlderLogFile(File logFileDir) {
		File[] logs = logFileDir.listFiles();
		if (logs == null || logs.length <= 0) {
			return;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -LOG_EXPIRED_TIME);
		String expire = String.format("%s%s.log", LOGFILE_PREFIX,
				new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime()));

		String fullFileName = null;
		for (File file : logs) {
			if (file.isFile()) {
				fullFileName = file.getName();
				if (fullFileName.compareToIgnoreCase(expire) <= 0) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Clears the initialized flag along with the stream, so the next write calls intialize again.
	 */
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

	/**
	 * Reads frame 4 of the current stack to prefix messages with a method name and line, such as
	 * doWork[42]. It is called only from the level methods; calling it through another path would
	 * shift which frame is reported.
	 */
	private static String getCallerInfo() {
		return Thread.currentThread().getStackTrace()[4].getMethodName() + "[" + Thread.currentThread().getStackTrace()[4].getLineNumber() + "]";
	}
}
