/*
 * Starts, tracks, cancels and deletes book downloads. startDownload checks the URL and registers
 * the book in activeBooks and booksById, then either runs a background detail request, whose
 * success writes the detail file and calls startBookDownload, or calls startBookDownload directly;
 * that method enqueues the epub and search-database files with Android DownloadManager, and a
 * separate background sync request may run alongside. Progress, completion, busy and cancel
 * signals arrive as integer codes on the ResultReceiver stored in
 * AppProcessHelper.downloadReceiver, and each code is routed to a handler that updates the Book
 * and bookStore. The overridden b(name) must run before attachContext, and attachContext must run
 * before any download, because enqueueFileDownload needs both context and downloadManager.
 */
package com.tordenex.download.proxy;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.taldatra.http.HttpClient2;
import com.taldatra.service.DownloadService;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.NotificationModel;
import com.tordenex.download.AssetDownloadManager;
import com.tordenex.download.AssetDownloadService;
import com.tordenex.download.DownloadController;
import com.tordenex.download.ExtendedDownloadController;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.config.ApiUrls;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.tracking.AppConstants;
import com.tordenex.tracking.AppProcessHelper;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Timer;

import org.a.a.a.b.h;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Observer so that update receives DataEvents from assetDownloader, recordingDownloader
 * and, while registered, bookStore.
 */
public class BookDownloadProxy extends org.a.a.a.c.e.a_2 implements Observer, h {
	private OpenPageDatabase bookStore;
	private BookshelfPresenter libraryProxy;
	private org.a.a.a.c.b.a_2 eventDispatcher;
	private ExtendedDownloadController assetDownloader;
	private DownloadController recordingDownloader;
	/**
	 * Maps a book id to its running detail AsyncTask, so cancelTasks can cancel it; values are
	 * stored as Object and cast back when read.
	 */
	private HashMap<String, Object> detailTasks;
	private HashMap<String, Object> syncTasks;
	/**
	 * Lookup used by every ResultReceiver handler; a notification whose id is not in this map is
	 * ignored.
	 */
	private HashMap<String, Book> booksById;
	/**
	 * Books whose cancel was deferred while busyFlag was true; result code 124 drains it through
	 * processQueuedBooks.
	 */
	private ArrayList<Book> queuedBooks;
	/**
	 * Books started and not yet completed or cancelled; contains() blocks a second start and stops
	 * late async results from writing files for a cancelled book.
	 */
	private ArrayList<Book> activeBooks;
	private DownloadManager downloadManager;
	private Timer timer = null;
	private Context context;
	/**
	 * Updated only by result codes 125 and 127; while true, cancel requests are queued instead of
	 * run.
	 */
	private boolean busyFlag = false;	
	private StoragePaths storagePaths = StoragePaths.getInstance();
	
	public BookDownloadProxy (String proxyName) {
		super(proxyName);
	}
	
	@Override
	public void b(String name) {
		// Builds the collections and wires both downloaders before anything else, so attachContext
		// can dereference them.
		super.b(name);
		
		
		this.bookStore = OpenPageDatabase.getInstance();
		this.activeBooks = new ArrayList<Book>();
		this.booksById = new HashMap<String, Book>();
		this.queuedBooks = new ArrayList<Book>();
		this.eventDispatcher = OpenPageFacade.getInstance();
		this.libraryProxy = (BookshelfPresenter) eventDispatcher.k("LIBRARY_PROXY");
		
		this.assetDownloader = AssetDownloadService.getInstance();
		this.assetDownloader.setBookData(libraryProxy);
		// Clears observers already on the shared assetDownloader before adding this one, so
		// repeated setup does not stack observers there.
		this.assetDownloader.deleteObservers();
		this.assetDownloader.addObserver(this);
		
		this.recordingDownloader = AssetDownloadManager.getInstance();
		this.recordingDownloader.init();
		this.recordingDownloader.addObserver(this);
		
		this.detailTasks = new HashMap<String, Object>();
		this.syncTasks = new HashMap<String, Object>();
		
		// Installs the receiver last, after booksById and the task maps exist, because its
		// callbacks read them.
		this.setupResultReceiver();
	}
	
	@Override
	public void a(String name) {
		this.f_2 = name;
	}
	
    public void attachContext(Context c) {
    	this.context = c;
    	
    	// Both DownloadManager and the downloaders need the context; until this runs,
    	// enqueueFileDownload fails.
    	this.downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
    	this.assetDownloader.setContext(this.context);
    	this.recordingDownloader.setContext(this.context);
    }
    
