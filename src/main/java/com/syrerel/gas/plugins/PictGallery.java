/*
 * Lets the user take a camera photo or pick a gallery image, optionally crop it, and preview it
 * with its size. On confirm, it copies the image into the web bin cache under a generated name,
 * makes a thumbnail, and calls `window.showGallery__` on the caller registered under
 * `call.unique`. Each camera, gallery or crop result arrives in onActivityResult, which sets
 * `imageUri` and calls saveResultData. saveResultData resolves that URI to a file path for the
 * preview, and callBack resolves it again to make the copy. Camera captures are remembered in
 * `hisFile` and deleted in onDestroy, which also unregisters the caller.
 */
package com.syrerel.gas.plugins;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.Explorer;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.R;
import com.syrerel.gas.lib.SacBrowser;
import com.syrerel.gas.webkit.WebPageActivity;
import com.syrerel.gas.webkit.Webs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PictGallery extends Activity {
	/**
	 * Request codes tell onActivityResult which launched activity is returning.
	 */
	private static final int REQUEST_GALLERY = 1001;
	private static final int REQUEST_CAMERA = 1002;
	private static final int REQUEST_CROP = 1003;

	/**
	 * When non-empty, getFileName passes this to IncUtil.unique; when empty, it builds a timestamp
	 * name instead.
	 */
	private String fileNameMask = "";
	/**
	 * Key for the caller object in AdmsApp; callBack looks it up and onDestroy removes it.
	 */
	private String callUnique = null;
	private ImageView image = null;
	private TextView pickInfo = null;

	/**
	 * The latest picked, captured or cropped image; while null, callBack always reports code -1.
	 */
	private Uri imageUri = null; // 指定结果放在此uri中
	/**
	 * Crop output size, 800x600 unless the options give "x" or "y".
	 */
	private int outX = 0, outY = 0;
	/**
	 * Set on each camera or gallery result; saveResultData adds the path to hisFile only while
	 * this is false.
	 */
	private boolean srcType = false;// true:图库原始文件，不删除 ，false:相机拍摄的文件，需要删除
	/**
	 * Paths deleted in onDestroy.
	 */
	private Vector<String> hisFile = new Vector<String>();
	/**
	 * Current selection: saveResultData sets `path` for the preview and crop, and callBack
	 * overwrites it with the cache copy's path.
	 */
	private Pick p = new Pick();
	/**
	 * MediaStore row created before capture; used as the result when the camera returns no URI.
	 */
	private Uri CameraUri = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.pick_gallery);

		// 获得参数选项
		callUnique = getIntent().getStringExtra("call.unique");
		// A missing `opt` or a non-numeric x/y shows an alert and calls finish(). finish() does
		// not return, so the view setup below still runs.
		try {
			String opt = getIntent().getStringExtra("opt");
			JSONObject mOpt = new JSONObject(opt);
			fileNameMask = IncUtil.JGet(mOpt, "name", ""); // 文件生产规则
			// For example, opt {"x":"640"} gives outX 640 and outY 600.
			outX = Integer.parseInt(IncUtil.JGet(mOpt, "x", "800")); // 输出大小|宽
			outY = Integer.parseInt(IncUtil.JGet(mOpt, "y", "600")); // 输出大小|高
		} catch (Exception e) {
			e.printStackTrace();
			AdmsApp.mApp.Alert("读取参数错误");
			finish();
		}
		Button leftButton = (Button) findViewById(R.id.bar_button_left);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View paramView) {
				// Cancel: code -1 always reports an empty result and closes.
				callBack(-1);
			}
		});

		Button rightButton = (Button) findViewById(R.id.bar_button_right);
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm only succeeds if an image has been selected and can be copied.
				callBack(1);
			}
		});

		image = (ImageView) findViewById(R.id.pick);
		pickInfo = (TextView) findViewById(R.id.pickinfo);

		LinearLayout cmdPhoto = (LinearLayout) findViewById(R.id.cmd_photo);
		cmdPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showPhoto();
			}
		});

		LinearLayout cmdGallery = (LinearLayout) findViewById(R.id.cmd_gallery);
		cmdGallery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showGallery();
			}
		});

		LinearLayout cmdCut = (LinearLayout) findViewById(R.id.cmd_cut);
		cmdCut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showCrop();
			}
		});

		// The enum's toString is "JPEG", so the copy made in callBack is named "<name>.JPEG".
		p.ext = Bitmap.CompressFormat.JPEG.toString(); // 默认使用JPG格式
	}

	@SuppressWarnings("deprecation")
	private void showGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// setType clears the data URI that the constructor set, so the picker is matched by MIME
		// type only.
		intent.setType("image/*");
		intent.putExtra("return-data", "true");
		startActivityForResult(intent, REQUEST_GALLERY);
	}

	private void showCrop() {

		// A crop needs an earlier saveResultData to have set p.path to a file that still exists.
		if (p.path.equals("")) {
			AdmsApp.mApp.Alert("请选择照片");
		} else {
			File f = new File(p.path);
			if (!f.exists()) {
				AdmsApp.mApp.Alert("请选择照片");
			} else {
				imageUri = Uri.fromFile(new File(p.path)); // 指定裁切的对象为图片文件
				Intent intent = new Intent("com.android.camera.action.CROP"); // 调用系统裁切图片
				intent.setDataAndType(imageUri, "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("outputX", outX);
				intent.putExtra("outputY", outY);
				intent.putExtra("noFaceDetection", true); // no face detection
				intent.putExtra("return-data", "true");
				startActivityForResult(intent, REQUEST_CROP);
			}
		}

	}

	private void showPhoto() {
		try {

			// 指定存储路径
			ContentValues values = new ContentValues();
			// The inserted row gives the camera a destination URI, which is kept in CameraUri for
			// the result.
			values.put(MediaStore.Images.Media.TITLE, "");
			values.put(MediaStore.Images.Media.DESCRIPTION,
					"MiaImage Capture By Camera");
			CameraUri = getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, CameraUri); // 指定摄像头存储地址
			startActivityForResult(intent, REQUEST_CAMERA);

		} catch (Exception e) {
			// 设备没有摄像头导致报错，使用提醒来取消它
			onActivityResult(REQUEST_CAMERA, -2, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled results, and the -2 from showPhoto's catch, return here and leave the previous
		// selection in place.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case REQUEST_GALLERY: // 图库选择结果返回
			if (data != null && data.getData() != null) {
				imageUri = data.getData(); // 选择的图片地址
				srcType = true; // 操作的是图库，所以当作功能的最终结果时，不需要删除它
				saveResultData();
			} else {
				AdmsApp.mApp.Alert("指定资源返回空值");
			}

			break;

		case REQUEST_CAMERA: // 相机拍照结果返回
			// Some camera apps return a URI; otherwise the pre-inserted CameraUri holds the photo.
			if (data != null && data.getData() != null) {
				imageUri = data.getData();
			} else {
				imageUri = CameraUri;
			}
			srcType = false; // 操作的是相机，所以当作功能的最终结果时，需要删除它
			saveResultData();

			break;
		// A crop does not reset srcType, so its file is added to hisFile only if the preceding
		// pick came from the camera.
		case REQUEST_CROP: // 裁剪结果返回
			Uri mImageUri = null;
			if (data != null) {
				if (data.getData() != null) {
					mImageUri = data.getData();
				} else {
					// Some crop activities return the result URI as the action string; a parse
					// failure leaves mImageUri null and shows the alert.
					try {
						mImageUri = Uri.parse(data.getAction());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (mImageUri == null) {
				AdmsApp.mApp.Alert("裁剪失败");
			} else {
				imageUri = mImageUri;
				saveResultData();
			}

			break;
		}

	}

	private void saveResultData() {

		try {
			String bcPath = "";
			// Resolves the content URI to a filesystem path through the "_data" column, using the
			// first row only.
			Cursor c = this.getContentResolver().query(imageUri, null, null,
					null, null);
			if (c != null) {
				if (c.moveToNext()) {
					// 取得图片的路径用于显示
					bcPath = c.getString(c.getColumnIndexOrThrow("_data"));
					if (!srcType){
						hisFile.add(bcPath); // 把文件增加到历史文件中，如果时选取图库文件就不添加
					}
					c.close();
				}
			}
			// The path stays empty when the query returns no cursor or no row.
			if (bcPath.equals("")) {
				AdmsApp.mApp.Alert("指定文件不存在");
			} else {
				p.path = bcPath;
				FileInputStream fis = new FileInputStream(new File(p.path));
				// available() is used as the file length, and IncUtil.formatSize turns it into the
				// displayed text.
				p.size = IncUtil.formatSize(fis.available());// 取得文件大小
				fis.close();
				pickInfo.setText("大小: " + p.size);

				image.setImageBitmap(BitmapFactory.decodeFile(p.path));// 显示
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			AdmsApp.mApp.Alert("文件未找到，可能已删除");
		} catch (Exception e) {

			AdmsApp.mApp.Alert("操作失败[" + e.getMessage() + "]");

			e.printStackTrace();
		}

	}

	/**
	 * 重命名文件
	 * 
	 * 返回新文件名，不带扩展名
	 */
	private String getFileName() {
		String s;
		if (!fileNameMask.equals("")) {
			s = IncUtil.unique(fileNameMask);
		} else {
			// Math.random() is in [0,1), so the digit is 0 to 9.
			int number = (int) (Math.random() * 10);
			s = IncUtil.format("yyyyMMddHHmmss" + "_" + "S") + "_" + number;
		}
		return s;
	}

	private void callBack(int code) {
		// Both cancel and "nothing selected" skip the copy and report -1.
		if (imageUri == null || code != 1) {
			code = -1; // 在没有取到图片时，认为是返回列表
		} else {
			try {
				String bcPath = "";
				Cursor c = this.getContentResolver().query(imageUri, null,
						null, null, null);
				if (c != null) {
					if (c.moveToNext()) {
						// 取得图片的路径
						bcPath = c
								.getString(c.getColumnIndexOrThrow("_data"));
						c.close();
					}
				}
				if (bcPath.equals("")) {
					AdmsApp.mApp.Alert("指定文件不存在");
					code = -1;
				} else {
					// For a generated name N, the copy is "N.JPEG" and the thumbnail is "_N.png",
					// both in the web bin cache.
					String _newName = getFileName();
					p.name = _newName + "." + p.ext;
					p.icon = "_" + _newName + ".png";
					p.path = Apath.getWebBinCache() + p.name;
					IncUtil.copyFile(bcPath, p.path);

					IncUtil.createImageThumbnail(p.path, Apath.getWebBinCache()
							+ p.icon);
					// 复制和缩略图各自吞掉错误：副本不完整或缩略图为空即为失败
					if (new File(p.path).length() != new File(bcPath).length()
							|| new File(Apath.getWebBinCache() + p.icon).length() == 0) {
						throw new Exception("复制文件或生成缩略图失败");
					}
				}
			} catch (Exception e) {
				AdmsApp.mApp.Alert("操作失败[" + e.getMessage() + "]");
				e.printStackTrace();
				code = -1;
			}

		}

		// The JS receives either {"code":"-1","file":[]} or {"code":"1","file":<Pick JSON>}.
		JSONObject mResult = new JSONObject();
		JSONArray files = new JSONArray();

		try {
			if (code == -1) {
				mResult.put("code", "-1");
				mResult.put("file", files);
			} else {
				mResult.put("code", "1");
				mResult.put("file", p.asJson());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		String jsBack = "window." +  "showGallery__"  + "(" + mResult.toString() + ")";

		// Explorer and WebPageActivity take different message codes; any other object receives
		// nothing, but the activity still finishes.
		Object object = AdmsApp.mApp.getObject(callUnique);
		if (object instanceof Explorer) {
			((Explorer) object).sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsBack);
		} else if (object instanceof WebPageActivity) {
			((WebPageActivity) object).sendMessage(Webs.JSCRIPT_CALL, jsBack);
		}

		finish(); // 返回

	}

	@Override
	public void onDestroy() {
		// Deletes the recorded camera and crop files; gallery originals are never in this list,
		// and the cache copy is a separate file.
		for (int i = 0; i < hisFile.size(); i++) {
			String f = hisFile.get(i);
			IncUtil.delFile(f);
		}
		AdmsApp.mApp.removeObject(callUnique);
		super.onDestroy();
	}

	/**
	 * Selection state that asJson serialises for the page; `root` is always "_cache".
	 */
	class Pick {
		public String name = "";
		public String path = "";
		public String size = "";
		public String icon = "";
		public String root = "_cache";
		public String ext = "";

		public JSONObject asJson() {
			JSONObject mR = new JSONObject();
			try {
				mR.put("name", name);
				mR.put("path", path);
				mR.put("size", size); // 文件大小
				mR.put("icon", icon);
				mR.put("root", root);
				mR.put("ext", ext);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mR;
		}
	}
}
