/*
 * Keeps the in-memory list of a book's annotations in step with the local database and with server
 * syncs. openAnnotation registers this object as a store observer and starts a load. update then
 * handles the store's events in turn: annotations fetched, deleted ids, then download statuses. It
 * builds typed records through createAnnotation. Local edits go through addAnnotation,
 * updateAnnotation and deleteAnnotation, which write the store and the upload/download queue rows,
 * mirror the change into the list and raise change events. The fetching flag is set only inside
 * syncFromServer and deleteAnnotations. It switches every write path between server-origin values
 * (clean, nothing queued) and local-edit values (dirty, queued).
 */
package com.tordenex.reader.annotation.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.taldatra.http.HttpClient2;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.download.proxy.BookDownloadProxy;
import com.tordenex.main.AppState;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.main.user.Book.Chapter;
import com.tordenex.main.user.UserProxy;
import com.tordenex.reader.feeds.model.FeedsState;
import com.tordenex.reader.feeds.proxy.FeedsProxy;
import com.tordenex.tracking.StoragePaths;
import com.tordenex.upload.AnnotationUploader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.mvc.framework.core.interfaces.Lifecycle;
import org.mvc.framework.core.patterns.presenter.PresenterBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * initialize must have run before the other methods, because it sets the store, the user id, the
 * current book and its TOC entries that later calls read.
 */
public class AnnotationController extends PresenterBase implements Observer, Lifecycle {

	private OpenPageDatabase store;
	private OpenPageFacade proxyRegistry;
	private BookshelfPresenter libraryProxy;
	private BookDownloadProxy downloadProxy;
	private Activity activity;
	private FeedsProxy feedsProxy;
	private FeedsState feeds;
	/**
	 * Current book from the library proxy; its TOC entries, groups and version feed
	 * populateBookInfo, getBookName and uploadAnnotations.
	 */
	Book book;
	private String userId;
	
	private StoragePaths preferences;
	/**
	 * Ids deleted locally but still pending. The store's deleted-annotations event and
	 * deleteAnnotation fill it, and deleteAnnotations resets it after flushing.
	 */
	private ArrayList<String> deletedIds;
	private AnnotationRecord currentAnnotation;
	/**
	 * Records in creation order; findAnnotation scans it linearly by id, so lookups cost one pass
	 * per call.
	 */
	private ArrayList<AnnotationRecord> annotations;
	
	/**
	 * TOC entries that lookupSpineInfo searches to turn spine and chapter ids into titles.
	 */
	ArrayList<com.tordenex.main.user.Book> spines;
	ArrayList<String> annotationIds;

	private Boolean fetching;
	
