/*
 * Settings screen that loads stored preferences into its views, lets the user toggle automatic
 * message acceptance, pick a reminder style through SetOptions, open the password screen, and edit
 * the server address. Both the title-bar button and the back key go through checkSetting, which
 * validates the address, saves it under "client" and tests it over the network before the activity
 * closes. Results from SetOptions are written to Config, and initStatue then runs again to refresh
 * the display.
 */
package com.syrerel.gas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerel.gas.lib.NetWork;
import com.syrerel.gas.plugins.InnerIp;
import com.syrerel.gas.weight.DialogListener;
import com.syrerel.gas.weight.SacDialog;
import com.syrerel.gas.weight.SacProgressBar;

public class Set extends Activity{
	private boolean mSavePassword = false;
	private boolean mAutoAccept = true;
	private String mAutoAcceptStyle;
	/**
	 * Request codes double as result codes: SetOptions hands back the code it was given through
	 * setResult, so onActivityResult switches on resultCode to tell which list replied.
	 */
	private final int REQEUST_ACCEPT_STYLE = 100;
	private final int REQEUST_MENU_STYLE = 101;
	private final int REQUEST_PASSWORD_UPDATE = 102;
	
	private EditText mUserid;
	private EditText mServerIp;
	private SacProgressBar mProgress = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set);
		TextView mContent = (TextView)findViewById(R.id.titlebar_txt);
		mContent.setText(R.string.sys_set);
		Button mMenu = (Button)findViewById(R.id.bar_button_left);
		mMenu.setOnClickListener(new OnClickListener(){public void onClick(View arg0) {checkSetting();}});
		mMenu.setVisibility(View.VISIBLE);
		initStatue();
	}
	
	/**
	 * Reads Config into the views and attaches click listeners; it runs on creation and again
	 * after each option result, replacing the listeners each time.
	 */
	private void initStatue(){
		mAutoAccept = Config.getAutoAcceptMessage();
		// pushstyle holds an index string into ssl_push_text; the default "1" selects the second
		// entry of that array.
		mAutoAcceptStyle = Config.getString("pushstyle","1");
		mServerIp = (EditText)findViewById(R.id.server_address);
		mServerIp.setText(Config.getString("client","www.gas-service.example:9299"));
		ImageView mAccept = (ImageView)findViewById(R.id.auto_accept);
		changeSwitchImage(mAccept,mAutoAccept  ? R.drawable.switch_on : R.drawable.switch_off );
		mAccept.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// The toggle is persisted at once under "pushaccept", independent of the address
				// check done on leaving.
				mAutoAccept = !mAutoAccept;
				changeSwitchImage((ImageView)v,mAutoAccept ? R.drawable.switch_on : R.drawable.switch_off);
				Config.setValue("pushaccept",mAutoAccept);
			}
		});
		
		RelativeLayout mLayout = (RelativeLayout)findViewById(R.id.message_style_layout);
		mLayout.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				// The current style is passed as DefValue so SetOptions can mark the matching
				// entry; the chosen value comes back in onActivityResult.
				showOption(REQEUST_ACCEPT_STYLE,"提醒设置",R.array.ssl_push_text,R.array.ssl_push_value,mAutoAcceptStyle);
			}
		});
		
		findViewById(R.id.set_pwd_update).setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {showPwdUpdate();}
		});
		
		TextView mSound = (TextView)findViewById(R.id.set_sound_value);
		// parseInt throws on a non-numeric pushstyle and the array lookup throws if the index is
		// out of range, so the entries of ssl_push_value must be valid indices into ssl_push_text.
		mSound.setText(Decode(R.array.ssl_push_text, Integer.parseInt(mAutoAcceptStyle)));
	}
	
	private void showOption(int requestCode,String title,int keyid,int valueid,String defvalue){
		Intent intent = new Intent(this,SetOptions.class);
		intent.putExtra("Keys", keyid);
		intent.putExtra("Values", valueid);
		intent.putExtra("Title", title);
		intent.putExtra("DefValue", defvalue);
		intent.putExtra("Reqeustcode", requestCode);
		AdmsApp.startForActivity(this, requestCode, intent);
	}
	
	private void showPwdUpdate(){
		Intent intent = new Intent(this,SetPwd.class);
		AdmsApp.startForActivity(this, REQUEST_PASSWORD_UPDATE, intent);
	}
	
	private void changeSwitchImage(ImageView v, int resid){v.setImageResource(resid);}
	
	private String Decode(int resid,int index){return getResources().getStringArray(resid)[index];}
	
	/**
	 * Chooses the address to save: empty input falls back to the built-in default, the default
	 * itself is kept, and other input is accepted only if InnerIp classifies it as an inner IP or
	 * it contains "demo" or "adamancy". For example "abc.demo.net" is accepted by the substring
	 * check whatever InnerIp returns. Rejected input shows an alert and leaves curAddress empty,
	 * which then also opens the must-be-set dialog.
	 */
	private void checkSetting(){
		String mIP = mServerIp.getText().toString().trim();
		String f_dns = "www.gas-service.example:9299";
		// ip地址、dns地址判断
		String curAddress = "";
		if (mIP.equals("")){
			if (f_dns.equals("")) curAddress = "";
			else curAddress = f_dns;
		}else{
			if (mIP.equals(f_dns)) curAddress = f_dns;
			else{
				if (InnerIp.isInnerIP(mIP)){
					curAddress = mIP;
				}else{
					if (mIP.indexOf("demo")>-1 || mIP.indexOf("adamancy")>-1){
						curAddress = mIP;
					}else{
						AdmsApp.mApp.Alert("地址格式解释失败");
					}
				}
			}
		}
		// 提交判断
		if (curAddress.equals("")){
			comfirm("服务器地址必须设置");
		}else{
			// 保存配置；执行检查
			mProgress = SacProgressBar.Show(this);
			mProgress.setMessage(getResources().getString(R.string.app_set_client_update));
			Config.setValue("client", curAddress);
			
			(new NetWork(this)).testAddressForMia(new NetWork.NetWorkListener(){
				public void Action(int code) {
					// The progress bar is closed for every outcome; a code other than CONNECTED or
					// ERROR only closes it and leaves the screen open.
					if (mProgress!=null && mProgress.isShowing()) mProgress.close();
					if (code == NetWork.CONNECTED){
						exitSet();
					}
					if (code == NetWork.ERROR){
						// 检查失败
						comfirm("连接失败，请核查地址");
					}
				}
			});
		}
	}
	
	// 确认
	private void comfirm(String errorinfo){
		// The dialog's cancel action leaves the screen through exitSet, while confirm does nothing
		// and keeps the user here to correct the address.
		SacDialog mDialog = SacDialog.Show(this, new DialogListener(){
			public void Cancel() {
				exitSet();
			}
			public void Confirm() {}
		},errorinfo);
		mDialog.setBtnName(true, "重置");
		mDialog.setBtnName(false, "退出");
	}

	/**
	 * A non-empty field overwrites "client" with the typed text as is; an empty field keeps what
	 * checkSetting stored, which is the default address.
	 */
	private void exitSet(){
		// 空地址已按默认地址检查并保存
		String mIP = mServerIp.getText().toString().trim();
		if (!mIP.equals("")) Config.setValue("client", mIP);
		AdmsApp.exitActivity(this);
	}
	
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		// Back is routed through checkSetting so the address is validated and tested before
		// leaving; super is not called for this key.
		if (keyCoder == KeyEvent.KEYCODE_BACK){
			checkSetting();
			return false;
		}else
			return super.onKeyDown(keyCoder, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// A null intent skips everything here. Any non-null result, including codes not handled by
		// the switch, still triggers initStatue to refresh the views.
		if (data != null){
			Bundle b;
			b = data.getExtras();
			switch (resultCode) {
			case REQEUST_ACCEPT_STYLE:
				Config.setValue("pushstyle", b.getString("Value"));
				break;
			case REQEUST_MENU_STYLE :
				Config.setValue("style", b.getString("Value"));
				break;
			default:
			}
			initStatue();
		}
	}

}
