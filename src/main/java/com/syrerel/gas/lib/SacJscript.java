/*
 * Exposes native app functions to the page in the WebView: each public method takes plain strings
 * or JSON text from script and either posts a message code to the hosting Explorer through
 * sendMessage, starts an activity, or calls a plugin directly. Results go back to the page as
 * JavaScript source, such as window.xxx__(json), sent with SacBrowser.APP_CALL_JSCRIPT, so many
 * methods return nothing and the page waits for a named global callback. Activities that answer
 * later find the calling context in AdmsApp.mApp under a unique key passed as the "call.unique"
 * extra. Shared state sits in static fields of AdmsApp and SacApp, such as the network-test cache.
 * The card-reader methods run in two steps: the public method hands work to SacApp.appHandler by
 * method name, and the do* method builds a {code, message} object with returnCard and sends a
 * script back through "callJS".
 */
package com.syrerel.gas.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.Config;
import com.syrerel.gas.Explorer;
import com.syrerel.gas.FileView;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.Provider.LocalStorage;
import com.syrerel.gas.Provider.SQLiteProvider;
import com.syrerel.gas.R;
import com.syrerel.gas.comm.GoogleMapsView;
import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.plugins.Apath;
import com.syrerel.gas.plugins.Cookie;
import com.syrerel.gas.plugins.Http;
import com.syrerel.gas.plugins.Numberer;
import com.syrerel.gas.plugins.Picker;
import com.syrerel.gas.plugins.Submit;
import com.syrerel.gas.plugins.barcode.Scanner;
import com.syrerel.gas.plugins.filemanager.AdmsImageFile;
import com.syrerel.gas.plugins.gprs.GPRSLocation;
import com.syrerel.gas.plugins.gprs.NWLocation;
import com.syrerel.gas.plugins.video.AudioPlay;
import com.syrerel.gas.plugins.video.Recorder;
import com.syrerel.gas.plugins.video.Video;
import com.syrerel.gas.webkit.Webs;
import com.syrerel.sdk.AdmsLog;
import com.android.print.Printer;
import com.lorvitro.utils.CPUCardUtils;
import com.lorvitro.utils.CardUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口类,这个类可以向javascript提供接口
 * 
 */
public class SacJscript {
	/**
	 * 当前的Explorer上下文
	 */
	private Context context = null;
	/**
	 * Same object as context, already cast, so methods can reach the browser, handler and login
	 * directly without casting each time.
	 */
	private Explorer mExplorer = null;
	/**
	 * These three values become the "code" field that ajaxBack puts into the JSON passed to the
	 * page callback: 0 for progress info, 1 for a finished response, -1 for an error.
	 */
	private final int HTTP_INFO = 0;
	private final int HTTP_OK = 1;
	private final int HTTP_ERROR = -1;

	/**
	 * 对象初始化
	 * 
	 * @param ctx
	 *            当前的Explorer
	 */
	public SacJscript(Context ctx) {
		// The context has to be an Explorer: the cast on the next line throws ClassCastException
		// for any other Context, so the object cannot be built from another activity.
		this.context = ctx;
		this.mExplorer = (Explorer) this.context;
	}

	/**
	 * 把消息交给Explorer处理
	 */
	private void sendMessage(int code, String args) {
		// Every script callback and UI request in this class goes through here, so a context that
		// is not an Explorer makes them do nothing.
		if (this.context instanceof Explorer) {
			((Explorer) this.context).sendMessage(code, args);
		}
	}

	/**
	 * Opens the recorder when option has "type" 2 and the video activity for any other type; the
	 * whole option JSON is handed on as the "admsVideo.option" extra.
	 */
	public void admsVideo(String option) {
		// The context is stored under a fresh key so the started activity can find the page that
		// asked; on failure the entry is removed again so it does not stay in AdmsApp.mApp.
		final String callUnique = IncUtil.getUnique();
		AdmsApp.mApp.setObject(callUnique, this.context);
		// The error reply is built before parsing, so a bad option string (not JSON, or no integer
		// "type") still reaches window.AdmsVideoCallBack__ with code "-1".
		JSONObject mE = new JSONObject();
		try {
			mE.put("code", "-1");
			mE.put("message", "读取参数失败");
			final JSONObject mR = new JSONObject(option);
			AdmsApp.mApp.mContext = this.context;
			Intent i = new Intent();
			if (mR.getInt("type") == 2) {
				i.setClass(context, Recorder.class);
			} else {
				i.setClass(context, Video.class);
			}
			i.putExtra("admsVideo.option", mR.toString());
			i.putExtra("call.unique", callUnique);
			this.context.startActivity(i);
		} catch (Exception e) {
			Logs.d(option);
			e.printStackTrace();
			AdmsApp.mApp.removeObject(callUnique);
			sendMessage(SacBrowser.APP_CALL_JSCRIPT,
					"window.AdmsVideoCallBack__(" + mE.toString() + ")");
		}
	}

