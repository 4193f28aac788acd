/*
 * Lets the user pick several images from the device's media store. Images are grouped into albums
 * by bucket id, and the album grid and one album's image grid share this activity by swapping
 * layouts. Picks are collected across albums in click order. On finish the picked paths are
 * appended to Bimp.drr and handed back either through the web page activity's initImg or, for an
 * Explorer caller, as a window._xzback call built here. The callers are read from static fields on
 * SacApp.mApp, which must be set before the activity starts.
 */
package com.syrerel.gas.plugins.filemanager;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.gas.Explorer;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.R;
import com.syrerel.gas.lib.SacApp;
import com.syrerel.gas.lib.SacBrowser;
import com.syrerel.gas.webkit.WebPageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多图选择: 相册(MediaStore 按 bucket 分组)及其图片, 选中的路径放入 Bimp.drr,
 * 再由调用者回调 window._xzback([{fileName,fileSize}])
 * 
 * 调用者: SacJscript.xzImage 设置 SacApp.mApp.mExplorer, WebJavaScript.xzImage 设置 SacApp.mApp.webx
 */
public class AdmsImageFile extends Activity {
	/**
	 * send() checks webx first, so when both callers are set the Explorer branch is skipped.
	 */
	private Explorer mExplorer = null;
	private WebPageActivity webx = null;
	/**
	 * Filled once by loadBuckets in first-seen bucket order; positions in the album grid index
	 * straight into this list.
	 */
	private List<ImageBucket> buckets = new ArrayList<ImageBucket>();
	/**
	 * Picks in click order across all albums; an item's position here plus one is the number drawn
	 * on its tile.
	 */
	private List<ImageItem> selected = new ArrayList<ImageItem>();
	/**
	 * Null while the album grid is shown and set to the open album otherwise; onBackPressed and
	 * ImageAdapter both rely on this.
	 */
	private ImageBucket curBucket = null;

