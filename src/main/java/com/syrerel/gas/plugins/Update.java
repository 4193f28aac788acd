/*
 * Runs an update sequence driven by a server JSON reply, in three stages: an optional APK upgrade,
 * then resource file downloads, then a final step that reports completion. The constructor starts
 * the sequence at once. Each stage either finishes or hands on to the next, and reports progress,
 * errors and the end to the UpdateListener as numeric actions with text. Downloads and unzip
 * threads post numbered messages to the shared Handler, which calls the next step, so resources
 * are fetched and unpacked one at a time from the two queues.
 */
package com.syrerel.gas.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.Config;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.R;
import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.weight.DialogListener;
import com.syrerel.gas.weight.ProgressListener;
import com.syrerel.gas.weight.SacDialog;
import com.syrerel.gas.weight.SacProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.Vector;

import org.json.JSONObject;

public class Update {
	private Context context = null;
	// 下载弹出框
	private SacProgressBar mProgress = null;
	/**
	 * Shared by the APK download and every resource download; resDown overwrites it for each file.
	 */
	private String mUrl = "";
	private Http mHttp = null;
	// 是否中断
	private boolean isStop = false;
	private JSONObject mR = null;
	private final static int DOWNLAOD_ERROR = 10;

	/**
	 * Cleared by any missing or failed unzip; the unzip thread writes it and the Handler thread
	 * reads it after message 8 to choose between action 31 and 32.
	 */
	private boolean isComplate = true;
	private String errorMessage = "未知错误";

	/**
	 * No-op default, so calls made before a listener is set do nothing; the constructor replaces
	 * it with its argument.
	 */
	private UpdateListener mListener = new UpdateListener() {
		@Override
		public void message(int action, String message) {
		}
	};

	public interface UpdateListener {
		public void message(int action, String message);
	}

	public void setUpdateListener(UpdateListener mListener) {
		this.mListener = mListener;
	}

	public static void UpdateVersion(Context context, JSONObject mR, UpdateListener mListener) {
		new Update(context, mR, mListener);
	}

	/**
	 * The Handler field is created before this body runs with the no-argument constructor, so the
	 * constructing thread needs a Looper; the whole sequence then starts immediately.
	 */
	public Update(Context context, JSONObject mR, UpdateListener mListener) {
		this.context = context;
		this.mListener = mListener;
		this.mR = mR;
		execute();
	}

	private void execute() {
		// 假如执行的语句没有内容，那么将退出并且不再重新进入
		if (mR == null || mR.length() == 0) {
			// Action 31 is sent at each normal end of the sequence; here there is nothing to do.
			mListener.message(31, "");
			return;
		}
		try {
			if (get("update").equals("true")) {
				mUrl = get("update_url");
				if (mUrl.equals("")) {
					mListener.message(21, context.getString(R.string.app_update_apk_no_find));
					resUpdating();
				} else {
					mUrl = mUrl.startsWith("http://") || mUrl.startsWith("https://") ? mUrl : AdmsApp.getHost() + mUrl;
					mListener.message(23, "");
					downDialog();
				}
				return;
			}
			if (get("res").equals("true")) {
				resUpdating();
				return;
			}
			tlateUpdating();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception here ends the sequence with action 32, and no further stage runs.
			mListener.message(32, "数据格式不能识别");
		}
	}

	private void downDialog() {
		String tip = get("update_desc", "是否更新版本 ？");
		// get() returns "" for a missing key rather than the default, so this check supplies the
		// fallback text.
		if (tip.equals("")) {
			tip = "是否更新版本 ？";
		}
		// '@' in the description marks a line break, so "fix A@fix B" shows on two lines.
		tip = tip.replace("@", "\n");

		String newVersion = get("update_version").trim();
		SacDialog uDialog = SacDialog.Show(context, new DialogListener() {
			@Override
			public void Confirm() {
				downFile();
			}

			@Override
			public void Cancel() {
				resUpdating();
			}
		}, tip, "版本号: " + newVersion, R.drawable.down);
		uDialog.setBtnName(true, "立即更新");
		uDialog.setBtnName(false, "下次提醒");
		// Not cancelable, so the sequence continues only through a button: download the APK or
		// skip to resources.
		uDialog.setCancelable(false);
	}

