package com.tordenex.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.taldatra.service.UploadService;
import com.taldatra.util.AppUtils;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.config.ApiUrls;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.StoragePaths;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import org.a.a.a.b.e;
import org.a.a.a.b.h;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Proxy "UPLOAD_PROXY": uploads the media of annotations made on this device (voice recordings and
 * attached files) after a sync. beginUpload gathers the book's dirty rows of the AnnotationUpload
 * table and hands them to UploadService. The service reports each row back: while the app is in
 * front as the UPLOAD_STATUS_CHANGE notification (through UploadReceiver), otherwise in
 * uploadStatus.txt in the upload folder, which the next beginUpload reads. Each result is recorded
 * in the table: a voice row (no fileId) is marked synced, a file row gets status 1, and a failed
 * row stays pending for the next sync.
 */
public class AnnotationUploader extends org.a.a.a.c.e.a_2 implements Observer, h {
	private Context context;
	private OpenPageDatabase store;
	private String bookId;
	private String bookVersion;

	public AnnotationUploader(String name) {
		super(name);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Runs on each registration: listens for the upload results.
	 */
	@Override
	protected void b(String name) {
		super.b(name);
		V().a("UPLOAD_STATUS_CHANGE", new UploadStatusCommand());
	}

	@Override
	public void h_() {
		super.h_();
		V().d("UPLOAD_STATUS_CHANGE");
	}

	/**
	 * Uploads the pending media of one book. bookVersion is sent with every file.
	 */
	public void beginUpload(String bookId, String bookVersion) {
		this.bookId = bookId;
		this.bookVersion = bookVersion;
		// The proxy may be registered before the database exists, so it is taken here.
		store = OpenPageDatabase.getInstance();
		applyStoredResults();
		store.addObserver(this);
		store.loadDirtyUploads(bookId);
	}

	@Override
	public void update(Observable observable, Object data) {
		DataEvent event = (DataEvent) data;
		if (!event.type.equals("BOOK_UPLOAD_ANNOTATIONS_FETCHED")) {
			return;
		}
		store.removeObserver(this);
		JSONArray rows = (JSONArray) event.data;
		JSONArray collection = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			// A file row with status 1 is already on the server; its annotation stays dirty only
			// because other files of it are not.
			if (row != null && row.optInt("status") != 1) {
				collection.put(row);
			}
		}
		if (collection.length() == 0 || context == null) {
			return;
		}
		Intent intent = new Intent(context, UploadService.class);
		intent.putExtra("appName", context.getString(R.string.app_name));
		intent.putExtra("extension", Constants.mp4Extension);
		intent.putExtra("url", ApiUrls.annotationMediaUrl(bookId));
		intent.putExtra("dirPath", uploadFolder());
		intent.putExtra("packageName", context.getPackageName());
		intent.putExtra("bookVersion", bookVersion);
		intent.putExtra("collection", collection.toString());
		context.startService(intent);
	}

	/**
	 * The folder holding one folder per book; the service reads
	 * &lt;folder&gt;/&lt;bookId&gt;/recordings/&lt;annotationId&gt;&lt;extension&gt; and
	 * &lt;folder&gt;/&lt;bookId&gt;/files/&lt;url&gt;.
	 */
	private String uploadFolder() {
		return new File(StoragePaths.getInstance().getFolderPath(bookId)).getParent();
	}

	/**
	 * A result the service broadcast: status 1 uploaded, 0 failed; data is the row it was given.
	 * A failure that carries a server error code goes to the error handler as other server errors
	 * do.
	 */
	public void onUploadStatusChanged(Bundle result) {
		if (result == null) {
			return;
		}
		store = OpenPageDatabase.getInstance();
		try {
			JSONObject row = new JSONObject(result.getString("data"));
			recordResult(row.getString("annotationId"), row.optString("fileId"),
					result.getInt("status") == 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String error = result.getString("error");
		if (result.getInt("status") != 1 && error != null && !error.equals("")) {
			V().a("INITIALIZE_EXCEPTION_HANLDER", error, result.getString("message"));
		}
	}

	private void recordResult(String annotationId, String fileId, boolean uploaded) {
		if (!uploaded) {
			store.markUploadPending(annotationId, fileId);
		} else if (fileId.equals("")) {
			store.markUploadSynced(annotationId);
		} else {
			store.updateUploadStatus(annotationId, 1, fileId);
		}
	}

	/**
	 * Records what the service wrote while the app was not in front: {"completed": "aid:fid,...",
	 * "failed": "..."}. The file is removed once read, so no result is applied twice.
	 */
	private void applyStoredResults() {
		File file = new File(uploadFolder(), "uploadStatus.txt");
		if (!file.exists()) {
			return;
		}
		String text = AppUtils.getInstance().readTextFile(file.getPath());
		try {
			if (text != null && !text.equals("")) {
				JSONObject status = new JSONObject(text);
				applyStoredList(status.optString("completed"), true);
				applyStoredList(status.optString("failed"), false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		file.delete();
	}

	private void applyStoredList(String list, boolean uploaded) {
		if (list.equals("")) {
			return;
		}
		for (String entry : list.split(",")) {
			// "annotationId:fileId", the fileId empty for a voice recording.
			int colon = entry.indexOf(':');
			if (colon > 0) {
				recordResult(entry.substring(0, colon), entry.substring(colon + 1), uploaded);
			}
		}
	}

	/**
	 * Hands UPLOAD_STATUS_CHANGE (sent by UploadReceiver) to the registered uploader.
	 */
	static class UploadStatusCommand extends org.a.a.a.c.a.a_2 implements org.a.a.a.b.a_2 {
		@Override
		public void a(e notification) {
			AnnotationUploader uploader = (AnnotationUploader) V().k("UPLOAD_PROXY");
			if (uploader != null && notification.b() instanceof Bundle) {
				uploader.onUploadStatusChanged((Bundle) notification.b());
			}
		}
	}
}
