/*
 * Hosts a WebPage and turns messages sent to mHandler into native actions: progress bars, title
 * and toolbar button changes, menus, dialogs, downloads, audio playback, the picture gallery, card
 * reader plugins and UnionPay payment. StubHandleMessage dispatches each message on the handler's
 * thread. Results go back to the page as JSCRIPT_CALL messages whose text is a
 * "window.name__(json)" call, which exceJs loads as a javascript: URL. mPage is created in
 * onCreate and nulled in onDestroy, so callbacks that check it do nothing once the activity is
 * gone. Subclasses extend the class through StubOnCreate and execMessage.
 */
package com.syrerel.gas.webkit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.Explorer;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.R;
import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.lib.Sac;
import com.syrerel.gas.lib.SacBrowser;
import com.syrerel.gas.lib.SacMenu;
import com.syrerel.gas.plugins.Apath;
import com.syrerel.gas.plugins.FileExplorer;
import com.syrerel.gas.plugins.Http3;
import com.syrerel.gas.plugins.PictGallery;
import com.syrerel.gas.plugins.filemanager.Bimp;
import com.syrerel.gas.plugins.video.AudioPlay;
import com.syrerel.gas.weight.DialogListener;
import com.syrerel.gas.weight.ProgressListener;
import com.syrerel.gas.weight.SacDialog;
import com.syrerel.gas.weight.SacProgressBar;
import com.lorvitro.utils.CardUtils;
import com.mireto.lib.ReaderJni;
import com.unionpay.UPPayAssistEx;

import java.io.File;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides sendMessage so that every message from this class, the page or other components is
 * queued on mHandler rather than run in place.
 */
public class WebPageActivity extends CompActivity {
	/**
	 * At most one progress bar at a time; null when none is shown, so each show method closes the
	 * old one before replacing it.
	 */
	private SacProgressBar mProgressbar;
	/**
	 * Key from the launching intent's "call.unique" extra; callBack uses it to find the caller
	 * registered in AdmsApp, and onDestroy removes that entry.
	 */
	private String callUnique = null;
	public WebPage mPage = null;
	/** 插件状态 无效(未安装) */
	public static final int PLUGIN_NOT_INSTALLED = -1;
	/** 插件状态 当前有效 */
	public static final int PLUGIN_VALID = 0;
	/** 插件状态 可用，需要升级 */
	public static final int PLUGIN_NEED_UPGRADE = 2;
	
	/**
	 * Created without a Looper argument, so it binds to the thread that builds the activity and
	 * handles messages there; the work is delegated to the overridable StubHandleMessage.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			WebPageActivity.this.StubHandleMessage(msg);
		}
	};
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Each new page activity starts with the app-wide cached script data cleared.
		AdmsApp.cacheJavaScriptData = "";
		
		// May be null when the activity was started without the extra; callBack then returns at
		// once.
		callUnique = getIntent().getStringExtra("call.unique");
		
		// The page gets mHandler so its events return through StubHandleMessage.
		mPage = new WebPage(this, mHandler);
		mPage.setOnCustomScroolChangeListener(_mScrolllistener);
		// Runs after mPage exists, so subclass setup can use the page.
		StubOnCreate(savedInstanceState);
	}

	/**
	 * Empty hook for subclasses, called last in onCreate.
	 */
	protected void StubOnCreate(Bundle savedInstanceState){
		
	}
	
