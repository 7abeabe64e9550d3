/*
 * Downloads a URL into a file on a thread-pool task and reports the outcome to Observers as a
 * DataEvent. install creates one shared instance that getInstance returns; it is null before
 * install and after reset. pendingUrls, guarded by locking the list itself, stops a second fetch
 * of a URL that is already in flight. A file that already exists is reported without fetching it
 * again. Success is announced with the caller's event name and the file path; a failed fetch is
 * announced as "failedToLoadFile" with the URL.
 */
package com.taldatra.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.tordenex.main.ContextTask;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Observable;

import org.apache.http.util.ByteArrayBuffer;

public class DownloadManager2 extends Observable
{
	public DownloadManager2(Context context){
		this.context = context;
	}
	private Context context;
	ArrayList<String> pendingUrls = new ArrayList<String>();
	
	
	private static DownloadManager2 instance;
	public static DownloadManager2 getInstance(){
		return instance;
	}
	
	public static void install(Context context){
		// Later calls are ignored while an instance exists, so their context is never used.
		if(instance == null)
		{
			instance = new DownloadManager2(context);
		}
	}
	
	public void downloadFile(final String url, 
							 final String directory,
						     final String fileName,
						     final String event)
	{
		
		new ContextTask<Void, Void, String>()
		{
			File f;
			@Override
			protected String doInBackground(Void... params) {
				File md = new File(directory);
				md.mkdirs();
				f = new File(md, fileName);
				boolean fetch;
				// The check and the add happen under one lock, so two tasks for the same URL
				// cannot both decide to fetch.
				synchronized (pendingUrls) {
					fetch = !f.exists() && !pendingUrls.contains(url);
					if(fetch){
						pendingUrls.add(url);
					}
				}
				// The results are: the URL when the fetch succeeded or the file already exists,
				// null when the fetch failed, and "" when another task is already fetching the
				// URL.
				if(fetch){
					return fetchToFile(url, f, event) ? url : null;
				} else if(f.exists()){
					return url;
				} else {
					return "";
				}
				
			}
			
			@Override
			protected void onPostExecute(String result) {
				onDownloaded(result);
			}
			
			protected void onDownloaded(String result)
			{
				if(result == null){
					notifyListeners("failedToLoadFile", url);
				} else if(!result.equals("")){
					synchronized (pendingUrls) {
						pendingUrls.remove(url);
					}
					notifyListeners(event, f.getPath());
				}
				super.onPostExecute(result);
			}
		}.setContext(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@SuppressWarnings("unused")
	final boolean fetchToFile(String url, File f, String event)
	{
		InputStream is = null;
		FileOutputStream fout = null;
		try
		{
			URL u = new URL(url);
			URLConnection ucon = u.openConnection();
			Resources resources = context.getResources();
			if (resources.getBoolean(R.bool.ENABLE_MEDIA_PROXY) && resources.getBoolean(R.bool.addRefererHeader)
					&& event.equals("successLoadingCoverImage")) {
				// The referer header is added only when both resource flags are true and the event
				// is "successLoadingCoverImage".
				ucon.addRequestProperty(Constants.refererHeader, "http://media-referer.example/");
			}
			is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			
			// The whole body is read into memory one byte at a time, starting from a 5000-byte
			// capacity. The target file is created only after reading has finished.
			ByteArrayBuffer buffBuff = new ByteArrayBuffer(5000);
			int current = 0;
			while((current = bis.read()) != -1){
				buffBuff.append((byte) current);
			}
			
			fout = new FileOutputStream(f);
			fout.write(buffBuff.toByteArray());
			fout.flush();
			fout.close();
			
			return true;
		} catch (IOException e)
		{
			e.printStackTrace();
			// Removing the URL on failure lets a later request retry it.
			synchronized (pendingUrls) {
				pendingUrls.remove(url);
			}
		} finally
		{
			FileUtils.closeQuietly(is);
			FileUtils.closeQuietly(fout);
		}
		return false;
	}
	
	final void notifyListeners(String event, Object eventData)
	{
		DataEvent de = new DataEvent(event, eventData);
		// Observable's notifyObservers does nothing unless setChanged has been called first.
		setChanged();
		notifyObservers(de);
		clearChanged();
	}

	public void reset()
	{
		// Only the static reference is cleared, so a later install builds a new instance.
		instance = null;
	}
	
}
