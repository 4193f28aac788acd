/*
 * settings() starts the host and opens Set from the page. keepsTheSettings covers the push switch
 * and the message style picker, whose result is handed back to Set by hand. It then checks the
 * server address on the back key: a public name is refused and the stored address kept, "demo" is
 * stored even though its probe fails, and a loopback address is stored and Set finishes.
 * changesThePassword reads each outcome through save() and checks the new password in Config and
 * in the server's users file. innerAddressCheck tests InnerIp.isInnerIP directly.
 */
package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.syrerel.gas.lib.SacJscript;
import com.syrerel.gas.plugins.InnerIp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetTest {

	/** Starts, then opens the settings from the page (adms.showset). */
	private static Host settings(TestServer server) throws Exception {
		Host host = new Host(server.address());
		host.startMain();
		((SacJscript) host.bridge()).showset();
		// Waits up to 10 s for the settings screen.
		assertTrue(host.untilScreen(Set.class, 10000));
		return host;
	}

	@Test
	public void keepsTheSettings() throws Exception {
		try (TestServer server = new TestServer()) {
			Host host = settings(server);
			Activity set = host.current;
			// The address field shows the address the host was started with.
			assertEquals(server.address(), ((TextView) set.findViewById(R.id.server_address)).getText().toString());
			set.findViewById(R.id.auto_accept).performClick();
			// The switch takes effect in Config as soon as it is clicked.
			assertFalse(Config.getAutoAcceptMessage());
			set.findViewById(R.id.message_style_layout).performClick();
			assertTrue(host.untilScreen(SetOptions.class, 10000));
			Activity options = host.current;
			options.getWindow().getDecorView().findViewWithTag("2").performClick();
			// Robolectric does not deliver activity results itself, so the options screen's result
			// code and intent are passed to Set here.
			shadowOf(set).receiveResult(options.getIntent(), shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
			host.close();
			assertEquals("2", Config.getString("pushstyle", ""));
			// Choosing style "2" makes the Set screen show the vibration label.
			assertEquals("震动", ((TextView) set.findViewById(R.id.set_sound_value)).getText().toString());
			// a public address is told by the toast, then by the dialog of no address; "重置" keeps the stored address
			host.type(R.id.server_address, "www.example.com", 0);
			// The back key starts the address check. A public name gives a toast first, then the
			// dialog.
			set.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			assertEquals("地址格式解释失败", ShadowToast.getTextOfLatestToast());
			assertEquals("服务器地址必须设置", message());
			Host.dialog(true);
			assertEquals(server.address(), Config.getString("client", ""));
			// "demo" passes the check; its probe fails
			host.type(R.id.server_address, "demo", 0);
			set.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			assertTrue(host.until(a -> "连接失败，请核查地址".equals(message()), 10000));
			// "demo" is stored before the probe, and stays stored after it fails.
			assertEquals("demo", Config.getString("client", ""));
			Host.dialog(true);
			// a loopback address passes, is probed and kept
			host.type(R.id.server_address, "localhost:" + server.port, 0);
			set.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			// A successful probe of a loopback address finishes Set.
			assertTrue(host.until(a -> set.isFinishing(), 10000));
			assertEquals("localhost:" + server.port, Config.getString("client", ""));
			// an empty address is checked as the default one, which "退出" keeps
			host.type(R.id.server_address, "", 0);
			set.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			assertTrue(host.until(a -> "连接失败，请核查地址".equals(message()), 10000));
			Host.dialog(false);
			// The empty field ends up as the default address in Config, even though its probe
			// failed.
			assertEquals("www.gas-service.example:9299", Config.getString("client", ""));
		}
	}

	@Test
	public void changesThePassword() throws Exception {
		try (TestServer server = new TestServer()) {
			Host host = settings(server);
			host.current.findViewById(R.id.set_pwd_update).performClick();
			assertTrue(host.untilScreen(SetPwd.class, 10000));
			// An empty confirmation is reported before the current password is checked.
			assertEquals("请输入确认密码", save(host, "PASSWORD_PLACEHOLDER", "n3w-pass", ""));
			assertEquals("当前密码不正确", save(host, "wrong", "n3w-pass", "n3w-pass"));
			assertEquals("确认密码不正确", save(host, "PASSWORD_PLACEHOLDER", "n3w-pass", "other"));
			save(host, "PASSWORD_PLACEHOLDER", "n3w-pass>?", "n3w-pass>?"); // Base64 "bjP9NHIdx1J+Cc=="
			// A valid save brings a confirmation dialog; once it is accepted, SetPwd finishes.
			Host.dialog(true);
			Activity pwd = host.current;
			assertTrue(host.until(a -> pwd.isFinishing(), 10000));
			assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
			assertEquals("n3w-pass>?", Config.getString("password", ""));
			String users = new String(Files.readAllBytes(new File(server.data, "users.properties").toPath()), "UTF-8");
			assertTrue(users.contains("demo_user.password=n3w-pass>?"));
			assertTrue(server.log().contains("POST /mia/sysService?_at=updatepassword body "));
		}
	}

	private static String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
	}

	private static String save(Host host, String cur, String pwd, String check) {
		// The toast count taken here tells a new toast from one shown by an earlier step.
		int toasts = ShadowToast.shownToastCount();
		host.type(R.id.set_pwd_cur, cur, 0);
		host.type(R.id.set_pwd_new, pwd, 0);
		// Only this call names the save button; the other two pass 0.
		host.type(R.id.set_pwd_check, check, R.id.set_pwd_save);
		return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
	}

	/** Private and loopback addresses with an optional port pass; any other fails. */
	@Test
	public void innerAddressCheck() {
		for (String ok : new String[] { "10.1.2.3", "172.16.0.1:8080", "172.31.255.255", "192.168.1.20:9299",
				"127.0.0.1:9299", "localhost:1" }) {
			assertTrue(ok, InnerIp.isInnerIP(ok));
		}
		// Refused: addresses just outside those ranges, an octet of 256, port 0 or 65536, an empty
		// port, three octets and a non-numeric octet.
		for (String no : new String[] { "8.8.8.8", "172.32.0.1", "192.169.0.1", "192.168.1.256", "10.0.0.1:0",
				"10.0.0.1:65536", "10.0.0.1:", "10.0.0", "10.a.0.1" }) {
			assertFalse(no, InnerIp.isInnerIP(no));
		}
	}
}
