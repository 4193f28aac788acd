package com.syrerel.gas.lib;

import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.Explorer;
import com.syrerel.gas.R;
import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.plugins.Apath;
import com.syrerel.gas.plugins.Cookie;
import com.syrerel.gas.plugins.Http3;

import java.io.File;
import java.io.OutputStream;

public class SacWindow {
	private WebView web = null;
	private Explorer mExplorer = null;
	private AdmsApp Adms = null;
	public Cookie mCookie = null;

	/**
	 * The context must be an Explorer and the application an AdmsApp, otherwise the casts throw.
	 */
	public SacWindow(Context context, Application app) {
		this.mExplorer = (Explorer) context;
		this.mCookie = new Cookie(context);
		this.Adms = (AdmsApp) app;
		web = new WebViewKit(mExplorer).getWebView();
	}

	public WebView getWebView() {
		return web;
	}

	public void loadUrlPage(String url) {
		String fileName = getFileName(url);
		cahceWebPage(url, fileName);
	}

	/**
	 * 缓存页面
	 * 
	 * @param mUrl
	 * @param fileName
	 */
	public void cahceWebPage(String mUrl, String fileName) {
		String urlPix = mUrl.toLowerCase();
		// The lowercased copy is used only for the scheme test; the original URL is what gets
		// loaded.
		if ((urlPix.startsWith("http://") || urlPix.startsWith("https://") || urlPix.startsWith("file://") || urlPix.startsWith("javascript:"))) {
			if (checkHtml(mUrl))
				web.loadUrl(mUrl);
			else
				Adms.Alert(this.Adms.getString(R.string.app_not_find_file));

		} else {
			String full;
			// Example: "page/a.html" and "/page/a.html" both become host + "/page/a.html".
			if (mUrl.startsWith("/")) {
				full = AdmsApp.getHost() + mUrl;
			} else {
				full = AdmsApp.getHost() + "/" + mUrl;
			}
			// Ensures a query exists so the following "&" parameters are valid: "a.html" becomes
			// "a.html?1=1", and "a.html?" becomes "a.html?1=1".
			if (full.indexOf("?") == -1) {
				full += "?1=1";
			}
			if (full.endsWith("?")) {
				full += "1=1";
			}

			// A substring match, so the parameter is skipped if that text appears anywhere in the
			// URL.
			if (full.indexOf("_admsType") == -1) {
				full += "&_admsType=android";
			}

			if (full.indexOf("_userid") == -1) {
				full += "&_userid=" + this.Adms.getUserId_2();
			}

			cachePage(full, fileName);
		}
	}

	/**
	 * 检测HTML是否存在？
	 * 
	 * @param path
	 * @return
	 */
	private boolean checkHtml(String path) {
		String tmp = path;
		try {
			if (tmp.startsWith("file://")) {
				// assets 下的文件无法检测，视为存在
				if (tmp.startsWith("file:///android_asset")) {
					return true;
				}
				tmp = tmp.substring(7);
				int ipos = tmp.indexOf("?");
				if (ipos > -1)
					tmp = tmp.substring(0, ipos);
				File f = new File(tmp);
				// A directory or missing path gives false.
				return f.isFile();
			}
		} catch (Exception e) {
			Logs.d(e.toString());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 缓存页面
	 * 
	 * @param url
	 * @param fileName
	 */
	private void cachePage(String url, String fileName) {
		// A progress bar is shown before the download; only the error callback closes it here.
		mExplorer.sendMessage(SacBrowser.PROGRESS_BAR, mExplorer.getString(R.string.app_net_caption));
		String file = Apath.getWebBin() + fileName;
		Http3.HttpInterface mFace = new Http3.HttpInterface() {
			@Override
			public void mInfos(String message) {
			}

			@Override
			public void mError(String message) {
				mExplorer.sendMessage(SacBrowser.PROGRESS_BAR_CLOSE, "");
				mExplorer.Alert(message);
			}

			@Override
			public void mBack(String result) {
				String mUrl = "file://" + result;
				mExplorer.sendMessage(SacBrowser.OPEN_PAGE, mUrl);
			}

			@Override
			public void mWrite(OutputStream os) {
			}
		};
		Http3.getFile(url, mFace, file, this.Adms.getPassword());
	}

	/**
	 * 根据地址创建一个文件名
	 * 
	 * @param url
	 * @return
	 */
	private String getFileName(String url) {
		// Equal URLs map to the same file, so loading a page again overwrites its earlier
		// download. Math.abs leaves Integer.MIN_VALUE negative, so that one hash yields a name
		// with a minus sign.
		int hashCode = url.hashCode();
		if (hashCode < 0) {
			hashCode = Math.abs(hashCode);
		}
		return "_tmp_" + String.valueOf(hashCode) + ".html";
	}
	
	public void stopLoading(){
		web.stopLoading();
	}
	
	public boolean canGoBack(){
		return web.canGoBack();
	}

	public void callBack(String callback) {
		// 未实现
		Logs.d("未实现功能："+callback);
	}

}
