/*
 * Drives the location, map, phone and date-picker calls of the main window's bridge under
 * Robolectric, and checks what reaches the page. Each test first sets the shadowed system
 * services: enabled providers, last known locations and SIM state. It then calls a method on adms,
 * advances the host with step or by idling the main looper, and reads the callback's JSON through
 * answer. The fix helper builds the Location objects that the providers hand back. lastStarted
 * drains the started-activity queue, so a later call sees only its own intent.
 */
package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.syrerel.gas.comm.GoogleMapsView;
import com.syrerel.gas.plugins.Gps;
import com.syrerel.gas.plugins.gprs.NWLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Location, map, call and SMS, and the masks of the date picker, from the main window's page. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends DeviceCase {
	/**
	 * Application context for the service lookups below. Both fields are set once for each test
	 * instance, before its test runs.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the real LocationManager. Tests use it to switch providers on and off, set last
	 * known locations and push new ones with simulateLocation.
	 */
	private final ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

	/**
	 * Builds a location with a fixed accuracy of 25 m and the current time. networkLocation
	 * expects the accuracy as "25.0", so changing the 25 here changes that assertion.
	 */
	private static Location fix(String provider, double lat, double lng) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(25);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** Network (type 3): the stand-in's fix and address in locationCallBack__; without a fix, the error after the time span. */
	@Test
	public void networkLocation() throws Exception {
		// Only the network provider is given a stored location, so type 3 can answer at once with
		// code 1.
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 30.67, 104.06));
		adms.location(3);
		JSONObject r = answer("locationCallBack__");
		assertEquals("1", r.getString("code"));
		JSONObject c = r.getJSONObject("content");
		assertEquals("104.06", c.getString("longitude"));
		assertEquals("30.67", c.getString("latitude"));
		assertEquals("25.0", c.getString("accuracy"));
		// A network location is reported with coortype bd09ll, while type 0 in gpsLocation reports
		// gcj02 for a GPS location.
		assertEquals("bd09ll", c.getString("coortype"));
		assertEquals("", c.getJSONObject("address").getString("city")); // the host's Geocoder knows no address
		assertEquals("", c.getString("speed"));
		// a listener gets the fix instead of the page, from any context
		List<String> got = new ArrayList<String>();
		// Both listeners get the application context rather than an activity and add to the same
		// list. The wait below needs two strings in all.
		new NWLocation(app, got::add);
		new Gps(app, got::add);
		assertTrue(host.until(a -> got.size() == 2, 5000));
		String all = String.join(" ", got);
		// The joined text must hold both forms of the same point: a JSON latitude field, and a
		// comma-separated run with longitude before latitude.
		assertTrue(all, all.contains("\"latitude\":\"30.67\"") && all.contains(",104.06,30.67,"));

		// With the stored location cleared, the network request has nothing to report, so the page
		// gets the failure only after the wait.
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		adms.location(3);
		host.step();
		// Moves the main looper's virtual clock on by 3100 ms, so the timed failure runs. Without
		// it, the latest answer would still be the earlier success.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		r = answer("locationCallBack__");
		assertEquals("-1", r.getString("code"));
		assertEquals("获取失败，请重新请求", r.getString("message"));
	}

	/** GPS: type 0 takes the last fix of the best provider, type 2 waits for the GPS module; another type is refused. */
	@Test
	public void gpsLocation() throws Exception {
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Type 0 answers from this stored GPS location without waiting for a new one.
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.2, 121.5));
		adms.location(0);
		JSONObject r = answer("locationCallBack__");
		assertEquals("1", r.getString("code"));
		assertEquals("31.2", r.getJSONObject("content").getString("latitude"));
		assertEquals("gcj02", r.getJSONObject("content").getString("coortype"));

		// Type 2 does not use the stored location. It shows a dialog while it waits, and the
		// dialog is gone once simulateLocation delivers 39.9/116.4.
		adms.location(2);
		host.step();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 39.9, 116.4));
		r = answer("locationCallBack__");
		assertEquals("116.4", r.getJSONObject("content").getString("longitude"));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		// type 0 without a fix waits for GPS when the network is off
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Clearing GPS's stored location too, with the network off, leaves type 0 nothing to read.
		// It answers only when the simulated 22.5/114.1 arrives.
		lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		adms.location(0);
		host.step();
		lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 22.5, 114.1));
		assertEquals("22.5", answer("locationCallBack__").getJSONObject("content").getString("latitude"));

		// An unknown type is refused with code -1, and the type number appears in brackets in the
		// message.
		adms.location(5);
		r = answer("locationCallBack__");
		assertEquals("-1", r.getString("code"));
		assertEquals("指定参数不可识别[5]", r.getString("message"));
		// With GPS disabled, type 2 fails at once with the GPS-off message instead of opening the
		// wait dialog.
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		adms.location(2);
		assertEquals("GPS功能未启用", answer("locationCallBack__").getString("message"));
	}

	/** The static map of the point, zoom in and out reload it; a point without y opens nothing. */
	@Test
	public void map() throws Exception {
		// The point is relaxed JS object text, with x as longitude and y as latitude. The URL puts
		// latitude first in both center and marker, as in 30.67,104.06.
		adms.mapView("{x:'104.06',y:'30.67'}");
		host.step();
		Activity m = host.current;
		assertTrue(m instanceof GoogleMapsView);
		WebView w = (WebView) m.findViewById(R.id.maps_webview);
		String url = shadowOf(w).getLastLoadedUrl();
		// Only the start and end of the URL are checked; the size value between them is left
		// unchecked.
		assertTrue(url, url.startsWith("http://maps.google.com/maps/api/staticmap?center=30.67,104.06&format=jpg&zoom=16&size="));
		assertTrue(url, url.endsWith("&markers=color:red|label:A|30.67,104.06&sensor=false"));
		// Zoom starts at 16. One tap on larger gives 17, then two taps on mini give 15, and each
		// tap reloads the URL.
		m.findViewById(R.id.larger).performClick();
		assertTrue(shadowOf(w).getLastLoadedUrl().contains("&zoom=17&"));
		m.findViewById(R.id.mini).performClick();
		m.findViewById(R.id.mini).performClick();
		assertTrue(shadowOf(w).getLastLoadedUrl().contains("&zoom=15&"));
		// A point without y opens nothing, so the map activity is still current.
		adms.mapView("{x:'104.06'}");
		host.step();
		assertEquals(m, host.current);
	}

	/**
	 * Drains every queued started-activity intent and returns the last one, or null if the queue
	 * was empty. callAndSms calls it once first to throw away intents from earlier steps.
	 */
	private Intent lastStarted() {
		Intent i, last = null;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			last = i;
		}
		return last;
	}

	/** A call dials the number, an SMS is sent and its sent report answers; without SIM the call is refused. */
	@Test
	public void callAndSms() throws Exception {
		// The SIM must be ready before a call is placed; the absent state set later makes the same
		// request fail.
		sim(TelephonyManager.SIM_STATE_READY);
		lastStarted();
		// Type 1 dials: the app starts ACTION_CALL on a tel: URI built from the number.
		adms.numberor("{type:1,number:'10086'}");
		Intent call = lastStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10086", call.getDataString());

		adms.numberor("{type:2,number:'13800000000',text:'本月气费已出账'}");
		// The SMS is not recorded right away, so the test polls SmsManager's shadow for up to 5 s.
		assertTrue(host.until(a -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null, 5000));
		assertEquals("13800000000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("本月气费已出账", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// The page is answered only after this ordered SENT_SMS_ACTION broadcast with RESULT_OK,
		// which plays the sent report. It yields code 1.
		app.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, Activity.RESULT_OK, null, null);
		JSONObject r = answer("numberor__");
		assertEquals("1", r.getString("code"));
		assertEquals("发送成功", r.getString("message"));

		sim(TelephonyManager.SIM_STATE_ABSENT);
		// With the SIM absent, a dial request is refused with code -1.
		adms.numberor("{type:1,number:'10086',text:''}");
		r = answer("numberor__");
		assertEquals("-1", r.getString("code"));
		assertEquals("sim卡不存在或者无效", r.getString("message"));
	}

	private void sim(int state) {
		// Sets the SIM state on the shadowed TelephonyManager, which decides whether callAndSms's
		// dial request is placed or refused.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(state);
	}

	/**
	 * Asks for a picker with the given mask and callback cb, and returns the latest dialog after
	 * one host step lets it appear.
	 */
	private Dialog picked(String mask) throws Exception {
		adms.getDate(mask, "cb");
		host.step();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Presses the positive button, which hands the picked value to cb.
	 */
	private void ok(Dialog d) throws Exception {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Masks of getDate: "HH" picks a time, "YYYY-MM-DD HH" and an unknown mask a date then a time. */
	@Test
	public void pickerMasks() throws Exception {
		// "HH" opens only a time picker. Hour 9 becomes '09', zero-padded, and the minutes are
		// left out.
		TimePickerDialog t = (TimePickerDialog) picked("HH");
		t.updateTime(9, 5);
		ok(t);
		assertEquals("'09'", js("cb"));
		DatePickerDialog d = (DatePickerDialog) picked("YYYY-MM-DD HH");
		// updateDate takes a zero-based month, so 1 is February. Date 2024-02-06 followed by hour
		// 07 answers '2024-02-06 07'.
		d.updateDate(2024, 1, 6);
		ok(d);
		host.step();
		t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(7, 0);
		ok(t);
		assertEquals("'2024-02-06 07'", js("cb"));
		// The unrecognized mask "dd/mm" still opens a date then a time picker, and the answer
		// carries seconds as well. Month 11 is December. The seconds are not set by either picker,
		// so only the prefix up to the minutes is compared.
		d = (DatePickerDialog) picked("dd/mm");
		d.updateDate(2023, 11, 31);
		ok(d);
		host.step();
		t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(23, 59);
		ok(t);
		assertTrue(js("cb").startsWith("'2023-12-31 23:59:"));
	}
}
