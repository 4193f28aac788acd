/*
 * Builds popup menus from a JSON array string whose objects carry an "icon" and a "text" field,
 * where an icon of "--" marks a separator. showTopDownMenu lays items out horizontally under the
 * view with id top, showBottomMenu stacks buttons at the bottom of the window, and
 * showTopRightMenu drops a fixed-width list from the right bar button. Each clickable item is
 * tagged with its position in the array, and a click dismisses the popup and posts a
 * window.<menu>__(index) script call to the hosting Explorer or WebPageActivity. All three methods
 * store their popup in the shared mPw field, which clean() dismisses and clears.
 */
package com.syrerel.gas.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.Explorer;
import com.syrerel.gas.webkit.Webs;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.R;
import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.webkit.WebPageActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SacMenu {

	/**
	 * Used both as an inflater source and, through casts, as the Explorer, WebPageActivity or
	 * Activity that hosts the menu.
	 */
	private Context ctx = null;
	/**
	 * Holds the last popup shown by any of the three methods; click listeners read it at click
	 * time, so they dismiss whichever popup is current.
	 */
	private PopupWindow mPw = null;

	public SacMenu(Context context) {
		this.ctx = context;
	}

	/**
	 * 显示下拉菜单
	 * 
	 * @param opts
	 */
	public void showTopDownMenu(String opts) {
		JSONArray mItems;
		// A string that is not a JSON array shows an alert and returns before any view is built.
		try {
			mItems = new JSONArray(opts);
		} catch (Exception e) {
			e.printStackTrace();
			Logs.e(opts);
			AdmsApp.mApp.Alert("解释参数失败！");
			return;
		}
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		HorizontalScrollView mScroll = (HorizontalScrollView) inflater.inflate(R.layout.down_menu_popupwindow, null);// 实例化View
		LinearLayout mLayout = (LinearLayout) mScroll.findViewById(R.id.scrollcontext);
		int len = mItems.length();
		int splitLine = 0;
		int i;
		// Separators are counted first because their gaps are taken out of the screen width before
		// it is shared among the real items.
		for (i = 0; i < len; i++) {
			try {
				String icon = IncUtil.JGet(mItems.getJSONObject(i), "icon", "");
				// A missing or broken entry is logged and skipped, so it counts as neither
				// separator nor item.
				if (icon.equals("--")) {
					splitLine++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		int m = 5; // 可控量
		// Example: SCREEN_WIDTH 720 with 5 entries, one a separator, gives (720 - 5) / 4 = 178. An
		// empty array divides by max(0, 1) = 1 and adds no views.
		int item_width = (AdmsApp.SCREEN_WIDTH - m * (splitLine)) / Math.max(len - splitLine, 1);
		// Example: 20 plain items on 720 would get 36 each, so the floor of 64 applies and the row
		// scrolls horizontally.
		if (item_width < 64) {
			item_width = 64;
		}
		for (i = 0; i < len; i++) {
			try {
				JSONObject item = mItems.getJSONObject(i);
				String mIcon = IncUtil.JGet(item, "icon", "");
				View mSView;
				if (mIcon.equals("--")) {
					mSView = new View(this.ctx);
					// A separator is a 1-wide, 86-tall line with 10 of margin on each side.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, 86);
					lp.setMargins(10, 5, 10, 5);
					mSView.setLayoutParams(lp);
					mSView.setBackgroundResource(R.drawable.layout_shape_line);
				} else {
					LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.ui_item_top_bottom, null);// 实例化buttonView
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(item_width, -1);
					lp.setMargins(0, 5, 0, 5);
					lp.gravity = Gravity.CENTER;
					layout.setLayoutParams(lp);
					layout.setGravity(Gravity.CENTER);
					// The tag is the raw array index, separators included, so the script gets the
					// item's position in the original array.
					layout.setTag(String.valueOf(i));
					layout.setBackgroundResource(R.drawable.top_down_menu_item_focus);
					layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mPw.dismiss();
							int index = Integer.parseInt(v.getTag().toString());
							// Both checks run on their own, so a context that is neither type
							// dismisses the popup without calling any script.
							if (ctx instanceof Explorer)
								((Explorer) ctx).sendMessage(SacBrowser.APP_CALL_JSCRIPT, "window.showTopDownMenu__(" + index + ")");
							if (ctx instanceof WebPageActivity)
								((WebPageActivity) ctx).sendMessage(Webs.JSCRIPT_CALL, "window.showTopDownMenu__(" + index + ")");
						}
					});
					String mText = IncUtil.JGet(item, "text", "未知");
					TextView mTxt = (TextView) layout.findViewById(R.id.itemTitle); // 上方标题
					mTxt.setText(mText);
					mTxt.setTextSize(12);
					mTxt.setTextColor(Color.BLUE);
					mTxt.setTextScaleX(1.1f);
					ImageView mImage = (ImageView) layout.findViewById(R.id.itemImage);
					mImage.setLayoutParams(new LinearLayout.LayoutParams(-1, 48));
					// An empty icon or a bitmap that fails to load leaves the layout's own image
					// in place.
					if (!mIcon.equals("")) {
						Bitmap bitmap = IncUtil.getBitmap(mIcon);
						if (bitmap != null) {
							mImage.setImageBitmap(bitmap);
						}
					}
					mSView = layout;
				}
				mLayout.addView(mSView);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The size given here is replaced below by full width and wrap-content height.
		this.mPw = new PopupWindow(mScroll, -1, -1, true);
		// A background drawable must be set for outside touches to dismiss the popup.
		this.mPw.setBackgroundDrawable(new BitmapDrawable());// 控制到消，（点击其他地方。。。）
		this.mPw.setFocusable(true);
		this.mPw.setTouchable(true);
		this.mPw.setOutsideTouchable(true);
		this.mPw.setWidth(-1); // 设置宽
		this.mPw.setHeight(-2); // 设置高
		this.mPw.update(); // 更新
		View SClickView;
		// Without a view with id top the popup is never shown; it is dismissed and an alert is
		// raised instead.
		if ((SClickView = getTargetView()) != null) {
			this.mPw.showAsDropDown(SClickView);
		} else {
			this.mPw.dismiss();
			AdmsApp.mApp.Alert("无法获取目标位置");
		}
	}

	/**
	 * 底部选择主菜单显示
	 * 
	 * @param opts
	 */
	public void showBottomMenu(String opts) {
		JSONArray mItems;
		try {
			mItems = new JSONArray(opts);
		} catch (Exception e) {
			e.printStackTrace();
			Logs.e(opts);
			AdmsApp.mApp.Alert("解释参数失败！");
			return;
		}
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mLayout = (LinearLayout) inflater.inflate(R.layout.bottom_menu_popupwindow, null);// 实例化View
		int len = mItems.length();
		// Separator entries add no view here, but later buttons keep their array index as tag, so
		// indices in the script can skip numbers.
		for (int i = 0; i < len; i++) {
			try {
				JSONObject item = mItems.getJSONObject(i);
				String mIcon = IncUtil.JGet(item, "icon", "");
				String mText = IncUtil.JGet(item, "text", "");
				if (!mIcon.equals("--")) {
					Button mBtn = new Button(this.ctx);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
					lp.setMargins(20, 3, 20, 3);
					mBtn.setLayoutParams(lp);
					mBtn.setBackgroundResource(R.drawable.bottom_menu_btn);
					mBtn.setText(mText);
					mBtn.setTextColor(Color.BLACK);
					mBtn.setTag(String.valueOf(i));
					mBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mPw.dismiss();
							int index = Integer.parseInt(v.getTag().toString());
							if (ctx instanceof Explorer) {
								((Explorer) ctx).sendMessage(SacBrowser.APP_CALL_JSCRIPT, "window.showBottomMenu__(" + index + ")");
							}
							if (ctx instanceof WebPageActivity)
								((WebPageActivity) ctx).sendMessage(Webs.JSCRIPT_CALL, "window.showBottomMenu__(" + index + ")");
						}
					});
					mLayout.addView(mBtn);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		this.mPw = new PopupWindow(mLayout);
		this.mPw.setBackgroundDrawable(new BitmapDrawable());
		this.mPw.setFocusable(true);
		this.mPw.setTouchable(true);
		this.mPw.setOutsideTouchable(true);
		this.mPw.setWidth(-1); // 设置宽
		this.mPw.setHeight(-2); // 设置高
		this.mPw.update(); // 更新
		// Anchored to the window's decor view and pinned to the bottom edge.
		this.mPw.showAtLocation(getParentView(), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * 显示菜单，右上角
	 * 
	 * @param opts
	 */
	public void showTopRightMenu(String opts) {
		JSONArray mItems;

		try {
			mItems = new JSONArray(opts);
		} catch (Exception e) {
			e.printStackTrace();
			Logs.e(opts);
			AdmsApp.mApp.Alert("解释参数失败！");
			return;
		}

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mLayout = (LinearLayout) inflater.inflate(R.layout.right_menu_popupwindow, null);// 实例化View

		int len = mItems.length();
		for (int i = 0; i < len; i++) {
			try {
				JSONObject item = mItems.getJSONObject(i);
				String mIcon = IncUtil.JGet(item, "icon", "");
				View mSView;
				if (mIcon.equals("--")) {
					mSView = new View(this.ctx);
					mSView.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
					mSView.setBackgroundResource(R.drawable.layout_shape_line);
				} else {
					String mText = IncUtil.JGet(item, "text", "未知");
					mSView = inflater.inflate(R.layout.ui_list_item_1, null);
					mSView.setLayoutParams(new LinearLayout.LayoutParams(-1, 72));
					mSView.setTag(String.valueOf(i));

					mSView.setBackgroundResource(R.drawable.right_menu_item_selector);
					mSView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mPw.dismiss();
							int index = Integer.parseInt(v.getTag().toString());
							if (ctx instanceof Explorer)
								((Explorer) ctx).sendMessage(SacBrowser.APP_CALL_JSCRIPT, "window.showTopRightMenu__(" + index + ")");
							if (ctx instanceof WebPageActivity)
								((WebPageActivity) ctx).sendMessage(Webs.JSCRIPT_CALL, "window.showTopRightMenu__(" + index + ")");
						}
					});
					TextView mTxt = (TextView) mSView.findViewById(R.id.itemTitle); // 上方标题
					mTxt.setText(mText);
					mTxt.setTextColor(Color.BLUE);
					if (!mIcon.equals("")) {
						Bitmap bitmap = IncUtil.getBitmap(mIcon);
						if (bitmap != null) {
							((ImageView) mSView.findViewById(R.id.itemImage)).setImageBitmap(bitmap);
						}
					}
				}
				// Padding is applied to separators and items alike.
				mSView.setPadding(2, 5, 2, 5);
				mLayout.addView(mSView);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// The context must be an Activity whose layout holds bar_button_right, which serves as the
		// drop-down anchor.
		Button mBtn = (Button) ((Activity) ctx).findViewById(R.id.bar_button_right);

		mPw = new PopupWindow(ctx);
		this.mPw.setBackgroundDrawable(new BitmapDrawable());// 控制到消，（点击其他地方。。。）
		this.mPw.setFocusable(true);
		this.mPw.setTouchable(true);
		this.mPw.setOutsideTouchable(true);
		// Fixed width of 400 pixels; height wraps the list.
		mPw.setWidth(400);
		mPw.setHeight(-2);
		mPw.setContentView(mLayout);
		this.mPw.update(); // 更新
		this.mPw.showAsDropDown(mBtn);

	}
	
	/**
	 * Casts the context to Activity; used as the parent for the bottom menu.
	 */
	private View getParentView() {
		return ((Activity) ctx).getWindow().getDecorView();
	}

	private View getTargetView() {
		return ((Activity) ctx).findViewById(R.id.top);
	}


	/**
	 * Safe to call repeatedly: a null or hidden popup is just cleared.
	 */
	public void clean() {
		if (mPw != null) {
			if (mPw.isShowing()) {
				mPw.dismiss();
			}
		}
		mPw=null;
	}

}
