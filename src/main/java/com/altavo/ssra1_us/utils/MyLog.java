/*
 * Wraps android.util.Log so that every call is skipped while the shared static isDebug flag is
 * false.
 */
package com.altavo.ssra1_us.utils;

import android.util.Log;

public class MyLog {

	/**
	 * Public and mutable: setting it to false at runtime silences all four methods at once.
	 */
	public static boolean isDebug = true;

	/**
	 * 打印i消息
	 */
	public static void i(String tag, String msg) {
		if (isDebug) {
			Log.i(tag, msg);
		}
	}

	/**
	 * 打印e消息
	 */
	public static void e(String tag, String msg) {
		if (isDebug) {
			Log.e(tag, msg);
		}
	}

	/**
	 * 打印v消息
	 */
	public static void v(String tag, String msg) {
		if (isDebug) {
			Log.v(tag, msg);
		}
	}

	/**
	 * 打印d消息
	 */
	public static void d(String tag, String msg) {
		if (isDebug) {
			Log.d(tag, msg);
		}
	}
}
