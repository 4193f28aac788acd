package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;

import com.syrerel.gas.plugins.Apath;
import com.syrerel.gas.plugins.NewPage;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Pages in a modal page (NewPage, bridge WebJavaScript); the cases both containers share are in PageCase. */
@RunWith(RobolectricTestRunner.class)
public class ModalPageTest extends PageCase {

	@Override
	protected void open(String server) throws Exception {
		host = new Host(server);
		host.startMain();
		modal(host.bridge(), j("{'url':'notice.htm','title':'通知公告','left':'关闭'}"));
	}

	private void modal(Object opener, String opts) throws Exception {
		on(opener, "showModeDialog", opts);
		Object before = host.current;
		assertTrue(host.until(a -> a != before && a instanceof NewPage, 5000));
		js = host.bridge();
	}

	// the page in its own window; the value set before closing goes back to the opener
	@Test
	public void modalPageAnswersTheOpener() throws Exception {
		open("127.0.0.1:1");
		assertEquals("file://" + Apath.getWeb() + "res/bin/notice.htm", Host.page(host.current));
		assertEquals("通知公告", text(R.id.titlebar_txt));
		assertEquals("关闭", ((Button) view(R.id.bar_button_left)).getText().toString());
		call("setReturnValue", j("{'paid':1}"));
		call("closeWindow");
		assertTrue(host.current.isFinishing());
		host.close();
		assertEquals("javascript:window.showModeDialog__({\"result\":{\"paid\":1}})", host.answer());

		// the home page again: the host's WebView gives the last javascript: answer as its address
		on(host.bridge(), "home");
		host.step();
		modal(host.bridge(), j("{'url':'message.htm'}"));
		assertEquals("新建窗口", text(R.id.titlebar_txt));
		Object first = js;
		// a modal page opened from a modal page answers the page that opened it
		modal(first, j("{'url':'more.htm','title':'更多'}"));
		assertTrue(Host.page(host.current).endsWith("/res/bin/more.htm"));
		call("setReturnValue", "已读");
		view(R.id.bar_button_left).performClick();
		host.close();
		assertEquals("javascript:window.showModeDialog__({\"result\":\"已读\"})", host.answer());

		on(host.bridge(), "showModeDialog", "");
		host.step();
		assertEquals("解释参数错误", ShadowToast.getTextOfLatestToast());
		assertTrue(host.current.isFinishing());
	}

	// back() without history closes the modal page
	@Test
	public void backCloses() throws Exception {
		open("127.0.0.1:1");
		call("back");
		host.step();
		assertTrue(host.current.isFinishing());
	}

	// Submit's progress (27/28), playAudio beside the page, the file dialog: the codes the modal page lacked
	@Test
	public void uploadSoundAndFileDialog() throws Exception {
		try (TestServer s = new TestServer()) {
			open(s.address());
			File wav = write(Apath.getWeb() + "res/bin/ding.wav", "RIFF");
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(100, 0));
			call("playAudio", "ding.wav");
			host.step();
			later(200);
			assertEquals("javascript:window.playAudioCallBack__({\"code\":\"1\",\"message\":\"播放完成\"})", host.answer());
			call("openUrl", "file://" + wav.getParent() + "/notice.htm");
			call("playAudio", "none.wav");
			assertTrue(host.answer().startsWith("javascript:window.playAudioCallBack__({\"message\":\"文件不存在["));

			File f = write(Apath.getWeb() + "res/bin/meter.txt", "表读数 1234");
			call("Submit", "/mia/upform", "{}", "{\"no\":1}", f.getPath(), "cbUp");
			assertTrue(host.until(a -> Host.page(a).startsWith("javascript:window.cbUp("), 10000));
			assertTrue(Host.page(host.current).contains("\"code\":\"1\""));
			boolean progress = false;
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				progress |= Host.texts(d.getWindow().getDecorView()).contains("meter.txt");
			}
			assertTrue(progress);

			call("openFileDialog", "cbFile");
			host.step();
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(Host.texts(d.getWindow().getDecorView()).contains("选择文件"));
		}
	}
}
