package com.gardazo.BusinessCard.api;

import android.util.Log;

/**
 * Trace output of BusinessCard; it only logs.
 */
public class TRACE {
	private static final String TAG = "BusinessCard";

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
