package com.tordenex.main;

import static org.junit.Assert.fail;

import android.content.Context;

import com.taldatra.event.DataEvent;
import com.tordenex.tracking.StoragePaths;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared by the data-layer tests: a fresh database for each test (the singletons outlive a test in
 * Robolectric's sandbox), a recorder of the events the database sends, and a wait for the
 * database's AsyncTasks, whose results are posted to the paused main looper.
 */
public final class DataTestSupport {

	private DataTestSupport() {
	}

	/** Points the storage at this test's files folder and opens a new database there. */
	public static OpenPageDatabase openFreshDatabase() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		clearStatic(OpenPageDatabase.class, "instance");
		StoragePaths.getInstance().initialize(context);
		OpenPageDatabase.createInstance2(context);
		return OpenPageDatabase.getInstance();
	}

	public static void clearStatic(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
	}

	/** Records every DataEvent an Observable sends. */
	public static class Recorder implements Observer {
		public final List<DataEvent> events = new ArrayList<DataEvent>();

		@Override
		public void update(Observable o, Object arg) {
			events.add((DataEvent) arg);
		}

		public DataEvent find(String name) {
			for (DataEvent e : events) {
				if (e.name.equals(name)) {
					return e;
				}
			}
			return null;
		}

		/** Waits for the first event of that name. */
		public DataEvent await(final String name) throws InterruptedException {
			waitUntil(() -> find(name) != null);
			return find(name);
		}
	}
}
