/*
 * Background service that keeps the MQTT keep-alive thread running and carries out download
 * requests. onCreate registers for Receiver's network-state broadcast and creates an MQTTService.
 * Each start command starts the keep-alive thread, and onStart runs a HandlerDownload when the
 * intent has event "download" and an option string. On destroy it stops the thread and starts
 * itself again if automatic message acceptance is on.
 */
package com.syrerel.gas.ssl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.IBinder;

import com.syrerel.gas.Config;
import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.lib.Sac;
import com.syrerel.gas.mqtt.MQTTService;

public class pullService extends Service {
	/**
	 * Starts or stops the keep-alive thread as Receiver's "network.state" extra says; a missing
	 * extra counts as disconnected.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Receiver.class.getName())) {
				boolean connected = intent.getBooleanExtra("network.state", false);
				if (connected) {
					MQTTService.instance.startKeepAliveThread();
				} else {
					MQTTService.instance.stopKeepAliveThread();
				}
			}
		}

	};
	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {

		Logs.d("pullService onCreate...");

		registerReceiver(receiver, new IntentFilter(Receiver.class.getName()));
		new MQTTService(this);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MQTTService.instance.startKeepAliveThread();
		// The base onStartCommand calls onStart, which is where download requests are handled.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			try {
				String event = intent.getStringExtra("event");
				String option = intent.getStringExtra("option");
				if (event != null && option != null) {
					if (event.equals("download")) {
						HandlerDownload dl = new HandlerDownload(pullService.this);
						dl.execService(option);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		super.onStart(intent, startId);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {

		try {
			// Unregistering is guarded, so a failure is only logged and the thread is still
			// stopped.
			unregisterReceiver(receiver);
		} catch (Exception e) {
			Logs.d("onDestroy Error..." + e.toString());
		}
		try {
			MQTTService.instance.stopKeepAliveThread();// 关闭线程
			boolean autoMessage = Config.getAutoAcceptMessage();
			if (autoMessage) {
				startService(new Intent(Sac.ACTION_SSL_PULL_SERVICE).setPackage(getPackageName()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
