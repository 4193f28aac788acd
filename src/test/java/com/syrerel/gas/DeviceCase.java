package com.syrerel.gas;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.syrerel.gas.lib.SacJscript;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/** Calls from the main window's page: the program started from Load against the server stand-in. */
public abstract class DeviceCase {
	protected TestServer server;
	protected Host host;
	protected Explorer ex;
	protected SacJscript adms;
	protected String page;

	@Before
	public void start() throws Exception {
		server = new TestServer();
		host = new Host(server.address());
		ex = host.startMain();
		adms = (SacJscript) host.bridge();
		page = Host.page(ex);
	}

	@After
	public void stop() throws Exception {
		server.close();
	}

	/** Idles, then the answer window.fn(...) last loaded into the page of a; the page's own URL is put back, as a WebView keeps it. */
	static String js(Host host, Activity a, String page, String fn) throws Exception {
		host.step();
		String js = Host.page(a);
		Host.find(a.getWindow().getDecorView(), WebView.class).loadUrl(page);
		assertTrue(js, js.startsWith("javascript:window." + fn + "("));
		return js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
	}

	static JSONObject answer(Host host, Activity a, String page, String fn) throws Exception {
		return new JSONObject(js(host, a, page, fn));
	}

	protected String js(String fn) throws Exception {
		return js(host, ex, page, fn);
	}

	protected JSONObject answer(String fn) throws Exception {
		return answer(host, ex, page, fn);
	}
}
