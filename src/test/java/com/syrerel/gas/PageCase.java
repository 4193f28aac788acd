/*
 * Holds the page tests shared by Explorer and the modal page. Each subclass only implements open,
 * which starts its container and sets host and js. Tests call the bridge by method name through
 * reflection, as the page's script would, then step the host and compare host.answer with the
 * expected javascript: URL. Static helpers return the top window, run the main looper for a span,
 * wait for a started activity and write files under the web folder. ModalPageTest also calls on,
 * j, later and write directly.
 */
package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.gas.plugins.Apath;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The page cases both containers offer: MainWindowTest runs them in Explorer, ModalPageTest in a modal page. */
public abstract class PageCase {

	/**
	 * Set by open. The view helpers read host.current, so they see whatever activity is current at
	 * the time of the call.
	 */
	protected Host host;
	/** The "adms" object of the container's page. */
	protected Object js;

	/** Starts from Load against the server address and shows the container; sets host and js. */
	protected abstract void open(String server) throws Exception;

	/** Calls the bridge as a page does. */
	protected Object call(String name, Object... args) throws Exception {
		// Depends on js having been set by open.
		return on(js, name, args);
	}

	/**
	 * Takes the first public method with this name and argument count, so overloads that differ
	 * only in parameter types are not told apart. Arguments are passed as given, which is why
	 * callers pass Strings. Without a match it throws NoSuchMethodException.
	 */
	static Object on(Object bridge, String name, Object... args) throws Exception {
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				return m.invoke(bridge, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** JSON written with single quotes. */
	static String j(String s) {
		// Every single quote is replaced, including any inside values. For example, {'a':1}
		// becomes {"a":1}.
		return s.replace('\'', '"');
	}

	protected View view(int id) {
		return host.current.findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected WebView web() {
		// Searches the window's whole view tree for the WebView, so it works in either container.
		return Host.find(host.current.getWindow().getDecorView(), WebView.class);
	}

	/** The window shown last: a popup menu or a dialog. */
	static View top() {
		// Reads WindowManagerGlobal's private mViews list, where the last entry is the window
		// added most recently. An empty list makes it throw.
		List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		return views.get(views.size() - 1);
	}

	static void later(long ms) {
		// Moves the main looper's clock on by ms and runs the tasks due by then, such as the wait
		// dialog's delayed close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Idles (the app's threads working) until an activity is started; gives its intent. */
	static Intent started() throws Exception {
		// Up to 100 rounds with 50 ms sleeps give the app's threads about 5 s. It returns null if
		// nothing was started.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (it != null) {
				return it;
			}
			Thread.sleep(50);
		}
		return null;
	}

	static File write(String path, String text) throws Exception {
		File f = new File(path);
		// Creates or overwrites the file as UTF-8; the parent folder must already exist.
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes("UTF-8"));
		}
		return f;
	}

	// title and right button
	@Test
	public void titleBar() throws Exception {
		open("127.0.0.1:1");
		call("setTitle", "工单");
		call("addRightButton", "保存");
		host.step();
		assertEquals("工单", text(R.id.titlebar_txt));
		Button right = (Button) view(R.id.bar_button_right);
		assertEquals("保存", right.getText().toString());
		// A click answers the page through cbRightBtnClick__. After delRightButton the button is
		// INVISIBLE.
		right.performClick();
		assertEquals("javascript:window.cbRightBtnClick__()", host.answer());
		call("setTitle", "列表");
		call("delRightButton");
		host.step();
		assertEquals("列表", text(R.id.titlebar_txt));
		assertEquals(View.INVISIBLE, right.getVisibility());
	}

	// the three menus, icons from res/img, a tap answers its index
	@Test
	public void menus() throws Exception {
		open("127.0.0.1:1");
		// The middle item, with icon '--', is a separator and shows no text, but the tags still
		// count it. The last item therefore has tag 2, and its click answers 2.
		String items = j("[{'icon':'refresh.png','text':'刷新'},{'icon':'--'},{'text':'关于'}]");
		call("showTopRightMenu", items);
		host.step();
		// The top menus open only when the right button is clicked; showBottomMenu's menu is on
		// top after a single step.
		view(R.id.bar_button_right).performClick();
		View menu = top();
		assertEquals("[刷新][关于]", Host.texts(menu));
		assertTrue(((ImageView) menu.findViewWithTag("0").findViewById(R.id.itemImage)).getDrawable() != null);
		menu.findViewWithTag("2").performClick();
		assertEquals("javascript:window.showTopRightMenu__(2)", host.answer());

		call("showTopDownMenu", items);
		host.step();
		view(R.id.bar_button_right).performClick();
		menu = top();
		assertEquals("[刷新][关于]", Host.texts(menu));
		menu.findViewWithTag("0").performClick();
		assertEquals("javascript:window.showTopDownMenu__(0)", host.answer());

		call("showBottomMenu", j("[{'text':'拍照'},{'icon':'--'},{'text':'从相册选择'}]"));
		host.step();
		menu = top();
		assertEquals("[拍照][从相册选择]", Host.texts(menu));
		menu.findViewWithTag("2").performClick();
		assertEquals("javascript:window.showBottomMenu__(2)", host.answer());
	}

