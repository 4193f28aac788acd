/*
 * Builds a WebViewBase for an Explorer and configures it: chrome and page clients, the JScript
 * bridge, scroll events, and settings for JavaScript, storage, fonts and caching. Each call to
 * getWebView returns a new view.
 */
package com.syrerel.gas.lib;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syrerel.gas.Explorer;
import com.syrerel.gas.JScript;

public class WebViewKit {
	
	private final String jsPix = "adms"; // JScript 接口名
	private Explorer mExplorer;
	public WebViewKit(Context context) {
		// The context must be an Explorer or the cast throws.
		this.mExplorer=(Explorer)context;
	}

	/**
	 * 获取WebView
	 */
	public  WebView getWebView() {
		WebViewBase web = new WebViewBase(mExplorer); //使用自定义控件
		web.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		web.setWebChromeClient(new WebChromeclient(this.mExplorer));
		// Page script reaches the JScript object as window.adms.
		web.addJavascriptInterface(new JScript(this.mExplorer), this.jsPix);
		web.setWebViewClient(new WebViewclient(this.mExplorer));
		// Passing true also removes cached files on disk.
		web.clearCache(true);
		web.requestFocus();
		web.setFocusable(true);
		web.setTag("admsBrowser");
		web.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		//绑定滚动事件
		WebViewEvent.setOnScrollListener(web);
		// 基本设置
		WebSettings set = web.getSettings();
		set.setSaveFormData(false); // 不保存表单数据
		set.setSavePassword(false);
		set.setSupportZoom(false); // 不支持缩放
		set.setBuiltInZoomControls(true);
		set.setJavaScriptEnabled(true);
		set.setSupportMultipleWindows(true); // windows.open 支持
		set.setAllowFileAccess(true);
		set.setPluginsEnabled(true);
		set.setBlockNetworkImage(false);
		set.setDatabaseEnabled(true);
		set.setDomStorageEnabled(true);
		set.setGeolocationEnabled(true);

		// Web databases are kept in the app's private "database" directory.
		String dir = SacApp.mApp.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		set.setDatabasePath(dir);

		set.setDefaultFontSize(16);
		set.setDefaultFixedFontSize(16);
		// The switch value is the constant 100, so text size is always NORMAL.
		switch (100) {
		case 200:
			set.setTextSize(WebSettings.TextSize.LARGEST);
			break;
		case 150:
			set.setTextSize(WebSettings.TextSize.LARGER);
			break;
		case 100:
			set.setTextSize(WebSettings.TextSize.NORMAL);
			break;
		case 75:
			set.setTextSize(WebSettings.TextSize.SMALLER);
			break;
		case 50:
			set.setTextSize(WebSettings.TextSize.SMALLEST);
			break;
		default:
			set.setTextSize(WebSettings.TextSize.NORMAL);
		}

		// 缓存策略
		int cmod = 2;
		// With cmod at 2 the cache mode is LOAD_DEFAULT.
		switch (cmod) {
		case 0:
			set.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		case 1:
			set.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
			break;
		case 2:
			set.setCacheMode(WebSettings.LOAD_DEFAULT);
			break;
		case 3:
			set.setCacheMode(WebSettings.LOAD_NO_CACHE);
			break;
		case 4:
			set.setCacheMode(WebSettings.LOAD_NORMAL);
			break;

		}

		return web;
	}

}
