/*
 * Modal loading animation that shows itself from its constructor and is not cancelable, so it
 * cannot be dismissed by touching outside it. Pressing back instead opens a SacDialog asking
 * whether to interrupt. Confirming stops the animation, dismisses this dialog and calls the
 * ProgressListener's Cancel so the caller can abort its work.
 */
package com.syrerel.gas.weight;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RelativeLayout;

import com.syrerel.gas.R;

public class SacProgress extends Dialog {

	private Context mCtx = null;
	private AnimationDrawable anim = null;
	private Handler handler = new Handler();
	private ProgressListener mListener = new ProgressListener() {
		@Override
		public void Cancel() {}
	};

	public SacProgress(Context mCtx) {
		super(mCtx, R.style.dialog);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mCtx = mCtx;
		this.setCancelable(false);
		this.setContentView(R.layout.ui_weight_progress);
		RelativeLayout mload = (RelativeLayout) findViewById(R.id.dialog_progress_layout);
		anim = (AnimationDrawable) mload.getBackground();

		// Started through a posted runnable rather than directly, so it runs after the constructor
		// has finished and the dialog has been shown.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (anim != null)
					anim.start();
			}
		});
		show();
	}

	/**
	 * Each argument replaces the listener, so only the last one counts; with none, confirming the
	 * interrupt calls the no-op default.
	 */
	public static SacProgress Show(Context mCtx, Object... objs) {
		SacProgress dialog = new SacProgress(mCtx);
		if (objs.length > 0) {
			for (Object object : objs) {
				dialog.setProgressListener((ProgressListener) object);
			}
		}
		return dialog;
	}

	public void setProgressListener(ProgressListener listener) {
		this.mListener = listener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean mRet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirm();
			mRet = false;
		} else {
			mRet = super.onKeyDown(keyCode, event);
		}
		return mRet;
	}

	/**
	 * 判断是否退出
	 */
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
		dialog.setBtnName(true, "确认");
		dialog.setBtnName(false, "等待");
	}

	public void close() {
		if (anim != null && anim.isRunning())
			anim.stop();
		// Clearing the reference makes a second close skip the animation check and only dismiss
		// again.
		anim = null;
		this.dismiss();
	}
}
