// The host's part under Robolectric, shared by the tests and the start command: it brings the
// stand-in server up (one per JVM) and points the app at it (api.base.url), clears the app's
// singletons between runs (Robolectric keeps static state across tests in one sandbox), runs the
// main looper while the app's background work finishes, and follows the activities the app starts.
package standin.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.ReaderServer;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {

	private static ReaderServer server;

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

	/** A fresh app: the server is up and no singleton of an earlier run is left. */
	public static ReaderServer reset() throws Exception {
		ReaderServer s = server();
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
		Class<?> appState = Class.forName("com.tordenex.main.AppState");
		appState.getField("accessToken").set(null, "");
		appState.getField("isSyncing").set(null, Boolean.FALSE);
		for (String field : new String[] { "deviceId", "lastBookId", "pendingMessage" }) {
			appState.getField(field).set(null, null);
		}
		for (String field : new String[] { "isLoggedIn", "isOffline", "isFirstLaunch" }) {
			appState.getField(field).setBoolean(null, false);
		}
		return s;
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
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
			ShadowLooper.idleMainLooper();
			sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		ActivityController<T> controller = intent == null ? Robolectric.buildActivity(screen)
				: Robolectric.buildActivity(screen, intent);
		return controller.setup().get();
	}

	/** The next activity the app started, or null. */
	public static Intent nextStarted() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits for the app to start an activity of that class, and starts it as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Class<T> screen) {
		final Intent[] started = new Intent[1];
		boolean found = waitFor(() -> {
			Intent next;
			while ((next = nextStarted()) != null) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
					started[0] = next;
					return true;
				}
			}
			return false;
		});
		if (!found) {
			throw new AssertionError("the app did not open " + screen.getSimpleName());
		}
		return launch(screen, started[0]);
	}

	/** Waits for the app to start any activity and starts it as the system would; null if none. */
	public static Activity followAny(long millis) throws Exception {
		final Intent[] started = new Intent[1];
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end && started[0] == null) {
			ShadowLooper.idleMainLooper();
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
