/*
 * Shows a static road map image of one coordinate pair inside a WebView, with buttons that zoom in
 * and out. onCreate reads both coordinates from the intent, ties the WebView's page callbacks to a
 * progress dialog and loads the first image. Every later load goes through requestUpdateZoom,
 * which rebuilds the URL from the current zoom field. The dialog field is shared by start and
 * close so that one load shows at most one dialog.
 */
package com.syrerel.gas.comm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.R;

/**
 * Google Maps查看，显示坐标位置的静态地图
 *
 */
public class GoogleMapsView extends Activity {

	private WebView mView = null;
	private int zoom = 16;
	private String mJd;
	private String mWd;
	private ProgressDialog dialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maps_blower);
		
		mJd = getIntent().getStringExtra("X");
		// The Y extra is written before X in both the map center and the marker.
		mWd = getIntent().getStringExtra("Y");
		
		mView = (WebView)findViewById(R.id.maps_webview);
		mView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);   
		mView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps any navigation inside this
				// WebView.
				view.loadUrl(url);
				return true;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				start();
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				close();
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				close();
			}
		});

		ImageButton largerButton = (ImageButton)findViewById(R.id.larger);
		largerButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Zoom starts at 16, and each click moves it by one level and reloads the whole
				// image.
				zoom += 1;
				requestUpdateZoom();
			}
		});
		ImageButton miniButton = (ImageButton)findViewById(R.id.mini);
		miniButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				zoom -= 1;
				requestUpdateZoom();
			}
		});
		
		requestUpdateZoom();
	}
	
	/**
	 * 重新请求，显示地图
	 */
	private void requestUpdateZoom(){
		/**
		 * 每次请求之前首先清除缓存
		 */
		mView.clearCache(true);
		mView.loadUrl(getUrl());
	}
	
	/**
	 * 根据坐标、缩放级别和屏幕尺寸生成静态地图地址
	 * @return 静态地图URL
	 */
	private String getUrl(){
		// The image is half the screen in each dimension, using integer division; for example, a
		// 720x1280 screen gives size=360x640.
		int w = AdmsApp.SCREEN_WIDTH*5/10;
		int h = AdmsApp.SCREEN_HEIGHT*5/10;
		return "http://maps.google.com/maps/api/staticmap?center="+mWd+","+mJd+"&format=jpg&zoom="+zoom+"&size="+w+"x"+h+"&maptype=roadmap&markers=color:red|label:A|"+mWd+","+mJd+"&sensor=false";
	}
	
	private void start(){
		// The null check stops repeated page-start callbacks from stacking dialogs, and close
		// resets the field so the next load shows a new one.
		if(dialog==null){
			dialog = new ProgressDialog(this);
			dialog.setTitle("请稍候！");
			dialog.setIndeterminate(true);
			dialog.setMessage("正在加载地图...");
			dialog.setCancelable(true);
			dialog.show();
		}
	}
	
	private void close(){
		//加载出错后仍会回调onPageFinished，对话框可能已关闭
		if(dialog==null){
			return;
		}
		dialog.dismiss();
		dialog = null;
	}
	
}
