/*
 * Starts a Baidu LocationClient and turns a received result into one comma-joined text of time, x,
 * y and detail. If Wi-Fi is off, a dialog first offers to switch it on. Each received string goes
 * through requestUpdateLocation, which pulls the fields out with getKey. callBack then stops the
 * client and delivers the text. It goes either to a GPSListenert or, when none is set, as a
 * JavaScript call of the function named by fName in the Explorer context, which also shows and
 * then closes a progress message.
 */
package com.syrerel.gas.plugins;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.syrerel.gas.Explorer;
import com.syrerel.gas.R;
import com.syrerel.gas.lib.SacBrowser;
import com.syrerel.gas.weight.DialogListener;
import com.syrerel.gas.weight.SacDialog;
import com.baidu.location.LocServiceMode;
import com.baidu.location.LocationChangedListener;
import com.baidu.location.LocationClient;
import com.baidu.location.ReceiveListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 基于百度GPS
 */
public class Gps {
	private LocationClient mLocation = null;
	private String callBack = "";
	private Context mCtx = null;
	private StringBuffer sb = new StringBuffer();;
	public static void getLocation(Context ctx, String fName) {
		new Gps(ctx, fName);
	}

	public Gps(Context ctx, String fName) {
		callBack = fName;
		mCtx = ctx;
		final WifiManager wifiManager = (WifiManager) mCtx
				.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			SacDialog dialog = SacDialog.Show(mCtx, new DialogListener() {
				public void Confirm() {
					// 启用WiFi
					wifiManager.setWifiEnabled(true);
				}

				public void Cancel() {
				}
			}, "获取位置信息需要启用WIFI功能，是否启用 ? ", null, R.drawable.dialog_warning);
			dialog.setBtnName(true, "允许");
			dialog.setBtnName(false, "禁用");
		}
		mLocation = new LocationClient(mCtx);
		mLocation
				.addLocationChangedlistener(new LocationChangedListener() {
					public void onLocationChanged() {
						mLocation.getLocation();
					}
				});
		mLocation.addRecerveListener(new ReceiveListener() {
			public void onReceive(String arg0) {
				requestUpdateLocation(arg0);
			}
		});
		mLocation.setProdName("www.prodname.example");
		mLocation.setAddrType("detail");
		mLocation.setCoorType("gcj02");
		mLocation.openGPS();
		mLocation.setServiceMode(LocServiceMode.Background);
		mLocation.setTimeSpan(5000);
		mLocation.start();
		// A null name, which the listener constructor passes, sends no progress message; otherwise
		// ctx must be an Explorer.
		if (fName != null) {
			Explorer ex = (Explorer) ctx;
			ex.sendMessage(SacBrowser.PROGRESS_BAR, "正在定位...");
		}
	}

	private GPSListenert mListener;

	public Gps(Context ctx, GPSListenert l) {
		// Chains to the name constructor with a null name, so the client is already started before
		// mListener is assigned here.
		this(ctx, (String) null);
		mListener = l;
	}

	/**
	 * Null results are ignored and the client keeps running; a missing field is written as an
	 * empty entry between commas.
	 */
	private void requestUpdateLocation(String result) {
		if (result != null) {
			sb=new StringBuffer();
			sb.append("" + getKey("time", ",", result));
			sb.append("," + getKey("x", ",", result));
			sb.append("," + getKey("y", ",", result));
			sb.append("," + getKey("detail", ",", result));
			callBack();
		}
	}

	/**
	 * Stops the client before delivering, so later updates do not reach either target; without a
	 * listener mCtx must be an Explorer.
	 */
	private void callBack() {
		destroy();
		if (mListener != null) {
			mListener.recevice(sb.toString());
			return;
		}
		Explorer mAexplorer = (Explorer) mCtx;
		String jscript = "javascript:" + callBack + "(\""
				+ jsString(sb.toString()) + "\")";
		mAexplorer.execJs(jscript);
		mAexplorer.sendMessage(SacBrowser.PROGRESS_BAR_CLOSE, "");
	}

	private static String jsString(String value) {
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '%'
					|| c == '<' || c == '>' || c == '&' || c == 0x2028
					|| c == 0x2029) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Takes the text after "key": up to the next comma; a comma is appended to source so the last
	 * field also matches, and the last match wins. Example: for {"x":"116.3","y":"39.9"} and key y
	 * the match is "y":"39.9"}, and stripping quotes and braces leaves 39.9. A value holding a
	 * comma is cut at it.
	 */
	private String getKey(String sStr, String eStr, String source) {
		String res = "";
		String s = "\"" + sStr + "\":";
		Pattern p = Pattern.compile(s + "[^,]*,");
		Matcher m = p.matcher(source + ",");
		while (m.find()) {
			res = m.group().substring(s.length(), m.group().length() - 1);
		}
		if (!"".equals(res)) {
			res = res.replace("\"", "").replace("}", "");
		}
		return res.trim();
	}

	/**
	 * A repeated call finds mLocation null and ends in the catch, which only prints the stack
	 * trace.
	 */
	protected void destroy() {
		try {
			mLocation.removeLocationChangedLiteners();
			mLocation.removeReceiveListeners();
			mLocation.closeGPS();
			mLocation.stop();
			mLocation = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public interface GPSListenert {
		public void recevice(String result);
	}
}
