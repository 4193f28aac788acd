// Stand-in for an outside payment plug-in's helper. No payment is ever made: the plug-in counts as not installed
// (startPay answers -1) unless a test's own call sets it installed; then startPay starts nothing and hands the
// result the test chose ("success", "fail" or "cancel"; default "cancel") to the activity's onActivityResult as
// extra "pay_result" (null: a result without extras). installUPPayPlugin opens nothing, it only logs.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UPPayAssistEx {
	private static final String TAG = "UPPayAssistEx";
	private static final int REQUEST_CODE = 10;
	private static boolean installed = false;
	private static String payResult = "cancel";

	/** For tests only. */
	public static void setInstalledForTest(boolean isInstalled) {
		installed = isInstalled;
	}

	/** For tests only: "success", "fail" or "cancel"; null gives a result intent without extras. */
	public static void setPayResultForTest(String result) {
		payResult = result;
	}

	/** 0 started, -1 plug-in not installed. */
	public static int startPay(final Activity activity, String spId, String sysProvider, String tn, String mode) {
		Log.i(TAG, "startPay tn=" + tn + " mode=" + mode + " installed=" + installed);
		if (!installed)
			return -1;
		final Intent data = new Intent();
		if (payResult != null)
			data.putExtra("pay_result", payResult);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					m.setAccessible(true);
					m.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, data);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e.getCause()); // the activity's own failure, as on a device
				} catch (Exception e) {
					Log.w(TAG, "result not delivered: " + e);
				}
			}
		});
		return 0;
	}

	public static void installUPPayPlugin(Context context) {
		Log.i(TAG, "installUPPayPlugin: stand-in, nothing to install");
	}
}
