/*
 * Opens a secondary web page in its own activity. It places the inherited mPage web view into the
 * newpage layout and reads JSON options from the "opts" extra. The url option is loaded, resolved
 * against the "root" extra when relative, and the left and title options label the back button and
 * the title. When the activity is destroyed, AdmsApp.cacheJavaScriptData is passed back to the
 * page through window.showModeDialog__.
 */
package com.syrerel.gas.plugins;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.R;
import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.webkit.WebPageActivity;

import org.json.JSONObject;

public class NewPage extends WebPageActivity{

	private JSONObject mOption = null;
	
	private String curPath = "";
	
	@Override
	public void StubOnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.newpage);
		RelativeLayout mLayout = (RelativeLayout)findViewById(R.id.content);
		
		mLayout.removeAllViews();
		
		mLayout.addView(mPage);
		
		Button sBack = (Button)findViewById(R.id.bar_button_left);
		sBack.setVisibility(View.VISIBLE);
		sBack.setText(getResources().getString(R.string.app_sys_back));
		sBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		String option = getIntent().getStringExtra("opts");
		
		// Without options there is no URL to load, so the activity alerts and closes.
		if( option == null || option.equals("") )
		{
			AdmsApp.mApp.Alert("解释参数错误");
			finish();
			return;
		}
		
		try{
			
			Logs.d(option);
			mOption = new JSONObject(option);
			
			mPage.loadUrl(getUrl());
			
			sBack.setText(IncUtil.JGet(mOption, "left", getResources().getString(R.string.app_sys_back)));
			
			setTitle(IncUtil.JGet(mOption, "title", "新建窗口"));
		}catch (Exception e) {
			e.printStackTrace();
			AdmsApp.mApp.Alert("解释参数错误");
			finish();
		}
	}
	
	private String getUrl(){
		
		String url = IncUtil.JGet(mOption, "url", "");
		
		if( !url.startsWith("http") ){
			curPath = getIntent().getStringExtra("root");
			if( curPath != null ){
				int p = curPath.lastIndexOf("/");
				if( p > 0 )
					url = curPath.substring(0, p + 1) + url;
			}
		}
		
		Logs.d(url);
		
		return url;
	}
	
	@Override
	public void onDestroy() {
		
		// Cached data that parses as a JSON object is nested as an object under "result";
		// otherwise it is stored as the raw string.
		JSONObject mR = new JSONObject();

		try{
			JSONObject mT = new JSONObject(AdmsApp.cacheJavaScriptData);
			IncUtil.JPut(mR, "result", mT);
		}catch (Exception e) {
			IncUtil.JPut(mR, "result", AdmsApp.cacheJavaScriptData);
		}
		
		
		//反馈给网页
		callBack("window.showModeDialog__(" + mR.toString() + ")");
		// The callback is issued before the superclass teardown.
		super.onDestroy();
	}
}
