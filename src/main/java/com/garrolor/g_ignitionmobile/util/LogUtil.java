/*
 * Debug logger that prefixes each message with the class, method and line of the caller found by
 * walking the current thread's stack. It can also prefix the callers above it. Both d overloads
 * share getLogString and write under one fixed tag only while DEBUG_LOG is true.
 */
package com.garrolor.g_ignitionmobile.util;

import android.util.Log;

/*******************************************************************************
 * <pre>
 * LogUtilドクラス
 * 説明 : ログ用共通
 * </pre>
 ******************************************************************************/

public class LogUtil {
	/*
	 ****************************************
	 * フィールド
	 ****************************************
	 */

	/** TAG */
	private static String TAG = "G-Ignition";

	/** デバッグログ設定 */
	private static boolean DEBUG_LOG;

	/*
	 ****************************************
	 * メソッド
	 ****************************************
	 */
	// インスタンス化させない
	private LogUtil() {
	}

	/**
	 * ログ標準関数
	 *
	 * @param   message
	 * 		ログ文字列
	 */
	public static void d(String message) {
		// The stack walk runs only inside this check, so nothing is built when logging is off.
		if (DEBUG_LOG) {
			Log.d(TAG, getLogString(message, 0));
		}
	}

	/**
	 * ログ関数
	 *
	 * @param   message
	 * 		ログ文字列
	 * @param   beforLevel
	 * 		遡るメソッド数
	 */
	public static void d(String message, int beforLevel) {
		if (DEBUG_LOG) {
			Log.d(TAG, getLogString(message, beforLevel));
		}
	}

	/**
	 * 文字列作成
	 *
	 * @param   message
	 * 		ログ文字列
	 * @param   beforLevel
	 * 		遡るメソッド数
	 */
	private static String getLogString(String message, int beforLevel) {
		StringBuilder stringBuilder = new StringBuilder();

		// メソッド数分繰り返す
		for (int i = beforLevel; i >= 0; i--) {

			// 取得するスタックトレース情報の位置を変更
			StackTraceElement[] elements = Thread.currentThread().getStackTrace();
			// Offset 4 steps past the frames of the stack capture, getLogString and d, so i = 0 is
			// d's caller; a beforLevel deeper than the stack throws
			// ArrayIndexOutOfBoundsException.
			StackTraceElement element = elements[i + 4];
			String className = element.getClassName();
			// With no dot, lastIndexOf gives -1 and the whole name is kept; nested classes keep
			// their $ suffix.
			className = className.substring(className.lastIndexOf(".") + 1);
			String methodName = element.getMethodName();
			int lineNumber = element.getLineNumber();

			stringBuilder.append(className)
					.append(".")
					.append(methodName)
					.append("()L")
					.append(lineNumber);

			// 最後じゃなければ境界を追加する
			if (i != 0) {
				stringBuilder.append(" -> ");
			}
		}

		// メッセージ
		stringBuilder.append(" : ")
				.append(message);

		return stringBuilder.toString();
	}
}
