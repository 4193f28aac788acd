package com.syrerel.gas.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.syrerel.gas.Explorer;
import com.syrerel.gas.weight.DialogListener;
import com.syrerel.gas.weight.SacDialog;

/**
 * 主窗口页面事件：加载进度、标题、页面对话框
 */
public class WebChromeclient extends WebChromeClient {

	private Explorer mExplorer = null;

	public WebChromeclient(Explorer explorer) {
		this.mExplorer = explorer;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (newProgress < 100) {
			mExplorer.sendMessage(SacBrowser.PROGRESS, "");
		} else {
			mExplorer.sendMessage(SacBrowser.PROGRESS_CLOSE, "");
			mExplorer.sendMessage(SacBrowser.PROGRESS_BAR_CLOSE, "");
		}
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		mExplorer.sendMessage(SacBrowser.APP_SET_TITLE, title == null ? "" : title);
		super.onReceivedTitle(view, title);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		mExplorer.sendMessage(SacBrowser.PROGRESS_CLOSE, "");
		SacDialog dialog = jsDialog(message, result);
		dialog.setBtnGone(false);
		dialog.hideButtonSplitLine();
		dialog.show();
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		mExplorer.sendMessage(SacBrowser.PROGRESS_CLOSE, "");
		jsDialog(message, result).show();
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
		mExplorer.sendMessage(SacBrowser.PROGRESS_CLOSE, "");
		final EditText input = new EditText(mExplorer);
		input.setText(defaultValue);
		new AlertDialog.Builder(mExplorer)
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

	/** OK answers confirm, cancel answers cancel; the back key cannot leave it unanswered. */
	private SacDialog jsDialog(String message, final JsResult result) {
		SacDialog dialog = new SacDialog(mExplorer);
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
