// The host's part under Robolectric, shared by the tests and the start command: it brings the
// stand-in server up (one per JVM) and points the app at it (api.base.url), clears the app's
// singletons between runs (Robolectric keeps static state across tests in one sandbox), runs the
// main looper while the app's background work finishes, follows the activities the app starts and
// runs the services it starts.
package standin.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.login.TermsOfUseActivity;
import com.tordenex.main.LaunchActivity;
import com.tordenex.main.config.ApiUrls;
import com.tordenex.reader.proxy.MediaProxy;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.ReaderServer;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {

	private static ReaderServer server;

	private static final Map<String, Service> services = new HashMap<>();

	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	private static final String[] SINGLETONS = {
			"com.tordenex.main.service.OpenPageFacade", "org.a.a.a.c.b.a_2",
			"com.tordenex.main.OpenPageDatabase", "com.tordenex.tracking.StoragePaths",
			"com.tordenex.tracking.SessionState", "com.tordenex.tracking.AppProcessHelper",
			"com.taldatra.util.DownloadManager2", "com.taldatra.util.AppUtils",
			"com.taldatra.dialog.LoadingDialog", "com.tordenex.download.AssetDownloadService",
			"com.tordenex.download.AssetDownloadManager", "com.tordenex.reader.search.SearchDatabase",
			"com.tordenex.reader.bridge.ReaderBridge", "com.tordenex.reader.proxy.MediaProxy",
			"com.tordenex.reader.feeds.adapter.FeedPopulator", "com.tordenex.bookshelf.BookshelfFragment",
			"com.tordenex.jsbridge.NativeBridge" };

	private AppHost() {
	}

	/** The stand-in server, started once per JVM; the app is pointed at it. */
	public static synchronized ReaderServer server() throws Exception {
		if (server == null) {
			server = ReaderServer.start(0);
		}
		System.setProperty("api.base.url", server.baseUrl());
		return server;
	}

	/** A fresh app (as restart()) and the server's shelves, reading and groups as seeded. */
	public static ReaderServer reset() throws Exception {
		ReaderServer s = restart();
		s.restoreShelves();
		s.restoreReading();
		s.restoreGroups();
		return s;
	}

	/** The app started again (no singleton of the earlier run left); the server keeps what it holds. */
	public static ReaderServer restart() throws Exception {
		ReaderServer s = server();
		if (MediaProxy.getInstance() != null) {
			MediaProxy.getInstance().release(); // a reader left open holds the media proxy's port
		}
		for (String name : SINGLETONS) {
			Class<?> type = Class.forName(name);
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
						&& field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		ApiUrls.setBaseUrl(s.baseUrl()); // as a new process's first use of ApiUrls would
		Class<?> appState = Class.forName("com.tordenex.main.AppState");
		appState.getField("accessToken").set(null, "");
		appState.getField("isSyncing").set(null, Boolean.FALSE);
		for (String field : new String[] { "deviceId", "lastBookId", "pendingMessage" }) {
			appState.getField(field).set(null, null);
		}
		for (String field : new String[] { "isLoggedIn", "isOffline", "isFirstLaunch" }) {
			appState.getField(field).setBoolean(null, false);
		}
		HostDownloads.resetAll();
		services.clear();
		controllers.clear();
		return s;
	}

	/**
	 * Runs the services the app started, as the system would: one instance per class (made at its
	 * first start, or again after it stopped itself), each start handed to onStartCommand; the
	 * ones still running are listed as running services.
	 */
	public static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent start;
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			String name = start.getComponent().getClassName();
			Service service = services.get(name);
			if (service == null || shadowOf(service).isStoppedBySelf()) {
				try {
					service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create().get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(name, service);
			}
			service.onStartCommand(start, 0, services.size());
		}
		// the system's list of running services (ActivityManager.getRunningServices)
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (Service service : services.values()) {
			if (!shadowOf(service).isStoppedBySelf()) {
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = new ComponentName(app, service.getClass());
				running.add(info);
			}
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}

	/** The main looper runs what is due while the device's clock moves on; started services run. */
	private static void tick() {
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		runServices();
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			tick();
			if (condition.getAsBoolean()) {
				return true;
			}
			sleep(10);
		}
		return false;
	}

	/** Lets the app's background work and the main looper settle. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			tick();
			sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		ActivityController<T> controller = intent == null ? Robolectric.buildActivity(screen)
				: Robolectric.buildActivity(screen, intent);
		T activity = controller.setup().get();
		controllers.put(activity, controller);
		onTop(activity);
		return activity;
	}

	/** The system's list of running tasks (ActivityManager.getRunningTasks): this screen on top. */
	private static void onTop(Activity activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity.getComponentName();
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** The next activity the app started, or null. */
	public static Intent nextStarted() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits for the app to start an activity of that class, and starts it as the system would. */
	public static <T extends Activity> T follow(Class<T> screen) {
		return launch(screen, started(screen));
	}

	/** Waits for the app to start an activity of that class (others it starts meanwhile are passed over); its intent. */
	public static Intent started(Class<? extends Activity> screen) {
		final Intent[] started = new Intent[1];
		boolean found = waitFor(() -> {
			Intent next;
			while ((next = nextStarted()) != null) {
				if (is(next, screen)) {
					started[0] = next;
					return true;
				}
			}
			return false;
		});
		if (!found) {
			throw new AssertionError("the app did not open " + screen.getSimpleName());
		}
		return started[0];
	}

	/** Opens a link as the system would: the screen the manifest's VIEW filters name, past its 2 s splash. */
	public static Activity openLink(String link) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		if (target == null) {
			throw new AssertionError("no screen opens " + link);
		}
		Activity screen = launch(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return screen;
	}

	/** The next activity the app starts (within 20 s), or null. */
	public static Intent awaitStarted() {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted()) != null);
		return next[0];
	}

	/** Whether the intent opens that screen. */
	public static boolean is(Intent intent, Class<? extends Activity> screen) {
		return intent != null && intent.getComponent() != null
				&& intent.getComponent().getClassName().equals(screen.getName());
	}

	/** The caller has started that screen for a result: the caller pauses and the screen opens, as on a device. */
	public static <T extends Activity> T open(Activity caller, Class<T> screen) {
		Intent intent = started(screen);
		controllers.get(caller).pause();
		return launch(screen, intent);
	}

	/** The screen has finished: its result goes back to the caller, which resumes, as on a device. */
	public static void back(Activity screen, Activity caller) {
		shadowOf(caller).receiveResult(new Intent(caller, screen.getClass()), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		controllers.get(caller).resume();
		onTop(caller);
	}

	/** The screen has finished: the system takes it down (paused, stopped, destroyed). */
	public static void close(Activity screen) {
		controllers.remove(screen).pause().stop().destroy();
	}

	/** Waits for the app to start any activity and starts it as the system would; null if none. */
	public static Activity followAny(long millis) throws Exception {
		final Intent[] started = new Intent[1];
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end && started[0] == null) {
			ShadowLooper.idleMainLooper();
			runServices();
			Intent next = nextStarted();
			if (next != null && next.getComponent() != null) {
				started[0] = next;
			}
			sleep(10);
		}
		if (started[0] == null) {
			return null;
		}
		Class<? extends Activity> screen = Class.forName(started[0].getComponent().getClassName())
				.asSubclass(Activity.class);
		return launch(screen, started[0]);
	}

	/**
	 * Follows the screens the app opens, from this one, until it opens no other; a help overlay is
	 * dismissed ("Got it") as a user would. Returns the screen on top that is still open.
	 */
	public static Activity followAll(Activity screen) throws Exception {
		List<Activity> stack = new ArrayList<>();
		stack.add(screen);
		Activity next;
		while ((next = followAny(3000)) != null) {
			stack.add(next);
			View gotIt = next.findViewById(R.id.btn_gotit);
			if (gotIt != null && next.getClass().getSimpleName().endsWith("InstructionOverlay")) {
				gotIt.performClick();
			}
		}
		for (int i = stack.size() - 1; i > 0; i--) {
			if (!stack.get(i).isFinishing()) {
				return stack.get(i);
			}
		}
		return stack.get(0);
	}

	/** Signs in on the sign-in screen as a user would (accepting the terms); the screen reached. */
	public static Activity signIn(Activity login, String user, String password) throws Exception {
		((EditText) login.findViewById(R.id.edt_username)).setText(user);
		((EditText) login.findViewById(R.id.edt_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		Activity next = followAll(login);
		if (next instanceof TermsOfUseActivity) {
			next.findViewById(R.id.btn_agree).performClick();
			shadowOf(login).receiveResult(new Intent(login, TermsOfUseActivity.class),
					shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
			next = followAll(login);
		}
		return next;
	}

	/** From the program's start, the seed's reader signed in: the screen reached (the bookshelf). */
	public static Activity signedIn() throws Exception {
		return signIn(followAll(launch(LaunchActivity.class, null)), "robin@example.com", "Harbour-2024");
	}

	/** Every visible text on the activity's screen, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				out.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
