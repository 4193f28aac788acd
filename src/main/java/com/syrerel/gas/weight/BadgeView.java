/*
 * Shows a small red rounded text badge on a target view. The constructor swaps the target out of
 * its parent for a FrameLayout that holds the target and the badge, so the target must have a
 * ViewGroup parent when the badge is built. The badge starts hidden, and show() and hide() toggle
 * it.
 */
package com.syrerel.gas.weight;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：把目标控件包进 FrameLayout，在其角上显示数字
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_RIGHT = 2;

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		int pad = dip(4);
		setPadding(pad, 0, pad, 0);
		float r = dip(8);
		// The eight radii are an x and y pair for each corner, all 8 dp.
		ShapeDrawable bg = new ShapeDrawable(new RoundRectShape(new float[] { r, r, r, r, r, r, r, r }, null, null));
		bg.getPaint().setColor(Color.RED);
		setBackgroundDrawable(bg);
		setVisibility(View.GONE);

		// 目标在原位置换成 FrameLayout（目标 + 角标）
		ViewGroup parent = (ViewGroup) target.getParent();
		// The container reuses the target's index and layout params, so it takes the target's
		// exact place.
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		container.addView(this);
		parent.addView(container, index, lp);
		setBadgePosition(POSITION_TOP_RIGHT);
	}

	/** Only POSITION_TOP_RIGHT is used: any position puts the badge at the top right. */
	public void setBadgePosition(int position) {
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private int dip(int value) {
		// Converts dp to pixels with rounding: at density 2.0, dip(4) gives 4*2+0.5 = 8.5,
		// truncated to 8.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}
