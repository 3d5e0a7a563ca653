/*
 * String helpers.
 */
package com.calvodor.sdkbase.util;

public class Tools {

	/**
	 * 使用分隔符将对象数组连接为字符串
	 * 
	 * @param objs
	 *            对象数组
	 * @param flag
	 *            分隔符
	 */
	public static String join(Object[] objs, String flag) {
		if (objs == null || objs.length == 0)
			return "";

		flag = flag == null ? "" : flag;
		StringBuffer sb = new StringBuffer();
		// For example, ["a", null, 3] with "," builds "a,null,3," and the trailing separator is
		// then cut to give "a,null,3".
		for (Object obj : objs)
			sb.append(String.valueOf(obj)).append(flag);

		// 去掉末尾多余的分隔符
		sb.setLength(sb.length() - flag.length());
		return sb.toString();
	}
}
