package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
