package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrerel.gas.plugins.Apath;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsOnTheHomePageWithTheServer() throws Exception {
		try (TestServer server = new TestServer()) {
			Host host = new Host(server.address());
			host.startMain();
			assertTrue(Host.page(host.current).endsWith("/web/res/bin/index.htm"));
			assertTrue(server.log().contains("_userid=adms"));
		}
	}

	@Test
	public void startsOnTheBundledPagesWithoutServer() throws Exception {
		Host host = new Host("127.0.0.1:1");
		host.startMain();
		assertEquals("连接服务失败!", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.page(host.current).endsWith("/web/res/bin/index.htm"));
	}

	@Test
	public void refusedOrUnreadableLoginOpensTheLoginScreen() throws Exception {
		try (TestServer server = new TestServer()) {
			server.edit("users.properties", "adms.password=PASSWORD_PLACEHOLDER", "adms.password=other");
			Host host = new Host(server.address());
			host.start();
			assertTrue(host.untilScreen(Login.class, 30000));
			assertEquals("帐号或密码错误", ShadowToast.getTextOfLatestToast());
			// an answer that is not JSON
			server.edit("users.properties", "adms.password=other", "adms.password=PASSWORD_PLACEHOLDER");
			server.edit("users.properties", "adms.other={", "adms.other={{");
			host.start();
			assertTrue(host.untilScreen(Login.class, 30000));
			assertEquals("读取验证内容失败", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void demoAddressOpensTheDemoPages() throws Exception {
		Host host = new Host("demo");
		host.startMain();
		String page = Host.page(host.current);
		assertEquals("file://" + Apath.getDemo() + "demo/bin/index.htm", page);
		assertTrue(new File(page.substring("file://".length())).isFile());
	}
}
