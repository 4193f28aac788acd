/*
 * Requests a position through the location client library, set up for bd09ll coordinates with
 * address lookup. Each JSON reply is turned into the {code,message,content} shape the page
 * expects. If Wi-Fi is off, the constructor offers to enable it with a dialog but carries on
 * without waiting. Replies pass through requestUpdateLocation to callBack. With a GPSListenert,
 * the string is handed over and the client keeps running. Without one, the page's progress
 * indicator is closed, window.locationCallBack__ is called and the client is released.
 */
package com.syrerel.gas.plugins.gprs;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.syrerel.gas.Explorer;
import com.syrerel.gas.R;
import com.syrerel.gas.lib.SacBrowser;
import com.syrerel.gas.webkit.WebPageActivity;
import com.syrerel.gas.webkit.Webs;
import com.syrerel.gas.weight.DialogListener;
import com.syrerel.gas.weight.SacDialog;
import com.baidu.location.LocServiceMode;
import com.baidu.location.LocationChangedListener;
import com.baidu.location.LocationClient;
import com.baidu.location.ReceiveListener;

import org.json.JSONObject;

/**
 * 根据网络位置信息获取当前位置
 */
public class NWLocation {

	/**
	 * Coordinate type requested from the client and echoed as coortype in each result.
	 */
	private static final String CoorType = "bd09ll";
	/**
	 * Pipe-separated address fields requested for the addr object in replies.
	 */
	private static final String AddrType = "country|province|city|district|street|street_number";
	private LocationClient mLocation = null;
	private Context mCtx = null;
	private GPSListenert mListener = null;
	private static final int TimeSpan = 3000;

	public NWLocation(Context cx, GPSListenert listenert) {
		mListener = listenert;
		mCtx = cx;
		// The dialog only asks: choosing Cancel leaves Wi-Fi off, and the client starts either
		// way.
		final WifiManager wM = ((WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE));
		if (!wM.isWifiEnabled()) {
			SacDialog dialog = SacDialog.Show(mCtx, new DialogListener() {
				@Override
				public void Cancel() {
				}

				@Override
				public void Confirm() {
					wM.setWifiEnabled(true);
				}
			}, "获取位置信息需要启用WIFI功能，是否启用 ? ", null, R.drawable.dialog_warning);
			dialog.setBtnName(true, "允许");
			dialog.setBtnName(false, "禁用");
		}

		mLocation = new LocationClient(mCtx);
		// A change notice only triggers getLocation; the data itself arrives through the receive
		// listener below.
		mLocation.addLocationChangedlistener(new LocationChangedListener() {
			@Override
			public void onLocationChanged() {
				mLocation.getLocation();
			}
		});

		mLocation.addRecerveListener(new ReceiveListener() {
			@Override
			public void onReceive(String recevie) {
				requestUpdateLocation(recevie);
			}
		});

		// 配置请求定位的地址查询信息
		mLocation.setProdName("www.product.example");
		mLocation.setAddrType(AddrType);
		mLocation.setCoorType(CoorType);
		mLocation.openGPS();
		mLocation.setServiceMode(LocServiceMode.Background);
		// 设置定位频率
		mLocation.setTimeSpan(TimeSpan);
		// 尝试开启连接
		mLocation.start();

		// Only the page's request shows the progress; a listener gets the result alone.
		if (mListener == null) {
			if (mCtx instanceof WebPageActivity) {
				((WebPageActivity) mCtx).sendMessage(Webs.SHOW_PROGRESS, "获取位置...");
			}
			if (mCtx instanceof Explorer) {
				((Explorer) mCtx).sendMessage(SacBrowser.PROGRESS_BAR, "获取位置...");
			}
		}
	}

	/**
	 * With this set, no progress is shown and the client is not destroyed after a reply, so
	 * further replies keep coming.
	 */
	public static interface GPSListenert {
		public void recevice(String retValue);
	}

	public NWLocation(Context cx) {
		this(cx, null);
	}

	/**
	 * The instance is kept reachable only through the client's listeners; its result goes to the
	 * page.
	 */
	public static void getLocation(Context cx) {
		new NWLocation(cx);
	}

	/**
	 * Null replies are ignored; every other reply yields one callBack. Success needs result.error
	 * equal to "161". Then content.radius becomes accuracy, point x and y become longitude and
	 * latitude, and addr is copied whole. Altitude, speed and bearing are left as empty strings.
	 * Any other code or a missing key is caught: code becomes "-1" and the message becomes the
	 * exception's text.
	 */
	private void requestUpdateLocation(String retValue) {
		if (retValue != null) {
			JSONObject mR = new JSONObject();
			put(mR, "code", "1");
			put(mR, "message", "成功获取位置");
			try {
				JSONObject mT = new JSONObject();
				JSONObject mC = new JSONObject(retValue);
				String error = mC.getJSONObject("result").getString("error");

				if (error.equals("161")) {
					String time = mC.getJSONObject("result").getString("time");
					put(mT, "time", time);
					JSONObject mCt = mC.getJSONObject("content");

					put(mT, "altitude", ""); // 海拔高度
					put(mT, "accuracy", mCt.getString("radius")); // 范围
					put(mT, "speed", ""); // 速度
					put(mT, "bearing", ""); // 角度

					put(mT, "coortype", CoorType);

					JSONObject mP = mCt.getJSONObject("point");
					put(mT, "longitude", mP.getString("x"));
					put(mT, "latitude", mP.getString("y"));
					put(mT, "address", mCt.getJSONObject("addr"));
					put(mR, "content", mT);
				} else {
					throw new Exception("获取失败，请重新请求");
				}

			} catch (Exception e) {
				e.printStackTrace();
				put(mR, "code", "-1");
				put(mR, "message", e.getMessage());
			}
			callBack(mR.toString());
		}
	}

	/**
	 * Catches the checked JSONException and only prints it, the same as in GPRSLocation.
	 */
	private void put(JSONObject _t, String key, Object val) {
		try {
			_t.put(key, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On the page path the progress is closed before the script call. destroy then stops the
	 * client, so only the first reply reaches the page.
	 */
	private void callBack(String result) {
		if (mListener != null) {
			mListener.recevice(result);
		} else {
			String jsBack = "window.locationCallBack__(" + result + ")";
			if (mCtx instanceof WebPageActivity) {
				((WebPageActivity) mCtx).sendMessage(Webs.CLOSE_PROGRESS, jsBack);
				((WebPageActivity) mCtx).sendMessage(Webs.JSCRIPT_CALL, jsBack);
			}
			if (mCtx instanceof Explorer) {
				((Explorer) mCtx).sendMessage(SacBrowser.PROGRESS_BAR_CLOSE, "");
				((Explorer) mCtx).sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsBack);
			}
			destroy();
		}
	}

	/**
	 * 释放所有已添加的对象
	 */
	protected void destroy() {
		// Any failure here is caught and printed, including a second call made after mLocation is
		// already null.
		try {
			mLocation.removeLocationChangedLiteners(); // 移除位置监听事件
			mLocation.removeReceiveListeners(); // 移除数据接收监听对象
			mLocation.closeGPS(); // 关闭GPS定位
			mLocation.stop();
			mLocation = null;
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
}
