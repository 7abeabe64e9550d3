/*
 * Tracks book downloads that run in Android's DownloadManager, shows a progress notification for
 * each and passes status to the app through the ResultReceivers held by AppProcessHelper. A start
 * intent or a stored row from the database adds a NotificationModel to activeDownloads and
 * downloadsById, and both are keyed by the DownloadManager id kept in startTime. A 100 ms timer
 * then polls each download, updates its notification, and hands completion, failure and cancel
 * events either to the bound app or to its own database updates. Intent handling, receiver
 * callbacks and each timer pass lock the service instance, so they never interleave. Once nothing
 * is tracked, shutdown stops the timer and the service.
 */
package com.taldatra.service;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.ascendlearning.ati.opereader.R;
import com.crashlytics.android.Crashlytics;
import com.taldatra.event.DataEvent;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.NotificationModel;
import com.tordenex.tracking.AppProcessHelper;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.DownloadKeys;
import com.tordenex.tracking.NotificationHelper;
import com.tordenex.tracking.StoragePaths;
import com.tordenex.main.OpenPageDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * THis service is used to download the book using Android DownloadManager and 
 * syncs the download process with the activity
 * 
 *
 */
public class DownloadService extends Service implements Observer {

	private final String tag = getClass().getName();
	/**
	 * Per-download notification builders keyed by the int cast of the DownloadManager id, so later
	 * progress updates rebuild the same notification; entries are dropped when a download
	 * completes or is cancelled.
	 */
	private HashMap<Integer, Notification.Builder> builders;
	/**
	 * Holds only the most recently built builder; each show method overwrites it.
	 */
	private Notification.Builder builder;
	private NotificationHelper notificationHelper;
	private DownloadManager downloadManager;
	private OpenPageDatabase dataManager;
	private AppUtils utils;
	private AppProcessHelper serviceBridge;
	private Notification notification;
	/**
	 * Models polled by the timer; cancelAll always takes index 0, so order decides which entry is
	 * cancelled first.
	 */
	private ArrayList<NotificationModel> activeDownloads;
	/**
	 * Lookups pass the id from a parcelled model, so a copy that arrives through an intent or
	 * receiver resolves to the tracked instance.
	 */
	private HashMap<Long, NotificationModel> downloadsById;
	/**
	 * Null means no timer is running; startProgressTimer checks this so only one timer is created,
	 * and shutdown resets it.
	 */
	private Timer timer = null;
	private StoragePaths downloadPaths;
	/**
	 * Cancellations that arrive while a progress pass is iterating activeDownloads; drainDeferred
	 * finishes them after the pass.
	 */
	private ArrayList<NotificationModel> deferredNotifications;
	/**
	 * True only while updateProgress runs inside the timer task, so a cancel raised during that
	 * loop is deferred instead of altering the list being iterated.
	 */
	private boolean isUpdating = false;
	/**
	 * Gives each cancel PendingIntent its own request code; PendingIntents differing only in
	 * extras would otherwise be merged, and FLAG_UPDATE_CURRENT would overwrite another download's
	 * model.
	 */
	private int requestCounter = 0;
	/**
	 * Set by notifyDownloadFailed and read and cleared by cancelNotification, which then posts the
	 * failure notification.
	 */
	private String failureReason = null;
	/**
	 * One value shared by all downloads, so the download queried last decides the text of the next
	 * notification update.
	 */
	private int lastErrorCode = -1;
	private static final int DOWNLOAD_DISCONNECTED = 1;
	private static final int DOWNLOAD_INSUFFICIENT_STORAGE = 1006;
	private static final int DEFAULT_ERROR_CODE = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		activeDownloads = new ArrayList<NotificationModel>();
		downloadsById = new HashMap<Long, NotificationModel>();
		deferredNotifications = new ArrayList<NotificationModel>();
		builders = new HashMap<Integer, Notification.Builder>();
		downloadManager = (DownloadManager) this.
				                             getSystemService(DOWNLOAD_SERVICE);

		if (OpenPageDatabase.getInstance() == null) {
			OpenPageDatabase.createInstance2(this);
			dataManager = OpenPageDatabase.getInstance();
		} else {
			dataManager = OpenPageDatabase.getInstance();
		}

		utils = AppUtils.getInstance();
		serviceBridge = AppProcessHelper.getInstance();
		notificationHelper = new NotificationHelper(this);
		downloadPaths = StoragePaths.getInstance();