    public void startDownload(String id) {
    	if((id != null) && (!id.equalsIgnoreCase(""))) {
    		Book book = libraryProxy.findBookById(id);
    		
    		String fullUrl = book.getDownloadUrl();
			if((fullUrl == null) || (fullUrl.equals("")) || (fullUrl.equals("null")) || (!(fullUrl.startsWith("https://") || fullUrl.startsWith("http://")))) {
				v("DOWNLOAD_URL_NOT_FOUND");
				return;
			}  
    		// A book already in activeBooks is ignored, so a repeated tap does not enqueue the
    		// same files twice.
    		if(!this.activeBooks.contains(book)) {
        		book.setDownloadStatus(2);
        		this.setDownloadStatus(book, 2);  
        		this.activeBooks.add(book);
            	if(!this.booksById.containsKey(book.getId())) {
            		this.booksById.put(book.getId(), book);
            	}
  	
            	this.bookStore.insertDownload(id, book.getIsbn());
            	this.ensureDirectories(id, book.getIsbn());
            	
            	/*if it is first download of the book, book detail and database will be downloaded */
            	if(book.getSearchDbStatus() == 0) {
            		this.startDetailDownload(book);
            	} else {
            		this.startBookDownload(book);
            	}
            	// The sync request runs independently of the file downloads and only when the
            	// stored sync status is 0.
            	if(book.getSaveSyncStatus() == 0) {
            	    this.startSyncDownload(book);
            	}
    		}
    	}
    }
    
    /**
     * mkdir creates only the last path segment, so the parent directories must already exist; its
     * boolean result is not checked.
     */
    private void ensureDirectories(String bookId, String isbn) {
    	String bookBasePath = this.storagePaths.getFolderPath(bookId);
    	String bookContentPath = this.storagePaths.getSubPath(isbn);
    	
    	File bookDir = new File(bookBasePath);
        if (!bookDir.exists()) {
        	bookDir.mkdir();
        }
        
        File contentDir = new File(bookContentPath);
        if (!contentDir.exists()) {
        	contentDir.mkdir();
        }
    }
    
    private void startBookDownload(Book book) {
    	// When bookStore reports zero for this ISBN, two new DownloadManager requests are made.
    	// Otherwise nothing is enqueued: a completed ISBN is marked complete and dropped from
    	// tracking, and an unfinished one reuses the stored download id.
    	int count = this.bookStore.countDownloadingBooks(book.getIsbn());
        if(count == 0) {
        	long downloadId;
        	String id = book.getId();
        	String fileName = this.storagePaths.getEpubFilePath(book.getIsbn());
        	downloadId = this.enqueueFileDownload(book.getDownloadUrl(), book.getTitle(), fileName);
        	
        	// The epub request id is kept in startTime and the search-db id in updatedMs;
        	// performCancel, resetDownload and deleteBookDownload read them back to remove those
        	// transfers.
        	book.setStartTime(downloadId);
        	// readCount 2 marks the search database as enqueued; resetDownload uses it to decide
        	// between removing the transfer and deleting the file.
        	book.setReadCount(2);
        	bookStore.updateLibraryDownloadStatus(Integer.valueOf(2), id);
        	bookStore.updateDownloadId(id, "downloadId", downloadId);
        	
        	downloadId = this.enqueueSearchDownload(book);
        	book.setUpdatedMs(downloadId);
        	book.setReadCount(2);
        	
		   // Starts DownloadService with a NotificationModel of the book under the start-download
		   // action.
		   Intent intent = new Intent(this.context, DownloadService.class)
		   		.putExtra("NotificationModel", new NotificationModel(book))
		   		.setAction("com.taldatra.openpage.action_start_download");
		   this.context.startService(intent);
        } else {
        	boolean completed = this.bookStore.hasCompletedDownload(book.getIsbn());
        	
        	if(completed) {
        		this.markUpdateComplete(book);
        		this.activeBooks.remove(book);
                this.booksById.remove(book.getId());
        	} else {
        		String id = book.getId();

        		long downloadId = this.bookStore.getDownloadId(book.getIsbn());
        		
                book.setReadCount(2);
                book.setStartTime(downloadId);
                this.bookStore.updateLibraryDownloadStatus(Integer.valueOf(2), id);
                this.bookStore.updateDownloadId(id, "downloadId", downloadId);
        	}
        }
    }

    private long enqueueSearchDownload(Book book) {
    	String url = book.getDownloadUrl();
    	// String.replace swaps every ".epub" in the URL, so ".../b.epub" becomes ".../b" followed
    	// by Constants.dbExtension; a URL without ".epub" is requested unchanged.
    	String searchUrl = url.replace(".epub", Constants.dbExtension);
    	String id = book.getId();
    	long dbDownloadId;
    	String fileName = this.storagePaths.getDatabasePath(book.getIsbn());
    	File dbFile = new File(fileName);
    	
    	// Removes any old database file before the new transfer; a failed delete is not reported.
    	dbFile.delete();
    	// The book id serves as the request title, and the new id is persisted under
    	// "searchDownloadId" with search status 2.
    	dbDownloadId = this.enqueueFileDownload(searchUrl, (id+""), fileName);
    	this.bookStore.updateDownloadId(id, "searchDownloadId", dbDownloadId);
    	this.bookStore.updateSearchDbStatus(Integer.valueOf(2), id);
    	
    	return dbDownloadId;
    }
    
