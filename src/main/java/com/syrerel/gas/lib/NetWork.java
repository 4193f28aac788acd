/*
 * Checks whether the device has a usable network and whether the configured server answers, and
 * reports the result as an int code (CONNECTED, CANCEL or ERROR) to a NetWorkListener. testNetWork
 * answers at once or opens a dialog that offers the wireless settings. testAddressForJavaScript
 * probes the server on a background thread and posts the result through handler. Both methods
 * store their listener in mListener, which the dialog and handler read later, so a newer call
 * replaces the target of a pending result.
 */
package com.syrerel.gas.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.Config;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.R;
import com.syrerel.gas.weight.DialogListener;
import com.syrerel.gas.weight.SacDialog;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

/**
 * 网络状态监测机器判断
 *
 */
public class NetWork {

	private Context context = null;
	private ConnectivityManager	mManager = null;
	/**
	 * A Handler built without a Looper binds to the creating thread's Looper, so this object must
	 * be constructed on a thread that has one, and listener results arrive on that thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			mListener.Action(msg.what);
		}
	};
		
	//网络检测结果回调
	public static interface NetWorkListener{
		public void Action(int code);
	}
	
	public static final int	CONNECTED = 80001;
	public static final int CANCEL = 80002;
	public static final int ERROR = 80003;
	public static final int RESULT_CODE = 80004;
	private NetWorkListener mListener = new NetWorkListener(){
		public void Action(int code) { }	
	};

	public NetWork(Context ctx){
		this.context = ctx;
		this.mManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);//获取网络服务
	}

	/**
	 * 网络服务是否可用
	 * @return
	 */
	public boolean enabled(){
		// This only checks that the connectivity service was obtained, not whether any network is
		// up.
		return mManager == null ? false : true; 
	}
	
	/**
	 * 网络是否可用，一般实时判定
	 * @return
	 */
	public boolean isAvailable(){
		NetworkInfo Info = mManager.getActiveNetworkInfo();
		return (Info == null || !Info.isAvailable()) ? false : true;
	}

    /**
     * 判断WIFI及2G/3G连接是否正常
	 * @return
     */
	public boolean state(){
		NetworkInfo Info = mManager.getActiveNetworkInfo();
		// This is stricter than isAvailable because the active network must be fully connected,
		// not just available.
		return (Info == null || Info.getState() != NetworkInfo.State.CONNECTED) ? false : true;
	}
	
	/**
	 * 判断连接网络类型,wifi or 2g/3g
	 * @return
	 */
	public String getType(){
		NetworkInfo Info = mManager.getActiveNetworkInfo();
		if(Info == null)	return "";
		
		int type = Info.getType();
		String result = "";
		if(type == ConnectivityManager.TYPE_MOBILE){//移动数据网络
			result = "3g";
		}else if(type == ConnectivityManager.TYPE_WIFI){//无线网络
			result = "wifi";
		}else{//未知
			// Any other type is returned as its numeric constant; for example, type 9 gives "9".
			result = ""+type;
		}
		return result;
	}
	
	/**
	 * 获取已连接APN状态NAME
	 * @return
	 */
	public String getMobileName(){
		NetworkInfo Info = mManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if(Info!=null){
			if(Info.isAvailable()){
				State state = Info.getState();
				if (State.CONNECTED == state) {
					return IncUtil.NULL(Info.getExtraInfo(), "");
				}
			}
		}
		return "";
	}
	
	/**
	 * 获取NAME
	 * @return
	 */
	public String getWifiName(){
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager == null){//未找到wifi服务，直接返空
			return "";
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getSSID();
	}