	/**
	 * Only allocates the lists; store, proxies and book stay null until initialize runs.
	 */
	public AnnotationController(String name) {
		super(name);
		annotations = new ArrayList<AnnotationRecord>();
		annotationIds = new ArrayList<String>();
		fetching = false;
		deletedIds = new ArrayList<String> ();
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void initialize(String className) {
		super.initialize(className);
		store = OpenPageDatabase.getInstance();
		proxyRegistry = OpenPageFacade.getInstance();

		// Needs a registered user proxy with loaded user info; this id becomes the default owner
		// in addAnnotation.
		userId = ((UserProxy) proxyRegistry.getProxy("USER_PROXY")).getUserInfo().getId();

		libraryProxy = (BookshelfPresenter) proxyRegistry.getProxy("LIBRARY_PROXY");
		book = libraryProxy.getCurrentBook();
		spines = book.getTocEntries();
		preferences = StoragePaths.getInstance();
		
		downloadProxy = (BookDownloadProxy) proxyRegistry.getProxy("DOWNLOAD_PROXY");
		// loadFeedsProxy also assigns feeds itself and yields null when no feeds proxy is
		// registered.
		feeds = loadFeedsProxy();
	}

	public void openAnnotation(String bookId) {
		// The observer is added before the load so the store's result event reaches update.
		store.addObserver(this);
		store.loadAnnotations(bookId);
	}

	/**
	 * Each event is matched by name separately. After a successful fetch, deleted ids are
	 * requested first, then download statuses, and the arrival of the statuses removes the
	 * observer. On ANNOTATION_NO_DATA, ANNOTATIONS_FETCHED still fires with an empty string. That
	 * branch never asks for statuses, so the observer stays registered until unregisterObserver.
	 */
	public void update(Observable o, Object arg) {
		DataEvent e = (DataEvent) arg;
		if (e.name.equals("ANNOTATION_NO_DATA")) {
			store.loadDeletedAnnotations();
			notifyChange("ANNOTATIONS_FETCHED", "");
		}
		if (e.name.equals("ANNOTATION_DATA_FETCHED")) {
			JSONArray aryAnnotations = (JSONArray) e.value;
			// Records are built before the event fires, so listeners calling getAnnotations see
			// them.
			loadAnnotations(aryAnnotations);
			store.loadDeletedAnnotations();
			notifyChange("ANNOTATIONS_FETCHED", aryAnnotations.toString());

			store.loadDownloadStatuses(AppState.deviceId);
		}		
		if (e.name.equals("deletedAnnotationsFetched")) {
			deletedIds = (ArrayList<String>) e.value;
		}
		if (e.name.equals("DOWNLOAD_STATUS_FETCHED")) {
			store.removeObserver(this);
			ArrayList<JSONObject> statuses = (ArrayList<JSONObject>) e.value;
			applyDownloadStatuses(statuses);
		}		
	}

	/**
	 * Each status row names an owning annotation and a file. For a file annotation the status goes
	 * onto the matching AnnotationFile; any other type is cast to AudioTrack and takes the status
	 * itself. Rows whose owner is not in memory are skipped, and a row missing a key throws
	 * JSONException, is logged and skipped.
	 */
	private void applyDownloadStatuses(ArrayList<JSONObject> statuses) {
		for (int i = 0; i < statuses.size(); i++) {
			JSONObject status = statuses.get(i);
			try {
				String ownerId = (String) status.get("annotationId");
				String fileId = (String) status.get("fileId");
				int downloadStatus = status.getInt("status");
				AnnotationRecord owner = findAnnotation(ownerId);
				if (owner != null) {
					String type = owner.getType();
					fileId = (String) status.get("fileId");
					downloadStatus = status.getInt("status");
					if (type.equals("file")) {
						AnnotationFile file = ((FileAnnotation)owner).findFile(fileId);
						if (file != null) {
							file.setDownloadStatus(downloadStatus);
						}
					} else {
						((AudioTrack)owner).setDownloadStatus(downloadStatus);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fetches a desktop screenshot report for url off the UI thread and answers on it. It sends
	 * pagePeekerDataFetched with the decoded Bitmap, which BitmapFactory returns as null for
	 * non-image bytes, or pagePeekerError when the download threw.
	 */
	public void fetchPagePreview(final String url) {
		new AsyncTask<Void, Void, Void>()  {
			
			// Written in doInBackground and read in onPostExecute; AsyncTask runs these in that
			// order, so the field carries the result across threads.
			byte[] bytes = null;
			
			@Override
			protected Void doInBackground(Void... cons) {
				HttpClient2 client = new HttpClient2();
				String apiUrl = "";
				try {
					if (!url.startsWith("http://") && !url.startsWith("https://"))   apiUrl = "http://" + url;
					else							apiUrl = url;
					
					bytes =  client.download("https://www.googleapis.com/"
								+"pagespeedonline/v2/"
								+"runPagespeed?url="
								+ URLEncoder.encode(apiUrl, "UTF-8")
								+ "&rule=rule&screenshot=true&strategy=desktop");
				} catch (Exception e) {
					e.printStackTrace();
					bytes = null;
				}			
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				onPreviewLoaded(result);
				super.onPostExecute(result);
			}

			protected void onPreviewLoaded(Void result) {
				if (bytes != null) {
					Bitmap bmPreview = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					notifyChange("pagePeekerDataFetched", bmPreview);
				} else {
					notifyChange("pagePeekerError");
				}
			}
		}.execute();

	}


	/**
	 * Stamps owner (only when absent) and sets bookId from AppState.deviceId, saves the record and
	 * queues sync rows for voice and file types. It then builds the in-memory record with events
	 * raised. The same JSONObject is mutated at each step and finally parsed into the record.
	 */
	public void addAnnotation(JSONObject args) {
		try {
			if(!args.has("owner")) {
				args.put("owner", userId);
			}
			args.put("bookId", AppState.deviceId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		store.saveAnnotation(args);
		try {
			String type = args.getString("type");
			if (type.equals("voice")) {
				markForSync(args);
			}
			if (type.equals("file")) {
				addFileAnnotations(args.toString());
				// Server-sourced adds are marked clean with download status 0 and local adds dirty
				// with 3, the same pair that markForSync and addFileAnnotations use.
				if (fetching) {
					args.put("isDirty", false);
					args.put("downloadStatus", 0);
				} else {
					args.put("isDirty", true);
					args.put("downloadStatus", 3);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		createAnnotation(args, true);
	}

	/**
	 * Writes the voice annotation to both the upload and download queues. A local add clears
	 * downloadUrl and sets status 0 with dirty and download status 3. A synced one gets status 3,
	 * clean and download status 0.
	 */
	private void markForSync(JSONObject args) {
		try {
			if (fetching) {
				args.put("status", 3);
				args.put("isDirty", false);
				args.put("downloadStatus", 0);
			} else {
				args.put("downloadUrl", "");
				args.put("status", 0);
				args.put("isDirty", true);
				args.put("downloadStatus", 3);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		store.insertAnnotationUpload(args);
		store.insertAnnotationDownload(args);
	}

	/**
	 * Reparses the annotation from its string, so the per-file edits below do not touch the
	 * caller's args. It writes one upload row and one download row for each entry in files. Each
	 * row is re-keyed: the file's own id moves to fileId and id becomes the owning annotation id.
	 * A locally added file gets downloadUrl as fileId plus its extension, e.g. id f7 with name
	 * scan.pdf gives f7.pdf.
	 */
	private void addFileAnnotations(String files)
	{
		try {
			JSONObject ary = new JSONObject(files);
			String ownerId = ary.getString("id");
			String bookId = ary.getString("bookId");
			JSONArray filesArr = ary.getJSONArray("files");
			int i = 0;
			int size = filesArr.length();
			for(i=0; i < size; i++)
			{
				JSONObject file = filesArr.getJSONObject(i);
				String fileId = file.getString("id");
				file.put("fileId", fileId);
				file.put("id", ownerId);
				file.put("bookId", bookId);
				try {
					if (fetching) {
						file.put("status", 3);
						file.put("isDirty", false);
						file.put("downloadStatus", 0);
					} else {
						String fileName = file.getString("name");
						String newFile = fileId + fileExtension(fileName);
						file.put("downloadUrl", newFile);
						file.put("status", 0);
						file.put("isDirty", true);
						file.put("downloadStatus", 3);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				store.insertAnnotationUpload(file);
				store.insertAnnotationDownload(file);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns the text after the last dot with a leading dot, e.g. a.b.png gives .png. A name
	 * without a dot yields the whole name, so readme gives .readme.
	 */
	private String fileExtension(String fileName) {
        String[] components = (fileName).split("\\.");
        String ext = components[components.length -1];
	    if(ext != null)
		{
			return "." + ext; 
		}
		return "";
	}
	
	/**
	 * Applies an edited annotation to the store and then to the in-memory record. Inside a sync,
	 * isDirty and inSession are both false. Outside one, the change is dirty and inSession is
	 * null, which copyUpdatedDataToModel treats as leaving inSession as the JSON has it. Voice and
	 * file types refresh their queue rows first.
	 */
	public void updateAnnotation(String jsonAnnotation) {
		Boolean isDirty = false;
		Boolean inSession = false;
		try {
			JSONObject annotation = new JSONObject(jsonAnnotation);
			if (!fetching) {
				isDirty = true;
				inSession = null;
			}
			String type = "";
			if (annotation.has("type")) {
				type = annotation.getString("type");
			}
			if (type.equals("voice")) {
				updateVoiceAnnotation(annotation);
			}
			if (type.equals("file")) {
				updateFileAnnotations(annotation.toString());
				if (fetching) {
					annotation.put("downloadStatus", 0);
				} else {
					annotation.put("downloadStatus", 3);
				}
			}
			store.updateAnnotation(annotation, isDirty, inSession);
			copyUpdatedDataToModel(annotation, isDirty, inSession);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Compares the incoming files with the in-memory FileAnnotation, which must already exist
	 * since findFile is called on the lookup result. An unknown file id gets fresh upload and
	 * download rows as in addFileAnnotations. A known one carries its current download status into
	 * an update of its download row. Files left out of the list get no queue change here.
	 */
	private void updateFileAnnotations(String jsonAnnotation)
	{
		try {
			JSONObject ary = new JSONObject(jsonAnnotation);
			String id = ary.getString("id");
			String bookId = AppState.deviceId;
			FileAnnotation annotation = (FileAnnotation) findAnnotation(id);
			JSONArray files = ary.getJSONArray("files");
			int i = 0;
			int size = files.length();
			for(i=0; i < size; i++)
			{
				JSONObject file = files.getJSONObject(i);
				String fileId = file.getString("id");				
				file.put("fileId", fileId);
				file.put("id", id);
				file.put("bookId", bookId);
				AnnotationFile af = annotation.findFile(fileId);
				if (af == null)
				{
					if (fetching) {
						file.put("status", 3);
						file.put("isDirty", false);
						file.put("downloadStatus", 0);
					} else {
						String fileName = file.getString("name");
						String newFile = fileId + fileExtension(fileName);
						file.put("downloadUrl", newFile);
						file.put("status", 0);
						file.put("isDirty", true);
						file.put("downloadStatus", 3);
					}
					store.insertAnnotationUpload(file);
					store.insertAnnotationDownload(file);
				}
				else
				{
					if (fetching) {
						ary.put("downloadStatus", 0);
					} else {
						ary.put("downloadStatus", 3);
					}
					int downloadStatus = af.getDownloadStatus();
					file.put("downloadStatus", downloadStatus);
					store.updateAnnotationDownload(file);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Touches the queues only when audioId changed and returns early when it matches. The record
	 * must be in memory and be an AudioTrack. annotationData is the caller's object, so the
	 * download status put here also reaches store.updateAnnotation and the in-memory copy.
	 */
	private void updateVoiceAnnotation(JSONObject annotationData) {
		try {
			String id = annotationData.getString("id");
			String newAudioId = annotationData.getString("audioId");
			AudioTrack audio = (AudioTrack) findAnnotation(id);
			if (newAudioId.equals(audio.getAudioId())) {
				return;
			}
			if (fetching) {
				annotationData.put("downloadStatus", 0);
			} else {
				store.markUploadDirty(id);
				annotationData.put("downloadStatus", 3);
			}
			store.updateAnnotationDownload(annotationData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the record class from type and fills it from JSON. A hyperlink without linkedBookTitle
	 * gets it from the library, or an empty string when the book is not found. Each record is
	 * appended to both lists with no duplicate-id check. Events fire only when markDirty is true,
	 * so bulk loads from the store stay silent.
	 */
	private void createAnnotation(JSONObject annotation, Boolean markDirty) {
		String type = "";
		try {
			type = annotation.getString("type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (type.equals("note")) {
			currentAnnotation = new NoteAnnotation();
		}
		if (type.equals("weblink")) {
			currentAnnotation = new LinkItem();
		}
		if (type.equals("highlight")) {
			currentAnnotation = new HighlightAnnotation();
		}
		if (type.equals("hyperlink")) {
			currentAnnotation = new HyperlinkAnnotation();
			try {
				if (!annotation.has("linkedBookTitle")) {
					Book book = libraryProxy.findBookById(annotation.getString("linkedBookId"));
					annotation.put("linkedBookTitle", book != null ? book.getTitle() : "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (type.equals("voice")) {
			currentAnnotation = new AudioTrack();
		}
		if (type.equals("file")) {
			currentAnnotation = new FileAnnotation();
		}

		// fromJson must run before populateBookInfo, because the lookups read the chapter, topic
		// and owner ids it sets.
		currentAnnotation.fromJson(annotation);
		populateBookInfo(currentAnnotation);
		annotationIds.add(currentAnnotation.getId());
		annotations.add(currentAnnotation);

		if (markDirty) {
			notifyChange("annotationCreated", currentAnnotation.toJson().toString());
			notifyChange("UPDATE_FEEDS_ANNOTATION_LIST", currentAnnotation);
		}
	}
	
	/**
	 * Builds records silently, one per element, in array order; a null array adds nothing.
	 */
	private void loadAnnotations(JSONArray aryAnnotations) {
		if (aryAnnotations != null) {
			for (int i = 0; i < aryAnnotations.length(); i++) {
				JSONObject annotation = null;
				try {
					annotation = (JSONObject)aryAnnotations.get(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				createAnnotation(annotation, false);
			}
		}
	}

	/**
	 * Applies a server batch inside one store transaction with fetching set, so every write path
	 * takes its clean branch. Known ids are updated, keeping an AudioTrack's current download
	 * status. Unknown ids are added with download status 0. After commit, fetching is cleared and
	 * an upload starts for the device id and book version.
	 */
	public void syncFromServer(JSONArray aryAnnotations) {
		fetching = true;
		store.beginTransaction();
		for (Integer i = 0; i < aryAnnotations.length(); i++) {
			JSONObject annotation;
			try {
				annotation = aryAnnotations.getJSONObject(i);
				String id = annotation.getString("id");
				AnnotationRecord current = findAnnotation(id);
				// Set on the incoming object so the record copied into memory matches the server's
				// clean state.
				annotation.put("isDirty", false);
				annotation.put("inSession", false);
				if (current != null) {
					if (current.getType().equals("voice")) {
						int prevDownloadStatus = ((AudioTrack)current).getDownloadStatus();
						annotation.put("downloadStatus", prevDownloadStatus);						
					}
					updateAnnotation(annotation.toString());
				} else {
					annotation.put("downloadStatus", 0);
					addAnnotation(annotation);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		store.setTransactionSuccessful();
		store.endTransaction();
		fetching = false;
		uploadAnnotations();
	}

	private void uploadAnnotations() {
		// Requires an AnnotationUploader registered as UPLOAD_PROXY and book set by initialize.
		AnnotationUploader uploader = (AnnotationUploader) proxyRegistry.getProxy("UPLOAD_PROXY");
		uploader.beginUpload(AppState.deviceId, book.getVersion());		
	}

	/**
	 * Removes a server-sent list of ids in one transaction with fetching set, so deleteAnnotation
	 * drops in-memory entries without recording local tombstones. Ids that fail to read are
	 * skipped. flushDeletedIds then issues a store delete for each pending local id before the
	 * list is reset.
	 */
	public void deleteAnnotations(JSONArray aryAnnotations) {
		fetching = true;
		String id = "";
		store.beginTransaction();
		for (Integer i = 0; i < aryAnnotations.length(); i++) {
			try {
				id = aryAnnotations.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			deleteAnnotation(id);
		}
		flushDeletedIds();
		store.setTransactionSuccessful();
		store.endTransaction();
		fetching = false;
		deletedIds = new ArrayList<String>();
		notifyChange("DELETE_FEEDS_ANNOTATION");
	}

	/**
	 * Runs while fetching is still true, so every store delete gets true as its second argument.
	 */
	private void flushDeletedIds() {
		for (int i = 0; i < deletedIds.size(); i++) {
			String id = (String) deletedIds.get(i);
			store.deleteAnnotation(id, fetching);
		}
	}

	/**
	 * Returns the first record whose id equals id, or null; id must be non-null since equals is
	 * called on it.
	 */
	public AnnotationRecord findAnnotation(String id) {
		AnnotationRecord result = null;
		for (Integer i = 0; i < annotations.size(); i++) {
			AnnotationRecord ref = (AnnotationRecord) annotations.get(i);
			if (id.equals(ref.getId())) {
				result = ref;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the controller's own list, so callers see and affect live state.
	 */
	public ArrayList<AnnotationRecord> getAnnotations() {
		return annotations;
	}

	private FeedsState loadFeedsProxy()
	{
		FeedsState result = null;
		feedsProxy = (FeedsProxy) proxyRegistry.getProxy("FEEDS_PROXY");
		if(feedsProxy != null)
		{
			feeds = feedsProxy.getFeedsModel();
			result = feeds;
		}
		return result;
	}

	/**
	 * Resolves display names from ids: chapter and topic ids against the spines, and the owner id
	 * against the book's group owners. The spine title goes to setSyncToken, the chapter title to
	 * setNote and the owner name to setSessionId. Unmatched ids give null titles and an empty
	 * owner name.
	 */
	private void populateBookInfo(AnnotationRecord annotation) {
		String spineId = annotation.getChapterId();
		String chapterId = annotation.getTopicId();
		String groupId = annotation.getOwner();

		String[] spineInfo = lookupSpineInfo(spineId, chapterId);
		String spineName = spineInfo[0];
		String chapterName = spineInfo[1];
		annotation.setSyncToken(spineName);
		annotation.setNote(chapterName);

		String groupName = getBookName(groupId);
		annotation.setSessionId(groupName);
	}

	/**
	 * Searches the owners of every group for an entry whose id equals bookId and returns its name,
	 * or an empty string when none match. A group whose owners fail to parse is skipped.
	 */
	public String getBookName(String bookId) {
		JSONArray aryGroups = book.getGroupsJson();
		int size = aryGroups.length();
		for (int i = 0; i < size; i++) {
			Group group;
			try {
				group = (Group) aryGroups.get(i);
				JSONArray aryOwners = group.getOwners();
				int ownerSize = aryOwners.length();
				for (int j = 0; j < ownerSize; j++) {
					JSONObject o = aryOwners.getJSONObject(j);
					if (o.getString("id").equals(bookId)) {
						return o.getString("name");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Returns {spine title, chapter title}; either is null when not found. Only the first spine
	 * with a matching id is searched for the chapter.
	 */
	private String[] lookupSpineInfo(String spineId, String chapterId) {
		String spineName = null;
		String chapterName = null;
		int size = spines.size();
		for (int i = 0; i < size; i++) {
			if (spines.get(i).getId().equals(spineId)) {
				// found a matching spine
				spineName = spines.get(i).getTitle();
				ArrayList<Chapter> chapters = spines.get(i).getChapters();
				int topicSize = chapters.size();
				for (int j = 0; j < topicSize; j++) {
					if (chapterId.equals(chapters.get(j).getId())) {
						chapterName = chapters.get(j).getTitle();
						break;
					}
				}
				break;
			}
		}
		return new String[] {spineName, chapterName};
	}

	// merges updated data into the in-memory annotation model
	private void copyUpdatedDataToModel(JSONObject annotation, Boolean isDirty, Boolean inSession) {
		String id = "";
		try {
			id = annotation.getString("id");
			annotation.put("isDirty", isDirty);
			if (inSession != null) {
				annotation.put("inSession", inSession);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The record must be in memory. fromJson overwrites its fields, then
		// UPDATE_FEEDS_ANNOTATION_LIST and groupsUpdated fire with the same record.
		AnnotationRecord ref = findAnnotation(id);
		Log.d("reader", "copyUpdatedDataToModel:" + annotation.toString());
		ref.fromJson(annotation);
		notifyChange("UPDATE_FEEDS_ANNOTATION_LIST", ref);
		notifyChange("groupsUpdated", ref);	
	}
	

	/**
	 * A matching id has three outcomes. During a sync the record leaves memory, and voice or file
	 * types also lose their recording and queue rows. A local delete of a record not in session
	 * keeps it as a tombstone: flagged deleted, added to deletedIds, still in annotations. A local
	 * delete of an in-session record is removed as in the sync case. found ends false only for the
	 * tombstone, so every other case, unknown ids included, drops id from deletedIds. The store
	 * delete always runs.
	 */
	public void deleteAnnotation(String id) {
		AnnotationRecord current;
		Boolean found = true;
		for (Integer i = 0; i < annotations.size(); i++) {
			current = (AnnotationRecord) annotations.get(i);
			String key = current.getId();
			
			if (id.equals(key)) {
				if (fetching) {
					annotationIds.remove(key);
				}
				else {
					if (current.isInSession() == false) {
						found = false;
						deletedIds.add(key);
						current.setDeleted(true);
						annotationIds.remove(key);
						String type = current.getType();
						if (type.equals("voice") || type.equals("file")) {
							downloadProxy.removeRecording(key);
						}
					}
				}
				if (found) {
					if (current != null) {
						String type = current.getType();
						if (type.equals("voice") || type.equals("file")) {
							deleteAnnotationOnServer(key);
						}
						annotations.remove(current);
						annotationIds.remove(key);						
					}
				} 
				break;
			}
		}
		if (found) {
			deletedIds.remove(id);
		}
		store.deleteAnnotation(id, fetching);
	}
	
	/**
	 * Removes the local recording and both queue rows for id.
	 */
	private void deleteAnnotationOnServer(String id) {
		JSONObject props = new JSONObject();
		try {
			props.put("id", id);
			props.put("bookId", AppState.deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		downloadProxy.removeRecording(id);
		store.deleteAnnotationUploads(id);
		store.deleteAnnotationDownloads(id);
	}

	/**
	 * Returns JSON for records whose isDirty is true, in list order. Resource flags can strip a
	 * highlight's cssClass and selectedText. setActivity must have been called, because the flags
	 * come from activity's resources.
	 */
	public JSONArray getVisibleAnnotations() {
		Boolean showHighlightColor = activity.getResources().getBoolean(R.bool.showHighlightColor);
		Boolean highlightsInFeeds = activity.getResources().getBoolean(R.bool.highlights_in_feeds);
		JSONArray result = new JSONArray();
		for (Integer i = 0; i < annotations.size(); i++) {
			AnnotationRecord current = (AnnotationRecord) annotations.get(i);
			if (current.isDirty()) {
				if (current.getType().equals("highlight")) {
					JSONObject annotation = current.toJson();
					if (showHighlightColor == false && annotation.has("cssClass") == true) {
						annotation.remove("cssClass");
					}
					if (highlightsInFeeds == false && annotation.has("selectedText") == true) {
						annotation.remove("selectedText");
					}	
					result.put(annotation);			
				} else {
					result.put(current.toJson());					
				}
			}
		}
		return result;
	}

	/**
	 * Wraps the ids in a new JSONArray, so later list changes are not reflected in it.
	 */
	public JSONArray getDeletedIds() {
		return new JSONArray(deletedIds);
	}
	
	public JSONArray getAnnotationIds() {
		return new JSONArray(annotationIds);
	}
	
	/**
	 * Needed after an ANNOTATION_NO_DATA load, since only the download-status branch of update
	 * removes the observer.
	 */
	public void unregisterObserver() {
		store.removeObserver(this);
	}
}
