package com.syrerel.gas;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 关于：应用名称、版本、单位与网址
 */
public class About {

	public static void showAbout(Activity activity) {
		final Dialog dialog = new Dialog(activity, R.style.aboutdialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.about);
		TextView mTitle = (TextView) dialog.findViewById(R.id.aboutTitle);
		mTitle.setText(activity.getString(R.string.app_name) + " " + AdmsApp.VERSION);
		TextView mItem = (TextView) dialog.findViewById(R.id.aboutItem);
		mItem.setText(activity.getString(R.string.app_about_org) + "\n" + activity.getString(R.string.app_about_http));
		Button mQx = (Button) dialog.findViewById(R.id.aboutQx);
		mQx.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
