package com.syrerel.gas.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

/**
 * 自定义 WebView：滚动事件回调
 */
public class WebViewBase extends WebView {

	private ScrollInterface mScrollinterface;

	public WebViewBase(Context context) {
		super(context);
	}

	/** The bridge is for this device's pages and the app server's: a page from another server opens in the browser. */
	@Override
	public void loadUrl(String url) {
		if (isOtherServer(url)) {
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			super.loadUrl(url);
		}
	}

	/** An http(s) address whose scheme, host or port differs from the app server's (SacApp.getHost()). */
	public static boolean isOtherServer(String url) {
		Uri page = Uri.parse(url.trim());
		Uri home = Uri.parse(SacApp.getHost());
		String scheme = String.valueOf(page.getScheme()).toLowerCase();
		return (scheme.equals("http") || scheme.equals("https")) && !(scheme.equalsIgnoreCase(home.getScheme())
				&& String.valueOf(page.getHost()).equalsIgnoreCase(home.getHost()) && page.getPort() == home.getPort());
	}

	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollinterface != null) {
			mScrollinterface.onSChanged(this, l, t, oldl, oldt);
		}
	}

	public void setOnCustomScroolChangeListener(ScrollInterface _scrollinterface) {
		this.mScrollinterface = _scrollinterface;
	}

	public interface ScrollInterface {
		public void onSChanged(WebView view, int l, int t, int oldl, int oldt);
	}
}
