/*
 * Static helpers for the chat layer. They build per-user message serial numbers, find the storage
 * root and file names, copy files, and export a user's chat database to a chosen folder. They also
 * convert between comma-separated strings and lists and map accounts to display names. The
 * serial-number generator keeps two static fields as shared state, and its method is synchronized
 * so callers in the same second get different counters. File failures are logged through
 * RKCloudLog or swallowed: copyFile reports the outcome as a boolean, while exportChatSdkDB
 * returns nothing.
 */
package com.calvodor.chat.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 聊天相关的工具类
 * 
 */
public class ChatUtils {
	private static final String TAG = ChatUtils.class.getSimpleName();

	/**
	 * The second of the latest serial number and the counter within that second, shared by every
	 * caller and changed only inside the synchronized method below.
	 */
	private static long last_second_timestamp = 0;
	private static int last_random_int = 0;
	private static final String DATABASE_NAME_PREFIX = "rkcloud_chatsdk_db_"; 

	/**
	 * 创建消息流水号
	 */
	public static String createMsgSerialNum() {
		return createMsgSerialNum(RKCloud.getUid());
	}

	/**
	 * The counter resets when the epoch second changes. For user "Alice" at second 1000, calls
	 * give "alice-1000-000", then "alice-1000-001". Past 999 the %03d field widens to four digits
	 * rather than wrapping.
	 */
	static synchronized String createMsgSerialNum(String userName) {
		long currTime = System.currentTimeMillis() / 1000;
		if (currTime != last_second_timestamp) {
			last_second_timestamp = currTime;
			last_random_int = 0;
		}
		return String.format("%s-%d-%03d", userName.toLowerCase(Locale.US), last_second_timestamp,
				last_random_int++);
	}

	/**
	 * 获取sd卡路径
	 */
	public static String getSdCardPath() {
		String sdDir = null;
		// When external storage is not mounted, the system root directory is returned instead.
		boolean isSDcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (isSDcardExist) {
			sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			sdDir = Environment.getRootDirectory().getAbsolutePath();
		}
		return sdDir;
	}

	/**
	 * 获取文件名称
	 * 
	 * @param filePath
	 *            文件路径
	 */
	public static String getFileName(String filePath) {

		if (TextUtils.isEmpty(filePath)) {
			return null;
		}

		// Returns the text after the last separator: "/a/b/c.jpg" gives "c.jpg". Both "c.jpg" (no
		// separator) and "/a/b/" (empty tail) give null.
		int position = filePath.lastIndexOf(File.separator);
		if (position == -1) {
			return null;
		}

		String filename = filePath.substring(position + 1);
		if (TextUtils.isEmpty(filename)) {
			return null;
		}
		return filename;
	}

