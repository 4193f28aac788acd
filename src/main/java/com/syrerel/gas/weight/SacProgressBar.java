/*
 * Progress popup with an animated icon and a caption line, sized to 80% of the screen width and
 * shown as soon as it is built. It is not cancelable. The back key opens a SacDialog whose 中断
 * button stops the animation, dismisses this dialog and calls the ProgressListener's Cancel, while
 * 等待 leaves it running. setMessage changes the caption while the popup is open.
 */
package com.syrerel.gas.weight;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.R;

/**
 * 弹窗进度带进度条
 */
public class SacProgressBar extends Dialog {
	private Context mCtx = null;
	private TextView mCaption = null;
	private AnimationDrawable anim = null;
	private ProgressListener mListener = new ProgressListener() {
		@Override
		public void Cancel() {}
	};

	public SacProgressBar(Context context) {
		super(context, R.style.dialog);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCtx = context;
		this.setCancelable(false);
		this.setContentView(R.layout.ui_weight_progress_bar);
		mCaption = (TextView) findViewById(R.id.content);
		// For example, a SCREEN_WIDTH of 720 gives 576 pixels.
		int mWidth = (int) (AdmsApp.SCREEN_WIDTH * 0.8);
		LinearLayout mLayout = (LinearLayout) findViewById(R.id.ui_weight_progress_bar_layout);
		mLayout.getLayoutParams().width = mWidth;

		ImageView mImage = (ImageView) findViewById(R.id.icon);
		anim = (AnimationDrawable) mImage.getBackground();
		// Posted to the image view so the animation starts after construction, once the view is
		// attached.
		mImage.post(new Runnable() {
			@Override
			public void run() {
				if (anim != null)
					anim.start();
			}
		});
		show();
	}

	/**
	 * Only the last argument is kept as the listener; an argument that is not a ProgressListener
	 * throws ClassCastException.
	 */
	public static SacProgressBar Show(Context context, Object... objs) {
		SacProgressBar mSacProgressBar = new SacProgressBar(context);
		if (objs.length > 0) {
			for (Object object : objs) {
				mSacProgressBar.setProgressListener((ProgressListener) object);
			}
		}

		return mSacProgressBar;
	}

	public void setProgressListener(ProgressListener listener) {
		this.mListener = listener;
	}

	public void setMessage(String text) {
		mCaption.setText(text);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean mRet = true;
		// Returning false for back does not close the dialog, because it was made non-cancelable.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirm();
			mRet = false;
		} else {
			mRet = super.onKeyDown(keyCode, event);
		}
		return mRet;
	}

	private void confirm() {
		SacDialog dialog = SacDialog.Show(mCtx, new DialogListener() {
			@Override
			public void Confirm() {
				close();
				mListener.Cancel();
			}

			@Override
			public void Cancel() {}
		}, "任务正在执行中...", "中断操作 ？");
		dialog.setBtnName(true, "中断");
		dialog.setBtnName(false, "等待");
	}

	public void close() {
		if (anim != null && anim.isRunning())
			anim.stop();
		anim = null;
		this.dismiss();
	}
}