	/**
	 * 获取网络信息
	 * @return String 网络类型
	 */
	public String getNetWorkInfo(){
		JSONObject mI = new JSONObject();
		try {
			mI.put("code", "0");
			mI.put("desc", "网络连接未发现");
			if(enabled()){
				if(isAvailable()){
					String type = getType();
					if (type.equals("3g")) {
						mI.put("code", "1");
					} else if (type.equals("wifi")) {
						mI.put("code", "2");
					} else {
						// With no network the code stays "0" with the default description. Mobile
						// gives "1" with desc "3g", and wifi gives "2" with desc "wifi". Other
						// types store the number 3, so the JSON shows an unquoted 3 and the desc
						// holds the type number.
						mI .put("code", 3);
					}
					mI.put("desc", type);//网络类型
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mI.toString();
	}

	/**
	 * 测试全局网络
	 */
	public void testNetWork(NetWorkListener netWorkListener){
		this.mListener = netWorkListener;
		//判断网络
		if(enabled() && isAvailable()){
			//正常连接
			mListener.Action(CONNECTED);
		}else{
			showNetWorkConfirm();
		}
	}

	/**
	 * 链接MIA(已经改用JavaScript)
	 * @param netWorkListener
	 */
	public void testAddressForMia(NetWorkListener netWorkListener){
		NetWorkListener mMiaListener = new NetWorkListener() {
			public void Action(int code) {
				if(code == NetWork.CONNECTED){//网络连接正常
					// Reads "client" after the probe has finished, and the probe has already
					// stored the default address if none was set.
					AdmsApp.mApp.setHost(Config.getString("client",""));//设置程序IP地址
				}
				netWorkListener.Action(code);
			}
		};
		this.testAddressForJavaScript(mMiaListener);
	}
		
	/**
	 * 测试服务器地址连接(2G/3G/wifi)
	 */
	public void testAddressForJavaScript(NetWorkListener netWorkListener){
		this.mListener = netWorkListener;

		//网络未连接时直接返回错误
		if (!state()) {
			// Even this immediate failure goes through the handler, so the listener is never
			// called from inside this method.
			handler.sendEmptyMessage(ERROR);
			return;
		}
		
		//建立链接
		new Thread(){
			public void run(){
				try {
					String mServerIp = Config.getString("client", "");

					if (mServerIp.equals("")){//首次安装应用时,或从未设置过IP地址
						mServerIp = "client.example:9299";
						Config.setValue("client", mServerIp);//存入默认服务器地址
					}

					// An address without "http" anywhere in it gets the AdmsApp.httpScam prefix.
					if(mServerIp.indexOf("http")==-1){
						mServerIp = AdmsApp.httpScam+mServerIp;
					}

					URL mUrl = new URL(mServerIp);
					HttpURLConnection httpConn = (HttpURLConnection) mUrl.openConnection();

					//ctwap接入时通过运营商网关代理
					if(AdmsApp.mApn.equals("ctwap")){
						// On the ctwap APN the plain connection opened above is replaced by one
						// routed through a fixed HTTP proxy.
						Proxy mProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.200", 80));
						httpConn = (HttpURLConnection)mUrl.openConnection(mProxy);
					}

					httpConn.setReadTimeout(30000);
					httpConn.setConnectTimeout(10000);
					httpConn.setUseCaches(false);
					httpConn.connect();
					// Reading the response code forces the request to be sent. Any status counts
					// as reachable, and only an exception leads to ERROR.
					httpConn.getResponseCode();
					httpConn.disconnect();

					//正常应用
					handler.sendEmptyMessage(CONNECTED);
				} catch (SocketTimeoutException e) {
					//wap接入时提示切换网络
					if(AdmsApp.mApn.indexOf("wap")>-1){
						// On any APN containing "wap", a timeout also shows an alert that suggests
						// wifi or a net APN before ERROR is posted.
						AdmsApp.mApp.Alert("连接超时,请使用wifi或将网络模式切换net网络");
					}
					handler.sendEmptyMessage(ERROR);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(ERROR);
				}
			}
		}.start();
	}
	
	/**
	 * 网络不可用时询问是否进入设置
	 */
	private void showNetWorkConfirm(){
		SacDialog mDialog = SacDialog.Show(context, new DialogListener() {
			public void Cancel() {
				mListener.Action(CANCEL);
			}
			//进入网络设置
			public void Confirm() {
				showNetWorkSeting();
			}
		} , get(R.string.app_network_close), null, R.drawable.dialog_warning);
		// The dialog can't be dismissed without a choice. Confirm opens the settings and doesn't
		// call the listener, while Cancel reports CANCEL.
		mDialog.setCancelable(false);
		mDialog.setBtnName(true, "设置");
		mDialog.setBtnName(false, "跳过");
	}

	/**
	 * 获取字符信息
	 */
	private String get(int id){
		// Resolves against the constructor's context; showNetWorkSeting additionally requires that
		// context to be an Activity.
		return context.getResources().getString(id);
	}
	
	/**
	 * 启动网络设置
	 */
	private void showNetWorkSeting(){
		//关闭网络时转发至网络设置
		AdmsApp.startForActivity((Activity)context, RESULT_CODE, new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

}
