package com.tordenex.main;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taldatra.event.DataEvent;
import com.taldatra.util.DownloadManager2;
import com.tordenex.tracking.SessionState;
import com.tordenex.tracking.StoragePaths;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.robolectric.RuntimeEnvironment;

import standin.host.AppHost;

/**
 * Shared by the data-layer tests: a fresh app started as LaunchActivity starts it, without its
 * screens, and a recorder of the events the database sends.
 */
public final class DataTestSupport {

	private DataTestSupport() {
	}

	/** A fresh app (AppHost.reset()) set up as LaunchActivity does it; its new database. */
	public static OpenPageDatabase openFreshDatabase() throws Exception {
		AppHost.reset();
		Context context = RuntimeEnvironment.getApplication();
		SessionState.getInstance().setActive(true);
		StoragePaths.getInstance().initialize(context);
		OpenPageDatabase.createInstance2(context);
		DownloadManager2.install(context);
		return OpenPageDatabase.getInstance();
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
		public DataEvent await(final String name) {
			assertTrue("no " + name, AppHost.waitFor(() -> find(name) != null));
			return find(name);
		}
	}
}
