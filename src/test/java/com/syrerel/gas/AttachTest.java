/*
 * Robolectric tests drive the main window's bridge object, adms, to fetch attachments from the
 * test server and open them through view intents. They also check the prompt before large
 * downloads, download progress in a notification, and file deletion. The host and server come from
 * DeviceCase. A before-method writes a fixed random PDF into the server's pages so downloads can
 * be compared byte for byte. Helpers step the app until a viewer intent or a prompt appears, and
 * count server requests from its log.
 */
package com.syrerel.gas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrerel.gas.plugins.Apath;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Attachments, download and delete from the main window's bridge. */
@RunWith(RobolectricTestRunner.class)
public class AttachTest extends DeviceCase {
	/**
	 * 300 KiB, well under the 5 MB prompt size, so opening it never asks first.
	 */
	byte[] pdf = new byte[300 * 1024];

	@Before
	public void pdf() throws Exception {
		// The fixed seed gives the same content on every run.
		new Random(7).nextBytes(pdf);
		Files.write(new File(server.data, "pages/mia/files/plan.pdf").toPath(), pdf);
	}

	/** Steps until the code started one more activity intent (a viewer), and gives it. */
	Intent viewer(int before) throws Exception {
		// The caller passes the count taken before its triggering call, so only an intent started
		// afterwards counts. The newest one is returned.
		assertTrue("no viewer", host.until(a -> host.started.size() > before, 20000));
		return host.started.get(host.started.size() - 1);
	}

	/** Steps until the prompt for a file of 5 MB or more shows, and gives it. */
	AlertDialog prompt() throws Exception {
		assertTrue("no prompt", host.until(a -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// A ProgressDialog is also an AlertDialog, so it is excluded to skip the buffering
			// dialog and wait for the question itself.
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		}, 20000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	int gets(String path) throws Exception {
		// The limit of -1 keeps trailing empty pieces, so pieces minus one is the number of
		// occurrences. For example, a log holding two such GETs splits into three pieces, giving
		// 2.
		return server.log().split("GET " + path, -1).length - 1;
	}

	@Test
	public void attachmentsAreFetchedOnceAndOpenedByType() throws Exception {
		adms.attach("/mia/files/readme.txt", "txt");
		Intent v = viewer(host.started.size());
		assertEquals(Intent.ACTION_VIEW, v.getAction());
		assertEquals("text/plain", v.getType());
		File got = new File(v.getData().getPath());
		// The viewed file must lie directly in the attachment cache folder.
		assertEquals(new File(Apath.getAttach()), got.getParentFile());
		assertArrayEquals(Files.readAllBytes(new File(server.data, "pages/mia/files/readme.txt").toPath()), Files.readAllBytes(got.toPath()));
		// a document link in a page; opened again, the cached file is reused
		WebView web = Host.find(host.current.getWindow().getDecorView(), WebView.class);
		// Opens the same link twice. The single GET asserted afterwards shows the second open came
		// from the cache.
		for (int i = 0; i < 2; i++) {
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, adms.getHost() + "/mia/files/plan.pdf");
			v = viewer(host.started.size());
			assertEquals("application/pdf", v.getType());
			assertArrayEquals(pdf, Files.readAllBytes(new File(v.getData().getPath()).toPath()));
		}
		assertEquals(1, gets("/mia/files/plan.pdf"));
		// a link to a file the server does not have
		adms.attach("/mia/files/none.doc", "doc");
		assertTrue(host.until(a -> ShadowToast.showedToast("文件读取失败"), 20000));
	}

	@Test
	public void localLinksAndCancelledFetches() throws Exception {
		// a short file:/// link is copied into the cache and opened
		File local = File.createTempFile("w3fv", ".pdf");
		Files.write(local.toPath(), pdf);
		try {
			FileView.instance(host.current, "file://" + local.getPath());
			assertArrayEquals(pdf, Files.readAllBytes(new File(viewer(host.started.size()).getData().getPath()).toPath()));
		} finally {
			local.delete();
		}
		// cancelled while buffering: nothing is kept and the next open fetches the whole file
		File attach = new File(Apath.getAttach());
		int pdfs = attach.list().length;
		adms.attach("/mia/files/plan.pdf", "pdf");
		// Posted to the main looper, so the cancel runs at the next step and reads the dialog that
		// is latest then, the buffering one.
		new Handler(Looper.getMainLooper()).post(() -> shadowOf(ShadowDialog.getLatestDialog()).getOnCancelListener().onCancel(null));
		int n = host.started.size();
		assertTrue(host.until(a -> !ShadowDialog.getLatestDialog().isShowing(), 20000));
		// No viewer was started and the attachment folder holds as many entries as before, so the
		// partial download left nothing behind.
		assertEquals(n, host.started.size());
		assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("attach"));
		assertEquals(pdfs, attach.list().length);
		adms.attach("/mia/files/plan.pdf", "pdf");
		assertArrayEquals(pdf, Files.readAllBytes(new File(viewer(n).getData().getPath()).toPath()));
	}

	@Test
	public void largeFilesAskFirstAndADeclinedOneIsFetchedAgain() throws Exception {
		// 5 << 20 is 5,242,880 bytes, exactly 5 MB, the smallest size that still prompts.
		byte[] big = new byte[5 << 20];
		Files.write(new File(server.data, "pages/mia/files/big.pdf").toPath(), big);
		adms.attach("/mia/files/big.pdf", "pdf");
		// Declining keeps no copy, which is why the second attach prompts again instead of opening
		// from the cache.
		prompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		int n = host.started.size();
		adms.attach("/mia/files/big.pdf", "pdf");
		prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertArrayEquals(big, Files.readAllBytes(new File(viewer(n).getData().getPath()).toPath()));
	}

	@Test
	public void downloadsShowTheirProgressAndFilesAreDeleted() throws Exception {
		NotificationManager nm = (NotificationManager) host.current.getSystemService(Context.NOTIFICATION_SERVICE);
		File file = new File(Apath.getAttach(), "plan.pdf");
		adms.fileDownload("{\"url\":\"" + adms.getHost() + "/mia/files/plan.pdf\",\"name\":\"plan.pdf\"}");
		assertTrue(host.until(a -> ShadowToast.showedToast("下载完成[ plan.pdf ]"), 20000));
		assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
		// The notification's content view is inflated here to read the text and progress it shows.
		// Progress is only required to be at least 90.
		Notification note = shadowOf(nm).getNotification(33878560);
		View shown = note.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(host.current));
		assertEquals("下载完成", ((TextView) shown.findViewById(R.id.tvProcess)).getText().toString());
		assertTrue(((ProgressBar) shown.findViewById(R.id.pbDownload)).getProgress() >= 90);
		// Tapping the notification opens the file with the PDF type.
		assertEquals("application/pdf", shadowOf(note.contentIntent).getSavedIntent().getType());
		adms.delFile(file.getPath());
		host.step();
		assertFalse(file.exists());
		// a name that leaves attach/ is refused
		nm.cancelAll();
		// The name ../readme.txt would resolve to the attachment folder's parent. No notification
		// and no file there show the download was refused.
		adms.fileDownload("{\"url\":\"" + adms.getHost() + "/mia/files/readme.txt\",\"name\":\"../readme.txt\"}");
		host.step();
		assertNull(shadowOf(nm).getNotification(33878560));
		assertFalse(new File(new File(Apath.getAttach()).getParent(), "readme.txt").exists());
	}
}
