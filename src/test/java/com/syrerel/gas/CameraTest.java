/*
 * Robolectric tests with native graphics drive the page bridge's camera, sound recorder, gallery
 * picker, multi-picture chooser and album viewer. They check the JSON or JavaScript each one hands
 * back to the page. A fake media-store provider replaces the device's: the camera flow inserts an
 * empty row, and the test fills in its file path before delivering the activity result. Pictures
 * are real bitmaps written under the app cache, so the resize and icon code decodes actual files.
 * Each test triggers a bridge call, steps into the expected activity, simulates the outside app's
 * result and reads the answer by callback name.
 */
package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syrerel.gas.plugins.Apath;
import com.syrerel.gas.plugins.NewPage;
import com.syrerel.gas.plugins.PictGallery;
import com.syrerel.gas.plugins.Showalbum;
import com.syrerel.gas.plugins.filemanager.AdmsImageFile;
import com.syrerel.gas.plugins.video.Recorder;
import com.syrerel.gas.plugins.video.Video;
import com.syrerel.gas.webkit.WebJavaScript;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;

/** Camera, recorder, pictures and album from the main window's page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest extends DeviceCase {
	private final Media media = new Media();
	/**
	 * Shot files are written under the app's cache directory, which the test can create freely.
	 */
	private final File shots = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");

	/** The device's media store: rows {_id, _data, bucket_id, bucket_display_name}; the camera app fills the row that the app inserted. */
	static class Media extends ContentProvider {
		/**
		 * _id equals list position plus one. Tests rely on this to find the row a returned URI
		 * names.
		 */
		final List<Object[]> rows = new ArrayList<Object[]>();

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

		public Uri insert(Uri uri, ContentValues v) {
			// An inserted row starts with an empty path and bucket "0". The test later sets
			// element 1 to the file the camera would have written.
			rows.add(new Object[] { rows.size() + 1, "", "0", "" });
			// The new id is the list size after adding. For example, the third insert returns an
			// id of 3, stored at row index 2.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		public Cursor query(Uri uri, String[] cols, String s, String[] a, String o) {
			List<String> all = Arrays.asList("_id", "_data", "bucket_id", "bucket_display_name", "_display_name");
			MatrixCursor c = new MatrixCursor(cols == null ? all.toArray(new String[0]) : cols);
			for (Object[] r : rows) {
				// Thumbnail URIs get no rows. A URI ending in "media" lists every row, and one
				// ending in an id lists only that row; for example, a URI ending in 2 matches the
				// row with _id 2.
				if (!uri.toString().contains("thumbnails") && (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals("" + r[0]))) {
					Object[] v = new Object[c.getColumnCount()];
					for (int i = 0; i < v.length; i++) {
						int k = all.indexOf(c.getColumnName(i));
						// Indexes below 4 copy the stored value. _display_name is computed from
						// the file name in _data, so /x/DCIM/a1.jpg gives a1.jpg.
						v[i] = k < 4 ? r[k] : new File((String) r[1]).getName();
					}
					c.addRow(v);
				}
			}
			return c;
		}

		Uri add(String path, String bucket) {
			// Adds a finished picture directly. Its bucket display name is "album " plus the
			// bucket, so bucket "1" shows as "album 1".
			rows.add(new Object[] { rows.size() + 1, path, bucket, "album " + bucket });
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.size());
		}
	}

	@Before
	public void media() throws Exception {
		// Registered under the "media" authority, so MediaStore URIs reach this provider instead
		// of the framework's.
		ShadowContentResolver.registerProviderInternal("media", media);
		shots.mkdirs();
	}

	private String picture(String name, int w, int h) throws Exception {
		File f = new File(shots, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The extension chooses PNG or JPEG. The tests later see it again as the answered ext.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f.getPath();
	}

	private Activity open(Class<?> cls) throws Exception {
		// Steps the app so the activity the bridge started is created. The failure message names
		// whatever activity is current instead.
		host.step();
		assertTrue("" + host.current, cls.isInstance(host.current));
		return host.current;
	}

	/** The recorder's breathing icon repeats without end, which a frozen clock never finishes: stopped once shown. */
	private Activity recorder() throws Exception {
		// Frames are paused while the recorder starts, so the endless animation is not driven. It
		// is cleared before frames resume, and 100 ms of idle then lets pending work run.
		ShadowChoreographer.setPaused(true);
		Activity rec = open(Recorder.class);
		rec.findViewById(R.id.recorder_doing).clearAnimation();
		ShadowChoreographer.setPaused(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return rec;
	}

	private String pageDir() {
		return IncUtil.getDir(page.substring(7));
	}

	/** A photo from the camera app, resized into the page folder; a video copied beside it with the audio icon. */
	@Test
	public void photoAndVideo() throws Exception {
		// x and y bound the result's width and height: the 400 by 300 shot below comes back as 100
		// by 50.
		adms.admsVideo("{type:0,path:'pic/',name:'',x:100,y:50}");
		Activity video = open(Video.class);
		Intent camera = shadowOf(video).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output URI's last segment is the row id, and id minus one indexes the row. Its _data
		// is set to the picture the camera app would have saved.
		media.rows.get(Integer.parseInt(out.getLastPathSegment()) - 1)[1] = picture("shot.jpg", 400, 300);
		shadowOf(video).receiveResult(camera, Activity.RESULT_OK, null);
		JSONObject r = answer("AdmsVideoCallBack__");
		assertEquals("1", r.getString("code"));
		assertEquals("jpg", r.getString("ext"));
		// path 'pic/' is appended to the page folder, and the returned name follows it.
		assertEquals(pageDir() + "pic/" + r.getString("name"), r.getString("path"));
		Bitmap b = BitmapFactory.decodeFile(r.getString("path"));
		assertEquals(100, b.getWidth());
		assertEquals(50, b.getHeight());
		// The reported size must equal the resized file's length, not the original's.
		assertEquals(new File(r.getString("path")).length(), r.getLong("size"));
		assertTrue(video.isFinishing());

		adms.admsVideo("{type:1,path:'',name:'v',x:0,y:0}");
		video = open(Video.class);
		Intent rec = shadowOf(video).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, rec.getAction());
		String clip = new File(shots, "clip.mp4").getPath();
		try (FileOutputStream o = new FileOutputStream(clip)) {
			o.write(new byte[1234]);
		}
		// For video the result carries the media URI in its data. For the photo, the output URI
		// was chosen before the camera started.
		shadowOf(video).receiveResult(rec, Activity.RESULT_OK, new Intent().setData(media.add(clip, "0")));
		r = answer("AdmsVideoCallBack__");
		assertEquals("1", r.getString("code"));
		assertEquals("mp4", r.getString("ext"));
		assertEquals(1234, r.getLong("size"));
		assertEquals(pageDir() + r.getString("name"), r.getString("path"));
		assertTrue(new File(pageDir() + r.getString("icon")).length() > 0);
		// The source clip in DCIM is gone afterwards; only the copy in the page folder remains.
		assertTrue(!new File(clip).exists());
	}

	/** Resize keeps a side smaller than asked; option errors and cancel answer code -1 and close; no camera app answers no file and closes. */
	@Test
	public void photoSizesAndFailures() throws Exception {
		// x of 1000 exceeds the 400-pixel shot, so the width stays 400 while the height is cut
		// from 300 to 100.
		adms.admsVideo("{type:0,path:'',name:'big',x:1000,y:100}");
		Activity video = open(Video.class);
		Intent camera = shadowOf(video).getNextStartedActivityForResult().intent;
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		media.rows.get(Integer.parseInt(out.getLastPathSegment()) - 1)[1] = picture("shot.png", 400, 300);
		shadowOf(video).receiveResult(camera, Activity.RESULT_OK, null);
		JSONObject r = answer("AdmsVideoCallBack__");
		assertEquals("png", r.getString("ext"));
		Bitmap b = BitmapFactory.decodeFile(r.getString("path"));
		assertEquals(400, b.getWidth());
		assertEquals(100, b.getHeight());
		// a shot that is no picture cannot be resized
		adms.admsVideo("{type:0,path:'',name:'',x:100,y:50}");
		video = open(Video.class);
		camera = shadowOf(video).getNextStartedActivityForResult().intent;
		out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A text file named .jpg cannot be decoded, so the answer is -1.
		media.rows.get(Integer.parseInt(out.getLastPathSegment()) - 1)[1] = ServerCallTest.file("bad.jpg", "no picture").getPath();
		shadowOf(video).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("-1", answer("AdmsVideoCallBack__").getString("code"));

		// y is missing, an option error: the Video activity still opens, answers -1 and finishes
		// itself.
		adms.admsVideo("{type:0,path:'',name:'',x:100}");
		open(Video.class);
		assertEquals("-1", answer("AdmsVideoCallBack__").getString("code"));
		assertTrue(host.current.isFinishing());
		// type is missing. No activity is stepped into here, and the -1 answer is read directly.
		adms.admsVideo("{path:''}");
		assertEquals("-1", answer("AdmsVideoCallBack__").getString("code"));

		adms.admsVideo("{type:0,path:'',name:'',x:0,y:0}");
		video = open(Video.class);
		camera = shadowOf(video).getNextStartedActivityForResult().intent;
		shadowOf(video).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals("-1", answer("AdmsVideoCallBack__").getString("code"));
		assertTrue(video.isFinishing());

		// checkActivities(true) makes starting an intent that no activity resolves fail, as on a
		// device without a camera app. The answer then has an empty ext and zero size.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		adms.admsVideo("{type:0,path:'',name:'',x:0,y:0}");
		video = open(Video.class);
		r = answer("AdmsVideoCallBack__");
		assertEquals("", r.getString("ext"));
		assertEquals(0, r.getLong("size"));
		assertTrue(video.isFinishing());
	}

	/** The recorder saves into the page folder with the audio icon; Back cancels. */
	@Test
	public void soundRecording() throws Exception {
		adms.admsVideo("{type:2,path:'snd/',name:'r',x:0,y:0}");
		Activity rec = recorder();
		// Saving at once still answers code 1 with an amr file and writes an icon under snd/.
		rec.findViewById(R.id.recorder_save).performClick();
		JSONObject r = answer("AdmsVideoCallBack__");
		assertEquals("1", r.getString("code"));
		assertEquals("amr", r.getString("ext"));
		assertEquals(pageDir() + "snd/" + r.getString("name"), r.getString("path"));
		assertTrue(new File(pageDir() + "snd/" + r.getString("icon")).length() > 0);
		assertTrue(rec.isFinishing());

		adms.admsVideo("{type:2,path:'snd/',name:'',x:0,y:0}");
		rec = recorder();
		rec.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("-1", answer("AdmsVideoCallBack__").getString("code"));
		// No path is given: the recorder still opens but answers -1.
		adms.admsVideo("{type:2,name:'r'}");
		recorder();
		assertEquals("-1", answer("AdmsVideoCallBack__").getString("code"));
	}

	/** A picture from the gallery, then one from the camera, copied into res/bin/_cache; an unknown or damaged picture and the left button answer -1. */
	@Test
	public void onePicture() throws Exception {
		adms.showGallery("{name:'p',x:'80',y:'60'}");
		Activity g = open(PictGallery.class);
		g.findViewById(R.id.cmd_gallery).performClick();
		Intent pick = shadowOf(g).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// After a gallery pick, the info line shows the picture's size.
		shadowOf(g).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media.add(picture("g.jpg", 40, 30), "1")));
		assertTrue(((TextView) g.findViewById(R.id.pickinfo)).getText().toString().startsWith("大小: "));
		g.findViewById(R.id.cmd_photo).performClick();
		Intent camera = shadowOf(g).getNextStartedActivityForResult().intent;
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		String shot = picture("c.jpg", 64, 48);
		media.rows.get(Integer.parseInt(out.getLastPathSegment()) - 1)[1] = shot;
		shadowOf(g).receiveResult(camera, Activity.RESULT_OK, null);
		// The right button confirms. The answered file is the last picture chosen: the 64-pixel
		// camera shot, not the 40-pixel gallery one.
		g.findViewById(R.id.bar_button_right).performClick();
		JSONObject f = answer("showGallery__").getJSONObject("file");
		assertEquals(Apath.getWebBinCache() + f.getString("name"), f.getString("path"));
		assertEquals(64, BitmapFactory.decodeFile(f.getString("path")).getWidth());
		// The icon name is built from the option name 'p'.
		assertEquals("_p.png", f.getString("icon"));
		assertEquals("_cache", f.getString("root"));
		assertTrue(g.isFinishing());
		// a picture whose file the media store does not know
		adms.showGallery("{}");
		g = open(PictGallery.class);
		g.findViewById(R.id.cmd_gallery).performClick();
		pick = shadowOf(g).getNextStartedActivityForResult().intent;
		// A row with an empty _data is a picture whose file cannot be found.
		shadowOf(g).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media.add("", "1")));
		g.findViewById(R.id.bar_button_right).performClick();
		assertEquals("-1", answer("showGallery__").getString("code"));
		// a damaged picture, of which no icon can be made
		File bad = new File(shots, "bad.jpg");
		try (FileOutputStream w = new FileOutputStream(bad)) {
			w.write("not a picture".getBytes());
		}
		adms.showGallery("{}");
		g = open(PictGallery.class);
		g.findViewById(R.id.cmd_gallery).performClick();
		pick = shadowOf(g).getNextStartedActivityForResult().intent;
		shadowOf(g).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media.add(bad.getPath(), "1")));
		g.findViewById(R.id.bar_button_right).performClick();
		assertEquals("-1", answer("showGallery__").getString("code"));
		adms.showGallery("{}");
		g = open(PictGallery.class);
		// The left button answers -1 with an empty file array.
		g.findViewById(R.id.bar_button_left).performClick();
		JSONObject r = answer("showGallery__");
		assertEquals("-1", r.getString("code"));
		assertEquals(0, r.getJSONArray("file").length());
	}

	/** Buckets from the media store, two pictures chosen in one; the main window gets _xzback, and so does a modal page. */
	@Test
	public void severalPictures() throws Exception {
		media.add(picture("a1.jpg", 20, 20), "1");
		media.add(picture("a2.png", 30, 20), "1");
		media.add(picture("b1.jpg", 10, 10), "2");
		adms.xzImage();
		Activity a = open(AdmsImageFile.class);
		GridView grid = (GridView) a.findViewById(R.id.gridview);
		// Three pictures in buckets 1 and 2 give two grid entries, one per bucket. Clicking the
		// first shows bucket 1's pictures under the name "album 1".
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		grid = (GridView) a.findViewById(R.id.gridview);
		assertEquals("album 1", ((TextView) a.findViewById(R.id.send_name)).getText());
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		// The button text counts the pictures chosen so far.
		assertEquals("完成(2)", ((TextView) a.findViewById(R.id.bt)).getText());
		a.findViewById(R.id.bt).performClick();
		String js = js("_xzback");
		// The second entry is named a2.jpg although the file is a2.png; its fileSize is still that
		// png file's length.
		assertEquals("[{\"fileName\":\"a1.jpg\",\"fileSize\":" + new File(shots, "a1.jpg").length()
				+ "},{\"fileName\":\"a2.jpg\",\"fileSize\":" + new File(shots, "a2.png").length() + "}]", js);
		assertTrue(a.isFinishing());

		adms.showModeDialog("{url:'index.htm',title:'modal'}");
		Activity modal = open(NewPage.class);
		((WebJavaScript) host.bridge()).xzImage();
		a = open(AdmsImageFile.class);
		((GridView) a.findViewById(R.id.gridview)).performItemClick(null, 1, 1);
		((GridView) a.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		a.findViewById(R.id.bt).performClick();
		host.step();
		// The callback reaches the modal page as a javascript: URL loaded into its WebView.
		assertEquals("javascript:window._xzback([{\"fileName\":\"b1.jpg\",\"fileSize\":" + new File(shots, "b1.jpg").length() + "}])", Host.page(modal));
	}

	/** The photos of the params in a ViewFlipper, relative URLs from the page folder; ok:false only tells msg. */
	@Test
	public void album() throws Exception {
		String rel = new File(picture("r.jpg", 30, 20)).getName();
		IncUtil.copyFile(new File(shots, rel).getPath(), pageDir() + rel);
		adms.showImageFiles("{index:1,photolist:[{id:1,url:'" + rel + "'},{id:2,url:'file://" + picture("s.jpg", 50, 40) + "'}]}");
		Activity a = open(Showalbum.class);
		ViewFlipper f = (ViewFlipper) a.findViewById(R.id.ViewFlipper1);
		assertEquals(2, f.getChildCount());
		// index 1 shows the second photo first.
		assertEquals(1, f.getDisplayedChild());
		// The images load in the background, so the test waits until each ImageView has a
		// drawable.
		assertTrue(host.until(x -> ((ImageView) f.getChildAt(1)).getDrawable() != null && ((ImageView) f.getChildAt(0)).getDrawable() != null, 5000));
		// With ok false, or with no photolist, the album opens and finishes at once.
		adms.showImageFiles("{ok:false,msg:'没有照片',photolist:[]}");
		a = open(Showalbum.class);
		assertTrue(a.isFinishing());
		adms.showImageFiles("{index:0}");
		a = open(Showalbum.class);
		assertTrue(a.isFinishing());
	}
}
