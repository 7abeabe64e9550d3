package com.taldatra.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The one progress dialog of the app. The static calls bind it to the activity in front (none of
 * them shows anything); show/dismiss then work on that activity's UI thread, from any thread.
 */
public class LoadingDialog {

	private static LoadingDialog instance;

	private Activity activity;
	private ProgressDialog dialog;

	private LoadingDialog() {
	}

	/** The dialog, or null before it was first bound to an activity. */
	public static LoadingDialog getInstance() {
		return instance;
	}

	public static void initialize(Activity activity) {
		bind(activity);
	}

	public static void init(Activity activity) {
		bind(activity);
	}

	public static void attach(Activity activity) {
		bind(activity);
	}

	/** Binds the dialog to the activity; displays nothing. */
	public static void show(Activity activity) {
		bind(activity);
	}

	/** Binds the dialog to the activity and makes sure no progress is shown. */
	public static void hide(Activity activity) {
		bind(activity);
		instance.dismiss();
	}

	private static synchronized void bind(Activity activity) {
		if (instance == null) {
			instance = new LoadingDialog();
		}
		if (instance.activity != activity) {
			instance.dismiss();
			instance.activity = activity;
		}
	}

	public void show(final String title, final String msg, final boolean cancelable) {
		final Activity host = activity;
		if (!isAlive(host)) {
			return;
		}
		host.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isAlive(host) || host != activity) {
					return;
				}
				if (dialog != null && dialog.getOwnerActivity() != host) {
					close();
				}
				if (dialog == null) {
					dialog = new ProgressDialog(host);
					dialog.setOwnerActivity(host);
					dialog.setIndeterminate(true);
				}
				dialog.setTitle(title);
				dialog.setMessage(msg);
				dialog.setCancelable(cancelable);
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
		});
	}

	public void dismiss() {
		Activity host = activity;
		if (host == null) {
			return;
		}
		host.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				close();
			}
		});
	}

	/** On the UI thread: takes the dialog down unless its activity is already gone. */
	private void close() {
		if (dialog == null) {
			return;
		}
		Activity owner = dialog.getOwnerActivity();
		if (dialog.isShowing() && owner != null && !owner.isDestroyed()) {
			dialog.dismiss();
		}
		dialog = null;
	}

	public void hide() {
		dismiss();
	}

	public void hideProgress() {
		dismiss();
	}

	private static boolean isAlive(Activity activity) {
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}
}