	/**
	 * Every album is loaded before the first layout is set, so the album grid has its full data
	 * when it is first drawn.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 取得调用者后清空, 下一次调用只留下它自己设置的那一个
		mExplorer = SacApp.mApp.mExplorer;
		webx = SacApp.mApp.webx;
		SacApp.mApp.mExplorer = null;
		SacApp.mApp.webx = null;

		loadBuckets();
		showBuckets();
	}

	/** 从媒体库读取图片, 按相册分组 */
	private void loadBuckets() {
		// A LinkedHashMap keeps albums in the order their first image came out of the media
		// cursor.
		LinkedHashMap<String, ImageBucket> map = new LinkedHashMap<String, ImageBucket>();
		// Thumbnail paths are keyed by image id; if this query fails the map stays empty and tiles
		// fall back to decoding the original file.
		HashMap<String, String> thumbs = new HashMap<String, String>();
		try {
			Cursor t = getContentResolver().query(
					MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Thumbnails.IMAGE_ID,
							MediaStore.Images.Thumbnails.DATA }, null, null, null);
			if (t != null) {
				while (t.moveToNext()) {
					thumbs.put(t.getString(0), t.getString(1));
				}
				t.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Cursor c = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID,
							MediaStore.Images.Media.DATA,
							MediaStore.Images.Media.BUCKET_ID,
							MediaStore.Images.Media.BUCKET_DISPLAY_NAME }, null,
					null, null);
			if (c != null) {
				while (c.moveToNext()) {
					ImageItem item = new ImageItem();
					item.imageId = c.getString(0);
					item.imagePath = c.getString(1);
					// This is null when the media store has no thumbnail row for the image.
					item.thumbnailPath = thumbs.get(item.imageId);
					String bucketId = c.getString(2);
					ImageBucket bucket = map.get(bucketId);
					// A bucket is created only together with its first image, so every bucket's
					// imageList holds at least one item, which BucketAdapter relies on for get(0).
					if (bucket == null) {
						bucket = new ImageBucket();
						bucket.bucketName = c.getString(3);
						bucket.imageList = new ArrayList<ImageItem>();
						map.put(bucketId, bucket);
					}
					bucket.imageList.add(item);
					// count tracks imageList.size() and is the number the album tile displays.
					bucket.count++;
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		buckets.addAll(map.values());
	}

	/** 相册列表 */
	private void showBuckets() {
		// Each view switch calls setContentView again, so the back button and grid listeners are
		// re-attached every time; clearing curBucket here makes the back key leave the activity.
		curBucket = null;
		setContentView(R.layout.activity_image_bucket);
		((TextView) findViewById(R.id.send_name)).setText("相册");
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		GridView grid = (GridView) findViewById(R.id.gridview);
		// A fresh adapter also redraws the per-album picked marker after picks were made inside an
		// album.
		grid.setAdapter(new BucketAdapter());
		grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showImages(buckets.get(position));
			}
		});
	}

	/** 相册中的图片, 点击选中或取消 */
	private void showImages(ImageBucket bucket) {
		curBucket = bucket;
		setContentView(R.layout.activity_image_grid);
		((TextView) findViewById(R.id.send_name)).setText(bucket.bucketName);
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showBuckets();
			}
		});
		final Button bt = (Button) findViewById(R.id.bt);
		// The count includes picks from other albums, since selected is shared by all albums.
		bt.setText("完成(" + selected.size() + ")");
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		GridView grid = (GridView) findViewById(R.id.gridview);
		final ImageAdapter adapter = new ImageAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageItem item = curBucket.imageList.get(position);
				// Unselecting removes the item from selected, so later picks are renumbered: with
				// picks A, B, C, unselecting B leaves A as 1 and C as 2.
				item.isSelected = !item.isSelected;
				if (item.isSelected) {
					selected.add(item);
				} else {
					selected.remove(item);
				}
				bt.setText("完成(" + selected.size() + ")");
				// The whole grid is redrawn so every tile's order number follows the new list.
				adapter.notifyDataSetChanged();
			}
		});
	}

	/** 选中的路径放入 Bimp.drr, 回调调用者 */
	private void send() {
		// Paths are appended, so anything already in Bimp.drr stays ahead of these picks.
		for (ImageItem item : selected) {
			Bimp.drr.add(item.imagePath);
		}
		if (webx != null) {
			// With a web page caller, initImg builds and sends the result from Bimp.drr itself.
			webx.initImg();
		} else if (mExplorer != null && Bimp.drr.size() >= 1) {
			// 与 WebPageActivity.initImg 相同的结果
			JSONArray arry = new JSONArray();
			try {
				for (int i = 0; i < Bimp.drr.size(); i++) {
					JSONObject j = new JSONObject();
					String path = Bimp.drr.get(i);
					// The name is the text between the last slash and the last dot with .jpg
					// always added, so /sdcard/DCIM/a.png becomes a.jpg, while fileSize is the
					// real file length.
					j.put("fileName", path.substring(path.lastIndexOf("/") + 1,
							path.lastIndexOf(".")) + ".jpg");
					j.put("fileSize", new File(path).length());
					arry.put(j);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mExplorer.sendMessage(SacBrowser.APP_CALL_JSCRIPT, "window._xzback(" + arry.toString() + ")");
			// This method clears the list only on the Explorer path.
			Bimp.drr.clear();
		}
		// The activity finishes in every case; with no caller, or with an Explorer caller and an
		// empty list, no script is sent.
		finish();
	}

	@Override
	public void onBackPressed() {
		// Inside an album, back returns to the album grid instead of closing the picker.
		if (curBucket != null) {
			showBuckets();
		} else {
			super.onBackPressed();
		}
	}

	/** 缩略图: 媒体库的缩略图, 没有时按比例缩小原图 */
	private Bitmap getThumbnail(ImageItem item) {
		String path = item.imagePath;
		// A thumbnail that the media store lists but that is missing on disk is passed over for
		// the original file.
		if (item.thumbnailPath != null && new File(item.thumbnailPath).exists()) {
			path = item.thumbnailPath;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the image size, without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// The sample size aims the longer side at about 160 px: a 4000x3000 image gives 25, while
		// a longer side under 160 px gives 0, which becomes 1 for full size.
		int size = Math.max(opts.outWidth, opts.outHeight) / 160;
		opts.inSampleSize = size <= 0 ? 1 : size;
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Each album tile shows a cover from the album's first image, a marker when any of its images
	 * is picked, the album name and the image count.
	 */
	class BucketAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return buckets.size();
		}

		@Override
		public Object getItem(int position) {
			return buckets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_image_bucket, parent, false);
			}
			ImageBucket bucket = buckets.get(position);
			boolean has = false;
			for (ImageItem item : bucket.imageList) {
				if (item.isSelected) has = true;
			}
			((ImageView) view.findViewById(R.id.image)).setImageBitmap(getThumbnail(bucket.imageList.get(0)));
			((ImageView) view.findViewById(R.id.isselected)).setVisibility(has ? View.VISIBLE : View.GONE);
			((TextView) view.findViewById(R.id.name)).setText(IncUtil.NULL(bucket.bucketName));
			((TextView) view.findViewById(R.id.count)).setText(String.valueOf(bucket.count));
			return view;
		}
	}

	/**
	 * Tiles of the open album; this adapter reads curBucket, so it is used only while an album is
	 * shown.
	 */
	class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return curBucket.imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return curBucket.imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_image_grid, parent, false);
			}
			ImageItem item = curBucket.imageList.get(position);
			((ImageView) view.findViewById(R.id.image)).setImageBitmap(getThumbnail(item));
			((ImageView) view.findViewById(R.id.isselected)).setImageResource(item.isSelected ? R.drawable.check_over : R.drawable.check);
			TextView mask = (TextView) view.findViewById(R.id.item_image_grid_text);
			mask.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
			// indexOf gives the zero-based click order, which is shown starting from 1.
			mask.setText(item.isSelected ? String.valueOf(selected.indexOf(item) + 1) : "");
			return view;
		}
	}
}
