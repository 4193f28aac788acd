/*
 * Records microphone audio to an AMR file in the calling page's directory and answers the page
 * through AdmsUtil.callJs with a window.AdmsVideoCallBack__ object. The caller is found by the
 * call.unique extra in AdmsApp.mApp, and the path and name come from the JSON under Video.OPTION.
 * initsys must fill mDir, mName and mFile before start uses them. Saving stops the recording and
 * reports code 1 with the size and an icon file, while cancel, the back key and setup failures
 * delete the file and report -1; the caller's registration is removed in onDestroy.
 */
package com.syrerel.gas.plugins.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.AdmsUtil;
import com.syrerel.gas.Explorer;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.R;
import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.plugins.Apath;
import com.syrerel.gas.webkit.WebPageActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * 录音，文件保存到当前页面目录，返回 window.AdmsVideoCallBack__({code,ext,size,path,name,icon})
 */
public class Recorder extends Activity {
	private static final String EXT = "amr";
	private static final int[] MIC = { R.drawable.mic_0, R.drawable.mic_1, R.drawable.mic_2, R.drawable.mic_3 };
	private String mName = "";
	private String mPath = "";
	private String mExt = "";
	private String mIcon = "";
	private String mDir = "";
	private String mFile = "";
	private Long mSize = 0l;
	private String callUnique = null;
	private MediaRecorder mRecorder = null;
	private ImageView mDoing = null;
	private Handler mHandler = new Handler();

	// 按录音音量切换话筒图片
	private Runnable mLevel = new Runnable() {
		@Override
		public void run() {
			if (mRecorder != null) {
				// getMaxAmplitude returns the peak since the last call, from 0 to 32767, and this
				// scales it to an index from 0 to 3: 20000 gives 20000*4/32768 = 2, which selects
				// mic_2.
				int level = mRecorder.getMaxAmplitude() * MIC.length / 32768;
				mDoing.setImageResource(MIC[level < MIC.length ? level : MIC.length - 1]);
				// The level is polled every 200 ms until stop() nulls mRecorder and removes this
				// callback.
				mHandler.postDelayed(this, 200);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recorder);
		callUnique = getIntent().getStringExtra("call.unique");
		mDoing = (ImageView) findViewById(R.id.recorder_doing);
		findViewById(R.id.recorder_cancle).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		findViewById(R.id.recorder_save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		// Any failure while reading options or starting the recorder ends the activity with code
		// -1 after removing a partial file.
		try {
			initsys();
			start();
		} catch (Exception e) {
			e.printStackTrace();
			stop();
			IncUtil.delFile(mFile);
			callBack("-1");
		}
	}

	private void initsys() throws Exception {
		try {
			JSONObject opts = new JSONObject(getIntent().getStringExtra(Video.OPTION));
			mPath = opts.getString("path");
			mName = opts.getString("name");
		} catch (Exception e) {
			e.printStackTrace();
			// A missing path or name key also lands here, so both keys must be present, though
			// either may be empty.
			throw new Exception("读取参数错误");
		}
		mDir = getPageDir();
		// The path option is appended exactly as given, with no separator added.
		if (!mPath.equals(""))
			mDir += mPath;
		// An empty name becomes a timestamp; any other name is passed through IncUtil.unique.
		if (mName.equals("")) {
			mName = IncUtil.format("yyyyMMddHHmmss");
		} else {
			mName = IncUtil.unique(mName);
		}
		File f = new File(mDir);
		if (!f.exists()) {
			f.mkdirs();
		}
		mFile = mDir + mName + "." + EXT;
	}

	/** 调用者页面所在目录 */
	private String getPageDir() {
		// Any caller that is not an Explorer is cast to WebPageActivity.
		Object object = AdmsApp.mApp.getObject(callUnique);
		if (object instanceof Explorer) {
			return ((Explorer) object).getPageDir();
		}
		String mRoot = IncUtil.getDir(((WebPageActivity) object).mPage.getUrl());
		// For an http or https page, the file goes under Apath.getWeb() instead of the URL's
		// directory.
		if (mRoot.toLowerCase().startsWith("http")) {
			mRoot = Apath.getWeb();
		}
		return IncUtil.getDir(mRoot);
	}

	private void start() throws Exception {
		// MediaRecorder needs this order: source, format, encoder, output file, prepare, then
		// start; if prepare or start throws, the exception goes back to onCreate.
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(mFile);
		mRecorder.prepare();
		mRecorder.start();
		Logs.d("recorder:" + mFile);
		mDoing.startAnimation(AnimationUtils.loadAnimation(this, R.anim.recorder));
		mHandler.post(mLevel);
	}

	private void stop() {
		if (mRecorder != null) {
			try {
				// stop() can throw when almost no audio was captured, and release still runs
				// afterwards so the microphone is freed.
				mRecorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mRecorder.release();
			// Setting mRecorder to null stops the level poll and tells onDestroy there is nothing
			// left to clean up.
			mRecorder = null;
		}
		mHandler.removeCallbacks(mLevel);
	}

	private void save() {
		stop();
		mExt = EXT;
		mPath = mFile;
		// mPath now holds the full file path, replacing the relative option value.
		mSize = new File(mPath).length();
		// The icon sits beside the audio file: a name of memo gives _memo.png in the same
		// directory.
		mIcon = "_" + mName + ".png";
		createAudioThumbnail(mDir + mIcon);
		callBack("1");
	}

	private void cancel() {
		stop();
		IncUtil.delFile(mFile);
		callBack("-1");
	}

	private void callBack(String code) {
		// On cancel or failure, ext and icon are still empty and size is 0, so the name comes out
		// as, for example, memo. with a trailing dot.
		JSONObject mResult = new JSONObject();
		IncUtil.JPut(mResult, "code", code);
		IncUtil.JPut(mResult, "ext", mExt);
		IncUtil.JPut(mResult, "size", mSize);
		IncUtil.JPut(mResult, "path", mPath);
		IncUtil.JPut(mResult, "name", mName + "." + mExt);
		IncUtil.JPut(mResult, "icon", mIcon);
		String jsBack = "window.AdmsVideoCallBack__(" + mResult.toString() + ")";
		Object object = AdmsApp.mApp.getObject(callUnique);
		AdmsUtil.callJs(object, jsBack);
		// finish leads to onDestroy, which finds mRecorder already null after stop().
		finish();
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// A recorder that is still running means the activity was closed without save or cancel,
		// so the partial file is removed and no callback is sent.
		if (mRecorder != null) {
			stop();
			IncUtil.delFile(mFile);
		}
		AdmsApp.mApp.removeObject(callUnique);
		super.onDestroy();
	}
}
