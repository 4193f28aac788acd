/*
 * Uploads form text and files over HTTP and reports the outcome to the calling page through
 * JavaScript. upLoads fills an instance and hands Http.upFile an interface whose mWrite writes the
 * body in order: a 1024-byte JSON header, the `other` bytes, the `data` bytes, then each file.
 * mInfos and the per-chunk progress in sendFile update a progress bar. mBack and mError end in
 * callback, which closes the bar and calls `window.<callBack>` with {code, message}.
 */
package com.syrerel.gas.plugins;

import android.content.Context;

import com.syrerel.gas.Explorer;
import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.lib.SacBrowser;
import com.syrerel.gas.webkit.WebPageActivity;
import com.syrerel.gas.webkit.Webs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Submit 表单提交接口
 * 
 * 请求内容: 头信息{other,data,files[]}，随后依次为 other、data 及各文件内容
 */
public class Submit {
	private String mUrl, other, data;
	private String filePath, callBack;
	private String mPassword; // 请求头 admsPassword 的内容, 为 null 时不带

	private Context mContext = null;

	public Submit(Context ctx) {
		mContext = ctx;
	}

	/**
	 * `file` is a comma-separated list of paths; `callback` is the name of the JS function to
	 * call.
	 */
	static public void upLoads(Context ctx,String url, String password, String other, String data, String file,
			String callback) {
		Submit mRequest = new Submit(ctx);
		mRequest.mUrl = url;
		mRequest.mPassword = password;
		mRequest.other = other;
		mRequest.data = data;
		mRequest.filePath = file;
		mRequest.callBack = callback;
		mRequest.startUp();

	}

	private void startUp() {
		Http.HttpInterface mFace = new Http.HttpInterface() {

			@Override
			public void mInfos(String str) {
				sendMessage(SacBrowser.PROGRESS_BAR_JS, str); // 发送进度信息
			}

			@Override
			public void mError(String str) {
				callback("-1", str);
			}

			@Override
			public void mBack(String str) {
				callback("1", str);
			}

			@Override
			public void mWrite(OutputStream os) {
				// 先把head信息包装成固定长度的byte数组传递过去

				try {
					os.write(getFileHeadInfo(other, data, filePath));
					// These lengths must match the byte counts written into the header.
					os.write(other.getBytes("UTF-8"));
					os.write(data.getBytes("UTF-8"));
					sendFile(os, filePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		Http.upFile(mUrl, mFace, "", mPassword);
	}

	private void sendFile(OutputStream os, String fl) {
		try {
			// Paths that are missing or not regular files are skipped here, exactly as
			// getFileHeadInfo skips them, so the header's file list matches the bytes sent.
			String[] tmp = fl.split(",");
			for (String path : tmp) {
				File f = new File(path);
				if (!f.exists() || !f.isFile()) {
					continue;
				}
				FileInputStream fis = new FileInputStream(f);
				// Sizes are whole KB by integer division. For a 2500-byte file, total is 2, and
				// after the first 1024 bytes the bar shows "[ 1/2] KB".
				int count = 0, total = fis.available() / 1024;
				int leng = 0;
				byte[] buffer = new byte[8192];
				while ((leng = fis.read(buffer)) > 0) {
					os.write(buffer, 0, leng);
					count += leng;
					sendMessage(SacBrowser.PROGRESS_BAR_JS, f.getName() + "\n[ " + (count / 1024)
							+ "/" + total + "] KB ");

				}
				os.flush();
				fis.close();
				Logs.d("发送长度:" + count);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	private void callback(String mark, String str) {
		// The progress bar closes before the result JS runs.
		sendMessage(SacBrowser.PROGRESS_BAR_CLOSE_JS, "");

		JSONObject mR = new JSONObject();
		try {
			mR.put("code", mark);
			mR.put("message", str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// For example, callBack "done" yields window.done({"code":"1","message":...}).
		String jsBack = "window." + callBack + "(" + mR.toString()
				+ ")";

		sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsBack);

	}

	// 生成1024字节的头信息，包含json信息
	static private byte[] getFileHeadInfo(String other, String content, String fl) {

		JSONObject mR = new JSONObject();
		try {
			// Lengths are UTF-8 byte counts, not character counts; for example, two Chinese
			// characters count as 6.
			int mCont = content.getBytes("UTF-8").length;
			int mExt = other.getBytes("UTF-8").length;
			mR.put("other", mExt);
			mR.put("data", mCont);
			JSONArray files = new JSONArray();
			String[] tmp = fl.split(",");
			for (int i = 0; i < tmp.length; i++) {
				JSONObject mf = new JSONObject();
				File f = new File(tmp[i]);
				if (!f.exists() || !f.isFile()) {
					continue;
				}
				mf.put("name", f.getName());
				mf.put("size", f.length());
				files.put(mf);
			}
			mR.put("files", files);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The JSON is copied into a zero-filled 1024-byte block, so unused bytes are 0.
		byte[] bytes = new byte[1024];
		try {
			byte[] txt = mR.toString().getBytes("UTF-8");
			System.arraycopy(txt, 0, bytes, 0, txt.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return bytes;
	}

	// 发送给主线程
	private void sendMessage(int what, String o) {
		// Without a context, all progress and result messages are dropped.
		if (mContext == null) {
			return;
		}

		if (mContext instanceof Explorer) {

			((Explorer) mContext).sendMessage(what, o);
		} else if (mContext instanceof WebPageActivity) {
			// For WebPageActivity, each code is mapped: result to JSCRIPT_CALL, close to 28,
			// progress to 27. Other codes are dropped.
			if (what == SacBrowser.APP_CALL_JSCRIPT) {
				((WebPageActivity) mContext).sendMessage(Webs.JSCRIPT_CALL, o);
			}
			if (what == SacBrowser.PROGRESS_BAR_CLOSE_JS) {
				((WebPageActivity) mContext).sendMessage(
						28, o);
			}
			if (what == SacBrowser.PROGRESS_BAR_JS) {
				((WebPageActivity) mContext).sendMessage(
						27, o);
			}

		}
	}

}
