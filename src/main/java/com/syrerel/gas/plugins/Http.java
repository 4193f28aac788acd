/*
 * Runs one HTTP request on its own thread in one of three modes: load text, download to a file, or
 * upload a file and read the reply. The static factories set mType and mResult, which holds the
 * file path for modes 1 and 2, and then start the thread. run opens and configures the connection
 * and connects, then saveResult, saveFile or sendFile lets the caller write through mWrite and
 * fills mResult or mErrorMessage. close ends run and posts one final message: mError when
 * mErrorMessage is non-empty, otherwise mBack with mResult. Messages go through a Handler created
 * with the instance, so progress and final callbacks run on that thread's Looper, while mWrite
 * runs on the worker thread.
 */
package com.syrerel.gas.plugins;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.comm.Logs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class Http implements Runnable {
	/*
	 * http操作，可提交参数，上传文件，下载文件
	 */
	private String mUrl = "";
	private HttpInterface mHtface = null;
	private int mType = 0; // 0:文本加载,1:下载文件,2,上传文件
	private OutputStream os = null;
	private InputStream is = null;
	private boolean isclean = false;
	/**
	 * File path in download and upload mode. It is replaced by the response text after a text load
	 * or upload, but stays the path after a download, so mBack then receives the path.
	 */
	private String mResult = "";
	private HttpURLConnection urlConn = null;
	private String mErrorMessage = "";
	private String mPassword = null; // 本应用服务器的密码, 放在请求头 admsPassword 里, 不进地址
	private final int cacheBuffer = 16 * 1024;
	private final int CONNECTION_TIMEOUT = 30000;
	/**
	 * Read timeout in milliseconds; the three-argument constructor can only raise it.
	 */
	private int READ_TIMEOUT = 60000;
	private final static int HTTP_INFO = 0x01;
	private final static int HTTP_ERROR = 0x02;
	private final static int HTTP_BACK = 0x03;
	private final static int HTTP_WRITE = 0x04;

	public Http(String url, HttpInterface inter) {
		mUrl = url;
		mHtface = inter;
	}

	public Http(String url, HttpInterface inter, int timeOut) {
		mUrl = url;
		mHtface = inter;
		// Keeps the larger value: 10000 leaves 60000, while 120000 becomes 120000.
		READ_TIMEOUT = timeOut <= READ_TIMEOUT ? READ_TIMEOUT : timeOut;
	}

	public static void getContent(String url, HttpInterface mface) {
		new Thread(new Http(url, mface)).start();
	}

	public static void getContent(String url, HttpInterface mface, String password) {
		Http http = new Http(url, mface);
		http.mPassword = password;
		new Thread(http).start();
	}

	public static Http getContent(String url, HttpInterface mface, int timeOut) {
		Http http=new Http(url, mface, timeOut);
		new Thread(http).start();
		return http;
	}

	public static Http getFile(String url, HttpInterface mface, String fileName) {
		Http http = new Http(url, mface);
		http.mType = 1; // 下载模式
		http.mResult = fileName;
		new Thread(http).start();
		return http;
	}

	public static Http upFile(String url, HttpInterface mface, String fileName, String password) {
		Http http = new Http(url, mface);
		http.mType = 2; // 上传模式
		http.mResult = fileName;
		http.mPassword = password;
		new Thread(http).start();
		return http;
	}

	/**
	 * Only ends the copy loops in saveFile and sendFile; no error text is set, so the final
	 * callback is still mBack.
	 */
	public void clean() {
		isclean = true;
	}

	/**
	 * The error text makes the final callback mError; disconnecting can break a read that is
	 * waiting on the network.
	 */
	public void stop() {
		isclean = true;
		mErrorMessage = "连接断开";
		// The worker's own close() sends the one final callback.
		HttpURLConnection conn = urlConn;
		if (conn != null) {
			conn.disconnect();
		}
	}

	public void run() {
		try {
			// 初始化地址
			URL url = new URL(mUrl);
			// 获取链接
			String APNName = AdmsApp.mApn;
			// Picks how to open the connection from the APN name: one name goes through a fixed
			// HTTP proxy, and only the default branch uses chunked streaming with 16 KB chunks.
			if (APNName.equals("uniwap") || APNName.equals("3gwap")) {
				urlConn = (HttpURLConnection) url.openConnection();
			} else if (APNName.equals("ctwap")) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						"10.0.0.200", 80));
				urlConn = (HttpURLConnection) url.openConnection(proxy);
			} else if (APNName.equals("cmwap")) {
				urlConn = (HttpURLConnection) url.openConnection();
			} else {
				urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setChunkedStreamingMode(cacheBuffer);
				urlConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			}
			// 基本配置
			urlConn.setConnectTimeout(CONNECTION_TIMEOUT);
			urlConn.setReadTimeout(READ_TIMEOUT);
			// Set again outside the branches so every request asks for gzip or deflate;
			// getInputStream unwraps either.
			urlConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConn.setRequestProperty("admsBrowser", "android");
			urlConn.setRequestProperty("accept", "*/*");
			if (mPassword != null)
				urlConn.setRequestProperty("admsPassword", mPassword);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);

			// On SDK levels above 13 the request asks the server to close the connection, and
			// keep-alive is turned off for the whole process through a system property.
			if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {
				urlConn.setRequestProperty("Connection", "close");
				System.setProperty("http.keepAlive", "false");
			}
			// With doOutput set, getting the output stream makes HttpURLConnection send the
			// request as POST, so every mode posts.
			urlConn.connect();
			// 获取输出流，发送请求
			os = urlConn.getOutputStream();
			// 解析返回内容
			switch (mType) {
			case 0:// 文本加载
				saveResult();
				break;
			case 1:// 文件下载
				saveFile();
				break;
			case 2:// 文件上传，并返回文本
				sendFile();
				break;
			}

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Logs.e(mUrl);
			mResult = "";
			mErrorMessage = "连接超时";
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Logs.e(mUrl);
			mResult = "";
			mErrorMessage = "连接服务失败";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Logs.e(mUrl);
			mResult = "";
			mErrorMessage = "文件目录不存在[" + mResult + "]";
		} catch (Exception e) {
			e.printStackTrace();
			Logs.e(mUrl);
			mResult = "";
			mErrorMessage = "连接失败";
		}
		close();
	}

	// 保存返回数据为文本
	private void saveResult() {
		// mWrite writes the request body before the response is read; readLine drops line breaks,
		// so a multi-line reply is joined into one line.
		try {
			if (mHtface != null) {
				mHtface.mWrite(os);
			}
			getInputStream();
			StringBuffer sb = new StringBuffer();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader rd = new BufferedReader(isr);
			String line;
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();
			isr.close();
			mResult = sb.toString();
		} catch (SocketTimeoutException e) {
			mResult = "";
			mErrorMessage = "超时连接";
		} catch (SocketException e) {
			e.printStackTrace();
			mResult = "";
			mErrorMessage = "连接中断";
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			mResult = "";
			mErrorMessage = "资源未找到";
		} catch (Exception e) {
			e.printStackTrace();
			mResult = "";
			// Prefers the cause's message when the exception wraps another one.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			mErrorMessage = "未知错误[" + cause.getMessage() + "]";
		}
	}

	// 保存返回数据为文件
	private void saveFile() {
		try {
			if (mHtface != null) {
				mHtface.mWrite(os);
			}
			getInputStream();
			printHeader();
			File file = new File(mResult);
			// A failing mkdirs is reported through the file-not-found catch, with the target path
			// in the message.
			if (!file.getParentFile().exists()) {
				if (!file.getParentFile().mkdirs()) {
					throw new FileNotFoundException();
				}
			}
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[cacheBuffer];
			// 当前长度大小
			int number = 0;
			// A zero content length falls back to available(); after each chunk of at most 16 KB,
			// progress is sent as formatted received bytes over that total.
			int size = urlConn.getContentLength();
			if (size == 0) {
				size = is.available();
			}
			String ToSize = IncUtil.formatSize(size);
			while (isclean == false) {
				int count = is.read(buffer);
				if (count <= 0) {
					break;
				}
				fos.write(buffer, 0, count);
				number += count;
				sendMessage(HTTP_INFO,
						IncUtil.formatSize(number) + "/" + ToSize);
			}
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			mErrorMessage = "文件不存在:" + mResult;
		} catch (SocketException e) {
			e.printStackTrace();
			mErrorMessage = "连接超时";
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMessage = "下载失败，存盘出错";
		}
	}

	/**
	 * Replaces is with a decompressing stream when Content-Encoding is gzip or deflate; any other
	 * encoding is read as it is.
	 */
	private void getInputStream() throws Exception {
		is = urlConn.getInputStream();
		String encoding = urlConn.getContentEncoding();
		if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
			is = new GZIPInputStream(is);
		} else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
			is = new InflaterInputStream(is, new Inflater());
		}
	}

	private void printHeader() {
	}

	// 发送文件
	private void sendFile() {
		try {
			if (mHtface != null) {
				mHtface.mWrite(os);
			}
			// An empty path uploads only what mWrite wrote; otherwise the file bytes follow that
			// data in the same body. A path that is not a file ends early with an error.
			if (!mResult.trim().equals("")) {
				File file = new File(mResult);
				if (!file.isFile()) {
					mErrorMessage = "文件不存在[" + mResult + "]";
					return;
				}
				byte[] buffer = new byte[cacheBuffer];
				FileInputStream fis = new FileInputStream(file);
				// Progress is in whole KB: a 2500-byte file gives total 2, and after its single
				// chunk the message reads 2/2 KB.
				int total = fis.available() / 1024;
				int number = 0;
				while (isclean == false) {
					int count = fis.read(buffer);
					if (count <= 0) {
						break;
					}
					os.write(buffer, 0, count);
					number += count;
					// 显示当前上传进度
					sendMessage(HTTP_INFO, "已发送 [ " + (number / 1024) + "/"
							+ total + " KB ]");
				}
				fis.close();
			}
			os.flush();
			// 从返回信息中读取数据
			getInputStream();

			StringBuffer sb = new StringBuffer();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader rd = new BufferedReader(isr);
			String line;
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();
			isr.close();
			mResult = sb.toString();
		} catch (Exception e) {
			mErrorMessage = "上传失败";
			System.out.println("sendFile()" + e.toString());
		}
	}

	/**
	 * Close errors are swallowed so the final message below is still posted.
	 */
	private void close() {
		try {
			if (is != null) {
				is.close();
			}
		} catch (Exception e) {
		}
		try {
			if (os != null) {
				os.close();
			}
		} catch (Exception e) {
		}
		try {
			if (urlConn != null) {
				urlConn.disconnect();
			}
			urlConn = null;
		} catch (Exception e) {
		}
		if (mErrorMessage.equals("")) {
			sendMessage(HTTP_BACK, mResult);
		} else {
			sendMessage(HTTP_ERROR, mErrorMessage);
		}
	}

	private void sendMessage(int type, String str) {
		Message msg = new Message();
		msg.what = type;
		msg.obj = str;
		handler.sendMessage(msg);
	}

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HTTP_INFO:
				mHtface.mInfos(msg.obj.toString());
				break;
			case HTTP_ERROR:
				mHtface.mError(msg.obj.toString());
				break;
			case HTTP_BACK:
				mHtface.mBack(msg.obj.toString());
				break;
			default:
				break;
			}
		}

	};

	/**
	 * mInfos receives progress text, mBack the result text, and mError the error text.
	 */
	public interface HttpInterface {
		public void mError(String s);

		public void mInfos(String s);

		public void mBack(String s);

		public void mWrite(OutputStream os);
	}
}
