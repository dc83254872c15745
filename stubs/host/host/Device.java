/*
 * A phone that is driven by hand. main starts the travel server and, when its class is present, a
 * ticket server found by reflection, and sets their addresses as system properties. It then runs
 * the single test method phone through JUnitCore, so the app lives inside Robolectric's sandbox.
 * Phone keeps its own back stack of Entry records and moves activities through their lifecycle
 * with ActivityControllers. After each command, settle and idle pump the main looper and pick up
 * started activities, services, finished screens, toasts and notifications. PhoneWebView replaces
 * Robolectric's WebView shadow.
 */
package host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone: runs the app under Robolectric (the manifest's Application class, real activities)
 * against the stand-in servers on 127.0.0.1 and takes commands from standard input, one a line,
 * printing what the screen shows after each. Start it with
 * {@code mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=host.Device}.
 * Commands: start [activity [key=value ...]], screen, tap <id or text> [n], type <id> <text>, row <list id> <n>,
 * longrow <list id> <n>, menu <item id>, back, dialog positive|negative|neutral|item <n>|text <text>,
 * wait <seconds>, shot <file.png>, location <lat> <lon>, push <text>, broadcast <action>,
 * web <url>, view <uri>, widget, quit. Ids are resource id names of the app's R.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = Device.PhoneWebView.class)
public class Device {

	static final String RUN = "host.device.run";
	static final String R_PACKAGE = "se.mitara.android.reseplaneraren.ble";

	public static void main(String[] args) throws Exception {
		// exec:java's class loader takes javax.xml from the class path before the JDK, i.e. android-all's
		// copy, whose SAX parser is native Expat that cannot load here: every XML download of the app
		// failed in its background task. The phone runs in a parent-first loader, as the tests do.
		ClassLoader own = Device.class.getClassLoader();
		if (javax.xml.parsers.SAXParserFactory.class.getClassLoader() != null && own instanceof java.net.URLClassLoader) {
			java.net.URLClassLoader plain = new java.net.URLClassLoader(((java.net.URLClassLoader) own).getURLs(), ClassLoader.getPlatformClassLoader());
			Thread.currentThread().setContextClassLoader(plain);
			plain.loadClass(Device.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
			return;
		}
		TravelServer travel = TravelServer.start(0);
		System.setProperty("reseplaneraren.baseUrl", travel.url());
		System.setProperty("reseplaneraren.iconUrl", travel.url() + "img/");
		System.out.println("travel server: " + travel.url());
		Object ticket = null;
		try {
			Class<?> c = Class.forName("host.TicketServer");
			ticket = c.getMethod("start", int.class).invoke(null, 0);
			String url = (String) c.getMethod("url").invoke(ticket);
			String property = constant("se.cytatia.bim.constants.BimConstants", "SERVER_URL_PROPERTY", "bim.serverUrl");
			System.setProperty(property, url);
			System.out.println("ticket server: " + url + " (" + property + ")");
			// The journeys' ticket keys are offered from their stops and municipalities.
			Object tickets = ticket;
			Method addOffer = c.getMethod("addOffer", String.class, String.class, String.class, String[].class);
			travel.ticketOffers = (key, from, to, zones) -> {
				try {
					addOffer.invoke(tickets, key, from, to, zones);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			};
		} catch (ClassNotFoundException e) {
			System.out.println("ticket server: none (host.TicketServer is not in the build)");
		}
		System.setProperty(RUN, "true");
		System.setProperty("robolectric.usePreinstrumentedJars", System.getProperty("robolectric.usePreinstrumentedJars", "false"));
		org.junit.runner.Result result = new JUnitCore().run(Request.method(Device.class, "phone"));
		for (Failure f : result.getFailures()) {
			System.out.println("device failed: " + f.getMessage());
			System.out.println(f.getTrace());
		}
		travel.stop();
		if (ticket != null) ticket.getClass().getMethod("stop").invoke(ticket);
		System.out.flush();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * A String constant of an app class, read from its class file: loading the class here, outside
	 * the sandbox, would initialize Android classes on the plain JVM.
	 */
	static String constant(String className, String field, String fallback) {
		try (java.io.InputStream in = Device.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
			if (in == null) return fallback;
			final String[] value = {fallback};
			new org.objectweb.asm.ClassReader(in).accept(new org.objectweb.asm.ClassVisitor(org.objectweb.asm.Opcodes.ASM9) {
				@Override
				public org.objectweb.asm.FieldVisitor visitField(int access, String name, String desc, String signature, Object v) {
					if (name.equals(field) && v instanceof String) value[0] = (String) v;
					return null;
				}
			}, org.objectweb.asm.ClassReader.SKIP_CODE);
			return value[0];
		} catch (java.io.IOException e) {
			return fallback;
		}
	}

	/** Runs only when started by main (so that a test run passes it by). */
	@Test
	public void phone() throws Exception {
		if (System.getProperty(RUN) == null) return;
		new Phone().run();
	}

	/** One activity on the back stack. */
	static class Entry {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Activity caller;
		int requestCode = -1;
		int widgetId = -1;
		boolean resumed;
	}

	static class Phone {
		final Application app = RuntimeEnvironment.getApplication();
		final Resources res = app.getResources();
		final List<Entry> stack = new ArrayList<>();
		final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
		final PackageManager pm = app.getPackageManager();
		int toasts = ShadowToast.shownToastCount();
		int notifications;
		int nextWidgetId = 1;
		final List<Integer> widgets = new ArrayList<>();
		Dialog lastDialog;

		void run() throws Exception {
			if (System.getProperty("device.log") != null) ShadowLog.stream = System.err;
			// a phone whose user has granted the app its location permissions
			shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
			shadowOf(pm).addPackage("se.bankgirot.swish"); // the Swish app is installed: its package only, its screens are outside the app
			System.out.println("application: " + app.getClass().getName() + ", package " + app.getPackageName());
			System.out.println("activities of the manifest:");
			for (ActivityInfo a : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				String state;
				try {
					Class.forName(a.name, false, app.getClassLoader());
					state = "loadable";
				} catch (Throwable e) {
					state = "not in the build";
				}
				System.out.println("  " + a.name + ": " + state);
			}
			System.out.println("ready");
			System.out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				System.out.println("> " + line);
				if (line.equals("quit")) break;
				try {
					boolean print = command(line);
					settle(300);
					if (print) screen();
				} catch (Throwable e) {
					report(e);
					try {
						screen();
					} catch (Throwable ignored) {
						// nothing more to show
					}
				}
				System.out.flush();
			}
			while (!stack.isEmpty()) {
				Entry e = stack.remove(stack.size() - 1);
				try {
					if (e.resumed) e.controller.pause();
					e.controller.stop().destroy();
				} catch (Throwable ignored) {
					// closing anyway
				}
			}
			System.out.println("bye");
		}

		/** Prints the error and its causes, with the app's frames (or the first ones). */
		static void report(Throwable e) {
			String prefix = "error: ";
			for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause(), prefix = "  caused by: ") {
				System.out.println(prefix + t);
				int shown = 0;
				for (StackTraceElement s : t.getStackTrace()) {
					boolean app = !s.getClassName().matches("(host|android|com\\.android|org\\.robolectric|org\\.junit|java|javax|jdk|sun|dalvik)\\..*");
					if ((app || t.getCause() == null && shown < 3) && shown++ < 8) System.out.println("    at " + s);
				}
			}
		}

		/** Runs one command; answers whether to print the screen after it. */
		boolean command(String line) throws Exception {
			String[] w = line.split("\\s+", 2);
			String arg = w.length > 1 ? w[1] : "";
			switch (w[0]) {
			case "start": start(arg); return true;
			case "screen": return true;
			case "tap": tap(arg); return true;
			case "type": {
				String[] a = arg.split("\\s+", 2);
				View v = find(a[0]);
				if (!(v instanceof TextView)) throw new IllegalArgumentException("no text field " + a[0]);
				v.requestFocus();
				((TextView) v).setText(a.length > 1 ? a[1] : "");
				return true;
			}
			case "row": case "longrow": {
				String[] a = arg.split("\\s+");
				row(a[0], Integer.parseInt(a[1]), w[0].equals("longrow"));
				return true;
			}
			case "menu": menu(arg); return true;
			case "back": back(); return true;
			case "dialog": dialog(arg); return true;
			case "wait": waitFor(Double.parseDouble(arg)); return true;
			case "shot": shot(arg); return false;
			case "location": {
				String[] a = arg.split("\\s+");
				location(Double.parseDouble(a[0]), Double.parseDouble(a[1]));
				return true;
			}
			case "push": push(arg); return true;
			case "broadcast": app.sendBroadcast(new Intent(arg)); return true;
			case "web": web(arg); return true;
			case "view": {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
				i.addCategory(Intent.CATEGORY_BROWSABLE);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(i);
				return true;
			}
			case "widget": widget(); return true;
			default: throw new IllegalArgumentException("unknown command " + w[0]);
			}
		}

		// ---------------------------------------------------------- activities

		Activity top() {
			return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
		}

		void start(String arg) throws Exception {
			Intent i;
			if (arg.isEmpty()) {
				i = pm.getLaunchIntentForPackage(app.getPackageName());
				if (i == null) {
					i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
					List<ResolveInfo> r = pm.queryIntentActivities(i, 0);
					if (r.isEmpty()) throw new IllegalStateException("the manifest has no launcher activity");
					i.setClassName(app.getPackageName(), r.get(0).activityInfo.name);
				}
			} else {
				String[] a = arg.split("\\s+");
				String name = a[0].startsWith(".") ? app.getPackageName() + a[0] : a[0];
				i = new Intent().setClassName(app.getPackageName(), name);
				for (int k = 1; k < a.length; k++) {
					// key=value is a String extra ("%20" is a space); key:int=, key:long=, key:bool=, key:double= others
					int e = a[k].indexOf('=');
					String key = a[k].substring(0, e), value = a[k].substring(e + 1).replace("%20", " ");
					String type = key.contains(":") ? key.substring(key.indexOf(':') + 1) : "";
					key = key.contains(":") ? key.substring(0, key.indexOf(':')) : key;
					if (key.equals("action")) i.setAction(value);
					else if (key.equals("data")) i.setData(Uri.parse(value));
					else if (type.equals("int")) i.putExtra(key, Integer.parseInt(value));
					else if (type.equals("long")) i.putExtra(key, Long.parseLong(value));
					else if (type.equals("bool")) i.putExtra(key, Boolean.parseBoolean(value));
					else if (type.equals("double")) i.putExtra(key, Double.parseDouble(value));
					else i.putExtra(key, value);
				}
			}
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launch(i, null, -1);
		}

		/** Starts the activity of the intent on top of the stack (or hands it to one that is there). */
		Entry launch(Intent intent, Activity caller, int requestCode) throws Exception {
			ComponentName cn = intent.getComponent();
			if (cn == null) {
				for (ResolveInfo r : pm.queryIntentActivities(intent, 0))
					if (cn == null && app.getPackageName().equals(r.activityInfo.packageName)) cn = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
				if (cn == null) {
					System.out.println("-> outside the app: " + describe(intent));
					return null;
				}
			}
			Class<?> cls;
			try {
				cls = Class.forName(cn.getClassName(), true, app.getClassLoader());
			} catch (ClassNotFoundException e) {
				System.out.println("-> not in the build: " + cn.getClassName());
				return null;
			}
			int mode = ActivityInfo.LAUNCH_MULTIPLE;
			try {
				mode = pm.getActivityInfo(cn, 0).launchMode;
			} catch (PackageManager.NameNotFoundException ignored) {
				// not in the manifest: standard
			}
			boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
			for (int k = stack.size() - 1; k >= 0; k--) {
				Entry e = stack.get(k);
				if (e.activity.getClass() != cls) continue;
				boolean onTop = k == stack.size() - 1;
				// singleInstance is handled like singleTask here, on the one stack: unlike
				// Android, no separate task is made for it, so activities it starts land above it.
				// Task affinity is not considered for either mode.
				if (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE || clearTop
						|| (onTop && (mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0))) {
					while (stack.size() - 1 > k) close(stack.remove(stack.size() - 1), false);
					if (clearTop && mode == ActivityInfo.LAUNCH_MULTIPLE && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
						close(stack.remove(k), false);
						break;
					}
					if (e.resumed) e.controller.pause();
					else e.controller.restart();
					e.controller.newIntent(intent);
					e.controller.resume();
					e.resumed = true;
					System.out.println("-> " + cls.getName() + " (new intent)");
					return e;
				}
			}
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
				while (!stack.isEmpty()) close(stack.remove(stack.size() - 1), false);
			Entry prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			if (prev != null && prev.resumed) {
				prev.controller.pause();
				prev.controller.saveInstanceState(new Bundle());
				prev.controller.stop();
				prev.resumed = false;
			}
			Entry e = new Entry();
			@SuppressWarnings("unchecked")
			ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
			e.controller = c;
			e.activity = c.get();
			e.caller = caller;
			e.requestCode = requestCode;
			stack.add(e);
			System.out.println("-> " + cls.getName());
			try {
				c.setup();
				c.windowFocusChanged(true);
			} catch (RuntimeException | Error x) {
				stack.remove(e);
				if (prev != null) {
					prev.controller.restart().resume();
					prev.resumed = true;
				}
				throw x;
			}
			e.resumed = true;
			return e;
		}

		/** Pauses, stops and destroys the entry's activity; its result is the one it finished with. */
		void close(Entry e, boolean deliver) {
			ShadowActivity s = shadowOf(e.activity);
			int resultCode = s.getResultCode();
			Intent resultData = s.getResultIntent();
			if (e.resumed) e.controller.pause();
			e.controller.stop();
			e.controller.destroy();
			e.resumed = false;
			if (deliver && e.caller != null && e.requestCode >= 0) shadowOf(e.caller).callOnActivityResult(e.requestCode, resultCode, resultData);
			if (deliver && e.widgetId >= 0) {
				if (resultCode == Activity.RESULT_OK) widgetUpdate(e.widgetId);
				else System.out.println("-> the widget was not added");
			}
		}

		/** Lets the main looper run and the phone react: starts, finishes, services, toasts. */
		void settle(long realMillis) throws Exception {
			// as long as a person takes to look: background work runs, the phone's clock moves on
			// half a second (animations, short delays)
			long until = System.nanoTime() + realMillis * 1_000_000;
			do {
				idle();
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
				frame();
			} while (System.nanoTime() < until);
			idle();
		}

		void idle() throws Exception {
			for (int round = 0; round < 50; round++) {
				shadowOf(Looper.getMainLooper()).idle();
				boolean changed = false;
				// the shadow hands the newest start first; the phone stacks them in the order they were started
				List<ShadowActivity.IntentForResult> started = new ArrayList<>();
				for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) started.add(0, next);
				Activity caller = top();
				for (ShadowActivity.IntentForResult next : started) {
					launch(next.intent, caller, next.requestCode);
					changed = true;
				}
				Intent service;
				while ((service = shadowOf(app).getNextStartedService()) != null) {
					runService(service);
					changed = true;
				}
				for (int k = stack.size() - 2; k >= 0; k--) {
					if (!stack.get(k).activity.isFinishing()) continue;
					Entry e = stack.remove(k);
					close(e, true);
					System.out.println("<- " + e.activity.getClass().getName() + " finished");
				}
				if (!stack.isEmpty() && top().isFinishing()) {
					Entry e = stack.remove(stack.size() - 1);
					close(e, true);
					System.out.println("<- " + e.activity.getClass().getName() + " finished");
					if (!stack.isEmpty()) {
						Entry t = stack.get(stack.size() - 1);
						t.controller.restart();
						t.controller.resume();
						t.controller.windowFocusChanged(true);
						t.resumed = true;
					} else {
						System.out.println("(home screen)");
					}
					changed = true;
				}
				if (!changed) break;
			}
			while (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
			for (int k = notifications; k < all.size(); k++) {
				Bundle x = all.get(k).extras;
				System.out.println("notification: " + (x == null ? "" : x.getCharSequence(Notification.EXTRA_TITLE) + " / " + x.getCharSequence(Notification.EXTRA_TEXT)));
			}
			notifications = all.size();
		}

		void runService(Intent intent) {
			ComponentName cn = intent.getComponent();
			if (cn == null) {
				ResolveInfo r = pm.resolveService(intent, 0);
				if (r == null) {
					System.out.println("-> no service for " + describe(intent));
					return;
				}
				cn = new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name);
			}
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName(), true, app.getClassLoader());
				ServiceController<? extends Service> c = services.get(cls.getName());
				if (c == null) {
					c = Robolectric.buildService(cls, intent).create();
					services.put(cls.getName(), c);
				}
				c.withIntent(intent).startCommand(0, services.size());
				System.out.println("-> service " + cls.getName());
			} catch (ClassNotFoundException e) {
				System.out.println("-> service not in the build: " + cn.getClassName());
			}
		}

		void waitFor(double seconds) throws Exception {
			long fake = (long) (seconds * 1000);
			long real = Math.min(fake, 3000);
			int steps = (int) Math.max(1, real / 50);
			for (int k = 0; k < steps; k++) {
				Thread.sleep(real / steps);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(fake / steps));
				fireAlarms();
				idle();
				frame();
			}
		}

		Bitmap frameBitmap;

		/** Draws the screen, as the display would: scrolls and animations that advance in draw move on. */
		void frame() {
			Activity a = top();
			if (a == null || a.getWindow() == null) return;
			View root = a.getWindow().getDecorView();
			if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
			if (frameBitmap == null || frameBitmap.getWidth() != root.getWidth() || frameBitmap.getHeight() != root.getHeight())
				frameBitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			try {
				root.draw(new Canvas(frameBitmap));
			} catch (RuntimeException ignored) {
				// a view that cannot draw here; the screen listing still works
			}
		}

		void fireAlarms() {
			ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(am.getScheduledAlarms())) {
				int type = a.getType();
				long now = type == AlarmManager.ELAPSED_REALTIME || type == AlarmManager.ELAPSED_REALTIME_WAKEUP
						? SystemClock.elapsedRealtime() : System.currentTimeMillis();
				if (a.getTriggerAtMs() <= now) am.fireAlarm(a);
			}
		}

		// ---------------------------------------------------------- finding views

		/** The window on top: a showing dialog, else the top activity's. */
		View window() {
			Dialog d = dialog();
			if (d != null) return d.getWindow().getDecorView();
			if (top() == null) throw new IllegalStateException("no screen (home screen); use start");
			return top().getWindow().getDecorView();
		}

		Dialog dialog() {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing() && (top() == null || d.getOwnerActivity() == null || d.getOwnerActivity() == top())) return d;
			return null;
		}

		int id(String name) {
			String n = name.startsWith("android:") ? name.substring(8) : name;
			if (name.startsWith("android:")) return res.getIdentifier(n, "id", "android");
			int id = res.getIdentifier(n, "id", R_PACKAGE);
			if (id == 0) id = res.getIdentifier(n, "id", app.getPackageName());
			if (id == 0) id = res.getIdentifier(n, "id", "android");
			return id;
		}

		View find(String name) {
			return find(name, 0);
		}

		/** The n-th (from 0, in screen order) shown view called so. */
		View find(String name, int n) {
			View v = null;
			// on the home screen: the widgets' views
			if (top() == null && dialog() == null) for (int w : widgets) {
				View root = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(w);
				if (v == null && root != null) v = findIn(root, id(name), name, n);
			}
			if (v == null) v = findIn(window(), id(name), name, n);
			if (v == null) throw new IllegalArgumentException(n == 0 ? "nothing on the screen called " + name : "no " + name + " " + n + " on the screen");
			return v;
		}

		/** The n-th shown view with the id, or else with the text. */
		View findIn(View root, int id, String text, int n) {
			List<View> all = new ArrayList<>();
			collect(root, all);
			List<View> withId = new ArrayList<>(), withText = new ArrayList<>();
			for (View v : all) {
				if (id != 0 && v.getId() == id) withId.add(v);
				else if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) withText.add(v);
			}
			List<View> found = withId.isEmpty() ? withText : withId;
			return n >= 0 && n < found.size() ? found.get(n) : null;
		}

		void collect(View v, List<View> out) {
			if (v.getVisibility() != View.VISIBLE) return;
			out.add(v);
			if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) collect(((ViewGroup) v).getChildAt(k), out);
		}

		// ---------------------------------------------------------- input

		void tap(String arg) {
			// a last word that is a number is the index; the rest is the id or the shown text
			String[] a = arg.trim().split("\\s+(?=\\d+$)");
			String name = a[0];
			View v = find(name, a.length > 1 ? Integer.parseInt(a[1]) : 0);
			if (!v.isEnabled()) throw new IllegalStateException(name + " is disabled");
			while (!v.isClickable() && !(v.getParent() instanceof AdapterView) && v.getParent() instanceof View && !v.hasOnClickListeners())
				v = (View) v.getParent();
			if (v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int pos = list.getPositionForView(v);
				list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
			} else {
				v.performClick();
			}
		}

		void row(String listName, int n, boolean longClick) {
			View l = find(listName);
			if (l instanceof AutoCompleteTextView) {
				AutoCompleteTextView t = (AutoCompleteTextView) l;
				if (!t.isPopupShowing() || t.getAdapter() == null || n < 0 || n >= t.getAdapter().getCount()) throw new IllegalArgumentException("no suggestion " + n);
				try {
					java.lang.reflect.Field f = AutoCompleteTextView.class.getDeclaredField("mPopup");
					f.setAccessible(true);
					((android.widget.ListPopupWindow) f.get(t)).performItemClick(n);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				return;
			}
			if (!(l instanceof AdapterView)) throw new IllegalArgumentException(listName + " is not a list");
			AdapterView<?> list = (AdapterView<?>) l;
			Adapter a = list.getAdapter();
			if (a == null || n < 0 || n >= a.getCount()) throw new IllegalArgumentException("no row " + n + " in " + listName);
			if (list instanceof ListView || list instanceof android.widget.Spinner) list.setSelection(n);
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
			View child = list.getChildAt(n - list.getFirstVisiblePosition());
			if (child == null) child = a.getView(n, null, list);
			if (list instanceof android.widget.Spinner) return;
			if (!longClick && child.hasOnClickListeners()) {
				child.performClick();
			} else if (!longClick) {
				list.performItemClick(child, n, a.getItemId(n));
			} else if (list.getOnItemLongClickListener() != null) {
				list.getOnItemLongClickListener().onItemLongClick(list, child, n, a.getItemId(n));
			} else {
				list.showContextMenuForChild(child);
			}
		}

		void menu(String name) throws Exception {
			Activity a = top();
			if (a == null) throw new IllegalStateException("no screen");
			if (name.equals("home") || name.equals("up")) {
				MenuItem home = new android.support.v7.view.menu.MenuBuilder(a).add(0, android.R.id.home, 0, "up");
				a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, home);
				return;
			}
			// an item the action bar shows is pressed there, as it stands now
			View shown = id(name) == 0 ? null : a.getWindow().getDecorView().findViewById(id(name));
			if (shown != null && shown.isShown()) {
				if (!shown.isEnabled()) throw new IllegalStateException(name + " is disabled");
				shown.performClick();
				return;
			}
			Menu m = menuOf(a);
			MenuItem item = m.findItem(id(name));
			if (item == null) for (int k = 0; k < m.size(); k++) if (name.contentEquals(m.getItem(k).getTitle() == null ? "" : m.getItem(k).getTitle())) item = m.getItem(k);
			if (item == null || !item.isVisible()) throw new IllegalArgumentException("no menu item " + name);
			if (!item.isEnabled()) throw new IllegalStateException(name + " is disabled");
			if (item.hasSubMenu()) {
				System.out.println("submenu: " + items(item.getSubMenu()));
				return;
			}
			a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		}

		/**
		 * The options menu: the one in the activity's action bar, as the activity and its fragments
		 * made it (the items they keep are its items); for a screen with no such menu, as they make it.
		 */
		Menu menuOf(Activity a) {
			View bar = a.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
			if (bar instanceof android.support.v7.widget.Toolbar && ((android.support.v7.widget.Toolbar) bar).getMenu().size() > 0)
				return ((android.support.v7.widget.Toolbar) bar).getMenu();
			android.support.v7.view.menu.MenuBuilder m = new android.support.v7.view.menu.MenuBuilder(a);
			if (a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m)) a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
			return m;
		}

		String items(Menu m) {
			StringBuilder b = new StringBuilder();
			for (int k = 0; k < m.size(); k++) {
				MenuItem i = m.getItem(k);
				if (!i.isVisible()) continue;
				b.append(b.length() == 0 ? "" : ", ").append(name(i.getItemId())).append(" \"").append(i.getTitle()).append('"');
				if (!i.isEnabled()) b.append(" (disabled)");
				if (i.isCheckable()) b.append(i.isChecked() ? " [x]" : " [ ]");
			}
			return b.toString();
		}

		void back() {
			Dialog d = dialog();
			if (d != null) {
				d.onBackPressed();
				return;
			}
			if (top() == null) throw new IllegalStateException("no screen");
			top().onBackPressed();
		}

		void dialog(String arg) throws Exception {
			Dialog d = dialog();
			if (d == null) throw new IllegalStateException("no dialog");
			String[] a = arg.split("\\s+", 2);
			switch (a[0]) {
			case "positive": case "negative": case "neutral": {
				int which = a[0].equals("positive") ? -1 : a[0].equals("negative") ? -2 : -3;
				Method m = d.getClass().getMethod("getButton", int.class);
				View b = (View) m.invoke(d, which);
				if (b == null || b.getVisibility() != View.VISIBLE) throw new IllegalArgumentException("the dialog has no " + a[0] + " button");
				b.performClick();
				break;
			}
			case "item": {
				int n = Integer.parseInt(a[1]);
				ListView list = (ListView) d.getClass().getMethod("getListView").invoke(d);
				if (list == null) throw new IllegalArgumentException("the dialog has no list");
				list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
				break;
			}
			case "text": {
				String text = a.length > 1 ? a[1] : "";
				// "yyyy-MM-dd", "HH:mm" or both set the dialog's date and time pickers; other text goes into its text field
				java.util.regex.Matcher date = java.util.regex.Pattern.compile("(\\d{4})-(\\d\\d)-(\\d\\d)").matcher(text);
				java.util.regex.Matcher time = java.util.regex.Pattern.compile("(?<![\\d-])(\\d{1,2}):(\\d\\d)").matcher(text);
				List<View> all = new ArrayList<>();
				collect(d.getWindow().getDecorView(), all);
				boolean picked = false;
				if (date.find()) {
					int y = Integer.parseInt(date.group(1)), m = Integer.parseInt(date.group(2)) - 1, dd = Integer.parseInt(date.group(3));
					if (d instanceof DatePickerDialog) ((DatePickerDialog) d).updateDate(y, m, dd);
					for (View v : all) if (v instanceof DatePicker) ((DatePicker) v).updateDate(y, m, dd);
					picked = true;
				}
				if (time.find()) {
					int h = Integer.parseInt(time.group(1)), m = Integer.parseInt(time.group(2));
					if (d instanceof TimePickerDialog) ((TimePickerDialog) d).updateTime(h, m);
					for (View v : all) if (v instanceof TimePicker) {
						((TimePicker) v).setHour(h);
						((TimePicker) v).setMinute(m);
					}
					picked = true;
				}
				if (!picked) {
					EditText e = null;
					for (View v : all) if (v instanceof EditText && e == null) e = (EditText) v;
					if (e == null) throw new IllegalArgumentException("the dialog has no text field");
					e.setText(text);
				}
				break;
			}
			default: throw new IllegalArgumentException("dialog positive|negative|neutral|item <n>|text <text>");
			}
		}

		void location(double lat, double lon) {
			LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(lm).setLocationEnabled(true);
			for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				Location l = new Location(p);
				l.setLatitude(lat);
				l.setLongitude(lon);
				l.setAccuracy(10);
				l.setTime(System.currentTimeMillis());
				l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				shadowOf(lm).setProviderEnabled(p, true);
				shadowOf(lm).setLastKnownLocation(p, l);
				shadowOf(lm).simulateLocation(l);
			}
			System.out.println("position: " + lat + ", " + lon);
		}

		/**
		 * Delivers a push message through the notification hub stand-in: its delivery method if it
		 * has one, else a new instance of the handler class it keeps, onReceive(context, bundle).
		 */
		void push(String text) throws Exception {
			Class<?> nm;
			try {
				nm = Class.forName("com.microsoft.windowsazure.notifications.NotificationsManager", true, app.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("the notification hub stand-in is not in the build");
			}
			Bundle b = new Bundle();
			b.putString("message", text);
			b.putString("msg", text);
			for (Method m : nm.getMethods()) {
				Class<?>[] p = m.getParameterTypes();
				if (java.lang.reflect.Modifier.isStatic(m.getModifiers()) && p.length == 2 && p[0] == Context.class && p[1] == Bundle.class) {
					Object delivered = m.invoke(null, app, b);
					if (Boolean.FALSE.equals(delivered)) System.out.println("push: dropped (the app handles no notifications)");
					return;
				}
			}
			Class<?> handler = null;
			for (Method m : nm.getMethods())
				if (java.lang.reflect.Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == 0 && m.getReturnType() == Class.class)
					handler = (Class<?>) m.invoke(null);
			if (handler == null) for (java.lang.reflect.Field f : nm.getDeclaredFields())
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == Class.class) {
					f.setAccessible(true);
					handler = (Class<?>) f.get(null);
				}
			if (handler == null) throw new IllegalStateException("no handler registered with the notification hub");
			java.lang.reflect.Constructor<?> k = handler.getDeclaredConstructor();
			k.setAccessible(true);
			Object h = k.newInstance();
			handler.getMethod("onReceive", Context.class, Bundle.class).invoke(h, app, b);
		}

		/** A link on the page on screen to that URL (relative to the page's address) is followed. */
		void web(String link) {
			List<View> all = new ArrayList<>();
			collect(window(), all);
			WebView web = null;
			for (View v : all) if (v instanceof WebView && web == null) web = (WebView) v;
			if (web == null) throw new IllegalStateException("no web page on the screen");
			WebViewClient client = shadowOf(web).getWebViewClient();
			final String url = PhoneWebView.resolve(web.getUrl(), link);
			final Uri uri = Uri.parse(url);
			WebResourceRequest request = new WebResourceRequest() {
				public Uri getUrl() { return uri; }
				public boolean isForMainFrame() { return true; }
				public boolean isRedirect() { return false; }
				public boolean hasGesture() { return true; }
				public String getMethod() { return "GET"; }
				public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
			};
			if (client != null && client.shouldOverrideUrlLoading(web, request)) {
				System.out.println("web: the app took " + url);
				return;
			}
			// not taken: the page goes there, and the phone's WebView (PhoneWebView) loads it
			web.loadUrl(url);
			System.out.println("web: loading " + url);
		}

		// ---------------------------------------------------------- widget

		void widget() throws Exception {
			Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
			List<ResolveInfo> r = pm.queryBroadcastReceivers(update, PackageManager.GET_META_DATA);
			if (r.isEmpty()) throw new IllegalStateException("the manifest has no widget provider");
			ComponentName provider = new ComponentName(app.getPackageName(), r.get(0).activityInfo.name);
			int widgetId = nextWidgetId++;
			shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, provider);
			widgets.add(widgetId);
			String configure = null;
			Bundle meta = pm.getReceiverInfo(provider, PackageManager.GET_META_DATA).metaData;
			int xml = meta == null ? 0 : meta.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
			if (xml != 0) {
				XmlResourceParser p = res.getXml(xml);
				for (int ev = p.getEventType(); ev != XmlResourceParser.END_DOCUMENT; ev = p.next())
					if (ev == XmlResourceParser.START_TAG && p.getName().equals("appwidget-provider"))
						configure = p.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
			}
			System.out.println("widget " + widgetId + ": " + provider.getClassName() + (configure == null ? "" : ", configured by " + configure));
			if (configure == null) {
				widgetUpdate(widgetId);
				return;
			}
			Intent c = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
					.setClassName(app.getPackageName(), configure.startsWith(".") ? app.getPackageName() + configure : configure)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			Entry e = launch(c, null, -1);
			if (e != null) e.widgetId = widgetId;
		}

		void widgetUpdate(int widgetId) {
			AppWidgetManager m = AppWidgetManager.getInstance(app);
			ComponentName provider = m.getAppWidgetInfo(widgetId) == null ? null : m.getAppWidgetInfo(widgetId).provider;
			Intent u = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId});
			if (provider != null) u.setComponent(provider);
			else u.setPackage(app.getPackageName());
			app.sendBroadcast(u);
			System.out.println("-> widget " + widgetId + " updated");
		}

		// ---------------------------------------------------------- output

		String name(int id) {
			if (id == View.NO_ID || id == 0) return "";
			try {
				String pkg = res.getResourcePackageName(id);
				return (pkg.equals("android") ? "android:" : "") + res.getResourceEntryName(id);
			} catch (Resources.NotFoundException e) {
				return "#" + Integer.toHexString(id);
			}
		}

		void screen() {
			Activity a = top();
			if (a == null) {
				System.out.println("[home screen]");
			} else {
				System.out.println("[" + a.getClass().getName() + "] \"" + a.getTitle() + "\"");
				print(a.getWindow().getDecorView(), 1);
				try {
					String m = items(menuOf(a));
					if (!m.isEmpty()) System.out.println("  menu: " + m);
				} catch (Throwable ignored) {
					// no options menu
				}
			}
			Dialog d = dialog();
			if (d != null) {
				System.out.println("  [dialog " + d.getClass().getSimpleName() + "]");
				print(d.getWindow().getDecorView(), 2);
			}
			if (a == null) {
				for (int w : widgets) {
					View v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(w);
					System.out.println("  [widget " + w + "]");
					if (v != null) print(v, 2);
				}
			}
		}

		void print(View v, int depth) {
			if (v.getVisibility() != View.VISIBLE) return;
			// laid out but wholly off the window (e.g. the next page of a pager): not on the screen
			if (v.getWidth() > 0 && v.getHeight() > 0 && v.isAttachedToWindow() && !v.getGlobalVisibleRect(new android.graphics.Rect())) return;
			String id = name(v.getId());
			StringBuilder b = new StringBuilder();
			if (v instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v;
				int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
				line(depth, id + " " + v.getClass().getSimpleName() + " (" + count + " rows)");
				for (int k = 0; k < list.getChildCount(); k++) {
					View child = list.getChildAt(k);
					if (child.getVisibility() != View.VISIBLE) continue;
					line(depth + 1, "row " + (list.getFirstVisiblePosition() + k) + ": " + texts(child));
				}
				return;
			}
			if (v instanceof DatePicker || v instanceof TimePicker) {
				line(depth, (id.isEmpty() ? "-" : id) + " " + v.getClass().getSimpleName() + " " + (v instanceof DatePicker
						? String.format("%04d-%02d-%02d", ((DatePicker) v).getYear(), ((DatePicker) v).getMonth() + 1, ((DatePicker) v).getDayOfMonth())
						: String.format("%02d:%02d", ((TimePicker) v).getHour(), ((TimePicker) v).getMinute())));
				return;
			}
			if (v instanceof TextView) b.append(" \"").append(((TextView) v).getText()).append('"');
			if (v instanceof AutoCompleteTextView && ((AutoCompleteTextView) v).isPopupShowing() && ((AutoCompleteTextView) v).getAdapter() != null) {
				Adapter ad = ((AutoCompleteTextView) v).getAdapter();
				b.append(" suggestions:");
				for (int k = 0; k < ad.getCount(); k++) b.append(k == 0 ? " " : " | ").append(k).append(' ').append(ad.getItem(k));
			}
			if (v instanceof EditText && ((EditText) v).getHint() != null && ((TextView) v).getText().length() == 0)
				b.append(" hint \"").append(((EditText) v).getHint()).append('"');
			if (v instanceof Checkable) b.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
			if (!v.isEnabled()) b.append(" (disabled)");
			if (v instanceof WebView) b.append(" url ").append(((WebView) v).getUrl());
			Object web = v instanceof WebView ? org.robolectric.shadow.api.Shadow.extract(v) : null;
			if (web instanceof PhoneWebView && ((PhoneWebView) web).page != null) b.append(" page: ").append(((PhoneWebView) web).page);
			String cls = v.getClass().getName();
			boolean frame = cls.startsWith("android.support.v7.widget.") || cls.startsWith("android.support.v7.app.") || cls.startsWith("com.android.internal.")
					|| id.startsWith("android:") && v instanceof ViewGroup;
			boolean shown = v instanceof TextView ? ((TextView) v).getText().length() > 0 || v instanceof EditText || !id.isEmpty()
					: v instanceof Checkable || v instanceof WebView || v.hasOnClickListeners() || !id.isEmpty() && !frame;
			if (shown) line(depth, (id.isEmpty() ? "-" : id) + " " + v.getClass().getSimpleName() + b);
			if (v instanceof ViewGroup)
				for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) print(((ViewGroup) v).getChildAt(k), shown ? depth + 1 : depth);
		}

		String texts(View v) {
			List<View> all = new ArrayList<>();
			collect(v, all);
			StringBuilder b = new StringBuilder();
			for (View x : all) {
				if (x instanceof TextView && ((TextView) x).getText().length() > 0)
					b.append(b.length() == 0 ? "" : " | ").append(((TextView) x).getText().toString().replace('\n', ' '));
				if (x instanceof Checkable) b.append(((Checkable) x).isChecked() ? " [x]" : " [ ]");
			}
			return b.toString();
		}

		static void line(int depth, String s) {
			StringBuilder b = new StringBuilder();
			for (int k = 0; k < depth; k++) b.append("  ");
			System.out.println(b + s);
		}

		void shot(String file) throws Exception {
			View root = top() == null ? null : top().getWindow().getDecorView();
			if (root == null) throw new IllegalStateException("no screen");
			int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			root.draw(c);
			Dialog d = dialog();
			if (d != null) {
				View dv = d.getWindow().getDecorView();
				c.drawColor(Color.argb(120, 0, 0, 0));
				c.save();
				c.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
				dv.draw(c);
				c.restore();
			}
			try (FileOutputStream o = new FileOutputStream(file)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
			}
			System.out.println("shot: " + file + " (" + w + "x" + h + ")");
		}

		static String describe(Intent i) {
			return i.getAction() + (i.getData() == null ? "" : " " + i.getData()) + (i.getComponent() == null ? "" : " " + i.getComponent().getClassName());
		}
	}

	/**
	 * The phone's WebView: as a real one, a page given to it (loadUrl, loadDataWithBaseURL, loadData)
	 * loads on a later turn of the main loop and its clients hear so: onPageStarted, then
	 * onProgressChanged(100) and onPageFinished (onReceivedError first when the page cannot be had).
	 * Pages on 127.0.0.1 (the stand-in servers) are fetched, as a server may need the request; other
	 * addresses count as loaded. javascript: URLs run nothing (there is no JavaScript engine here).
	 */
	@org.robolectric.annotation.Implements(WebView.class)
	public static class PhoneWebView extends org.robolectric.shadows.ShadowWebView {
		@org.robolectric.annotation.RealObject
		WebView view;
		/** What the page shows: its text, and where its links and forms lead. */
		volatile String page;

		@Override
		@org.robolectric.annotation.Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			super.loadUrl(url, headers);
			if (url != null && !url.startsWith("javascript:")) load(url, null);
		}

		@Override
		@org.robolectric.annotation.Implementation
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
			page = data == null ? null : summary(data, baseUrl);
			load(historyUrl != null ? historyUrl : "about:blank", data == null ? "" : data);
		}

		@Override
		@org.robolectric.annotation.Implementation
		protected void loadData(String data, String mimeType, String encoding) {
			super.loadData(data, mimeType, encoding);
			String text = data == null ? "" : "base64".equals(encoding) ? new String(java.util.Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8) : Uri.decode(data);
			page = summary(text, null);
			load("data:" + mimeType + "," , text);
		}

		/** Loads the URL (its page fetched when on 127.0.0.1), or shows the given data. */
		void load(final String url, final String data) {
			final android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
			if (data == null) page = null;
			main.post(() -> {
				if (wasDestroyCalled()) return;
				if (getWebViewClient() != null) getWebViewClient().onPageStarted(view, url, null);
				if (getWebChromeClient() != null) getWebChromeClient().onProgressChanged(view, 10);
			});
			String host = data == null ? Uri.parse(url).getHost() : null;
			if (host == null || !(host.equals("127.0.0.1") || host.equals("localhost"))) {
				main.post(() -> finish(url, null));
				return;
			}
			Thread t = new Thread(() -> {
				String error = null;
				try {
					// HttpURLConnection follows redirects by itself, so clients hear only the
					// first URL and shouldOverrideUrlLoading is never asked about a redirect, as
					// it would be in Android's WebView.
					java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
					c.setConnectTimeout(5000);
					c.setReadTimeout(15000);
					int status = c.getResponseCode();
					java.io.InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
					String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
					// A status of 400 or more only marks the page text, and no error callback
					// reaches the client. Android's WebView reports such main-frame answers
					// through onReceivedHttpError.
					page = (status >= 400 ? "(HTTP " + status + ") " : "") + summary(body, url);
				} catch (java.io.IOException e) {
					error = e.toString();
				}
				final String failed = error;
				main.post(() -> finish(url, failed));
			}, "webview-load");
			t.setDaemon(true);
			t.start();
		}

		void finish(String url, String error) {
			if (wasDestroyCalled()) return;
			WebViewClient client = getWebViewClient();
			if (error != null) {
				System.out.println("web: " + url + " could not be loaded: " + error);
				page = null;
				// Every failed fetch, a timeout included, is reported as ERROR_CONNECT with the
				// exception text. Android's WebView uses distinct codes such as ERROR_TIMEOUT or
				// ERROR_HOST_LOOKUP.
				if (client != null) client.onReceivedError(view, WebViewClient.ERROR_CONNECT, error, url);
			} else if (url.startsWith("http")) {
				System.out.println("web: loaded " + url);
			}
			if (getWebChromeClient() != null) getWebChromeClient().onProgressChanged(view, 100);
			if (client != null) client.onPageFinished(view, url);
		}

		/** The page's text in one line, with [text -> URL] for its links and GET forms. */
		static String summary(String html, String base) {
			String s = html.replaceAll("(?is)<(script|style|head)\\b.*?</\\1>", " ");
			java.util.regex.Matcher a = java.util.regex.Pattern.compile("(?is)<a\\b[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").matcher(s);
			StringBuffer b = new StringBuffer();
			while (a.find()) a.appendReplacement(b, java.util.regex.Matcher.quoteReplacement(" [" + a.group(2) + " -> " + resolve(base, a.group(1)) + "] "));
			s = a.appendTail(b).toString();
			java.util.regex.Matcher f = java.util.regex.Pattern.compile("(?is)<form\\b[^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>").matcher(s);
			b = new StringBuffer();
			while (f.find()) {
				StringBuilder q = new StringBuilder();
				String submit = "skicka";
				java.util.regex.Matcher in = java.util.regex.Pattern.compile("(?is)<input\\b([^>]*)>").matcher(f.group(2));
				while (in.find()) {
					String name = attr(in.group(1), "name"), value = attr(in.group(1), "value");
					if ("submit".equalsIgnoreCase(attr(in.group(1), "type"))) submit = value == null ? submit : value;
					else if (name != null) q.append(q.length() == 0 ? "" : "&").append(Uri.encode(name)).append('=').append(Uri.encode(value == null ? "" : value));
				}
				String target = resolve(base, f.group(1));
				f.appendReplacement(b, java.util.regex.Matcher.quoteReplacement(" [" + submit + " -> " + target + (q.length() == 0 ? "" : (target.contains("?") ? "&" : "?") + q) + "] "));
			}
			s = f.appendTail(b).toString();
			s = s.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
			return s.replaceAll("\\s+", " ").trim();
		}

		static String attr(String tag, String name) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\b" + name + "=\"([^\"]*)\"").matcher(tag);
			return m.find() ? m.group(1) : null;
		}

		/** The link's address, relative to the page's when it has none of its own. */
		static String resolve(String base, String link) {
			try {
				return base == null || !base.matches("(?i)https?:.*") ? link : java.net.URI.create(base).resolve(link).toString();
			} catch (IllegalArgumentException e) {
				return link;
			}
		}
	}
}