	/**
	 * Most cases call msg.obj.toString(), so those messages must carry a non-null obj; NETWORK_TIP
	 * instead needs a Boolean, and the close, go-back and two card-check/power cases ignore obj.
	 * Any code not matched here goes to execMessage.
	 */
	public void StubHandleMessage(Message msg) {
		switch (msg.what) {
		case Webs.PROGRESS_CHANGED:
			// The percent arrives as obj, e.g. 45 gives the loading text ending in "[45%]"; the
			// existing bar is reused if one is shown.
			showProgressBarMessage("正在加载[" + msg.obj.toString() + "%]");
			break;
		case Webs.PROGRESS_END:
			closeProgressBar();
			break;
		case Webs.SHOW_DIALOG_BEFORE:
			closeProgressBar();
			break;
		case Webs.RECEIVED_TITLE:
			setTitle(msg.obj.toString());
			break;
		case Webs.PAGE_STARTED:
			showPageProgressBar(msg.obj.toString());
			break;
		case Webs.PAGE_FINISHED:
			// Every finished page load calls the page's own miaOnStart() function.
			exceJs("miaOnStart()");
			break;
		case Webs.SHOW_TOP_RIGHT_MENU:
			showTopRightMenu(msg.obj.toString());
			break;
		// Script text from the app and from the page runs the same way.
		case SacBrowser.APP_CALL_JSCRIPT:
		case Webs.JSCRIPT_CALL:
			exceJs(msg.obj.toString());
			break;
		// Message code 1008 carries an audio file name that is resolved against the current page's
		// directory.
		case 1008:
			playAudio(msg.obj.toString());
			break;
		case Webs.FILE_DOWNLOAD:
			fileDownload(msg.obj.toString());
			break;
		case Webs.FILE_DEL:
			IncUtil.delFile(msg.obj.toString());
			break;
		case Webs.FILE_DIALOG:
			FileExplorer.showFileDialog(this, msg.obj.toString());
			break;
		case Webs.OPEN_PAGE:
			openUrl(msg.obj.toString());
			break;
		case Webs.ADD_BUTTON_RIGHT:
			addButtonRight(msg.obj.toString());
			break;
		case Webs.DEL_BUTTON_RIGHT:
			delButtonRight();
			break;
		case Webs.SHOW_TOP_MENU:
			showTopMenu(msg.obj.toString());
			break;
		case Webs.SHOW_BOTTOM_MENU:
			showBottomMenu(msg.obj.toString());
			break;
		case Webs.GOBACK:
			goBack();
			break;
		case Webs.SHOW_DIALOG:
			showDialog(msg.obj.toString());
			break;
		case Webs.PROGRESS_BAR_JS:
		case Webs.SHOW_PROGRESS:
			showProgressBarMessage(msg.obj.toString());
			break;
		case Webs.PROGRESS_BAR_CLOSE_JS:
		case Webs.CLOSE_PROGRESS:
			closeProgressBar();
			break;
		case Webs.SHOW_GALLERY:
			showGallery(msg.obj.toString());
			break;
		case Webs.SHOW_IMAGE_XZ:
			this.showGallery(msg.obj.toString());
			break;
		case Webs.NETWORK_TIP:
			// false shows the disconnected popup; true only closes any popup already shown.
			networkTip((Boolean) msg.obj);
			break;
		case Webs.CALL_UNIONPAY_APK:
			 this.call_Unionpay_Apk(msg.obj.toString());
			break;
			
			// 物权插件实现***************start
		case Webs.PLUGIN_READ:
			pluginRead(msg.obj.toString());
			break;
		case Webs.PLUGIN_WRITE:
			pluginWrite(msg.obj.toString());
			break;
		case Webs.PLUGIN_INIT:
			pluginInit(msg.obj.toString());
			break;
			
		case Webs.PLUGIN_WQ_CHECK_CARD:
			pluginWQcheckCard();
			break;
		case Webs.PLUGIN_WQ_INIT:
			pluginWQInit(msg.obj.toString());
			break;
		case Webs.PLUGIN_WQ_READ:
			pluginWQRead(msg.obj.toString());
			break;
		case Webs.PLUGIN_WQ_STARTPOWER:
			pluginWQstartPower();
			break;
		case Webs.PLUGIN_WQ_WRITE:
			pluginWQWrite(msg.obj.toString());
			break;
			// 物权插件实现***************end
			
		default:
			execMessage(msg);
			break;
		}
	}

	/**
	 * Queuing through mHandler defers the work to a later handler turn even when called on the UI
	 * thread, so it never runs inside the caller's own message handling.
	 */
	@Override
	public void sendMessage(int msgKey, Object obj) {
		mHandler.sendMessage(IncUtil.Message(msgKey, obj));
	}

	/** 页面带进度条 */
	public void showPageProgressBar(String message) {
		// Closing first keeps a single bar; this variant's cancel closes the bar and also stops
		// the page load.
		if (mProgressbar != null)
			mProgressbar.close();
		mProgressbar = SacProgressBar.Show(this, new ProgressListener() {
			@Override
			public void Cancel() {
				closeProgressBar();
				if (mPage != null)
					mPage.stopLoading();
			}
		});
		mProgressbar.setMessage(message);
	}

	public void showProgressBar(String message) {
		if (mProgressbar != null)
			mProgressbar.close();
		// Same as showPageProgressBar but without a cancel listener.
		mProgressbar = SacProgressBar.Show(this);
		mProgressbar.setMessage(message);
	}

	/**
	 * Repeated progress updates only change the text of the bar already shown; a new bar is
	 * created only when none exists.
	 */
	public void showProgressBarMessage(String message) {
		if (mProgressbar == null)
			showProgressBar(message);
		else
			mProgressbar.setMessage(message);
	}