	// menu JSON: text that is no array is refused
	@Test
	public void menuJson() throws Exception {
		open("127.0.0.1:1");
		// An object instead of an array is refused, and the user gets a toast.
		call("showBottomMenu", "{'text':'拍照'}");
		host.step();
		assertEquals("解释参数失败！", ShadowToast.getTextOfLatestToast());
		// a drop-down menu without items opens empty
		call("showTopDownMenu", "[]");
		host.step();
		// The empty drop-down still opens from the right button, and its window holds no text.
		view(R.id.bar_button_right).performClick();
		assertEquals("", Host.texts(top()));
	}

	// dialog types: 3 confirm, 0 notice, 1 warning, 2 wait (closes itself), others nothing
	@Test
	public void dialogTypes() throws Exception {
		open("127.0.0.1:1");
		// Type 3 takes its two button labels from the array. Cancel answers cbDel(false); in type
		// 0, ok answers cbOk(true).
		call("dialog", j("{'type':3,'title':'删除','message':'删除这条记录?','button':['否','是'],'back':'cbDel'}"));
		host.step();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("[删除][删除这条记录?][否][是]", Host.texts(d.getWindow().getDecorView()));
		d.findViewById(R.id.dialog_button_cancel).performClick();
		assertTrue(host.answer().startsWith("javascript:window.cbDel(false)"));

		call("dialog", j("{'type':0,'title':'提示','message':'已保存','button':['知道了'],'back':'cbOk'}"));
		host.step();
		d = ShadowDialog.getLatestDialog();
		assertEquals("[提示][已保存][知道了]", Host.texts(d.getWindow().getDecorView()));
		d.findViewById(R.id.dialog_button_ok).performClick();
		assertTrue(host.answer().startsWith("javascript:window.cbOk(true)"));

		call("dialog", j("{'type':1,'title':'错误','message':'金额不对','back':'cbErr'}"));
		host.step();
		d = ShadowDialog.getLatestDialog();
		assertEquals(R.drawable.dialog_warning,
				shadowOf(((ImageView) d.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

		// An unknown type shows nothing, so the latest dialog is still type 1's warning.
		call("dialog", j("{'type':7,'title':'?','message':'?','back':'cbNo'}"));
		host.step();
		assertSame(d, ShadowDialog.getLatestDialog());

		// The wait dialog cannot be cancelled. After 2000 ms of idling it still shows, and by 3000
		// ms it is gone and cbWait(true) is answered. The confirm opened in the meantime stays up.
		call("dialog", j("{'type':2,'title':'请稍候','message':'处理中','time':1000,'back':'cbWait'}"));
		host.step();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertEquals("[请稍候][处理中]", Host.texts(wait.getWindow().getDecorView()));
		assertFalse(shadowOf(wait).isCancelable());
		call("dialog", j("{'type':3,'title':'下一步','message':'继续?','back':'cbNext'}"));
		host.step();
		Dialog next = ShadowDialog.getLatestDialog();
		later(2000);
		assertTrue(wait.isShowing());
		later(1000);
		assertFalse(wait.isShowing());
		assertTrue(next.isShowing());
		assertTrue(host.answer().startsWith("javascript:window.cbWait(true)"));
	}

	// confirm, alert, prompt, progress, date
	@Test
	public void alertsProgressAndDate() throws Exception {
		open("127.0.0.1:1");
		call("showConfirm", "确定提交吗？");
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定提交吗？", shadowOf(a).getMessage());
		// The confirm's neutral button answers false, the alert's positive button answers true,
		// and the prompt answers the edited text inside a result object.
		a.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals("javascript:window.showConfirm__(false)", host.answer());
		call("showAlert", "已提交");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("javascript:window.showAlert__(true)", host.answer());
		call("showPrompt", "改名", "新名称", "张三");
		a = ShadowAlertDialog.getLatestAlertDialog();
		EditText et = Host.find(a.getWindow().getDecorView(), EditText.class);
		assertEquals("张三", et.getText().toString());
		et.setText("李四");
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("javascript:window.showPrompt__({\"result\":\"李四\"})", host.answer());

		call("showProgress", "正在上传...");
		host.step();
		Dialog p = ShadowDialog.getLatestDialog();
		assertTrue(p.isShowing());
		assertTrue(Host.texts(p.getWindow().getDecorView()).contains("正在上传..."));
		// closeProgress hides the same dialog that showProgress put up.
		call("closeProgress");
		host.step();
		assertFalse(p.isShowing());

		call("getDate", "YYYY-MM-DD", "cbDay");
		host.step();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate's month is zero-based, so 0 is January. With mask YYYY-MM-DD the answer is
		// '2026-01-15'.
		dp.updateDate(2026, 0, 15);
		dp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("javascript:window.cbDay('2026-01-15')", host.answer());
	}

	// URL forms of openUrl (local file, the server's http page, another server's page in the browser,
	// relative through the server page cache, missing file), Back key and back() with history, system browser
	@Test
	public void navigation() throws Exception {
		try (TestServer s = new TestServer()) {
			open(s.address());
			// Five URL forms in turn. A local file loads in place, and a page on the test server
			// loads by http. Another host starts a browser intent. A relative path is fetched and
			// saved as a _tmp_ file. A missing file gives a toast.
			String notice = "file://" + Apath.getWeb() + "res/bin/notice.htm";
			call("openUrl", notice);
			host.step();
			assertEquals(notice, Host.page(host.current));
			call("openUrl", "http://" + s.address() + "/mia/page/hello.htm");
			host.step();
			assertEquals("http://" + s.address() + "/mia/page/hello.htm", Host.page(host.current));
			call("openUrl", "https://example.com/news.htm");
			assertEquals("https://example.com/news.htm", started().getDataString());
			// With deflate switched on in the server, the relative page comes back compressed, and
			// the saved file must still hold the full page up to </html>.
			s.edit("server.properties", "encoding=", "encoding=deflate");
			call("openUrl", "mia/page/hello.htm");
			assertTrue(host.until(a -> Host.page(a).matches("file://.*/_tmp_\\d+\\.html"), 10000));
			assertTrue(new String(Files.readAllBytes(new File(Host.page(host.current).substring(7)).toPath()), "UTF-8").contains("</html>"));
			// The log must show the relative page requested with the query the app appends, naming
			// the android type and the user id, and sent with a password.
			assertTrue(s.log(), s.log().matches("(?s).*GET /mia/page/hello.htm\\?1=1&_admsType=android&_userid=\\S* body 0 bytes with password.*"));
			call("openUrl", "file:///sdcard/none.htm");
			host.step();
			assertEquals(host.current.getString(R.string.app_not_find_file), ShadowToast.getTextOfLatestToast());
		}
		// This runs after the server is closed. With history present, the Back key answers
		// Amia.back() to the page, and back() then calls goBack exactly once.
		shadowOf(web()).setCanGoBack(true);
		host.current.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:Amia.back()", host.answer());
		call("back");
		host.step();
		assertEquals(1, shadowOf(web()).getGoBackInvocations());
		// openWebPage hands the URL to the system browser as an ACTION_VIEW intent.
		call("openWebPage", "http://127.0.0.1:1/help.htm");
		Intent it = started();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://127.0.0.1:1/help.htm", it.getDataString());
	}

	// progress, title, miaOnStart, scroll to the top, a document link opens in the viewer
	@Test
	public void pageLife() throws Exception {
		open("127.0.0.1:1");
		WebView w = web();
		// Progress below 100 shows the page's progress dialog and 100 closes it; the received
		// title goes into the title bar.
		shadowOf(w).getWebChromeClient().onProgressChanged(w, 40);
		host.step();
		Dialog p = ShadowDialog.getLatestDialog();
		assertTrue(p.isShowing());
		shadowOf(w).getWebChromeClient().onProgressChanged(w, 100);
		host.step();
		assertFalse(p.isShowing());
		shadowOf(w).getWebChromeClient().onReceivedTitle(w, "缴费记录");
		host.step();
		assertEquals("缴费记录", text(R.id.titlebar_txt));
		// Once the page finishes loading, the app calls miaOnStart() in it.
		shadowOf(w).getWebViewClient().onPageFinished(w, Host.page(host.current));
		assertTrue(host.answer().endsWith("miaOnStart()"));
		// Scrolling down and back to 0 tells the page it reached the top, through onSChanged(1).
		w.scrollTo(0, 30);
		w.scrollTo(0, 0);
		assertTrue(host.answer().endsWith("Amia.onSChanged(1)"));

		File doc = write(Apath.getWeb() + "res/bin/guide.txt", "燃气安全须知");
		// A link to a file that is not a page is taken over (true) and opened as text/plain in a
		// viewer. A local htm link instead loads in the WebView itself.
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "file://" + doc));
		Intent it = started();
		assertEquals("text/plain", it.getType());
		String notice = "file://" + Apath.getWeb() + "res/bin/notice.htm";
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, notice);
		assertEquals(notice, host.answer());
		// a link to another server opens in the browser, the bridge's page stays
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://example.com/news.htm");
		assertEquals("http://example.com/news.htm", started().getDataString());
		assertEquals(notice, Host.page(host.current));
	}
}
