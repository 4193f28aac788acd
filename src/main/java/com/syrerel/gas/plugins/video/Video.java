/*
 * Captures a photo, video or sound recording through the system apps for a web page, then reports
 * the saved file back to that page as a JavaScript call. onCreate reads a JSON option string into
 * fields and picks the capture intent by its "type". onActivityResult then looks up the captured
 * file in the media store, copies or scales it into the page directory under the chosen name,
 * writes a thumbnail beside it and deletes the media store copy. Every path ends in callBack,
 * which calls window.AdmsVideoCallBack__ on the Explorer or WebPageActivity registered under
 * "call.unique" and finishes the activity; onDestroy then drops that registration.
 */
package com.syrerel.gas.plugins.video;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Window;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.Explorer;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.R;
import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.lib.SacBrowser;
import com.syrerel.gas.webkit.WebPageActivity;
import com.syrerel.gas.webkit.Webs;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class Video extends Activity {
	/**
	 * Intent extra holding the JSON options; initsys requires all five keys type, path, name, x
	 * and y, or it fails.
	 */
	public static final String OPTION = "admsVideo.option";
	/**
	 * Request codes for startActivityForResult; onActivityResult tells camera results from video
	 * and sound results by them.
	 */
	public static final int RESULT_CAMERA = 1;
	public static final int RESULT_VIDEO = 2;
	public static final int RESULT_SOUND = 3;
	private String mName = "";
	/**
	 * Holds the relative subfolder from the options until a capture is copied, then the full path
	 * of the saved file, which callBack reports.
	 */
	private String mPath = "";
	private String mExt = "";
	private String mIcon = "";
	private String mMessage = "";
	private String mDir = "";
	/**
	 * Target photo size; resizing runs only when both are above zero.
	 */
	private int mX = 0;
	private int mY = 0;
	/**
	 * Capture type from the options: 0 camera, 1 video, 2 sound; any other value starts nothing.
	 */
	private int mAction = 0;
	private Long mSize = 0l;
	private AdmsApp app = null;
	private JSONObject mResult = new JSONObject();
	/**
	 * Key of the page object registered in AdmsApp that receives the callback.
	 */
	private String callUnique = null;
	/**
	 * Media store entry the camera writes into; set by cameraMethod and read back in
	 * onActivityResult.
	 */
	private Uri imageUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = (AdmsApp) this.getApplication(); // 获取全局Application
		callUnique = getIntent().getStringExtra("call.unique");
		// Any failure in reading options or starting a capture is reported as code -1, which also
		// finishes the activity.
		try {
			initsys();
			switch (mAction) {
			case 0:
				cameraMethod();
				break;
			case 1:
				videoMethod();
				break;
			case 2:
				soundRecorderMethod();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			mMessage = e.getMessage();
			callBack("-1");
		}
	}
	/**
	 * Must run before any capture method, since those and the result handling read mName, mDir and
	 * the sizes it sets.
	 */
	private void initsys() throws Exception {
		String options = getIntent().getStringExtra(OPTION);
		try {
			JSONObject opts = new JSONObject(options);
			mAction = opts.getInt("type");
			mPath = opts.getString("path");
			mName = opts.getString("name");
			mX = opts.getInt("x");
			mY = opts.getInt("y");
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("读取参数错误");
		}
		// Page directory and subfolder are joined as plain strings, so each part must carry its
		// own separators.
		mDir = ((Explorer) AdmsApp.mApp.mContext).getPageDir();
		if (!mPath.equals(""))
			mDir += mPath;
		// An empty name becomes a timestamp; a given name is passed through IncUtil.unique.
		if (mName.equals("")) {
			mName = IncUtil.format("yyyyMMddHHmmss");
		} else {
			mName = IncUtil.unique(mName);
		}
		createDir(mDir);
	}
	/**
	 * Fills the result JSON and hands it to the caller before closing; with no capture, ext is
	 * empty, so the reported name ends in a bare dot.
	 */
	private void callBack(String code) {
		try {
			mResult.put("code", code);
			mResult.put("ext", mExt);
			mResult.put("size", mSize);
			mResult.put("path", mPath);
			mResult.put("name", mName + "." + mExt);
			mResult.put("icon", mIcon);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String jsBack = "window.AdmsVideoCallBack__(" + mResult.toString() + ")";
		// If nothing, or another type, is registered under callUnique, the script is dropped, but
		// the activity still finishes.
		Object object = AdmsApp.mApp.getObject(callUnique);
		if (object instanceof Explorer) {
			((Explorer) object).sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsBack);
		} else if (object instanceof WebPageActivity) {
			((WebPageActivity) object).sendMessage(Webs.JSCRIPT_CALL, jsBack);
		}
		finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel, including the one cameraMethod issues on error, reports -1 straight away.
		if (resultCode != RESULT_CANCELED) {
			String bcId = "-1";
			String bcPath = "";
			Uri uri = null;
			// The camera was told to write to imageUri, so its file is found there rather than in
			// the returned intent.
			if (requestCode == RESULT_CAMERA) {
				uri = imageUri;
			} else {
				if (data != null && data.getData() != null) {
					uri = data.getData();
				}
			}
			Cursor cursor = null;
			if (uri != null) {
				try {
					cursor = getContentResolver().query(uri, null, null, null, null);
					// Only the first row is used: its _ID links to the thumbnail table and DATA
					// gives the file path, which stays empty if the query fails.
					if (cursor != null && cursor.moveToNext()) {
						bcId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
						cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
						bcPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
					}
				} catch (Exception e) {
					e.printStackTrace(System.err);
				} finally {
					if (cursor != null)
						cursor.close();
				}
			}

			String icPath;
			switch (requestCode) {
			case RESULT_CAMERA:
				if (resultCode == RESULT_OK) {
					// With both sizes set, the photo is scaled and re-encoded; otherwise it is
					// copied unchanged. Either way mPath ends as the full saved path.
					if (mX > 0 && mY > 0) {
						resizeImage(bcPath);
					} else {
						mExt = IncUtil.getExt(bcPath);
						mPath = mDir + mName + "." + mExt;
						IncUtil.copyFile(bcPath, mPath);
					}
					mSize = new File(mPath).length();
					icPath = "";
					cursor = getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Thumbnails.IMAGE_ID + "=?", new String[] { bcId }, null);
					if (cursor != null && cursor.moveToFirst()) {
						icPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
						cursor.close();
						String _ext = IncUtil.getExt(icPath);
						// Icons take the file name with a leading underscore, e.g. name "a" and a
						// jpg thumbnail give "_a.jpg".
						mIcon = "_" + mName + "." + _ext;
						Logs.d("copytoIcon:" + mDir + mIcon);
						IncUtil.copyFile(icPath, mDir + mIcon);
					} else if (cursor != null) {
						cursor.close();
					}
					// delFile skips empty paths, so a missing thumbnail path is ignored here.
					delFile(bcPath);
					delFile(icPath);
					if (icPath.equals(""))
						createImageThumbnail(mPath);
				}
				break;
			case RESULT_VIDEO:
			case RESULT_SOUND:
				// Video and sound both get the bundled audio image as their icon; with no file
				// path nothing is copied, yet code 1 is still reported.
				if (resultCode == RESULT_OK && data != null && !bcPath.equals("")) {// 读取音频资源
					icPath = "_" + mName + ".png";
					mIcon = icPath;
					createAudioThumbnail(mDir + icPath);
					mExt = IncUtil.getExt(bcPath);
					mPath = mDir + mName + "." + mExt;
					IncUtil.copyFile(bcPath, mPath);
					mSize = new File(mPath).length();
					delFile(bcPath);
				}
				break;
			}
			// After a capture, only a failed resize sets mMessage, so that alone turns a completed
			// capture into -1.
			callBack(mMessage.equals("") ? "1" : "-1");
		} else {
			callBack("-1");
		}
	}
	/**
	 * Shrinks each axis on its own to fit mX by mY and never enlarges, e.g. 4000x3000 with mX 800
	 * and mY 800 scales by 0.2 and 0.267 to 800x800. It writes PNG for png files and JPEG at
	 * quality 90 for any other extension.
	 */
	private void resizeImage(String oldPath) {
		try {
			Bitmap BitmapOrg = BitmapFactory.decodeFile(oldPath);
			int width = BitmapOrg.getWidth();
			int height = BitmapOrg.getHeight();
			int newWidth = mX > width ? width : mX;
			int newHeight = mY > height ? height : mY;
			float scaleWidth = (float) newWidth / width;
			float scaleHeight = (float) newHeight / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0, width, height, matrix, true);
			mExt = IncUtil.getExt(oldPath.toLowerCase());
			Bitmap.CompressFormat format;
			if (mExt.equals("png")) {
				format = Bitmap.CompressFormat.PNG;
			} else {
				format = Bitmap.CompressFormat.JPEG;
			}
			mPath = mDir + mName + "." + mExt;
			FileOutputStream fos = new FileOutputStream(mPath);
			if (resizedBitmap != null) {
				resizedBitmap.compress(format, 90, fos);
				fos.flush();
				resizedBitmap.recycle();
			}
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			mMessage = "图片处理失败";
		}
	}
	private void createImageThumbnail(String filePath) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// With only bounds requested, the first decode returns null and fills in the size,
			// which is why the real decode sits inside the null check.
			opts.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
			if (bitmap == null) {
				int realHeight = opts.outHeight;
				int realWidth = opts.outWidth;
				int scale = realHeight > realWidth ? realHeight : realWidth;
				// Subsampling factor from the longer side aims for an icon of about 96 px: 3000 px
				// gives 31, and anything under 96 px gives 0, which is raised to 1.
				scale = scale / 96;
				if (scale <= 0)
					scale = 1;
				opts.inSampleSize = scale;
				opts.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(filePath, opts);
				mIcon = "_" + mName + ".png";
				FileOutputStream fos = new FileOutputStream(mDir + mIcon);
				if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					bitmap.recycle();
				}
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}
	private void createAudioThumbnail(String outPath) {
		try {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.audio);
			FileOutputStream fos = new FileOutputStream(outPath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void delFile(String _path) {
		try {
			if (!_path.equals("")) {
				File f = new File(_path);
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void createDir(String path) {
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
	}
	/**
	 * Creates an empty media store image entry to receive the photo; on failure it goes straight
	 * to the cancel path, so the caller still gets -1.
	 */
	private void cameraMethod() {
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, mName);
			values.put(MediaStore.Images.Media.DESCRIPTION, "Adms image capture by camera");
			imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, RESULT_CAMERA);
		} catch (Exception e) {
			onActivityResult(RESULT_CAMERA, RESULT_CANCELED, null);
		}
	}
	private void videoMethod() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		startActivityForResult(intent, RESULT_VIDEO);
	}
	private void soundRecorderMethod() {
		Intent intent = new Intent("android.provider.MediaStore.RECORD_SOUND");
		startActivityForResult(intent, RESULT_SOUND);
	}
	@Override
	public void onDestroy() {
		// Releases the caller registration whether or not a result was sent.
		AdmsApp.mApp.removeObject(callUnique);
		super.onDestroy();
	}
}
