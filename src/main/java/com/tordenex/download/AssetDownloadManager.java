package com.tordenex.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.main.AppState;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.reader.annotation.model.AnnotationController;
import com.tordenex.reader.annotation.model.AnnotationFile;
import com.tordenex.reader.annotation.model.AnnotationRecord;
import com.tordenex.reader.annotation.model.AudioTrack;
import com.tordenex.reader.annotation.model.FileAnnotation;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download manager for annotation voice recordings and files.
 * Download status values: 0 not downloaded, 1 contacting host, 2 downloading, 3 downloaded.
 */
public class AssetDownloadManager extends Observable implements DownloadController {
	
	private static AssetDownloadManager instance;
	private ArrayList<JSONObject> pendingDownloads;
	private Timer progressTimer;
	private Context context;
	private DownloadManager downloadManager;
	AudioTrack voiceAnnotation;
	private AnnotationFile fileAnnotation;
	private OpenPageDatabase statusReporter;
	private StoragePaths storagePaths;
	private AnnotationController annotationRepository;
	private int errorCode = -1;
	
	private AssetDownloadManager() {}
	
	public static AssetDownloadManager getInstance() {
		if(instance == null) {
			instance = new AssetDownloadManager();
		}
		
		return instance;
	}

	@Override
	public void init() {
		statusReporter = OpenPageDatabase.getInstance();
		storagePaths = StoragePaths.getInstance();
		pendingDownloads = new ArrayList<JSONObject>();
	}

	/**
	 * set annotation repository
	 * @param repository
	 */
	public void setAnnotationRepository(AnnotationController repository) {
		annotationRepository = repository;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
		downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
	}
	
	/**
	 * set pending downloads
	 * @param list list of pending downloads
	 */
	@Override
	public synchronized void setPendingDownloads(ArrayList<JSONObject> list) {
		pendingDownloads = list;
		checkDownloadStatus();
	}
	
