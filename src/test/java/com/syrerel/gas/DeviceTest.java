/*
 * Tests the device features a page in the main window reaches through the adms bridge: sound
 * playback, barcode scanning from a camera preview frame, speech recognition, the file chooser
 * dialog and the document viewer. Each test calls a bridge method and steps the host so the
 * started screen or dialog is built. It then acts on that screen as a user would and reads the
 * JSON of the javascript: callback through answer. Files the tests need are written beside the
 * page's own file. Robolectric shadows supply the player's outcomes, the camera frames, the
 * recognizer results and the toasts.
 */
package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.syrerel.gas.plugins.DocView;
import com.syrerel.gas.plugins.NewPage;
import com.syrerel.gas.plugins.barcode.Scanner;
import com.syrerel.gas.plugins.video.Stt;
import com.syrerel.gas.webkit.WebJavaScript;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Sound, barcode, speech, file chooser and documents from the main window's page. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends DeviceCase {
	/**
	 * Steps once so the activity just started is built, fails unless the host's current screen is
	 * an instance of cls, and returns it.
	 */
	private Activity open(Class<?> cls) throws Exception {
		host.step();
		assertTrue("" + host.current, cls.isInstance(host.current));
		return host.current;
	}

	private String beside(String name, int size) throws Exception {
		File f = new File(IncUtil.getDir(page.substring(7)), name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(new byte[size]);
		}
		return f.getPath();
	}

	/** A sound beside the page plays to its end; one the player refuses and a missing one are told. */
	@Test
	public void playSound() throws Exception {
		// Registers the new 100-byte file with the shadow player as a 500 ms clip, so the player
		// accepts it and can run to its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(beside("a.amr", 100)), new ShadowMediaPlayer.MediaInfo(500, 0));
		adms.playAudio("a.amr");
		host.step();
		// Advances the main looper clock 600 ms, past the clip's 500 ms, so the completion
		// callback has been sent before the answer is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		JSONObject r = answer("playAudioCallBack__");
		assertEquals("1", r.getString("code"));
		assertEquals("播放完成", r.getString("message"));
		String bad = beside("b.amr", 10);
		// The shadow player throws IOException("bad") for this file, and the failure message
		// carries that text in brackets.
		ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("bad"));
		adms.playAudio("b.amr");
		r = answer("playAudioCallBack__");
		assertEquals("-1", r.getString("code"));
		assertEquals("播放失败[bad]", r.getString("message"));
		// c.amr is never written, so the answer is the missing-file message with the name in
		// brackets.
		adms.playAudio("c.amr");
		assertTrue(answer("playAudioCallBack__").getString("message").startsWith("文件不存在["));
	}

	/** An NV21 preview frame (640x480) with the code drawn dark on light in the middle. */
	private static byte[] frame(String text, BarcodeFormat format, int w, int h) throws Exception {
		// The code is encoded at w by h and then centred in the 640x480 luminance plane.
		BitMatrix m = new MultiFormatWriter().encode(text, format, w, h);
		// NV21 holds 640*480 luma bytes followed by half as many chroma bytes: 307200 + 153600 =
		// 460800.
		byte[] f = new byte[640 * 480 * 3 / 2];
		// Chroma is filled with the neutral value 128, then the luma plane with a light 230.
		Arrays.fill(f, (byte) 128);
		Arrays.fill(f, 0, 640 * 480, (byte) 230);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				if (m.get(x, y)) {
					// Offsets centre the matrix: a 300x300 QR starts at row (480-300)/2 = 90 and
					// column (640-300)/2 = 170, and each dark module gets luma 20.
					f[(y + (480 - m.getHeight()) / 2) * 640 + x + (640 - m.getWidth()) / 2] = 20;
				}
			}
		}
		return f;
	}

	/** Starts the preview as the surface comes up, then hands the camera's frame to each one-shot request until the result screen shows. */
	private Dialog scan(byte[] frame) throws Exception {
		// Raising surfaceCreated on every callback registered with the fake holder is what starts
		// the preview.
		adms.admsScan();
		Activity s = open(Scanner.class);
		SurfaceView v = (SurfaceView) s.findViewById(R.id.preview_view);
		for (SurfaceHolder.Callback c : shadowOf(v).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(v.getHolder());
		}
		// The screen's private camera field is read by reflection so frames can be handed to the
		// camera that the screen opened.
		Field f = Scanner.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(s);
		shadowOf(camera).invokePreviewCallback(new byte[frame.length]); // nothing in sight yet
		// The frame is sent again on every step, up to 10 s, because each preview request takes
		// one frame only.
		assertTrue(host.until(a -> {
			shadowOf(camera).invokePreviewCallback(frame);
			return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
		}, 10000));
		return ShadowDialog.getLatestDialog();
	}

	/** A QR code decoded from a preview frame, the result screen, OK sends it; then an EAN-13 after a frame without code. */
	@Test
	public void barcode() throws Exception {
		// The dialog shows the text and the format name; OK answers code 1 with the text and
		// finishes the scanner.
		Dialog d = scan(frame("W4-QR-0001", BarcodeFormat.QR_CODE, 300, 300));
		Activity s = host.current;
		assertEquals("W4-QR-0001", ((TextView) d.findViewById(R.id.barcode)).getText().toString());
		assertEquals("QR_CODE", ((TextView) d.findViewById(R.id.bartype)).getText().toString());
		d.findViewById(R.id.bar_ok).performClick();
		JSONObject r = answer("admsScan__");
		assertEquals("1", r.getString("code"));
		assertEquals("W4-QR-0001", r.getString("message"));
		assertTrue(s.isFinishing());

		// scan also sends an empty frame first here, so the EAN-13 is found only after a frame
		// without a code.
		d = scan(frame("4006381333931", BarcodeFormat.EAN_13, 400, 150));
		assertEquals("EAN_13", ((TextView) d.findViewById(R.id.bartype)).getText().toString());
		d.findViewById(R.id.bar_ok).performClick();
		assertEquals("4006381333931", answer("admsScan__").getString("message"));
		// Leaving the scanner with Back, with no result, answers code -1.
		adms.admsScan();
		open(Scanner.class).onBackPressed();
		assertEquals("-1", answer("admsScan__").getString("code"));
	}

	/**
	 * Packs the text as the single entry of the recognizer's result list, the shape
	 * triggerOnResults hands to the listener.
	 */
	private static Bundle said(String text) {
		Bundle b = new Bundle();
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(text)));
		return b;
	}

	/** Recognized text back to the main page, and to a modal page through its own bridge. */
	@Test
	public void speech() throws Exception {
		adms.openRecognizer();
		Activity stt = open(Stt.class);
		// Results arrive before OK is tapped; the OK click is what sends the text back.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(said("抄表"));
		stt.findViewById(R.id.recorder_ok).performClick();
		JSONObject r = answer("cbRecognizer__");
		assertEquals("1", r.getString("code"));
		assertEquals("抄表", r.getString("text"));

		// The modal NewPage has its own WebView, so host.bridge now returns its WebJavaScript, and
		// the answer is read from the modal's page with its own URL.
		adms.showModeDialog("{url:'index.htm',title:'modal'}");
		Activity modal = open(NewPage.class);
		String modalPage = Host.page(modal);
		WebJavaScript wjs = (WebJavaScript) host.bridge();
		wjs.openRecognizer();
		stt = open(Stt.class);
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(said("燃气"));
		stt.findViewById(R.id.recorder_ok).performClick();
		assertEquals("燃气", answer(host, modal, modalPage, "cbRecognizer__").getString("text"));
	}

	/** The file dialog lists the storage root, a folder is opened, a file chosen; no choice is refused; Cancel answers -1. */
	@Test
	public void fileChooser() throws Exception {
		// Storage is marked mounted and a root with the folder sub and the empty a.txt is built;
		// sub holds the 42-byte b.pdf.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		new File(root, "sub").mkdirs();
		new FileOutputStream(new File(root, "a.txt")).close();
		try (FileOutputStream o = new FileOutputStream(new File(root, "sub/b.pdf"))) {
			o.write(new byte[42]);
		}
		adms.openFileDialog("pick__");
		host.step();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(root.getAbsolutePath(), ((TextView) d.findViewById(R.id.dialogLine)).getText().toString());
		ListView list = (ListView) d.findViewById(R.id.listview);
		assertEquals(3, list.getAdapter().getCount()); // .., sub, a.txt
		// Select with nothing chosen only shows a toast and leaves the dialog open.
		d.findViewById(R.id.dialogSelect).performClick();
		assertEquals("请选择文件", ShadowToast.getTextOfLatestToast());
		// Position 1 in the root is sub, and a click on a folder opens it; inside sub, position 1
		// is b.pdf, which the next click chooses.
		list.performItemClick(null, 1, 1);
		assertEquals(new File(root, "sub").getAbsolutePath(), ((TextView) d.findViewById(R.id.dialogLine)).getText().toString());
		list.performItemClick(null, 1, 1);
		d.findViewById(R.id.dialogSelect).performClick();
		JSONObject r = answer("pick__");
		assertEquals(1, r.getInt("code"));
		assertEquals("b.pdf", r.getString("name"));
		assertEquals(42, r.getLong("size"));
		assertTrue(!d.isShowing());

		// With an empty callback name the answer goes to openFileDialog__; position 2 in the root
		// is a.txt.
		adms.openFileDialog("");
		host.step();
		d = ShadowDialog.getLatestDialog();
		list = (ListView) d.findViewById(R.id.listview);
		list.performItemClick(null, 2, 2);
		d.findViewById(R.id.dialogSelect).performClick();
		assertEquals(new File(root, "a.txt").getAbsolutePath(), answer("openFileDialog__").getString("path"));
		adms.openFileDialog("pick__");
		host.step();
		// The option button closes the dialog with no choice and answers code -1.
		ShadowDialog.getLatestDialog().findViewById(R.id.option).performClick();
		assertEquals(-1, answer("pick__").getInt("code"));
	}

	/** The documents listed, the one at index shown in the window, another chosen from the list; a file without url refused. */
	@Test
	public void documents() throws Exception {
		String a = "file://" + beside("a.htm", 1), b = "file://" + beside("b.htm", 1);
		adms.docView("{index:1,files:[{name:'A',url:'" + a + "'},{name:'B',url:'" + b + "'},{url:'news/c.htm'}]}");
		Activity d = open(DocView.class);
		WebView web = Host.find(d.getWindow().getDecorView(), WebView.class);
		ListView list = Host.find(d.getWindow().getDecorView(), ListView.class);
		// index:1 selects B, so B is loaded first and the page view is shown.
		assertEquals(b, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(Host.texts(d.findViewById(R.id.docTopBar)).startsWith("[列表][网页][打开][下载][退出]"));
		((View) Host.find(d.findViewById(R.id.docTopBar), TextView.class)).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		list.performItemClick(null, 0, 0);
		assertEquals(a, shadowOf(web).getLastLoadedUrl());
		list.performItemClick(null, 2, 2);
		// A relative url is resolved against the server address from the client setting.
		assertEquals("http://" + server.address() + "/news/c.htm", shadowOf(web).getLastLoadedUrl());

		// An entry without url makes DocView finish at once.
		adms.docView("{files:[{name:'x'}]}");
		d = open(DocView.class);
		assertTrue(d.isFinishing());
	}
}
