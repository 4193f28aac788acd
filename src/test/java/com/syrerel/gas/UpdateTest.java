package com.syrerel.gas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.syrerel.gas.plugins.Apath;
import com.syrerel.gas.plugins.Update;
import com.syrerel.gas.weight.SacDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/** Starts against a server offering a newer APK, until its dialog shows. */
	private static Host offered(TestServer server) throws Exception {
		server.edit("release/release.properties", "version=demo_20150525_01", "version=demo_20150601_01");
		Host host = new Host(server.address());
		host.start();
		assertTrue(host.until(a -> ShadowDialog.getLatestDialog() instanceof SacDialog && ShadowDialog.getLatestDialog().isShowing(), 30000));
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title);
		assertEquals("版本号: 1.0.2", title.getText().toString());
		return host;
	}

	@Test
	public void downloadsAndInstallsTheNewApp() throws Exception {
		try (TestServer server = new TestServer()) {
			Host host = offered(server);
			Host.dialog(true);
			assertTrue(host.until(a -> !host.started.isEmpty(), 30000));
			Intent install = host.started.get(0);
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(Apath.getDownload() + "mia.apk", install.getData().getPath());
			assertArrayEquals(Files.readAllBytes(new File(server.data, "release/mia.apk").toPath()),
					Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		}
	}

	@Test
	public void updatesThePagesAndSendsTheirVersion() throws Exception {
		try (TestServer server = new TestServer()) {
			server.edit("res/bin/index.htm", "</body>", "<p>v20150601</p></body>");
			Host host = new Host(server.address());
			host.startMain();
			assertEquals("20150601", Config.getString("webres", ""));
			String page = new String(Files.readAllBytes(new File(Apath.getWeb() + "res/bin/index.htm").toPath()), "UTF-8");
			assertTrue(page.contains("<p>v20150601</p>"));
			host.startMain();
			assertTrue(server.log().contains("_res=20150601"));
			assertEquals(1, server.log().split("POST /mia/res/", -1).length - 1);
		}
	}

	@Test
	public void declinedOrCancelledUpdateGoesOn() throws Exception {
		try (TestServer server = new TestServer()) {
			Host host = offered(server);
			Host.dialog(false);
			assertTrue(host.untilScreen(Explorer.class, 30000));
		}
		try (TestServer server = new TestServer()) {
			Host host = offered(server);
			Host.dialog(true);
			// the download's progress: Back asks to interrupt, "中断" confirms
			ShadowDialog.getLatestDialog().onKeyDown(KeyEvent.KEYCODE_BACK, null);
			Host.dialog(true);
			assertTrue(host.untilScreen(Explorer.class, 30000));
			assertTrue(host.started.stream().noneMatch(i -> i.getComponent() == null));
		}
	}

	@Test
	public void updateDecisions() throws Exception {
		new Host("127.0.0.1:1");
		List<String> got = new ArrayList<String>();
		Update.UpdateListener listener = (what, message) -> got.add(what + (what == 21 ? ":" + message : ""));
		for (String dataset : new String[] { "{}", "{update:'false',res:'false'}", "{update:'true',update_url:''}" }) {
			Update.UpdateVersion(AdmsApp.mApp, new JSONObject(dataset), listener);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[31, 31, 21:" + AdmsApp.mApp.getString(R.string.app_update_apk_no_find) + ", 31]", got.toString());
		Update u = new Update(AdmsApp.mApp, new JSONObject("{update:'true',update_url:'https://127.0.0.1:1/mia.apk'}"), listener);
		assertEquals("https://127.0.0.1:1/mia.apk", ReflectionHelpers.getField(u, "mUrl"));
	}
}