	private void resUpdating() {
		String res_url = get("res_url");
		if (!res_url.equals("")) {
			// A comma-separated list, such as "a/res/x.js,b/res/p.zip", queues two files for
			// resDown.
			String[] files = res_url.split(",");
			for (int i = 0; i < files.length; i++) {
				mVector.add(files[i]);
			}
			resDown();
		} else {
			tlateUpdating();
		}
	}

	private void tlateUpdating() {
		// Both branches send 31; the tlate flag only adds a log line.
		if (get("tlate").equals("true")) {
			Logs.d("离线更新调用");
			mListener.message(31, "");
			return;
		}
		mListener.message(31, "");
	}

	// -----------下载资源文件--------------//
	// 待下载的文件集合
	private Vector<String> mVector = new Vector<String>();
	/**
	 * Local paths of downloaded zip files, unpacked by unZip only after mVector is empty.
	 */
	private Vector<String> mZip = new Vector<String>();

	private void resDown() {
		try {
			if (mVector.size() == 0) {
				if (mZip.size() > 0) {
					unZip();
					return;
				}
				// 执行下一步
				tlateUpdating();
				return;
			}
			String mTemp = mVector.get(0);
			// Unlike the APK URL, each resource path is always prefixed with the host.
			mUrl = AdmsApp.getHost() + mTemp;
			String tmpFile = "";
			int mIndex = mTemp.indexOf("res/");
			// Only paths containing "res/" are fetched: "web/res/css/a.css" is saved as
			// Apath.getWeb() + "res/css/a.css", while "web/res/p.zip" goes to Apath.getDownload()
			// + "p.zip" and is queued for unzipping. Other entries are dropped and the next one is
			// tried.
			if (mIndex >= 0) {
				tmpFile = Apath.getWeb() + mTemp.substring(mIndex);
				if (mTemp.endsWith("zip")) {
					mIndex = mTemp.lastIndexOf("/");
					tmpFile = Apath.getDownload() + mTemp.substring(mIndex + 1);
					mZip.add(tmpFile);
				}
				final String file = tmpFile;
				mListener.message(21, "资源下载中 ..." + mVector.size());
				Http.HttpInterface mHttps = new Http.HttpInterface() {
					@Override
					public void mInfos(String msg) {
						mListener.message(21, "正在下载：" + msg);
					}

					@Override
					public void mError(String msg) {
						// A failed download deletes the partial file but still posts 9, so one bad
						// file does not stop the rest.
						File f = new File(file);
						if (f.exists() && f.isFile()) {
							f.delete();
						}
						mHandler.sendEmptyMessage(9);
					}

					@Override
					public void mBack(String msg) {
						mHandler.sendEmptyMessage(9);
					}

					@Override
					public void mWrite(OutputStream arg0) {
					}
				};
				// Removed before the request starts, so when message 9 arrives resDown picks up
				// the next entry.
				mVector.remove(0);
				mHttp = Http.getFile(mUrl, mHttps, file);
			} else {
				mVector.remove(0);
				resDown();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callbacks post here so each next step runs on this Handler's thread. Codes: 1 close progress
	 * and install, -1 progress text, 9 next resource, 8 next zip, 10 download error.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				close();
				update(msg.obj.toString());
				break;
			case -1:
				mProgress.setMessage(msg.obj.toString());
				break;
			case 9:
				resDown();
				break;
			case 8:
				unZip();
				break;
			case DOWNLAOD_ERROR:
				downlaodError();
				break;
			}
		}
	};

