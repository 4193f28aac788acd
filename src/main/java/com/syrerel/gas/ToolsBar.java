/*
 * Binds the bottom toolbar of a SacBrowser: each button image gets a click handler that clears
 * every button's highlight, highlights the clicked one's container, and opens the local page
 * chosen by the image's numeric tag. The constructor wires the handlers at once, so the browser's
 * layout must already contain the toolbar.
 */
package com.syrerel.gas;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrerel.gas.lib.SacBrowser;
import com.syrerel.gas.plugins.Apath;

public class ToolsBar {
	
	private SacBrowser Adms = null;
	
	public ToolsBar(SacBrowser explorer){
		Adms = explorer;
		init();
	}
	
	/**
	 * Returns a new toolbar on each call; a second call sets the listeners again, and the later
	 * set replaces the earlier.
	 */
	public static ToolsBar instance(SacBrowser explorer){
		return new ToolsBar(explorer);
	}

	private void init(){
		LinearLayout frame = (LinearLayout)Adms.findViewById(R.id.bottom_linearLayout_layout);
		int num = frame.getChildCount();
		for (int i = 0; i< num; i++){
			// Each bar child is cast to a LinearLayout whose first child is cast to the clickable
			// image.
			ImageView imageView = (ImageView)((LinearLayout)frame.getChildAt(i)).getChildAt(0);
			imageView.setOnClickListener(new OnClickListener(){
				public void onClick(View arg0) {
					// 移除按钮色
					setBackground();
					// 按钮在 FrameLayout 内时，选中外层节点
					ViewParent layout = arg0.getParent();
					LinearLayout frame;
					// When the image sits in a FrameLayout, the highlight goes two levels up and
					// the browser also gets a BADGE message of "-1".
					if (layout instanceof FrameLayout){
						frame = (LinearLayout)arg0.getParent().getParent();
						Adms.sendMessage(SacBrowser.BADGE,"-1");
					}else
						frame = (LinearLayout)arg0.getParent();
					// 设置选中样式
					frame.setBackgroundResource(R.drawable.bar_focus);
					// 执行指令
					executeCmd(arg0.getTag().toString());
				}
			});
		}
	}
	
	// 清除激活样式
	private void setBackground(){
		LinearLayout frame = (LinearLayout)Adms.findViewById(R.id.bottom_linearLayout_layout);
		int num = frame.getChildCount();
		for (int i = 0; i< num; i++){
			((LinearLayout)frame.getChildAt(i)).setBackgroundResource(R.drawable.tool_background);
		}
	}
	
	private void executeCmd(String tag){
		// The tag must parse as an integer, or a NumberFormatException is thrown. Tags 0 to 3 open
		// the index, zzfw, gwc and grzx pages under res/bin in the web directory, and other
		// numbers do nothing.
		switch (Integer.parseInt(tag)) {
		case 0:
			Adms.sendMessage(SacBrowser.OPEN_PAGE, "file://"+Apath.getWeb()+"res/bin/index.htm");
			break;
		case 1:
			Adms.sendMessage(SacBrowser.OPEN_PAGE, "file://"+Apath.getWeb()+"res/bin/zzfw.htm");
			break;
		case 2:
			Adms.sendMessage(SacBrowser.OPEN_PAGE, "file://"+Apath.getWeb()+"res/bin/gwc.htm");
			break;
		case 3:
			Adms.sendMessage(SacBrowser.OPEN_PAGE, "file://"+Apath.getWeb()+"res/bin/grzx.htm");
			break;
		default:
		}
	}
	
	private void reLoadLogin(){
	}
	
}
