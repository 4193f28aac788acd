/*
 * Gets one device location through Android's LocationManager and hands it to the hosting web page
 * as JSON passed to window.locationCallBack__. The static entry creates an instance and uses its
 * built-in listener, which routes both results and errors into callBack. start shows a cancellable
 * progress dialog and then picks a path. The automatic path reports the best provider's last known
 * fix, or falls back to network or GPS updates. The GPS path requests GPS updates only. Each
 * success or error report first calls destroy, which dismisses the dialog and stops updates.
 */
package com.syrerel.gas.plugins.gprs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.syrerel.gas.Explorer;
import com.syrerel.gas.R;
import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.lib.SacBrowser;
import com.syrerel.gas.webkit.WebPageActivity;
import com.syrerel.gas.webkit.Webs;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GPRSLocation {
	/**
	 * Type codes for start: TYPE_AUTO tries a cached fix first, TYPE_MODULE goes straight to GPS
	 * updates, and any other value is reported as an error.
	 */
	public static final int TYPE_AUTO = 0;
	public static final int TYPE_MODULE = 2;
	private LocationManager Lm = null;
	/**
	 * Minimum time in milliseconds between updates, passed to requestLocationUpdates.
	 */
	private int timeSpace = 5000;
	/**
	 * Minimum distance in metres between updates, passed together with timeSpace.
	 */
	private int lengSpace = 10;
	private AlertDialog mDialog = null;
	private Context mCtx = null;
	/**
	 * Set by start and called by error and updateToNewLocation, so start must run before either of
	 * them.
	 */
	private GpsListener rBack = null;

	/**
	 * Default listener used by getLoction; success and failure both reach the page through the
	 * same script function.
	 */
	private GpsListener _listener = new GpsListener() {
		@Override
		public void result(String args) {
			callBack(args);
		}

		@Override
		public void error(String args) {
			callBack(args);
		}
	};

	public GPRSLocation(Context ctx) {
		mCtx = ctx;
		mDialog = new ProgressDialog(mCtx);
		mDialog.setTitle(mCtx.getResources().getString(R.string.app_name));
		mDialog.setMessage("正在获取位置信息...");
		mDialog.setIcon(R.drawable.icon);
		Lm = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);
	}

	public static void getLoction(Context ctx, int type) {
		GPRSLocation _location = new GPRSLocation(ctx);
		_location.start(_location._listener, type);
	}

	/**
	 * If the string does not parse, the empty object "{}" is sent instead. The script call goes to
	 * whichever host type mCtx is, and a context of neither type gets nothing.
	 */
	private void callBack(String retValue) {
		JSONObject mT = new JSONObject();
		try {
			mT = new JSONObject(retValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsBack = "window.locationCallBack__(" + mT.toString() + ")";
		if (mCtx instanceof WebPageActivity) {
			((WebPageActivity) mCtx).sendMessage(Webs.JSCRIPT_CALL, jsBack);
		}
		if (mCtx instanceof Explorer) {
			((Explorer) mCtx).sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsBack);
		}
	}

	/**
	 * The dialog is shown before any provider work, so it appears even when the lookup fails at
	 * once. Its cancel button reports an error, which also tears everything down.
	 */
	public void start(GpsListener listener, int type) {
		rBack = listener;
		mDialog.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				error("操作被取消");
			}
		});
		mDialog.show();
		if (type == TYPE_AUTO) {
			getLocationFormAuto();
		} else if (TYPE_MODULE == type) {
			getLocationFromGPS();
		} else {
			error("指定参数不可识别[" + type + "]");
		}
	}

	/**
	 * Catches the checked JSONException and only prints it, so callers need no try blocks.
	 */
	private void put(JSONObject object, String key, Object value) {
		try {
			object.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * getBestProvider with true considers enabled providers only. A cached fix is reported at once
	 * and no updates are requested. Without one, network updates are used if that provider is
	 * listed and enabled. Otherwise GPS is used if listed, and getLocationFromGPS reports it if it
	 * is disabled. Otherwise the result is an error.
	 */
	private void getLocationFormAuto() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);

		String provider = Lm.getBestProvider(criteria, true);
		Location location = null;
		if (provider != null) {
			location = Lm.getLastKnownLocation(provider);
		}
		// isSupported is true when the device lists the provider at all, whether enabled or not.
		if (provider == null || location == null) {
			if (isSupported(LocationManager.NETWORK_PROVIDER) && Lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				getLocationFormNewWork();
			} else if (isSupported(LocationManager.GPS_PROVIDER)) {
				getLocationFromGPS();
			} else {
				error("定位失败，请确认是否支持GPS功能并具已启用");
			}
		} else {
			updateToNewLocation(location);
		}
	}

	private void getLocationFromGPS() {
		boolean supported = isSupported(LocationManager.GPS_PROVIDER);
		if (supported) {
			boolean gpsEnable = Lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (gpsEnable) {
				// Fixes arrive in locationListener. The first usable one ends the request, because
				// updateToNewLocation calls destroy, which removes the listener.
				Lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, timeSpace, lengSpace, locationListener);
			} else {
				error("GPS功能未启用");
			}
		} else {
			error("本机未支持[GPS模块]定位");
		}
	}

	private void getLocationFormNewWork() {
		boolean supported = isSupported(LocationManager.NETWORK_PROVIDER);
		if (supported) {
			boolean newWorkEnable = Lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (newWorkEnable) {
				Lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, timeSpace, lengSpace, locationListener);
			} else {
				error("网络连接未启用");
			}
		} else {
			error("本机未支持[网络模式]定位");
		}
	}

	/**
	 * Exact-name linear search over getAllProviders; an empty list gives false.
	 */
	private boolean isSupported(String module) {
		List<String> providers = Lm.getAllProviders();
		boolean founded = false;
		for (String name : providers) {
			if (name.equals(module)) {
				founded = true;
				break;
			}
		}
		return founded;
	}

	/**
	 * Tears down before notifying, so the listener sees the dialog closed and updates stopped; the
	 * failure code is the string "-1".
	 */
	private void error(String error) {
		destroy();
		JSONObject mR = new JSONObject();
		put(mR, "code", "-1");
		put(mR, "message", error);
		rBack.error(mR.toString());
	}

	/**
	 * Each value becomes a trimmed string, so a longitude of 116.3 is sent as "116.3". The time is
	 * formatted as yyyy-MM-dd HH:mm:ss in the default time zone. The address is an empty object
	 * and the result is {code:"1",message:"1",content:{...}}. A null location is only logged, and
	 * the request stays open.
	 */
	private void updateToNewLocation(Location location) {
		if (location != null) {
			SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String _times = isNull(mFormat.format(location.getTime()));
			String _longitude = isNull(location.getLongitude());
			String _latitude = isNull(location.getLatitude());
			String _altitude = isNull(location.getAltitude());
			String _accuracy = isNull(location.getAccuracy());
			String _speed = isNull(location.getSpeed());
			String _bearing = isNull(location.getBearing());

			JSONObject mC = new JSONObject();
			put(mC, "coortype", "gcj02");
			put(mC, "time", _times);
			put(mC, "longitude", _longitude);
			put(mC, "latitude", _latitude);
			put(mC, "altitude", _altitude);
			put(mC, "accuracy", _accuracy);
			put(mC, "speed", _speed);
			put(mC, "bearing", _bearing);
			put(mC, "speed", _speed);
			put(mC, "address", new JSONObject());

			JSONObject mR = new JSONObject();
			put(mR, "code", "1");
			put(mR, "message", "1");
			put(mR, "content", mC);

			destroy();
			rBack.result(mR.toString());
		} else {
			Logs.d(location);
		}
	}

	/**
	 * Returns an empty string for null, otherwise the trimmed String.valueOf form.
	 */
	private String isNull(Object o) {
		if (o == null) {
			return "";
		} else {
			return String.valueOf(o).trim();
		}
	}

	/**
	 * Only onLocationChanged affects the request; provider and status changes are just logged.
	 */
	LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			updateToNewLocation(location);
		}

		public void onProviderDisabled(String provider) {
			Logs.d(provider);
		}

		public void onProviderEnabled(String provider) {
			Logs.d(provider);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Logs.d(provider + " " + status);
		}
	};

	public interface GpsListener {
		public void result(String arg);

		public void error(String agr);
	}

	/**
	 * Nulls each field after releasing it, so a repeated call skips the dismiss and removeUpdates
	 * steps.
	 */
	private void destroy() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = null;
		if (locationListener != null) {
			Lm.removeUpdates(locationListener);
		}
		locationListener = null;
		Lm = null;
	}
}
