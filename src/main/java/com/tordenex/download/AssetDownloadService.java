/*
 * Queues book asset downloads and runs them one at a time through Android's DownloadManager, using
 * `pendingDownloads` as a FIFO whose head (index 0) is the only entry handed to DownloadManager.
 * `addDownload` records an entry in the store and starts it when the queue was empty.
 * `startNextDownload` builds the URL and a local path kept inside the book's folder, enqueues it
 * and starts a 100 ms poll timer. The poll reports progress and, on success or failure, calls
 * `finishDownload` or `onDownloadFailed`; each pops the head and starts the next entry. Status
 * values 0 not added, 1 queued, 2 in progress and 3 complete are mirrored in the store and in each
 * `DownloadItem`, and are posted to Observers as `DataEvent`s. `setBookData` and `setContext` must
 * be called before any download work.
 */
package com.tordenex.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.main.user.DownloadItem;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton Observable whose observers receive a `DataEvent` for every status or progress change;
 * the public mutators and the timer task all lock on this instance.
 */
public class AssetDownloadService extends Observable implements
		ExtendedDownloadController {
	private Context context;
	// this array will store all pending downloads.
	private ArrayList<JSONObject> pendingDownloads;
	private OpenPageDatabase downloadStore;
	DownloadManager downloadManager;
	/**
	 * Non-null only while a poll is scheduled: `startTimer` treats null as "no timer running" so
	 * it never schedules a second one, and `stopTimer` resets it to null.
	 */
	private Timer pollTimer;
	BookshelfPresenter bookshelfManager;
	static AssetDownloadService instance=null;
	/**
	 * Set by `getDownloadPercent` from the failure reason and read by `onDownloadFailed` to add
	 * the storage message; -1 means no specific reason.
	 */
	private int lastErrorCode = -1;
	private StoragePaths storagePaths;

	private AssetDownloadService() {
	}

	/**
	 * Returns the shared instance, creating it on first use; its collaborators arrive later
	 * through `setBookData` and `setContext`.
	 */
	public static AssetDownloadService getInstance() {
		if (instance == null) {
			instance = new AssetDownloadService();
		}
		return instance;

	}

	@Override
	public void setBookData(BookshelfPresenter bookshelfManager) {
		this.bookshelfManager = bookshelfManager;
		this.downloadStore = OpenPageDatabase.getInstance();
		storagePaths	= StoragePaths.getInstance();
		this.pendingDownloads = new ArrayList<JSONObject>();
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
		downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	@Override
	public void addDownload(String jsonString) {
		// Uses the presenter's current book, so the JSON must describe an asset of that book; it
		// needs "id", "downloadUrl", "widgetId", "title" and "type", which later steps read.
		addDownload(jsonString, bookshelfManager.getCurrentBook());
	}

	private synchronized void addDownload(String jsonString, Book currentBook) {
		try {
			JSONObject jobj = new JSONObject(jsonString);

			String bookId = currentBook.getId();
			String assetId = jobj.getString("id");

			String downloadUrl = currentBook.getOpcrUrl()	+ jobj.getString("downloadUrl");

			DownloadItem enrichment = currentBook.findEnrichmentData(assetId);
			// Any status above 0 (queued, in progress or complete) counts as already added, so a
			// repeat call returns without touching the store or the queue.
			if(enrichment!=null && enrichment.getDownloadStatus()>0) {
				Log.d("reader","Already added to list");
				return; //this enrichment is already on queue..  skip it...
            }
			
			// `isbn` and `bookId` are copied into the entry because later steps read them from the
			// JSON rather than from the current book.
			jobj.put("isbn", currentBook.getIsbn());
			jobj.put("bookId", bookId);			
			if(enrichment!=null)
				enrichment.setDownloadStatus(1); // queued
			
			downloadStore.insertAssetDownload(jobj);

			pendingDownloads.add(jobj);
			// A size of 1 right after adding means the queue was empty, so this entry becomes the
			// active head; otherwise it is only reported as queued (1).
			if (pendingDownloads.size() == 1) {
				// start downloading first in the list
				startNextDownload();
			}
			else{
				notifyAssetStatus(	assetId,
									jobj.getString("widgetId"),
									1,
									bookId,
									false);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts "assetDownloadStatusChanged"; `isAssetDeleted` is true only when
	 * `updateDownloadStatus` removed a completed file.
	 */
	private void notifyAssetStatus(	String assetId,String widgetId,int status, String bookId,Boolean isAssetDeleted) {
		JSONObject params = new JSONObject();
		try {
			params.put("assetId", assetId);
			params.put("widgetId",widgetId);
			params.put("status", status);
			params.put("bookId", bookId);
			params.put("isAssetDeleted", isAssetDeleted);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		postEvent("assetDownloadStatusChanged", params);
	}

	/**
	 * Works on the head without removing it; the head is removed only by `finishDownload`,
	 * `onDownloadFailed`, the path-rejection branch below, or `updateDownloadStatus`.
	 */
	private void startNextDownload() {
		if (pendingDownloads.isEmpty())
			return;
		JSONObject jobj = pendingDownloads.get(0);
		try {
			String bookId = jobj.getString("bookId");
			String isbn = jobj.getString("isbn");
			
			Book currentBook = bookshelfManager.findBookById(bookId);
			String downloadUrl = jobj.getString("downloadUrl");
			jobj.put("downloadUrl", downloadUrl);
			String chapterUrl = currentBook.getOpcrUrl();

			// Avoids a doubled slash, e.g. base "book/" plus "/a/b.zip" gives "book/a/b.zip"
			// rather than "book//a/b.zip".
			if(chapterUrl.endsWith("/") && downloadUrl.startsWith("/"))
				chapterUrl = chapterUrl.substring(0, chapterUrl.length()-1);
			
			downloadUrl =  chapterUrl+ downloadUrl;

			String assetId = jobj.getString("id");
			String title = jobj.getString("title");
			// The local path comes from the relative `downloadUrl` kept in the entry, not from the
			// full URL built above.
			String localPath = localAssetPath(isbn, jobj.getString("downloadUrl"));
			// Null means the path would land outside the book folder, e.g. through ".." segments.
			// The entry is dropped and reset to status 0, and the recursion moves on to the new
			// head; it stops once the queue is empty.
			if (localPath == null) {
				Log.d("reader", "asset path outside book folder: " + assetId);
				pendingDownloads.remove(0);
				downloadStore.deleteAssetDownload(assetId, isbn);
				DownloadItem skipped = currentBook.findEnrichmentData(assetId);
				if(skipped!=null)
					skipped.setDownloadStatus(0); // not added
				notifyAssetStatus(	assetId,
									jobj.getString("widgetId"),
									0,
									bookId,
									false);
				startNextDownload();
				return;
			}
			
			// Creates the folders and removes any earlier file at the path before enqueuing, so
			// DownloadManager writes to a fresh destination.
			createParentDirectories(localPath);
			deleteFile(localPath);
			long downloadId = enqueueDownload(downloadUrl, title, localPath);
			// The id is stored in the entry because the poll, `checkCurrentDownload`,
			// `updateDownloadStatus` and `reportError` read it from there.
			jobj.put("downloadId", downloadId);
			downloadStore.updateAssetDownload(isbn,assetId, 2, downloadId);
			Book book = bookshelfManager.findBookById(bookId);
			DownloadItem enrichment = book.findEnrichmentData(assetId);
			if(enrichment!=null){
				enrichment.setDownloadStatus(2); // in progress
				enrichment.setDownloadId(downloadId);
			}

			startTimer();
			notifyAssetStatus(	assetId,
								jobj.getString("widgetId"),
								2,
								bookId,
								false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both paths are canonicalized, which resolves ".." and links. With base "/s/b", "/a/../c.zip"
	 * resolves to "/s/b/c.zip" and is accepted, while "/../../x" falls outside and gives null. The
	 * uncanonicalized path is returned. Adding the separator keeps "/s/b2/x" from matching base
	 * "/s/b". An IOException also gives null.
	 */
	private String localAssetPath(String isbn, String relativePath) {
		String basePath = storagePaths.getSubPath(isbn);
		String localPath = basePath + relativePath;
		try {
			String base = new File(basePath).getCanonicalPath();
			String target = new File(localPath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (target.equals(base) || target.startsWith(prefix))
				return localPath;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Splits on "/", drops the last segment and rejoins with a trailing slash, e.g. "/a/b/c.zip"
	 * gives "/a/b/" (the leading empty segment keeps the leading slash), while "c.zip" gives "".
	 */
	private String parentDirectory(String path) {
		String[] parts = path.split("/");
		ArrayList<String> partsList = new ArrayList<String>(Arrays.asList(parts));

		partsList.remove(parts.length - 1);
		String newPath = "";
		for (int i = 0; i < partsList.size(); i++) {
			newPath += partsList.get(i) + "/";
		}

		return newPath;
	}

	/**
	 * Runs `mkdirs` only when the parent is missing; its boolean result is not checked.
	 */
	private void createParentDirectories(String path) {
		String parentDirectory = parentDirectory(path);
		File f = new File(parentDirectory);
		if (!f.exists()) {
			try {
				f.mkdirs();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * This function will check for the current download status of 1st item in
	 * pending download list.
	 */
	private void checkCurrentDownload() {
		// Expects a non-empty queue whose head already carries "downloadId"; it is reached from
		// `setPendingDownloads` when a restored queue is resumed.
		JSONObject jobj = pendingDownloads.get(0);
		int status = 0;
		DownloadManager.Query query = new DownloadManager.Query();
		long downloadId;
		try {
			downloadId = jobj.getLong("downloadId");
			query.setFilterById(downloadId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cursor cur = null;
		cur = downloadManager.query(query);
		// On success the head is finished. On failure the head is still in the list, so
		// `startNextDownload` enqueues it again. While the download is running, pending or paused,
		// only the poll restarts.
		if (cur.moveToFirst()) {
			status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
			if (status == DownloadManager.STATUS_SUCCESSFUL) {
				// download successful.
				finishDownload();

			} else if (status == DownloadManager.STATUS_FAILED) {
				// download failed.
				Log.i("JSLogs", "Reason for downloading failed: "	+ cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON)));
				startNextDownload();
			} else if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
				startTimer();
			}
		} else {
			// the download record is gone, so the head is enqueued again.
			startNextDownload();
		}
		cur.close();
	}

	@Override
	public synchronized void updateDownloadStatus(String json, String bookId) {

		try {
			// stop the running timer
			stopTimer();
			JSONObject jobj = new JSONObject(json);
			Book book;
			if(bookId.equals(""))
				book = bookshelfManager.getCurrentBook();
			else
				book = bookshelfManager.findBookById(bookId);

			String id = book.getId();
			String isbn = book.getIsbn();
			String assetId = jobj.getString("id");
			DownloadItem enrichment = book.findEnrichmentData(assetId);
			int status = enrichment != null ? enrichment.getDownloadStatus() : 0;
			String currentPath = localAssetPath(isbn, jobj.getString("downloadUrl"));
			Boolean isAssetDeleted =false;
			// The item's status picks the cleanup: 2 cancels the DownloadManager job and deletes
			// the partial file, 3 deletes the finished file and flags `isAssetDeleted`, and 0 or 1
			// only drop the queue and store entries.
			switch (status) {
				case 2: // in progress
				{
					long downloadId;
					// A downloadId of 0 on the item means none was recorded, so the id from the
					// JSON is used instead.
					if(enrichment != null && enrichment.getDownloadId()!= 0){
						downloadId = enrichment.getDownloadId();
					}
					else {
						downloadId = jobj.getInt("downloadId");
					}

					downloadManager.remove(downloadId); // cancel the running download
					// delete the file
					deleteFile(currentPath);
					break;
				}
				case 3: // complete
					// delete the file
					deleteFile(currentPath);
					isAssetDeleted = true;
					break;
				default:
					break;
			}
			removeFromQueue(assetId, id);
			downloadStore.deleteAssetDownload(assetId, isbn);

			if(enrichment!=null)
				enrichment.setDownloadStatus(0); // not added

			notifyAssetStatus(assetId,
					jobj.getString("widgetId"),
					0,
					id,
					isAssetDeleted);
			// Only status 2 had a DownloadManager job, so only then is the next entry started;
			// removing a queued entry leaves the current download running.
			if(status == 2)
				startNextDownload();

		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception ex){
			ex.printStackTrace();
		}
		finally {
			startTimer();
		}
	}

	/**
	 * Accepts null, which `localAssetPath` returns for rejected paths; the result of `delete` is
	 * ignored.
	 */
	private void deleteFile(String currentPath) {
		if (currentPath == null)
			return;
		File f = new File(currentPath);
		f.delete();
	}

	/**
	 * Marks the head complete in the store with downloadId 0 (or drops its record if extraction
	 * fails), removes it, and starts the next entry if any remain.
	 */
	private void finishDownload() {
		JSONObject jobj = pendingDownloads.get(0);
		String bookId = "";
		String assetId = "";
		String filePath = "";
		String downloadType="";
		String isbn = "";
		try {
			isbn = jobj.getString("isbn");
			bookId = jobj.getString("bookId");
			assetId = jobj.getString("id");
			downloadType=jobj.getString("type");

			filePath = localAssetPath(isbn, jobj.getString("downloadUrl"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The store is marked complete with downloadId 0 before extraction; if extraction fails,
		// the record is deleted below.
		downloadStore.updateAssetDownload(isbn, assetId, 3, 0);
		Book book = bookshelfManager.findBookById(bookId);
		
		
		DownloadItem enrichment = book.findEnrichmentData(assetId);
		if(enrichment!=null)
			enrichment.setDownloadStatus(3); // complete

		pendingDownloads.remove(0);
		Resources res = context.getResources();
		Boolean showSecuredEnrichments = res.getBoolean(R.bool.showSecuredEnrichment);
		//on completion, we will unzip the zip file if it is not secure enrichment.
		boolean extracted = true;
		// Extraction is attempted only for type "html" when the `showSecuredEnrichment` flag is
		// false and the path was accepted.
		if(downloadType.equals("html") && !showSecuredEnrichments && filePath != null) {

			try {
				net.a.a.a.d archive = new net.a.a.a.d(filePath);
				// The target is the file path with ".zip" removed, e.g. "x/a.zip" gives "x/a".
				archive.a(filePath.replace(".zip",""));
			} catch (net.a.a.c.a_2 e) {
				e.printStackTrace();
				extracted = false;
			}
		}
		if (!extracted) {
			downloadStore.deleteAssetDownload(assetId, isbn);
			if(enrichment!=null)
				enrichment.setDownloadStatus(0); // not added
			deleteFile(filePath);
			showToast(context.getString(R.string.COMMON_UNABLE_TO_DOWNLOAD_ASSET) + " " + jobj.optString("title"));
		}
		// The timer is cleared so that `startNextDownload` can schedule a new one for the next
		// head.
		stopTimer();
		try {
			notifyAssetStatus(	assetId,
								jobj.getString("widgetId"),
								extracted ? 3 : 0,
								bookId,
								false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (pendingDownloads.size() > 0)
			startNextDownload();
	}

	private void stopTimer() {
		Log.d("reader","cancel asset  timer 368");
			if (pollTimer != null) {
				pollTimer.cancel();
				pollTimer = null;
			}
	}

	/**
	 * Removes only the first entry matching both id and bookId; it returns right after `remove`,
	 * so the shifted indexes are never used.
	 */
	private void removeFromQueue(String assetId, String bookId) {
		// this function will remove an asset from download queue.
		int size = pendingDownloads.size();
		for (int i = 0; i < size; i++) {
			JSONObject jobj = pendingDownloads.get(i);
			try {
				if (jobj.getString("id").equals(assetId)	&& jobj.getString("bookId").equals(bookId)) {
					pendingDownloads.remove(i);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Schedules an immediate poll that repeats every 100 ms, only while the queue is non-empty and
	 * no timer exists.
	 */
	private void startTimer() {
		Log.d("reader",pollTimer+"starttimer:"+pendingDownloads.size());

		if(pendingDownloads !=null && pendingDownloads.size() >0 && pollTimer == null){
			pollTimer = new Timer();
			pollTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Locks the service so that a poll never interleaves with the synchronized
					// public methods that change the queue.
					synchronized (AssetDownloadService.this) {
					try{
						JSONObject download = pendingDownloads.get(0);
						long downloadId = download.getLong("downloadId");
						int downloadPercent = getDownloadPercent(downloadId);

						// Only values from 1 to 99 post a progress event; 0 and 100 post none, and
						// start and finish are reported through status events.
						if(downloadPercent > 0 && downloadPercent < 100) {
							JSONObject params = new JSONObject();
							try {
									params.put("assetId", download.getString("id"));
									params.put("widgetId",download.getString("widgetId"));
									params.put("progress", downloadPercent);
									params.put("bookId", download.getString("bookId"));
									params.put("isbn", download.getString("isbn"));
								}
								catch (JSONException e) {
									e.printStackTrace();
								}
								postEvent("assetDownloadProgressChanged",params);
							}
					}catch (Exception ex){
						ex.printStackTrace();
					}
					}
				}

			}, 0, 100);
		}
	}

	/**
	 * Returns the percent done, e.g. 512 of 2048 bytes gives 25; the product is formed in long
	 * before the cast. It has side effects: a failed download triggers `onDownloadFailed` and a
	 * successful one triggers `finishDownload`, both of which move the queue on.
	 */
	private int getDownloadPercent(long downloadId) {
		Cursor cursor = null;
		try {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			cursor = downloadManager.query(query);
			if(cursor.getCount()>0) {
				cursor.moveToFirst();
				long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				int columnReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

				if (status == DownloadManager.STATUS_FAILED) {
					// download failed.
					Log.i("JSLogs", "Reason for downloading failed: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
					// Only the insufficient-space reason is kept; any other reason resets the code
					// to -1 so the generic message is shown.
					if(columnReason == DownloadManager.ERROR_INSUFFICIENT_SPACE)
						lastErrorCode = DownloadManager.ERROR_INSUFFICIENT_SPACE;
					else
						lastErrorCode = -1; //default unknown msg
					onDownloadFailed();
					return 0;
				}
				if (bytes_downloaded > 0) {
					if (status == DownloadManager.STATUS_SUCCESSFUL) {
						// download successful.
						finishDownload();
					}
					return (int) (bytes_downloaded * 100 / bytes_total);
				}
				return 0;
			}
			else {
				Log.d("reader", "cursor count is Zero" + downloadId);
			}
			return 0;
		}
		catch (Exception ex){
			ex.printStackTrace();
			return 0;
		}
		finally {
			cursor.close();
		}
	}

	@Override
	public synchronized void setPendingDownloads(ArrayList<JSONObject> pendingDownloads) {
		this.pendingDownloads = pendingDownloads;
		checkCurrentDownload();
	}

	/**
	 * Drops the failed head, shows a toast, deletes its store record, resets the item to status 0,
	 * posts the event, and starts the next entry.
	 */
	private void onDownloadFailed(){
		Log.d("reader","downloading failed");
		JSONObject jobj = pendingDownloads.get(0);
		String bookId = "";
		String assetId = "";
		String title = "";
		String isbn = "";
		try
		{
			isbn = jobj.getString("isbn");
			assetId = jobj.getString("id");
			bookId = jobj.getString("bookId");
			title = jobj.getString("title");
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		stopTimer();
		if (pendingDownloads.size() > 0)
			pendingDownloads.remove(0);

		String error = context.getString(R.string.COMMON_UNABLE_TO_DOWNLOAD_ASSET) ;
		error += " "+title;

		if(lastErrorCode != -1 && lastErrorCode == DownloadManager.ERROR_INSUFFICIENT_SPACE)
			error += "."+context.getString(R.string.INSUFFICIENT_STORAGE_NOTIFICATION_TXT);

		showToast(error);
		downloadStore.deleteAssetDownload(assetId,isbn);
		Book book = bookshelfManager.findBookById(bookId);
		DownloadItem enrichment = book.findEnrichmentData(assetId);
		if(enrichment!=null)
			enrichment.setDownloadStatus(0); // not added
		try {
			notifyAssetStatus(	assetId,
								jobj.getString("widgetId"),
								0,
								bookId,
								false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		startNextDownload();
	}

	/**
	 * Runs the toast on the UI thread, since callers include the timer thread.
	 */
	private void showToast(final String message) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppUtils.showToast(context, message, Toast.LENGTH_LONG);
			}
		});
	}


	@Override
	public void cancelDownload(String bookId) {
		Book book = bookshelfManager.findBookById(bookId);

		ArrayList<DownloadItem> enrichements = book.getEnrichmentData();

		int size = enrichements.size();
		DownloadItem enrihcmentInfo;
		for(int i=0;i<size;i++){
			enrihcmentInfo  = enrichements.get(i);
			if(!enrihcmentInfo.getDownloadable()) continue;

			if(enrihcmentInfo.getDownloadStatus() == 0){

				if(book.hasPortalSubscription()) {

					if(!(book.findToc(enrihcmentInfo.getChapterId()).isForSample())){
						continue;
					}

				}

				addDownload(enrihcmentInfo.toJson(), book);
			}
		}
	}

	@Override
	public void deleteDownload(String bookId){
		Book book = bookshelfManager.findBookById(bookId);

		ArrayList<DownloadItem> enrichements = book.getEnrichmentData();

		int size = enrichements.size();
		DownloadItem enrihcmentInfo;
		for(int i=0;i<size;i++){
			enrihcmentInfo  = enrichements.get(i);

			if(!enrihcmentInfo.getDownloadable()) continue;

			if(enrihcmentInfo.getDownloadStatus() > 0){
				updateDownloadStatus(enrihcmentInfo.toJson(),bookId);
			}
		}
	}

	@Override
	public void pauseDownload(String bookId) {
		Book book = bookshelfManager.findBookById(bookId);

		ArrayList<DownloadItem> enrichements = book.getEnrichmentData();

		int size = enrichements.size();
		DownloadItem enrihcment;
		for(int i=0;i<size;i++){
			enrihcment  = enrichements.get(i);

			if(!enrihcment.getDownloadable()) continue;

			int status = enrihcment.getDownloadStatus();
			if(status>0 && status<3){
				Log.d("reader","cancelDownload:"+enrihcment.getId());
				updateDownloadStatus(enrihcment.toJson(),bookId);
			}
        }
    }

	@Override
	public synchronized void reportError(String isbn) {
		String assetId;
		JSONObject download;
		stopTimer();
		Boolean needToProcess = false;
		for(int i=0;i<pendingDownloads.size();i++) {
			download = pendingDownloads.get(i);
			try {
				assetId = download.getString("isbn");
				if(assetId.equals(isbn)) {
					if(download.has("downloadId")){
						long downloadId = download.getLong("downloadId");
						if(downloadId != -1 && downloadId!=0) {
							downloadManager.remove(downloadId);
							needToProcess = true;
						}
					}
					pendingDownloads.remove(i);
					i--;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		deleteRecursively(new File(storagePaths.getSubPath(isbn)));
		if(needToProcess)
			startNextDownload();
		startTimer();
	}


	/**
	 * Deletes depth-first, removing children before their directory; exceptions are printed and
	 * end that branch.
	 */
	private void deleteRecursively(File fileOrDirectory) {
		Book book = bookshelfManager.getCurrentBook();

		if (fileOrDirectory != null) {
			try {
				if (fileOrDirectory.isDirectory()) {
					String entries[] = fileOrDirectory.list();
					if (entries.length == 0) {
						fileOrDirectory.delete();
					}
					for (int j = 0; j < entries.length; j++) {
						File newAddedFile = new File(fileOrDirectory, entries[j]);
						deleteRecursively(newAddedFile);
					}
					fileOrDirectory.delete();
				}else
					fileOrDirectory.delete();
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}
	@Override
	public synchronized void init() {
		stopTimer();
		pendingDownloads.clear();

	}

	/**
	 * The referer header is added only when both the `ENABLE_MEDIA_PROXY` and `addRefererHeader`
	 * resource flags are true; the destination is a file URI for `toPath`.
	 */
	private long enqueueDownload(String downloadUri, String title, String toPath){

		Uri uri = Uri.parse(downloadUri);

		final DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle(title);
		Resources resources =  context.getResources();
		boolean enableMediaProxy = resources.getBoolean(R.bool.ENABLE_MEDIA_PROXY);
		if (enableMediaProxy ) {

			Boolean addRefererHeader=resources.getBoolean(R.bool.addRefererHeader);

			if(addRefererHeader)
			{
				request.addRequestHeader(Constants.refererHeader, "http://referer-host.example/");
			}
		}
		request.setDestinationUri(Uri.fromFile(new File(toPath)));
		long downloadId = downloadManager.enqueue(request);
		return downloadId;
	}

	/**
	 * `setChanged` is required because `Observable.notifyObservers` does nothing unless the object
	 * is marked changed.
	 */
	private void postEvent(String eventName,JSONObject eventData){
		DataEvent d = new DataEvent(eventName,eventData);
		setChanged();
		notifyObservers(d);
		clearChanged();
	}


	@Override
	public void addObserver(Observer observer){
		super.addObserver(observer);
	}

	@Override
	public void deleteObservers(){
		super.deleteObservers();
	}

}
