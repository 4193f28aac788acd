/*
 * Handles a WebView's navigation and page events. Link clicks are handled in-app, and page start,
 * finish and error are posted as Webs message codes to the handler given at construction.
 */
package com.syrerel.gas.webkit;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrerel.gas.FileView;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.Mime;
import com.syrerel.gas.comm.Logs;

public class WKView extends WebViewClient {
	
	private Handler mHandler = null;
	
	public WKView(Handler handler) {
		mHandler = handler;
	}
	
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logs.d(url);
		if(Mime.isMime(url)){
			FileView.instance(view.getContext(), url);
		} else if (url.startsWith("tel:") || url.startsWith("mailto:")) { 
			// tel: and mailto: links are ignored
		} else { view.loadUrl(url); }
		// Returning true stops the WebView from loading the link itself. Mime-type links open in
		// FileView, tel: and mailto: do nothing, and all others go through view.loadUrl.
		return true; 
	}
	
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		view.requestFocus();
		view.setFocusable(true);
		mHandler.sendMessage(IncUtil.Message(Webs.PAGE_STARTED, ""));
    };
    
    public void onPageFinished(WebView view, String url) {
		mHandler.sendMessage(IncUtil.Message(Webs.PAGE_FINISHED, ""));
    };
    
    public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {
    	mHandler.sendMessage(IncUtil.Message(Webs.PAGE_ERROR, "[" + errorCode + "]" + description));
    	view.stopLoading();
    }
}
