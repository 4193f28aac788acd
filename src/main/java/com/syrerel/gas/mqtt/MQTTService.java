/*
 * Keeps an MQTT push connection alive and turns incoming push payloads into broadcasts and
 * status-bar notifications. A single-thread scheduler checks the client every 300 seconds; when
 * the client is null or disconnected, it posts RUN_MQTT_CONN to the Handler, which starts mqttConn
 * on a new thread. mqttConn reads the host and port from Config, connects, subscribes, and posts
 * each arriving payload back to the Handler as NEW_MESSAGE for sendNotification. The scheduler,
 * the connect thread and the Paho callback all share the client field; close disconnects it and
 * sets it to null so the next heartbeat reconnects. The constructor must run first, because
 * startKeepAliveThread returns early while instance is null.
 */
package com.syrerel.gas.mqtt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.Config;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.Load;
import com.syrerel.gas.R;
import com.syrerel.gas.comm.Logs;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public class MQTTService {

	private static final int NEW_MESSAGE = 0x000001;	//收到新消息
	private static final int RUN_MQTT_CONN = 0x000002;	//启动MQTT连接

	/**
	 * Static, so every instance shares one heartbeat; null or shut down means no heartbeat is
	 * running.
	 */
	private static ScheduledExecutorService scheduled = null;
	
	/**
	 * Set by the constructor, so it holds the most recently constructed service.
	 */
	public static MQTTService instance = null;
	
	/* 心跳检测时间间隔(秒) */
	private final long heartbeatPeriod = 300;
	
	/**
	 * Replaced on each connect and set to null by close; a null or disconnected client makes the
	 * next heartbeat reconnect.
	 */
	private MqttClient client = null;
	//推送消息公开主题
	private final String TOPIC_PUSHMESSAGE = "/mia/pushmessage";
	//应用消息公开主题
	private final String TOPIC_APPMESSAGE= "/mia/zrhsh";
	//机器码消息主题
	private final String TOPIC_MYMESSAGE = "/mia/" + AdmsApp.getIMEI(); 
	
	private Context mContext = null;
	
	public MQTTService(Context content) {
		this.mContext = content;
		MQTTService.instance = this;
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this service, so
	 * notifications are posted there. Connecting is moved onto a new Thread because mqttConn does
	 * blocking network I/O.
	 */
	private final Handler mHander = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case NEW_MESSAGE:
				sendNotification(msg.obj.toString());
				break;
			case RUN_MQTT_CONN:
				new Thread() {
					public void run() {
						mqttConn();
					}
				}.start();
				break;
			}
		};
	};
	
	/**
	 * 启动保活线程
	 */
	public void startKeepAliveThread(){
		
		if(MQTTService.instance==null){
			Logs.i("连接服务尚示实例化");
			return;
		}
				
		// A new scheduler is created only when none is running, so repeated calls don't stack
		// heartbeats.
		if(scheduled==null || scheduled.isShutdown()){
			
			scheduled = Executors.newSingleThreadScheduledExecutor();
			// The first check runs 5 seconds after start, then every heartbeatPeriod (300)
			// seconds; a tick that finds the client connected does nothing.
			scheduled.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					Logs.i("心跳检测...");
					if(client==null || !client.isConnected()){
						//启动连接
						sendMessage(RUN_MQTT_CONN, "");
					}
				}
			}, 5, heartbeatPeriod, TimeUnit.SECONDS);
			
		}
		
	}
	
	/**
	 * 关闭保活线程
	 */
	public void stopKeepAliveThread(){
		try{
			// shutdownNow interrupts a tick in progress; close then drops the connection, so
			// nothing reconnects until startKeepAliveThread runs again.
			if(scheduled!=null) scheduled.shutdownNow();
		}catch (Exception e) {
			e.printStackTrace();
		}
		scheduled = null;
		
		close();
		
	}
	
	/**
	 * 重新连接
	 */
	public void retConnection() {
		// Only closes the connection; the reconnect happens on the next heartbeat tick, which can
		// be up to 300 seconds later.
		close();
	}
	
	/**
	 * 取得客户端ID
	 * @return
	 */
	private String getMqttClientId(){
		// The id is generated once (a 17-digit timestamp plus IncUtil.getRandom(5)) and stored, so
		// every connect reuses it; with clean session off, the broker keeps this id's
		// subscriptions.
		String clientId = Config.getString("mqttclientid", "");
		if(clientId.equals("")){
			clientId = IncUtil.getTimeByMask("yyyyMMddHHmmssSSS") + IncUtil.getRandom(5);
			Config.setValue("mqttclientid", clientId);
		}
		return clientId;
	}
	
	/**
	 * mqtt服务连接
	 */
	private synchronized void mqttConn() {
		
		// synchronized, so two connect threads never build clients at once. With no network it
		// returns silently, and the next heartbeat retries.
		if( !isNetAvailable() ) return;
		
		//连接地址： tcp://host:port
		String host = Config.getString("pushaddress", "");
		if(host.equals("")) host = Config.getString("tempHost", "");
		if(host.equals("")) return;

		host = host.replaceFirst("http://", "").replaceFirst("https://", "");//删除http或https前缀
		if(host.indexOf(":")>-1){
			host = host.substring(0, host.indexOf(":"));//删除端口号
		}
		String port = Config.getString("pushport", "");
		if(host.equals("") || port.equals("")){
			Logs.d("服务地址或端口中未设置");
			return;
		}
		
		String url = "tcp://"+host+":"+port;
		
		String username = "mia.mqtt.username";
		String password = "mia.mqtt.password";
		// Both values are in seconds in MqttConnectOptions; the keep-alive matches the heartbeat
		// period.
		int CONNECTION_TIMEOUT = 10;
		int KEEP_ALIVE_INTERVAL = 300; //保持连接时间或强制推送数据时间，暂定300秒
		
		// 创建连接参数对象
		MqttConnectOptions connOpts = new MqttConnectOptions();
		// 设置连接参数
		connOpts.setCleanSession(false);//设置false表示服务器会保留客户端的连接记录
		connOpts.setUserName(username);
		connOpts.setPassword(password.toCharArray());
		connOpts.setConnectionTimeout(CONNECTION_TIMEOUT);
		connOpts.setKeepAliveInterval(KEEP_ALIVE_INTERVAL);

		try {
			
			// MemoryPersistence holds in-flight QoS state only in memory, so it is lost when the
			// process ends.
			client = new MqttClient(url, getMqttClientId(), new MemoryPersistence());
			
			// Setting client to null on connectionLost is what lets the heartbeat detect the loss
			// and reconnect.
			client.setCallback(new MqttCallback(){
				@Override
				public void connectionLost(Throwable ex) {
					close();
				}
				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {
				}
				@Override
				public void messageArrived(String topic, MqttMessage message) throws Exception {
					try{
						// Runs on a Paho thread. The payload is decoded as UTF-8 and handed to the
						// Handler, so notification work leaves the network thread.
						sendMessage(NEW_MESSAGE, new String(message.getPayload(), "UTF-8"));	
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			});
			
			// 建立连接
			client.connect(connOpts);

			String userid = Config.getString("userid", "");
			// Without a real user, only the two public topics are subscribed at QoS 1. Otherwise
			// the per-device IMEI topic is added at QoS 2.
			if(userid.equals("") || userid.equals("defaultUser")){
				client.subscribe(new String[]{TOPIC_PUSHMESSAGE, TOPIC_APPMESSAGE}, new int[]{1, 1});
			}else{
				client.subscribe(new String[]{TOPIC_PUSHMESSAGE, TOPIC_APPMESSAGE, TOPIC_MYMESSAGE}, new int[]{1, 1, 2});
			}
			
		} catch (Exception e) {
			// The client may stay non-null but disconnected, so the next heartbeat still retries.
			Logs.d("连接失败["+url+"]["+e.getMessage()+"]");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 关闭
	 */
	private void close() {
		try {
			// disconnect(0) uses a zero quiesce time; client is set to null even when the
			// disconnect throws.
			if (client != null && client.isConnected()) {
				client.disconnect(0);
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}
		client = null;
	}

	/**
	 * 发送消息
	 * @param messagetext
	 */
	private void sendMessage(int code, String messagetext){
		android.os.Message m = new android.os.Message();
		m.what = code;
		m.obj = messagetext;
		mHander.sendMessage(m);
	}
	
	/**
	 * 通知栏, json串{badge:3,title:xx,message:xx}
	 * @param messagejson
	 */
	private void sendNotification(String messagejson){

		//Currently, running
		if(AdmsApp.mApp.isActivity()){
			// While the app is in the foreground, the raw JSON is also broadcast inside this
			// package under the extra "push.new.key"; the notification is still posted.
			Intent intent = new Intent("push.new.message.action");
			intent.setPackage(mContext.getPackageName());
			intent.putExtra("push.new.key", messagejson);
			mContext.sendBroadcast(intent);
		}

		try {
			
			JSONObject msg = new JSONObject(messagejson);
			
			// getInt and getString throw when "badge", "title" or "message" is absent or badge
			// isn't numeric; the catch below then skips the notification.
			int number = msg.getInt("badge");
			String title = IncUtil.NULL(msg.getString("title"), "");
			String message = IncUtil.NULL(msg.getString("message"), "");
			int icon = R.drawable.icon;

			// Maps pushstyle "1" to sound, "2" to vibrate and "3" to lights; any other value uses
			// all defaults.
			String pushType = Config.getString("pushstyle", "1");
			
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setClass(mContext, Load.class);
			// Tapping opens Load; FLAG_ACTIVITY_SINGLE_TOP reuses it when it is already on top.
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

			NotificationManager mManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = new Notification(icon,title,System.currentTimeMillis());
			//点击通知栏后清除该条通知
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.number = number;

			if(pushType.equals("1")){//声音
				n.defaults = Notification.DEFAULT_SOUND;
			}else if(pushType.equals("2")){//震动
				n.defaults = Notification.DEFAULT_VIBRATE;
			}else if(pushType.equals("3")){//闪光灯
				n.defaults = Notification.DEFAULT_LIGHTS;
			}else{
				n.defaults = Notification.DEFAULT_ALL;
			}
			
			n.setLatestEventInfo(mContext, title, message, contentIntent);
			// The icon resource id doubles as the notification id, so each push replaces the
			// previous notification.
			mManager.notify(icon, n);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	   * 网络是否可用
	   */
	private boolean isNetAvailable() {
		  ConnectivityManager connectivity = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		  if (connectivity != null) {
			     // Checks Wi-Fi first, then mobile, using isAvailable rather than isConnected.
			     NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			     if (info != null && info.isAvailable()) {
						return true;
				 }
			     info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (info != null && info.isAvailable()) {
					return true;
				}
		  }
		  
		  return false;
	}
	
}
