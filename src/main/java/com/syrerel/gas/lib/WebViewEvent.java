/*
 * Holds shared static listeners for WebViewBase. The scroll listener checks after each scroll
 * whether the page sits at its bottom or top and tells page script through window.Amia.onSChanged
 * with -1 or 1, if that object exists.
 */
package com.syrerel.gas.lib;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * WebView 事件绑定
 * 
 */
public class WebViewEvent {
	//获取触屏事件
	private static View.OnTouchListener _mOnTouchlistener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int aid=event.getAction();
			if(aid==MotionEvent.ACTION_MOVE){
				
			}
			
			// Returning false lets the WebView handle the touch as usual.
			return false;
		}
	};
	
	//滚动触发事件
	private static WebViewBase.ScrollInterface _scrolllistener=new  WebViewBase.ScrollInterface() {
        @Override
        public void onSChanged(WebView view, int l, int t, int oldl, int oldt) {
        	// Example: content height 1000 at scale 1.5 gives 1500; a view 800 tall scrolled to
        	// 700 also reaches 1500, so the bottom is signalled.
        	float webcontent = view.getContentHeight() * view.getScale();// 实际高度  
            float webnow     = view.getHeight() + view.getScrollY();// 当前高度  
            if(Math.abs(webcontent - webnow) < 1){
            	 view.loadUrl("javascript:if(window.Amia) window.Amia.onSChanged(-1)");
            } 
            
            
            // A page shorter than the view can meet both tests, so both calls are made.
            if (view.getScrollY() == 0)  {  
            	 view.loadUrl("javascript: if(window.Amia) window.Amia.onSChanged(1)");
            } 
        }
    };
	
	
	/**
	 * 绑定滚动事件
	 * @param webView
	 */
	public static void setOnScrollListener(WebViewBase webView){
		webView.setOnCustomScroolChangeListener(_scrolllistener);
	}

}
