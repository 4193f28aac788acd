/*
 * Connects WebView chrome events to the owning page: progress and title changes are posted as Webs
 * messages on the given Handler, and JavaScript alert, confirm and prompt are shown as native
 * dialogs. Each dialog first posts SHOW_DIALOG_BEFORE and answers its JsResult from a button,
 * because the page's script waits until it is answered.
 */
package com.syrerel.gas.webkit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.syrerel.gas.IncUtil;
import com.syrerel.gas.weight.DialogListener;
import com.syrerel.gas.weight.SacDialog;

/**
 * WebPage 的页面事件：进度、标题、页面对话框（Webs 常量）
 */
public class WKChrome extends WebChromeClient {

	private Context mCtx = null;

	private Handler mHandler = null;

	public WKChrome(Context context, Handler handler) {
		mCtx = context;
		mHandler = handler;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// Values under 100 are sent as text, for example "45"; a value of 100 becomes a
		// PROGRESS_END message with an empty payload.
		if (newProgress < 100) {
			mHandler.sendMessage(IncUtil.Message(Webs.PROGRESS_CHANGED, String.valueOf(newProgress)));
		} else {
			mHandler.sendMessage(IncUtil.Message(Webs.PROGRESS_END, ""));
		}
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		// A null title is sent as empty text.
		mHandler.sendMessage(IncUtil.Message(Webs.RECEIVED_TITLE, title == null ? "" : title));
		super.onReceivedTitle(view, title);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		beforeDialog();
		SacDialog dialog = jsDialog(message, result);
		dialog.setBtnGone(false);
		dialog.hideButtonSplitLine();
		dialog.show();
		// Returning true tells the WebView that this client shows the dialog and will answer
		// result.
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		beforeDialog();
		jsDialog(message, result).show();
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
		beforeDialog();
		// The input starts with the page's default value, and its text is returned on OK.
		final EditText input = new EditText(mCtx);
		input.setText(defaultValue);
		// The dialog cannot be cancelled, so only the two buttons close it, and each one answers
		// the prompt.
		new AlertDialog.Builder(mCtx)
				.setMessage(message)
				.setView(input)
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm(input.getText().toString());
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				})
				.show();
		return true;
	}

	/** Sent before a page dialog shows. */
	protected void beforeDialog() {
		mHandler.sendMessage(IncUtil.Message(Webs.SHOW_DIALOG_BEFORE, ""));
	}

	/** OK answers confirm, cancel answers cancel; the back key cannot leave it unanswered. */
	private SacDialog jsDialog(String message, final JsResult result) {
		SacDialog dialog = new SacDialog(mCtx);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setListener(new DialogListener() {
			public void Confirm() {
				result.confirm();
			}

			public void Cancel() {
				result.cancel();
			}
		});
		return dialog;
	}
}
