/*
 * Bridges calls from page JavaScript to native Android features: dialogs, storage, cookies,
 * SQLite, HTTP posts and uploads, media activities, location, printing and card readers. Most
 * methods pass a Webs message code and a string payload to the Handler given at construction.
 * Others start an activity after storing the context in AdmsApp under a fresh key sent as the
 * "call.unique" extra, or call a helper and return its value at once. Results reach the page as
 * script text of the form window.name(json), sent back through that handler or, for the ICCard
 * methods, through SacApp.appHandler's "callJS". The ICCard methods work in two steps: a public
 * entry schedules a same-named do* method by name, which builds a code/message object with
 * returnCard.
 */
package com.syrerel.gas.webkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.EditText;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.Config;
import com.syrerel.gas.FileView;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.Provider.LocalStorage;
import com.syrerel.gas.Provider.SQLiteProvider;
import com.syrerel.gas.R;
import com.syrerel.gas.comm.GoogleMapsView;
import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.lib.NetWork;
import com.syrerel.gas.lib.SacApp;
import com.syrerel.gas.lib.SacBrowser;
import com.syrerel.gas.plugins.Cookie;
import com.syrerel.gas.plugins.DocView;
import com.syrerel.gas.plugins.Http;
import com.syrerel.gas.plugins.NewPage;
import com.syrerel.gas.plugins.Numberer;
import com.syrerel.gas.plugins.Picker;
import com.syrerel.gas.plugins.Submit;
import com.syrerel.gas.plugins.barcode.Scanner;
import com.syrerel.gas.plugins.filemanager.AdmsImageFile;
import com.syrerel.gas.plugins.gprs.GPRSLocation;
import com.syrerel.gas.plugins.gprs.NWLocation;
import com.syrerel.gas.plugins.video.Recorder;
import com.syrerel.gas.plugins.video.Stt;
import com.syrerel.gas.plugins.video.Video;
import com.syrerel.sdk.AdmsLog;
import com.android.print.Printer;
import com.lorvitro.utils.CPUCardUtils;
import com.lorvitro.utils.CardUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class WebJavaScript {
	/**
	 * Both context fields get the same object in the constructor; mCtx is used for intents,
	 * dialogs and casts, while context is only the target of the "callJS" calls in the ICCard
	 * methods.
	 */
	private Context mCtx = null;
	private Context context = null;
	private Handler mHandler = null;

	/**
	 * These states become the "code" value of the JSON that ajaxBack hands to the page: 0 for
	 * progress info, 1 for success, -1 for failure.
	 */
	private final int HTTP_INFO = 0;
	private final int HTTP_OK = 1;
	private final int HTTP_ERROR = -1;

	/**
	 * Several methods cast the context: showModeDialog needs a NewPage, xzImage a WebPageActivity,
	 * and closeWindow an Activity, so those calls throw ClassCastException for any other context.
	 */
	public WebJavaScript(Context context, Handler handler) {
		mCtx = context;
		this.context = context;
		mHandler = handler;
	}

	/**
	 * The single route to the page's handler: IncUtil.Message wraps the code and text, so every
	 * call here that uses a Webs constant depends on that handler recognising the code.
	 */
	private void sendMessage(int code, String args) {
		mHandler.sendMessage(IncUtil.Message(code, args));
	}

	public void admsVideo(String option) {
		// The context is stored under a fresh key that goes out as the "call.unique" extra; the
		// catch block removes it so a failed launch leaves no entry behind.
		String callUnique = IncUtil.getUnique();
		AdmsApp.mApp.setObject(callUnique, this.mCtx);
		JSONObject mR = null;
		// The error object is built before parsing, so any failure below (bad JSON, a missing
		// "type", a failed launch) reports code "-1" to AdmsVideoCallBack__.
		JSONObject mE = new JSONObject();
		try {
			mE.put("code", "-1");
			mE.put("message", "读取参数失败");
			mR = new JSONObject(option);
			Intent i = new Intent();
			// A type of 2 opens Recorder; any other integer opens Video. The whole option object
			// is passed on as JSON text.
			if (mR.getInt("type") == 2) {
				i.setClass(this.mCtx, Recorder.class);
			} else {
				i.setClass(this.mCtx, Video.class);
			}
			i.putExtra("admsVideo.option", mR.toString());
			i.putExtra("call.unique", callUnique);
			mCtx.startActivity(i);
		} catch (Exception e) {
			Logs.d(option);
			e.printStackTrace();
			AdmsApp.mApp.removeObject(callUnique);
			sendMessage(Webs.JSCRIPT_CALL, "window.AdmsVideoCallBack__(" + mE.toString() + ")");
		}
	}

	public void playAudio(String autioName) {
		sendMessage(1008, autioName);
	}

	public void admsScan() {
		// No failure callback here, unlike admsVideo: if the launch throws, the context stays
		// stored under the key.
		String unique = IncUtil.getUnique();
		AdmsApp.mApp.setObject(unique, this.mCtx);
		Intent i = new Intent(this.mCtx, Scanner.class);
		i.putExtra("call.unique", unique);
		mCtx.startActivity(i);
	}

	public void location(int type) {
		// A type of 3 uses NWLocation; every other value goes to GPRSLocation along with the type
		// itself.
		if (type == 3) {
			NWLocation.getLocation(this.mCtx);
		} else {
			GPRSLocation.getLoction(this.mCtx, type);
		}
	}

	public void mapView(String opts) {
		JSONObject mJ;
		try {
			// Both "x" and "y" must be present as strings; if either is missing the exception is
			// only printed and no map opens.
			mJ = new JSONObject(opts);
			Intent i = new Intent(this.mCtx, GoogleMapsView.class);
			i.putExtra("X", mJ.getString("x"));
			i.putExtra("Y", mJ.getString("y"));
			mCtx.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getNetWorkInfo(boolean needbar, final String callback) {
		long curNetWorkTime = new Date().getTime();
		// Elapsed time is counted in whole five-minute periods; for example, 12 minutes since the
		// last test gives 720000 / 300000 = 2.
		long spac = (curNetWorkTime - AdmsApp.net_timer_laster) / (1000 * 60 * 5);
		// The cached JSON is reused only if a test has run before and the period count is below
		// spaceTime. After a connected test spaceTime is 5, so results less than 25 minutes old
		// are reused. After a failed test it is 0, so the next call always tests again.
		if (AdmsApp.net_timer_laster > 0 && spac < AdmsApp.spaceTime) {
			sendMessage(Webs.JSCRIPT_CALL, "window." + callback + "(" + AdmsApp.newworkinfo + ")");
		} else {
			if (needbar) {
				sendMessage(Webs.SHOW_PROGRESS, "测试服务连接...");
			}
			// The test reports back through this listener; the progress bar opened above is closed
			// inside it, on every outcome.
			new NetWork(this.mCtx).testAddressForJavaScript(new NetWork.NetWorkListener() {
				public void Action(int code) {
					// The timestamp and spaceTime are static, so all instances of this class share
					// one cache window.
					AdmsApp.net_timer_laster = new Date().getTime();
					if (code == NetWork.CONNECTED) {
						AdmsApp.spaceTime = 5;
					} else {
						AdmsApp.spaceTime = 0;
					}
					sendMessage(Webs.CLOSE_PROGRESS, "");
					JSONObject mR = new JSONObject();
					try {
						// If the network info is not valid JSON, mR stays the empty object from
						// above, and "{}" is cached and returned.
						mR = new JSONObject(new NetWork(WebJavaScript.this.mCtx).getNetWorkInfo());
						if (code == NetWork.ERROR) {
							mR.put("code", "0");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The cache is refreshed before the callback runs, so the next call inside the
					// window gets this same text.
					AdmsApp.newworkinfo = mR.toString();
					sendMessage(Webs.JSCRIPT_CALL, "window." + callback + "(" + mR.toString() + ");");
				}
			});
		}
	}

	public void delFile(String path) {
		this.sendMessage(Webs.FILE_DEL, path);
	}

	public void fileDownload(String jsonOpts) {
		this.sendMessage(Webs.FILE_DOWNLOAD, jsonOpts);
	}

	public String getCacheData() {
		return "未支持的API";
	}

	public void openUrl(String _url) {
		this.sendMessage(Webs.OPEN_PAGE, _url);
	}

	public String getHost() {
		return AdmsApp.getHost();
	}

	public void back() {
		this.sendMessage(Webs.GOBACK, "");
	}

	public void home() {
	}

	public void login() {
	}

	/**
	 * 打开系统级的网页
	 */
	public void openWebPage(String url) {
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		mCtx.startActivity(it);
	}

	public void miaPost(String url, final String sendData, final String callback) {
		Http.HttpInterface mFace = new Http.HttpInterface() {
			public void mInfos(String message) {
				ajaxBack(callback, HTTP_INFO, message);
			}

			public void mError(String message) {
				ajaxBack(callback, HTTP_ERROR, message);
			}

			public void mBack(String message) {
				ajaxBack(callback, HTTP_OK, message);
			}

			public void mWrite(OutputStream os) {
				try {
					// The body is written only when it is not blank after trimming, and it is
					// encoded as UTF-8. Encoding and I/O errors are printed, not reported to the
					// page.
					if (!sendData.trim().equals("")) {
						os.write(sendData.getBytes("UTF-8"));
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		// The URL gets the system parameters added, and the third argument is the password for the
		// app's own host or null for any other host, as appPassword decides.
		Http.getContent(this.appSysParam(url), mFace, this.appPassword(url));
	}

	public void miaMulti(String opts) {
		JSONObject mP;
		String mUrl = "";
		String mBack = "";
		String other = "";
		String data = "";
		String file = "";
		try {
			// Each field keeps its "" default until it is read, so a parse failure still runs the
			// upload with whatever was read before the error; an empty url becomes the host URL
			// plus the added parameters.
			mP = new JSONObject(opts);
			mUrl = IncUtil.JGet(mP, "url", "");
			mBack = IncUtil.JGet(mP, "back", "");
			JSONObject mMulit = mP.getJSONObject("mulit");
			other = IncUtil.JGet(mMulit, "other", "");
			data = IncUtil.JGet(mMulit, "data", "");
			file = IncUtil.JGet(mMulit, "file", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Submit.upLoads(mCtx, this.appSysParam(mUrl), this.appPassword(mUrl), other, data, file, mBack);
	}

	private String appSysParam(String targetUrl) {
		// A URL without a scheme is treated as a path on the app host. For example, with host H,
		// "/svc/q" becomes H + "/svc/q?1=1&_userid=U&_admsType=android", where U comes from
		// getSys.
		String url = Uri.parse(targetUrl.trim()).getScheme() == null ? this.getHost() + targetUrl : targetUrl;
		// "?1=1" opens a query string, so the parameters below can always be appended with "&".
		if (url.indexOf("?") == -1) {
			url += "?1=1";
		}
		// Each parameter is added only if the same "&name=" text is not already in the URL, so a
		// caller can supply its own value.
		if (url.indexOf("&_userid=") == -1) {
			url += "&_userid=" + getSys("_userid", "");
		}
		if (url.indexOf("&_admsType=") == -1) {
			url += "&_admsType=" + getSys("_os", "");
		}
		return url;
	}

	/** 本应用服务器的密码, 放在请求头里(不进地址); 其它服务器为 null */
	private String appPassword(String targetUrl) {
		return isHostUrl(targetUrl.trim()) ? getSys("_password", "") : null;
	}

	private boolean isHostUrl(String url) {
		Uri target = Uri.parse(url);
		if (target.getScheme() == null) {
			return true;
		}
		Uri host = Uri.parse(IncUtil.NULL(AdmsApp.getHost(), ""));
		// String.valueOf turns a missing host scheme into "null", so a configured host without a
		// scheme matches no absolute URL.
		return target.getScheme().equalsIgnoreCase(String.valueOf(host.getScheme()))
				&& target.getHost() != null && target.getHost().equalsIgnoreCase(host.getHost())
				&& target.getPort() == host.getPort();
	}

	/**
	 * Synchronized because the Http callbacks may arrive on more than one thread for the same
	 * instance; each call builds its own object and sends one script.
	 */
	private synchronized void ajaxBack(String callback, int state, String message) {
		JSONObject mR = new JSONObject();
		try {
			if (state == HTTP_OK) {
				// On success, a JSON reply is passed through and gets code 1 only if it has none
				// of its own; any other text is wrapped. For example, "abc" becomes
				// {"code":1,"message":"","dataset":"abc"}.
				if (IncUtil.isJson(message)) {
					mR = new JSONObject(message);
					if (!mR.has("code")) {
						mR.put("code", state);
					}
				} else {
					IncUtil.JPut(mR, "code", state);
					IncUtil.JPut(mR, "message", "");
					IncUtil.JPut(mR, "dataset", message);
				}
			} else if (state == HTTP_INFO) {
				// Info replies carry no dataset field; error replies get an empty one.
				IncUtil.JPut(mR, "code", state);
				IncUtil.JPut(mR, "message", message);
			} else {
				IncUtil.JPut(mR, "code", state);
				IncUtil.JPut(mR, "message", message);
				IncUtil.JPut(mR, "dataset", "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The callback name is inserted into the script as given, so it must name a global
		// function on the page.
		this.sendMessage(Webs.JSCRIPT_CALL, "window." + callback + "(" + mR.toString() + ")");
	}

	/**
	 * 显示附件
	 */
	public void AdmsAttach(String mUrl, String pix) {
		String s = null;
		// The prefix check ignores case; anything that is not http or https, including other
		// schemes, is treated as a path and gets the host prepended.
		if (mUrl.toLowerCase().startsWith("http://") || mUrl.toLowerCase().startsWith("https://")) {
			s = mUrl;
		} else {
			s = this.getHost() + mUrl;
		}
		FileView.instance(mCtx, s, pix);
	}

	/**
	 * 选取日期
	 */
	public void getDate(String mask, String callback) {
		// Posting the Picker to the handler runs it on the handler's thread, not on the JavaScript
		// bridge thread that called this method.
		mHandler.post(new Picker(mCtx, mask, callback));
	}

	/**
	 * Some keys are answered from live app state rather than Config. defaultValue is used only in
	 * the final Config branch, so the fixed keys ignore it.
	 */
	public String getSys(String key, String defaultValue) {
		String value;
		if (key.equals("_userid")) {
			value = AdmsApp.mApp.getUserId_2();
		} else if (key.equals("_password")) {
			value = AdmsApp.mApp.getPassword();
		} else if (key.equals("_logined")) {
			value = Boolean.toString(AdmsApp.logined);
		} else if (key.equals("_os")) {
			value = "android";
		} else if (key.equals("_host")) {
			value = AdmsApp.getHost();
		} else if (key.equals("_imei")) {
			value = SacApp.getIMEI(mCtx);
		} else if (key.equals("_crflag")) {
			value = "";
		} else if (key.equals("_loginparam")) {
			// Returns only the "other" member of the stored login parameters as JSON text; a
			// missing member or unreadable JSON gives "{}".
			try {
				JSONObject param = new JSONObject(Config.getString("loginparam", "{}"));
				if (param.has("other")) {
					value = param.getJSONObject("other").toString();
				} else {
					value = "{}";
				}
			} catch (Exception e) {
				e.printStackTrace();
				value = "{}";
			}
		} else {
			value = Config.getString(key, defaultValue);
		}
		return value;
	}

	/**
	 * 文件管理器
	 */
	public void openFileDialog(String callBack) {
		this.sendMessage(Webs.FILE_DIALOG, callBack);
	}

	public void Submit(String mUrl, String extContent, String elContent, String filePath, String function) {
		String mHostUrl = mUrl;
		// A null or blank URL falls back to the fixed upload path on the app host.
		if (mUrl == null || mHostUrl.trim().equals("")) {
			mHostUrl = "/moa/bin/upform.jsp";
		}
		// Unlike miaMulti, no system parameters are added here and the password argument is always
		// null.
		if (!mHostUrl.toLowerCase().startsWith("http://") && !mHostUrl.toLowerCase().startsWith("https://")) {
			mHostUrl = this.getHost() + mHostUrl;
		}
		Submit.upLoads(mCtx, mHostUrl, null, extContent, elContent, filePath, function);
	}

	public void addLeftButton(String title) {
	}

	public void delLeftButton() {
	}

	public void addRightButton(String title) {
		sendMessage(Webs.ADD_BUTTON_RIGHT, title);
	}

	public void delRightButton() {
		sendMessage(Webs.DEL_BUTTON_RIGHT, "");
	}

	public void setTitle(String title) {
		sendMessage(Webs.RECEIVED_TITLE, title);
	}

	public void setTopBar(String trueOrfalse) {
	}

	public void setToolBar(String trueOrfalse) {
	}

	public void dialog(String jsonOpts) {
		sendMessage(Webs.SHOW_DIALOG, jsonOpts);
	}

	public void showProgress(String message) {
		sendMessage(Webs.SHOW_PROGRESS, message);
	}

	public void closeProgress() {
		sendMessage(Webs.CLOSE_PROGRESS, "");
	}

	public void numberor(String jsonOpt) {
		JSONObject mP;
		try {
			mP = new JSONObject(jsonOpt);
			// Only type 1 (call) and type 2 (message) do anything; "text" is read only for type 2,
			// so a call does not need it. The callback name numberor__ is fixed.
			int type = mP.getInt("type");
			String number = mP.getString("number");
			String bodyText = type == 2 ? mP.getString("text") : "";
			String callback = "numberor__";
			if (type == 1) {
				Numberer.instance(mCtx).Tel(number, callback);
			}
			if (type == 2) {
				Numberer.instance(mCtx).Sms(number, bodyText, callback);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getItem(String id) {
		// A missing item comes back to the page as "" rather than null.
		return IncUtil.NULL(new LocalStorage(mCtx).getItem(id), "");
	}

	public long setItem(String id, String data) {
		return new LocalStorage(mCtx).setItem(id, data);
	}

	public long removeItem(String id) {
		return new LocalStorage(mCtx).removeItem(id);
	}

	public void removeAll() {
		new LocalStorage(mCtx).removeAll();
	}

	public String getCookie(String key) {
		return new Cookie(mCtx).getCookie(key);
	}

	public void setCookie(String key, String value) {
		new Cookie(mCtx).setCookie(key, value);
	}

	public void delCookie(String key) {
		new Cookie(mCtx).delCookie(key);
	}

	public String getTmpCookie(String key) {
		return Cookie.getTempCookie(key);
	}

	public void setTmpCookie(String key, String value) {
		Cookie.setTempCookie(key, value);
	}

	public void delTmpCookie(String key) {
		Cookie.delTempCookie(key);
	}

	public void SQLiteExecute(String option) {
		SQLiteProvider.get(mCtx).execute(option);
	}

	public void SQLiteBatch(String option) {
		SQLiteProvider.get(mCtx).executeBatch(option);
	}

	public void SQLiteQuery(String option) {
		SQLiteProvider.get(mCtx).executeQuery(option);
	}

	public void SQLiteClose(String dbName) {
		SQLiteProvider.get(mCtx).close(dbName);
	}

	public void openRecognizer() {
		// Follows the same launch pattern as admsScan, except that the script callback name
		// cbRecognizer__ is fixed and passed as an extra.
		String unique = IncUtil.getUnique();
		AdmsApp.mApp.setObject(unique, this.mCtx);
		Intent intent = new Intent(this.mCtx, Stt.class);
		intent.putExtra("callback", "cbRecognizer__");
		intent.putExtra("call.unique", unique);
		mCtx.startActivity(intent);
	}

	public void getMessage() {

	}

	public void setMessage(String id, String flag) {
	}

	public void delMessage(String id) {

	}

	public void attach(String url, String fileExt) {
		String s = null;
		if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
			s = url;
		} else {
			s = this.getHost() + url;
		}
		FileView.instance(mCtx, s, fileExt);
	}

	public void showTopRightMenu(String opts) {
		this.sendMessage(Webs.SHOW_TOP_RIGHT_MENU, opts);
	}

	public void showTopDownMenu(String opts) {
		this.sendMessage(Webs.SHOW_TOP_MENU, opts);
	}

	public void showBottomMenu(String opts) {
		this.sendMessage(Webs.SHOW_BOTTOM_MENU, opts);
	}

	public void docView(String opts) {
		String unique = IncUtil.getUnique();
		AdmsApp.mApp.setObject(unique, this.mCtx);
		Intent intent = new Intent(this.mCtx, DocView.class);
		intent.putExtra("opts", opts);
		intent.putExtra("call.unique", unique);
		mCtx.startActivity(intent);
	}

	public void showModeDialog(String opts) {
		String callUnique = IncUtil.getUnique();
		AdmsApp.mApp.setObject(callUnique, this.mCtx);
		Intent intent = new Intent(this.mCtx, NewPage.class);
		intent.putExtra("opts", opts);
		// Requires mCtx to be a NewPage: its current page URL goes along as "root", and
		// AdmsApp.startActivity is given that NewPage.
		intent.putExtra("root", ((NewPage) this.mCtx).mPage.getUrl());
		intent.putExtra("call.unique", callUnique);
		AdmsApp.startActivity((NewPage) mCtx, intent);
	}

	public void setReturnValue(String returnValue) {
		// Stored in a static field, so the value outlives this page and is shared by all pages.
		AdmsApp.cacheJavaScriptData = returnValue;
	}

	public void closeWindow() {
		// mCtx must be an Activity; AdmsApp.exitActivity decides how it is closed.
		AdmsApp.exitActivity((Activity) mCtx);
	}

	public void showConfirm(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
		builder.setTitle(R.string.systitle);
		builder.setIcon(R.drawable.icon);
		builder.setMessage(message);
		// OK reports true and the neutral button reports false. These buttons are the only way to
		// close the dialog, because it cannot be cancelled and its key listener consumes every
		// key.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String jsScript = "window.showConfirm__(true)";
				sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
			}
		});
		builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String jsScript = "window.showConfirm__(false)";
				sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
			}
		});
		// Returning true for every key, including Back, stops key presses from dismissing the
		// dialog.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	public void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
		builder.setTitle(R.string.systitle);
		builder.setIcon(R.drawable.icon);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String jsScript = "window.showAlert__(true)";
				sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	public void showPrompt(String title, String message, String defaultValue) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(R.drawable.icon);
		// A single-line field filled with defaultValue; its text is read only when OK is pressed.
		final EditText et = new EditText(mCtx);
		et.setSingleLine();
		et.setText(defaultValue);
		builder.setView(et);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				JSONObject mR = new JSONObject();
				try {
					// Passing the text through JSONObject escapes quotes and backslashes, so typed
					// input cannot break the script; Cancel sends an empty result in the same
					// shape.
					mR.put("result", et.getText().toString());
					String jsScript = "window.showPrompt__(" + mR.toString() + ")";
					sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				JSONObject mR = new JSONObject();
				try {
					mR.put("result", "");
					String jsScript = "window.showPrompt__(" + mR.toString() + ")";
					sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only Back is consumed here, so other keys still reach the text field while the
				// dialog stays open.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				} else {
					return false;
				}
			}
		});
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	public void showGallery(String opt) {
		this.sendMessage(Webs.SHOW_GALLERY, opt);
	}

	/**
	 * 选择文件
	 */
	public void xzImage() {
		// mCtx must be a WebPageActivity; it is stored in a shared field on SacApp.mApp before the
		// picker activity starts.
		SacApp.mApp.webx = (WebPageActivity) mCtx;
		Intent intent = new Intent();
		intent.setClass(mCtx, AdmsImageFile.class);
		mCtx.startActivity(intent);
	}

	/**
	 * 外置设备插件模块
	 */
	public void ExtPluginRead(String opt) {
		this.sendMessage(Webs.PLUGIN_READ, opt);
	}

	public void ExtPluginWrite(String opt) {
		this.sendMessage(Webs.PLUGIN_WRITE, opt);
	}

	public void ExtPluginInit(String opt) {
		this.sendMessage(Webs.PLUGIN_INIT, opt);
	}

    public void callUnionpay(String opt){
        this.sendMessage(Webs.CALL_UNIONPAY_APK, opt);
    }

	/**
	 * 外置WQ插件模块
	 */
	public void ExtPluginWQRead(String opt) {
		this.sendMessage(Webs.PLUGIN_WQ_READ, opt);
	}

	public void ExtPluginWQWrite(String opt) {
		this.sendMessage(Webs.PLUGIN_WQ_WRITE, opt);
	}

	public void ExtPluginWQInit(String opt) {
		this.sendMessage(Webs.PLUGIN_WQ_INIT, opt);
	}

	public void ExtPluginWQStartPower(String opt) {
		this.sendMessage(Webs.PLUGIN_WQ_STARTPOWER, opt);
	}

	public void ExtPluginWQisWQ(String opt) {
		this.sendMessage(Webs.PLUGIN_WQ_CHECK_CARD, opt);
	}

	/**
	 * 打印模块
	 */
	public int ExtPluginPC_Print(String content) {
		int iResult;
		try {
			// Any exception shows its message through AdmsApp.mApp.Alert and returns -1000 to the
			// page instead of the printer's own result code.
			iResult = Printer.print(content);
		} catch (Exception ee) {
			AdmsApp.mApp.Alert(ee.getMessage());
			iResult = -1000;
			ee.printStackTrace();
		}
		return iResult;
	}

	public int ExtPluginPC_Open() {
		int iResult;
		try {
			iResult = Printer.open();
		} catch (Exception ee) {
			AdmsApp.mApp.Alert(ee.getMessage());
			iResult = -1000;
		}
		return iResult;
	}

	public int ExtPluginPC_Close() {
		int iResult;
		try {
			iResult = Printer.close();
		} catch (Exception ee) {
			AdmsApp.mApp.Alert(ee.getMessage());
			iResult = -1000;
		}
		return iResult;
	}

	/**
	 * 外置Service扩展
	 */
	public void serviceStart(String opt) {
		this.sendMessage(Webs.SERVICE_START, opt);
	}

	public void serviceState(String opt) {
		this.sendMessage(Webs.SERVICE_STATE, opt);
	}

	public void serviceSend(String opt) {
		this.sendMessage(Webs.SERVICE_SEND, opt);
	}

	public void serviceExit(String opt) {
		this.sendMessage(Webs.SERVICE_EXIT, opt);
	}

	/**
	 * 明华科技读写器：读卡
	 */
	public void ICCardReadMH(String strJson) {
		// Only schedules the work: the method is named by string, so renaming doICCardReadMH, or
		// any other do* method called this way, breaks the call silently at compile time.
		SacApp.appHandler.callMethod(this, "doICCardReadMH", strJson);
	}

	public void doICCardReadMH(Object strJson) {
		AdmsLog.e("doICCardReadMH");
		// Every path below replaces this default; in the catch, the message is the exception's
		// own, which may be null.
		JSONObject ret = this.returnCard(-1, "读卡出错");
		try {
			JSONObject json = new JSONObject(strJson.toString());
			int vender = json.getInt("vender");
			int cardType = json.getInt("cardtype");
			String msg = SacApp.mApp.businessCard.readCard(vender, cardType);
			// A null or empty reply from readCard is turned into an exception, so the page gets
			// code -1 instead of an empty success.
			if (msg == null || msg.length() < 1) {
				throw new Exception("调用明华读卡api返回错误");
			}
			ret = this.returnCard(1, msg);
		} catch (Exception e) {
			ret = this.returnCard(-1, e.getMessage());
		}
		// The result is first assigned to a global variable and then passed to the page's handler
		// function; each ICCard method uses its own pair of names in this pattern.
		String js = "var ICCardReadMHData__ = " + ret.toString() + "; window.ICCardReadMH__(ICCardReadMHData__);";
		// The script goes through SacApp.appHandler to the context's "callJS" method, with 100 as
		// an extra argument.
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
		AdmsLog.e(js);
	}

	/**
	 * 明华科技读写器：写卡
	 */
	public void ICCardWriteMH(String strJson) {
		SacApp.appHandler.callMethod(this, "doICCardWriteMH", strJson);
	}

	public void doICCardWriteMH(Object strJson) {
		AdmsLog.e("doICCardWriteMH");
		JSONObject ret = this.returnCard(-1, "写卡出错");
		try {
			JSONObject json = new JSONObject(strJson.toString());
			int vender = json.getInt("vender");
			int cardType = json.getInt("cardtype");
			String data = json.getString("data"); // 写入卡的数据
			int result = SacApp.mApp.businessCard.writeCard(vender, cardType, data);
			// A non-zero return counts as failure, and that number goes into the message for the
			// page.
			if (result != 0) {
				throw new Exception("调用明华写卡api失败，返回码:" + result);
			}
			ret = this.returnCard(1, "");
		} catch (Exception e) {
			ret = this.returnCard(-1, e.getMessage());
		}
		String js = "var ICCardWriteMHData__ = " + ret.toString() + "; window.ICCardWriteMH__(ICCardWriteMHData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}

	/**
	 * 明华科技读写器：复位
	 */
	public void ICCardInitMH(String strJson) {
		SacApp.appHandler.callMethod(this, "doICCardInitMH", strJson);
	}

	public void doICCardInitMH(Object strJson) {
		AdmsLog.e("doICCardInitMH");
		JSONObject ret = this.returnCard(-1, "复位出错");
		try {
			JSONObject json = new JSONObject(strJson.toString());
			int vender = json.getInt("vender");
			int cardType = json.getInt("cardtype");
			// 复位卡
			int result = SacApp.mApp.businessCard.resetCard(vender, cardType);
			// Reset and power-on follow the same rule as the write call: only 0 counts as success.
			if (result != 0) {
				throw new Exception("调用明华复位api失败，返回码:" + result);
			}
			ret = this.returnCard(1, "");
		} catch (Exception e) {
			ret = this.returnCard(-1, e.getMessage());
		}
		String js = "var ICCardInitMHData__ = " + ret.toString() + "; window.ICCardInitMH__(ICCardInitMHData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}

	/**
	 * 明华科技读写器：上电
	 */
	public void ICCardStartPowerMH(String strJson) {
		SacApp.appHandler.callMethod(this, "doICCardStartPowerMH", strJson);
	}

	public void doICCardStartPowerMH(Object strJson) {
		AdmsLog.e("doICCardStartPowerMH");
		JSONObject ret = this.returnCard(-1, "上电出错");
		try {
			JSONObject json = new JSONObject(strJson.toString());
			int vender = json.getInt("vender");
			int cardType = json.getInt("cardtype");
			// 上电
			int result = SacApp.mApp.businessCard.startPowerWithVender(vender, cardType);
			if (result != 0) {
				throw new Exception("调用明华上电api失败，返回码:" + result);
			}
			ret = this.returnCard(1, "");
		} catch (Exception e) {
			ret = this.returnCard(-1, e.getMessage());
		}
		String js = "var ICCardStartPowerMHData__ = " + ret.toString()
				+ "; window.ICCardStartPowerMH__(ICCardStartPowerMHData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}

	/**
	 * Builds the {code, message} object that every ICCard callback receives; a failed put is
	 * ignored and the object is returned with whatever it already holds.
	 */
	public JSONObject returnCard(int code, String message) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("code", code);
			ret.put("message", message);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * 检测是否为明华读卡器
	 */
	public void ICCardCheckMHCPU() {
		SacApp.appHandler.callMethod(this, "doICCardCheckMHCPU");
	}

	public void doICCardCheckMHCPU() {
		JSONObject ret;
		AdmsLog.d("doICCardCheckMHCPU");
		ret = this.returnCard(-1, "检查是否为明华读卡器出错");
		try {
			// On success the code is 1 and the device answer is added as the boolean
			// "checkResult"; the message stays empty.
			boolean flag = SacApp.mApp.businessCard.checkDevicEvendor();
			ret = this.returnCard(1, "");
			ret.put("checkResult", flag);
		} catch (Exception e) {
			ret = this.returnCard(-1, e.getMessage());
		}
		String js = "var ICCardCheckMHCPUData__ = " + ret.toString()
				+ "; window.ICCardCheckMHCPU__(ICCardCheckMHCPUData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}

	/**
	 * 明华CPU卡读卡方案
	 */
	public void ICCardReadMHCPU() {
		SacApp.appHandler.callMethod(this, "doICCardReadMHCPU");
	}

	public void doICCardReadMHCPU() {
		JSONObject ret;
		AdmsLog.d("doICCardReadMHCPU");
		ret = this.returnCard(-1, "读卡出错");
		try {
			// The returned table becomes the "data" object, and a null table is reported as an
			// error.
			Hashtable<String, String> data = SacApp.mApp.businessCard.readZRCPUCardDelay();
			if (data != null) {
				ret = this.returnCard(1, "");
				ret.put("data", new JSONObject(data));
			} else {
				throw new Exception("读卡后返回值为空");
			}
		} catch (Exception e) {
			ret = this.returnCard(-1, e.getMessage());
		}
		String js = "var ICCardReadMHCPUData__ = " + ret.toString()
				+ "; window.ICCardReadMHCPU__(ICCardReadMHCPUData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);

	}

	/**
	 * 明华CPU初始化写卡
	 */
	public void ICCardInitWriteMHCPU(String strJson) {
		SacApp.appHandler.callMethod(this, "doICCardInitWriteMHCPU", strJson);
	}

	public void doICCardInitWriteMHCPU(Object strJson) {
		AdmsLog.d("doICCardInitWriteMHCPU");
		JSONObject ret = this.returnCard(-1, "初始化写卡出错");
		try {
			JSONObject json = new JSONObject(strJson.toString());
			int gasV = json.getInt("gasV");
			String terminalNO = json.getString("terminalNO"); // 终端号
			String info = SacApp.mApp.businessCard.buyGasInitializeGasV(gasV, terminalNO);
			// This reader needs a non-empty string, while the initialisation in
			// doICCardInitWriteWQCPU below accepts an empty one as success.
			if (info != null && !info.equals("")) {
				ret = this.returnCard(1, "");
				ret.put("data", info);
			} else {
				throw new Exception("初始化写卡返回值为空");
			}
		} catch (Exception e) {
			ret = this.returnCard(-1, e.getMessage());
		}
		String js = "var ICCardInitWriteMHCPUData__ = " + ret.toString()
				+ "; window.ICCardInitWriteMHCPU__(ICCardInitWriteMHCPUData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}

	/**
	 * 明华CPU正式写卡
	 */
	public void ICCardWriteMHCPU(String strJson) {
		SacApp.appHandler.callMethod(this, "doICCardWriteMHCPU", strJson);
	}

	public void doICCardWriteMHCPU(Object strJson) {
		AdmsLog.d("doICCardWriteMHCPU");
		JSONObject ret = this.returnCard(-1, "写卡出错");
		try {
			JSONObject json = new JSONObject(strJson.toString());
			String toWriteOrdersCPUResult = json.getString("toWriteOrdersCPUResult");
			String mackey = json.getString("mackey");
			String randomCode = json.getString("randomCode"); // 随机数
			boolean flag = SacApp.mApp.businessCard.buyGasDate(toWriteOrdersCPUResult, mackey, randomCode);
			if (flag) {
				ret = this.returnCard(1, "");
			} else {
				ret = this.returnCard(-1, "写卡返回false");
			}
		} catch (Exception e) {
			ret = this.returnCard(-1, e.getMessage());
		}
		String js = "var ICCardWriteMHCPUData__ = " + ret.toString()
				+ "; window.ICCardWriteMHCPU__(ICCardWriteMHCPUData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);

	}

	/**
	 * 检测是否为握奇读卡器
	 */
	public void ICCardCheckWQCPU() {
		SacApp.appHandler.callMethod(this, "doICCardCheckWQCPU");
	}

	public void doICCardCheckWQCPU() {
		JSONObject ret;
		AdmsLog.d("doICCardCheckWQCPU");
		ret = this.returnCard(-1, "检查是否为握奇读卡器出错");
		try {
			boolean flag = CardUtils.isWatchDevice();
			ret = this.returnCard(1, "");
			ret.put("checkResult", flag);
		} catch (Exception e) {
			ret = this.returnCard(-1, e.getMessage());
		}
		String js = "var ICCardCheckWQCPUData__ = " + ret.toString()
				+ "; window.ICCardCheckWQCPU__(ICCardCheckWQCPUData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}

	/**
	 * 握奇CPU卡读卡方案
	 */
	public void ICCardReadWQCPU() {
		SacApp.appHandler.callMethod(this, "doICCardReadWQCPU");
	}

	public void doICCardReadWQCPU() {
		JSONObject ret;
		AdmsLog.d("doICCardReadWQCPU");
		ret = this.returnCard(-1, "读卡出错");
		try {
			Hashtable<String, String> data = CPUCardUtils.ReadCPUCardInfo();
			if (data != null) {
				// The "cardNo" key is renamed to "cardno" before the data is sent, so the page
				// reads the card number under the lower-case key.
				if (data.get("cardNo") != null) {
					data.put("cardno", data.get("cardNo"));
					data.remove("cardNo");
				}
				ret = this.returnCard(1, "");
				ret.put("data", new JSONObject(data));
			} else {
				throw new Exception("读卡后返回值为空");
			}
		} catch (Exception e) {
			ret = this.returnCard(-1, e.getMessage());
		}
		String js = "var ICCardReadWQCPUData__ = " + ret.toString()
				+ "; window.ICCardReadWQCPU__(ICCardReadWQCPUData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}

	/**
	 * 握奇CPU初始化写卡
	 */
	public void ICCardInitWriteWQCPU(String strJson) {
		SacApp.appHandler.callMethod(this, "doICCardInitWriteWQCPU", strJson);
	}

	public void doICCardInitWriteWQCPU(Object strJson) {
		AdmsLog.d("doICCardInitWriteWQCPU");
		JSONObject ret = this.returnCard(-1, "初始化写卡出错");
		try {
			JSONObject json = new JSONObject(strJson.toString());
			int gasV = json.getInt("gasV");
			String terminalNO = json.getString("terminalNO");
			String info = CPUCardUtils.CPUCardReset(gasV, terminalNO);
			// Only null counts as failure here; an empty string is returned to the page as
			// successful data.
			if (info != null) {
				ret = this.returnCard(1, "");
				ret.put("data", info);
			} else {
				throw new Exception("初始化写卡返回值为空");
			}
		} catch (Exception e) {
			ret = this.returnCard(-1, e.getMessage());
		}
		String js = "var ICCardInitWriteWQCPUData__ = " + ret.toString()
				+ "; window.ICCardInitWriteWQCPU__(ICCardInitWriteWQCPUData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}

	/**
	 * 握奇CPU正式写卡
	 */
	public void ICCardWriteWQCPU(String strJson) {
		SacApp.appHandler.callMethod(this, "doICCardWriteWQCPU", strJson);
	}

	public void doICCardWriteWQCPU(Object strJson) {
		AdmsLog.d("doICCardWriteWQCPU");
		JSONObject ret = this.returnCard(-1, "写卡出错");
		try {
			JSONObject json = new JSONObject(strJson.toString());
			String toWriteOrdersCPUResult = json.getString("toWriteOrdersCPUResult");
			String mackey = json.getString("mackey");
			String randomCode = json.getString("randomCode");
			// A false from buyGas becomes code -1 with a fixed message, and exceptions pass their
			// own message, as in doICCardWriteMHCPU.
			boolean flag = CPUCardUtils.buyGas(toWriteOrdersCPUResult, mackey, randomCode);
			if (flag) {
				ret = this.returnCard(1, "");
			} else {
				ret = this.returnCard(-1, "写卡返回false");
			}
		} catch (Exception e) {
			ret = this.returnCard(-1, e.getMessage());
		}
		String js = "var ICCardWriteWQCPUData__ = " + ret.toString()
				+ "; window.ICCardWriteWQCPU__(ICCardWriteWQCPUData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}
}
