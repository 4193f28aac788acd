package com.syrerel.gas.lib;

import android.content.Context;
import android.webkit.WebView;

/**
 * 自定义 WebView：滚动事件回调
 */
public class WebViewBase extends WebView {

	private ScrollInterface mScrollinterface;

	public WebViewBase(Context context) {
		super(context);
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
