/*
 * Login screen. After validating input, checkInput tests the server. When it is reachable, login
 * posts credentials to sysService and passes the returned dataset to Update. Otherwise localLogin
 * compares the input against the cached "loginparam", which is allowed only when offline mode was
 * enabled by an earlier online login. UI changes go through sendMessage and the Handler, including
 * those from network callbacks and the captcha download thread. Cancelling the progress dialog
 * sets mCancel, so callbacks already in flight drop their results.
 */
package com.syrerel.gas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syrerel.gas.b64.Base64;
import com.syrerel.gas.lib.NetWork;
import com.syrerel.gas.plugins.Cookie;
import com.syrerel.gas.plugins.Http;
import com.syrerel.gas.plugins.Update;
import com.syrerel.gas.weight.DialogListener;
import com.syrerel.gas.weight.ProgressListener;
import com.syrerel.gas.weight.SacDialog;
import com.syrerel.gas.weight.SacProgressBar;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity implements ProgressListener {

	/**
	 * Same values as Load's constants; Update's codes arrive here unchanged through
	 * mUpdateListener.
	 */
	public static final int DIALOG_MESSAGE = 21;
	public static final int DIALOG_CLOSE = 23;
	public static final int APP_UPDATE_RETURN = 31;
	public static final int APP_UPDATE_ERROR = 32;

	public static final int DOWNLOAD_CHECK_CODE = 33;
	public static final int DOWNLOAD_CHECK_END = 34;
	public static final int EXIT_APP = 35;

	private EditText mUserid = null;
	private EditText mPassword = null;
	private EditText mImagecode = null;
	public AdmsApp app = null;
	/**
	 * Save-password setting, read again each time a login succeeds.
	 */
	boolean mAuto = false;
    /**
     * Offline permission, read once in onCreate and not refreshed after settings return.
     */
    boolean mOffline =false;
	/**
	 * Set when the progress dialog is cancelled and cleared at each new submit; pending callbacks
	 * check it and stop.
	 */
	boolean mCancel = false;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		setContentView(R.layout.login);

		app = (AdmsApp) getApplication();// 取得全局变量

		mAuto = Config.getSavePassword();
		mOffline = Config.getBoolean("offline",false);
		mUserid = (EditText) findViewById(R.id.login_userid);
		mPassword = (EditText) findViewById(R.id.login_password);
		mImagecode = (EditText) findViewById(R.id.login_imagecode);

		Button mLogin = (Button) findViewById(R.id.login_start);
		mLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// While a progress dialog exists, further taps are ignored. Cancel and
				// closeProgressBar clear it.
				if (progress == null) {
					checkInput();
				}
			}
		});
		LinearLayout mSetting = (LinearLayout) findViewById(R.id.settinglayout);
		mSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showSetting();
			}
		});

		ImageView mImage = (ImageView) findViewById(R.id.login_imagebitmap);
		mImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startDownloadCheckCode();
			}
		});

		loadLoginView();
		if (app.getClientId().equals("") && "www.demo.example:9299".equals("")) {
			showSetting();
		}
		Cookie.cleanTempCookie();
		AdmsApp.net_timer_laster = 0;
	}

	/**
	 * Records whether the captcha row was visible when the view was loaded.
	 */
	private boolean mIsShowImageCode = false;

	/**
	 * Runs on create and again after the settings screen returns. A captcha is fetched only when
	 * its layout is visible.
	 */
	private void loadLoginView() {
		AdmsApp.logined = false;
		// 初始化数据
		mUserid.setText(app.getUserId_2());
		if (mAuto) {
			mPassword.setText(app.getPassword());
		}

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_imagecode);
		if (layout.getVisibility() == View.VISIBLE) {
			mIsShowImageCode = true;
			startDownloadCheckCode();
		}
	}

	private void showSetting() {
		Intent intent = new Intent(this, Set.class);
		intent.putExtra("viewName", "登录");
		// 0x5a is the request code onActivityResult matches to reload after settings.
		AdmsApp.startForActivity(this, 0x5a, intent);
	}

	private void checkInput() {
		final String _userid = mUserid.getText().toString().trim();
		final String _password = mPassword.getText().toString().trim();
		final String _imagecode = mImagecode.getText().toString().trim();
		// Checked after trimming, so input made only of spaces counts as empty.
		if (_userid.equals("") || _password.equals("")) {
		    app.Alert("请输入帐号与密码");
			return;
		}
		mUserid.setText(_userid);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_imagecode);
		// The captcha is required only while its row is shown.
		if (layout.getVisibility() == View.VISIBLE && _imagecode.equals("")) {
			alert("请输入验证码");
		} else {
			mCancel = false;
			sendMessage(DIALOG_MESSAGE, "连接服务中...");
			new NetWork(this).testAddressForMia(new NetWork.NetWorkListener() {
				@Override
				public void Action(int code) {
					// The dialog closes before the cancel check, so a cancelled attempt leaves no
					// dialog behind.
					sendMessage(DIALOG_CLOSE, "");
					if (mCancel) return;
					// Any result other than CONNECTED falls back to offline login.
					if (NetWork.CONNECTED == code) {
						login(_userid, _password, _imagecode);
					} else {
					    localLogin(_userid, _password);
					}
				}
			});
		}
	}
	/**
	 * 脱机登录
	 * */
	private void localLogin(String _userid, String _password) {
		// Needs offline mode and a cached login dataset. Credentials must match the cached
		// user.userid and user.password exactly: "abc" typed against a cached "abc" opens
		// Explorer, while "ABC" shows an error. A malformed cache is only printed, with no message
		// to the user.
		if (mOffline) {
		    String _tR = Config.getString("loginparam", "");
		    if(_tR.equals("")){
		        alert(get(R.string.app_offine_first));
		    }else{
		        try {
                    JSONObject mR = new JSONObject(_tR);
                    JSONObject mL = mR.getJSONObject("user");
                    String mUser = mL.getString("userid");
                    String mPass = mL.getString("password");
                    if (_userid.equals(mUser) && _password.equals(mPass)) {
                        app.sysNotice(
                                R.drawable.offline,
                                "脱机模式",
                                "温馨提示",
                                "当前脱机运行，请及时连网同步到服务器");
                        showMain();
                    }else{
                        alert("帐号、密码错误");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
		    }
		} else {
			alert(get(R.string.app_network_data_error));
		}
	}

	/**
	 * 请求登录验证
	 * */
	private void login(String userid, String password, String imagecode) {
		// Only code "1" proceeds and "-1" shows the server message. A code other than "-1" and "1"
		// takes neither branch.
		sendMessage(DIALOG_MESSAGE, get(R.string.app_login_doing));
		final String param = getLoginParam(userid, password, imagecode); // 登录参数放在请求体里, 不进地址
		Http.HttpInterface mFace = new Http.HttpInterface() {
			@Override
			public void mError(String message) {
				AdmsApp.logined = false;
				sendMessage(DIALOG_CLOSE, "");
				alert(message);
			}

			@Override
			public void mBack(String result) {
				// A reply that arrives after cancel is discarded without touching the UI.
				if (mCancel) return;
				try {
					JSONObject mR = new JSONObject(result);
					String code = IncUtil.NULL(mR.getString("code"), "-1");
					if (code.equals("-1")) {
						sendMessage(DIALOG_CLOSE, "");
						alert(IncUtil.NULL(mR.getString("message")));
					} else if (code.equals("1")) {
						AdmsApp.logined = true;
						autoSevePassword();
						mR = mR.getJSONObject("dataset");
						if (mR == null) {
							sendMessage(DIALOG_CLOSE, "");
							alert("读取验证内容失败");
						} else {
							// Cached for later offline logins in localLogin.
							Config.setValue("loginparam", new JSONObject(mR
									.toString()).toString());
							Config.setValue("offline",Boolean.valueOf(IncUtil.NULL(mR.getString("offline"), "false")));
							// APP_UPDATE_RETURN then opens Explorer, and APP_UPDATE_ERROR asks
							// whether to retry.
							Update.UpdateVersion(Login.this, mR,
									mUpdateListener);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					sendMessage(DIALOG_CLOSE, "");
					alert("请求验证失败");
				}
			}

			@Override
			public void mWrite(OutputStream os) {
				try {
					os.write(param.getBytes("UTF-8"));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void mInfos(String message) {
			}
		};
		Http.getContent(Durl(AdmsApp.getHost() + "/mia/sysService"), mFace);
	}

	private void showMain() {
		AdmsApp.logined = true;
		Intent intent = new Intent(this, Explorer.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AdmsApp.startActivity(this, intent);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored: returning from settings always reinitialises the app and
		// refills the form.
		if (requestCode == 0x5a) {
			app.init();
			loadLoginView();
		}
	}

	private String Durl(String url) {
		return url.replace(" ", "%20");
	}

	/**
	 * Same encoding as Load.getLoginParam: the parameters are Base64-encoded and then
	 * percent-encoded into one _qString field.
	 */
	private String getLoginParam(String userid, String password, String imagecode) {
		StringBuffer uri = new StringBuffer();
		uri.append("&_at=login");
		uri.append("&_userid=" + userid);
		uri.append("&_password=" + password);
		uri.append("&_imei=" + AdmsApp.getIMEI());
		uri.append("&_os=android");
		uri.append("&_version=demo_20150525_01");
		uri.append("&_number=" + AdmsApp.getLineNumber(this));
		uri.append("&_model=" + AdmsApp.getMobileModel());
		uri.append("&_res=" + Config.getString("webres", "-1"));
		uri.append("&_tlate=" + Config.getString("_tlate", "-1"));
		uri.append("&_imagecode=" + imagecode);
		return "_qString=" + Uri.encode(Base64.encode(uri.toString()));
	}

	/**
	 * Unlike Load, this always overwrites the saved user ID with the typed one. The password is
	 * saved only when the setting is on.
	 */
	private void autoSevePassword() {
		// 保存帐号与密码
		mAuto = Config.getSavePassword();
		Config.setValue("userid", mUserid.getText().toString());
		if (mAuto) {
			Config.setValue("password", mPassword.getText().toString());
		}
	}

	/**
	 * A new Message is made for each call; posting it moves the work onto the handler's thread.
	 */
	public void sendMessage(int code, String message) {
		Message msg = new Message();
		msg.what = code;
		msg.obj = message;
		handler.sendMessage(msg);
	}

	/**
	 * Routes dialog text, update results and captcha completion onto the UI thread.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message m) {
			switch (m.what) {
			case DIALOG_MESSAGE:
				setProgressBarMessage(m.obj.toString());
				break;
			case DIALOG_CLOSE:
				closeProgressBar();
				break;
			case APP_UPDATE_RETURN:
				closeProgressBar();
				showMain();
				break;
			case APP_UPDATE_ERROR:
				updateError();
				break;
			case DOWNLOAD_CHECK_CODE:
				startDownloadCheckCode();
				break;
			case DOWNLOAD_CHECK_END:
				endDownloadCheckCode(m.obj.toString());
				break;
			case EXIT_APP:
				app.exit();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Written by the download thread and read only after its DOWNLOAD_CHECK_END message arrives.
	 */
	private Bitmap bitmap = null;

	/**
	 * With no host set, it ends at once with a message. Otherwise a background thread fetches the
	 * image with 30-second connect and read timeouts. Any exception swaps in the warning drawable.
	 * If decodeStream returns null, the old image stays because the end step skips null.
	 */
	private void startDownloadCheckCode() {
		if (AdmsApp.getHost().equals("")) {
			sendMessage(DOWNLOAD_CHECK_END, "服务器地址未设置");
		} else {
			sendMessage(DIALOG_MESSAGE, "获取验证码...");
			new Thread() {
				@Override
				public void run() {
					try {
						String url = new StringBuilder(AdmsApp.getHost()).append(
								"/mia/miaServices?").append(
								"_dataType=checkcode&imei=").append(
										AdmsApp.getIMEI()).toString();
						URL aURL = new URL(url);
						URLConnection con = aURL.openConnection();
						con.setReadTimeout(30000);
						con.setConnectTimeout(30000);
						con.connect();
						InputStream is = con.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);
						bitmap = BitmapFactory.decodeStream(bis);
						bis.close();
						is.close();
					} catch (Exception e) {
						bitmap = BitmapFactory.decodeResource(getResources(),
								R.drawable.dialog_warning);
					}
					sendMessage(DOWNLOAD_CHECK_END, "");
				}
			}.start();
		}
	}

	/**
	 * 获取验证码结束，对验证码进行处理
	 * */
	public void endDownloadCheckCode(String msg) {
		// Closes the "获取验证码..." dialog, then shows the image and any error text.
		sendMessage(DIALOG_CLOSE, "");
		if (bitmap != null) {
			ImageView mImage = (ImageView) findViewById(R.id.login_imagebitmap);
			mImage.setImageBitmap(bitmap);
		}
		if (!msg.equals("")) {
			alert(msg);
		}
	}

	/**
	 * 进度框取消事件
	 * */
	@Override
	public void Cancel() {
		// Clearing progress lets the login button work again and makes the next DIALOG_MESSAGE
		// build a new bar.
		mCancel = true;
		progress = null;
	}

	/**
	 * 更新资源异常，询问是否重新登录
	 * */
	private void updateError() {
		// Cancel opens Explorer without the update. Confirm repeats checkInput with whatever the
		// fields hold now.
		SacDialog dialog = SacDialog.Show(this, new DialogListener() {
			@Override
			public void Cancel() {
				showMain();
			}

			@Override
			public void Confirm() {
				checkInput();
			}

		}, "更新资源异常，是否重新登录", "同步异常", R.drawable.dialog_error);
		dialog.setBtnName(false, "忽略异常");
		dialog.setBtnName(true, "重新登录");
	}

	private Update.UpdateListener mUpdateListener = new Update.UpdateListener() {
		@Override
		public void message(int what, String message) {
			sendMessage(what, message);
		}
	};

	/**
	 * Non-null only while a dialog is shown; it also acts as the busy flag for the login button.
	 */
	private SacProgressBar progress = null;

	/**
	 * Passes this activity as the listener, so cancelling the bar calls Cancel.
	 */
	private void showProgressBar() {
		if (progress == null) {
			progress = SacProgressBar.Show(this, this);
		}
		if (!progress.isShowing()) {
			progress.show();
		}
	}

	private void closeProgressBar() {
		if (progress != null) {
			progress.close();
		}
		progress = null;
	}

	/**
	 * Creates and shows the bar on demand, so the first message also opens the dialog.
	 */
	private void setProgressBarMessage(String message) {
		if (progress == null) {
			showProgressBar();
		}
		progress.setMessage(message);
	}

	public void alert(String info) {
		app.Alert(info);
	}

	private String get(int id) {
		return getResources().getString(id);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back exits the whole app instead of returning to an earlier screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    app.exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	public void onStart() {
		// Refills the user ID each time the screen becomes visible.
		if (mUserid != null) {
			mUserid.setText(app.getUserId_2());
		}
		super.onStart();
	}
}
