/*
 * Activity base that stores the application object on create, shows long toasts, and manages a
 * popup telling the user the network is down. networkTip always closes any shown tip first and,
 * when passed false, builds a new popup under the view with id top; tapping that popup dismisses
 * it and opens the system settings.
 */
package com.syrerel.gas.comm;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.R;
import com.syrerel.gas.webkit.CompActivity;

/**
 * 主窗口基类：全局应用对象、提示、网络断开提示
 */
public class BaseActivity extends CompActivity {

	public AdmsApp app = null;

	/**
	 * The network tip currently shown, or null; networkTipClose and the touch listener reset it so
	 * later calls don't act on a dismissed popup.
	 */
	private PopupWindow mPw = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast needs the application to be an AdmsApp; any other application class makes it
		// throw ClassCastException.
		app = (AdmsApp) getApplication();
	}

	public void Alert(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * false shows the "network closed" tip under the title bar (tap opens the system settings);
	 * true only closes it.
	 */
	public void networkTip(boolean doing) {
		networkTipClose();
		if (doing == false) {
			View view = this.findViewById(R.id.top);
			LayoutInflater layoutInflater = this.getLayoutInflater();
			LinearLayout mLayout = (LinearLayout) layoutInflater.inflate(
					R.layout.network_popupwindow, null);
			LinearLayout sLayout = (LinearLayout) mLayout
					.findViewById(R.id.network_popupwindow_layout);
			sLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (mPw != null && mPw.isShowing()) {
						mPw.dismiss();
						mPw = null;
						// API level 11 and above opens the general settings screen; level 10 and
						// below opens the wireless settings screen.
						if (Build.VERSION.SDK_INT > 10) {
							startActivity(new Intent(
									android.provider.Settings.ACTION_SETTINGS));
						} else {
							startActivity(new Intent(
									android.provider.Settings.ACTION_WIRELESS_SETTINGS));
						}
					}
					// Returning false leaves the touch unconsumed, so the layout still handles it
					// normally.
					return false;
				}
			});
			TextView textView = (TextView) mLayout
					.findViewById(R.id.network_tip_message);
			textView.setText("网络连接已断开...");

			mPw = new PopupWindow(this);
			mPw.setBackgroundDrawable(new BitmapDrawable());// 设置空的背景，不然触摸外面不会dismiss
			mPw.setAnimationStyle(R.style.popupWindowAnimation);
			// Being focusable and outside-touchable lets a touch outside the popup dismiss it,
			// which also depends on the background set above.
			mPw.setFocusable(true);
			mPw.setTouchable(true);
			mPw.setOutsideTouchable(true);

			mPw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			mPw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			mPw.setContentView(mLayout);
			mPw.update();
			mPw.showAsDropDown(view);
		}
	}

	/**
	 * 关闭网络链接提示
	 */
	private void networkTipClose() {
		if (mPw != null && mPw.isShowing()) {
			mPw.dismiss();
		}
		mPw = null;
	}
}
