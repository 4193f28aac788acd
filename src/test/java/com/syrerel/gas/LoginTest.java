/*
 * Runs the login screen against a TestServer. One test logs in online with a captcha; the other
 * logs in offline against the login stored by an earlier online start. submit fills the form, taps
 * login and returns the next toast. captchaShown waits for the captcha picture, and login builds a
 * fresh Login activity for each retry. Config is read after a login to check what was stored.
 */
package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void logsInOnlineWithTheCaptcha() throws Exception {
		try (TestServer server = new TestServer()) {
			// The captcha is switched on in the server's properties before the host starts, so
			// Login needs a code.
			server.edit("server.properties", "captcha=false", "captcha=true");
			Host host = new Host(server.address());
			host.start();
			assertTrue(host.untilScreen(Login.class, 30000));
			assertTrue(captchaShown(host));
			host.current.findViewById(R.id.settinglayout).performClick();
			host.step();
			assertTrue(host.current instanceof Set);
			host.close();
			// Each missing or wrong field gives its own toast and leaves Login current, so the
			// next submit can use the same activity.
			assertEquals("请输入帐号与密码", submit(host, "zhangsan", "", "1"));
			assertEquals("请输入验证码", submit(host, "zhangsan", "123456", ""));
			assertEquals("验证码错误", submit(host, "zhangsan", "123456", "x"));
			// The server logs every captcha code it issues for a device. The loop keeps the last
			// match, since earlier codes belong to pictures fetched before it.
			Matcher code = Pattern.compile("captcha for imei '.*': (\\d{4})").matcher(server.log());
			String last = null;
			while (code.find()) {
				last = code.group(1);
			}
			submit(host, "zhangsan", "123456", last);
			assertTrue(host.untilScreen(Explorer.class, 30000));
			assertEquals("zhangsan", Config.getString("userid", ""));
			assertTrue(Config.getString("loginparam", "").contains("\"dept\":\"抄表一班\""));
			// the logins went in the request body, and a later start keeps the user's saved login
			assertFalse(server.log().contains("_qString"));
			// With the captcha off again, startMain starts the app anew, and the password saved by
			// the online login is still in Config.
			server.edit("server.properties", "captcha=true", "captcha=false");
			host.startMain();
			assertEquals("123456", Config.getString("password", ""));
		}
	}

	@Test
	public void logsInOfflineAgainstTheStoredLogin() throws Exception {
		Host host;
		try (TestServer server = new TestServer()) {
			host = new Host(server.address());
			// A first online start stores a loginparam. Then the server's password is changed, so
			// only the stored login still knows the old one.
			host.startMain();
			server.edit("users.properties", "adms.password=PASSWORD_PLACEHOLDER", "adms.password=other");
			host.start();
			assertTrue(host.untilScreen(Login.class, 30000));
			assertTrue(captchaShown(host));
		}
		// The server is closed by this point, so these submits are checked against the stored
		// login. A wrong password is refused; the stored one opens Explorer with the offline
		// notification.
		assertEquals("帐号、密码错误", submit(host, "adms", "wrong", "1"));
		submit(host, "adms", "PASSWORD_PLACEHOLDER", "1");
		assertTrue(host.untilScreen(Explorer.class, 30000));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("脱机模式", shadowOf(nm).getAllNotifications().get(0).tickerText);
		// offline not allowed, or never logged in online
		Config.setValue("offline", false);
		// login puts a new Login activity in place, so each check starts from an empty form.
		// Offline turned off gives the network error, and an empty loginparam gives the
		// go-online-first text.
		assertEquals(text(R.string.app_network_data_error), submit(login(host), "adms", "PASSWORD_PLACEHOLDER", "1"));
		Config.setValue("offline", true);
		Config.setValue("loginparam", "");
		assertEquals(text(R.string.app_offine_first), submit(login(host), "adms", "PASSWORD_PLACEHOLDER", "1"));
	}

	/**
	 * Builds and sets up a new Login activity, makes it current, and waits for its captcha before
	 * handing the host back.
	 */
	private static Host login(Host host) throws Exception {
		host.current = Robolectric.buildActivity(Login.class).setup().get();
		assertTrue(captchaShown(host));
		return host;
	}

	/** The captcha fetched (or its stand-in picture shown) and the progress closed. */
	private static boolean captchaShown(Host host) throws Exception {
		// The second wait has a condition that is always true. It only gives up to 100 ms for
		// queued work, such as closing the progress, before the form is used.
		return host.until(a -> ((ImageView) a.findViewById(R.id.login_imagebitmap)).getDrawable() != null, 30000)
				&& host.until(a -> true, 100);
	}

	/** Fills the login form, taps login, and gives the next toast (null if none came). */
	private static String submit(Host host, String user, String password, String code) throws Exception {
		// Counting toasts before the submit tells a new toast from one shown earlier.
		int toasts = ShadowToast.shownToastCount();
		Activity login = host.current;
		host.type(R.id.login_userid, user, 0);
		host.type(R.id.login_password, password, 0);
		host.type(R.id.login_imagecode, code, R.id.login_start);
		// Stops at a new toast or a different current activity. A successful login moves on
		// without a toast, so submit returns null for it.
		host.until(a -> ShadowToast.shownToastCount() > toasts || a != login, 30000);
		return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
