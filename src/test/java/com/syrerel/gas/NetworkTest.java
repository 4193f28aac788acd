/*
 * Checks how the app reacts to connectivity broadcasts and to the home key. connectivity sends the
 * system broadcast with either a connected Wi-Fi NetworkInfo or the no-connectivity flag. told
 * scans the app's sent broadcasts for Receiver's report of the network state, and popup returns
 * the latest popup window. Push is stopped before and after each test, so no broker connection
 * carries over between tests.
 */
package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.PopupWindow;

import com.syrerel.gas.lib.SacApp;
import com.syrerel.gas.ssl.Receiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Receiver on connectivity changes (popup in the current window, keep-alive) and the home key. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	/**
	 * Runs both as setup and as teardown, so each test starts and ends with push stopped.
	 */
	@Before
	@After
	public void stopPush() {
		new PushTest().stopPush();
	}

	private static void connectivity(boolean up) {
		Intent i = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// "Up" carries a CONNECTED Wi-Fi NetworkInfo; "down" carries only EXTRA_NO_CONNECTIVITY.
		if (up) {
			i.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		} else {
			i.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(i);
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Receiver's thread has told the app that the network is up or down. */
	private static boolean told(boolean up) {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// The default is !up, so an intent without the extra never matches.
			if (Receiver.class.getName().equals(i.getAction()) && i.getBooleanExtra("network.state", !up) == up) {
				return true;
			}
		}
		return false;
	}

	/** Network back (a second start of pullService), then lost: popup and the broker connection closed; back again: both undone. */
	@Test
	public void lostNetworkShowsPopupAndStopsPush() throws Exception {
		try (TestServer server = new TestServer(); PushTest.Broker broker = new PushTest.Broker(server)) {
			Host host = new Host(server.address());
			host.startMain();
			// Waits until the app has talked to the broker once before the network changes.
			broker.until(host, "/mia/pushmessage");
			connectivity(true);
			assertTrue(host.until(a -> told(true), 5000));
			connectivity(false);
			// Losing the network shows the popup and the broker logs a disconnect. When the
			// network returns, the popup hides and a second SUBSCRIBE follows within 15 s.
			host.until(a -> popup() != null && popup().isShowing(), 5000);
			assertTrue(Host.texts(popup().getContentView()).startsWith("[网络连接已断开...]"));
			broker.until(host, " disconnected");
			connectivity(true);
			host.until(a -> !popup().isShowing(), 5000);
			assertFalse(popup().isShowing());
			host.until(a -> broker.count("Received SUBSCRIBE") == 2, 15000);
			assertEquals(2, broker.count("Received SUBSCRIBE"));
		}
	}

	/** The home key (ACTION_CLOSE_SYSTEM_DIALOGS, reason "homekey") puts up the running notice; another reason does not. */
	@Test
	public void homeKeyPutsUpRunningNotice() throws Exception {
		Host host = new Host("127.0.0.1:1");
		host.startMain();
		NotificationManager nm = (NotificationManager) host.current.getSystemService(Context.NOTIFICATION_SERVICE);
		// The recentapps reason also closes system dialogs, but it must leave the running notice
		// unset.
		host.current.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
		host.step();
		assertEquals(null, shadowOf(nm).getNotification(SacApp.notification_id));
		host.current.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		host.step();
		Notification n = shadowOf(nm).getNotification(SacApp.notification_id);
		assertEquals("正在运行中...", "" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		// FLAG_NO_CLEAR keeps the running notice from being cleared with the other notifications.
		assertTrue((n.flags & Notification.FLAG_NO_CLEAR) != 0);
	}
}
