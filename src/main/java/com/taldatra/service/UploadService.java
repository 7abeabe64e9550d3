/*
 * Uploads a queue of recordings and files to a server one at a time as multipart POSTs, running as
 * a foreground service. Each start intent carries the server URL, a base directory and a JSON
 * array of jobs; onStart loads the status file and hands the jobs to addJobs, which starts the
 * first upload only when the queue was empty. startUpload builds the head job's source path and
 * posts it on a new thread, whose outcome goes to handleSuccess or handleFailure. Each result is
 * either appended to uploadStatus.txt when the app is not in the foreground, or broadcast to the
 * app, and finishCurrent then moves the queue on. The fields sourcePath, uploadUrl and
 * responseBody describe only the current head job and are reset at each upload.
 */
package com.taldatra.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.main.config.ApiUrls;
import com.tordenex.tracking.FileUtils;
import com.tordenex.tracking.SessionState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service {
	private String serverUrl;
	private String uploadUrl;
	private String directoryPath;
	private String sourcePath;
	/**
	 * Queue of jobs; index 0 is always the one being uploaded, and every handler reads that head
	 * item.
	 */
	private ArrayList<JSONObject> pendingItems;
	private String fileExtension;
	/**
	 * In-memory copy of uploadStatus.txt with comma-separated "completed" and "failed" lists of
	 * "annotationId:fileId" entries.
	 */
	private JSONObject uploadStatus;
	private Handler handler;
	int statusCode = 0;
	String packageName = "";
	private String responseBody = "";
	private SessionState session;
	private String bookVersion;
	

	Runnable uploadRunnable = new Runnable() {
		public void run() {
			startUpload();
		}
	};

	private String completedKey = "completed";
	private String failedKey = "failed";

	public UploadService() {
		
	}

	@Override	
	public void onCreate(){
		super.onCreate();		
	}
	
	/**
	 * Returns early on a null intent, so no notification, jobs or status are set up for it.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent,startId);
		if(intent == null) return;
		session = SessionState.getInstance();
		String appName;	
		appName = intent.getStringExtra("appName");
		int apiLevel = Build.VERSION.SDK_INT;
		Notification uploadingNotification;
		if(apiLevel >= 26){
			uploadingNotification = new Notification.Builder(getApplicationContext())
			.setContentTitle(appName)
			.setContentText("")
			.setChannelId("channelId")
			.setSmallIcon(R.drawable.app_icon)
			.build();
		}else{
			uploadingNotification = new Notification.Builder(getApplicationContext())
			.setContentTitle(appName)  //set the title
			.setContentText("")    //set the description
			.setSmallIcon(R.drawable.app_icon)  //set the icon
			.build();
		}		
		// Showing the notification with startForeground keeps the service in the foreground while
		// uploads run.
		startForeground(123, uploadingNotification); 
		fileExtension = intent.getStringExtra("extension");
		serverUrl = intent.getStringExtra("url");
		// The trailing slash lets the path in startUpload and the status file name be appended
		// directly.
		directoryPath = intent.getStringExtra("dirPath") + "/";
		packageName = intent.getStringExtra("packageName");
		bookVersion = intent.getStringExtra("bookVersion");
		// The status file must be loaded before jobs start, since recordStatus reads uploadStatus.
		loadStatus();
		String extra = intent.getStringExtra("collection");		
		try {
			JSONArray collection = new JSONArray(extra);
			addJobs(collection);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler = new Handler();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Appends the parsed jobs, skipping entries that are not JSON objects. It starts an upload
	 * only when the queue held nothing before. For example, adding 3 jobs to a queue of 2 gives
	 * size 5, not 3, so the running chain picks them up instead of a second upload starting.
	 */
	private synchronized void addJobs(JSONArray items) {
		ArrayList<JSONObject> jobs = new ArrayList<JSONObject>();
		int count = items.length();
		for (int i = 0; i < count; i++) {
			try {
				jobs.add(items.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (pendingItems != null) {
			pendingItems.addAll(jobs);
		} else {
			pendingItems = jobs;
		}	

		if(!jobs.isEmpty() && pendingItems.size() == jobs.size()){
			startUpload();
		}
	}

	/**
	 * Builds the source path from the head job and posts the file on a new thread. For example,
	 * with dirPath "d", bookId "b1", annotationId "a7" and extension ".ext", the path is
	 * "d/b1/recordings/a7.ext". A non-empty fileId with url "x.pdf" gives "d/b1/files/x.pdf"
	 * instead.
	 */
	private void startUpload(){
		sourcePath = "";
		uploadUrl = "";
		responseBody = "";
		String annotationId = "";
		String fileId = "";
		try {
			JSONObject item = pendingItems.get(0);
			annotationId = item.getString("annotationId");
			String bookId = item.getString("bookId");
			uploadUrl = serverUrl;
			fileId = item.getString("fileId");
			String location = "recordings";
			String filename = annotationId + fileExtension;
			if(!fileId.equals("")){
				location = "files";
				filename = item.getString("url");
			}	
			sourcePath = directoryPath + bookId + "/" + location + "/" + filename;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The thread needs effectively final copies of these locals.
		String annotationIdFinal = annotationId;
		String fileIdFinal = fileId;

		Thread thread = new Thread() {
			@Override
			public void run()
			{
				File sourceFile = new File(sourcePath);

				// A missing file, or one that resolves outside directoryPath, is reported as a
				// failure without any request.
				if (!sourceFile.isFile()) {
					Log.d("uploadFile", "Source File doesn't exist :");
					handleFailure();
				}else if (!isInsideDirectory(new File(directoryPath), sourceFile)) {
					Log.d("uploadFile", "Source File is outside the upload directory");
					handleFailure();
				}else{
					try
					{
						HttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost(uploadUrl);

						MultipartEntityBuilder builder = MultipartEntityBuilder.create();
						builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

						FileBody fileBody = new FileBody(sourceFile);
						builder.addPart("filename", fileBody);
						builder.addTextBody("annotationId", annotationIdFinal);
						if(!fileIdFinal.equals("")){
							builder.addTextBody("fileId", fileIdFinal);
						}
						if(uploadUrl.contains(ApiUrls.baseUrl)){
							httppost.setHeader("platform", "ar");
							httppost.setHeader("app-version", "1.0.178.1");
						}
						if(session.isActive()){		
							httppost.setHeader("accessToken", session.getCurrentBookId());
						}
						if(bookVersion != null){
							httppost.setHeader("bookVersion", bookVersion);
						}
						httppost.setEntity(builder.build());						
						
						HttpResponse response = httpclient.execute(httppost);
						statusCode = response.getStatusLine().getStatusCode();
						HttpEntity entity = response.getEntity();
						responseBody = EntityUtils.toString(entity);
						// parseError yields "" when the body is not JSON or has no "error" key.
						// Success therefore needs both HTTP 200 and an error value of "0".
						String errorString =  parseError(responseBody);
						
						try {
							errorString = String.valueOf(errorString);
						}catch(Exception e) {
							e.printStackTrace();
						}

						if (statusCode == 200 && errorString.equals("0")) {
							handleSuccess();
						}else if(errorString.equals("119") || errorString.equals("120")){
							handleFailure();
							stopSelf();
						}else{
							handleFailure();
						}

					} catch (MalformedURLException e){
						handleFailure();
						e.printStackTrace();
						Log.e("Upload file to server", "error: " + e.getMessage(), e);
					} catch (Exception e){
						handleFailure();
						e.printStackTrace();
						Log.e("Upload file to server", "Exception: "  + e.getMessage(), e);
					}
				}
			}
		};

		thread.start();
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved first. The separator is
	 * appended so that a base "/data/x" does not match "/data/xy/f".
	 */
	private static boolean isInsideDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns "" when the body cannot be parsed or lacks "error".
	 */
	private String parseError(String responseBody) {
		JSONObject jsonObj;
		String error = "";
		try {
			jsonObj = new JSONObject(responseBody);
			if (jsonObj.has("error")) {
				error = jsonObj.getString("error");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return error;
	}

	/**
	 * Returns null when the body cannot be parsed or lacks "message".
	 */
	private String parseMessage(String responseBody) {
		JSONObject jsonObj;
		String message = null;
		try {
			jsonObj = new JSONObject(responseBody);			
			if (jsonObj.has("message")) {
				message = jsonObj.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * Records or broadcasts status 0 for the head job, then advances the queue when responseBody
	 * is non-null.
	 */
	private void handleFailure() {
		JSONObject item = pendingItems.get(0);
		try {
			// An empty fileId gives an entry like "a7:".
			String annId = item.getString("annotationId") + ":" + item.getString("fileId");
			boolean isAppRunning = isAppRunning(packageName);
			if(!isAppRunning){
				recordStatus(0, annId);
			}else{
				broadcastStatus(0, responseBody);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(responseBody != null) 
			finishCurrent();
	}

	private void handleSuccess() {
		JSONObject item = pendingItems.get(0);
		try {
			//update completed list
			String annId = item.getString("annotationId") + ":" + item.getString("fileId");
			Boolean isAppRunning = isAppRunning(packageName);
			Log.d("update", "is app running:" + isAppRunning);
			if(!isAppRunning){
				recordStatus(1, annId);
			}else{				
				broadcastStatus(1, null);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}			
		finishCurrent();
	}

	/**
	 * Synchronized with addJobs because it runs on the upload thread. After removing the head, it
	 * starts the next upload or stops the service once the queue is empty.
	 */
	private synchronized void finishCurrent() {
		pendingItems.remove(0);		
		int remainingCount = pendingItems.size();		
		if(remainingCount > 0) {
			startUpload();
		}else {
			stopSelf();
		}
	}

	/**
	 * Appends the entry to the matching list, adding a comma only when the list is non-empty. For
	 * example, "a1:f1" becomes "a1:f1,a2:". The whole JSON is then rewritten to the file.
	 */
	private void recordStatus(int status, String completedItem) {
		try {
			if (status == 1) {
				String completedList = uploadStatus.getString(completedKey);
				String newCompletedList = completedList + (!completedList.isEmpty() ? "," + completedItem : completedItem);
				uploadStatus.put(completedKey, newCompletedList);
			} else {
				String failedList = uploadStatus.getString(failedKey);
				String newFailedList = failedList + (!failedList.isEmpty() ? "," + completedItem: completedItem);
				uploadStatus.put(failedKey, newFailedList);
			}
			File file = new File(directoryPath + "uploadStatus.txt");			
			if(file.exists()){
				writeFile(uploadStatus.toString(), file);
			}else{
				// createStatusFile replaces uploadStatus with empty lists, so the updated object
				// is saved and restored before writing.
				JSONObject current = uploadStatus;
				createStatusFile(file);
				uploadStatus = current;
				writeFile(uploadStatus.toString(), file);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole file as UTF-8 JSON. If the file is missing, empty or unparsable,
	 * createStatusFile leaves uploadStatus holding empty lists.
	 */
	private void loadStatus() {
		String statusFileName = directoryPath + "uploadStatus.txt";
		File file = new File(statusFileName);
		if (file.exists()) {
			InputStream is = null;
			try {
				is = new FileInputStream(file);
				byte[] buffer = new byte[(int) file.length()];
				int length = is.read(buffer);
				String contents = new String(buffer, 0, length, "UTF-8");
				if(!contents.equals("")){	
					uploadStatus = new JSONObject(contents);	
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FileUtils.closeQuietly(is);
			}
			if (uploadStatus == null) {
				createStatusFile(file);
			}
		} else {
			createStatusFile(file);

		}
	}

	private void createStatusFile(File file){
		try {
			file.createNewFile();
			// initialize empty lists for completed and failed uploads
			uploadStatus = new JSONObject();
			uploadStatus.put(completedKey, "");
			uploadStatus.put(failedKey, "");
			writeFile(uploadStatus.toString(), file);
		} catch (IOException e) {
			e.printStackTrace();	                
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Overwrites the file with the given data in the platform default charset.
	 */
	private void writeFile(String data, File file){
		FileOutputStream fOut;
		try {
			fOut = new FileOutputStream(file);
			fOut.write(data.getBytes());		
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends an intent limited to this app's own package, carrying the status, the head job as
	 * JSON, and the parsed error and message when a body is present. On success a null body is
	 * passed, so those extras are left out.
	 */
	private void broadcastStatus(int status, String responseBody){
		try {
			Log.d("upload", "send broadcast message");
			JSONObject item = pendingItems.get(0);
			Intent i = new Intent();
			i.setAction("com.receiver.uploadReceiver");
			i.setPackage(getPackageName());
			i.putExtra("status", status);		
			i.putExtra("data", item.toString());
			if(responseBody != null && !responseBody.isEmpty()){
				i.putExtra("error", parseError(responseBody));
				i.putExtra("message", parseMessage(responseBody));
			}
			this.sendBroadcast(i);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when the top activity of the most recent task belongs to packageName.
	 */
	public boolean isAppRunning(String packageName) {
	    boolean isActivityFound = false;

	    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

	    if (!taskInfo.isEmpty() && taskInfo.get(0).topActivity.getPackageName().equals(packageName)) {
	        isActivityFound = true;
	    }
	    return isActivityFound;
	}
	
}
