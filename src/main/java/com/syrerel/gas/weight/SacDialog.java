/*
 * Confirm-or-cancel popup built from the ui_weight_dialog layout, sized to 90% of the screen
 * width, with the app title preset. Both buttons dismiss the dialog first and then call the
 * current DialogListener, which by default only logs. The static Show and Alert helpers build an
 * instance, configure it from positional varargs and show it. The setters can still be called on
 * the returned dialog afterwards, as the progress dialogs do to rename the buttons.
 */
package com.syrerel.gas.weight;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.R;
import com.syrerel.gas.comm.Logs;

/**
 * 显示提示框
 */
public class SacDialog extends Dialog {
	private TextView mTitle = null;
	private Context mCtx = null;
	/**
	 * Replaced by setListener; this default keeps both button handlers working when no listener is
	 * given.
	 */
	private DialogListener mDialogListener = new DialogListener() {
		@Override
		public void Confirm() {
			Logs.d("Confirm");
		}

		@Override
		public void Cancel() {
			Logs.d("cancel");
		}
	};

	public SacDialog(Context context) {
		super(context, R.style.dialog);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mCtx = context;
		this.setContentView(R.layout.ui_weight_dialog);
		// For example, a SCREEN_WIDTH of 1080 gives 972 pixels; the cast drops any fraction.
		int mWidth = (int) (AdmsApp.SCREEN_WIDTH * 0.9);
		LinearLayout mLayout = (LinearLayout) findViewById(R.id.ui_weight_dialog_layout);
		mLayout.getLayoutParams().width = mWidth;
		this.setCancelable(true);

		Button mCancel = (Button) findViewById(R.id.dialog_button_cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SacDialog.this.dismiss();
				mDialogListener.Cancel();
			}
		});

		Button mOk = (Button) findViewById(R.id.dialog_button_ok);
		mOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SacDialog.this.dismiss();
				mDialogListener.Confirm();
			}
		});

		this.mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(mCtx.getResources().getString(R.string.systitle));
	}

	/**
	 * Arguments are read by position: listener, message, title, icon resource id. A null entry is
	 * skipped but later ones are still used, entries past the fourth are ignored, and a value of
	 * the wrong type throws ClassCastException.
	 */
	public static SacDialog Show(Context mCtx, Object... objs) {
		SacDialog dialog = new SacDialog(mCtx);
		int i = 0;
		Object object;
		while (i < objs.length) {
			object = objs[i];
			if (i == 0 && object != null) {
				dialog.setListener((DialogListener) object);
			} else if (i == 1 && object != null) {
				dialog.setMessage((String) object);
			} else if (i == 2 && object != null) {
				dialog.setTitle((String) object);
			} else if (i == 3 && object != null) {
				dialog.setIcon((Integer) object);
			}
			i = i + 1;
		}

		dialog.show();
		return dialog;
	}

	/**
	 * Arguments are ordered message, title, icon, listener, unlike Show. Reading stops at the
	 * first null, so a null title also drops the icon and the listener.
	 */
	public static void Alert(Context mCtx, Object... objs) {
		SacDialog dialog = new SacDialog(mCtx);
		for (int i = 0; i < objs.length; i++) {
			Object object = objs[i];
			if (i == 0 && object != null) {
				dialog.setMessage(object.toString());
			} else if (i == 1 && object != null) {
				dialog.setTitle((String) object);
			} else if (i == 2 && object != null) {
				dialog.setIcon((Integer) object);
			} else if (i == 3 && object != null) {
				dialog.setListener((DialogListener) object);
			} else {
				break;
			}
		}

		// Leaves only the cancel button, relabelled 关闭, so tapping it reports Cancel to the
		// listener, not Confirm.
		dialog.setBtnGone(true);
		dialog.setBtnName(false, "关闭");
		dialog.show();
	}

	/**
	 * Closing from code reports Confirm, unlike the cancel button, and skips the call when the
	 * listener was set to null.
	 */
	public void close() {
		this.dismiss();
		if (this.mDialogListener != null)
			this.mDialogListener.Confirm();
	}

	/** 添加标题栏内容 */
	public void setTitle(String mtitle) {
		this.mTitle.setText(mtitle);
	}

	/** 添加图标 */
	public void setIcon(int iconId) {
		ImageView mIcon = (ImageView) findViewById(R.id.icon);
		// -1 means no icon: the view is hidden instead of loading a resource.
		if (iconId == -1)
			mIcon.setVisibility(View.GONE);
		else
			mIcon.setImageResource(iconId);
	}

	public void setMessage(String mMessage) {
		TextView mMess = (TextView) this.findViewById(R.id.message);
		// Makes long messages scrollable inside the text view.
		mMess.setMovementMethod(ScrollingMovementMethod.getInstance());
		mMess.setText(mMessage);
	}

	public void hideButtonSplitLine() {
		findViewById(R.id.dialog_button_split_line).setVisibility(View.GONE);
	}

	/** 添加事件监听 */
	public void setListener(DialogListener listener) {
		this.mDialogListener = listener;
	}

	public void setNoTitle() {
		RelativeLayout mTo = (RelativeLayout) findViewById(R.id.top_layout);
		mTo.setVisibility(View.GONE);
	}

	public void setBtnName(boolean isOk, String mName) {
		// true picks the confirm button and false the cancel button; setBtnGone uses the same
		// rule.
		Button mBtn = isOk ? (Button) findViewById(R.id.dialog_button_ok)
				: (Button) findViewById(R.id.dialog_button_cancel);
		mBtn.setText(mName);
	}

	public void setBtnGone(boolean isOk) {
		Button mBtn = isOk ? (Button) findViewById(R.id.dialog_button_ok)
				: (Button) findViewById(R.id.dialog_button_cancel);
		mBtn.setVisibility(View.GONE);
	}
}