	/**
	 * 播放录音文件
	 * 
	 * @param autioName
	 */
	public void playAudio(String autioName) {
		JSONObject mE = new JSONObject();
		try {
			String mRoot = mExplorer.browser.getWebView().getUrl();
			if (mRoot.startsWith("file://")) {
				// 本地文件，采取相对路径播放
				int split = mRoot.lastIndexOf("/");
				if (split > 1) {
					mRoot = mRoot.substring(7, (split + 1)) + autioName;
				} else {
					mRoot = Apath.getWeb() + "res/bin/" + autioName;
				}
				final String mPath = mRoot;
				File file = new File(mPath);
				// A missing file reports only a "message" field with no "code"; a found file
				// reports later, through the AudioPlay listener, with the code and message it
				// supplies.
				if (!file.isFile()) {
					mE.put("message", "文件不存在[" + mPath + "]");
					sendMessage(SacBrowser.APP_CALL_JSCRIPT,
							"window.playAudioCallBack__(" + mE.toString() + ")");
				} else {
					AudioPlay.play(context, mPath, new AudioPlay.AudioPlayListener() {
						@Override
						public void callback(String code, String message) {
							JSONObject mR = new JSONObject();
							IncUtil.JPut(mR, "code", "" + code);
							IncUtil.JPut(mR, "message", message);
							sendMessage(SacBrowser.APP_CALL_JSCRIPT,
									"window.playAudioCallBack__(" + mR.toString() + ")");
						}
					});

				}
			} else {
				mE.put("message", "未找到文件[" + autioName + "]");
				sendMessage(SacBrowser.APP_CALL_JSCRIPT,
						"window.playAudioCallBack__(" + mE.toString() + ")");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 打开码签扫描窗口
	 */
	public void admsScan() {
		// The scanner activity receives the key as "call.unique" and can look up this context in
		// AdmsApp.mApp to return its result.
		final String unique = IncUtil.getUnique();
		AdmsApp.mApp.setObject(unique, this.context);
		final Intent i = new Intent(this.context, Scanner.class);
		i.putExtra("call.unique", unique);
		this.context.startActivity(i);
	}

	/**
	 * 获取用户当前位置
	 * 
	 * @param type
	 *            定位方式,3为网络定位
	 */
	public void location(int type) {
		// Type 3 uses network location; every other value is passed on unchanged to GPRSLocation
		// as its mode.
		if (type == 3) {
			NWLocation.getLocation(this.context);
		} else {
			GPRSLocation.getLoction(this.context, type);
		}
	}

	/**
	 * 打开地圖界面
	 * 
	 * @param opts
	 */
	public void mapView(String opts) {
		// Needs string fields "x" and "y"; if either is missing or opts is not JSON the exception
		// is only printed, no map opens and the page gets no callback.
		try {
			JSONObject mJ = new JSONObject(opts);
			Intent i = new Intent(this.context, GoogleMapsView.class);
			i.putExtra("X", mJ.getString("x"));
			i.putExtra("Y", mJ.getString("y"));
			context.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取当前网络配置情况
	 * 
	 * @param needbar
	 *            是否显示进度条
	 * @param callback
	 *            回调函数
	 */
	public void getNetWorkInfo(final boolean needbar, final String callback) {
		// Network tests are rate-limited: elapsed milliseconds since the last test are counted in
		// whole 300000 ms (five minute) steps and compared with AdmsApp.spaceTime.
		long curNetWorkTime = new Date().getTime();
		long spac = (curNetWorkTime - AdmsApp.net_timer_laster) / 300000L;
		// A cached answer is used only after at least one test has run; e.g. with spaceTime 5 a
		// call 12 minutes later gives spac 720000/300000 = 2 < 5, so the stored JSON is returned
		// with no new test.
		if (AdmsApp.net_timer_laster > 0 && spac < AdmsApp.spaceTime) {
			sendMessage(SacBrowser.APP_CALL_JSCRIPT,
					"window." + callback + "(" + AdmsApp.newworkinfo + ");");
		} else {
			// The progress bar is optional, but PROGRESS_CLOSE is sent after every test either
			// way.
			if (needbar) {
				sendMessage(SacBrowser.PROGRESS, "测试服务连接...");
			}
			NetWork mNetWork = new NetWork(this.context);
			mNetWork.testAddressForJavaScript(new NetWork.NetWorkListener() {
				@Override
				public void Action(int code) {
					// A successful connection keeps results for five steps (25 minutes); after a
					// failure spaceTime 0 makes spac < 0 false for any non-negative elapsed time,
					// so the next call tests again.
					AdmsApp.net_timer_laster = new Date().getTime();
					if (code == NetWork.CONNECTED) {
						AdmsApp.spaceTime = 5L;
					} else {
						AdmsApp.spaceTime = 0;
					}

					sendMessage(SacBrowser.PROGRESS_CLOSE, "");
					JSONObject mR = new JSONObject();
					try {
						// The reply is the JSON from a new NetWork's getNetWorkInfo; on
						// NetWork.ERROR its "code" is forced to "0" so the page can tell the test
						// failed.
						mR = new JSONObject(new NetWork(SacJscript.this.context).getNetWorkInfo());
						if (code == NetWork.ERROR) {
							mR.put("code", "0");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Saved before the callback so the next call inside the cache window can
					// replay exactly this text.
					AdmsApp.newworkinfo = mR.toString();
					sendMessage(SacBrowser.APP_CALL_JSCRIPT,
							"window." + callback + "(" + mR.toString() + ");");
				}
			});
		}
	}

	/**
	 * Most of the short methods from here on only forward their argument with a SacBrowser or Webs
	 * message code; the Explorer decides what each code does.
	 */
	public void delFile(String path) {
		sendMessage(SacBrowser.PAGE_DEL_FILE, path);
	}

	public void fileDownload(String jsonOpts) {
		sendMessage(SacBrowser.FILE_DOWNLOAD, jsonOpts);
	}

	/**
	 * Returns the current value of the static SacApp.cacheJavaScriptData, shared by every
	 * SacJscript instance.
	 */
	public String getCacheData() {
		return SacApp.cacheJavaScriptData;
	}

	/**
	 * Loads the address in the same WebView through the browser, unlike openWebPage, which hands
	 * it to another app with ACTION_VIEW.
	 */
	public void openUrl(String _url) {
		this.mExplorer.browser.loadUrlPage(_url);
	}

	public String getHost() {
		return AdmsApp.getHost();
	}

	public void back() {
		sendMessage(SacBrowser.SCRIPT_GO_BACK, "");
	}

	public void home() {
		sendMessage(SacBrowser.BACK_HOME, "");
	}

	public void login() {
		this.mExplorer.login();
	}

	/**
	 * Uri.parse does not check the string, so a malformed url only fails when startActivity finds
	 * no app to open it.
	 */
	public void openWebPage(String url) {
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		this.context.startActivity(it);
	}

	/**
	 * Sends sendData as a UTF-8 body to url after appSysParam adds its query fields, and maps each
	 * Http event to a page callback state: progress to 0, failure to -1, response to 1.
	 */
	public void miaPost(final String url, final String sendData, final String callback) {
		Http.HttpInterface mFace = new Http.HttpInterface() {
			@Override
			public void mInfos(String message) {
				ajaxBack(callback, HTTP_INFO, message);
			}

			@Override
			public void mError(String message) {
				ajaxBack(callback, HTTP_ERROR, message);
			}

			@Override
			public void mBack(String message) {
				ajaxBack(callback, HTTP_OK, message);
			}

			@Override
			public void mWrite(OutputStream os) {
				// A blank or whitespace-only body writes nothing; write errors are only printed,
				// so the request goes on with whatever bytes were written.
				try {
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
		// The password argument is set only when the target is this app's own server, as decided
		// by isAppHost.
		Http.getContent(appSysParam(url), mFace, appPassword(url));
	}

	/**
	 * javascript接口miamulti方法
	 * 
	 * @param opts
	 *            json参数: url 提交地址, back 回调函数,
	 *            mulit{other 其它的json数据, data 表单数据, file 文件数组}
	 */
	public void miaMulti(String opts) {
		// All fields start empty so a parse failure part way leaves the later ones "" and the
		// upload still runs with what was read, e.g. an opts without "mulit" keeps url and back
		// but sends no data or files.
		String mUrl = "";
		String mBack = "";
		String other = "";
		String data = "";
		String file = "";
		try {
			JSONObject mP = new JSONObject(opts);
			mUrl = IncUtil.JGet(mP, "url", "");
			mBack = IncUtil.JGet(mP, "back", "");
			JSONObject mMulit = mP.getJSONObject("mulit");
			other = IncUtil.JGet(mMulit, "other", "");
			data = IncUtil.JGet(mMulit, "data", "");
			file = IncUtil.JGet(mMulit, "file", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The same URL is passed through appSysParam and appPassword, so multipart uploads get the
		// same extra query fields and password rule as miaPost.
		Submit.upLoads(context, appSysParam(mUrl), appPassword(mUrl), other, data, file, mBack);
	}

	/**
	 * 添加系统函数支持
	 * 
	 * @param targetUrl
	 * @return
	 */
	private String appSysParam(final String targetUrl) {
		String url = Uri.parse(targetUrl.trim()).getScheme() == null ? this.getHost() + targetUrl : targetUrl;
		// Decided on the caller's original URL, not the joined one, so relative paths always count
		// as the app's own server.
		boolean appHost = isAppHost(targetUrl);
		if (url.indexOf("?") == -1) {
			// The dummy "1=1" pair makes sure a query exists, so every later field can be appended
			// with "&" alone.
			url += "?1=1";
		}
		// The user id is added only for the app's own server and only when "&_userid=" is not
		// already present, so other servers never receive it.
		if (appHost && url.indexOf("&_userid=") == -1) {
			url += "&_userid=" + this.getSys("_userid", "");
		}

		// "_admsType" is added for every server; getSys("_os") always gives "android".
		if (url.indexOf("&_admsType=") == -1) {
			url += "&_admsType=" + this.getSys("_os", "");
		}
		return url;
	}

	/**
	 * 本应用服务器的密码, 放在请求头里(不进地址); 其它服务器为 null
	 */
	private String appPassword(final String targetUrl) {
		// Null for other servers tells Http.getContent to send no password; for the own server it
		// is the stored password from getSys.
		return isAppHost(targetUrl) ? this.getSys("_password", "") : null;
	}

	/**
	 * 判断地址是否指向本应用的服务器(相对地址视为本服务器)
	 */
	private boolean isAppHost(final String targetUrl) {
		if (targetUrl == null) {
			return false;
		}
		// Uri.parse keeps relative paths without scheme and host, so "/x" or "x.jsp" return true
		// here.
		Uri target = Uri.parse(targetUrl.trim());
		if (target.getScheme() == null && target.getHost() == null) {
			return true;
		}
		// With no host configured, only relative URLs count as the app's own server.
		String host = AdmsApp.getHost();
		if (host == null || host.trim().equals("")) {
			return false;
		}
		Uri home = Uri.parse(host.trim());
		return home.getHost() != null && home.getHost().equalsIgnoreCase(target.getHost())
				&& home.getScheme() != null && home.getScheme().equalsIgnoreCase(target.getScheme())
				&& home.getPort() == target.getPort();
	}

	/**
	 * javascript函数的回调执行
	 * 
	 * @param callback
	 * @param state
	 * @param message
	 */
	synchronized private void ajaxBack(final String callback, final int state, final String message) {
		// Synchronized so replies from several HTTP callbacks build and send their scripts one at
		// a time.
		JSONObject mR = new JSONObject();
		try {
			if (state == HTTP_OK) {
				// A JSON response is passed on as it is, with "code" 1 added only if it has none,
				// so a server-supplied code wins over this one.
				if (IncUtil.isJson(message)) {
					mR = new JSONObject(message);
					if (!mR.has("code")) {
						mR.put("code", state);
					}
				} else {
					// Non-JSON text is wrapped, e.g. "abc" becomes
					// {"code":1,"message":"","dataset":"abc"}.
					IncUtil.JPut(mR, "code", state);
					IncUtil.JPut(mR, "message", "");
					IncUtil.JPut(mR, "dataset", message);
				}
			} else if (state == HTTP_INFO) {
				// Progress replies carry only code 0 and the message, with no "dataset" key, which
				// lets the page tell them apart from errors.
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
		// The callback name is inserted into the script as given, so it must be a global function
		// on window.
		sendMessage(SacBrowser.APP_CALL_JSCRIPT,
				"window." + callback + "(" + mR.toString() + ");");
	}

	/**
	 * 查看流媒体附件
	 * 
	 * @param mUrl
	 *            附件地址
	 * @param pix
	 *            文件后缀名
	 */
	public void AdmsAttach(String mUrl, String pix) {
		String s = mUrl.toLowerCase().startsWith("http://") || mUrl.toLowerCase().startsWith("https://") ? mUrl : this.getHost() + mUrl;
		FileView.instance(this.context, s, pix);
	}

	/**
	 * 打开日期对话框
	 * 
	 * @param mask
	 *            日期格式
	 * @param callback
	 *            回调函数
	 */
	public void getDate(String mask, String callback) {
		// The date picker is posted to the Explorer's handler instead of being shown on the thread
		// that called from script.
		this.mExplorer.handler.post(new Picker(this.context, mask, callback));
	}

	/**
	 * A few fixed keys are computed from app state; any other key is read from Config, and
	 * defaultValue is used only in that last branch.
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
			value = SacApp.getIMEI(this.context);
		} else if (key.equals("_crflag")) {
			value = "";
		} else if (key.equals("_loginparam")) {
			// Returns only the "other" object of the stored "loginparam" JSON as text; a missing
			// "other", an unparseable value or any error gives "{}".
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
	 * 打开文件上传对话框
	 * 
	 * @param opts
	 */
	public void openFileDialog(String opts) {
		sendMessage(SacBrowser.APP_FILE_DIALOG, opts);
	}

	/**
	 * 添加一个js 表单提交方法
	 * 
	 * @param mUrl
	 * @param extContent
	 * @param elContent
	 * @param filePath
	 * @param function
	 */
	public void Submit(String mUrl, String extContent, String elContent, String filePath,
			String function) {
		String mHostUrl = mUrl;
		if (mUrl == null || mHostUrl.trim().equals("")) {
			mHostUrl = "/moa/bin/upform.jsp";
		}
		if (!mHostUrl.toLowerCase().startsWith("http://") && !mHostUrl.toLowerCase().startsWith("https://")) {
			mHostUrl = this.getHost() + mHostUrl;
		}
		// Unlike miaMulti this passes null for the password and skips appSysParam, so no user id
		// or type fields are added to the URL.
		Submit.upLoads(this.context, mHostUrl, null, extContent, elContent, filePath, function);
	}

	/**
	 * 添加左键
	 * 
	 * @param title
	 */
	public void addLeftButton(String title) {
		sendMessage(SacBrowser.SCRIPT_ADD_BUTTON_LEFT, title);
	}

	/**
	 * 删除左键
	 * 
	 */
	public void delLeftButton() {
		sendMessage(SacBrowser.SCRIPT_DEL_BUTTON_LEFT, "");
	}

	/**
	 * 添加右键
	 * 
	 */
	public void addRightButton(String title) {
		sendMessage(SacBrowser.SCRIPT_ADD_BUTTON_RIGHT, title);
	}

	/**
	 * 删除右键
	 */
	public void delRightButton() {
		sendMessage(SacBrowser.SCRIPT_DEL_BUTTON_RIGHT, "");
	}

	/**
	 * 更改标题栏
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		sendMessage(SacBrowser.APP_SET_TITLE, title);
	}

	/**
	 * 显示或者关闭BAR
	 * 
	 * @param trueOrfalse
	 */
	public void setTopBar(String trueOrfalse) {
		sendMessage(SacBrowser.APP_SET_TITLE_STYLE, trueOrfalse);
	}

	/**
	 * 显示或者关闭工具栏
	 * 
	 * @param trueOrfalse
	 */
	public void setToolBar(String trueOrfalse) {
		sendMessage(SacBrowser.APP_SET_TOOL_STYLE, trueOrfalse);
	}

	/**
	 * 显示对话框
	 * 
	 * @param jsonOpts
	 */
	public void dialog(String jsonOpts) {
		// From here to exitApp each call only forwards its text to the Explorer with a SacBrowser
		// code; no reply comes back through this class.
		sendMessage(SacBrowser.DIALOG_JS, jsonOpts);
	}

	/**
	 * 显示进度条
	 * 
	 * @param message
	 */
	public void showProgress(String message) {
		sendMessage(SacBrowser.PROGRESS_BAR_JS, message);
	}

	/**
	 * 关闭进度条
	 */
	public void closeProgress() {
		sendMessage(SacBrowser.PROGRESS_BAR_CLOSE_JS, "");
	}

	/**
	 * 退出客户端
	 */
	public void exitApp() {
		sendMessage(SacBrowser.EXITAPP, "");
	}

	/**
	 * 拨打电话(type 1)或发送短信(type 2)
	 * 
	 * @param jsonOpt
	 */
	public void numberor(String jsonOpt) {
		// Type 1 dials and type 2 sends a text message using the "text" field; any other type does
		// nothing, and the result goes to the fixed page callback "numberor__".
		try {
			JSONObject mP = new JSONObject(jsonOpt);
			int type = mP.getInt("type");
			String number = mP.getString("number");
			// "text" is read only for type 2, so call requests do not need it; a missing "number",
			// "type" or, for texts, "text" only prints the JSONException.
			String bodyText = type == 2 ? mP.getString("text") : "";
			String callback = "numberor__";
			if (type == 1) {
				Numberer.instance(this.context).Tel(number, callback);
			}
			if (type == 2) {
				Numberer.instance(this.context).Sms(number, bodyText, callback);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取一个本地存储项
	 * 
	 * @param id
	 * @return String
	 */
	public String getItem(String id) {
		// The stored value is passed through IncUtil.NULL with "" as the second argument before it
		// reaches the page.
		return IncUtil.NULL(new LocalStorage(this.context).getItem(id), "");
	}

	/**
	 * Each LocalStorage call builds a new LocalStorage over this context; the long result of
	 * setItem and removeItem comes straight from it.
	 */
	public long setItem(String id, String data) {
		return new LocalStorage(this.context).setItem(id, data);
	}

	public long removeItem(String id) {
		return new LocalStorage(this.context).removeItem(id);
	}

	public void removeAll() {
		new LocalStorage(this.context).removeAll();
	}

	/**
	 * 读取永久Cookie
	 * 
	 * @param key
	 * @return
	 */
	public String getCookie(String key) {
		// Persistent cookies need a Cookie built with the context, while the session cookies below
		// use static Cookie methods and need none.
		return new Cookie(this.context).getCookie(key);
	}

	/**
	 * 设置永久Cookie
	 * 
	 * @param key
	 * @param value
	 */
	public void setCookie(String key, String value) {
		new Cookie(this.context).setCookie(key, value);
	}

	public void delCookie(String key) {
		new Cookie(this.context).delCookie(key);
	}

	/**
	 * 读取会话Cookie
	 * 
	 * @param key
	 * @return
	 */
	public String getTmpCookie(String key) {
		return Cookie.getTempCookie(key);
	}

	/**
	 * Two-argument form passes the second argument on to Cookie.getTempCookie alongside the key.
	 */
	public String getTmpCookie(String key, String value) {
		return Cookie.getTempCookie(key, value);
	}

	/**
	 * 设置会话Cookie
	 * 
	 * @param key
	 * @param value
	 */
	public void setTmpCookie(String key, String value) {
		Cookie.setTempCookie(key, value);
	}

	public void delTmpCookie(String key) {
		Cookie.delTempCookie(key);
	}

	/**
	 * 执行一个SQL语句
	 * 
	 * @param option
	 */
	public void SQLiteExecute(String option) {
		// The option string goes to SQLiteProvider unchanged; these SQLite methods return nothing,
		// so any result has to reach the page from SQLiteProvider itself.
		SQLiteProvider.get(this.context).execute(option);
	}

	/**
	 * 批次执行SQL语句
	 * 
	 * @param option
	 */
	public void SQLiteBatch(String option) {
		SQLiteProvider.get(this.context).executeBatch(option);
	}

	/**
	 * 批次查询执行SQL语句
	 * 
	 * @param option
	 */
	public void SQLiteQuery(String option) {
		SQLiteProvider.get(this.context).executeQuery(option);
	}

	/**
	 * 关闭数据库
	 * 
	 * @param dbName
	 */
	public void SQLiteClose(String dbName) {
		SQLiteProvider.get(this.context).close(dbName);
	}

	/**
	 * 打开一个语音识别引擎
	 */
	public void openRecognizer() {
		// The recognizer does not start here: the Explorer receives the key under CALL_RECOGNIZER,
		// and the context stays registered under it so the result can be routed back.
		String callUnique = IncUtil.getUnique();
		AdmsApp.mApp.setObject(callUnique, this.context);
		sendMessage(SacBrowser.CALL_RECOGNIZER, callUnique);
	}

	/**
	 * 预留接口,未实现
	 */
	public void getMessage() {
	}

	/**
	 * 预留接口,未实现
	 * 
	 * @param id
	 * @param flag
	 */
	public void setMessage(String id, String flag) {

	}

	public void delMessage(String id) {

	}

	/**
	 * 浏览流媒体,转向手机本地化
	 * 
	 * @param url
	 * @param fileExt
	 */
	public void attach(String url, String fileExt) {
		String s = url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://") ? url : this.getHost() + url;
		FileView.instance(this.context, s, fileExt);
	}

	/**
	 * 右上角,右弹出菜单
	 * 
	 * @param opts
	 */
	public void showTopRightMenu(String opts) {
		sendMessage(SacBrowser.ADD_TOP_RIGHT_MENU, opts);
	}

	/**
	 * 用来设置上弹出菜单
	 * 
	 * @param opts
	 */
	public void showTopDownMenu(String opts) {
		sendMessage(SacBrowser.ADD_TOP_DOWN_MENU, opts);
	}

	/**
	 * 显示底部滚动菜单
	 * 
	 * @param opts
	 */
	public void showBottomMenu(String opts) {
		sendMessage(SacBrowser.SHOW_BOTTOM_MENU, opts);
	}

	/**
	 * 浏览文件
	 * 
	 * @param opts
	 */
	public void docView(String opts) {
		sendMessage(SacBrowser.DOC_VIEW, opts);
	}

	/**
	 * 模态对话框
	 * 
	 * @param opts
	 */
	public void showModeDialog(String opts) {
		// The modal dialog, gallery, plugin, payment and service calls use Webs message codes
		// rather than SacBrowser ones.
		sendMessage(Webs.SHOW_MODE_DIALOG, opts);
	}

	/**
	 * 对话框(确定 or 取消)
	 * 
	 * @param message
	 *            消息内容
	 */
	public void showConfirm(String message) {
		// The answer reaches the page as window.showConfirm__(true) for OK or
		// window.showConfirm__(false) for the neutral button, the only other way to close it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(R.string.systitle);
		builder.setIcon(R.drawable.icon);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				String jsScript = "window.showConfirm__(true)";
				sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
			}
		});
		builder.setNeutralButton(android.R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						String jsScript = "window.showConfirm__(false)";
						sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
					}
				});

		// Returning true consumes every key, including Back, so with setCancelable(false) the
		// dialog closes only through its two buttons.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
				return true;
			}
		});

		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	/**
	 * 警告对话框
	 * 
	 * @param message
	 *            消息内容
	 */
	public void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(R.string.systitle);
		builder.setIcon(R.drawable.icon);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				String jsScript = "window.showAlert__(true)";
				sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
			}
		});
		// Only the Back key is consumed here; other keys pass through to the dialog, which stays
		// open until OK.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface arg0, final int keyCode, final KeyEvent arg2) {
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

	/**
	 * 输入对话框
	 * 
	 * @param title
	 *            标题
	 * @param message
	 *            消息内容
	 * @param defaultValue
	 *            默认文本
	 */
	public void showPrompt(final String title, final String message, final String defaultValue) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(R.drawable.icon);
		// A single-line field preset with defaultValue; OK sends its text as {"result": text} to
		// window.showPrompt__, cancel sends {"result": ""}.
		final EditText et = new EditText(this.context);
		et.setSingleLine();
		et.setText(defaultValue);
		builder.setView(et);
		builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				JSONObject mR = new JSONObject();
				try {
					mR.put("result", et.getText().toString());
					String jsScript = "window.showPrompt__(" + mR.toString() + ")";
					sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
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

		// All keys are consumed, so Back cannot close the prompt and the page always receives one
		// of the two results.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface arg0, final int arg1, final KeyEvent arg2) {
				return true;
			}
		});
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	/**
	 * 关于
	 */
	public void showabout() {
		sendMessage(SacBrowser.ABOUT, "");
	}

	/**
	 * 设置
	 */
	public void showset() {
		sendMessage(SacBrowser.XTSET, "");
	}

	/**
	 * 获取系统信息
	 */
	public void getSystemInfo() {
		// The values are collected first and then sent in one JSON object to
		// window.cbGetSystemInfo__.
		String os = this.getVersion();//操作系统版本
		String phonenumber = this.getphone();//手机号
		String domain = AdmsApp.getHost();//服务器域名
		String app = "zrhsh_20150525_01";//app版本
		String res = Config.getString("webres", "-1");//资源版本
		String imei = AdmsApp.getIMEI(this.context);//设备IMEI
		JSONObject j = new JSONObject();
		try {
			j.put("os", os);
			// JSONObject.put with a null value removes the key, so when getphone returns null the
			// page gets no "phonenumber" field rather than null.
			j.put("phonenumber", phonenumber);
			j.put("domain", domain);
			j.put("app", app);
			j.put("res", res);
			j.put("imei", imei);
			String jsScript = "window.cbGetSystemInfo__(" + j.toString() + ")";
			sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsScript);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getphone() {
		// Returns whatever TelephonyManager.getLine1Number gives, which may be null when the
		// device does not know its number.
		TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}

	private String getVersion() {
		// Turns the SDK level into a version label for getSystemInfo; levels not listed come back
		// as the bare number, e.g. SDK 21 gives "21".
		int os = Build.VERSION.SDK_INT;
		String version = "";
		switch (os) {
			case 4:
				version = "1.6";
				break;
			case 5:
				version = "2.0";
				break;
			case 6:
				version = "2.0.1";
				break;
			case 7:
				version = "2.1";
				break;
			case 8:
				version = "2.2";
				break;
			case 9:
				version = "2.3";
				break;
			case 10:
				version = "2.3.4";
				break;
			case 11:
				version = "4.1";
				break;
			case 12:
				version = "4.1";
				break;
			case 13:
				version = "4.1";
				break;
			case 14:
				version = "4.1";
				break;
			case 15:
				version = "4.1";
				break;
			case 16:
				version = "4.1";
				break;
			case 97:
				version = "2.3.3";
				break;
			case 98:
				version = "3.0";
				break;
			case 99:
				version = "3.1";
				break;
			case 100:
				version = "3.2";
				break;
			default:
				version = os + "";
		}
		return version;
	}

	public void showImageFiles(String path) {
		sendMessage(SacBrowser.BDIMAGE, path);
	}

	public void showGallery(String opt) {
		sendMessage(Webs.SHOW_GALLERY, opt);
	}

	public void xzImage() {
		// The calling Explorer is stored in SacApp.mApp.mExplorer before AdmsImageFile starts.
		SacApp.mApp.mExplorer = (Explorer) this.context;
		Intent intent = new Intent();
		intent.setClass(this.context, AdmsImageFile.class);
		this.context.startActivity(intent);
	}

	public void ExtPluginRead(String opt) {
		sendMessage(Webs.PLUGIN_READ, opt);
	}

	public void ExtPluginWrite(String opt) {
		sendMessage(Webs.PLUGIN_WRITE, opt);
	}

	public void ExtPluginInit(String opt) {
		sendMessage(Webs.PLUGIN_INIT, opt);
	}

	public void callUnionpay(String opt) {
		sendMessage(Webs.CALL_UNIONPAY_APK, opt);
	}

	public void ExtPluginWQRead(String opt) {
		sendMessage(Webs.PLUGIN_WQ_READ, opt);
	}

	public void ExtPluginWQWrite(String opt) {
		sendMessage(Webs.PLUGIN_WQ_WRITE, opt);
	}

	public void ExtPluginWQInit(String opt) {
		sendMessage(Webs.PLUGIN_WQ_INIT, opt);
	}

	public void ExtPluginWQStartPower(String opt) {
		sendMessage(Webs.PLUGIN_WQ_STARTPOWER, opt);
	}

	public void ExtPluginWQisWQ(String opt) {
		sendMessage(Webs.PLUGIN_WQ_CHECK_CARD, opt);
	}

	/**
	 * The print call runs directly on the calling thread; any exception shows its message with
	 * AdmsApp.mApp.Alert and returns -1000 to the page instead of the printer's own code.
	 */
	public int ExtPluginPC_Print(String content) {
		int print;
		try {
			print = Printer.print(content);
		} catch (Exception e) {
			AdmsApp.mApp.Alert(e.getMessage());
			e.printStackTrace();
			print = -1000;
		}
		return print;
	}

	/**
	 * Opening and closing the printer follow the same rule: the Printer result is returned as is,
	 * and -1000 means an exception was caught and alerted.
	 */
	public int ExtPluginPC_Open() {
		int open;
		try {
			open = Printer.open();
		} catch (Exception e) {
			AdmsApp.mApp.Alert(e.getMessage());
			open = -1000;
		}
		return open;
	}

	public int ExtPluginPC_Close() {
		int close;
		try {
			close = Printer.close();
		} catch (Exception e) {
			AdmsApp.mApp.Alert(e.getMessage());
			close = -1000;
		}
		return close;
	}

	public void serviceStart(String opt) {
		sendMessage(Webs.SERVICE_START, opt);
	}

	public void serviceState(String opt) {
		sendMessage(Webs.SERVICE_STATE, opt);
	}

	public void serviceSend(String opt) {
		sendMessage(Webs.SERVICE_SEND, opt);
	}

	public void serviceExit(String opt) {
		sendMessage(Webs.SERVICE_EXIT, opt);
	}

	//-------------------------明华读卡部分--------------------------//
	/**
	 * 通过appHandler调用doICCardReadMH
	 */
	public void ICCardReadMH(String strJson) {
		// The card work does not run on this thread: the matching do* method is named by string
		// for SacApp.appHandler, so the string must match the method name exactly.
		SacApp.appHandler.callMethod(this, "doICCardReadMH", strJson);
	}

	/**
	 * 明华读卡
	 */
	public void doICCardReadMH(Object strJson) {
		AdmsLog.e("doICCardReadMH");
		// The reply starts as a failure so every path reports; on success "message" holds the card
		// data read, on failure the exception text.
		JSONObject ret = returnCard(-1, "读卡出错");
		try {
			JSONObject json = new JSONObject(strJson.toString());
			int vender = json.getInt("vender");
			int cardType = json.getInt("cardtype");
			String msg = SacApp.mApp.businessCard.readCard(vender,cardType);
			// A null or empty read is turned into an exception so it takes the same failure path
			// as an API error.
			if (msg != null && msg.length() >= 1) {
				ret = returnCard(1, msg);
			} else {
				throw new Exception("调用明华读卡api返回错误");
			}

		} catch (Exception e) {
			// An exception with no message gives {"code":-1} with no "message" key, because put
			// with a null value removes the key.
			ret = returnCard(-1, e.getMessage());
		}
		// The reply is first stored in a global page variable and then passed to
		// window.ICCardReadMH__, and the script goes back through SacApp.appHandler's "callJS" on
		// the context.
		String js = "var ICCardReadMHData__ = " + ret.toString()
				+ "; window.ICCardReadMH__(ICCardReadMHData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
		AdmsLog.e(js);
	}

	/**
	 * 通过appHandler调用doICCardWriteMH
	 */
	public void ICCardWriteMH(String strJson) {
		SacApp.appHandler.callMethod(this, "doICCardWriteMH", strJson);
	}

	/**
	 * 明华写卡
	 */
	public void doICCardWriteMH(Object strJson) {
		AdmsLog.e("doICCardWriteMH");
		JSONObject ret = returnCard(-1, "写卡出错");
		try {
			JSONObject json = new JSONObject(strJson.toString());
			int vender = json.getInt("vender");
			int cardType = json.getInt("cardtype");
			String data = json.getString("data");
			// Only a return of 0 counts as success; any other code is reported in the failure
			// message, e.g. 5 gives the API failure text ending in "5".
			int r = SacApp.mApp.businessCard.writeCard(vender, cardType, data);
			if (r == 0) {// 成功
				ret = returnCard(1, "");
			} else {// 失败
				throw new Exception("调用明华写卡api失败，返回码:" + r);
			}
		} catch (Exception e) {
			ret = returnCard(-1, e.getMessage());
		}
		String js = "var ICCardWriteMHData__ = " + ret.toString()
				+ "; window.ICCardWriteMH__(ICCardWriteMHData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}

	/**
	 * 通过appHandler调用doICCardInitMH
	 */
	public void ICCardInitMH(String strJson) {
		SacApp.appHandler.callMethod(this, "doICCardInitMH", strJson);
	}

	/**
	 * 明华复位
	 */
	public void doICCardInitMH(Object strJson) {
		AdmsLog.e("doICCardInitMH");
		JSONObject ret = returnCard(-1, "复位出错");
		try {
			JSONObject json = new JSONObject(strJson.toString());
			int vender = json.getInt("vender");
			int cardType = json.getInt("cardtype");
			// Reset follows the write rule: 0 means success with an empty message, anything else
			// fails with the code in the message.
			int r = SacApp.mApp.businessCard.resetCard(vender,cardType);
			if (r == 0) {// 成功
				ret = returnCard(1, "");
			} else {// 失败
				throw new Exception("调用明华复位api失败，返回码:" + r);
			}
		} catch (Exception e) {
			ret = returnCard(-1, e.getMessage());
		}
		String js = "var ICCardInitMHData__ = " + ret.toString()
				+ "; window.ICCardInitMH__(ICCardInitMHData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}

	/**
	 * 通过appHandler调用doICCardStartPowerMH
	 */
	public void ICCardStartPowerMH(String strJson) {
		SacApp.appHandler
				.callMethod(this, "doICCardStartPowerMH", strJson);
	}

	/**
	 * 明华上电
	 */
	public void doICCardStartPowerMH(Object strJson) {
		AdmsLog.e("doICCardStartPowerMH");
		JSONObject ret = returnCard(-1, "上电出错");
		try {
			JSONObject json = new JSONObject(strJson.toString());
			int vender = json.getInt("vender");
			int cardType = json.getInt("cardtype");
			// Power-up needs "vender" and "cardtype" as integers like the other MH methods; a
			// missing field fails in getInt before the reader is touched.
			int r = SacApp.mApp.businessCard.startPowerWithVender(vender, cardType);
			if (r == 0) {// 成功
				ret = returnCard(1, "");
			} else {// 失败
				throw new Exception("调用明华上电api失败，返回码:" + r);
			}
		} catch (Exception e) {
			ret = returnCard(-1, e.getMessage());
		}
		String js = "var ICCardStartPowerMHData__ = " + ret.toString()
				+ "; window.ICCardStartPowerMH__(ICCardStartPowerMHData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}

	/**
	 * 构造返回消息
	 * 
	 * @param code
	 *            -1失败 1成功
	 * @param message
	 * @return
	 */
	public JSONObject returnCard(int code, String message) {
		// Shared by all card methods to build the {code, message} reply; errors from put are
		// dropped, so a null message just leaves the key out.
		JSONObject ret = new JSONObject();
		try {
			ret.put("code", code);
			ret.put("message", message);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * 检查是否为明华读卡器
	 */
	public void ICCardCheckMHCPU() {
		SacApp.appHandler.callMethod(this, "doICCardCheckMHCPU");
	}
	public void doICCardCheckMHCPU(){
		AdmsLog.d("doICCardCheckMHCPU");
		JSONObject ret = returnCard(-1,"检查是否为明华读卡器出错");
		try{
			// The check result travels in "checkResult"; code 1 means the check ran, not that the
			// reader matched, so the page must read the flag.
			boolean flag = SacApp.mApp.businessCard.checkDevicEvendor();
			ret = returnCard(1,"");
			ret.put("checkResult", flag);
		}catch(Exception e){
			ret = returnCard(-1,e.getMessage());
		}
		String js = "var ICCardCheckMHCPUData__ = " + ret.toString()
				+ "; window.ICCardCheckMHCPU__(ICCardCheckMHCPUData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}
	
	/**
	 * CPU卡(明华)读卡
	 */
	public void ICCardReadMHCPU() {
		SacApp.appHandler.callMethod(this, "doICCardReadMHCPU");
	}

	public void doICCardReadMHCPU() {
		AdmsLog.d("doICCardReadMHCPU");
		JSONObject ret = returnCard(-1, "读卡出错");
		try {
			// The returned table becomes the "data" object; a null table is reported as a failure
			// instead of sending empty data.
			Hashtable<String, String> data = SacApp.mApp.businessCard
					.readZRCPUCardDelay();
			if (data == null) {
				throw new Exception("读卡后返回值为空");
			}
			ret = returnCard(1, "");
			ret.put("data", new JSONObject(data));
		} catch (Exception e) {
			ret = returnCard(-1, e.getMessage());
		}
		String js = "var ICCardReadMHCPUData__ = " + ret.toString()
				+ "; window.ICCardReadMHCPU__(ICCardReadMHCPUData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}

	/**
	 * CPU卡(明华)初始化写卡
	 * strJson格式
	 * gasV 气量 整数
	 * terminalNO 终端号
	 */
	public void ICCardInitWriteMHCPU(String data) {
		SacApp.appHandler.callMethod(this, "doICCardInitWriteMHCPU", data);
	}

	public void doICCardInitWriteMHCPU(Object strJson) {
		AdmsLog.d("doICCardInitWriteMHCPU");
		JSONObject ret = returnCard(-1, "初始化写卡出错");
		try {
			JSONObject json = new JSONObject(strJson.toString());
			// "gasV" must be an integer and "terminalNO" a string; a null or empty result from the
			// card layer counts as failure.
			int gasV = json.getInt("gasV");
			String terminalNO = json.getString("terminalNO");
			String info = SacApp.mApp.businessCard.buyGasInitializeGasV(
					gasV, terminalNO);
			if (info == null || info.equals("")) {
				throw new Exception("初始化写卡返回值为空");
			}
			ret = returnCard(1, "");
			ret.put("data", info);
		} catch (Exception e) {
			ret = returnCard(-1, e.getMessage());
		}
		String js = "var ICCardInitWriteMHCPUData__ = " + ret.toString()
				+ "; window.ICCardInitWriteMHCPU__(ICCardInitWriteMHCPUData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}

	/**
	 * CPU卡(明华)写卡
	 * strJson格式
	 * toWriteOrdersCPUResult
	 * mackey
	 * randomCode
	 */
	public void ICCardWriteMHCPU(String strJson) {
		SacApp.appHandler.callMethod(this, "doICCardWriteMHCPU", strJson);
	}

	public void doICCardWriteMHCPU(Object strJson) {
		AdmsLog.d("doICCardWriteMHCPU");
		JSONObject ret = returnCard(-1, "写卡出错");
		try {
			JSONObject json = new JSONObject(strJson.toString());
			String toWriteOrdersCPUResult = json
					.getString("toWriteOrdersCPUResult");
			String mackey = json.getString("mackey");
			String randomCode = json.getString("randomCode");
			// Writing needs all three strings; a false return is a failure with a fixed message,
			// while an exception carries its own text.
			boolean flag = SacApp.mApp.businessCard.buyGasDate(
					toWriteOrdersCPUResult, mackey, randomCode);
			if (flag) {
				ret = returnCard(1, "");
			} else {
				ret = returnCard(-1, "写卡返回false");
			}
		} catch (Exception e) {
			ret = returnCard(-1, e.getMessage());
		}
		String js = "var ICCardWriteMHCPUData__ = " + ret.toString()
				+ "; window.ICCardWriteMHCPU__(ICCardWriteMHCPUData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}

	/**
	 * 检查是否为握奇读卡器
	 */
	public void ICCardCheckWQCPU() {
		SacApp.appHandler.callMethod(this, "doICCardCheckWQCPU");
	}
	public void doICCardCheckWQCPU(){
		AdmsLog.d("doICCardCheckWQCPU");
		JSONObject ret = returnCard(-1,"检查是否为握奇读卡器出错");
		try{
			// Same reply shape as the MH check: code 1 with "checkResult" holding the flag, -1
			// only when the check itself throws.
			boolean flag = CardUtils.isWatchDevice();
			ret = returnCard(1,"");
			ret.put("checkResult", flag);
		}catch(Exception e){
			ret = returnCard(-1,e.getMessage());
		}
		String js = "var ICCardCheckWQCPUData__ = " + ret.toString()
				+ "; window.ICCardCheckWQCPU__(ICCardCheckWQCPUData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}
	/**
	 * CPU卡(握奇)读卡,返回数据中的cardNo改名为cardno
	 */
	public void ICCardReadWQCPU() {
		SacApp.appHandler.callMethod(this, "doICCardReadWQCPU");
	}

	public void doICCardReadWQCPU() {
		AdmsLog.d("doICCardReadWQCPU");
		JSONObject ret = returnCard(-1, "读卡出错");
		try {
			Hashtable<String, String> data = CPUCardUtils.ReadCPUCardInfo();
			if (data == null) {
				throw new Exception("读卡后返回值为空");
			}
			// The reader reports "cardNo"; it is copied to "cardno" and the old key removed, so
			// the page gets the same key as from the MH CPU read.
			if (data.get("cardNo") != null) {
				data.put("cardno", data.get("cardNo"));
				data.remove("cardNo");
			}
			ret = returnCard(1, "");
			ret.put("data", new JSONObject(data));
		} catch (Exception e) {
			ret = returnCard(-1, e.getMessage());
		}
		String js = "var ICCardReadWQCPUData__ = " + ret.toString()
				+ "; window.ICCardReadWQCPU__(ICCardReadWQCPUData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}

	/**
	 * CPU卡(握奇)初始化写卡
	 * @param data
	 * 	gasV气量 整数
	 * 	terminalNO终端号
	 */
	public void ICCardInitWriteWQCPU(String data) {
		SacApp.appHandler.callMethod(this, "doICCardInitWriteWQCPU", data);
	}

	public void doICCardInitWriteWQCPU(Object strJson) {
		AdmsLog.d("doICCardInitWriteWQCPU");
		JSONObject ret = returnCard(-1, "初始化写卡出错");
		try {
			JSONObject json = new JSONObject(strJson.toString());
			int gasV = json.getInt("gasV");
			String terminalNO = json.getString("terminalNO");
			String info = CPUCardUtils.CPUCardReset(gasV, terminalNO);
			// Only a null result counts as failure here; an empty string is passed to the page as
			// data.
			if (info == null) {
				throw new Exception("初始化写卡返回值为空");
			}
			ret = returnCard(1, "");
			ret.put("data", info);
		} catch (Exception e) {
			ret = returnCard(-1, e.getMessage());
		}
		String js = "var ICCardInitWriteWQCPUData__ = " + ret.toString()
				+ "; window.ICCardInitWriteWQCPU__(ICCardInitWriteWQCPUData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}

	/**
	 * CPU卡(握奇)写卡
	 * @param strJson
	 * 	toWriteOrdersCPUResult
	 * 	mackey
	 * 	randomCode
	 */
	public void ICCardWriteWQCPU(String strJson) {
		SacApp.appHandler.callMethod(this, "doICCardWriteWQCPU", strJson);
	}

	public void doICCardWriteWQCPU(Object strJson) {
		AdmsLog.d("doICCardWriteWQCPU");
		JSONObject ret = returnCard(-1, "写卡出错");
		try {
			JSONObject json = new JSONObject(strJson.toString());
			String toWriteOrdersCPUResult = json
					.getString("toWriteOrdersCPUResult");
			String mackey = json.getString("mackey");
			String randomCode = json.getString("randomCode");
			// Same input fields and reply rules as doICCardWriteMHCPU, but the write goes through
			// CPUCardUtils.buyGas instead of the businessCard object.
			boolean flag = CPUCardUtils.buyGas(toWriteOrdersCPUResult,
					mackey, randomCode);
			if (flag) {
				ret = returnCard(1, "");
			} else {
				ret = returnCard(-1, "写卡返回false");
			}
		} catch (Exception e) {
			ret = returnCard(-1, e.getMessage());
		}
		String js = "var ICCardWriteWQCPUData__ = " + ret.toString()
				+ "; window.ICCardWriteWQCPU__(ICCardWriteWQCPUData__);";
		SacApp.appHandler.callMethod(this.context, "callJS", js, 100);
	}
}
