/*
 * Connects page scripts to a bound remote service. execMessage dispatches start, state, send and
 * exit requests by message code. Each request either calls the service through the serviceImpl
 * binder in mImpl or reports a failure. Replies go to the page as JavaScript calls such as
 * window.serviceStart__(...) passed to sendMessage. mImpl is the shared state: it is set only when
 * the connection is made and cleared on disconnect, exit or destroy, and state and send requests
 * need it set.
 */
package com.syrerel.gas.webkit;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.syrerel.gas.IncUtil;
import com.syrerel.gas.comm.Logs;
import com.syrerel.service.serviceBack;
import com.syrerel.service.serviceImpl;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CompActivity extends Activity {
	
	/**
	 * The connection delivers this binder proxy after bindService has returned, so state or send
	 * requests made in between report that the connection is not yet initialised.
	 */
	private serviceImpl mImpl = null;
	
	private ServiceConnection mServiceConn = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mImpl = serviceImpl.Stub.asInterface(service);
			try {
				// Registers the reply channel right after connecting, and the type code picks the
				// page function; for example, type "2", code "0" and data "x" become
				// window.serviceSend__({"code":"0","data":"x"}).
				mImpl.callBack(new serviceBack.Stub() {
					@Override
					public void callBack(String type, String code, String data) throws RemoteException {
						Logs.d("插件回调：" + type + "/" + code + "/" + data);
						String funcName = "window.";
						if (type.equals("0")) { funcName += "serviceStart__";
						} else if (type.equals("1")) { funcName += "serviceState__";
						} else if (type.equals("2")) { funcName += "serviceSend__";
						} else if (type.equals("3")) { funcName += "serviceExit__";
						}
						
						JSONObject mR = new JSONObject();
						IncUtil.JPut(mR, "code", code);
						IncUtil.JPut(mR, "data", data);
						CompActivity.this.sendMessage(Webs.JSCRIPT_CALL, funcName + "(" + mR.toString() + ")");
					}
				});
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mImpl = null;
		}
	};
	
	/**
	 * Every script call in this class passes through here, and the body is empty in this class, so
	 * an override decides where the calls are delivered.
	 */
	public void sendMessage(int what, Object obj){ }
	
	public void execMessage(Message m){
		switch (m.what) {
			case Webs.SERVICE_START : this.serviceStart(m.obj.toString()); break;
			case Webs.SERVICE_STATE : this.serviceState(m.obj.toString()); break;
			case Webs.SERVICE_SEND : this.serviceSend(m.obj.toString()); break;
			case Webs.SERVICE_EXIT : this.serviceExit(m.obj.toString()); break;
			default : Logs.i("该动作未支持[" + m.what + "=" + m.obj.toString() + "]");
		}
	}
	
	private void serviceStart(String opt) {
		boolean isOk = true;
		JSONObject mR = new JSONObject();
		IncUtil.JPut(mR, "code", 1);
		try {
			JSONObject mOpt = new JSONObject(opt);
			String serviceName = mOpt.getString("servicename");
			if(mImpl != null){
				// An existing binding is dropped before rebinding, and the calling thread then
				// blocks for one second before the new bind.
				try{unbindService(mServiceConn); Thread.sleep(1000);}
				catch (Exception e){System.err.print(e.getMessage());}
			}
			
			//setup service
			Intent intent = new Intent(serviceName);
			// The service name is used as an intent action. When a service matches, setting its
			// package makes the intent explicit, which newer Android versions require for binding;
			// otherwise bindService throws and the general catch reports code -1.
			ResolveInfo info = getPackageManager().resolveService(intent, 0);
			if (info != null) intent.setPackage(info.serviceInfo.packageName);
			isOk = this.bindService(intent,mServiceConn,Context.BIND_AUTO_CREATE);
			if (!isOk) {
				IncUtil.JPut(mR, "code", -1);
				IncUtil.JPut(mR, "message", "启动服务失败");
			} else {
				IncUtil.JPut(mR, "message", "服务已连接");
				// Success is reported as soon as the bind is requested, before onServiceConnected
				// has set mImpl.
				this.sendMessage(Webs.JSCRIPT_CALL, "window.serviceStart__(" + mR.toString() + ")");
			}
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
			IncUtil.JPut(mR, "code", -1);
			IncUtil.JPut(mR, "message", "指定服务不存在");
		} catch (Exception e) {
			e.printStackTrace();
			IncUtil.JPut(mR, "code", -1);
			IncUtil.JPut(mR, "message", "连接服务异常");
		} finally{
			// Runs on every path but only sends when code is -1, so a success from above is not
			// sent twice.
			errorCall("serviceStart__", mR);
		}
	}
	
	private void serviceState(String opt) {
		JSONObject mR = new JSONObject();
		IncUtil.JPut(mR, "code", 1);
		try {
			if(mImpl == null){
				IncUtil.JPut(mR, "code", -1);
				IncUtil.JPut(mR, "message", "连接尚未初始化");
			} else{
				this.mImpl.readyState(opt);
			}
		} catch (Exception e) {
			e.printStackTrace();
			IncUtil.JPut(mR, "code", -1);
			IncUtil.JPut(mR, "message", "连接服务异常");
		} finally{
			errorCall("serviceState__", mR);
		}
	}
	
	private void serviceSend(String opt) {
		JSONObject mR = new JSONObject();
		IncUtil.JPut(mR, "code", 1);
		try {
			if(mImpl == null){
				IncUtil.JPut(mR, "code", -1);
				IncUtil.JPut(mR, "message", "连接尚未初始化");
			} else{
				this.mImpl.action(opt);
			}
		} catch (Exception e) {
			e.printStackTrace();
			IncUtil.JPut(mR, "code", -1);
			IncUtil.JPut(mR, "message", "请求服务异常");
		} finally{
			errorCall("serviceSend__", mR);
		}
	}
	
	private void serviceExit(String opt){
		try {if (this.mImpl != null) {this.mImpl.close(opt);}} 
		catch (RemoteException e) {e.printStackTrace();}
		// Unbinding happens even when mImpl is null or close threw.
		this.closeService();
	}
	
	private void errorCall(String funcName, JSONObject mR){
		try {
			if(mR.getInt("code") == -1){
				this.sendMessage(Webs.JSCRIPT_CALL, "window."+funcName+"(" + mR.toString() + ")");
			}
		} catch (JSONException e) {e.printStackTrace();}
	}
	
	private void closeService(){
		// unbindService throws when nothing is bound, and the catch lets exit and onDestroy
		// continue in that case.
		try{unbindService(mServiceConn);}
		catch (Exception e){e.printStackTrace();}
		mImpl = null;
	}
	
	@Override
	protected void onDestroy() {
		this.closeService();
		super.onDestroy();
	}
	
}