    private long startSyncDownload(Book book) {
    	String bookId = book.getId();
    	// No DownloadManager request is made here; a random long, which may be negative, stands as
    	// the id, kept in lastSyncMs and persisted only after a successful response.
    	long syncDownloadId = new Random().nextLong();
    	
    	book.setLastSyncMs(syncDownloadId);
    	this.runSyncTask(book, syncDownloadId);
    	
    	return syncDownloadId;
    }

    
    /**
     * Posts buildSyncRequest to the book's sync URL. Any exception leaves response null, so
     * onPostExecute changes nothing but the task map.
     */
    private void runSyncTask(Book book, long syncId) {
    	final String bookId = book.getId();
    	final long syncDownloadId = syncId;
    	
    	/*
    	 * async task will execute in parallel to file download
    	 */
    	AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void> () {
    		String response = null;
    		
    		@Override 
    		protected Void doInBackground(Void... params) {
    			HttpClient2 req = new HttpClient2();
    			try {
    				JSONObject request = buildSyncRequest();
    				this.response = req.post(ApiUrls.bookSyncUrl(bookId), request.toString(), null);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
				return null;
    		}
    		
    		@Override
    		protected void onPostExecute(final Void result) {
    			try {
    				syncTasks.remove(bookId);
    				if(this.response != null) {
    					JSONObject responseObj = new JSONObject(this.response);
    					// An "error" key forwards its code and message to eventDispatcher.a; no
    					// file is written and no id is saved.
    					if(responseObj.has("error")) {
    						String errorCode = responseObj.optString("error");
    						String errorMessage = responseObj.optString("message");
    						eventDispatcher.a("INITIALIZE_EXCEPTION_HANLDER", errorCode, errorMessage);
    					} else {
    						// The file is written only while the book is still active, but the
    						// sync id is persisted in either case.
    						if(activeBooks.contains(book)) {
    							writeBookFile(book, this.response, AppConstants.saveSyncFileName);
    						}
    						
    						bookStore.updateDownloadId(bookId, "saveSyncDownloadId", syncDownloadId);
    					}
    				}
    				
    			} catch (JSONException ex) {
    				ex.printStackTrace();
    			}
    			super.onPostExecute(result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			syncTasks.remove(bookId);
    		}
    	};
    	asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	
    	// onPostExecute and onCancelled run on the main thread, so when this method is called
    	// there, the put happens before either removal.
    	this.syncTasks.put(bookId, asyncTask);
    }
    
    private long startDetailDownload(Book book) {
		String bookId = book.getId();
		// Like the sync id, a random long; it is stored in endTime and persisted as
		// bookDetailDownloadId before the request has finished.
		long detailDownloadId = new Random().nextLong();	
		
		book.setEndTime(detailDownloadId);
		runDetailTask(book, detailDownloadId);
		bookStore.updateDownloadId(bookId, "bookDetailDownloadId", detailDownloadId);	
		
		return detailDownloadId;
    }
    
    private void runDetailTask(Book book, long downloadId) {
		final String bookId = book.getId();
		
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void> () {
    		String response = null;
    		
    		@Override 
    		protected Void doInBackground(Void... params) {
    			HttpClient2 req = new HttpClient2();
    			try {
    				this.response = req.get(ApiUrls.bookDetailsUrl(bookId));
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
				return null;
    		}
    		
    		@Override
    		protected void onPostExecute(final Void result) {
    			try {
    			    // All response handling, including removal from detailTasks, happens in
    			    // handleDetailResponse on the main thread; malformed JSON is printed and
    			    // dropped, leaving the book active with no file download started.
    			    handleDetailResponse(this.response, book, bookId);
    			} catch (JSONException ex) {
    				ex.printStackTrace();
    			}
    			
    			super.onPostExecute(result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			detailTasks.remove(bookId);
    		}
    	};
    	asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	
    	this.detailTasks.put(bookId, asyncTask);
    }
    
	/**
	 * Fetches book details with the ignoreSubscriptionCheck header. The task is not stored in
	 * detailTasks, so cancelTasks cannot stop it, and execute() runs it on AsyncTask's serial
	 * executor rather than the thread pool used elsewhere.
	 */
	public void fetchBookDetails(String id) {
		final String bookId = id;
		
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void> () {
    		String response = null;
    		
    		@Override 
    		protected Void doInBackground(Void... params) {
    			HttpClient2 req = new HttpClient2();
    			try {
    				HashMap<String, String> reqHeader = new HashMap<String, String>();
	    			reqHeader.put("ignoreSubscriptionCheck", "true");
					this.response = req.get(ApiUrls.bookDetailsUrl(bookId), reqHeader);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
				return null;
    		}
    		
    		@Override
    		protected void onPostExecute(final Void result) {
    			handleUnsubscribedDetail(this.response);
    			
    			super.onPostExecute(result);
    		}
    	};
    	asyncTask.execute();
	}
	
	/**
	 * Returns true only for non-blank JSON without an "error" key, after passing it on under
	 * BOOKDETAIL_FETCHED_WITHOUT_SUBSCRIPTION; null, blank or unparsable input returns false
	 * without any call on eventDispatcher.
	 */
	protected boolean handleUnsubscribedDetail(String resp) {
		boolean result = false;

		if((resp != null) && (resp.trim().length() > 0)) {
			try {
				JSONObject response = new JSONObject(resp);
				if(response.has("error")) {
					String errorCode = response.optString("error");
					String errorMessage = response.optString("message");
					eventDispatcher.a("INITIALIZE_EXCEPTION_HANLDER", errorCode, errorMessage);
					eventDispatcher.l("BOOKDETAIL_NOT_FETCHED_WITHOUT_SUBSCRIPTION");
					result = false;
				} else {
					eventDispatcher.a("BOOKDETAIL_FETCHED_WITHOUT_SUBSCRIPTION", response);
					result =  true;
				}
				
			} catch(JSONException ex) {
				ex.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Removes the task entry first, so detailTasks has no entry for a finished request whatever
	 * the outcome.
	 */
	private void handleDetailResponse(String response, Book book, String bookId) throws JSONException {
		detailTasks.remove(bookId);
		if(response != null) {
			JSONObject resp = new JSONObject(response);
			if(resp.has("error")) {
				// On an error response the book is cancelled before the error is forwarded, so any
				// listener sees the book already reset.
				this.performCancel(book);
				String errorCode = resp.optString("error");
				String errorMessage = resp.optString("message");
				eventDispatcher.a("INITIALIZE_EXCEPTION_HANLDER", errorCode, errorMessage);
			} else {
				// A cancel that happened while the request was in flight removed the book from
				// activeBooks, so the chain stops here and no file download starts.
				if(activeBooks.contains(book)) {
					this.writeBookFile(book, response, AppConstants.bookDetailFileName);
				
					this.startBookDownload(book);
				}
			}
		} else {
			// No answer (no network, for example): the download is cancelled as on an error.
			this.performCancel(book);
		}
	}
	
	/**
	 * Overwrites fileName in the book's folder with the response bytes in the platform default
	 * charset; every exception is printed and swallowed, so callers never learn of a failed write.
	 */
	private void writeBookFile(Book book, String response, String fileName) {
		String id = book.getId();
		
		try {
			String fullPath = this.storagePaths.getFolderPath(id);
			
			File file = new File(fullPath, fileName);
			FileOutputStream outStream = new FileOutputStream(file);
			outStream.write(response.getBytes());
			outStream.flush();
	    	outStream.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for annotations, settings and bookmarks from time "0". With ApiUrls.wrapSyncData the
	 * request is sent as a JSON string, e.g. {"syncData":"{\"lastSyncTime\":\"0\",...}"};
	 * otherwise the object itself is sent.
	 */
	private JSONObject buildSyncRequest() {
		JSONArray syncFilter = new JSONArray();
		
		syncFilter.put("annotations");
		syncFilter.put("settings");
		syncFilter.put("bookmarks");
		
		JSONObject request = new JSONObject(), syncData = new JSONObject();
		try {
			request.put("lastSyncTime", "0");
			request.put("syncFilter", syncFilter);
			
			if(ApiUrls.wrapSyncData) {
				syncData.put("syncData", request.toString());
			} else {
				syncData = request;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return syncData;
	}
	
	/**
	 * Only notifies listeners of the status; the Book's own field is set separately by callers
	 * through setDownloadStatus on the book.
	 */
	private void setDownloadStatus(Book book, int status) {
		book.notifyChange("downloadStatusChanged", Integer.valueOf(status));
	}
	
    private long enqueueFileDownload(String fileUrl, String title, String fileName) {
        
    	// Any existing file at the destination is deleted first, so the transfer starts from an
    	// empty target.
    	File file = new File(fileName);
    	if(file.exists()) {
    		file.delete();
    	}
        
        Uri uri = Uri.parse(fileUrl);
        DownloadManager.Request downloadReq = new DownloadManager.Request(uri);
        downloadReq.setTitle(title);
        
        boolean enableMediaProxy = context.getResources().getBoolean(R.bool.ENABLE_MEDIA_PROXY);
		final boolean addRefererHeader = context.getResources().getBoolean(R.bool.addRefererHeader);
		
		// The Referer header is added only when both resource flags are true.
		if (enableMediaProxy && addRefererHeader) {
			downloadReq.addRequestHeader(Constants.refererHeader, "http://app-host.example/");
		}

		downloadReq.setDestinationUri(Uri.fromFile(new File(fileName)));
		
		// 2 is DownloadManager.Request.VISIBILITY_HIDDEN, so the system shows no notification for
		// these transfers.
		downloadReq.setNotificationVisibility(2);
		long downloadId = this.downloadManager.enqueue(downloadReq);
		
		return downloadId;
    }
    
    /**
     * Each call cancels the head of queuedBooks and recurses; it ends only because performCancel
     * removes that book from the queue, and recursion depth equals the queue length.
     */
    private void processQueuedBooks() {
    	boolean isRemoved = false;
    	if(queuedBooks.size() > 0) {
    		Book book = queuedBooks.get(0);
    		performCancel(book);
    		isRemoved =  true;
    	}
    	if(isRemoved) {
    		this.processQueuedBooks();
    	}
    }
    
    /**
     * Removes the first active book with mode 1 whose readCount is not 2, then rescans from the
     * start, since removing during the loop invalidates length. For [A mode 1 readCount 1, B mode
     * 0, C mode 1 readCount 2], only A is removed; C stays while its search database is pending.
     */
    private void removeCompletedDownloads() {
    	boolean isRemoved = false;
    	for(int i=0, length = activeBooks.size(); i<length; i++) {
    		Book book = this.activeBooks.get(i);
    		Log.i("Called remove :", "is complete "+ book.getMode() + "getSearchDBDownloadStatus  "+book.getReadCount() );
    		if(1 == book.getMode()  && book.getReadCount() != 2) {    			
    			this.activeBooks.remove(book);
                this.booksById.remove(book.getId());    			
    			Log.i("Called remove :", "is complete "+ book.getMode() );
    			isRemoved = true;
    			break;
    		}
    	}
    	if(isRemoved) {
    		this.removeCompletedDownloads();
    	}
    }
    
    public void loadLibraryBooks() {
    	if(this.libraryProxy != null) {
    		ArrayList<Book> books = this.libraryProxy.getBooks();
    		for(int i=0, length = books.size(); i<length; i++) {
    			Book book = books.get(i);
    			// Existing entries are kept, so Book objects already tracked by an active download
    			// are not replaced.
    			if(!this.booksById.containsKey(book.getId())) {
    			    this.booksById.put(book.getId(), book);
    			}
    		}
    	}
    }
    
    public void cancelDownloadNotification(Book book) {
    	Log.i("cancel download", "called cancelDownloadNotification & book name:"+book.getTitle()+""+book.getStartTime());
    	this.cancelOrQueueDownload(book);
    }
    
    private void cancelOrQueueDownload(Book book) {
    	Log.i("cancel download", "busyFlag"+busyFlag);
    	
    	// While busyFlag is true the cancel is deferred; adding is skipped for a book already
    	// queued, so it is cancelled once when the queue drains.
    	if(!busyFlag) {
    		this.performCancel(book);	
    	} else {
    		boolean isQueued = this.queuedBooks.contains(book);
    		if(!isQueued) {
    			this.queuedBooks.add(book);
    		}
    	}
    }
    
    private void performCancel(Book book) {
        String id = book.getId();
		try {
            // With updateRequiredType -1 only this book is cancelled; any other value cancels
            // every active book with the same ISBN through cancelBookDownloads.
            if(book.getUpdateRequiredType() == -1) {
            	this.activeBooks.remove(book);
            	this.booksById.remove(book.getId());
            	book.setBookDetailStatus(0);
            	book.setDownloadStatus(4);
            	book.setMode(0);
            	
            	this.setDownloadStatus(book, 4);
            	this.bookStore.updateLibraryDownloadStatus(Integer.valueOf(0), id);
            	
            	long startTime = book.getStartTime();
            	Log.i("cancel download", "called performCancel & book name:"+book.getTitle()+""+book.getStartTime());
            	
            	// Registered just before the row delete; update removes the observer again when
            	// DOWNLOAD_ROW_DELETED arrives.
            	this.bookStore.addObserver(this);
            	this.bookStore.deleteDownload(id);
            	
            	// The epub transfer, the search database and the upload notice are handled only
            	// when no download rows remain for this ISBN after this book's row was deleted.
            	int count = this.bookStore.countDownloadsByIsbn(book.getIsbn());
            	if(count == 0) {
                	Log.i("", "called performCancel & book name:"+book.getTitle()+""+book.getStartTime());
                	this.downloadManager.remove(startTime);
                	this.sendBookNotification(book);
            		this.resetDownload(book);
            	}
            	
            	boolean isQueued = this.queuedBooks.contains(book);
        		if(isQueued) {
        			this.queuedBooks.remove(book);
        		}
            	
            } else {
            	this.cancelBookDownloads(book);

            	boolean isQueued = this.queuedBooks.contains(book);
        		if(isQueued) {
        			this.queuedBooks.remove(book);
        		}
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	// Runs even when a step above throws, so tasks are cancelled and the book folder is
        	// cleared on every path.
        	this.cancelTasks(id);
        }
	
    }
    
    private void cancelBookDownloads(Book book) {
    	String isbn = book.getIsbn();
		// Scans with a live size() because matching books are removed during the loop.
		for(int i=0; i<this.activeBooks.size(); i++) {
			Book b = this.activeBooks.get(i);
			if(b.getIsbn().equals(isbn)) {
				String id = b.getId();
				
				this.activeBooks.remove(b);
				this.booksById.remove(b.getId());
				b.setBookDetailStatus(0);
				// Steps back after a removal so the element that shifted into index i is checked:
				// for [X, Y] with the same ISBN, X is removed, i becomes -1, then 0, and Y is
				// checked next.
				i--;
				b.setDownloadStatus(4);
				b.setMode(0);
				
				this.setDownloadStatus(b, 4);
				this.bookStore.updateLibraryDownloadStatus(Integer.valueOf(0), id);
				long startTime = b.getStartTime();
				
				this.bookStore.addObserver(this);
				this.bookStore.deleteDownload(id);
				// A failure while removing the transfers is printed and the loop goes on to cancel
				// the book's tasks and the other matches.
				try{
				this.resetDownload(b);
				downloadManager.remove(startTime);
				this.sendBookNotification(b);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				this.cancelTasks(id);
			}
		}
    }
    
	/*sends cancelled book info to the upload receiver*/
    private void sendBookNotification(Book book)
    {
    	Bundle bundle = null;
    	if(AppProcessHelper.getInstance().uploadReceiver != null)
    	{   		
    		bundle = new Bundle();
			bundle.putParcelable("NotificationModel", new NotificationModel(book));
			AppProcessHelper.getInstance().uploadReceiver.send(128, bundle);
    	}    	
    }
    /**
     * Cancels and forgets this book's detail and sync tasks if any, then deletes every file in the
     * book folder except the book's png.
     */
    private void cancelTasks(String id) {
    	if(this.detailTasks.containsKey(id)) {
        	AsyncTask<Void, Void, Void> task = (AsyncTask<Void, Void, Void>) this.detailTasks.get(id);
        	if(task != null) {
        		task.cancel(true);
        		this.detailTasks.remove(id);
        	}
        }
    	if(this.syncTasks.containsKey(id)) {
    		AsyncTask<Void, Void, Void> task = (AsyncTask<Void, Void, Void>) this.syncTasks.get(id);
    		if(task != null) {
    			task.cancel(true);
    			this.syncTasks.remove(id);
    		}
    	}
        this.clearBookFiles(id, false);
    }
    
    private void resetDownload(Book book) {
		String id = book.getId();

		// The old readCount is read before it is zeroed: 2 removes the DownloadManager search-db
		// transfer by its updatedMs id, any other value deletes the database file on disk.
		int readCount = book.getReadCount();
		book.setReadCount(0);
		
		if(readCount == 2) {
			long dbDownloadId = book.getUpdatedMs();
	    	downloadManager.remove(dbDownloadId);
		} else {
			String fileName = this.storagePaths.getDatabasePath(book.getIsbn());
	    	File db = new File(fileName);
	    	db.delete();
		}
		bookStore.updateSearchDbStatus(Integer.valueOf(0), book.getId());
    }
    
    
    /**
     * Removes downloaded content for one book. Asset files are cleared only when no other book
     * shares the ISBN, and both DownloadManager ids are removed; after markUpdateComplete they are
     * 0.
     */
    public void deleteBookDownload(Book book) {
    	String id = book.getId();
    	String isbn = book.getIsbn();
    	long epubDownloadId = book.getStartTime();
    	long searchDownloadId = book.getUpdatedMs();
    	Boolean isFilePresent = this.bookStore.hasOtherBookWithIsbn(isbn, id);

    	if(!isFilePresent) {
    		this.clearAssetFiles(isbn);
    	}
    	
    	this.downloadManager.remove(epubDownloadId);
    	this.downloadManager.remove(searchDownloadId);
    	
    	book.setBookDetailStatus(0);    	
    	book.setDownloadStatus(0);
    	book.setMode(0);
    	bookStore.updateLibraryDownloadStatus(Integer.valueOf(0), id);
    	this.setDownloadStatus(book, 0);
    	
    	book.setReadCount(0);
		bookStore.updateSearchDbStatus(Integer.valueOf(0), id);
    	
    	if(!isFilePresent) {
    		this.deleteAssetFiles(isbn);
    	}
    	
    	this.libraryProxy.resetBookData(id);
    }
    
    /**
     * Throws if findBookById returns null, since getIsbn is called without a check; assets are
     * removed only when no other book has the ISBN.
     */
    public void deleteBookById(String id) {  				
    	Book book = this.libraryProxy.findBookById(id);

    	String isbn = book.getIsbn();
    	Boolean isFilePresent = this.bookStore.hasOtherBookWithIsbn(isbn, id);
    	
    	if(!isFilePresent) {
    		bookStore.deleteAssetsByIsbn(isbn);
    		this.deleteAssetFiles(isbn);
        	this.clearAssetFiles(isbn);
    	}    	
    }
    
    /**
     * With final_cancel true nothing is deleted; with false every direct entry except id plus png
     * extension is deleted. A non-empty subdirectory stays, as File.delete does not remove it.
     */
    public void clearBookFiles(String id, Boolean final_cancel) {
    	String pngFileName = id + Constants.pngExtension;
    	String path = this.storagePaths.getFolderPath(id);
    	File[] bookFiles = new File(path).listFiles();
    	
    	if(bookFiles == null) {
    		return;
    	}
    	
		for(int i=0; i< bookFiles.length; i++) {
			if(!(bookFiles[i].getName().equals(pngFileName)) && (final_cancel==false)) {
				bookFiles[i].delete();
			}
		}
    }
    
    /**
     * Deletes only the direct entries of the ISBN content folder; a missing folder makes listFiles
     * return null and the method returns.
     */
    public void clearAssetFiles(String isbn) {
    	String path = this.storagePaths.getSubPath(isbn);
    	File bookContentDirectory = new File(path);
    	File[] contentAssets = bookContentDirectory.listFiles();
    	
		if(contentAssets == null) {
			return;
		}
		
		for(int i=0; i<contentAssets.length; i++) {
			contentAssets[i].delete();
		}
    }
    
	/**
	 * Marks the book and every active book with the same ISBN as complete, persisting mode 1 and
	 * clearing updateRequiredType to -1. this.b is called with BOOK_UPDATED only for books whose
	 * type was not already -1.
	 */
	private void markUpdateComplete(Book book) {
		
		book.setMode(1);			
		bookStore.updateLibraryDownloadStatus(Integer.valueOf(1), book.getId());
		book.setDownloadStatus(1);
		// Runs before readCount is changed below, so a book still at readCount 2 keeps its
		// download row.
		this.updateDownloadState(book);
		
		// Zeroes the stored transfer ids so later removals no longer use the finished requests.
		book.setStartTime(0L);
		book.setUpdatedMs(0L);
    	
    	if(book.getUpdateRequiredType() != -1) {
    		this.b("BOOK_UPDATED", (Object) book.getId());
    	}
    	book.setUpdateRequiredType(-1);
    	
    	JSONObject obj = new JSONObject();
    	try {
			obj.put("updateRequiredOnType", -1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	bookStore.loadExtraParamsFromLibrary(book.getId(), "updateRequiredOnType", obj);
		
		this.setDownloadStatus(book, 1);
		
		String isbn = book.getIsbn();
		// When bookStore still reports a search-db download for the ISBN, readCount and search
		// status become 1 for this book and for each match in the loop.
		Boolean hasMore = this.bookStore.hasSearchDbDownload(isbn);
		if(hasMore) {
			book.setReadCount(1);
			bookStore.updateSearchDbStatus(Integer.valueOf(1), book.getId());
		}
		
		for(int i=0; i< this.activeBooks.size(); i++) {
			Book b = this.activeBooks.get(i);
			
			if(isbn.equals(b.getIsbn())) {
				b.setMode(1);
				bookStore.updateLibraryDownloadStatus(Integer.valueOf(1), b.getId());	
				if(hasMore) {
					b.setReadCount(1);
					bookStore.updateSearchDbStatus(Integer.valueOf(1), b.getId());
				}
				b.setDownloadStatus(1);
				if(b.getUpdateRequiredType() != -1) {
		    		this.b("BOOK_UPDATED", (Object) b.getId());
		    	}
		    	b.setUpdateRequiredType(-1);
		    	
				b.setStartTime(0L);
				b.setUpdatedMs(0L);
				
				JSONObject bookObj = new JSONObject();
            	try {
            		bookObj.put("updateRequiredOnType", -1);
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
            	bookStore.loadExtraParamsFromLibrary(b.getId(), "updateRequiredOnType", bookObj);
        		
				this.setDownloadStatus(b, 1);
			}
		}
    }
    
        /**
         * Deletes the download row only for status 1 with readCount other than 2; for example, a
         * finished epub whose search database is still enqueued keeps its row.
         */
        private void updateDownloadState(Book book) {
       	if((book.getDownloadStatus() == 1) && (book.getReadCount() != 2)) {
                bookStore.deleteDownload(book.getId());
                this.setDownloadStatus(book, 1);
            }    
    }
	    
    @Override
    public void update(Observable observable, Object data) {
		// Casts unconditionally, so any observable sending a non-DataEvent throws here; unknown
		// event types are ignored.
		DataEvent event = (DataEvent) data;
		if(event.type.equals("DOWNLOAD_ROW_DELETED") ) {
			this.bookStore.removeObserver(this);
		} else if(event.type.equals("DOWNLOADABLE_ASSETS_FETCHED") ) {
			// Fetched asset and recording lists are handed to the matching downloader as pending
			// work.
			ArrayList pendingDownloads = (ArrayList) event.data;
			this.assetDownloader.setPendingDownloads(pendingDownloads);
		} else if(event.type.equals("assetDownloadStatusChanged")) {
			this.eventDispatcher.a("assetDownloadStatusChanged", event.data);
		} else if(event.type.equals("assetDownloadProgressChanged")) {
			this.eventDispatcher.a("assetDownloadProgressChanged", event.data);
		} else if(event.type.equals("DOWNLOADABLE_RECORDINGS_FETCHED") ) {
			ArrayList pendingDownloads = (ArrayList) event.data;
			this.recordingDownloader.setPendingDownloads(pendingDownloads);
		}
    }
    
    public void queueAssetDownload(String bookId) {
    	this.assetDownloader.addDownload(bookId);
    }
    
    public void updateDownloadStatus(String bookId, String url) {
    	this.assetDownloader.updateDownloadStatus(bookId, url);
    }	
    
    public void startFetching() {
    	// Registers before loading so the DOWNLOADABLE_ASSETS_FETCHED event reaches update.
    	this.bookStore.addObserver(this);
    	this.bookStore.loadDownloadableAssets();
    }
    
    public void stopFetching() {
    	// Registers and loads recordings, which come back to update as
    	// DOWNLOADABLE_RECORDINGS_FETCHED.
    	this.bookStore.addObserver(this);
    	this.bookStore.loadDownloadableRecordings();
    }
    
    /**
     * Each wrapper below forwards one call; go by the callee, since resumeAssetDownload calls
     * cancelDownload, cancelAssetDownload calls deleteDownload, removeAsset calls pauseDownload
     * and deleteAssetFiles calls reportError.
     */
    public void resumeAssetDownload(String bookId) {
    	this.assetDownloader.cancelDownload(bookId);
    }
    
    public void cancelAssetDownload(String bookId) {
    	this.assetDownloader.deleteDownload(bookId);
    }
    
    public void removeAsset(String bookId) {
    	this.assetDownloader.pauseDownload(bookId);
    }
    
    public void cancelAllAssets() {
    	this.assetDownloader.init();
    }
    
    public void deleteAssetFiles(String isbn) {
    	this.assetDownloader.reportError(isbn);
    }
    
    public void queueRecordingDownload(String bookId) {
    	this.recordingDownloader.addDownload(bookId);
    }
    
    public void cancelRecordingDownload(String bookId) {
    	this.recordingDownloader.cancelDownload(bookId);
    }
    
    public void removeRecording(String bookId) {
    	this.recordingDownloader.deleteDownload(bookId);
    }
    
    public void unregisterObserver() {
    	this.bookStore.removeObserver(this);
    } 
    
    /**
     * Replaces any earlier receiver in AppProcessHelper. The Handler binds to the Looper of the
     * calling thread, so that thread must have one, and every callback below runs on it.
     */
    public void setupResultReceiver() {
    	final Handler handler = new Handler();
    	AppProcessHelper.getInstance().downloadReceiver = new ResultReceiver(handler) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				switch(resultCode)
				{
				case 121:
					NotificationModel notifyModel_2 = (NotificationModel) resultData.getParcelable("NotificationModel");
					onDownloadStatusChanged(notifyModel_2);
					break;
				case 122:
					NotificationModel notifyModel_3 = (NotificationModel) resultData.getParcelable("NotificationModel");
					onDownloadProgress(notifyModel_3);
					break;
				case 123:
					NotificationModel notifyModel_4 = (NotificationModel) resultData.getParcelable("NotificationModel");
					onDownloadFinished(notifyModel_4);
					break;
					
				case 124:
					processQueuedBooks();		
					break;
				case 125:
					NotificationModel notifyModel_6 = (NotificationModel) resultData.getParcelable("NotificationModel");
					boolean isBusy = resultData.getBoolean("busy_flag");
					// A code 125 bundle must carry a "DOWNLOAD_FAILED" string, because equals is
					// called on it without a null check.
					if(resultData.getString("DOWNLOAD_FAILED").equals("DOWNLOAD_FAILED"))
					{
						v("DOWNLOAD_FAILED");
					}
					// The flag is applied before the cancel decision in both busy handlers, so the
					// incoming value decides whether the cancel runs now or is queued.
					onBusyQueued(notifyModel_6, isBusy);
					break;
				case 127:
					NotificationModel notifyModel_7 = (NotificationModel) resultData.getParcelable("NotificationModel");
					boolean isBusy_2 = resultData.getBoolean("busy_flag");
					onBusyCancelled(notifyModel_7, isBusy_2);
					break;
				case 129:
					removeCompletedDownloads();
					break;
				default:
					break;
				}
				
			}
		};
    }
    
    /**
     * Copies the readCount sent with the notification, then lets updateDownloadState decide
     * whether the download row can be deleted.
     */
    private void onDownloadStatusChanged(NotificationModel notifyModel) {
		String id = notifyModel.getId();
		Book book = this.booksById.get(id);
		if(book != null) {
			book.setReadCount(notifyModel.getReadCount());
			this.updateDownloadState(book);
		} 
    }
    
    private void onDownloadProgress(NotificationModel notifyModel) {
		String id = notifyModel.getId();
		Book book = this.booksById.get(id); 
		int status = notifyModel.getDetailStatus();
		if(book != null) {
			book.setBookDetailStatus(status);
			
   			// Only values from 1 to 99 announce status 3; 0 and 100 store the value without a
   			// notice.
   			if((status > 0) && (status < 100)) {
   				this.setDownloadStatus(book, 3);
   			}
		}
    }
    
    /**
     * Completion marks this book and every active book with the same ISBN as complete through
     * markUpdateComplete.
     */
    private void onDownloadFinished(NotificationModel notifyModel) {
		String id = notifyModel.getId();
		Book book = this.booksById.get(id);
		if(book != null) {
				this.markUpdateComplete(book);
		} 
    }
    
   /**
    * Goes through cancelDownloadNotification, which logs and then takes the same cancel-or-queue
    * path as onBusyQueued.
    */
   private void onBusyCancelled(NotificationModel notifyModel, boolean isBusy) {
	   
		String id = notifyModel.getId();
		Book book = this.booksById.get(id); 
		this.busyFlag = isBusy;
		if(book != null) {
			this.cancelDownloadNotification(book);
		}
    }
    
    private void onBusyQueued(NotificationModel notifyModel, boolean isBusy) {
		String id = notifyModel.getId();
		Book book = this.booksById.get(id); 
		this.busyFlag = isBusy;
		if(book != null) {
			this.cancelOrQueueDownload(book);
		}
    }
 }
