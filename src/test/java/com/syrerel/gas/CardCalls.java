package com.syrerel.gas;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;

/** Calls the current screen's "adms" object as a page does and reads the JSON the page gets back. */
class CardCalls {
	final Host host;

	CardCalls(Host host) {
		this.host = host;
	}

	/** Calls the bridge method (with one string argument when given) and returns the page's answer. */
	JSONObject call(String method, String... opt) throws Exception {
		Object b = host.bridge();
		if (opt.length == 0) {
			b.getClass().getMethod(method).invoke(b);
		} else {
			b.getClass().getMethod(method, String.class).invoke(b, opt[0]);
		}
		host.step();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		String url = Host.page(host.current);
		return new JSONObject(url.substring(url.indexOf('{'), url.lastIndexOf('}') + 1));
	}

	static String hex(int from, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(String.format("%02X", (from + i) & 0xFF));
		}
		return sb.toString();
	}
}
