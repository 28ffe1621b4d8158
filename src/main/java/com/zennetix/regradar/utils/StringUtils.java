/*
 * Static string helpers: checking that a device id is present and not all zeros, and turning an
 * HTML fragment into plain text.
 */
package com.zennetix.regradar.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * Returns false for null, empty or all-zero ids and true otherwise.
	 */
	public static boolean verifyDeviceId(String deviceId) {
		boolean isVerify = false;
		if (!TextUtils.isEmpty(deviceId)) {
			boolean isAllZero = true;
			for (int i = 0; i < deviceId.length(); i++) {
				char aChar = deviceId.charAt(i);
				// 48 is the character '0'; any other character makes the id valid, so "000" fails
				// and "001" passes.
				if (aChar != 48) {
					isAllZero = false;
					break;
				}
			}

			if (isAllZero)
				isVerify = false;
			else
				isVerify = true;
		}
		return isVerify;
	}

	public static String trim(String content) {
		if (TextUtils.isEmpty(content)) {
			return "";
		}
		// Line breaks become newlines before tag stripping; otherwise the tag pattern would delete
		// "</br>" outright.
		String htmlStr = content.replace("&nbsp;", "").replace("</br>", "\n"); // 含html标签的字符串
		String textStr = "";
		java.util.regex.Pattern p_script;
		java.util.regex.Matcher m_script;
		try {
			String regEx_script = "<[^>]+>"; // 定义HTML标签的正则表达式
			p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
			m_script = p_script.matcher(htmlStr);
			htmlStr = m_script.replaceAll(""); // 过滤html标签
			// All ASCII spaces are removed too, so "<p>a b</p>" becomes "ab".
			htmlStr = htmlStr.replace(" ", "");
			textStr = htmlStr;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return textStr;// 返回文本字符串
	}
}