	private void unZip() {
		if (mZip.size() > 0) {
			// 用来存放待解压文件
			String mPath = mZip.get(0);
			mListener.message(21, "资源更新中...");
			String dir = Apath.getWeb() + "/res/";
			File f = new File(mPath);
			mZip.remove(0);
			// A missing zip marks the run incomplete, but message 8 still moves on to the
			// remaining zips.
			if (f.exists() && f.isFile()) {
				callUnZip(mPath, dir);
			} else {
				isComplate = false;
				mHandler.sendEmptyMessage(8);
			}
		} else {
			if (isComplate) {
				// Stores res_version under "webres" only when every zip unpacked.
				Config.setValue("webres", get("res_version", "-1"));
				mListener.message(31, "");
			} else {
				mListener.message(32, errorMessage);
			}
		}
	}

	private void callUnZip(final String path, final String dir) {
		// Unpacks on a new thread and posts 8 afterwards whether it worked or not, so unZip goes
		// on to the next zip.
		new Thread(new Runnable() {
			@Override
			public void run() {
				File f = new File(path);
				if (f.exists()) {
					try {
						InputStream is = new FileInputStream(f);
						try {
							Zip.unZip(is, dir);
						} catch (UTFDataFormatException e) {
							errorMessage = "未知的资源文件类型";
							isComplate = false;
						} catch (Exception e) {
							isComplate = false;
							is.close();
						}
					} catch (Exception e) {
						errorMessage = e.getMessage();
						isComplate = false;
						e.printStackTrace();
					}
				}
				mHandler.sendEmptyMessage(8);
			}
		}).start();
	}

	private void show() {
		mProgress = SacProgressBar.Show(context, new ProgressListener() {
			@Override
			public void Cancel() {
				// update() checks this flag and goes to resources instead of installing.
				isStop = true;
				mHttp.clean();
			}
		});
		mProgress.setMessage("正在更新...");
	}

	private void downlaodError() {
		close();
		// Confirm does nothing; Cancel continues with resource updates.
		SacDialog.Alert(context, "下载升级程序出错", "升级失败", R.drawable.dialog_warning, new DialogListener() {
			@Override
			public void Confirm() {
			}

			@Override
			public void Cancel() {
				try {
					resUpdating();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void close() {
		if (mProgress != null)
			mProgress.close();
		// Nulled so that a second close() does nothing.
		mProgress = null;
	}

	void downFile() {
		show();
		// Fixed file name, so each APK download writes to the same path.
		final String apk = Apath.getDownload() + "mia.apk";
		Http.HttpInterface mHttps = new Http.HttpInterface() {
			@Override
			public void mBack(String msg) {
				// Each callback wraps its text in a Message, so the handling runs on the Handler's
				// thread.
				Message message = new Message();
				message.what = 1;
				message.obj = msg;
				mHandler.sendMessage(message);
			}

			@Override
			public void mInfos(String msg) {
				Message message = new Message();
				message.what = -1;
				message.obj = msg;
				mHandler.sendMessage(message);
			}

			@Override
			public void mError(String msg) {
				Message message = new Message();
				message.what = DOWNLAOD_ERROR;
				message.obj = msg;
				mHandler.sendMessage(message);
			}

			@Override
			public void mWrite(OutputStream arg0) {
			}
		};
		mHttp = Http.getFile(mUrl, mHttps, apk);
	}

	void update(String file) {
		if (!isStop) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Passes the file to the system package installer through an APK-typed VIEW
				// intent; action 35 reports the launch.
				intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
				context.startActivity(intent);
				mListener.message(35, "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The download was cancelled, so the sequence skips installing and goes on to
			// resources.
			resUpdating();
		}
	}

	private String get(String name) {
		return get(name, "");
	}

	private String get(String name, String defaultV) {
		String temp = "";
		try {
			// getString throws for a missing key, which leaves the result as "" instead of
			// defaultV.
			temp = IncUtil.NULL(mR.getString(name), defaultV);
		} catch (Exception e) {
		}
		return temp;
	}

}
