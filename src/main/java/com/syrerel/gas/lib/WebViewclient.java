/*
 * Handles navigation and load events for the Explorer's WebView. URLs that Mime.isMime accepts
 * open through FileView, tel: and mailto: links are consumed with no action, and others load in
 * the same view. isError is cleared when a page starts, set by a load error, and checked when the
 * page finishes, so a failed page goes back one step; after that the Explorer's isLoadPaging flag
 * is cleared and window.miaOnStart runs if the page defines it.
 */
package com.syrerel.gas.lib;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrerel.gas.Explorer;
import com.syrerel.gas.FileView;
import com.syrerel.gas.Mime;
import com.syrerel.gas.comm.Logs;

public class WebViewclient extends WebViewClient {

	private Explorer mExplorer = null;
	/**
	 * Valid only between onPageStarted and onPageFinished of the same load.
	 */
	private boolean isError = false; 

	public WebViewclient(Explorer explorer) {
		this.mExplorer = explorer;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// 判断是不是文件
		if (Mime.isMime(url)) {
			FileView.instance(view.getContext(), url);
		} else if (!url.startsWith("tel:") && !url.startsWith("mailto:")) {//浏览器内部打开(其他服务器的页面由 WebViewBase.loadUrl 交给系统浏览器)
			mExplorer.sendMessage(11, "true");//设定显示加载中效果。
			view.loadUrl(url);
		}
		// Returning true marks every URL as handled here, so tel: and mailto: links do nothing.
		return true;
	}


	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		mExplorer.sendMessage(SacBrowser.RESET_TITLE_BAR, "");
		view.requestFocus();
		view.setFocusable(true);
		isError = false; //清理错误状态
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if(isError) view.goBack();//如果有错误内容，则回退到上一页.
		
		// Cleared on every finish, failed loads included.
		mExplorer.isLoadPaging = false; 
		//执行页面加载完毕以后的动作
		mExplorer.execJs("if(window.miaOnStart) window.miaOnStart()");
	}

	@Override
	public void onLoadResource(WebView view, String url) {

		super.onLoadResource(view, url);
	}
 
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Example: code -2 with description "host lookup failed" gives "[-2]host lookup failed".
        mExplorer.Alert(new StringBuilder().append("[").append(errorCode).append("]").append(description).toString());
		isError = true;
		mExplorer.sendMessage(SacBrowser.PROGRESS_CLOSE, "");//设置。关闭加载中效果...
		
		mExplorer.stopPage();
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		// Cancelling declines to send credentials, so pages behind HTTP auth fail to load.
		handler.cancel();
		Logs.d("onReceivedHttpAuthRequest()"+ host+"/"+ realm);
	}

	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
		Logs.d("onTooManyRedirects()"+cancelMsg.toString());
		// Sending the cancel message stops the load instead of following more redirects.
		cancelMsg.sendToTarget();
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// 证书无效时不继续加载
		handler.cancel();
	}

}
