/*
 * Splash activity. It records the screen size, restarts the pull service, and then either opens
 * Explorer at once or runs a startup chain through its Handler. Each stage posts the next message
 * instead of calling it directly: START unpacks local resources, INIT_OK or INIT_FAIL leads to
 * TEST_SERVER_IP, and a reachable server leads to UPDATE_RES. UPDATE_RES posts a login request
 * whose dataset goes to Update.UpdateVersion, and Update's replies come back through
 * mUpdateListener into the same Handler. Login failures open the Login activity. A failed
 * connection or any update result opens Explorer.
 */
package com.syrerel.gas;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.syrerel.gas.b64.Base64;
import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.lib.NetWork;
import com.syrerel.gas.lib.Sac;
import com.syrerel.gas.mqtt.MQTTService;
import com.syrerel.gas.plugins.Apath;
import com.syrerel.gas.plugins.Http;
import com.syrerel.gas.plugins.Update;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Load extends Activity {

	private AdmsApp app = null;
	private TextView text = null;

	boolean mAuto = false;

	/**
	 * mUpdateListener forwards Update's codes to the handler unchanged, so these codes are the
	 * ones the switch must match. Their values equal Login's same-named constants.
	 */
	public static final int DIALOG_MESSAGE = 21;
	public static final int DIALOG_CLOSE = 23;
	public static final int APP_UPDATE_RETURN = 31;
	public static final int APP_UPDATE_ERROR = 32;
	public static final int DOWNLOAD_CHECK_CODE = 33;
	public static final int DOWNLOAD_CHECK_END = 34;
	public static final int EXIT_APP = 35;

	/**
	 * Startup stage codes. INIT_OK and INIT_FAIL are also passed to SacInit.initAssets as the
	 * codes it reports back with.
	 */
	public static final int START = 79;
	public static final int INIT_OK = 80;
	public static final int INIT_FAIL = 81;
	public static final int UPDATE_RES = 82;
	public static final int UPDATE_RES_OK = 83;
	public static final int UPDATE_RES_FAIL = 84;
	public static final int TEST_SERVER_IP = 85;
	public static final int SHOW_MAIN = 86;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load);
		app = (AdmsApp) getApplication();

		// The screen size goes into static AdmsApp fields before any later screen is started.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		AdmsApp.SCREEN_WIDTH = dm.widthPixels;
		AdmsApp.SCREEN_HEIGHT = dm.heightPixels;

		// 服务
		refreshService();
		text = (TextView) findViewById(R.id.logintip);

		// When isActivity() is true, the whole check chain is skipped and Explorer opens directly.
		if (app.isActivity()) {
			reset();
		} else {
			handler.sendEmptyMessage(START);
		}

	}

	private void refreshService() {
		// Stopping and then starting restarts the service even if it is already running.
		// setPackage keeps the action limited to this package.
		Intent iService = new Intent(Sac.ACTION_SSL_PULL_SERVICE).setPackage(getPackageName());
		stopService(iService);
		startService(iService);
	}

	/**
	 * Created with the no-arg constructor, so messages run on the looper of the thread that built
	 * the activity. Network callbacks reach the UI only by posting here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message m) {
			switch (m.what) {
			case START:
				preTip("正在初始化...");
				// initDemo reports with code 1 for both outcomes, which matches no case, so only
				// initLocalFile's INIT_OK/INIT_FAIL advances the chain.
				if (app.getIsDemo()) initDemo();
				initLocalFile();
				break;
			case INIT_OK:
				handler.sendEmptyMessage(TEST_SERVER_IP);
				break;
			case INIT_FAIL:
				// An initialisation failure is shown but does not stop the connection test.
				alert("初始化环境异常");
				handler.sendEmptyMessage(TEST_SERVER_IP);
				break;
			case UPDATE_RES:
				preTip("运行版本检查...");
				// Uses the fixed account values, not anything the user typed.
				login("adms", "PASSWORD_PLACEHOLDER", "");
				break;
			case TEST_SERVER_IP:
				preTip("测试服务连接...");
				new NetWork(Load.this).testAddressForMia(new NetWork.NetWorkListener() {
					@Override
					public void Action(int code) {
						// Only NetWork.ERROR skips login and opens Explorer; any other code
						// continues to the login request.
						if (NetWork.ERROR == code) {
							alert("连接服务失败!");
							handler.sendEmptyMessage(SHOW_MAIN);
						} else {
							handler.sendEmptyMessage(UPDATE_RES);
						}
					}
				});
				break;
			case SHOW_MAIN:
				showMain();
				break;
			case DIALOG_MESSAGE:
				preTip(m.obj.toString());
				break;
			case APP_UPDATE_RETURN:
				showMain();
				break;
			case APP_UPDATE_ERROR:
				preTip(m.obj.toString());
				alert(m.obj.toString());
				showMain();
				break;
			case EXIT_APP:
				app.exit();
				break;
			case UPDATE_RES_FAIL:
			// -1 is posted when the login reply cannot be parsed as JSON.
			case -1:
				AdmsApp.startActivity(Load.this, new Intent(Load.this, Login.class));
				finish();
				break;
			default:
				break;
			}
		}
	};

	public void alert(String info) {
		app.Alert(info);
	}

	/**
	 * Posts the encoded parameters to sysService. Unlike Login, any code that does not resolve to
	 * "-1" counts as success here.
	 */
	private void login(String userid, String password, String imagecode) {
		final String param = getLoginParam(userid, password, imagecode); // 登录参数放在请求体里, 不进地址
		Http.HttpInterface mFace = new Http.HttpInterface() {
			@Override
			public void mError(String message) {
				AdmsApp.logined = false;
				alert(message);
				handler.sendEmptyMessage(UPDATE_RES_FAIL);
			}

			@Override
			public void mBack(String result) {
				try {
					JSONObject mR = new JSONObject(result);
					if (IncUtil.NULL(mR.getString("code"), "-1").equals("-1")) {
						AdmsApp.logined = false;
						alert(IncUtil.NULL(mR.getString("message")));
						handler.sendEmptyMessage(UPDATE_RES_FAIL);
					} else {
						AdmsApp.logined = true;
						autoSevePassword();
						mR = mR.getJSONObject("dataset");
						if (mR == null) {
							alert("读取验证内容失败");
							handler.sendEmptyMessage(UPDATE_RES_FAIL);
						} else {
							// A copy of the dataset is kept as "loginparam"; Login.localLogin
							// later checks offline credentials against its "user" object.
							Config.setValue("loginparam", new JSONObject(mR.toString()).toString());
							Config.setValue("offline", Boolean.valueOf(IncUtil.NULL(mR.getString("offline"), "false")));

							Config.setValue("pushaddress", IncUtil.NULL(IncUtil.JGet(mR, "pushaddress", "push.demo.example")));
							Config.setValue("pushport", IncUtil.NULL(IncUtil.JGet(mR, "pushport", "8287")));
							// The push address and port are written first so the keep-alive thread
							// sees them.
							MQTTService.instance.startKeepAliveThread();

							// Update reports its progress and result through mUpdateListener,
							// which feeds the handler.
							Update.UpdateVersion(Load.this, mR, mUpdateListener);
						}
					}
				} catch (JSONException e) {
					alert("读取验证内容失败");
					handler.sendEmptyMessage(-1);
					e.printStackTrace();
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

	private Update.UpdateListener mUpdateListener = new Update.UpdateListener() {
		@Override
		public void message(int what, String message) {
			Message msg = new Message();
			msg.what = what;
			msg.obj = message;
			handler.sendMessage(msg);
		}
	};

	/**
	 * Marks the session logged in on every path that reaches it, including after a failed
	 * connection test.
	 */
	private void showMain() {
		AdmsApp.logined = true;
		Intent intent = new Intent(this, Explorer.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AdmsApp.startActivity(this, intent);
		this.finish();
	}

	/**
	 * Only spaces are escaped, for example "a b/c" becomes "a%20b/c".
	 */
	private String Durl(String url) {
		return url.replace(" ", "%20");
	}

	/**
	 * Builds a query-style string that starts with "&", Base64-encodes it, then percent-encodes
	 * the result. Uri.encode escapes the Base64 characters "+", "/" and "=", so the value survives
	 * as a single form field.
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
		System.out.println("res:" + Config.getString("webres", "-1"));
		return "_qString=" + Uri.encode(Base64.encode(uri.toString()));
	}

	/**
	 * Leaves an existing saved user ID untouched. Otherwise it stores the demo ID, and stores the
	 * password only when the save-password setting is on.
	 */
	private void autoSevePassword() {
		// 保存帐号与密码
		mAuto = Config.getSavePassword();
		if (!Config.getString("userid", "").equals("")) return; // 用户已保存的帐号与密码不覆盖
		Config.setValue("userid",  "demo_user");
		if (mAuto) {
			Config.setValue("password", "PASSWORD_PLACEHOLDER");
		}
	}

	/**
	 * The marker file shows whether cache.zip was already unpacked. When unpacking is needed,
	 * webres is reset to "-1" so the next login reports no resource version. An exception still
	 * sends INIT_OK, so startup always continues.
	 */
	public void initLocalFile() {
		try {
			File f = new File(Apath.getWeb() + "/res/adms.abc");
			if (!f.exists()) {
				SacInit.initAssets(this, handler, INIT_OK, INIT_FAIL, "cache.zip", Apath.getWeb());
				Config.setValue("webres", "-1");
			} else {
				handler.sendEmptyMessage(INIT_OK);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(INIT_OK);
		}

	}

	/**
	 * Unpacks demo.zip into the demo folder; its result codes are ignored by the handler.
	 */
	public void initDemo() {
		// 解压演示资源
		SacInit.initAssets(this, handler, 1, 1, "demo.zip", Apath.getDemo());
	}

	/**
	 * Opens Explorer without FLAG_ACTIVITY_NEW_TASK, unlike showMain.
	 */
	private void reset() {
		Intent intnet = new Intent();
		intnet.setClass(this, Explorer.class);
		AdmsApp.startActivity(this, intnet);
		this.finish();
	}

	private void preTip(String info) {
		text.setText(info);
	}

	/**
	 * The result is only logged; no request is started from this activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logs.d(String.valueOf(requestCode) + "/" + resultCode);
	}

}
