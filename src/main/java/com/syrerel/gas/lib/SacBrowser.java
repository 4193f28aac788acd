/*
 * Hosts a web view as the app's main screen and bridges it to native features. Page script and
 * other components post codes through sendMessage to the handler, which runs each action on the UI
 * thread: changing the title bar, tool bar, buttons and menus, showing dialogs and progress,
 * opening activities, and driving the card-reader libraries. Results go back to the page as
 * JavaScript calls queued under APP_CALL_JSCRIPT. Shared state includes the browser window, which
 * several methods rebuild, lazily created dialog and progress fields that are nulled when closed,
 * and readerJni with connectflag, which pluginInit must set before pluginRead or pluginWrite can
 * succeed. The broadcast receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.syrerel.gas.lib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerel.gas.About;
import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.Config;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.R;
import com.syrerel.gas.SacInit;
import com.syrerel.gas.Set;
import com.syrerel.gas.ToolsBar;
import com.syrerel.gas.comm.BaseActivity;
import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.mqtt.MQTTService;
import com.syrerel.gas.plugins.Apath;
import com.syrerel.gas.plugins.Cookie;
import com.syrerel.gas.plugins.DocView;
import com.syrerel.gas.plugins.FileExplorer;
import com.syrerel.gas.plugins.NewPage;
import com.syrerel.gas.plugins.PictGallery;
import com.syrerel.gas.plugins.PushMessage;
import com.syrerel.gas.plugins.Showalbum;
import com.syrerel.gas.plugins.video.Stt;
import com.syrerel.gas.webkit.Webs;
import com.syrerel.gas.weight.BadgeView;
import com.syrerel.gas.weight.DialogListener;
import com.syrerel.gas.weight.ProgressListener;
import com.syrerel.gas.weight.SacDialog;
import com.syrerel.gas.weight.SacProgress;
import com.syrerel.gas.weight.SacProgressBar;
import com.lorvitro.utils.CardUtils;
import com.mireto.lib.ReaderJni;
import com.unionpay.UPPayAssistEx;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SacBrowser extends BaseActivity implements ProgressListener {
	/**
	 * Message codes dispatched by the handler. The same switch also uses Webs codes, so every
	 * value here must differ from those, because duplicate case labels do not compile. Several
	 * delete or error codes are the negatives of their add or open partners, for example
	 * SCRIPT_DEL_BUTTON_LEFT = -6 against SCRIPT_ADD_BUTTON_LEFT = 6.
	 */
	public static final int OPEN_PAGE = 4;
	public static final int OPEN_ERROR = -4;
	public static final int APP_CALL_JSCRIPT = 5;
	public static final int APP_INIT_HOST = 1;
	public static final int APP_INIT_OK = 2;
	public static final int APP_INIT_ERROR = 3;
	public static final int APP_UPDATE_RETURN = 31;
	public static final int APP_DOWNLOAD_CHECK_CODE = 32;
	public static final int APP_DOWNLOAD_CHECK_END = 33;
	public static final int APP_SET_TITLE = 10;
	public static final int APP_SET_TITLE_STYLE = 11;
	public static final int APP_SET_TOOL_STYLE = 12;
	public static final int SCRIPT_ADD_BUTTON_LEFT = 6;
	public static final int SCRIPT_ADD_BUTTON_RIGHT = 7;
	public static final int SCRIPT_GO_BACK = 8;
	public static final int BACK_HOME = 9;
	public static final int SCRIPT_DEL_BUTTON_LEFT = -6;
	public static final int SCRIPT_DEL_BUTTON_RIGHT = -7;
	public static final int ADD_TOP_RIGHT_MENU = 45;
	public static final int SHOW_BOTTOM_MENU = 46;
	public static final int ADD_TOP_DOWN_MENU = 48;
	public static final int BACK_ZHANGHU = 13;
	public static final int CALL_RECOGNIZER = 43;
	public static final int BACK_MORE = 14;
	public static final int DIALOG_JS = 20;
	public static final int DIALOG = 21;
	public static final int DIALOG_CLOSE = 22;
	public static final int PROGRESS = 23;
	public static final int PROGRESS_CLOSE = 24;

	public static final int PROGRESS_BAR = 25;
	public static final int PROGRESS_BAR_CLOSE = 26;
	public static final int PROGRESS_BAR_CLOSE_JS = 28;
	public static final int PROGRESS_BAR_JS = 27;

	public static final int APP_FILE_DIALOG = 40;
	public static final int PAGE_DEL_FILE = 41;
	public static final int FILE_DOWNLOAD = 42;
	public static final int RESET_TITLE_BAR = 49;
	public static final int EXITAPP = 50;
	public static final int ABOUT = 51;
	public static final int XTSET = 52;
	public static final int BADGE = 53;
	public static final int BDIMAGE = 54;

	/**
	 * PLUGIN_NEED_UPGRADE and PLUGIN_NOT_INSTALLED are compared with the return value of
	 * UPPayAssistEx.startPay to decide whether to offer the installer. DOC_VIEW is a handler code
	 * even though it sits in this group.
	 */
	public static final int PLUGIN_VALID = 0;
	public static final int PLUGIN_NOT_INSTALLED = -1;
	public static final int PLUGIN_NEED_UPGRADE = 2;
	public static final int DOC_VIEW = 47;

	/**
	 * The current window whose web view fills R.id.content. defaultWindow, showZhanghu, showMore
	 * and loadDemoLogin replace it with a new instance, so code should read this field, or
	 * getCurWebView, at the moment of use.
	 */
	public SacWindow browser = null;
	private TextView mBarTitle = null;
	// Page loading finish, load Page
	public boolean isLoadPaging = false;

	private PushMessage mMessage = null;
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that builds the activity, the UI thread. Every case therefore runs on that thread, whoever
	 * posted the message. Cases that call msg.obj.toString() need a non-null obj. Codes without a
	 * case fall through to execMessage.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PAGE_DEL_FILE:
				delFile(msg.obj.toString());
				break;
			case FILE_DOWNLOAD:
				fileDownload(msg.obj.toString());
				break;
			case CALL_RECOGNIZER:
				callRecognizer(msg.obj.toString());
				break;
			case OPEN_ERROR:
				browser.loadUrlPage("file://" + AdmsApp.getErrorUrl());
				break;
			case OPEN_PAGE:
				// Every page open first hides the title bar. A page that wants the bar must send
				// APP_SET_TITLE_STYLE again after it loads.
				setTitleBar("false");
				browser.loadUrlPage(msg.obj.toString());
				break;
			case APP_FILE_DIALOG:
				showFileDialog(msg.obj.toString());
				break;
			case APP_SET_TITLE:
				setBarTitle(msg.obj.toString());
				break;
			case APP_SET_TITLE_STYLE:
				setTitleBar(msg.obj.toString());
				break;
			case APP_SET_TOOL_STYLE:
				setToolBar(msg.obj.toString());
				break;
			case APP_CALL_JSCRIPT:
			// Both codes take the same path. execJs posts once more, so the script runs on a later
			// turn of the message loop, not inside this dispatch.
			case Webs.JSCRIPT_CALL:
				execJs(msg.obj.toString());
				break;
			case SCRIPT_DEL_BUTTON_LEFT:
				delButton(SCRIPT_DEL_BUTTON_LEFT);
				break;
			case SCRIPT_DEL_BUTTON_RIGHT:
				delButton(SCRIPT_DEL_BUTTON_RIGHT);
				break;
			case SCRIPT_ADD_BUTTON_LEFT:
				addLeftButton(msg.obj.toString());
				break;
			case SCRIPT_ADD_BUTTON_RIGHT:
				addRightButton(msg.obj.toString());
				break;
			case BACK_MORE:
				showMore();
				break;
			case BACK_ZHANGHU:
				showZhanghu();
				break;
			case BACK_HOME:
				defaultWindow();
				break;
			case SCRIPT_GO_BACK:
				goBack();
				break;
			case DIALOG_JS:
				JsDialog(msg.obj.toString());
				break;

			case PROGRESS:
				showProgress();
				break;
			case PROGRESS_CLOSE:
				closeProgress();
				break;

			case PROGRESS_BAR:
				showProgressBar(msg.obj.toString());
				break;

			case PROGRESS_BAR_CLOSE:
				closeProgressBar();
				break;

			case PROGRESS_BAR_JS:
				showProgressBarJs(msg.obj.toString());
				break;

			case PROGRESS_BAR_CLOSE_JS:
				closeProgressBarJs();
				break;

			case RESET_TITLE_BAR:
				resetTitleBar();
				break;

			case Webs.NETWORK_TIP:
				// The only case whose payload is cast rather than stringified, so NETWORK_TIP
				// senders must pass a Boolean.
				networkTip((Boolean) msg.obj);
				break;

			case EXITAPP:
				exitApp();
				break;

			case ABOUT:
				showabout();
				break;

			case XTSET:
				showset();
				break;

			case BADGE:
				setBadge(msg.obj.toString());
				break;

			case BDIMAGE:
				showImageFiles(msg.obj.toString());
				break;

			case Webs.SHOW_GALLERY:
				showGallery(msg.obj.toString());
				break;

			case ADD_TOP_RIGHT_MENU:
				showTopRightMenu(msg.obj.toString());
				break;
			case SHOW_BOTTOM_MENU:
				showBottomMenu(msg.obj.toString());
				break;
			case ADD_TOP_DOWN_MENU:
				showTopDownMenu(msg.obj.toString());
				break;

			case Webs.SHOW_MODE_DIALOG:
				showModeDialog(msg.obj.toString());
				break;

			case Webs.CALL_UNIONPAY_APK:
				call_Unionpay_Apk(msg.obj.toString());
				break;

			case Webs.PLUGIN_READ:
				pluginRead(msg.obj.toString());
				break;

			case Webs.PLUGIN_WRITE:
				pluginWrite(msg.obj.toString());
				break;

			case Webs.PLUGIN_INIT:
				pluginInit(msg.obj.toString());
				break;

			case DOC_VIEW:
				openDocView(msg.obj.toString());
				break;

			// 读卡插件
			case Webs.PLUGIN_WQ_CHECK_CARD:
				pluginWQcheckCard();
				break;

			case Webs.PLUGIN_WQ_READ:
				pluginWQRead(msg.obj.toString());
				break;
			case Webs.PLUGIN_WQ_WRITE:
				pluginWQWrite(msg.obj.toString());
				break;
			case Webs.PLUGIN_WQ_INIT:
				pluginWQInit(msg.obj.toString());
				break;
			case Webs.PLUGIN_WQ_STARTPOWER:
				pluginWQstartPower();
				break;
			default:
				execMessage(msg);
				break;
			}
		}
	};
	private SacMenu ctrlMenu = null;
	private SacProgress progress = null;
	private SacProgressBar progressbar = null;
	private SacDialog jsDialog = null;
	private SacProgressBar jsProgress = null;
	private BadgeView badge;
	private ReaderJni readerJni = null;

	/**
	 * Serves two broadcasts. A system-dialog close whose reason is the home key calls
	 * app.hiddemProcess(). A push broadcast forwards its "push.new.key" payload to the page
	 * through Amia.PushNotificationMessage.
	 */
	private final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {
		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A missing reason, or any reason other than "homekey", is ignored.
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (reason != null) {
					if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						app.hiddemProcess();
					}
				}
			}
			// This is a separate if, not an else; an intent carries one action, so at most one
			// branch matches. If the payload cannot be parsed, toScriptLiteral throws, the
			// exception is printed, and no script is sent.
			if (action.equals("push.new.message.action")) {
				String info = intent.getStringExtra("push.new.key");
				try {
					sendMessage(APP_CALL_JSCRIPT, "Amia.PushNotificationMessage("
							+ toScriptLiteral(info) + ")");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, or Android throws. The layout must
		// be set before any findViewById. The receiver is registered last, to pair with the
		// unregister in onDestroy.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.explorer);
		AdmsApp.mApp.mContext = SacBrowser.this;

		ToolsBar.instance(this);
		mBarTitle = (TextView) findViewById(R.id.titlebar_txt);
		// Clears this app's notification when the screen opens; onStart repeats this each time the
		// activity becomes visible.
		app.cancelProcess(SacApp.notification_id);

		if (app.getIsDemo()) {
			loadDemoLogin();
		} else {
			defaultWindow();
		}
		IntentFilter homeFilter = new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		homeFilter.addAction("push.new.message.action");
		registerReceiver(homePressReceiver, homeFilter);
	}

	/**
	 * Turns received text into a JavaScript literal by parsing it with JSONTokener. Only the first
	 * value in the text is read. Examples: null gives "null", {"a":1} is returned as object text,
	 * 42 gives "42", true gives "true", and a plain word is treated as a string and quoted with
	 * its quotes and backslashes escaped. The literal null parses to JSONObject.NULL and falls
	 * through to "null". Empty text makes nextValue throw a JSONException, which the caller
	 * catches.
	 */
	private static String toScriptLiteral(String text) throws JSONException {
		if (text == null) {
			return "null";
		}
		Object value = new JSONTokener(text).nextValue();
		if (value instanceof JSONObject || value instanceof JSONArray) {
			return value.toString();
		}
		if (value instanceof String) {
			return JSONObject.quote((String) value);
		}
		if (value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		}
		return "null";
	}

	/**
	 * true locks the screen to portrait, false to landscape; there is no option here to release
	 * the lock.
	 */
	public void requestedOrientation(boolean isVertical) {
		if (isVertical) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Builds a new window, which drops the previous page and its history. Both branches open
	 * getHomeUrl(). The login path differs only in that, when the file is missing, it also calls
	 * Apath.DeleteAdmsAbc().
	 */
	public void defaultWindow() {
		// init show
		browser = null;
		browser = new SacWindow(SacBrowser.this, this.getApplication());
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.content);
		// A view can have only one parent, and the old web view must go so that only the new one
		// shows; removing all children does both before the new view is added.
		layout.removeAllViews();
		WebView webView = browser.getWebView();
		layout.addView(webView);
		// Keeps the soft keyboard from popping up when the new page receives focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if (AdmsApp.logined) {
			loadMainPage();
		} else {
			login();
		}
	}

	/**
	 * Rebuilds the window, like defaultWindow, and queues the getMessageUrl() page. The BADGE "-1"
	 * message is queued after OPEN_PAGE, so the badge is cleared after the load starts, and it is
	 * cleared even when the file is missing.
	 */
	public void showZhanghu() {
		browser = null;
		browser = new SacWindow(SacBrowser.this, this.getApplication());
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.content);
		layout.removeAllViews();
		WebView webView = browser.getWebView();
		layout.addView(webView);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// init show
		File f = new File(SacApp.getMessageUrl());
		// If the file is missing, no page is queued and the new web view stays empty. The "webres"
		// config value is set to "-1" and the user sees an alert.
		if (f.exists() && f.isFile()) {
			sendMessage(OPEN_PAGE, "file://" + SacApp.getMessageUrl());
		} else {
			app.Alert("资源不存在，请重新运行软件...");
			Config.setValue("webres", "-1");
		}
		sendMessage(BADGE, "-1");
	}

	/**
	 * Same rebuild for the getMoreUrl() page. Unlike showZhanghu, a missing file also calls
	 * Apath.DeleteAdmsAbc(), and the badge is left alone.
	 */
	public void showMore() {
		browser = null;
		// init show
		browser = new SacWindow(SacBrowser.this, this.getApplication());
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.content);
		layout.removeAllViews();
		WebView webView = browser.getWebView();
		layout.addView(webView);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// init show
		File f = new File(SacApp.getMoreUrl());
		if (f.exists() && f.isFile()) {
			sendMessage(OPEN_PAGE, "file://" + SacApp.getMoreUrl());
		} else {
			app.Alert("资源不存在，请重新运行软件...");
			Config.setValue("webres", "-1");
			Apath.DeleteAdmsAbc();
		}

	}

	/**
	 * Loads into the current window without rebuilding it, so the existing history is kept.
	 */
	public void loadMainPage() {
		// init show
		File f = new File(SacApp.getHomeUrl());
		if (f.exists() && f.isFile()) {
			sendMessage(OPEN_PAGE, "file://" + SacApp.getHomeUrl());
		} else {
			app.Alert("资源不存在，请重新运行软件...");
			Config.setValue("webres", "-1");
		}
	}

	public void loadDemoLogin() {
		browser = new SacWindow(SacBrowser.this, this.getApplication());
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.content);
		layout.removeAllViews();
		layout.addView(browser.getWebView());
		app.setHost(app.getLocalDemoRoot());
		getCurWebView().clearCache(true);
		getCurWebView().clearHistory();
		sendMessage(OPEN_PAGE, app.getLocalDemoMain());
	}

	/**
	 * Posting defers the script even when the call is already on the UI thread. The browser field
	 * is read when the runnable runs, so if the window was rebuilt in between, the script goes to
	 * the new page. A "javascript:" URL runs cmd in the current document.
	 */
	public void execJs(final String cmd) {
		handler.post(new Runnable() {
			public void run() {
				Logs.d(cmd);
				browser.loadUrlPage("javascript:" + cmd);
			}
		});
	}

	/**
	 * Uses the argument's toString, so for example a JSONObject is sent as its JSON text.
	 */
	public void callJS(Object js) {
		execJs(js.toString());
	}

	/**
	 * While the web view has history, the back key is handed to the page's Amia.back() and
	 * consumed, so the page decides how to go back. Without history, the first, non-repeated back
	 * press shows the exit confirmation. Held-key repeats reach super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (browser.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			sendMessage(APP_CALL_JSCRIPT, "Amia.back()");
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			exitApp();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings opens with request code 90 and receives the title bar text, cut to four
		// characters; for example "Account Center" becomes "Acco". Clearing the cache resets
		// "webres", cleans temporary files and clears stored cookies.
		if (item.getItemId() == R.id.tset) {
			Intent intent = new Intent(this, Set.class);
			String _title = mBarTitle.getText().toString().trim();
			if (_title.length() > 4) {
				_title = "" + _title.substring(0, 4);
			}
			intent.putExtra("viewName", _title);
			AdmsApp.startForActivity(this, 90, intent);
		} else if (item.getItemId() == R.id.texit) {
			exitApp();
		} else if (item.getItemId() == R.id.tdel) {
			app.Alert("缓存已清除");
			Config.setValue("webres", "-1");
			SacInit.cleanTemp();
			Cookie cookie = Cookie.getCookie(this);
			cookie.clean();
		} else if (item.getItemId() == R.id.tabout) {
			About.showAbout(this);
		}
		return super.onOptionsItemSelected(item);
	}

	public void showNotificationView() {
		app.Alert("显示消息列表");
	}

	/**
	 * Uses the same request code 90 as the menu entry, but passes no viewName extra.
	 */
	public void showset() {
		Intent intent = new Intent(this, Set.class);
		AdmsApp.startForActivity(this, 90, intent);
	}

	public void showabout() {
		About.showAbout(this);
	}

	public String getphone() {
		// Returns whatever getLine1Number reports, which Android may give as null or empty
		// depending on the SIM.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}

	private String getVersion() {
		// Maps API level numbers to version labels through a fixed table. Levels 11 through 16 all
		// map to "4.1". Any level not listed comes back as its number, for example 23 gives "23".
		String version = "";
		int os = Build.VERSION.SDK_INT;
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
		case 12:
		case 13:
		case 14:
		case 15:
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

	public void login() {
		// Opens the same home page as loadMainPage. If the file is missing, it also deletes data
		// through Apath.DeleteAdmsAbc() after resetting "webres".
		File f = new File(SacApp.getHomeUrl());
		if (f.exists() && f.isFile()) {
			sendMessage(OPEN_PAGE, "file://" + SacApp.getHomeUrl());
		} else {
			app.Alert("指定文件不存，尝试重新登录恢复运行环境...");
			Config.setValue("webres", "-1");
			Apath.DeleteAdmsAbc();
		}
	}

	private void exitApp() {
		// Shows a confirmation dialog; Cancel does nothing. On confirm, the pull service and the
		// MQTT keep-alive thread are stopped only when auto-accept of messages is off, so with it
		// on they keep running after exit. finish() then closes this activity, and app.exit()
		// follows.
		SacDialog.Show(this, new DialogListener() {
			public void Confirm() {
				boolean autoMessage = Config.getAutoAcceptMessage();
				if (!autoMessage) {
					// setPackage makes the intent explicit to this app's package; newer Android
					// releases reject implicit intents for services.
					Intent intent = new Intent(Sac.ACTION_SSL_PULL_SERVICE).setPackage(getPackageName());
					stopService(intent);
					
					MQTTService.instance
				     .stopKeepAliveThread();
				}
				finish();
				app.exit();
			}

			public void Cancel() {
			}
		}, "确认退出程序吗 ? ", null, R.drawable.dialog_warning);
	}

	public void showImageFiles(String path) {
		// The path string is handed to Showalbum unchanged as the "params" extra.
		Intent intent = new Intent();
		intent.setClass(this, Showalbum.class);
		intent.putExtra("params", path);
		this.startActivity(intent);
	}

	private void showGallery(String opt) {
		// Registers this activity in AdmsApp under a fresh unique key and passes the key as
		// "call.unique", so the gallery can find its caller. showModeDialog uses the same
		// handshake.
		String callUnique = IncUtil.getUnique();
		AdmsApp.mApp.setObject(callUnique, this);
		Intent intent = new Intent(this, PictGallery.class);
		intent.putExtra("opt", opt);
		intent.putExtra("call.unique", callUnique);
		AdmsApp.startActivity(this, intent);
	}

	protected void goBack() {
		// With history, a URL ending in "#" steps back two entries. For example, with history
		// a.html, b.html, b.html# and the current page b.html#, the result is a.html, which skips
		// the anchor entry that points to the same page. With no history, the exit confirmation
		// appears.
		if (browser.canGoBack()) {
			String url_back = getCurWebView().getUrl();
			url_back = url_back.trim();
			if (url_back.endsWith("#")) {
				// 以#结尾的地址需多退一步
				getCurWebView().goBackOrForward(-2);
			} else {
				getCurWebView().goBack();
			}
		} else {
			exitApp();
		}
	}

	public void setBarTitle(String title) {
		mBarTitle.setText(title);
	}

	private void setTitleBar(String isShowOrHidden) {
		// Only "true" or "1", in any letter case, shows the top bar. Any other text, such as "yes"
		// or "false", sets it to GONE so it frees its space. null leaves it unchanged.
		if (isShowOrHidden == null) {
			return;
		}
		RelativeLayout Toplayout = (RelativeLayout) findViewById(R.id.top);

		String flag = isShowOrHidden.toLowerCase();
		if (flag.equals("true") || flag.equals("1")) {
			Toplayout.setVisibility(View.VISIBLE);
		} else {
			Toplayout.setVisibility(View.GONE);
		}
	}

	// setToolBar
	public void setToolBar(String trueOrfalse) {
		// Applies the same "true"/"1" rule as setTitleBar to the bottom tool bar, R.id.bottom.
		if (trueOrfalse == null) {
			return;
		}
		String flag = trueOrfalse.toLowerCase();
		RelativeLayout tLayout = (RelativeLayout) findViewById(R.id.bottom);
		if (flag.equals("true") || flag.equals("1")) {
			tLayout.setVisibility(View.VISIBLE);
		} else {
			tLayout.setVisibility(View.GONE);
		}
	}

	// resetTitleBar
	protected void resetTitleBar() {
		// The buttons are made INVISIBLE rather than GONE, so they keep their space in the bar's
		// layout.
		setBarTitle("");
		Button button = (Button) findViewById(R.id.bar_button_left);
		button.setVisibility(View.INVISIBLE);
		Button button1 = (Button) findViewById(R.id.bar_button_right);
		button1.setVisibility(View.INVISIBLE);
	}

	// delButton
	protected void delButton(int i) {
		// Only the two delete codes select a button.
		Button button = null;
		if (i == SCRIPT_DEL_BUTTON_LEFT) {
			button = (Button) findViewById(R.id.bar_button_left);
		}
		if (i == SCRIPT_DEL_BUTTON_RIGHT) {
			button = (Button) findViewById(R.id.bar_button_right);
		}
		button.setVisibility(View.INVISIBLE);
	}

	// addLeftButton
	private void addLeftButton(String name) {
		// Each call replaces the click listener. A click queues window.cbLeftBtnClick__(), which
		// the current page must define. The background is left as it is.
		Button button = (Button) findViewById(R.id.bar_button_left);
		button.setVisibility(View.VISIBLE);
		button.setText(name);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage(APP_CALL_JSCRIPT, "window.cbLeftBtnClick__()");
			}
		});
	}

	private void addRightButton(String name) {
		Button button = (Button) findViewById(R.id.bar_button_right);
		button.setVisibility(View.VISIBLE);
		button.setText(name);
		// Resetting the background restores the normal look after showTopRightMenu or
		// showTopDownMenu has turned this button into a menu icon.
		button.setBackgroundResource(R.drawable.right_button_selector);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage(APP_CALL_JSCRIPT, "window.cbRightBtnClick__()");
			}
		});
	}

	private void showTopRightMenu(final String opts) {
		// Turns the right bar button into a menu icon. opts is captured now, so a later call
		// replaces the listener together with its options. ctrlMenu is created on the first click
		// and then shared by all three menu methods.
		final Button button = (Button) findViewById(R.id.bar_button_right);
		button.setVisibility(View.VISIBLE);
		button.setText("");
		button.setBackgroundResource(R.drawable.button_menu);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ctrlMenu == null) {
					ctrlMenu = new SacMenu(SacBrowser.this);
				}
				ctrlMenu.showTopRightMenu(opts);
			}
		});
	}

	private void showTopDownMenu(final String opts) {
		// Same as showTopRightMenu, but with the top-down icon and menu style.
		final Button button = (Button) findViewById(R.id.bar_button_right);
		button.setVisibility(View.VISIBLE);
		button.setText("");
		button.setBackgroundResource(R.drawable.top_down_menu);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ctrlMenu == null) {
					ctrlMenu = new SacMenu(SacBrowser.this);
				}
				ctrlMenu.showTopDownMenu(opts);
			}
		});
	}

	private void showBottomMenu(final String opts) {
		// Shows at once instead of waiting for a click, using the same shared ctrlMenu.
		if (ctrlMenu == null) {
			ctrlMenu = new SacMenu(SacBrowser.this);
		}
		ctrlMenu.showBottomMenu(opts);
	}

	private void showProgress() {
		// Only one spinner exists at a time; calls made while one is held are ignored. Passing
		// this as the listener routes a user cancel to Cancel().
		if (progress == null)
			progress = SacProgress.Show(this, this);
	}

	private void closeProgress() {
		// The field is cleared even when the dialog is not showing, so the next PROGRESS message
		// builds a fresh one.
		if (progress != null && progress.isShowing()) {
			progress.close();
		}
		progress = null;
	}

	private void showProgressBar(String message) {
		// Created once; later calls only update the message on the dialog already shown.
		if (progressbar == null)
			progressbar = SacProgressBar.Show(this, this);
		progressbar.setMessage(message);
	}

	private void closeProgressBar() {
		if (progressbar != null && progressbar.isShowing()) {
			progressbar.close();
		}
		progressbar = null;
	}

	/**
	 * Js运行状态提示框 ^1 message 消息正文 ^2 button 按钮，按单个Button和双Button显示 ^3
	 * type 消息类型，0=Toast, 1=Alert, 2=Wait, 3=Confirm ^4 time 等待时长(毫秒) ^5
	 * back callback
	 */
	private void JsDialog(String opts) {
		try {
			final JSONObject mP = new JSONObject(opts);
			// A missing or non-numeric "type" throws; the outer catch prints it and no dialog
			// appears.
			int type = mP.getInt("type");
			// 0=Toast
			// 1=Alert
			// 2=Wait
			// 3=Confirm
			if (type != 0 && type != 1 && type != 2 && type != 3) {
				// Unsupported types, for example 4, return before any dialog is built, so jsDialog
				// keeps its previous value.
				return;
			}
			jsDialog = new SacDialog(this);
			jsDialog.setTitle(mP.getString("title"));
			jsDialog.setMessage(mP.getString("message"));
			try {
				// "button" is optional; if it is missing, the exception is caught here and the
				// default button labels stay. One name labels the true button. Two names label the
				// false button and then the true button. Any other count is ignored.
				JSONArray mBtn = mP.getJSONArray("button");
				if (mBtn.length() == 1) {
					jsDialog.setBtnName(true, mBtn.getString(0));
				}
				if (mBtn.length() == 2) {
					jsDialog.setBtnName(false, mBtn.getString(0));
					jsDialog.setBtnName(true, mBtn.getString(1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (type == 0 || type == 1) {
				jsDialog.setBtnGone(false);
				jsDialog.hideButtonSplitLine();
			}
			if (type == 1) {
				jsDialog.setIcon(R.drawable.dialog_warning);
			}
			if (type == 2) {
				jsDialog.setBtnGone(true);
				jsDialog.setBtnGone(false);
				jsDialog.hideButtonSplitLine();
				jsDialog.setCancelable(false);
				// Wait dialogs close themselves after "time" milliseconds, with a minimum of 3000.
				// For example, 1500 becomes 3000 and 5000 stays 5000.
				int time = mP.getInt("time");
				if (time < 3000)
					time = 3000;
				// The timer closes the dialog captured here, not whatever jsDialog refers to
				// later, so a newer dialog is not closed early.
				final SacDialog timed = jsDialog;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						timed.close();
					}
				}, time);
			}
			// Both buttons call window.<back> with true or false. If "back" is missing, the
			// JSONException is printed and the page gets no callback.
			DialogListener mL = new DialogListener() {
				public void Confirm() {
					try {
						String mBack = mP.getString("back");
						sendMessage(APP_CALL_JSCRIPT, "window." + mBack
								+ "(true);");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				public void Cancel() {
					try {
						String mBack = mP.getString("back");
						sendMessage(APP_CALL_JSCRIPT, "window." + mBack
								+ "(false);");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			jsDialog.setListener(mL);
			jsDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showProgressBarJs(String message) {
		// A separate bar from progressbar, created without a listener, so page-driven progress and
		// native progress do not close each other.
		if (jsProgress == null)
			jsProgress = SacProgressBar.Show(this);
		jsProgress.setMessage(message);
	}

	private void closeProgressBarJs() {
		if (jsProgress != null && jsProgress.isShowing()) {
			jsProgress.close();
		}
		jsProgress = null;
	}

	public WebView getCurWebView() {
		return browser.getWebView();
	}

	public void stopPage() {
		browser.stopLoading();
	}

	public void Cancel() {
		// ProgressListener callback from the spinner. It clears the spinner and stops the page
		// load unless isLoadPaging is true.
		if (progress != null) {
			progress.close();
		}
		progress = null;
		if (!isLoadPaging) {
			stopPage();
		}
	}

	public void showFileDialog(String opts) {
		FileExplorer.showFileDialog(this, opts);
	}

	public void delFile(String path) {
		IncUtil.delFile(path);
	}

	public void fileDownload(String opts) {
		// The download is done by the pull service, not here; opts is passed through as "option"
		// with event "download".
		Intent intent = new Intent(Sac.ACTION_SSL_PULL_SERVICE).setPackage(getPackageName());
		intent.putExtra("event", "download");
		intent.putExtra("option", opts);
		startService(intent);
	}

	public void sendMessage(int code, Object message) {
		// Callable from any thread. The action runs later on the UI thread, in the order the
		// messages were sent.
		Message msg = new Message();
		msg.what = code;
		msg.obj = message;
		handler.sendMessage(msg);
	}

	public String getPageDir() {
		// Uses the current page's directory. For an http or https page, the local Apath.getWeb()
		// location is used instead. Both results pass through IncUtil.getDir once more, and the
		// directory is created if it does not exist.
		String mRoot = IncUtil.getDir(getCurWebView().getUrl());
		if (mRoot.toLowerCase().startsWith("http://") || mRoot.toLowerCase().startsWith("https://")) {
			mRoot = Apath.getWeb();
		}
		mRoot = IncUtil.getDir(mRoot);
		File file = new File(mRoot);
		if (!file.exists())
			file.mkdirs();
		return mRoot;
	}

	private void callRecognizer(String unique) {
		// The callback name is fixed as "cbRecognizer__", and the caller's unique key is passed
		// through. This starts the activity directly, not through AdmsApp.
		Intent intent = new Intent(this, Stt.class);
		intent.putExtra("callback", "cbRecognizer__");
		intent.putExtra("call.unique", unique);
		startActivity(intent);
	}

	@Override
	protected void onPostResume() {
		// Records this as the current activity before the superclass finishes resuming.
		AdmsApp.mApp.mCurActivity = this;
		super.onPostResume();
	}

	private void openDocView(String opts) {
		Intent intent = new Intent(this, DocView.class);
		intent.putExtra("opts", opts);
		AdmsApp.startActivity(this, intent);
	}

	private void showModeDialog(String opts) {
		 String callUnique = IncUtil.getUnique();
		 AdmsApp.mApp.setObject(callUnique, this);
		 Intent intent = new Intent(this, NewPage.class);
		 intent.putExtra("opts", opts);
		 intent.putExtra("call.unique", callUnique);
		 // Passes the current page URL as "root", with the same unique-key registration as
		 // showGallery.
		 intent.putExtra("root", browser.getWebView().getUrl());
		 AdmsApp.startActivity(this, intent);
	}

	private void setBadge(String number) {
		// Looks up the badge by view id 1234567, the id given when it was created, so one badge
		// view is reused. "-1" clears and hides it. Any other number is added to the count shown:
		// from empty, "3" shows 3, and "2" then shows 5. Non-numeric text when a count is already
		// shown makes parseInt throw.
		View view = findViewById(1234567);
		if (view instanceof BadgeView) {
			badge = (BadgeView) view;
		} else {
			ImageButton image = (ImageButton) findViewById(R.id.tool_grzx_message);
			badge = new BadgeView(this, image);
			badge.setId(1234567);
			badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		}
		if (number.equals("-1")) {
			badge.setText("");
			badge.hide();
		} else {
			String text = badge.getText().toString();
			if (text.equals("")) {
				text = number;
			} else {
				text = String.valueOf(Integer.parseInt(number)
						+ Integer.parseInt(text));
			}
			badge.setText(text);
			badge.show();
		}
	}

	private void pluginRead(String opt) {
		JSONObject mR = new JSONObject();
		try {
			JSONObject mOpt = new JSONObject(opt);
			// Needs a reader created by pluginInit and a connectflag of 1. Otherwise the thrown
			// message becomes the result. Either way, exactly one window.pluginRead__ call is
			// sent.
			if (readerJni == null) {
				throw new Exception("设备尚未初始化");
			}
			if (connectflag == 0) {
				throw new Exception("设备连接失败");
			}
			int vender = mOpt.getInt("vender");
			int card_type = mOpt.getInt("card_type");
			// 缓冲区固定600字节
			byte[] buffer = new byte[600];
			int code = readerJni.rq_read_card_data(vender, card_type, buffer);
			String message;
			if (code == 0) {
				// The full 600 bytes are decoded with the default charset, so unused zero bytes
				// become NUL characters; trim() removes them because it strips characters up to
				// U+0020.
				message = new String(buffer);
			} else {
				message = String.valueOf(code);
			}
			// Success is reported as code 1 with the card text. Failure is -1, with the library's
			// numeric code as the message.
			mR.put("code", code == 0 ? 1 : -1);
			mR.put("message", message.trim());
		} catch (Exception e) {
			IncUtil.JPut(mR, "code", -1);
			IncUtil.JPut(mR, "message", e.getMessage());
		}
		sendMessage(APP_CALL_JSCRIPT, "window.pluginRead__(" + mR.toString()
				+ ")");
	}

	private void pluginWrite(String opt) {
		JSONObject mR = new JSONObject();
		try {
			JSONObject mOpt = new JSONObject(opt);
			// Checks only that readerJni exists, not connectflag. The data is encoded with the
			// platform default charset. The message is always the raw library code, even on
			// success.
			if (readerJni == null) {
				throw new Exception("设备尚未初始化");
			}
			int vender = mOpt.getInt("vender");
			int card_type = mOpt.getInt("card_type");
			byte[] stringArr = mOpt.getString("data").getBytes();
			int code = readerJni.rq_wrtite_card_data(vender, card_type, stringArr);
			mR.put("code", code == 0 ? 1 : -1);
			mR.put("message", String.valueOf(code));
		} catch (Exception e) {
			IncUtil.JPut(mR, "code", -1);
			IncUtil.JPut(mR, "message", e.getMessage());
		}
		sendMessage(APP_CALL_JSCRIPT, "window.pluginWrite__(" + mR.toString()
				+ ")");
	}

	/**
	 * Set to 1 by a pluginInit whose ic_init returns 0, and to 0 by any other ic_init result; read
	 * by pluginRead.
	 */
	private int connectflag = 0;

	private void pluginInit(String opt) {
		JSONObject mR = new JSONObject();
		try {
			// The old reader is replaced before opt is parsed. Port and Baud are case-sensitive
			// keys, and ic_init returning 0 means success.
			readerJni = null;
			readerJni = new ReaderJni();
			JSONObject mOpt = new JSONObject(opt);
			int Port = mOpt.getInt("Port");
			int Baud = mOpt.getInt("Baud");
			int code = readerJni.ic_init(this, Port, Baud);
			connectflag = code == 0 ? 1 : 0;
			mR.put("code", code == 0 ? 1 : -1);
			mR.put("message", String.valueOf(code));
		} catch (Exception e) {
			IncUtil.JPut(mR, "code", -1);
			IncUtil.JPut(mR, "message", e.getMessage());
		}
		sendMessage(APP_CALL_JSCRIPT,
				"window.pluginInit__(" + mR.toString() + ")");
	}

	private void call_Unionpay_Apk(String opts) {
		String tn, mode;
		try {
			JSONObject p = new JSONObject(opts);
			// Both "tn" and "mode" must be non-blank. JGet's default "" makes a missing key fail
			// this check, which gives an alert instead of a pay call.
			tn = IncUtil.JGet(p, "tn", "");
			mode = IncUtil.JGet(p, "mode", "");
			if (tn.trim().equals("") || mode.trim().equals("")) {
				AdmsApp.mApp.Alert("解释参数错误[tn或mode为空]");
				return;
			}
		} catch (JSONException e) {
			AdmsApp.mApp.Alert("解释参数错误");
			e.printStackTrace();
			return;
		}
		try {
			int ret = UPPayAssistEx.startPay(this, null, null, tn, mode);
			// For return -1 or 2, an alert is followed by a dialog; one button calls
			// installUPPayPlugin and the other only dismisses.
			if (ret == PLUGIN_NEED_UPGRADE
					|| ret == PLUGIN_NOT_INSTALLED) {
				AdmsApp.mApp.Alert("支付控件未找到，请安装!!!");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示");
				builder.setMessage("完成购买需要安装银联支付控件，是否安装？");

				builder.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								UPPayAssistEx.installUPPayPlugin(SacBrowser.this);
								dialog.dismiss();
							}
						});

				builder.setPositiveButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				builder.create().show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			AdmsApp.mApp.Alert("调用支付服务失败");
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is only logged. Any returned intent carrying "pay_result" is sent to
		// the page as window.unionpay__({"errMsg": ...}) with the text trimmed.
		Logs.d(requestCode + "|" + resultCode);
		if (data != null) {
			String str = data.getStringExtra("pay_result");
			if (str != null) {
				JSONObject mR = new JSONObject();
				IncUtil.JPut(mR, "errMsg", str.trim());
				sendMessage(APP_CALL_JSCRIPT, "window.unionpay__("
						+ mR.toString() + ")");
			}
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException;
		// catching it keeps that from interrupting destroy.
		if (homePressReceiver != null) {
			try {
				unregisterReceiver(homePressReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		app.cancelProcess(SacApp.notification_id);
		super.onStart();
	}
	
	/*************** 读卡插件 ***************/

	// 上电
	 private void pluginWQstartPower() {
		// Reports code 1 with an empty message unless CardUtils.startPower throws.
		JSONObject mR = new JSONObject();
		try {
		     CardUtils.startPower(this);
		     mR.put("code", 1);
		     mR.put("message", "");
		     
			} catch (Exception e) {
				IncUtil.JPut(mR, "code", -1);
				IncUtil.JPut(mR, "message", e.getMessage());
			}
			sendMessage(APP_CALL_JSCRIPT,
					"window.pluginWQstartPower__(" + mR.toString() + ")");
		
	 }

	// 检卡
	 private void pluginWQcheckCard() {
		JSONObject mR = new JSONObject();
		try {
		     String flag=CardUtils.isWatchData();
		     mR.put("code", 1);
		     // org.json removes a key when put is given null, so null is turned into "" to keep
		     // "message" present.
		     if (flag==null) flag="";
		     mR.put("message", flag);
		     
			} catch (Exception e) {
				IncUtil.JPut(mR, "code", -1);
				IncUtil.JPut(mR, "message", e.getMessage());
			}
			sendMessage(APP_CALL_JSCRIPT,
					"window.pluginWQcheckCard__(" + mR.toString() + ")");
		
	 }

	private void pluginWQInit(String opt) {
		JSONObject mR = new JSONObject();
		try {
			   // These reader methods use the key "cardtype", not "card_type" as pluginRead does.
			   // resetCard's return value is passed to the page unchanged rather than mapped to 1
			   // or -1.
			   JSONObject mOpt = new JSONObject(opt);
		       int vender = mOpt.getInt("vender");
		       int cardtype = mOpt.getInt("cardtype");

		       //复位
		       int code=CardUtils.resetCard(vender, cardtype);			      
		        
		      mR.put("code", code);
		      mR.put("message", ""); 
			
			} catch (Exception e) {
				IncUtil.JPut(mR, "code", -1);
				IncUtil.JPut(mR, "message", e.getMessage());
			}
			sendMessage(APP_CALL_JSCRIPT,
					"window.pluginWQInit__(" + mR.toString() + ")");
		}

	//写卡
	private void pluginWQWrite(String opt) {
		JSONObject mR = new JSONObject();
		try {
			JSONObject mOpt = new JSONObject(opt);
		    int vender = mOpt.getInt("vender");
		    int cardtype = mOpt.getInt("cardtype");
		    String data = mOpt.getString("data");
		    byte[] stringArr = data.getBytes();
		    // The data is encoded with the platform default charset, and the library's code is
		    // returned as is.
		    int code=CardUtils.writeCardData(vender, cardtype,stringArr);			      
		    mR.put("code", code);
		    mR.put("message", ""); 
				
			} catch (Exception e) {
				IncUtil.JPut(mR, "code", -1);
				IncUtil.JPut(mR, "message", e.getMessage());
			}
			sendMessage(APP_CALL_JSCRIPT,
					"window.pluginWQWrite__(" + mR.toString() + ")");
		}

	  //读卡
			private void pluginWQRead(String opt)
			{
				JSONObject mR = new JSONObject();
				try {
					JSONObject mOpt = new JSONObject(opt);
				    int vender = mOpt.getInt("vender");
				    int cardtype = mOpt.getInt("cardtype");
				    byte[] bytes = CardUtils.readCardData(vender,cardtype);
				     // A null or empty read gives code -1 with no "message" key. Otherwise the
				     // bytes are decoded with the default charset and returned with code 1.
				     if ((bytes==null)||(bytes.length<=0)) {
				    	 mR.put("code", -1);
				     }else {
				    	 String mResult=new String(bytes);
				    	  mR.put("code", 1);
				    	  mR.put("message", mResult);
				    }
					} 
					catch (Exception e) {
						IncUtil.JPut(mR, "code", -1);
						IncUtil.JPut(mR, "message", e.getMessage());
					}
					sendMessage(APP_CALL_JSCRIPT,
							"window.pluginWQRead__(" + mR.toString() + ")");
				}
}