	public void closeProgressBar() {
		if (mProgressbar != null)
			mProgressbar.close();
		// Nulled even when already null, so the next showProgressBarMessage creates a fresh bar.
		mProgressbar = null;
	}
	/** 执行js */
	private void  exceJs(final String func) {
		// Posting defers the script to a later handler turn. The "javascript:" prefix makes
		// loadUrl run the text in the page, and the mPage check covers a runnable that runs after
		// onDestroy.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Logs.d(func);
				if (mPage != null)
					mPage.loadUrl("javascript:" + func);
			}
		});
	}
	
	/** 执行js */
	public void  callJS(Object js) {
		// Any object is accepted and converted with toString; a null argument would throw before
		// anything is posted.
		exceJs(js.toString());	
	}

	/** 隐藏系统标题部分，不能设置标题(有自定义标题) */
	public void setTitle(String title) {
		// Writes into the custom title bar view; does nothing when the layout has no titlebar_txt
		// or the title is null.
		TextView tTitle = (TextView) this.findViewById(R.id.titlebar_txt);
		if (tTitle != null && title != null) {
			tTitle.setText(title);
		}
	}
	
	/**
	 * Created on first use and shared by the top-right, top-down and bottom menus.
	 */
	private SacMenu ctrlMenu = null;
	/** 顶部右侧按钮部分菜单实现 */
	private void showTopRightMenu(final String opts) {
		// The same right-hand bar button also serves addButtonRight and showTopMenu; each call
		// replaces its text, background and click listener, so the last call decides what a click
		// does. opts is captured when the listener is set, not when it is clicked.
		Button button = (Button) this.findViewById(R.id.bar_button_right);
		if (null == button) {
			return;
		}
		button.setVisibility(View.VISIBLE);
		button.setText("");
		button.setBackgroundResource(R.drawable.button_menu);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ctrlMenu == null)
					ctrlMenu = new SacMenu(WebPageActivity.this);
				ctrlMenu.showTopRightMenu(opts);				
			}
		});
	}

	private void addButtonRight(String name) {
		Button button = (Button) this.findViewById(R.id.bar_button_right);
		if (null == button) {
			return;
		}
		button.setVisibility(View.VISIBLE);
		button.setText(name);
		button.setBackgroundResource(R.drawable.right_button_selector);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click is reported to the page as a call to window.cbRightBtnClick__().
				sendMessage(Webs.JSCRIPT_CALL, "window.cbRightBtnClick__()");
			}
		});
	}

	private void delButtonRight() {
		Button button = (Button) this.findViewById(R.id.bar_button_right);
		if (null == button) {
			return;
		}
		// INVISIBLE hides the button but keeps its layout space.
		button.setVisibility(View.INVISIBLE);		
	}

	private void showTopMenu(final String opts) {
		Button button = (Button) this.findViewById(R.id.bar_button_right);
		if (null == button) {
			return;
		}
		button.setVisibility(View.VISIBLE);
		button.setText("");
		button.setBackgroundResource(R.drawable.top_down_menu);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ctrlMenu == null)
					ctrlMenu = new SacMenu(WebPageActivity.this);
				ctrlMenu.showTopDownMenu(opts);
			}
		});

	}

	private void showGallery(String opt) {
		// This local key shadows the field: this activity is registered under a fresh key so
		// PictGallery can reach it through AdmsApp, and the field callUnique stays unchanged.
		String callUnique = IncUtil.getUnique();
		AdmsApp.mApp.setObject(callUnique, this);
		
		Intent moreCamera = new Intent(this, PictGallery.class);
		moreCamera.putExtra("opt", opt);
		moreCamera.putExtra("call.unique", callUnique);
		AdmsApp.startActivity(this, moreCamera);
	}

	private void showBottomMenu(String opts) {
		if(ctrlMenu==null) ctrlMenu = new SacMenu(this);
		ctrlMenu.showBottomMenu(opts);
	}

	/**
	 * opts is JSON with "type", "title", "message", optional "button" and "back", plus "time" for
	 * type 2. A type outside 0 to 3 shows nothing, and a missing title, message or time throws to
	 * the outer catch before show, so no dialog appears.
	 */
	private void showDialog(final String opts) {
		try {
			final JSONObject mP = new JSONObject(opts);
			
			int type = mP.getInt("type");
			if (! (type == 0 || type == 1 || type == 2 || type == 3))
				return;
			
			jsDialog = new SacDialog(this);
			jsDialog.setTitle(mP.getString("title"));
			jsDialog.setMessage(mP.getString("message"));

			try {
				// The button array is optional. One entry names the true button; two entries name
				// the false button and then the true one; other lengths keep the default names,
				// and a missing array is only logged.
				JSONArray mBtn = mP.getJSONArray("button");
				if (mBtn.length() == 1) {
					jsDialog.setBtnName(true, mBtn.getString(0));
				}
				if (mBtn.length() == 2) {
					jsDialog.setBtnName(false, mBtn.getString(0));
					jsDialog.setBtnName(true, mBtn.getString(1));
				}
				
			} catch (Exception exp) {
				exp.printStackTrace();
			}

			// 显示一个信息框,点击任何按钮后自动消失
			if (type == 0 || type == 1) {
				jsDialog.setBtnGone(false);
				jsDialog.hideButtonSplitLine();
			}
			
			// 显示自动消失的错误框
			if (type == 1) {
				jsDialog.setIcon(R.drawable.dialog_warning);
			}
			
			// 显示一个指定时间后自动消失的信息框
			if (type == 2) {
				jsDialog.setBtnGone(true);
				jsDialog.setBtnGone(false);
				jsDialog.hideButtonSplitLine();
				jsDialog.setCancelable(false);
				// Delays shorter than 3000 ms are raised to it: a time of 1000 closes after 3000
				// ms, while 5000 stays 5000.
				int time = mP.getInt("time");
				if (time < 3000)
					time = 3000;
				
				// Holding this dialog in a final local means the delayed close hits the dialog
				// created here, even if a later call has since replaced jsDialog.
				final SacDialog timed = jsDialog;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						timed.close();
					}
				}, time);
			}

			// Both buttons answer through the page function named by "back", e.g. back "onOk"
			// gives window.onOk(true) on confirm and window.onOk(false) on cancel; a missing
			// "back" is only logged.
			DialogListener mL = new DialogListener() {
				@Override
				public void Cancel() {
					try {
						String mBack = mP.getString("back");
						sendMessage(Webs.JSCRIPT_CALL, "window." + mBack + "(false)");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void Confirm() {
					try {
						String mBack = mP.getString("back");
						sendMessage(Webs.JSCRIPT_CALL, "window." + mBack + "(true)");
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

	/**
	 * Dialog created by the most recent showDialog call.
	 */
	private SacDialog jsDialog = null;

	/** 播放页面目录下的录音文件 */
	private void playAudio(String autioName) {
		JSONObject mE = new JSONObject();
		try {
			String mRoot = mPage.getUrl();
			if (mRoot.startsWith("file://")) {
				int split = mRoot.lastIndexOf("/");
				// A last "/" at index 1 or below means no usable directory, so the web res/bin
				// folder is used instead.
				if (split > 1) {
					mRoot = mRoot.substring(7, (split + 1)) + autioName;
				} else {
					mRoot = Apath.getWeb() + "res/bin/" + autioName;
				}
				File file = new File(mRoot);
				if (!file.isFile()) {
					mE.put("message", "文件不存在[" + mRoot + "]");
					sendMessage(Webs.JSCRIPT_CALL, "window.playAudioCallBack__(" + mE.toString() + ")");
				} else {
					AudioPlay.play(this, mRoot, new AudioPlay.AudioPlayListener() {
						@Override
						public void callback(String code, String message) {
							JSONObject mR = new JSONObject();
							IncUtil.JPut(mR, "code", "" + code);
							IncUtil.JPut(mR, "message", message);
							sendMessage(Webs.JSCRIPT_CALL, "window.playAudioCallBack__(" + mR.toString() + ")");
						}
					});
				}
			} else {
				mE.put("message", "未找到文件[" + autioName + "]");
				sendMessage(Webs.JSCRIPT_CALL, "window.playAudioCallBack__(" + mE.toString() + ")");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 打开地址(同 SacWindow.loadUrlPage): 网络及本地页面直接打开, 相对地址经服务器缓存为本地页面 */
	private void openUrl(String mUrl) {
		String urlPix = mUrl.toLowerCase();
		if (urlPix.startsWith("http://") || urlPix.startsWith("https://") || urlPix.startsWith("file://") || urlPix.startsWith("javascript:")) {
			if (urlPix.startsWith("file://") && !urlPix.startsWith("file:///android_asset")
					&& !new File(mUrl.substring(7).split("\\?")[0]).isFile())
				AdmsApp.mApp.Alert(getString(R.string.app_not_find_file));
			else
				mPage.loadUrl(mUrl);
			return;
		}
		// Relative paths are joined to the host and always get a query: "page/list.do" becomes
		// host + "/page/list.do?1=1&_admsType=android&_userid=" + id. The "1=1" placeholder lets
		// later parameters start with "&", including after a trailing "?".
		String full = AdmsApp.getHost() + (mUrl.startsWith("/") ? "" : "/") + mUrl;
		if (full.indexOf("?") == -1)
			full += "?1=1";
		if (full.endsWith("?"))
			full += "1=1";
		if (full.indexOf("_admsType") == -1)
			full += "&_admsType=android";
		if (full.indexOf("_userid") == -1)
			full += "&_userid=" + AdmsApp.mApp.getUserId_2();
		showProgressBarMessage(getString(R.string.app_net_caption));
		// The server page is saved into the web bin folder and then loaded as a local file; an
		// error closes the bar and shows the message as an alert.
		Http3.getFile(full, new Http3.HttpInterface() {
			public void mInfos(String message) {
			}

			public void mError(String message) {
				closeProgressBar();
				AdmsApp.mApp.Alert(message);
			}

			public void mBack(String result) {
				closeProgressBar();
				if (mPage != null)
					mPage.loadUrl("file://" + result);
			}

			public void mWrite(OutputStream os) {
			}
		}, Apath.getWebBin() + "_tmp_" + Math.abs(mUrl.hashCode()) + ".html", AdmsApp.mApp.getPassword());
	}

	/** 交给后台服务下载 */
	private void fileDownload(String opts) {
		// The download runs in this app's own service, with event "download" and the raw options
		// passed as given.
		Intent intent = new Intent(Sac.ACTION_SSL_PULL_SERVICE).setPackage(getPackageName());
		intent.putExtra("event", "download");
		intent.putExtra("option", opts);
		startService(intent);
	}

	private void goBack() {
		// Steps back through the page's history and closes the activity only when there is nothing
		// left to go back to.
		if (mPage.canGoBack()) {
			mPage.goBack();
		} else {
			WebPageActivity.this.finish();
		}
	}

	/**
	 * Removes the registry entry and closes the network popup first, then destroys the page and
	 * nulls mPage so that runnables still queued skip the page, and calls super last.
	 */
	@Override
	public void onDestroy() {
		AdmsApp.mApp.removeObject(callUnique);
		networkTipClose();
		
		mPage.destroy();
		mPage = null;
		
		super.onDestroy();

	}

	/** Activity间调用返回 */
	public void callBack(String json) {
		// Closes the progress bar, then forwards json as script to the registered caller: an
		// Explorer gets APP_CALL_JSCRIPT and another WebPageActivity gets JSCRIPT_CALL. A missing
		// key, a missing object or any other type is dropped silently.
		closeProgressBar();
		
		if(callUnique == null) return;
		Object mObject = AdmsApp.mApp.getObject(callUnique);
		if(mObject == null) return;
	    if (mObject instanceof Explorer)
	    	((Explorer)mObject).sendMessage(SacBrowser.APP_CALL_JSCRIPT, json);
	    else if(mObject instanceof WebPageActivity)
	    	((WebPageActivity)mObject).sendMessage(Webs.JSCRIPT_CALL, json);
	}



	/**
	 * Network tip popup; null whenever none is shown.
	 */
	private PopupWindow mPw = null;

	/**
	 * With page history, Back is handed to the page's Amia.back() and consumed. Without history,
	 * the first press closes the activity and returns false; repeated presses and other keys go to
	 * super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mPage.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			sendMessage(SacBrowser.APP_CALL_JSCRIPT, "Amia.back()");
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			WebPageActivity.this.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The page's pixel height is contentHeight times scale, e.g. 1000 at scale 2 is 2000. A height
	 * of 800 with scrollY 1200 reaches 2000, which is within 1 px, so -1 is sent. scrollY 0 sends
	 * 1, and a page that fits the view gets both.
	 */
	private WebPage.ScrollInterface _mScrolllistener = new WebPage.ScrollInterface() {
		@Override
		public void onSChanged(WebView view, int left, int top,
				int oldLeft, int oldTop) {
			//-1到达底部,1到达顶部
			float webViewContentHeight = view.getContentHeight()
					* view.getScale();
			float webViewCurrentHeight = view.getHeight()
					+ view.getScrollY();
			if (Math.abs(webViewContentHeight - webViewCurrentHeight) < 1) {
				view.loadUrl("javascript:Amia.onSChanged(-1)");
			}
			if (view.getScrollY() == 0) {
				view.loadUrl("javascript:Amia.onSChanged(1)");

			}
		}
	};

	@Override
	protected void onPostResume() {
		// Set on every resume, so the app always points at the activity last shown.
		AdmsApp.mApp.mCurActivity = this;
		super.onPostResume();
	}

	public void initImg() {
		// Each path in the shared Bimp.drr list becomes {fileName, fileSize}. The name is the text
		// between the last "/" and the last "." with ".jpg" added, so /sdcard/x/IMG_1.png gives
		// IMG_1.jpg, and the size is the file length in bytes. The array is passed to
		// window._xzback and the shared image state is then cleared.
		if (Bimp.drr.size() >= 1) {

			JSONArray arry = new JSONArray();
			JSONObject j;
			System.out.println("arry.length();:::" + arry.length());
			try {
				for (int i = 0; i < Bimp.drr.size(); i++) {
					j = new JSONObject();
					String path = Bimp.drr.get(i).toString();
					System.out.println("path:::" + path);
					j.put(
							"fileName",
							path.substring(path.lastIndexOf("/") + 1,
									path.lastIndexOf("."))
									+ ".jpg");
					j.put("fileSize", new File(path).length());
					arry.put(j);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("array::" + arry.toString());
			sendMessage(Webs.JSCRIPT_CALL, "window._xzback(" + arry.toString()
					+ ")");
			cheanImage();
		}
	}

	/**
	 * 1 only after pluginInit's ic_init returned 0, otherwise 0; of the reader methods, only
	 * pluginRead checks it.
	 */
	private int connectflag = 0;

	public void networkTip(boolean doing) {
		// An existing popup is always closed first, so repeated calls never stack popups.
		networkTipClose();
		if (doing == false) {
			networkTipClose();

			View view = this.findViewById(R.id.top);
			LayoutInflater layoutInflater = this.getLayoutInflater();
			LinearLayout mLayout = (LinearLayout) layoutInflater.inflate(
					R.layout.network_popupwindow, null);
			LinearLayout sLayout = (LinearLayout) mLayout
					.findViewById(R.id.network_popupwindow_layout);
			// A touch on the popup dismisses it and opens the system settings: general settings
			// when SDK_INT is above 10, wireless settings otherwise. Returning false lets the
			// touch continue to other handlers.
			sLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean  onTouch(View v, MotionEvent event) {
					if (mPw != null && mPw.isShowing()) {
						mPw.dismiss();
						mPw = null;
						if (Build.VERSION.SDK_INT > 10) {
							startActivity(new Intent(
									android.provider.Settings.ACTION_SETTINGS));
						} else {
							startActivity(new Intent(
									android.provider.Settings.ACTION_WIRELESS_SETTINGS));
						}
					}
					return false;
				}
			});
			TextView textView = (TextView) mLayout
					.findViewById(R.id.network_tip_message);
			textView.setText("网络连接已断开...");

			mPw = new PopupWindow(this);
			mPw.setBackgroundDrawable(new BitmapDrawable());// 设置空的背景，不然触摸外面不会dismiss
			mPw.setAnimationStyle(R.style.popupWindowAnimation);
			mPw.setFocusable(true);
			mPw.setTouchable(true);
			mPw.setOutsideTouchable(true);

			mPw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			mPw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			mPw.setContentView(mLayout);
			mPw.update();
			// The popup drops below the view with id top, at full width.
			mPw.showAsDropDown(view);
		}
	}

	/**
	 * 关闭网络链接提示
	 */
	private void networkTipClose() {
		// mPw is nulled even when the popup was already hidden, so isShowing checks never see a
		// stale window.
		if (mPw != null && mPw.isShowing()) {
			mPw.dismiss();
		}
		mPw = null;
	}

	/**
	 * 清除缓存
	 */
	public void cheanImage() {
		// Resets the static Bimp lists and count, which any other screen sharing them will also
		// see.
		Bimp.bmp.clear();
		Bimp.drr.clear();
		Bimp.max = 0;
	}

	/** 读卡插件 */

	private ReaderJni readerJni;

	/**
	 * Reads into a 158-byte buffer. On native code 0 the bytes become the message, and trim also
	 * strips trailing zero bytes because they decode to characters below space. Otherwise the
	 * message is the code's digits. The page always gets window.pluginRead__ with code 1 or -1,
	 * including on bad JSON.
	 */
	private void pluginRead(String opt) {
		JSONObject mR = new JSONObject();
		try {
			JSONObject mOpt = new JSONObject(opt);
			
			if (readerJni == null)
				throw new Exception("设备尚未初始化");
			if (connectflag == 0) {
				throw new Exception("设备连接失败");
			}

			int vender = mOpt.getInt("vender");
			int card_type = mOpt.getInt("card_type");
			byte[] buffer = new byte[158];
			int code = readerJni.rq_read_card_data(vender, card_type, buffer);
			String message = code == 0 ? new String(buffer) : String
					.valueOf(code);
			mR.put("code", (code == 0 ? 1 : -1));
			mR.put("message", message.trim());
		} catch (Exception e) {
			IncUtil.JPut(mR, "code", -1);
			IncUtil.JPut(mR, "message", e.getMessage());			
		}
		sendMessage(Webs.JSCRIPT_CALL, "window.pluginRead__(" + mR.toString()
				+ ")");
	}

	private void pluginWrite(String opt) {
		JSONObject mR = new JSONObject();
		try {
			JSONObject mOpt = new JSONObject(opt);
			if (readerJni == null)
				throw new Exception("设备尚未初始化");

			int vender = mOpt.getInt("vender");
			int card_type = mOpt.getInt("card_type");
			// The data string is encoded in the platform default charset before being written.
			byte[] stringArr = mOpt.getString("data").getBytes();			
			int code = readerJni.rq_wrtite_card_data(vender, card_type,
					stringArr);
			mR.put("code", (code == 0 ? 1 : -1));
			mR.put("message", String.valueOf(code));
		} catch (Exception e) {
			IncUtil.JPut(mR, "code", -1);
			IncUtil.JPut(mR, "message", e.getMessage());
		}
		sendMessage(Webs.JSCRIPT_CALL, "window.pluginWrite__(" + mR.toString()
				+ ")");
	}

	private void pluginInit(String opt) {
		JSONObject mR = new JSONObject();
		try {
			// Every call replaces the reader with a new instance. connectflag follows the ic_init
			// result, and "Port" and "Baud" must both be ints or the reply is code -1.
			readerJni = null;
			readerJni = new ReaderJni();
			JSONObject mOpt = new JSONObject(opt);
			int Port = mOpt.getInt("Port");
			
			int Baud = mOpt.getInt("Baud");
			
			int code = readerJni.ic_init(this, Port, Baud);
			connectflag = (code == 0) ? 1 : 0;
			mR.put("code", (code == 0 ? 1 : -1));
			mR.put("message", String.valueOf(code));
		} catch (Exception e) {
			IncUtil.JPut(mR, "code", -1);
			IncUtil.JPut(mR, "message", e.getMessage());
		}
		sendMessage(Webs.JSCRIPT_CALL, "window.pluginInit__(" + mR.toString()
				+ ")");
	}	

	/** 银联支付控件调用 */
	private void call_Unionpay_Apk(String opts) {

		// tn and mode must both be present and non-blank, or an alert is shown and payment never
		// starts. Bad JSON alerts as well.
		String tn = "";
		String mode = "";
		
		try {
			JSONObject p = new JSONObject(opts);
		    tn = IncUtil.JGet(p, "tn", "");
		    mode = IncUtil.JGet(p, "mode", "");
		    if(tn.trim().equals("") ||  mode.trim().equals("")) {
		    	AdmsApp.mApp.Alert("解释参数错误[tn或mode为空]");
		    	return;
		    }	    
		} catch (JSONException e) {
			AdmsApp.mApp.Alert("解释参数错误");
			e.printStackTrace();		
			return;
		}
		
		try {
			// The payment result arrives later in onActivityResult; here only a missing or
			// outdated payment plugin is handled.
			int ret = UPPayAssistEx.startPay(this, null, null, tn, mode);
			if (ret == PLUGIN_NEED_UPGRADE || ret == PLUGIN_NOT_INSTALLED) {
				AdmsApp.mApp.Alert("支付控件未找到，请安装!!!");
				// 需要重新安装控件
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示");
				builder.setMessage("完成购买需要安装银联支付控件，是否安装？");
				// Here the negative button carries the confirm label and starts the plugin
				// install, while the positive button only dismisses.
				builder.setNegativeButton("确定", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        UPPayAssistEx.installUPPayPlugin(WebPageActivity.this);
                        dialog.dismiss();
 
                    }
                });
				builder.setPositiveButton("取消",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
				builder.create().show();
			}					
		}
		catch (Exception e) {
			e.printStackTrace();
			AdmsApp.mApp.Alert("调用支付服务失败");
		}
	}

	/**
	 * Ignores requestCode: any returned intent with a "pay_result" extra is passed to
	 * window.unionpay__ as errMsg, trimmed, and a null intent is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		
		if (data == null) {
			return;
		}
		// 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
		String str = data.getStringExtra("pay_result");
		if (str != null){
			JSONObject mR = new JSONObject();
			IncUtil.JPut(mR, "errMsg", str.trim());
			sendMessage(Webs.JSCRIPT_CALL, "window.unionpay__(" + mR.toString()+")");
		}

	}


	/** 物权插件实现***************start */
	private void  pluginWQWrite(String opt){
		
		// Data is limited to 77 bytes once encoded, since index 0 of the 78-byte buffer stays 0;
		// longer data throws in arraycopy and is reported as code -1. The card library's code is
		// passed to the page unchanged.
		JSONObject mR = new JSONObject();
		
		try {
		
		// 解释参数
		JSONObject mOpt = new JSONObject(opt);
		
		int vender = mOpt.getInt("vender");
		int cardtype = mOpt.getInt("cardtype");
		String data = mOpt.getString("data");
		
		byte[] bytes = new byte[78];  
	    byte[] datas = data.getBytes();   
	    
		// 数据从第二个字节开始写入缓冲区
		System.arraycopy(datas,0,bytes,1,datas.length);
		
		int code;
		code=CardUtils.writeCardData(vender, cardtype,bytes);			
		
		mR.put("code", code);
		mR.put("message", "");
		
		} catch (Exception e) {
			IncUtil.JPut(mR, "code", -1);
			IncUtil.JPut(mR, "message", e.getMessage());
		}
		sendMessage(Webs.JSCRIPT_CALL, "window.pluginWQWrite__(" + mR.toString()
				+ ")");
	}
	
	private void  pluginWQRead(String opt){
		// Reports code 1 whenever no exception is thrown, even if the card returned null bytes, in
		// which case the message is empty.
		JSONObject mR = new JSONObject();
		
		try {
			String mResult="";
			// 解释参数
			JSONObject mOpt = new JSONObject(opt);
			int vender = mOpt.getInt("vender");
			int cardtype = mOpt.getInt("cardtype");
			
			byte[] bytes=null;
			bytes=CardUtils.readCardData(vender, cardtype);
			if(bytes != null){
				mResult = new String(bytes);
				
			}
			
			mR.put("code", 1);
			mR.put("message", mResult);
		} catch (Exception e) {
			IncUtil.JPut(mR, "code",-1);			
			IncUtil.JPut(mR, "message", e.getMessage());
		}
		sendMessage(Webs.JSCRIPT_CALL, "window.pluginWQRead__(" + mR.toString()
				+ ")");
	}
	
	private void  pluginWQInit(String opt){
		// The reset code from the card library reaches the page unchanged, with an empty message.
		JSONObject mR = new JSONObject();
		
		try {
			// 解释参数
			JSONObject mOpt = new JSONObject(opt);
			int vender = mOpt.getInt("vender");
			int cardtype = mOpt.getInt("cardtype");
			
			int code;
			code = CardUtils.resetCard(vender, cardtype);
			mR.put("code", code);
			mR.put("message", "");
		} catch (Exception e) {
			IncUtil.JPut(mR, "code", -1);
			IncUtil.JPut(mR, "message", e.getMessage());
		}
		sendMessage(Webs.JSCRIPT_CALL, "window.pluginWQInit__(" + mR.toString()
				+ ")");
	}
	
	private void  pluginWQstartPower(){
		// Code 1 means only that startPower returned without throwing.
		JSONObject mR = new JSONObject();
		
		try {
			CardUtils.startPower(this);
			mR.put("code", 1);
			mR.put("message", "");
		} catch (Exception e) {
			IncUtil.JPut(mR, "code", -1);
			IncUtil.JPut(mR, "message", e.getMessage());
		}
		sendMessage(Webs.JSCRIPT_CALL, "window.pluginWQstartPower__(" + mR.toString()
				+ ")");
	}
	
	private void  pluginWQcheckCard(){
		// The card-check string is sent as the message, or an empty string when it is null; the
		// code is 1 unless the call throws.
		JSONObject mR = new JSONObject();
		
		try {
			String flag = CardUtils.isWatchData();
			mR.put("code", 1);
			mR.put("message", flag!=null?flag:"");
		} catch (Exception e) {
			IncUtil.JPut(mR, "code", -1);
			IncUtil.JPut(mR, "message", e.getMessage());
		}
		sendMessage(Webs.JSCRIPT_CALL, "window.pluginWQcheckCard__(" + mR.toString()
				+ ")");
	}
/** 物权插件实现***************end */		


}
