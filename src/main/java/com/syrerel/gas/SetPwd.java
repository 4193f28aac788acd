/*
 * Password-change screen: checkInput validates the three fields and compares the current password
 * with the one AdmsApp holds, Update asks for confirmation, and sendUpdate sends the user id and
 * both passwords to the server. The entered values are kept in fields because they are read again
 * when the request body is built and when the reply is handled. callback closes the progress bar
 * and, when the JSON reply has code "1", stores the new password in Config and closes the screen.
 */
package com.syrerel.gas;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syrerel.gas.b64.Base64;
import com.syrerel.gas.plugins.Http;
import com.syrerel.gas.weight.DialogListener;
import com.syrerel.gas.weight.SacDialog;
import com.syrerel.gas.weight.SacProgressBar;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPwd extends Activity{
	private String newString = "";
	private String curString = "";
	private SacProgressBar progress = null;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setupdatepwd);
		Button mMenu = (Button)findViewById(R.id.bar_button_left);
		mMenu.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {finish();}
		});
		mMenu.setText(R.string.sys_set);
		mMenu.setVisibility(View.VISIBLE);
		TextView mTitle = (TextView)findViewById(R.id.titlebar_txt);
		mTitle.setText(R.string.title_update_password);
		Button mSave = (Button)findViewById(R.id.set_pwd_save);
		mSave.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {checkInput();}
		});
		TextView mTip = (TextView)findViewById(R.id.set_pwd_tip);
		mTip.setText("密码由数字或字符组成，区分大小写(不能包含空格)");
	}
	
	private void checkInput(){
		EditText curPwd = (EditText)findViewById(R.id.set_pwd_cur);
		EditText newPwd = (EditText)findViewById(R.id.set_pwd_new);
		EditText chePwd = (EditText)findViewById(R.id.set_pwd_check);
		// The passwords are stored in fields before validation; sendUpdate and callback reuse
		// them.
		curString = curPwd.getText().toString();newString = newPwd.getText().toString();String cheString = chePwd.getText().toString();
		// Checks run in order and stop at the first failure, focusing the field at fault; a wrong
		// current password or a mismatched confirmation also clears that field.
		if (curString.equals("")){AdmsApp.mApp.Alert("请输入当前密码");curPwd.requestFocus();return;}
		if (newString.equals("")){AdmsApp.mApp.Alert("请输入新密码");newPwd.requestFocus();return;}
		if (cheString.equals("")){AdmsApp.mApp.Alert("请输入确认密码");chePwd.requestFocus();return;}
		if (!curString.equals(AdmsApp.mApp.getPassword())){
			AdmsApp.mApp.Alert("当前密码不正确");curPwd.setText("");curPwd.requestFocus();return;}
		if (!newString.equals(cheString)){
			AdmsApp.mApp.Alert("确认密码不正确");chePwd.setText("");chePwd.requestFocus();return;}
		Update();
	}
	
	private void Update(){
		SacDialog.Show(this,new DialogListener(){
			public void Cancel() {}
			public void Confirm() {sendUpdate();}
		}, "确认修改");
	}
	
	private void sendUpdate(){
		progress = SacProgressBar.Show(this);
		progress.setMessage("正在处理...");
		// Each value is Base64-encoded and then URI-encoded, so characters such as '+', '/' and
		// '=' survive form encoding.
		String param = "_userid="+Uri.encode(Base64.encode(AdmsApp.mApp.getUserId_2()));
		param = param + "&_oldPwd="+Uri.encode(Base64.encode(curString));
		final String body = param + "&_newPwd="+Uri.encode(Base64.encode(newString)); // 放在请求体里, 不进地址
		// The URL carries only the action; the credentials travel in the body written by mWrite.
		String url = AdmsApp.getHost()+"/mia/sysService?_at=updatepassword";
		Http.HttpInterface mface = new Http.HttpInterface() {
			public void mWrite(OutputStream os) {
				// A write failure is only printed here; no error callback is raised from this
				// method.
				try {os.write(body.getBytes("UTF-8"));} catch (IOException e) {e.printStackTrace();}
			}
			public void mInfos(String message) {}
			// Transport errors map to code -1 and server replies map to 1, which callback uses to
			// tell them apart.
			public void mError(String message) {callback(-1, message);}
			public void mBack(String result) {callback(1, result);}
		};
		Http.getContent(url, mface);
	}
	
	@SuppressWarnings("unused")
	private void callback(int code,String message){
		// progress is created in sendUpdate before the request starts, so it is set by the time a
		// reply arrives.
		progress.close();
		if (code == -1){
			AdmsApp.mApp.Alert(message);
		}else{
			try {
				JSONObject mR = new JSONObject(message);
				// Only code "1" counts as success. The server's message is shown in both cases,
				// and on success the new password replaces the stored one before the screen
				// finishes. Unparsable JSON is only printed, leaving the screen open with the
				// progress bar already closed.
				if (IncUtil.JGet(mR, "code", "").equals("1")){
					AdmsApp.mApp.Alert(IncUtil.JGet(mR, "message", ""));
					Config.setValue("password", newString);
					finish();
				}else{
					AdmsApp.mApp.Alert(IncUtil.JGet(mR, "message", ""));
				}
			} catch (JSONException e) {e.printStackTrace();}
		}
	}
	
}
