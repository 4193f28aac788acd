/*
 * Checks what a main-window page reads through the SacJscript bridge: the network probe and its
 * kept result, the server host, stored settings, the value a closed modal page leaves, and device
 * details. The program is started against a TestServer. Each bridge method is called and its
 * javascript callback is awaited with ServerCallTest.await, or its return value is read directly.
 * The order matters: the failed probe comes first, and the wifi calls count server requests to
 * show the second answer is reused.
 */
package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.syrerel.gas.lib.SacJscript;
import com.syrerel.gas.webkit.WebJavaScript;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Network, settings, host, cached page data and device info, as a page in the main window asks. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	@Test
	public void pagesReadTheNetworkAndTheDevice() throws Exception {
		try (TestServer server = new TestServer()) {
			Host host = new Host(server.address());
			host.startMain();
			SacJscript js = (SacJscript) host.bridge();
			// Cleared so no probe result from an earlier run is reused by the first call.
			AdmsApp.net_timer_laster = 0;
			// the probe fails: code 0, not kept
			Config.setValue("client", "127.0.0.1:1");
			// Loopback port 1 refuses the connection, so the probe fails and answers code 0.
			js.getNetWorkInfo(true, "cbNet");
			assertEquals("{\"code\":\"0\",\"desc\":\"3g\"}", ServerCallTest.await(host, "cbNet").toString());
			// on wifi the probe reaches the server; the answer is kept for the next calls
			Config.setValue("client", server.address());
			ConnectivityManager cm = (ConnectivityManager) host.current.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			// split gives one more piece than there are "GET / " requests, so comparing counts
			// shows one new probe for cbWifi and none for cbAgain.
			int probes = server.log().split("GET / ").length;
			js.getNetWorkInfo(false, "cbWifi");
			assertEquals("{\"code\":\"2\",\"desc\":\"wifi\"}", ServerCallTest.await(host, "cbWifi").toString());
			assertEquals(probes + 1, server.log().split("GET / ").length);
			js.getNetWorkInfo(false, "cbAgain");
			assertEquals("{\"code\":\"2\",\"desc\":\"wifi\"}", ServerCallTest.await(host, "cbAgain").toString());
			assertEquals(probes + 1, server.log().split("GET / ").length);

			assertEquals("http://127.0.0.1:" + server.port, js.getHost());
			assertEquals("demo_user", js.getSys("_userid", ""));
			assertEquals("{\"username\":\"系统管理员\",\"dept\":\"信息中心\",\"company\":\"燃气公司\"}", js.getSys("_loginparam", ""));
			// An empty key returns the given default; a boolean setting comes back as its text.
			assertEquals("默认", js.getSys("", "默认"));
			Config.setValue("pushaccept", false);
			assertEquals("false", js.getSys("pushaccept", ""));

			// what a modal page leaves when it closes
			assertEquals("", js.getCacheData());
			// The modal's own bridge sets the return value and closes; after host.close destroys
			// it, the main bridge's getCacheData returns that value.
			js.showModeDialog("{\"url\":\"notice.htm\"}");
			assertTrue(host.until(a -> a instanceof com.syrerel.gas.plugins.NewPage, 5000));
			((WebJavaScript) host.bridge()).setReturnValue("{\"paid\":1}");
			((WebJavaScript) host.bridge()).closeWindow();
			host.close();
			assertEquals("{\"paid\":1}", js.getCacheData());

			TelephonyManager tm = (TelephonyManager) host.current.getSystemService(Context.TELEPHONY_SERVICE);
			// The line number comes back as phonenumber and the device id with a fixed prefix as
			// imei; both sides go through JSONObject so their text forms match.
			shadowOf(tm).setLine1Number("13800138000");
			shadowOf(tm).setDeviceId("860000000000017");
			js.getSystemInfo();
			assertEquals(new JSONObject("{\"os\":\"35\",\"phonenumber\":\"13800138000\",\"domain\":\"http://127.0.0.1:" + server.port
					+ "\",\"app\":\"zrhsh_20150525_01\",\"res\":\"20150601\",\"imei\":\"sampleco_860000000000017\"}").toString(),
					ServerCallTest.await(host, "cbGetSystemInfo__").toString());
		}
	}
}
