// Stand-in for an outside location SDK's client, backed by android.location: the fix comes from LocationManager
// (NETWORK and, after openGPS(), GPS providers), the address from Geocoder. Coordinates are the device's own; no
// conversion to the coordinate type asked for is made. Without a fix one time span after start(), the change
// listeners are told anyway, so that getLocation() answers the no-fix error. Result JSON: {"result":{"error":"161"|"62","time":...},
// "content":{"point":{"x":lng,"y":lat},"radius":r,"addr":{...}}} ("62" = no fix, without content).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class LocationClient {
	private static final String TAG = "LocationClient";
	private Context mCtx;
	private LocationManager mManager;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Vector<LocationChangedListener> mChanged = new Vector<LocationChangedListener>();
	private Vector<ReceiveListener> mReceive = new Vector<ReceiveListener>();
	private String mAddrType = "";
	private boolean mGps = false;
	private boolean mStarted = false;
	private int mTimeSpan = 0;
	private Location mLocation = null;

	private LocationListener mListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			mLocation = location;
			notifyChanged();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	// no fix one time span after start: announce anyway, getLocation() then answers the no-fix error
	private Runnable mTimeout = new Runnable() {
		public void run() {
			if (mStarted && mLocation == null)
				notifyChanged();
		}
	};

	public LocationClient(Context context) {
		mCtx = context;
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void addLocationChangedlistener(LocationChangedListener listener) {
		mChanged.add(listener);
	}

	public void addRecerveListener(ReceiveListener listener) {
		mReceive.add(listener);
	}

	public void removeLocationChangedLiteners() {
		mChanged.clear();
	}

	public void removeReceiveListeners() {
		mReceive.clear();
	}

	/** Identifies the caller to the vendor's service; nothing to do here. */
	public void setProdName(String name) {
	}

	/** Address fields wanted, '|'-separated: country, province, city, district, street, street_number, detail. */
	public void setAddrType(String type) {
		mAddrType = type == null ? "" : type;
	}

	/** Coordinates are returned as the device gives them. */
	public void setCoorType(String type) {
	}

	public void openGPS() {
		mGps = true;
	}

	public void closeGPS() {
		mGps = false;
	}

	public void setServiceMode(LocServiceMode mode) {
	}

	/** Minimum time between updates, in milliseconds. */
	public void setTimeSpan(int span) {
		mTimeSpan = span;
	}

	/** Listens for fixes on the main thread; a known fix is announced at once, no fix after one time span. */
	public void start() {
		mStarted = true;
		mHandler.post(new Runnable() {
			public void run() {
				if (!mStarted)
					return;
				List<String> providers = new ArrayList<String>();
				providers.add(LocationManager.NETWORK_PROVIDER);
				if (mGps)
					providers.add(LocationManager.GPS_PROVIDER);
				for (String p : providers) {
					try {
						if (!mManager.getAllProviders().contains(p))
							continue;
						mManager.requestLocationUpdates(p, mTimeSpan, 0, mListener);
						Location l = mManager.getLastKnownLocation(p);
						if (l != null && (mLocation == null || l.getTime() > mLocation.getTime()))
							mLocation = l;
					} catch (Exception e) {
						Log.w(TAG, p + ": " + e);
					}
				}
				if (mLocation != null)
					notifyChanged();
				else
					mHandler.postDelayed(mTimeout, mTimeSpan > 1000 ? mTimeSpan : 1000);
			}
		});
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mTimeout);
		try {
			mManager.removeUpdates(mListener);
		} catch (Exception e) {
			Log.w(TAG, "stop: " + e);
		}
	}

	/** Delivers the current fix (or the no-fix error) to the receive listeners. */
	public void getLocation() {
		String result = toJson(mLocation).toString();
		for (ReceiveListener l : new ArrayList<ReceiveListener>(mReceive)) {
			l.onReceive(result);
		}
	}

	private void notifyChanged() {
		for (LocationChangedListener l : new ArrayList<LocationChangedListener>(mChanged)) {
			l.onLocationChanged();
		}
	}

	private JSONObject toJson(Location loc) {
		JSONObject mR = new JSONObject();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			JSONObject result = new JSONObject();
			mR.put("result", result);
			if (loc == null) {
				result.put("error", "62");
				result.put("time", sdf.format(new Date()));
				return mR;
			}
			result.put("error", "161");
			result.put("time", sdf.format(new Date(loc.getTime())));
			JSONObject point = new JSONObject();
			point.put("x", String.valueOf(loc.getLongitude()));
			point.put("y", String.valueOf(loc.getLatitude()));
			JSONObject content = new JSONObject();
			content.put("point", point);
			content.put("radius", String.valueOf(loc.getAccuracy()));
			content.put("addr", address(loc));
			mR.put("content", content);
		} catch (Exception e) {
			Log.w(TAG, "json: " + e);
		}
		return mR;
	}

	private JSONObject address(Location loc) throws Exception {
		JSONObject addr = new JSONObject();
		if (mAddrType.equals(""))
			return addr;
		Address a = null;
		try {
			List<Address> list = new Geocoder(mCtx).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			if (list != null && list.size() > 0)
				a = list.get(0);
		} catch (Exception e) {
			Log.w(TAG, "geocoder: " + e);
		}
		for (String key : mAddrType.split("\\|")) {
			String v = null;
			if (a != null) {
				if (key.equals("country")) v = a.getCountryName();
				else if (key.equals("province")) v = a.getAdminArea();
				else if (key.equals("city")) v = a.getLocality();
				else if (key.equals("district")) v = a.getSubLocality();
				else if (key.equals("street")) v = a.getThoroughfare();
				else if (key.equals("street_number")) v = a.getSubThoroughfare();
				else if (key.equals("detail")) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i <= a.getMaxAddressLineIndex(); i++)
						sb.append(a.getAddressLine(i));
					v = sb.toString();
				}
			}
			addr.put(key, v == null ? "" : v);
		}
		return addr;
	}
}
