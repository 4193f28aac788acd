/*
 * Checks adms.callUnionpay through ServicePluginTest.call, which blanks the page, invokes the
 * bridge method and returns whatever the page loaded afterwards. Each test also reads the latest
 * toast and dialog. UPPayAssistEx keeps static test switches for whether the plug-in is installed
 * and which result it gives, and every test shares them. The @After method puts them back to not
 * installed and "cancel". Inside each test the order matters: the bad-option cases run while the
 * plug-in still reports not installed.
 */
package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.syrerel.gas.plugins.NewPage;
import com.unionpay.UPPayAssistEx;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** adms.callUnionpay({tn,mode}) over the payment stand-in, in the main window and in a modal page. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	/**
	 * A well-formed option with both tn and mode filled, used for every call that is meant to get
	 * past validation.
	 */
	private static final String ORDER = "{\"tn\":\"201512160001\",\"mode\":\"01\"}";

	@After
	public void unpaid() {
		// Static switches outlive a test, so they are reset here, or the next test would start
		// with the plug-in already installed.
		UPPayAssistEx.setInstalledForTest(false);
		UPPayAssistEx.setPayResultForTest("cancel");
	}

	/** Empty tn: its message; plug-in missing: the install dialog; installed: the result reaches the page. */
	@Test
	public void mainWindowPays() throws Exception {
		Host host = new Host("127.0.0.1:1");
		host.startMain();
		// A tn of one space is treated as empty: the page gets the parameter toast and no install
		// dialog, so validation comes before the install check.
		ServicePluginTest.call(host, "callUnionpay", "{\"tn\":\" \",\"mode\":\"01\"}");
		assertEquals("解释参数错误[tn或mode为空]", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ServicePluginTest.call(host, "callUnionpay", ORDER);
		assertEquals("支付控件未找到，请安装!!!", ShadowToast.getTextOfLatestToast());
		// With the plug-in absent, the page gets both a toast and an install confirmation dialog.
		assertEquals("完成购买需要安装银联支付控件，是否安装？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		UPPayAssistEx.setInstalledForTest(true);
		UPPayAssistEx.setPayResultForTest("success");
		// The plug-in's result string comes back to the page as errMsg of window.unionpay__.
		assertEquals("javascript:window.unionpay__({\"errMsg\":\"success\"})", ServicePluginTest.call(host, "callUnionpay", ORDER));
	}

	/** Unreadable options stop before the plug-in; a result, and one without extras, in the modal page. */
	@Test
	public void modalPagePays() throws Exception {
		Host host = new Host("127.0.0.1:1");
		host.startMain();
		ServicePluginTest.call(host, "showModeDialog", "{\"url\":\"notice.htm\",\"title\":\"m\"}");
		assertTrue(host.untilScreen(NewPage.class, 5000));
		// "tn=1" is not JSON. Its toast lacks the bracketed detail, and no dialog follows.
		ServicePluginTest.call(host, "callUnionpay", "tn=1");
		assertEquals("解释参数错误", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		UPPayAssistEx.setInstalledForTest(true);
		UPPayAssistEx.setPayResultForTest("fail");
		assertEquals("javascript:window.unionpay__({\"errMsg\":\"fail\"})", ServicePluginTest.call(host, "callUnionpay", ORDER));
		UPPayAssistEx.setPayResultForTest(null);
		// A null result makes no callback, so the page stays at about:blank.
		assertEquals("about:blank", ServicePluginTest.call(host, "callUnionpay", ORDER));
	}
}
