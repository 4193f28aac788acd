/*
 * Reacts to connectivity changes and to boot. On boot it starts the pull service. On a
 * connectivity change it decides whether the device went offline or gained a connection. Then, on
 * a new thread after a one-second pause, it tells the current page, starts the pull service if
 * connected, and broadcasts the state under this class's name for pullService to act on.
 */
package com.syrerel.gas.ssl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.comm.BaseActivity;
import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.lib.Sac;
import com.syrerel.gas.lib.SacBrowser;
import com.syrerel.gas.webkit.WebPageActivity;
import com.syrerel.gas.webkit.Webs;

public class Receiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logs.d("接收到动作......:" + action);
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			TestNetWork(context, intent);
		}
		if (action.equals("android.intent.action.BOOT_COMPLETED")) {
			 context.startService(new Intent(Sac.ACTION_SSL_PULL_SERVICE).setPackage(context.getPackageName()));
		}
	}
	private void TestNetWork(Context context, Intent intent) {
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			NetworkInfo otherNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
			boolean hasNoConnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
			// Refreshes the app's stored network type before deciding.
			AdmsApp.mApp.intNetWorkType();
			if (hasNoConnected) {
				sendBroadcastToMia(context, false);
				Logs.d("网络已断开......");
			} else if (isFailover || otherNetworkInfo == null) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					if (networkInfo.isConnected()) {
						Logs.d("WIFI网络已启用");
						sendBroadcastToMia(context, true);
					}
				} else {
					if (networkInfo.isConnected()) {
						Logs.d("3G网络已启用");
						sendBroadcastToMia(context, true);
					}
				}
			}
		}
	}
	private void sendBroadcastToMia(final Context context, final boolean connected) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The pause comes before anything is sent, so every listener sees the new
					// state about one second late.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				Activity curWin = AdmsApp.mApp.mCurActivity;
				if (curWin != null && curWin instanceof BaseActivity) {
					SacBrowser sacb = ((SacBrowser) AdmsApp.mApp.mCurActivity);
					sacb.sendMessage(Webs.NETWORK_TIP, connected);
				}
				if (curWin != null && curWin instanceof WebPageActivity) {
					WebPageActivity sacb = ((WebPageActivity) AdmsApp.mApp.mCurActivity);
					sacb.sendMessage(Webs.NETWORK_TIP, connected);
				}
				if (connected) {
					Intent iService = new Intent(Sac.ACTION_SSL_PULL_SERVICE).setPackage(context.getPackageName());
					context.startService(iService);
				}
				// Action named after this class; pullService registers for it and reads
				// "network.state".
				Intent intent = new Intent(Receiver.class.getName());
				intent.putExtra("network.state", connected);
				context.sendBroadcast(intent);
			}
		}.start();

	}
}
