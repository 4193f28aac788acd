/*
 * Sets up a WebView for the app's pages. The constructor gives one Handler to the "adms"
 * JavaScript bridge, the chrome client and the WKView client, so all three report through it, and
 * it turns on script, storage and loading without the cache. loadUrl sends pages from other
 * servers to an external viewer, and scroll changes go to an optional listener.
 */
package com.syrerel.gas.webkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syrerel.gas.lib.SacApp;
import com.syrerel.gas.lib.WebViewBase;

public class WebPage extends WebView{
	
	private Context mCtx = null;
	
	private Handler mHandler = null;
	
	public WebPage(Context context) { this(context, null); }
	
	public WebPage(Context context, Handler handler) { 
		super(context); 
		mCtx = context;
		mHandler = handler;
		// When no handler is passed, a bare Handler is created so the bridge and clients still
		// have a target; this needs a Looper on the constructing thread.
		if(handler == null) { mHandler = new Handler(){}; }
		this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		this.setVerticalScrollBarEnabled(false);
		this.addJavascriptInterface(new WebJavaScript(mCtx, mHandler), "adms");
		this.setWebChromeClient(new WKChrome(mCtx, mHandler));
		this.setWebViewClient(new WKView(mHandler));
		this.clearCache(true);
		this.requestFocus();  
		this.setFocusable(true);  
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		
		WebSettings set = this.getSettings();
		set.setSaveFormData(false);
		set.setSavePassword(false);
		set.setSupportZoom(false);
		set.setBuiltInZoomControls(false);
		set.setJavaScriptEnabled(true);
		set.setSupportMultipleWindows(true);
		set.setAllowFileAccess(true);
		set.setPluginsEnabled(true);
		set.setBlockNetworkImage(false);
		set.setDatabaseEnabled(true);
		set.setDomStorageEnabled(true);
		set.setGeolocationEnabled(true);
		set.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Web databases are kept in the app's private "database" directory.
		String databasePath = SacApp.mApp.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		set.setDatabasePath(databasePath);
		// 设置默认的字体大小
		set.setDefaultFontSize(16);
		set.setDefaultFixedFontSize(16);
		set.setTextSize(WebSettings.TextSize.NORMAL);
		// Loads never read from the cache, which matches the clearCache call above.
		set.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}
	
	/** As in the main window (WebViewBase): a page from another server opens in the browser, without the bridge. */
	@Override
	public void loadUrl(String url) {
		if (WebViewBase.isOtherServer(url)) {
			mCtx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			super.loadUrl(url);
		}
	}

	private ScrollInterface mScrollinterface;

	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The listener is optional, and scrolling behaves the same without it.
		if(mScrollinterface != null) {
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
