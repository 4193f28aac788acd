// Stand-in for the external service plug-in (another app) that the main window binds by the action
// com.syrerel.service.bluetooth.BtPrintService (CompActivity.serviceStart). It is not a printer: it keeps a
// state (open/closed and the requests it took) and answers each call through the app's serviceBack:
// "1" state, "2" send (the request counted), "3" exit. install() makes the host know it as the service of
// another package for that action and hands its binder to the app's bind.
package com.syrerel.service.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.syrerel.service.serviceBack;
import com.syrerel.service.serviceImpl;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BtPrintService extends Service {

	public static final String ACTION = "com.syrerel.service.bluetooth.BtPrintService";
	public static final String PACKAGE = "com.syrerel.service.bluetooth";

	private serviceBack back = null;
	private boolean open = false;
	private int requests = 0;
	private String last = "";

	private final serviceImpl.Stub binder = new serviceImpl.Stub() {
		public void callBack(serviceBack b) {
			back = b;
			open = true;
		}

		public void readyState(String opt) throws RemoteException {
			answer("1", open ? "1" : "-1");
		}

		public void action(String opt) throws RemoteException {
			if (!open) {
				answer("2", "-1");
				return;
			}
			requests++;
			last = opt;
			answer("2", "1");
		}

		public void close(String opt) throws RemoteException {
			open = false;
			answer("3", "1");
		}
	};

	private void answer(String type, String code) throws RemoteException {
		String state;
		try {
			state = new JSONObject().put("open", open).put("requests", requests).put("last", last).toString();
		} catch (Exception e) {
			state = "";
		}
		if (back != null) {
			back.callBack(type, code, state);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** Installs the plug-in as another app's service for ACTION and hands its binder to a bind of that intent. */
	public static BtPrintService install() {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = PACKAGE;
		info.serviceInfo.name = BtPrintService.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION), info);
		Intent bind = new Intent(ACTION).setPackage(PACKAGE);
		BtPrintService service = Robolectric.buildService(BtPrintService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(PACKAGE, BtPrintService.class.getName()), service.onBind(bind));
		return service;
	}
}
