package com.lorvitro.utils;

import android.util.Log;

/**
 * Log output of the card-reader library. Called from the record thread's reply handler too, so it
 * must never throw.
 */
public class LogUtils {
	private static final String TAG = "CardReader";

	public static void i(String msg) {
		try {
			Log.i(TAG, String.valueOf(msg));
		} catch (Throwable e) {
			// 日志失败不影响读写卡
		}
	}
}
