/*
 * Runs the page cases inherited from PageCase inside Explorer and adds the main window's own: the
 * bottom tabs and their badge, the top and tool bars, the left button, home, login, about, exit
 * and settings, load errors, and the scrolled-to-bottom event. open starts the app from its main
 * entry against a server address, then takes the bridge from the host. The other helper,
 * background, reads which drawable resource a view's background came from.
 */
package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.syrerel.gas.lib.SacBrowser;
import com.syrerel.gas.lib.WebViewBase;
import com.syrerel.gas.lib.WebViewEvent;
import com.syrerel.gas.plugins.Apath;
import com.syrerel.gas.weight.BadgeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Pages in the main window (Explorer, bridge SacJscript); the cases both containers share are in PageCase. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowTest extends PageCase {

	/**
	 * Sets host and js, which call, view and text in PageCase depend on, so each test calls open
	 * before anything else.
	 */
	@Override
	protected void open(String server) throws Exception {
		host = new Host(server);
		host.startMain();
		js = host.bridge();
	}

	/**
	 * Resource id that the view's background drawable was created from. The tests use it to tell
	 * the focused tab from the others.
	 */
	private int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	// a tab opens its page and takes the focus; the message tab clears the badge
	@Test
	public void tabsAndBadge() throws Exception {
		open("127.0.0.1:1");
		LinearLayout bar = (LinearLayout) view(R.id.bottom_linearLayout_layout);
		((LinearLayout) bar.getChildAt(1)).getChildAt(0).performClick();
		host.step();
		assertTrue(Host.page(host.current).endsWith("/res/bin/zzfw.htm"));
		assertEquals(R.drawable.bar_focus, background(bar.getChildAt(1)));
		assertEquals(R.drawable.tool_background, background(bar.getChildAt(0)));

		// the program sends the badge only "-1" (it hangs the badge on the tab, hidden); one shown is cleared by the message tab
		((Explorer) host.current).sendMessage(SacBrowser.BADGE, "-1");
		host.step();
		// The badge is looked up by the fixed id 1234567 that it carries in the window.
		BadgeView badge = (BadgeView) view(1234567);
		assertEquals(View.GONE, badge.getVisibility());
		// The badge is shown by hand with text 2 so the message tab has something to clear.
		// Tapping the tab empties the text, hides the badge and moves the focus to the fourth tab.
		badge.setText("2");
		badge.show();
		view(R.id.tool_grzx_message).performClick();
		host.step();
		assertTrue(Host.page(host.current).endsWith("/res/bin/grzx.htm"));
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals("", badge.getText().toString());
		assertEquals(R.drawable.bar_focus, background(bar.getChildAt(3)));
		assertEquals(R.drawable.tool_background, background(bar.getChildAt(1)));
	}

	// top and tool bars shown or hidden, the left button
	@Test
	public void barsAndLeftButton() throws Exception {
		open("127.0.0.1:1");
		// setTopBar takes "false" and "1", and setToolBar takes "0", all as strings from the page.
		// Hidden bars are GONE, and setTopBar "1" brings back only the top bar.
		call("setTopBar", "false");
		call("setToolBar", "0");
		host.step();
		assertEquals(View.GONE, view(R.id.top).getVisibility());
		assertEquals(View.GONE, view(R.id.bottom).getVisibility());
		call("setTopBar", "1");
		host.step();
		assertEquals(View.VISIBLE, view(R.id.top).getVisibility());
		assertEquals(View.GONE, view(R.id.bottom).getVisibility());
		call("addLeftButton", "返回");
		host.step();
		Button left = (Button) view(R.id.bar_button_left);
		assertEquals("返回", left.getText().toString());
		left.performClick();
		// The left button answers the page through cbLeftBtnClick__. After delLeftButton it is
		// INVISIBLE rather than GONE, so it keeps its room in the bar.
		assertEquals("javascript:window.cbLeftBtnClick__()", host.answer());
		call("delLeftButton");
		host.step();
		assertEquals(View.INVISIBLE, left.getVisibility());
	}

	// home, login, about, exit (also back() without history), settings
	@Test
	public void navigationOfTheMainWindow() throws Exception {
		open("127.0.0.1:1");
		String more = "file://" + Apath.getWeb() + "res/bin/more.htm";
		// Both home and login lead from more.htm back to index.htm.
		for (String back : new String[] { "home", "login" }) {
			call("openUrl", more);
			host.step();
			assertEquals(more, Host.page(host.current));
			call(back);
			host.step();
			assertTrue(Host.page(host.current).endsWith("/res/bin/index.htm"));
		}
		call("showabout");
		host.step();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(about.getWindow().getDecorView()).contains(host.current.getString(R.string.app_about_org)));
		about.dismiss();
		// exitApp, and back() without history, put up the same confirmation. Cancel must leave
		// both the dialog closed and the activity not finishing.
		for (String exit : new String[] { "exitApp", "back" }) {
			call(exit);
			host.step();
			Dialog d = ShadowDialog.getLatestDialog();
			assertEquals("[确认退出程序吗 ? ]", Host.texts(d.findViewById(R.id.message)));
			d.findViewById(R.id.dialog_button_cancel).performClick();
			host.step();
			assertFalse(d.isShowing() || host.current.isFinishing());
		}
		call("showset");
		host.step();
		assertTrue(host.current instanceof Set);
	}

	// a load error is told
	@Test
	public void loadError() throws Exception {
		open("127.0.0.1:1");
		// Error code -2 and its description reach the toast as the code in brackets followed by
		// the text.
		shadowOf(web()).getWebViewClient().onReceivedError(web(), -2, "无法连接", "http://127.0.0.1:1/x.htm");
		host.step();
		assertEquals("[-2]无法连接", ShadowToast.getTextOfLatestToast());
	}

	// the bottom is told though the page's scale makes its height no whole number
	@Test
	public void scrolledToTheBottom() throws Exception {
		// Content height 101 at scale 1.5 is 151.5 pixels, not a whole number. With top 0 and
		// bottom 100 the view is 100 high, so a scroll to 51 reaches 51 + 100 = 151. That must
		// still count as the bottom and load onSChanged(-1).
		WebViewBase w = new WebViewBase(RuntimeEnvironment.getApplication()) {
			public int getContentHeight() { return 101; }
			public float getScale() { return 1.5f; }
		};
		WebViewEvent.setOnScrollListener(w);
		w.setBottom(100);
		w.scrollTo(0, 51);
		assertEquals("javascript:if(window.Amia) window.Amia.onSChanged(-1)", shadowOf(w).getLastLoadedUrl());
	}
}
