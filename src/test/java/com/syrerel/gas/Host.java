package com.syrerel.gas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's part as the program's host: builds the launcher activity, idles the main looper
 * while the app's threads work, creates the activities and services that the running code starts,
 * and tells what each screen shows.
 */
public class Host {

	public Activity current;
	private final java.util.List<ActivityController<? extends Activity>> screens = new java.util.ArrayList<>();
	public final Map<String, Service> services = new HashMap<String, Service>();
	/** Every activity intent the code started, in order, those without a component (e.g. a viewer) too. */
	public final java.util.List<Intent> started = new java.util.ArrayList<Intent>();
	private final Application app = RuntimeEnvironment.getApplication();
	private int toasts = 0;
	private String lastPage;
	private long lastNotice;
	private int shots = 0;
	public boolean print = false;

	/** Points the setting "client" at the server address. */
	public Host(String server) {
		Config.setValue("client", server);
	}

	/** Starts the program anew: no screen of it runs yet. */
	public Activity start() {
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		return show(Robolectric.buildActivity(Load.class).setup());
	}

	private Activity show(ActivityController<? extends Activity> c) {
		current = c.get();
		screens.add(c);
		onTop();
		if (print) {
			System.out.println("== screen " + current.getClass().getSimpleName());
		}
		return current;
	}

	/** Tells, as the system does, that the current screen tops the app's task (SacApp.isActivity). */
	private void onTop() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = current.getComponentName();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Idles once: creates the started services, runs the main looper, then builds what was started. */
	@SuppressWarnings("unchecked")
	public void step() throws Exception {
		services();
		shadowOf(Looper.getMainLooper()).idle();
		services();
		Intent a = shadowOf(app).getNextStartedActivity();
		if (a != null) {
			started.add(a);
		}
		if (a != null && a.getComponent() != null) {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(a.getComponent().getClassName());
			show(Robolectric.buildActivity(cls, a).setup());
		}
		if (print) {
			for (; toasts < ShadowToast.shownToastCount(); toasts++) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			String page = current == null ? null : page(current);
			if (page != null && !page.equals(lastPage)) {
				System.out.println("page: " + (lastPage = page));
			}
			for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
				if (n.when != lastNotice && n.tickerText != null) {
					lastNotice = n.when;
					System.out.println("notification: " + n.tickerText);
				}
			}
		}
	}

	/** Creates each started service once, as the system does, and hands it the start command. */
	@SuppressWarnings("unchecked")
	private void services() throws Exception {
		Intent s;
		while ((s = shadowOf(app).getNextStartedService()) != null) {
			String name = s.getComponent() != null ? s.getComponent().getClassName() : s.getAction();
			Service svc = services.get(name);
			if (svc == null) {
				svc = Robolectric.buildService((Class<? extends Service>) Class.forName(name), s).create().get();
				services.put(name, svc);
			}
			svc.onStartCommand(s, 0, 1);
		}
	}

	/** Destroys the current screen (after finish()), as the system does, and shows the one under it. */
	public Activity close() {
		screens.remove(screens.size() - 1).pause().stop().destroy();
		current = screens.get(screens.size() - 1).get();
		onTop();
		return current;
	}

	/** Types into the field with that id on the current screen, then taps the view with the other id (0: none). */
	public void type(int field, String text, int tap) {
		((TextView) current.findViewById(field)).setText(text);
		if (tap != 0) {
			current.findViewById(tap).performClick();
		}
	}

	/** Taps the confirm (true) or cancel button of the dialog shown last. */
	public static void dialog(boolean ok) {
		ShadowDialog.getLatestDialog().findViewById(ok ? R.id.dialog_button_ok : R.id.dialog_button_cancel).performClick();
	}

	/** Steps until the condition holds on the current activity, or the time is out. */
	public boolean until(Predicate<Activity> done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
			if (current != null && done.test(current)) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	public boolean untilScreen(Class<?> cls, long ms) throws Exception {
		return until(a -> cls.isInstance(a), ms);
	}

	/** Starts from Load and runs until the main window is shown. */
	public Explorer startMain() throws Exception {
		start();
		if (!untilScreen(Explorer.class, 30000)) {
			throw new AssertionError("main window not reached, at " + current);
		}
		return (Explorer) current;
	}

	/** The object that the code added to the current screen's WebView under the name "adms". */
	public Object bridge() {
		WebView w = find(current.getWindow().getDecorView(), WebView.class);
		return shadowOf(w).getJavascriptInterface("adms");
	}

	/** Idles, then gives the last URL (a javascript: answer or a page) loaded into the current screen's WebView. */
	public String answer() throws Exception {
		step();
		return page(current);
	}

	/** The page loaded in the first WebView of the current screen. */
	public static String page(Activity a) {
		WebView w = find(a.getWindow().getDecorView(), WebView.class);
		return w == null ? null : shadowOf(w).getLastLoadedUrl();
	}

	public static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T t = find(g.getChildAt(i), cls);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The visible texts of a view tree, in order. */
	public static String texts(View v) {
		StringBuilder b = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			b.append('[').append(((TextView) v).getText()).append(']');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				b.append(texts(g.getChildAt(i)));
			}
		}
		return b.toString();
	}

	/** Prints what the current screen shows and writes its picture under target/screens. */
	public void report(String name) throws Exception {
		View root = current.getWindow().getDecorView();
		System.out.println("screen " + current.getClass().getSimpleName() + ": " + texts(root));
		System.out.println("page: " + page(current));
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			File dir = new File("target/screens");
			dir.mkdirs();
			File f = new File(dir, String.format("%02d-%s.png", ++shots, name));
			try (FileOutputStream out = new FileOutputStream(f)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("picture: " + f);
		}
	}
}
