/*
 * Downloads one file into the attachment folder and shows its progress in a notification.
 * execService reads the url and name, rejects names whose path leaves that folder, then calls
 * initNotification. That posts the notification, makes a handler on the calling thread's looper
 * and starts Http.getFile. The download callbacks only post ERROR, PROGRESS or END messages, and
 * MyHandler applies them to the shared notification and views on that looper.
 */
package com.syrerel.gas.ssl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.syrerel.gas.IncUtil;
import com.syrerel.gas.Mime;
import com.syrerel.gas.R;
import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.plugins.Apath;
import com.syrerel.gas.plugins.DocView;
import com.syrerel.gas.plugins.Http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

public class HandlerDownload {
	private static final int ERROR = -1;
	private static final int END = 1;
	private static final int PROGRESS = 3;
	private MyHandler myHandler;
	/**
	 * All downloads share this id, so a newer download replaces the notification of an older one.
	 */
	private final int notificationId = 33878560;
	/**
	 * Last percent sent, so progress updates go out only in steps of at least 10.
	 */
	private int lastStep = 0;
	private NotificationManager nm;
	private Notification notification;
	private RemoteViews views;
	private JSONObject option = null;
	private String url = "";
	private String name = "";
	private String path = "";
	private Context context = null;
	public HandlerDownload(Context _context) {
		context = _context;
	}
	/**
	 * Errors, including a rejected name, are only printed; no notification appears and nothing is
	 * downloaded.
	 */
	public void execService(String _option) {
		try {
			option = new JSONObject(_option);
			url = IncUtil.JGet(option, "url", "");
			name = IncUtil.JGet(option, "name", "");
			String attachDir = Apath.getAttach();
			path = attachDir + name;
			if (!isInsideDir(attachDir, path)) {
				throw new IllegalArgumentException("invalid file name: " + name);
			}
			initNotification();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Compares canonical paths, so ".." and links are resolved first; the separator added to the
	 * base keeps a sibling such as "/x/attach2" from matching "/x/attach".
	 */
	private static boolean isInsideDir(String dir, String target) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String file = new File(target).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.startsWith(prefix);
	}
	private void startDownload() {
		Http.HttpInterface mface = new Http.HttpInterface() {

			@Override
			public void mWrite(OutputStream os) {

			}

			@Override
			public void mInfos(String message) {
				try {
					String[] args = message.split("/");
					// Percent done from the "done/total" text: "16.00KB/1.20MB" gives 16 * 100 /
					// 1228.8, cut to 1.
					int curStep = (int) (kb(args[0]) * 100 / kb(args[1]));
					if (curStep - lastStep >= 10) {
						lastStep = curStep;
						Message msg = myHandler.obtainMessage(PROGRESS, curStep);
						myHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void mError(String message) {
				Logs.d(message);
				Message msg = myHandler.obtainMessage(ERROR, message);
				myHandler.sendMessage(msg);
			}

			@Override
			public void mBack(String result) {
				Logs.d(result);
				Message message = myHandler.obtainMessage(END, 0);
				myHandler.sendMessage(message);
			}
		};
		Http.getFile(url, mface, path);
	}
	// Http sends the progress as formatted sizes, e.g. "16.00KB/1.20MB"
	private static float kb(String size) {
		// Drops the two-letter unit and counts MB as 1024 KB; any other unit counts as KB.
		return Float.parseFloat(size.substring(0, size.length() - 2)) * (size.endsWith("MB") ? 1024 : 1);
	}
	private void initNotification() {
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.tickerText = "下载[ " + name + " ]";
		notification.when = System.currentTimeMillis();
		notification.defaults = Notification.DEFAULT_LIGHTS;
		views = new RemoteViews(context.getPackageName(), R.layout.service_down_progress_bar);
		views.setTextViewText(R.id.tiProcess, name);
		notification.contentView = views;
		Intent it = new Intent(context, DocView.class);
		// Until the download ends, tapping the notification opens DocView.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, it, 0);
		notification.setLatestEventInfo(context, "", "", contentIntent);
		nm.notify(notificationId, notification);
		// Must exist before startDownload, since every callback posts to it.
		myHandler = new HandlerDownload.MyHandler(Looper.myLooper(), context);
		Message message = myHandler.obtainMessage(PROGRESS, 0);
		myHandler.sendMessage(message);
		startDownload();
	}
	/**
	 * Points the notification at viewing the saved file, typed by the MIME of its name, and lets a
	 * tap dismiss it.
	 */
	private void setEvent() {
		Intent it = new Intent();
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		it.setAction(Intent.ACTION_VIEW);
		String type = Mime.getMime(name);
		it.setDataAndType(Uri.fromFile(new File(path)), type);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, it, 0);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, "", "", contentIntent);
	}
	class MyHandler extends Handler {
		private Context context;
		public MyHandler(Looper looper, Context c) {
			super(looper);
			context = c;

		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				case ERROR:
					// A failure shows the error text and removes the notification.
					Toast.makeText(context, "下载失败[ " + msg.obj.toString() + "]", Toast.LENGTH_SHORT).show();
					nm.cancel(notificationId);
					break;
				case END:
					views.setTextViewText(R.id.tvProcess, "下载完成");
					setEvent();
					notification.icon = android.R.drawable.stat_sys_download_done;
					notification.contentView = views;
					nm.notify(notificationId, notification);
					myHandler = null;
					Toast.makeText(context, "下载完成[ " + name + " ]", Toast.LENGTH_SHORT).show();
					break;
				case PROGRESS:
					// Progress arrives as a boxed percent from 0 to 100.
					int progStep = (Integer) msg.obj;
					views.setTextViewText(R.id.tvProcess, "已完成 " + progStep + "%");
					views.setProgressBar(R.id.pbDownload, 100, progStep, false);
					notification.contentView = views;
					nm.notify(notificationId, notification);
					break;
				}
			}
		}
	}
}
