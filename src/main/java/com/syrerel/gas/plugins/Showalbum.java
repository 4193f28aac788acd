/*
 * Full-screen photo viewer that flips between images on horizontal swipes. onCreate reads the
 * params extra into album, makes one ImageView per photo in the ViewFlipper, and starts
 * loadImages. loadImages starts a thread that reads and scales each picture in turn and posts it
 * to handler, which places it in the child at the same index on the main thread. Missing or bad
 * params, or ok set to false, end the activity with a message before any view is built.
 */
package com.syrerel.gas.plugins;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.Explorer;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 相册浏览, 左右滑动切换
 * 
 * 参数 params: Json 的结构 {ok,msg,index,photolist:[{id,url}]}, ok 为 false 时提示 msg;
 * url 为 http(s) 地址、file:// 或绝对路径, 其它按当前页面目录的相对路径
 */
public class Showalbum extends Activity {
	private ViewFlipper flipper = null;
	private GestureDetector detector = null;
	private Json album = new Json();
	private wh size = new wh();

	/**
	 * Each message carries a photo index in what and its decoded bitmap in obj, so every bitmap
	 * lands in the matching child.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			((ImageView) flipper.getChildAt(msg.what)).setImageBitmap((Bitmap) msg.obj);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showalbum);

		try {
			readParams(getIntent().getStringExtra("params"));
		} catch (Exception e) {
			e.printStackTrace();
			AdmsApp.mApp.Alert("读取参数错误");
			finish();
			return;
		}
		if (!album.ok) {
			AdmsApp.mApp.Alert(IncUtil.NULL(album.msg));
			finish();
			return;
		}

		size.w = getResources().getDisplayMetrics().widthPixels;
		size.h = getResources().getDisplayMetrics().heightPixels;

		flipper = (ViewFlipper) findViewById(R.id.ViewFlipper1);
		for (int i = 0; i < album.photolist.length; i++) {
			ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			flipper.addView(image, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Index 0 and out-of-range values leave the flipper on its first photo.
		if (album.index > 0 && album.index < album.photolist.length) {
			flipper.setDisplayedChild(album.index);
		}

		detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Guards against a fling delivered without its down or up event.
				if (e1 == null || e2 == null)
					return false;
				float dx = e2.getX() - e1.getX();
				// Only a horizontal drag of more than 100 pixels changes the photo; shorter flings
				// return false and fall through to the default touch handling.
				if (dx < -100) { // 向左滑动, 下一张
					flipper.setInAnimation(Showalbum.this, R.anim.push_right_in);
					flipper.setOutAnimation(Showalbum.this, R.anim.push_right_out);
					flipper.showNext();
					return true;
				} else if (dx > 100) { // 向右滑动, 上一张
					flipper.setInAnimation(Showalbum.this, R.anim.push_left_in);
					flipper.setOutAnimation(Showalbum.this, R.anim.push_left_out);
					flipper.showPrevious();
					return true;
				}
				return false;
			}
		});

		loadImages();
	}

	private void readParams(String params) throws Exception {
		JSONObject mP = new JSONObject(params);
		// ok defaults to true, so params without it show the album; a missing photolist or url
		// throws, which ends the activity.
		album.ok = mP.optBoolean("ok", true);
		album.msg = mP.optString("msg", "");
		album.index = mP.optInt("index", 0);
		JSONArray list = mP.getJSONArray("photolist");
		album.photolist = new photoinfo[list.length()];
		for (int i = 0; i < list.length(); i++) {
			JSONObject p = list.getJSONObject(i);
			album.photolist[i] = new photoinfo();
			// A photo's id defaults to its position in the list.
			album.photolist[i].id = p.optInt("id", i);
			album.photolist[i].url = p.getString("url");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (detector != null && detector.onTouchEvent(event))
			return true;
		return super.onTouchEvent(event);
	}

	/** 依次读取图片, 按屏幕大小缩小后显示 */
	private void loadImages() {
		final photoinfo[] list = album.photolist;
		for (photoinfo p : list) {
			String lower = p.url.toLowerCase();
			// Relative urls get the current page's folder prepended; this runs on the main thread
			// before the loader thread starts, so the thread sees the final urls.
			if (!lower.startsWith("http://") && !lower.startsWith("https://")
					&& !lower.startsWith("file://") && !p.url.startsWith("/")) {
				p.url = ((Explorer) AdmsApp.mApp.mContext).getPageDir() + p.url; // 相对当前页面目录
			}
		}
		new Thread() {
			public void run() {
				for (int i = 0; i < list.length; i++) {
					try {
						byte[] data = read(list[i].url);
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(data, 0, data.length, opts);
						// Integer division gives the downsample factor; for example, a 4000x3000
						// photo on a 1080x1920 screen gives max(3, 1) = 3, while a picture smaller
						// than the screen gives 0, which is raised to 1. The decoder may round the
						// factor down to a power of two.
						int scale = Math.max(opts.outWidth / size.w, opts.outHeight / size.h);
						opts.inSampleSize = scale <= 0 ? 1 : scale;
						opts.inJustDecodeBounds = false;
						Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
						handler.sendMessage(handler.obtainMessage(i, bitmap));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private byte[] read(String url) throws Exception {
		InputStream in;
		String lower = url.toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			HttpURLConnection connect = (HttpURLConnection) new URL(url).openConnection();
			in = connect.getInputStream();
		} else if (lower.startsWith("file://")) {
			in = new FileInputStream(url.substring(7));
		} else {
			in = new FileInputStream(url);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}
}
