/*
 * Single-choice screen: it builds one row per entry of the string array whose resource id arrives
 * in the Keys extra, tags each row's image with the matching entry of the Values array, and checks
 * the row equal to DefValue. Tapping an image, the title-bar button and the back key all end in
 * Exit. Exit returns the current choice in the Value extra, with the caller's request code as the
 * result code.
 */
package com.syrerel.gas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SetOptions extends Activity{
	private String[] mKeys = new String[0];
	private String[] mValue = new String[0];
	private LinearLayout mLayout = null;
	private String defValue = "";
	/**
	 * Echoed back as the result code so the caller can tell which option list replied.
	 */
	private int requestCode = 0;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setoptions);
		Button mMenu = (Button)findViewById(R.id.bar_button_left);
		mMenu.setOnClickListener(new OnClickListener(){public void onClick(View arg0) {Exit();}});
		mMenu.setText(R.string.sys_set);
		mMenu.setVisibility(View.VISIBLE);

		Intent intent = getIntent();
		TextView title = (TextView)findViewById(R.id.titlebar_txt);
		title.setText(intent.getStringExtra("Title"));
		mLayout = (LinearLayout)findViewById(R.id.optionslayout);
		// Both Keys and Values must be supplied, and Values needs at least as many entries as Keys
		// because it is indexed by the key position.
		mKeys = getResources().getStringArray(intent.getIntExtra("Keys", -1));
		mValue = getResources().getStringArray(intent.getIntExtra("Values", -1));
		requestCode = intent.getIntExtra("Reqeustcode", 0);
		defValue = intent.getStringExtra("DefValue");
		for (int i=0;i<mKeys.length;i++){
			View mView = LayoutInflater.from(this).inflate(R.layout.setoptionsitem,null);
			TextView mTile = (TextView)mView.findViewById(R.id.option_item_title);
			mTile.setText(mKeys[i]);
			ImageView mImage = (ImageView)mView.findViewById(R.id.option_item_image);
			mImage.setTag(mValue[i]);
			mImage.setOnClickListener(new OnClickListener(){
				public void onClick(View arg0) {
					optionsClick((ImageView)arg0);
				}
			});
			mLayout.addView(mView);
			// Separators go only between rows: three keys give row, line, row, line, row.
			if (i < (mKeys.length -1)) mLayout.addView(getLine());
			// Only the entry equal to DefValue is drawn checked; the others keep the layout's
			// default image.
			if (mValue[i].equals(defValue)){
				mImage.setImageResource(R.drawable.checkbox_on);
			}
		}
	}
	
	private void optionsClick(ImageView items){
		// The tag holds the entry from Values, not the displayed label, so that value is what the
		// caller receives.
		defValue = (String)items.getTag();
		Exit();
	}
	
	private View getLine(){
		View mline = new View(this);
		// A full-width spacer five pixels high; no background is set on it here.
		mline.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 5));
		return mline;
	}
	
	private void Exit(){
		// Without a tap, defValue is still the value passed in, so backing out returns the
		// original choice unchanged.
		Intent data = new Intent();
		data.putExtra("Value", defValue);
		setResult(requestCode,data);
		AdmsApp.exitActivity(this);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Exit();
			return false;
		}else
			return super.onKeyDown(keyCode, event);
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
}