	/**
	 * check download status of first download in queue
	 */
	private void checkDownloadStatus() {
		// The head of pendingDownloads is always the active download. This throws on an empty
		// list, so callers must pass at least one entry.
		JSONObject pendingDownload = pendingDownloads.get(0);
		DownloadManager.Query query = new DownloadManager.Query();
		try {
			long downloadId = pendingDownload.getLong("downloadId");
			query.setFilterById(downloadId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cursor c = downloadManager.query(query);
		// If the system download manager no longer knows this id, no row comes back and the head
		// is enqueued again.
		if(c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			if(status == DownloadManager.STATUS_SUCCESSFUL) { //report download complete
				finishFirstDownload();
			} else if(status == DownloadManager.STATUS_FAILED) {
				// retry download
				Log.i("JSLogs", "Reason for downloading failed: "+c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
				// A failed head entry is retried: startNextDownload deletes any partial file and
				// enqueues the same entry again under a new download id.
				startNextDownload();
			} else if((status == DownloadManager.STATUS_PAUSED 
					|| status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING)) {
				// check progress
				startProgressTimer();
			}
		} else {
			startNextDownload();
		}
		c.close();
	}
	
	@Override
	public synchronized void addDownload(String data) {
		try {
			JSONObject downloadData = new JSONObject(data);
			// The "bookId" key carries AppState.deviceId. Every path builder passes it to
			// storagePaths.getFolderPath, so all assets land under that device folder.
			downloadData.put("bookId", AppState.deviceId);
			String annotationId = downloadData.getString("id");
			String type = downloadData.getString("type");
			String fileId = downloadData.getString("fileId");
			if(type.equals("voice")) {
				// change download status to contacting host
				AudioTrack annotation = (AudioTrack) annotationRepository.findAnnotation(annotationId);
				// Status above 0 means the asset is already queued, downloading or downloaded, so
				// the status is left unchanged.
				if(annotation.getDownloadStatus() > 0) {
					// item already in queue
					Log.d("reader", "Already added to list");
					return;
				}
				annotation.setDownloadStatus(1);
				annotation.notifyChange("downloadStatusChanged", 1);
			} else if(type.equals("file")) {
				// change download status to contacting host
				AnnotationFile annotation = this.findFileAnnotation(annotationId, fileId);
				if(annotation.getDownloadStatus() > 0) {
					// item already in queue
					Log.d("reader", "Already added to list");
					return;
				}
				annotation.setDownloadStatus(1);
				annotation.notifyChange("downloadStatusChanged", 1);
			}
			
			pendingDownloads.add(downloadData);
			
			// report back to database
			JSONObject data1 = new JSONObject();
			data1.put("downloadStatus", 1);
			statusReporter.updateDownloadStatus(annotationId, data1, fileId);
			
			// Only an add to an empty queue starts work. Otherwise the head is already running,
			// and finishFirstDownload or handleDownloadError starts the next entry.
			if(pendingDownloads.size() == 1) {
				startNextDownload();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Handle cancel download
	 */
	@Override
	public synchronized void cancelDownload(String data) {
		try {
			// stop timer
			stopProgressTimer();
			
			JSONObject downloadData = new JSONObject(data);
			String annotationId = downloadData.getString("id");
			String deviceId = downloadData.getString("bookId");
			String type = downloadData.getString("type");
			String fileId = downloadData.getString("fileId");
			String url = downloadData.getString("url");
			
			// download status in database table
			int currentDownloadStatus = 0;
			
			// temp file annotation
			AnnotationFile fileAnnotation = null;
			
			// temp voice annotation
			AudioTrack voiceTrack = null;
			
			long downloadId = 0;
			
			String basePath = storagePaths.getFolderPath(deviceId) + "/";
			// get current download status
			if(type.equals("voice")) {
				AudioTrack annotation = (AudioTrack) annotationRepository.findAnnotation(annotationId);
				if(annotation != null) {
					voiceTrack = annotation;
					currentDownloadStatus = annotation.getDownloadStatus();
					// For a voice track the download id is read from getPosition2(). 0 means none
					// is recorded.
					downloadId = annotation.getPosition2();
					
					basePath += "recordings/"+annotationId + Constants.mp4Extension;
				}
				
				// remove from pending downloads list
				removeById(annotationId);
			} else if(type.equals("file")) {
				AnnotationFile annotation = this.findFileAnnotation(annotationId, fileId);
				if(annotation != null) {
					fileAnnotation = annotation;
					currentDownloadStatus = annotation.getDownloadStatus();
					// For a file entry the timestamp field holds the download id set by
					// startNextDownload.
					downloadId = annotation.getTimestamp();
					
					// get extension from url
					String fileName = fileId+"."+MimeTypeMap.getFileExtensionFromUrl(url);
					
					// set file path
					basePath += "files/"+fileName;
					
					// remove from pending downloads list
					this.removeByFileId(annotation.getId());
				}
			}
			
			// Status 2 has a system download and a partial file, and status 3 has a finished file.
			// Statuses 0 and 1 have nothing on disk yet.
			switch(currentDownloadStatus) {
			case 2:
				// remove from download manager and delete the partial file
				// if item previously downloading, it should have added to download manager
				if(downloadId == 0) {
					// If the annotation has no recorded id, this falls back to the "downloadId" in
					// the request data.
					downloadId = downloadData.getInt("downloadId");
				}
				downloadManager.remove(downloadId);
				deleteFile(basePath);
				break;
			case 3:
				deleteFile(basePath);
				break;
			}
			
			// update download status in database
			JSONObject data1 = new JSONObject();
			try {
				data1.put("downloadStatus", 0);
				data1.put("downloadId", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			statusReporter.updateDownloadStatus(annotationId, data1, fileId);
			
			// notify annotation of the status change
			if(type.equals("file")) {
				if(fileAnnotation != null) {
					fileAnnotation.setDownloadStatus(0);
					fileAnnotation.notifyChange("downloadStatusChanged", 0);
				}
			} else if(type.equals("voice")) {
				if(voiceTrack != null) {
					voiceTrack.setDownloadStatus(0);
					voiceTrack.notifyChange("downloadStatusChanged", 0);
				}
			}
			
			// start next download
			if(currentDownloadStatus == 2) {
				startNextDownload();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// start timer
			startProgressTimer();
		}
	}
	
	@Override
	public synchronized void deleteDownload(String annotationId) {
		int currentDownloadStatus = 0;
		boolean wasDownloading = false;
		
		AnnotationRecord annotation = annotationRepository.findAnnotation(annotationId);
		String annotationType = annotation.getType();
		
		long downloadId = 0;
		
		if(annotationType.equals("voice")) {
			if(annotation != null) {
				AudioTrack annotation1 = (AudioTrack) annotation;
				currentDownloadStatus = annotation1.getDownloadStatus();
				downloadId = annotation1.getPosition2();
				
				// remove from download manager
				downloadManager.remove(downloadId);
			}
			
			// remove from pending downloads list
			removeById(annotationId);
			
			String validPath = storagePaths.getFolderPath(AppState.deviceId)
					+ "/recordings/"+annotationId
					+ Constants.mp4Extension;
			
			// For status 1 or 2 this deletes the file and resets the stored status and id. For
			// status 3 it only deletes the file.
			notifyDownloadStatus(annotationId, "", currentDownloadStatus, validPath);
			
			// A finished download (3) keeps its in-memory status. Only queued or running ones go
			// back to 0.
			if(currentDownloadStatus == 2
					|| currentDownloadStatus == 1) {
				AudioTrack annotation2 = (AudioTrack) annotation;
				annotation2.setDownloadStatus(0);
				annotation2.setPosition(0);
			}
			wasDownloading = currentDownloadStatus == 2;
		} else if(annotationType.equals("file")) {
			if(annotation != null) {
				FileAnnotation parent = (FileAnnotation) annotation;
				ArrayList<AnnotationFile> fileList = parent.getFiles();
				// Each file of the annotation is removed from the download manager by the id kept
				// in its timestamp, then deleted from disk.
				for(int i = 0; i < fileList.size(); i++) {
					AnnotationFile aFile = fileList.get(i);
					int fileDownloadStatus = aFile.getDownloadStatus();
					long fileDownloadTimestamp = aFile.getTimestamp();
					String fileDownloadUrl = aFile.getDownloadUrl();
					
					// remove from list
					downloadManager.remove(fileDownloadTimestamp);
					
					// remove from pending downloads list
					String fileId = aFile.getId();
					removeByFileId(fileId);
					
					// get extension from url
					String fileName = fileId+"."+MimeTypeMap.getFileExtensionFromUrl(fileDownloadUrl);
					String validPath = storagePaths.getFolderPath(AppState.deviceId)
							+ "/files/"+fileName;
					
					notifyDownloadStatus(annotationId, fileId, fileDownloadStatus, validPath);
					
					if((fileDownloadStatus == 2) || (fileDownloadStatus == 1)) {
						aFile.setDownloadStatus(0);
						aFile.setTimestamp((long) 0);
					}
					wasDownloading |= fileDownloadStatus == 2;
				}
			}
		}
		
		// start next download
		if(wasDownloading) {
			stopProgressTimer();
			startNextDownload();
		}
	}
	
	/**
	 * delete the asset file and, for a pending download, reset its status in database
	 * @param annotationId
	 * @param fileId
	 * @param currentDownloadStatus
	 * @param validPath
	 */
	private void notifyDownloadStatus(String annotationId, String fileId, int currentDownloadStatus, String validPath) {
		// Statuses 1 and 2 were never completed, so the database entry goes back to 0 with no
		// download id. A completed download only loses its file.
		switch(currentDownloadStatus) {
		case 2:
		case 1:
			deleteFile(validPath);
			
			// update download status in database
			JSONObject data1 = new JSONObject();
			try {
				data1.put("downloadStatus", 0);
				data1.put("downloadId", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			statusReporter.updateDownloadStatus(annotationId, data1, fileId);
			break;
		case 3:
			deleteFile(validPath);
			break;
		}
	}

	/**
	 * Handle when first download in queue finished
	 */
	private void finishFirstDownload() {
		JSONObject pendingDownload = pendingDownloads.get(0);
		
		// update db
		JSONObject data = new JSONObject();
		
		try {
			String annotationId = pendingDownload.getString("id");
			String type = pendingDownload.getString("type");
			String fileId = pendingDownload.getString("fileId");
			
			if(annotationRepository != null) {
				data.put("downloadStatus", 3);
				statusReporter.updateDownloadStatus(annotationId, data, fileId);
				
				// update download status
				if(type.equals("voice")) { // voice annotation
					AudioTrack annotation = (AudioTrack) annotationRepository.findAnnotation(annotationId);
					if(annotation != null) {
						annotation.setDownloadStatus(3);
						annotation.notifyChange("downloadStatusChanged", 3);
					}
				} else if(type.equals("file")) { // file download
					AnnotationFile annotation = this.findFileAnnotation(annotationId, fileId);
					if(annotation != null) {
						annotation.setDownloadStatus(3);
						annotation.notifyChange("downloadStatusChanged", 3);
					}
				}
			}
			
			// update array list
			pendingDownloads.remove(0);
			
			// stop progress timer
			stopProgressTimer();
			
			// start next download
			if(pendingDownloads.size() > 0) {
				startNextDownload();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * handle download error
	 */
	private void handleDownloadError() {
		JSONObject pendingDownload = pendingDownloads.get(0);
		String annotationId = "";
		String label = "";
		String fileId = "";
		String type = "";
		try {
			annotationId = pendingDownload.getString("id");
			label = pendingDownload.getString("label");
			fileId = pendingDownload.getString("fileId");
			type = pendingDownload.getString("type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// stop progress timer
		stopProgressTimer();
		
		// reset download status in database
		JSONObject data = new JSONObject();
		try {
			data.put("downloadStatus", 0);
			data.put("downloadId", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		statusReporter.updateDownloadStatus(annotationId, data, fileId);
		
		String errorMsg = "";
		// The stored status is reset before the message is built, so the entry can be added again
		// later.
		if(annotationRepository != null) {
			// update download status
			if(type.equals("file")) { // file download
				AnnotationFile annotation = this.findFileAnnotation(annotationId, fileId);
				if(annotation != null) {
					annotation.setDownloadStatus(0);
					annotation.notifyChange("downloadStatusChanged", 0);
				}
				errorMsg = context.getString(R.string.ANNOTATION_FILE_UNABLE_TO_DOWNLOAD_FILE)
						+" "+label;
			} else if(type.equals("voice")) { // voice annotation
				AudioTrack annotation = (AudioTrack) annotationRepository.findAnnotation(annotationId);
				if(annotation != null) {
					annotation.setDownloadStatus(0);
					annotation.notifyChange("downloadStatusChanged", 0);
				}
				errorMsg = context.getString(R.string.ANNOTATION_VOICE_UNABLE_TO_DOWNLOAD)
						+" "+label;
			}
		}
		
		// remove from array list
		pendingDownloads.remove(0);
		
		// show toast
		if(errorCode != -1) {
			// 1006 is DownloadManager.ERROR_INSUFFICIENT_SPACE. queryProgress records it so the
			// toast can add the storage notice.
			if(errorCode == 1006) {
				errorMsg += "."+context.getString(R.string.INSUFFICIENT_STORAGE_NOTIFICATION_TXT);
			}
			errorCode = -1;
		}
		showToast(errorMsg);
		
		// start next download
		if(pendingDownloads.size() > 0) {
			startNextDownload();
		}
	}
	
	/**
	 * Start downloading operation
	 */
	private void startNextDownload() {
		// With an empty queue, nothing is enqueued and no timer is started.
		if(pendingDownloads.isEmpty()) {
			return;
		}
		
		JSONObject pendingDownload = pendingDownloads.get(0);
		try {
			String deviceId = pendingDownload.getString("bookId");
			String url = pendingDownload.getString("url");
			
			// An empty url cannot be enqueued. It is reported as an error, which drops the head
			// and moves on to the next entry.
			if(url.equals("")) {
				handleDownloadError();
				return;
			}
			
			String annotationId = pendingDownload.getString("id");
			String title = pendingDownload.getString("label");
			String type = pendingDownload.getString("type");
			String fileId = pendingDownload.getString("fileId");
			
			String basePath = storagePaths.getFolderPath(deviceId) + "/";
			if(type.equals("file")) {
				// get extension from url
				String fileName = fileId+"."+MimeTypeMap.getFileExtensionFromUrl(url);
				
				// set file path
				basePath += "files/"+fileName;
			} else if(type.equals("voice")) {
				String fileName = annotationId + Constants.mp4Extension;
				
				// folder path
				String folderPath = basePath + "recordings";
				File file = new File(folderPath);
				if(!file.exists()) {
					// The recordings folder is created here because the download manager writes
					// straight to this path.
					file.mkdirs();
				}
				
				// file path
				basePath = folderPath + "/" + fileName;
			}
			
			// delete file if already exits
			deleteFile(basePath);
			
			// add to download manager
			long downloadId = enqueueDownloadRequest(url, title, basePath);
			
			// The id is stored on the queue entry because queryProgress and checkDownloadStatus
			// look up progress by it.
			pendingDownload.put("downloadId", downloadId);
			
			// update annotation table
			JSONObject data = new JSONObject();
			data.put("downloadStatus", 2);
			data.put("downloadId", downloadId);
			
			statusReporter.updateDownloadStatus(annotationId, data, fileId);
			
			// change download status
			if(annotationRepository != null) {
				if(type.equals("file")) { // file download
					AnnotationFile annotation = this.findFileAnnotation(annotationId, fileId);
					annotation.setDownloadStatus(2);
					annotation.setTimestamp(downloadId);
					
					// set reference to annotation
					fileAnnotation = annotation;
					voiceAnnotation = null;
					
					annotation.notifyChange("downloadStatusChanged", 2);
				} else if(type.equals("voice")) { // voice annotation
					AudioTrack annotation = (AudioTrack) annotationRepository.findAnnotation(annotationId);
					if(annotation != null) {
						annotation.setDownloadStatus(2);
						annotation.setPosition(downloadId);
						
						// set annotation reference
						fileAnnotation = null;
						voiceAnnotation = annotation;
						
						annotation.notifyChange("downloadStatusChanged", 2);
					}
				}
			}
			
			// start timer
			startProgressTimer();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * find file annotation by note id and file id
	 * @param annotationId
	 * @param fileId
	 * @return instance of AnnotationFile
	 */
	private AnnotationFile findFileAnnotation(String annotationId, String fileId) {
		AnnotationFile result = null;
		// The cast assumes the annotation with this id is a FileAnnotation. Null is returned when
		// no annotation has this id.
		FileAnnotation parent = (FileAnnotation) annotationRepository.findAnnotation(annotationId);
		if(parent != null) {
			result = parent.findFile(fileId);
		}
		return result;
	}

	/**
	 * Start progress timer to know download progress
	 */
	private void startProgressTimer() {
		if(pendingDownloads != null) {
			// The null check keeps at most one timer running. stopProgressTimer clears the field
			// so a later call can start a new one.
			if((pendingDownloads.size() > 0) && (progressTimer == null)) {
				progressTimer = new Timer();
				// The timer runs on a background thread every 100 ms, starting at once, so
				// progress observers are called off the UI thread.
				progressTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						try {
							int progress = queryProgress();
							if(fileAnnotation != null) {
								fileAnnotation.notifyChange("assetDownloadProgressChanged", progress);
							}
							
							if(voiceAnnotation != null) {
								voiceAnnotation.notifyChange("assetDownloadProgressChanged", progress);
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}, 0, 100);
			}
		}
	}
	
	/**
	 * Query download progress from download manager
	 * @return download progress
	 */
	private synchronized int queryProgress() {
		Cursor c = null;
		int progress = 0;
		try {
			// Only the head entry is polled. Its "downloadId" is set once startNextDownload has
			// enqueued it.
			JSONObject pendingDownload = pendingDownloads.get(0);
			long downloadId = pendingDownload.getLong("downloadId");
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			c = downloadManager.query(query);
			if(c.getCount() > 0) {
				c.moveToFirst();
				long bytesDownloaded = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				long bytesTotal = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
				if(status == DownloadManager.STATUS_FAILED) {
					Log.i("JSLogs", "Reason for downloading failed: "+c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
					// errorCode is kept for handleDownloadError, which adds the
					// insufficient-storage text when it is 1006.
					if(reason == 1006) {
						errorCode = 1006;
					} else {
						errorCode = -1;
					}
					
					handleDownloadError();
				}
				
				// Progress is reported only after data has arrived. For example, 512 of 2048 bytes
				// gives 25.
				if(bytesDownloaded > 0) {
					if(status == DownloadManager.STATUS_SUCCESSFUL) { //report download complete
						// Success is handled from the timer thread. finishFirstDownload stops this
						// timer and starts the next download.
						finishFirstDownload();
					}
					progress = bytesTotal > 0 ? (int) (bytesDownloaded * 100 / bytesTotal) : 0;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(c != null) {
				c.close();
			}
		}
		return progress;
	}
	
	/**
	 * stop progress timer
	 */
	private void stopProgressTimer() {
		if(progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
	}
	
	/**
	 * Enqueue download job in download manager
	 * @param url the url of the asset
	 * @param title the title of download notification
	 * @param filePath the file path of downloaded asset.
	 * @return download id
	 */
	private long enqueueDownloadRequest(String url, String title, String filePath) {
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle(title);
		// The referer header is added only when both the media proxy and the referer resource
		// flags are true.
		if(context.getResources().getBoolean(R.bool.ENABLE_MEDIA_PROXY)) {
			if(context.getResources().getBoolean(R.bool.addRefererHeader)) {
				request.addRequestHeader(Constants.refererHeader,
						"http://media-referer.example/");
			}
		}
		request.setDestinationUri(Uri.fromFile(new File(filePath)));
		return downloadManager.enqueue(request);
	}
	
	/**
	 * remove pending download by id
	 * @param annotationId the annotationId
	 */
	private void removeById(String annotationId) {
		int count = pendingDownloads.size();
		for(int i = 0; i < count; i++) {
			JSONObject pendingDownload = pendingDownloads.get(i);
			try {
				String aId = pendingDownload.getString("id");
				if(aId.equals(annotationId)) {
					// Only the first match is removed. The method returns at once, so the shifted
					// indexes are never used.
					pendingDownloads.remove(i);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * remove pending download by fileId
	 * @param fileId the id of file
	 */
	private void removeByFileId(String fileId) {
		int count = pendingDownloads.size();
		for(int i = 0; i < count; i++) {
			JSONObject pendingDownload = pendingDownloads.get(i);
			try {
				String aId = pendingDownload.getString("fileId");
				if(aId.equals(fileId)) {
					pendingDownloads.remove(i);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * delete file
	 * @param path the path of file to delete
	 */
	private void deleteFile(String path) {
		File file = new File(path);
		if(file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * show toast message
	 * @param msg
	 */
	private void showToast(final String msg) {
		((Activity) context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AppUtils.showToast(context, msg,
						Toast.LENGTH_LONG);
			}
		});
	}
}
