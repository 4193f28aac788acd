/*
 * Forwards page-load progress, page titles and WKChrome's pre-dialog hook to the Explorer as
 * messages. While progress is under 100, one progress message is sent for each update; at 100, two
 * closing messages are sent. A null title is sent as an empty string.
 */
package com.syrerel.gas.lib;

import android.webkit.WebView;

import com.syrerel.gas.Explorer;
import com.syrerel.gas.webkit.WKChrome;

/**
 * 主窗口页面事件：加载进度、标题；页面对话框同 WKChrome
 */
public class WebChromeclient extends WKChrome {

	private Explorer mExplorer = null;

	public WebChromeclient(Explorer explorer) {
		super(explorer, null);
		this.mExplorer = explorer;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (newProgress < 100) {
			mExplorer.sendMessage(SacBrowser.PROGRESS, "");
		} else {
			mExplorer.sendMessage(SacBrowser.PROGRESS_CLOSE, "");
			mExplorer.sendMessage(SacBrowser.PROGRESS_BAR_CLOSE, "");
		}
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		mExplorer.sendMessage(SacBrowser.APP_SET_TITLE, title == null ? "" : title);
	}

	@Override
	protected void beforeDialog() {
		mExplorer.sendMessage(SacBrowser.PROGRESS_CLOSE, "");
	}
}
