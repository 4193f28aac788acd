/*
 * Drives the page's service bridge methods through call(). call() blanks the WebView, invokes the
 * named method by reflection and returns host.answer(). drive() installs BtPrintService, then runs
 * start, state, send and exit in that order. Each answer after start carries the service's state:
 * send raises requests and sets last, and exit sets open to false. The same sequence runs from the
 * main window and from a modal page.
 */
package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.syrerel.gas.plugins.NewPage;
import com.syrerel.service.bluetooth.BtPrintService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** serviceStart/State/Send/Exit bind the plug-in named by the page (another app's service) and answer the page. */
@RunWith(RobolectricTestRunner.class)
public class ServicePluginTest {

	/** Calls the bridge of the current screen and gives what the page got since (about:blank when nothing). */
	static String call(Host host, String method, String opt) throws Exception {
		// Loading about:blank first means that a method which never answers yields about:blank,
		// not an older callback.
		Host.find(host.current.getWindow().getDecorView(), WebView.class).loadUrl("about:blank");
		Object adms = host.bridge();
		adms.getClass().getMethod(method, String.class).invoke(adms, opt);
		return host.answer();
	}

	private static void drive(Host host) throws Exception {
		// Makes the service available to bind before serviceStart asks for it.
		BtPrintService.install();
		String js = "javascript:window.";
		String name = "{\"servicename\":\"" + Manifest.permission.BtPrintService + "\"}";
		assertEquals(js + "serviceStart__({\"code\":1,\"message\":\"服务已连接\"})", call(host, "serviceStart", name));
		// Start answers code as the number 1, while state, send and exit answer it as the string
		// "1" with the state embedded as a JSON string.
		assertEquals(js + "serviceState__({\"code\":\"1\",\"data\":\"{\\\"open\\\":true,\\\"requests\\\":0,\\\"last\\\":\\\"\\\"}\"})",
				call(host, "serviceState", "{}"));
		assertEquals(js + "serviceSend__({\"code\":\"1\",\"data\":\"{\\\"open\\\":true,\\\"requests\\\":1,\\\"last\\\":\\\"abc\\\"}\"})",
				call(host, "serviceSend", "abc"));
		// After exit, open is false, but requests and last keep their values.
		assertEquals(js + "serviceExit__({\"code\":\"1\",\"data\":\"{\\\"open\\\":false,\\\"requests\\\":1,\\\"last\\\":\\\"abc\\\"}\"})",
				call(host, "serviceExit", "{}"));
	}

	@Test
	public void mainWindowDrivesThePlugin() throws Exception {
		Host host = new Host("127.0.0.1:1");
		host.startMain();
		drive(host);
	}

	@Test
	public void modalPageDrivesThePlugin() throws Exception {
		Host host = new Host("127.0.0.1:1");
		host.startMain();
		call(host, "showModeDialog", "{\"url\":\"notice.htm\",\"title\":\"m\"}");
		assertTrue(host.untilScreen(NewPage.class, 5000));
		drive(host);
	}

	/** Before a start, and a service that no app offers: code -1 to the page. */
	@Test
	public void unknownServiceAnswersError() throws Exception {
		Host host = new Host("127.0.0.1:1");
		host.startMain();
		// serviceState before any serviceStart answers -1, and a service name that nothing offers
		// also answers -1.
		assertEquals("javascript:window.serviceState__({\"code\":-1,\"message\":\"连接尚未初始化\"})", call(host, "serviceState", "{}"));
		assertEquals("javascript:window.serviceStart__({\"code\":-1,\"message\":\"连接服务异常\"})",
				call(host, "serviceStart", "{\"servicename\":\"com.syrerel.service.none\"}"));
	}
}