	/**
	 * 复制文件
	 * 
	 * @param srcFile
	 *            源文件
	 * @param destFile
	 *            目的文件
	 * @return 是否成功
	 */
	public static boolean copyFile(File srcFile, File destFile) {
		// result becomes true only after every byte has been read and written. A failure to close
		// either stream afterwards is logged but does not change it.
		boolean result = false;
		FileInputStream input = null;
		FileOutputStream output = null;

		try {
			input = new FileInputStream(srcFile);
			output = new FileOutputStream(destFile);
			byte[] buffer = new byte[4096];
			int n = 0;
			while (-1 != (n = input.read(buffer))) {
				output.write(buffer, 0, n);
			}
			result = true;
		} catch (Exception e) {
			RKCloudLog.w(TAG, "copyFile--error, info=" + e.getMessage());
			e.getStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					RKCloudLog.w(TAG, "copyFile--close input stream error, info=" + e.getMessage());
					e.getStackTrace();
				}
			}

			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					RKCloudLog.w(TAG, "copyFile--close output stream error, info=" + e.getMessage());
					e.getStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * 导出sdk聊天对应的数据库文件
	 * 
	 * @param userAccount 用户账号
	 * @param rootDir 文件导出至的目标文件夹
	 */
	public static void exportChatSdkDB(String userAccount, String rootDir) {
		// Needs a context from RKCloud and a non-empty account, and otherwise returns silently.
		// rootDir is joined without a separator, so it must end with one: "/sdcard/out/" and
		// "alice" give "/sdcard/out/rkcloud_chatsdk_db_alice.db".
		Context mContext = RKCloud.getContext();
		if (mContext == null) {
			return ;
		}

		if (TextUtils.isEmpty(userAccount)) {
			return;
		}

		String dbName = String.format("%s%s", DATABASE_NAME_PREFIX, userAccount);
		String filePath = String.format("%s%s.db", rootDir, dbName);// 要导出的文件路径

		File file = new File(filePath); // 要导出的文件
		// 判断导出目录是否存在，如果不存在，则创建
		if (!file.getParentFile().exists()) {
			if (!file.getParentFile().mkdirs()) {
				// 创建文件目录失败
				return ;
			}
		}

		 
		// 判断导出文件是否存在
		if (file.exists()) {
			// 如果存在的话就删除该导出文件
			file.delete();
		}

		// Any older export is deleted and recreated empty before copying. If creation fails, the
		// method gives up without copying.
		try {
			// 创建导出文件
			if (!file.createNewFile()) {
				return ; 
			}
		} catch (IOException e1) {
			return ;
		}

		FileInputStream fin = null;
		FileOutputStream fos = null;
		try {
			// The source is the app database with the same name, resolved by getDatabasePath. Copy
			// errors are swallowed, which can leave a partial or empty export.
			fin = new FileInputStream(mContext.getDatabasePath(dbName));
			fos = new FileOutputStream(filePath);
			byte[] buffer = new byte[4089];
			int len = -1;
			while ((len = fin.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
				}
			}

			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 将字符串转换为逗号分隔
	 */
	public static String joinStrings(List<String> contents) {
		// Trims each element, skips empty ones, then drops the trailing comma: [" a ", "", "b"]
		// gives "a,b", and an empty list gives "". A null list or element throws
		// NullPointerException.
		StringBuffer results = new StringBuffer();
		for (String content : contents) {
			content = content.trim();
			if (!TextUtils.isEmpty(content)) {
				// 只处理非空+去除前后空格的元素
				results.append(content).append(",");
			}
		}

		if (results.length() > 0) {
			results.deleteCharAt(results.length() - 1);
		}

		return results.toString();
	}
	
	/**
	 * 将逗号分隔的字符串转换为集合
	 */
	public static List<String> splitString(String content) {
		List<String> results ;
		if (!TextUtils.isEmpty(content)) {
			// StringTokenizer drops empty tokens between adjacent commas, but a blank token is
			// trimmed to "" and kept. So "a,,b" gives [a, b], while "a, ,b" gives [a, "", b].
			StringTokenizer token = new StringTokenizer(content, ",");
			results = new ArrayList<String>(token.countTokens());
			while (token.hasMoreElements()) {
				// 去除前后空格
				results.add(token.nextToken().trim());
			}
		} else {
			// 如果内容为空，则返回一个0个元素的集合
			results = new ArrayList<String>();
		}
		
		return results;
	} 
	
	/**
	 * 拼接对应的联系人姓名
	 * 
	 * @param accounts
	 *            联系人账号列表
	 * @param contacts
	 *            所有联系人账号列表要所有联系人用户姓名的缓存
	 */
	public static String assembleContactNames(List<String> accounts, Map<String, String> contacts) {
		// Each account is replaced by its name from contacts when that name is non-empty, and kept
		// as is otherwise. The lookup is case-sensitive. With [u1, u2] and only u1 mapped to
		// "Ann", the result is "Ann,u2". The size check above ensures there is a trailing comma to
		// delete.
		if (null == accounts || accounts.size() == 0) {
			return "";
		}

		StringBuffer sb = new StringBuffer();
		String showName = null;
		for (String account : accounts) {
			showName = contacts.get(account);
			sb.append(TextUtils.isEmpty(showName) ? account : showName).append(",");
		}

		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
	
	/**
	 * 获取联系人真实用户名
	 * @param account	输入不需要区分账号大小写
	 */
	public static String getContactName(String account, Map<String, String> contacts) {
		String showName = null;
		// Scans every key linearly, ignoring case, and stops at the first match. If no key matches
		// or the matched name is empty, the given account itself is returned.
		for(String acc : contacts.keySet()) {
			//不需要区分大小写
			if(acc.equalsIgnoreCase(account)) {
				showName = contacts.get(acc);
				break;
			}
		}
		
		if(TextUtils.isEmpty(showName)) {
			return account;
		}
		return showName;
	}
}
