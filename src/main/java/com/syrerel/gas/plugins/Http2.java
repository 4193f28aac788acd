/*
 * Transfers one file over one HttpURLConnection while showing a cancellable progress dialog. The
 * constructor only prepares the connection; dowanFile or upFile then shows the dialog and copies
 * data on a new thread. That thread posts INFO progress and finally ERROR or EXIT to a Handler. On
 * ERROR or EXIT the handler closes the dialog and streams and drops the connection before calling
 * the listener, so an instance serves one transfer. The dialog sets the cancel flag and the worker
 * reads it between chunks; the instance must be built on a thread with a Looper and with a Context
 * that can show dialogs.
 */
package com.syrerel.gas.plugins;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syrerel.gas.AdmsApp;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class Http2 {
	/*
	 * http操作，可提交参数，上传文件，下载文件
	 */
	private Context ctx = null;
	private ProgressDialog pd = null;
	private HttpURLConnection mConnect = null;
	private String mUrl = "";
	private DataInputStream input = null;
	private DataOutputStream output = null;
	private HttpListener mListener = null;
	private static final int ERROR = 7;
	private static final int INFO = 8;
	private static final int EXIT = 9;
	private boolean cancel = false;
	private StringBuffer mResult = new StringBuffer();;

	public Http2(Context ctx, String url, HttpListener mlistener) {
		this.ctx = ctx;
		mUrl = url;
		mListener = mlistener;
		getConnection();
	}

	/**
	 * Failures are only logged; mConnect may then stay null, and the transfer fails inside its
	 * thread and reports Error to the listener.
	 */
	private void getConnection() {
		try {
			// 初始化地址
			URL newUrl = new URL(mUrl);
			// 获取链接
			String APNName = AdmsApp.mApn;
			// One APN name goes through a fixed HTTP proxy; only the default branch uses chunked
			// streaming, with 1024-byte chunks.
			if (APNName.equals("uniwap") || APNName.equals("3gwap")) {
				mConnect = (HttpURLConnection) newUrl.openConnection();
			} else if (APNName.equals("ctwap")) {
				Proxy mProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						"10.0.0.200", 80));
				mConnect = (HttpURLConnection) newUrl.openConnection(mProxy);
			} else if (APNName.equals("cmwap")) {
				mConnect = (HttpURLConnection) newUrl.openConnection();
			} else {
				mConnect = (HttpURLConnection) newUrl.openConnection();
				mConnect.setChunkedStreamingMode(1024);
			}
			// 基本配置
			mConnect.setConnectTimeout(30000);
			mConnect.setReadTimeout(30000);
			mConnect.setRequestProperty("accept", "*/*");
			mConnect.setRequestProperty("connection", "Keep-Alive");
			mConnect.setRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			mConnect.setDoInput(true);
			mConnect.setDoOutput(true);
		} catch (Exception e) {
			log("getConnection():" + e.toString());
		}
	}

	public void dowanFile(final String fileName) {
		showDownload();
		new Thread() {
			public void run() {
				try {
					// Reading the input stream sends the request; total is the reported content
					// length, which HttpURLConnection gives as -1 when it is unknown.
					input = new DataInputStream(mConnect.getInputStream());
					output = new DataOutputStream(new FileOutputStream(fileName));
					byte[] buffer = new byte[4096];
					int count = 0;
					int number = 0;
					int total = mConnect.getContentLength();
					while (cancel == false) {
						count = input.read(buffer);
						if (count <= 0) {
							break;
						}
						output.write(buffer, 0, count);
						number += count;
						sendMessage(INFO, "正在缓冲 [ " + number + "/" + total + " ]");
					}
					output.flush();
					// On success Finish gets the file name, not the content. Cancelling ends the
					// loop early and reports an error, as the file is partial.
					if (cancel) {
						sendMessage(ERROR, "下载已取消");
						return;
					}
					mResult.append(fileName);
					sendMessage(EXIT, "");
				} catch (Exception e) {
					sendMessage(ERROR, "下载失败");
				}
			}
		}.start();

	}

	public void upFile(final String fileName) {
		showUpload();
		new Thread() {
			public void run() {
				FileInputStream fis = null;
				try {
					output = new DataOutputStream(mConnect.getOutputStream());
					File file = new File(fileName);
					if (file.isFile()) {
						// 发送文件名，定长128字节
						byte[] hand = new byte[128];
						byte[] name = file.getName().getBytes();
						System.arraycopy(name, 0, hand, 0,
								Math.min(name.length, hand.length));
						output.write(hand);
						fis = new FileInputStream(file);
						// 设置每次写入缓存区的字节数大小
						byte[] buffer = new byte[4096];
						int count = 0;
						int number = 0;
						// Progress counts raw bytes, with available() taken as the total.
						int total = fis.available();
						while (cancel == false) {
							count = fis.read(buffer);
							if (count <= 0) {
								break;
							}
							output.write(buffer, 0, count);
							number += count;
							// 显示当前上传进度
							sendMessage(INFO, "已发送 [ " + number + "/" + total
									+ " ]");
						}
						output.flush();
						fis.close();
						// A cancelled upload is cut off, so the server does not take the partial file.
						if (cancel) {
							mConnect.disconnect();
							sendMessage(ERROR, "上传已取消");
							return;
						}
						// 从返回信息中读取数据
						BufferedReader rd = new BufferedReader(
								new InputStreamReader(mConnect.getInputStream()));
						String line;
						// Reply lines are trimmed and joined without separators into mResult,
						// which Finish receives.
						while ((line = rd.readLine()) != null) {
							mResult.append(line.trim());
						}
						rd.close();
						sendMessage(EXIT, "");
					} else {
						sendMessage(ERROR, "文件不存在");
					}
				} catch (Exception e) {
					// Closes the input file on failure; the streams and dialog are left to close()
					// via the ERROR message.
					try {
						if (fis != null)
							fis.close();
					} catch (Exception e1) {
					}
					sendMessage(ERROR, "上传失败");
				}
			}
		}.start();
	}

	/**
	 * Returns the text after the last '/' in its original case, since lowercasing only serves the
	 * search. Example: /sdcard/a/B.txt gives B.txt, and a path without '/' comes back whole
	 * because the index is -1.
	 */
	public static String getPix(String path) {
		int sir = path.toLowerCase().lastIndexOf('/');
		return path.substring(sir + 1);
	}

	/**
	 * Sets mConnect to null, so a second transfer on the same instance fails.
	 */
	private void close() {
		try {
			closeDialog();
			if (output != null) {
				output.close();
			}
			if (input != null) {
				input.close();
			}
			mConnect = null;
		} catch (Exception e) {
			Log.d("close():", e.toString());
		}
	}

	private void sendMessage(int type, String str) {
		Message msg = new Message();
		msg.what = type;
		msg.obj = str;
		handler.sendMessage(msg);
	}

	private Handler handler = new Handler() {

		// ERROR and EXIT close before calling the listener, so the dialog is gone when Error or
		// Finish runs.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INFO:
				setMessage((String) msg.obj);
				break;
			case ERROR:
				close();
				mListener.Error((String) msg.obj);
				break;
			case EXIT:
				close();
				mListener.Finish(mResult.toString());
				break;
			default:
				break;
			}
		}

	};

	public interface HttpListener {
		public void Error(String s);

		public void Finish(String s);
	}

	// 显示上传窗口
	private void showUpload() {
		// The dialog is cancelable; backing out only sets cancel, which the worker checks before
		// its next chunk.
		try {
			pd = ProgressDialog.show(ctx, "上传", "正在发送...", false, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							cancel = true;
						}
					});
			pd.setIcon(android.R.drawable.stat_sys_upload_done);
			pd.show();
		} catch (Exception e) {
			closeDialog();
		}
	}

	// 显示下载窗口
	private void showDownload() {
		try {
			pd = ProgressDialog.show(ctx, "下载", "正在下载...", false, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							cancel = true;
						}
					});
			pd.setIcon(android.R.drawable.stat_sys_download_done);
			pd.show();
		} catch (Exception e) {
			closeDialog();
		}
	}

	// 关闭进度窗口
	private void closeDialog() {
		try {
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * INFO messages that arrive after closeDialog find pd null and are dropped.
	 */
	private void setMessage(String s) {
		if (pd != null) {
			pd.setMessage(s);
		}
	}

	private void log(String object) {
		Log.d("HttpAgert", object.toString());
	}
}