		// Needs serviceBridge to be assigned first, because it writes the receiver into
		// serviceBridge.
		setupResultReceiver();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Same monitor as the timer task and the receiver callback, so an intent never runs in the
		// middle of a progress pass.
		synchronized (this) {
			handleIntent(intent);
		}
		// A sticky restart delivers a null intent, which handleIntent turns into a reload of
		// stored downloads.
		return Service.START_STICKY;
	}

	private void handleIntent(Intent intent) {

		NotificationModel mod = null;
		// A null intent or missing action means no model was passed, so the tracked downloads are
		// rebuilt from the database.
		if (intent == null) {
			registerForData();
			return;
		}

		String actionIntent = intent.getAction();
		if (actionIntent == null) {
			registerForData();
			return;
		}

		switch (actionIntent) {
		case "com.taldatra.openpage.action_start_download":
			mod = intent
					.getParcelableExtra("NotificationModel");
			if (mod != null) {
				// Pre-increment makes the first request code 1 and gives each start a new one.
				showDownloadNotification(mod, ++requestCounter);
			}
			break;

		case "com.taldatra.openpage.action_cancel_download":
			mod = (NotificationModel) intent.
					getParcelableExtra("NotificationModel");
			// Request code 127 takes the branch that tells the bound app or finishes the download
			// here.
			cancelNotification(mod, 127);
			break;

		case "com.taldatra.openpage.action_start_download_reboot":
			registerForData();
			break;

		default:
			break;
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);

		// Clearing downloadReceiver makes isServiceBound false, so later events are written to the
		// database instead of sent to the app.
		if (utils != null) {
			serviceBridge.releaseResources();
			serviceBridge.downloadReceiver = null;
		}
	}

	/**
	 * For each tracked model, derives a percentage: from 1 to 99 the notification is updated; at
	 * 100 a download whose read count is not 2 is completed through flagUpdateRequired; at 100
	 * with read count 2 the notification stays at 100% until that second status settles. Each
	 * entry's exceptions are caught so one entry cannot stop the others.
	 */
	private void updateProgress() {

		int size = activeDownloads.size();
		Log.i(tag, "called showDownloadProgress size:"
				+ activeDownloads.size());

		if (size > 0) {
			for (int i = 0; i < size; i++) {
				try {
					NotificationModel modl = activeDownloads.get(i);

					if (modl != null) {
						int currentBook = (int) modl.getStartTime();
						Log.i(tag, "called showDownloadProgress & book name:"
								+ modl.getTitle() + ": id :" + currentBook
								+ " Size of list " + activeDownloads.size());

						// Read count 2 means a second download, whose id is kept in updatedMs, is
						// still checked; syncDownloadStatus may reset the count to 0 or 1, and the
						// branches below use the new value.
						if (modl.getReadCount() == 2) {
							syncDownloadStatus(modl);
						}

						// A result of 0 covers a missing row, a failed download and an unknown
						// total size, and none of the branches below handle it.
						int progress = queryProgress(modl);

						modl.setDetailStatus(progress);

						if (progress > 0 && progress < 100) {
							updateProgressNotification(modl, progress);

						} else if (progress >= 100
								&& modl.getReadCount() != 2) {
							flagUpdateRequired(modl);

						} else if (progress >= 100) {
							updateProgressNotification(modl, progress);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Skips models that are no longer tracked; otherwise sends the model to the app with opcode
	 * 122 when bound, and always rebuilds the system notification from the stored builder.
	 */
	private void updateProgressNotification(NotificationModel modl,
			                                   int progress) {

		
		// only update downloads that are still tracked
		if (activeDownloads.contains(modl))
     {
	
			if (serviceBridge.isAppRunning(this) && isServiceBound()) {
				Bundle extras = new Bundle();
				extras.putParcelable("NotificationModel", modl);
				sendToClient(extras,
						122);

			}

			updateNotificationProgress(
					builders.get((int) modl.getStartTime()), progress,
					(int) modl.getStartTime());
		}
	}

	/**
	 * Returns bytes downloaded as a whole percentage and records in lastErrorCode why a download
	 * is stalled or failed.
	 */
	private int queryProgress(NotificationModel modl) {

		long totalSize = 0;
		long currentSize = 0;

		Cursor cursor = null;
		try {
			DownloadManager.Query downloadQuery = new DownloadManager.Query();
			downloadQuery.setFilterById(modl.getStartTime());
			cursor = downloadManager.query(downloadQuery);
			// No row for this id gives 0 without touching lastErrorCode.
			if (cursor.getCount() <= 0) {
				return 0;
			}

			cursor.moveToFirst();
			totalSize = cursor.getLong(cursor
					.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			currentSize = cursor.getLong(cursor
					.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			int downloadStatus = cursor.getInt(cursor
					.getColumnIndex(DownloadManager.COLUMN_STATUS));
			int failReason = cursor.getInt(cursor
					.getColumnIndex(DownloadManager.COLUMN_REASON));
			// fail case
			if (downloadStatus == DownloadManager.STATUS_FAILED) {
				// This text is only logged to Crashlytics; the field failureReason is set
				// separately by notifyDownloadFailed.
				String failureReason = "Reason for downloading failed:"
						+ failReason;
				Crashlytics.logException(new Throwable(failureReason));
				// Insufficient space makes showDownloadFailed append the storage message to the
				// failure text.
				if (failReason == DOWNLOAD_INSUFFICIENT_STORAGE) {
					lastErrorCode = DOWNLOAD_INSUFFICIENT_STORAGE;

				} else {
					lastErrorCode = DEFAULT_ERROR_CODE;
				}
				// During a timer pass this can reach cancelNotification, which then defers the
				// cancel because isUpdating is true.
				notifyDownloadFailed(modl, "DOWNLOAD_FAILED");
				return 0;
			}
			// DownloadManager reports a total of -1 until the size is known; returning early also
			// avoids dividing by zero.
			if (totalSize <= 0) {
				return 0;
			}
			if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
				if (downloadStatus == DownloadManager.STATUS_PAUSED) {
					// Waiting for network or for a retry sets code 1, which
					// updateNotificationProgress shows as waiting for internet.
					if (failReason == DownloadManager.PAUSED_WAITING_TO_RETRY
							|| failReason == DownloadManager.PAUSED_WAITING_FOR_NETWORK) {
						lastErrorCode = DOWNLOAD_DISCONNECTED;

					} else {
						lastErrorCode = DEFAULT_ERROR_CODE;
					}
				} else {
					lastErrorCode = DEFAULT_ERROR_CODE;
				}
			}
			// Multiplying in long before dividing keeps large sizes exact: 45,000,000 of
			// 60,000,000 bytes gives 4,500,000,000 / 60,000,000 = 75.
			return (int) (currentSize * 100 / totalSize);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
		}
		return 0;
	}

	/**
	 * Starts polling only when something is tracked and no timer exists, with no delay and then
	 * every 100 ms.
	 */
	private void startProgressTimer() {

		if (activeDownloads != null && activeDownloads.size() > 0
				&& timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {

					// Runs on the timer thread, so the lock makes intents and receiver callbacks
					// wait for the whole pass.
					synchronized (DownloadService.this) {
						isUpdating = true;
						updateProgress();
						isUpdating = false;
						// Runs after isUpdating is cleared, so finishDownload may now change the
						// lists.
						drainDeferred();
						removeFinished();
					}

				}
			}, 0, 100);
		}
	}

	/**
	 * Sends opcode 124 with an empty bundle when bound, then finishes the first deferred cancel,
	 * which removes it from the deferred list, and repeats until that list is empty.
	 */
	private void drainDeferred() {

		if (serviceBridge.isAppRunning(this) && isServiceBound()) {
			sendToClient(new Bundle(),
					124);
		}
		boolean needsReRun = false;
		if (deferredNotifications != null
				&& deferredNotifications.size() > 0) {
			NotificationModel modl = deferredNotifications.get(0);
			if (modl != null) {
				needsReRun = true;
				finishDownload(modl);
			}
		}
		// May call shutdown, which clears the deferred list, so the recursive call then finds
		// nothing left.
		stopIfIdle();
		if (needsReRun)
			drainDeferred();

	}

	/**
	 * Removes the first model that flagUpdateRequired marked with mode 1 and whose read count is
	 * not 2; the loop breaks after one removal because the list changed, and recursion handles the
	 * rest.
	 */
	private void removeFinished() {

		if (serviceBridge.isAppRunning(this) && isServiceBound()) {
			sendToClient(new Bundle(), 
					129);
		}
		boolean needsReRun = false;
		int trackedDownloads = activeDownloads.size();
		for (int i = 0; i < trackedDownloads; i++) {

			NotificationModel current = activeDownloads.get(i);
			if (current != null && 1 == current.getMode()
					&& current.getReadCount() != 2) {
				needsReRun = true;
				activeDownloads.remove(current);
				downloadsById.remove(current.getStartTime());
				break;
			}
		}
		stopIfIdle();
		if (needsReRun)
			removeFinished();
	}

	/**
	 * Clears a list holding only a null entry and shuts the service down when the list was empty
	 * at the start of the call.
	 */
	private void stopIfIdle() {

		int count = activeDownloads.size();

		if (count == 1 && activeDownloads.get(0) == null) {
			activeDownloads.removeAll(Collections.
					singleton((NotificationModel) null));
		}

		if (count < 1) {

			shutdown();
		}
	}

	/**
	 * With updateRequiredType -1, untracks the model, resets its library status and deletes its
	 * row; the files in DownloadManager and the search database are removed only when no stored
	 * download for the ISBN remains. Otherwise cancelDuplicates handles every tracked copy of the
	 * ISBN. Either way the book folder is emptied except for the cover.
	 */
	private void finishDownload(NotificationModel modl) {

		String bookID = modl.getId();
		try {

			if (modl.getUpdateRequiredType() == -1) {
				activeDownloads.remove(modl);
				downloadsById.remove((long) modl.getStartTime());
				dataManager.updateLibraryDownloadStatus(0, bookID);
				// The id is read before the DownloadManager removal below, which needs it.
				long id = modl.getStartTime();
				dataManager.deleteDownload(bookID);
				int bookCount = dataManager.countDownloadsByIsbn(modl.
						                                         getIsbn());
				if (bookCount == 0) {
					downloadManager.remove(id);
					deleteDownload(modl);
				}
				// finish download and remove model from the model list
				if (deferredNotifications.contains(modl)) {
					deferredNotifications.remove(modl);
				}

			} else {
				cancelDuplicates(modl);
				if (deferredNotifications.contains(modl)) {
					deferredNotifications.remove(modl);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			deleteStaleFiles(bookID, false);
		}

	}

	/**
	 * Cancels every tracked model with the same ISBN; decrementing i and prospects after a removal
	 * keeps the index on the next entry. Example: [A(x), B(x), C(y)] for ISBN x removes A,
	 * rechecks index 0 and removes B, then keeps C.
	 */
	private void cancelDuplicates(NotificationModel modl) {

		String bookID = modl.getIsbn();

		int prospects = activeDownloads.size();
		for (int i = 0; i < prospects; i++) {

			NotificationModel current = activeDownloads.get(i);
			if (current.getIsbn().equals(bookID)) {

				String id = current.getId();
				activeDownloads.remove(current);
				downloadsById.remove((long) current.getStartTime());
				i--;
				prospects--;
				dataManager.updateLibraryDownloadStatus(0, id);

				long downloadId = current.getStartTime();

				dataManager.deleteDownload(id);
				try {
					deleteDownload(current);
					downloadManager.remove(downloadId);

				} catch (Exception e) {
					e.printStackTrace();
				}
				deleteStaleFiles(id, false);

			}
		}

	}

	private void deleteDownload(NotificationModel modl) {

		String bookID = modl.getId();
		// Read count 2 means the second download still exists in DownloadManager under the id in
		// updatedMs, so it is removed there; any other count deletes the file at the database path
		// instead.
		int db_download_status = modl.getReadCount();

		modl.setReadCount(0);
		if (db_download_status == 2) {
			long searchDbDownloadId = modl.getUpdatedMs();
			downloadManager.remove(searchDbDownloadId);

		} else {
			String path = downloadPaths.getDatabasePath(modl.getIsbn());
			File searchDb = new File(path);
			searchDb.delete();

		}

		// Model and database both end with search status 0 whichever branch ran.
		dataManager.updateSearchDbStatus(0, modl.getId());
	
	}

	/**
	 * Cancels the timer before stopSelf so no further pass runs, and clears pending cancels.
	 */
	private void shutdown() {

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (deferredNotifications != null) {
			deferredNotifications.clear();
		}
		stopSelf();
	}

	/**
	 * Posts the completion notification, then either hands the model to the bound app with opcode
	 * 123 and untracks it, or records completion here: mode 1 and status 1, ids cleared to 0,
	 * updateRequiredOnType -1 saved, and the same change made for every tracked model with this
	 * ISBN. Mode 1 later lets removeFinished drop them.
	 */
	private void flagUpdateRequired(NotificationModel modl) {

		showDownloadComplete(modl);
		if (serviceBridge.isAppRunning(this) && isServiceBound()) {
			Bundle extras = new Bundle();
			extras.putParcelable("NotificationModel", modl);
			sendToClient(extras,
					123);
			activeDownloads.remove(modl);
			downloadsById.remove((long) modl.getStartTime());

		} else {
			String bookID = modl.getId();
			modl.setMode(1);
			dataManager.updateLibraryDownloadStatus(1, bookID);
			modl.setDownloadStatus(1);
			reportStatus(modl);
			// Removed from the map before startTime is zeroed, since the map key is the old id.
			downloadsById.remove((long) modl.getStartTime());
			modl.setStartTime(0);
			modl.setUpdatedMs(0);
			modl.setUpdateRequiredType(-1);
			JSONObject json = new JSONObject();
			try {
				json.put("updateRequiredOnType", -1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dataManager.loadExtraParamsFromLibrary(bookID,
					"updateRequiredOnType", json);
			String isbn = modl.getIsbn();
			Boolean hasSearchDb = dataManager.hasSearchDbDownload(isbn);
			// A stored search database download marks the book's search data as ready with read
			// count 1.
			if (hasSearchDb) {
				modl.setReadCount(1);
				dataManager.updateSearchDbStatus(1, bookID);

			}
			for (int i = 0; i < activeDownloads.size(); i++) {
				NotificationModel current = activeDownloads.get(i);
				if (isbn.equals(current.getIsbn())) {
					current.setMode(1);
					dataManager.updateLibraryDownloadStatus(1,
							current.getId());
					if (hasSearchDb) {
						current.setReadCount(1);
						dataManager
								.updateSearchDbStatus(1, current.getId());
					}
					current.setDownloadStatus(1);
					bookID = current.getId();
					current.setUpdateRequiredType(-1);
					downloadsById.remove((long) current.getStartTime());
					current.setStartTime(0);
					current.setUpdatedMs(0);
					JSONObject updateRequiredType = new JSONObject();

					try {
						updateRequiredType.put("updateRequiredOnType",
								-1);
					} catch (JSONException e) {

						e.printStackTrace();
					}
					dataManager.loadExtraParamsFromLibrary(bookID,
							"updateRequiredOnType",
							updateRequiredType);
				}
			}
		}
	}

	/**
	 * The stored reason makes cancelNotification post the failure notification; busy_flag tells
	 * the app whether a progress pass was running.
	 */
	private void notifyDownloadFailed(NotificationModel modl, String reason) {

		failureReason = reason;
		if (serviceBridge.isAppRunning(this) && isServiceBound()) {
			Bundle extras = new Bundle();
			extras.putParcelable("NotificationModel", modl);
			extras.putString("DOWNLOAD_FAILED", reason);
			extras.putBoolean("busy_flag", isUpdating);
			sendToClient(extras,
					125);
		} else {
			// Without a bound app, the service cancels with 127 itself, which finishes the
			// download or defers it during a pass.
			cancelNotification(modl, 127);
		}
	}

	/**
	 * Registers the model, posts a notification whose cancel action sends the cancel intent back
	 * to this service with the model, stores the builder and map entry under the download id and
	 * makes sure the timer is running.
	 */
	private void showDownloadNotification(NotificationModel modl,
			                           int requestCounter) {

		if (modl != null) {
			if (!activeDownloads.contains(modl)) {
				activeDownloads.add(modl);
			}
			builder = notificationHelper.buildNotification(modl.getId(),
					               loadCover(modl.getCover()), modl.getTitle());
			builder.setContentText(getResources().getString(R.string.
					                                 DOWNLOADING_NOTIFICATION_TXT));
			Intent intent = new Intent("com.taldatra.openpage.action_cancel_download");
			intent.setClass(this, DownloadService.class);
			intent.putExtra("NotificationModel", modl);
			PendingIntent pendingIntent = PendingIntent.getService(this,
					requestCounter, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			builder.addAction(R.drawable.ic_close_icon, getResources().
                                getString (R.string.CANCEL_CAPS), 
					                        pendingIntent);
			notification = builder.build();
			NotificationManager notManager =notificationHelper.
					                                   getNotificationManager();
			
			// The int cast of the DownloadManager id is the notification id; updates and cancels
			// use the same cast.
			notManager.notify((int) modl.getStartTime(), notification);

			builders.put((int) modl.getStartTime(), builder);
			downloadsById.put((long) modl.getStartTime(), modl);
			startProgressTimer();

		}

	}

	private void updateNotificationProgress(Notification.Builder builder,
			int progress, int startTime) {

		if (builder != null) {

			builder.setProgress(100, progress, false);
			builder.setContentInfo(progress + "%");
			builder.setOngoing(true);

			// Code 1 comes from a paused download waiting for network or retry; anything else
			// shows the normal downloading text.
			if (lastErrorCode != -1 && lastErrorCode == 1) {
				builder.setContentText(getResources().getString(R.string
						.WAITING_FOR_INTERNET ));
				
			} else {
				builder.setContentText(getResources().getString(R.string.
						                                DOWNLOADING_NOTIFICATION_TXT));
			}

			notification = builder.build();
			NotificationManager notManager=notificationHelper.getNotificationManager();
			
			
			notManager.notify(startTime, notification);
		}
	}

	/**
	 * Replaces the progress notification with a success message and drops its builder so later
	 * progress calls skip it; the notification is cancelled 1000 ms later on the main looper.
	 */
	private void showDownloadComplete(NotificationModel modl) {

		if (modl != null) {
			final int startTime = (int) modl.getStartTime();
			builder = notificationHelper.buildNotification(modl.getId(),
					                 loadCover(modl.getCover()), modl.getTitle());
			builder.setContentText(getResources().getString(R.string.
					                        DOWNLOAD_SUCCESS_NOTIFICATION_TXT));
			notification = builder.build();
			NotificationManager notManager = notificationHelper.
					                                         getNotificationManager();
			
			notManager.notify(startTime, notification);
			
			builders.remove(startTime);
			Handler handle = new Handler(getMainLooper());
			handle.postDelayed(new Runnable() {

				@Override
				public void run() {

					notificationHelper.getNotificationManager().
					                                     cancel(startTime);
				}
			}, 1000);
		}
	}

	private void showDownloadFailed(NotificationModel modl) {

		if (modl != null) {
			builder = notificationHelper.buildNotification(modl.getId(),
					                 loadCover(modl.getCover()), modl.getTitle());

			if (lastErrorCode != -1
					&& lastErrorCode == DOWNLOAD_INSUFFICIENT_STORAGE) {
				builder.setContentText(getResources().getString(R.string.
						                            DOWNLOAD_FAILED_NOTIFICATION_TXT)
                             			+ getResources().getString(R.string.
						                           INSUFFICIENT_STORAGE_NOTIFICATION_TXT));
				
			} else {
				builder.setContentText(
						getResources().getString(R.string.
						                    DOWNLOAD_FAILED_NOTIFICATION_TXT));
			}
			
			notification = builder.build();
			NotificationManager notManager=notificationHelper.
					                                      getNotificationManager();
			
			// A fixed id means a new failure notification replaces the previous one rather than
			// adding another.
			notManager.notify(12345, notification);

		}

	}

	/**
	 * Finds the tracked instance by download id. Code 128 only untracks it; any other code sends
	 * it to a bound app with opcode 127 and untracks it, or finishes it here, or defers it if a
	 * pass is running. The system notification is cancelled even when the model is not tracked,
	 * and a stored failure reason produces the failure notification.
	 */
	private void cancelNotification(NotificationModel tracking,
			                         int requestCode) {

		if (tracking != null) {
			NotificationModel current = downloadsById.get(tracking
					.getStartTime());
			if (current != null) {
				if (requestCode != 128) {
					if (serviceBridge.isAppRunning(this) && isServiceBound()) {
						Bundle extras = new Bundle();
						extras.putParcelable("NotificationModel", current);
						sendToClient(extras,	127);
						activeDownloads.remove(current);
						downloadsById.remove((long) current.getStartTime());
					} else {
						// cancel download and remove the model from the model list
						if (!isUpdating) {
							finishDownload(current);
						} else {
							if (!deferredNotifications.contains(current)) {
								deferredNotifications.add(current);
							}
						}
					}
				} else {
					activeDownloads.remove(current);
					downloadsById.remove((long) current.getStartTime());
				}
			}

			if (tracking != null) {
				int startTime = (int) tracking.getStartTime();

				Log.i(tag, "called cancelDownloadNotification & book name:"
						+ tracking.getTitle() + " & ID:" + startTime
						+ " Size of list " + activeDownloads.size());
				builders.remove(startTime);
				Log.i(tag, "called cancelDownloadNotification after"
						+ " stop foreground & book name:" + tracking.getTitle()
						+ " & ID:" + startTime + " Size of list "
						+ activeDownloads.size());
				NotificationManager m = notificationHelper.
								                getNotificationManager();
				m.cancel(startTime);

				if (failureReason != null
						&& failureReason.equals("DOWNLOAD_FAILED")) {
					showDownloadFailed(tracking);
					failureReason = null;
				}
			}
		}
	}

	/**
	 * Checks the second download by the id in updatedMs: failure sets read count 0, success sets
	 * 1, and a missing row while the count is still 2 sets 0; each change is saved and reported.
	 */
	private void syncDownloadStatus(NotificationModel modl) {

		Cursor cursor = null;
		try {
			DownloadManager.Query downloadQuery = new DownloadManager.Query();
			downloadQuery.setFilterById(modl.getUpdatedMs());
			cursor = downloadManager.query(downloadQuery);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int downloadStatus = cursor.getInt(cursor
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				// fail case
				if (downloadStatus == DownloadManager.STATUS_FAILED) {
					modl.setReadCount(0);
					dataManager.updateSearchDbStatus(0,
							modl.getId());
					reportStatus(modl);

				} else if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
					modl.setReadCount(1);
					dataManager.updateSearchDbStatus(1,
							modl.getId());
					reportStatus(modl);
				}
			} else {
				if (modl.getReadCount() == 2) {
					modl.setReadCount(0);
					dataManager.updateSearchDbStatus(0,
							modl.getId());
					reportStatus(modl);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Sends the model with opcode 121 to a bound app; otherwise removes the stored download row
	 * once the book is complete and no second download is pending.
	 */
	private void reportStatus(NotificationModel modl) {

		if (serviceBridge.isAppRunning(this) && isServiceBound()) {
			Bundle extras = new Bundle();
			extras.putParcelable("NotificationModel", modl);
			sendToClient(extras,
					121);

		} else {
			if (modl.getDownloadStatus() == 1 && modl.getReadCount() != 2) {
				dataManager.deleteDownload(modl.getId());
			}
		}
	}

	private boolean isServiceBound() {

		return serviceBridge != null && serviceBridge.downloadReceiver != null;
	}

	/**
	 * Dereferences downloadReceiver directly, so every caller checks isServiceBound first.
	 */
	private void sendToClient(Bundle bundle, int opcode) {
		serviceBridge.downloadReceiver.send(opcode, bundle);

	}

	private void setupResultReceiver() {

		// receives requests from the app: 128 cancels one download, 130 cancels all
		serviceBridge.uploadReceiver = new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				synchronized (DownloadService.this) {
					if (resultCode == 128) {

						NotificationModel modl = resultData
								.getParcelable("NotificationModel");
						cancelNotification(modl, 128);

					} else if (resultCode == 130) {
						cancelAll();
					}
				}
			}
		};
	}

	/**
	 * Observer callback for the database load started by registerForData; unregistering first
	 * means one load leads to one restore, and an empty result stops the service.
	 */
	@Override
	public void update(Observable observable, Object arg) {

		DataEvent ev = (DataEvent) arg;

		if (ev.type.equals("DOWNLOAD_DATA_FETCHED")) {
			dataManager.removeObserver(this);
			ArrayList<JSONObject> data = (ArrayList<JSONObject>) ev.data;
			if (data != null && data.size() > 0) {
				enqueueFromJson(data);
			} else {
				stopSelf();
			}
		}
	}

	/**
	 * Builds a model from each stored JSON row and restores it; a missing required key throws
	 * JSONException and skips only that row. If nothing was tracked, stopIfIdle ends the service.
	 */
	private synchronized void enqueueFromJson(ArrayList<JSONObject> data) {

		int count = data.size();
		for (int i = 0; i < count; i++) {
			try {
				String bookId = data.get(i).getString(
						DownloadKeys.bookIdKey);
				NotificationModel modl = new NotificationModel();
				JSONObject jsonOb = data.get(i);
				modl.setId(bookId);
				modl.setStartTime(jsonOb.getLong(DownloadKeys.downloadIdKey));
				modl.setIsbn(jsonOb.optString(DownloadKeys.isbnKey));
				modl.setEndTime(jsonOb
						.getLong(DownloadKeys.bookDetailDownloadKey));
				modl.setSyncTime(jsonOb
						.getLong(DownloadKeys.saveSyncDownloadKey));
				modl.setUpdatedMs(jsonOb
						.getLong(DownloadKeys.searchDownloadKey));
				modl.setTitle(jsonOb.getString(DownloadKeys.bookTitleKey));
				modl.setCover(downloadPaths.getCoverPath(bookId));
				restoreDownload(modl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		startProgressTimer();
		stopIfIdle();
	}

	/** Resumes tracking of a stored download according to its
	 * current status in the DownloadManager
	 */
	private void restoreDownload(NotificationModel modl) {

		// Success completes the model unless its read count is 2, failure tracks it and reports
		// the failure, and paused or running downloads are tracked and get a progress
		// notification; any other status is not tracked.
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(modl.getStartTime());
		Cursor c = downloadManager.query(query);
		if (c.moveToFirst()) {
			int status = c.getInt(c
					.getColumnIndex(DownloadManager.COLUMN_STATUS));
			if (status == DownloadManager.STATUS_SUCCESSFUL
					&& modl.getReadCount() != 2) {
				flagUpdateRequired(modl);

			} else if (status == DownloadManager.STATUS_FAILED) {
				if (!activeDownloads.contains(modl)) {
					activeDownloads.add(modl);
				}
				if (!downloadsById.containsKey(modl.getStartTime())) {
					downloadsById.put((long) modl.getStartTime(), modl);
				}
				notifyDownloadFailed(modl, "DOWNLOAD_FAILED");

			} else if (status == DownloadManager.STATUS_PAUSED
					|| status == DownloadManager.STATUS_RUNNING) {

				
				modl.setDownloadStatus(3);
				if (!activeDownloads.contains(modl)) {
					activeDownloads.add(modl);
				}
				if (!downloadsById.containsKey(modl.getStartTime())) {
					downloadsById.put((long) modl.getStartTime(), modl);
				}
				showDownloadNotification(modl, ++requestCounter);
			}
		}
		c.close();
	}

	/**
	 * The observer is added before loading so the result event cannot be missed.
	 */
	private void registerForData() {
		dataManager.addObserver(this);
		dataManager.loadDownloads();
	}

	/**
	 * Deletes every file in the book's folder except bookId plus the PNG extension; passing true
	 * leaves all files.
	 */
	private void deleteStaleFiles(String bookId, Boolean isUpdating) {

		String fileToKeep = bookId + Constants.PNG_EXT;
		String root = downloadPaths.getFolderPath(bookId);
		File[] children = new File(root).listFiles();
		if (children == null)
			return;
		for (int i = 0; i < children.length; i++) {
			if (!children[i].getName().equals(fileToKeep)) {
				if (!isUpdating) {
					children[i].delete();
				}
			}
		}
	}

	/**
	 * Cancels the first tracked download and repeats until the list is empty or its first entry is
	 * null.
	 */
	private void cancelAll() {
		boolean needsReRun = false;
		if (activeDownloads != null && activeDownloads.size() > 0) {
			NotificationModel modl = activeDownloads.get(0);
			if (modl != null) {
				needsReRun = true;
				cancelNotification(modl, 127);
			}
		}
		stopIfIdle();
		if (needsReRun)
			cancelAll();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A null path gives a null bitmap; a path that cannot be decoded falls back to the no_cover
	 * drawable.
	 */
	private Bitmap loadCover(String path) {

		Bitmap cover = null;

		if (path != null) {
			cover = BitmapFactory.decodeFile(path);
			if (cover == null) {
				cover = BitmapFactory.decodeResource(getResources(),
						R.drawable.no_cover);
			}
		}

		return cover;
	}

	/**
	 * No binding is offered; the app talks to the service through intents and the ResultReceivers.
	 */
	@Override
	public IBinder onBind(Intent intet) {
		return null;
	}

}
