/*
 * Keeps the reading app's local state in one SQLCipher database, opened with a key chosen at
 * construction: the signed-in user, memberships, the book library and a second OP1Library table,
 * annotations with their texts, bookmarks, enrichments, download and upload bookkeeping, and
 * queued analytics. createInstance2 builds the single shared instance that getInstance returns,
 * and most methods then work through the one database handle it opened. Most load methods run
 * their query in a ContextTask's doInBackground, turn the rows into JSON in onPostExecute and pass
 * the result to observers as a DataEvent through notifyListeners, so callers register with
 * addObserver before loading. Most writes run directly on the caller's thread. Many per-book and
 * per-annotation fields live as JSON text in extraParams columns; saveBook, saveAnnotation and the
 * update helpers write them, and applyBookExtras and applyAnnotationExtras read them back.
 */
package com.tordenex.main;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.taldatra.event.DataEvent;
import com.taldatra.d.Config;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.tracking.Analytics;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.DownloadKeys;
import com.tordenex.tracking.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SQLCipher's SQLiteOpenHelper so that onCreate and onUpgrade shape the schema, and
 * implements StringPairListener so that onPairResult can store a book's groups string.
 */
public class OpenPageDatabase extends SQLiteOpenHelper
		 implements StringPairListener {

	/**
	 * Shared instance, set once by createInstance2; getInstance returns null until that has run.
	 */
	private static OpenPageDatabase instance;
	/**
	 * Handle opened in the constructor with databaseKey. Every public read and write goes through
	 * it, while the upgrade steps use the db they are handed.
	 */
	private SQLiteDatabase database;
	/**
	 * Observable that carries DataEvents to the registered observers; it is created at the end of
	 * the constructor, after the open attempts.
	 */
	private ChangeNotifier notifier;

	/**
	 * Passphrase passed to every open: the Android id from AppUtils for this context when
	 * Config.encryptionEnabled is set, otherwise an empty string.
	 */
	private String databaseKey;
	private Context context;
	/**
	 * Set in onCreate and onUpgrade by casting context to Activity, only to reach the application
	 * object that Analytics events need.
	 */
	private Activity activity;
	
	/**
	 * Working list for loadAnnotations. It is filled with the fetched rows, then walked by
	 * loadNextAnnotation while loadAnnotationTexts adds text fields to its objects, and it is
	 * finally sent out whole.
	 */
	private JSONArray annotations;

	String text = "";
	/**
	 * Map from ISBN to comma-joined bookIds, recorded by backfillIsbn during the version 12
	 * upgrade.
	 */
	HashMap<String,String> isbnBookIds = null;

	/**
	 * Schema version handed to SQLiteOpenHelper; raising it makes onUpgrade run each numbered step
	 * between the stored version and this one.
	 */
	private static final int DATABASE_VERSION = 13;

	/**
	 * Opens nothing: context, database, notifier and databaseKey stay null, so an instance built
	 * this way has no database handle and no notifier to work with.
	 */
	public OpenPageDatabase() {
		super(null,null,null,-1);
	}

	public OpenPageDatabase(Context context,String databasePath) {
		super(context,databasePath,null,DATABASE_VERSION);
		this.context = context;
		// AppUtils must have its instance before getAndroidId is asked for the key below.
		AppUtils.ensureInstance();
		if(Config.encryptionEnabled) {
			databaseKey = AppUtils.getInstance().getAndroidId(context);
		} else {
			databaseKey = "";
		}

		// getWritableDatabase runs onCreate or onUpgrade when the file is new or older than
		// DATABASE_VERSION; the readable call after it supplies the handle that is kept in
		// database.
		try {
			database = getWritableDatabase(databaseKey);
			database = getReadableDatabase(databaseKey);
		} catch(Exception e) {
			e.printStackTrace();
			// Fallback: the file is opened directly through openEncryptedDatabase, whose hook
			// migrates the cipher format, and then the helper is asked again so that onCreate or
			// onUpgrade still get their chance.
			try {
				database = openEncryptedDatabase(databasePath,databaseKey);
				database = getWritableDatabase(databaseKey);
				database = getReadableDatabase(databaseKey);
			} catch(Exception ex) {
				// Reached only when both opens fail, and database may still be null afterwards.
				Analytics.trackEvent((OpenPageApplication)context.getApplicationContext(), "Database", "Database Decryption Failed");
			}
		}
		// Created whether or not an open succeeded, since both kinds of open failure are caught
		// above.
		notifier = new ChangeNotifier();
	}
	
	private SQLiteDatabase openEncryptedDatabase(String fileName, String password) {
	    return SQLiteDatabase.openOrCreateDatabase(fileName, password, null, new SQLiteDatabaseHook() {

	        @Override
	        public void preKey(SQLiteDatabase database) {
	        }

	        @Override
	        public void postKey(SQLiteDatabase database) {
	            database.rawExecSQL("PRAGMA cipher_migrate;"); 
	        }
	    });
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// UserInfo holds the signed-in user. loadUserInfo reads its columns by position, from
		// userId at 0 to accessToken at 5, so new columns must go at the end.
		String createTable = "create table UserInfo( userId VARCHAR primary key , userName NVARCHAR, organization VARCHAR , loggedIn BOOLEAN , extraParams VARCHAR , accessToken VARCHAR );";
		db.execSQL(createTable);
		
		// Library positions 0 to 18 are read by index in loadBookshelf, loadBookDetail and
		// getLibraryDownloadStatus (extraParams at 14, downloadStatus at 15,
		// searchDBDownloadStatus at 17), so reordering the columns breaks those readers.
		createTable = "create table Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , expiry VARCHAR, publisher NVARCHAR , description NVARCHAR , url VARCHAR , packageDocumentPath VARCHAR, downloadURL VARCHAR , encryptionKey VARCHAR , lastReadLocation VARCHAR , groups VARCHAR , extraParams VARCHAR ,downloadStatus INTEGER,opcr_url VARCHAR,searchDBDownloadStatus INTEGER,copyright NVARCHAR );";
		db.execSQL(createTable);
		
		// A row can be removed outright or only flagged through deleted, and inSession decides
		// which happens; see deleteAnnotation.
		createTable = "create table Annotations( id VARCHAR primary key , type VARCHAR, groups VARCHAR, startRange INTEGER , endRange INTEGER , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , dirty BOOLEAN, extraParams VARCHAR, deleted BOOLEAN, inSession BOOLEAN, lastModifiedTime VARCHAR );";
		db.execSQL(createTable);
		
		// Holds one row per text piece of an annotation, keyed by annotationId plus a type of
		// text, label or url. loadAnnotationTexts reads type at position 1 and text at position 3.
		createTable = "create table AnnotationsText( id INTEGER primary key autoincrement, type VARCHAR, annotationId VARCHAR , text NVARCHAR );";
		db.execSQL(createTable);
		
		// Enrichments has no primary key; its rows are found by isbn and removed in bulk by isbn.
		createTable = "create table Enrichments( id VARCHAR, type VARCHAR, widgetId VARCHAR , title VARCHAR , url VARCHAR , thumb VARCHAR , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , widgetType VARCHAR , data_url VARCHAR , fileSize INTEGER , downloadable BOOLEAN ,level INTEGER ,launchFile VARCHAR , downloadUrl VARCHAR , extraParams VARCHAR , isbn VARCHAR , startRange INTEGER );";
		db.execSQL(createTable);
		
		// Keeps one JSON array per book in parameters. saveBookmark updates by bookId and inserts
		// only when no row matched.
		createTable = "create table Bookmarks( bookId VARCHAR, parameters NVARCHAR , dirty BOOLEAN );";
		db.execSQL(createTable);
		
		// One row per book, with a separate id for each download kind. insertDownload starts them
		// all at 0, and updateDownloadId sets one of them by column name.
		createTable = "create table Download( bookId VARCHAR primary key , downloadId INTEGER, bookDetailDownloadId INTEGER , saveSyncDownloadId INTEGER , searchDownloadId INTEGER , isbn VARCHAR );";
		db.execSQL(createTable);
		
		// Tracks enrichment downloads by isbn and assetId; loadDownloadableAssets reads these
		// columns by position in this order.
		createTable = "create table AssetDownload(bookId VARCHAR , downloadId INTEGER, assetId VARCHAR , type VARCHAR , title VARCHAR , status INTEGER , size INTEGER , downloadURL VARCHAR ,widgetId VARCHAR , isbn VARCHAR );";
		db.execSQL(createTable);
		
		// AnnotationUpload and AnnotationDownload track annotation files by annotationId plus
		// fileId, and their status and isDirty values drive loadDirtyUploads and
		// loadDownloadableRecordings.
		createTable = "create table IF NOT EXISTS AnnotationUpload(bookId VARCHAR , annotationId VARCHAR , status INTEGER , isDirty BOOLEAN , url VARCHAR , fileId VARCHAR , extraParams VARCHAR);";
		db.execSQL(createTable);
		
		createTable = "create table IF NOT EXISTS AnnotationDownload(bookId VARCHAR , annotationId VARCHAR , downloadId INTEGER , status INTEGER , downloadURL VARCHAR ,fileId VARCHAR , extraParams VARCHAR);";
		db.execSQL(createTable);
		
		// Queues analytics records. keyId is the id the loaders report and deleteAnalytics
		// removes, and the loaders filter by the type quiz or analytics.
		createTable = "create table AnalyticsData(keyId INTEGER PRIMARY KEY autoincrement ,data VARCHAR , type VARCHAR);";
		db.execSQL(createTable);
		
		createTable = "CREATE TABLE IF NOT EXISTS Membership(type VARCHAR primary key, userId VARCHAR , name VARCHAR , expiry VARCHAR , status VARCHAR , drmMobileEnabled BOOLEAN, maxBooksAllowed INTEGER);";
		db.execSQL(createTable);
		
		// Holds books saved by saveOp1Book: subscriptions are kept in extraParams at position 5,
		// and the book type is at position 6.
		createTable = "create table OP1Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , extraParams VARCHAR ,type NVARCHAR );";
		db.execSQL(createTable);
		
		// The creation event is sent only when context is an Activity; any other context makes the
		// cast throw, and the catch keeps table creation from failing.
		try {
			
			activity = (Activity)context;
			Analytics.trackEvent((OpenPageApplication)(activity.getApplication()), "Database", "Database Creation");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies each numbered step from oldVersion+1 up to newVersion. Going from 10 to 13 runs
	 * upgradeToV11, upgradeToV12 and upgradeToV13. Going from 5 to 13 also runs upgradeToV6 first,
	 * while versions 7 to 10 fall to default and only log the upgrade event.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int i = oldVersion+1; i <= newVersion; i++) {
			try {
				switch (i) {
				case 6:
					upgradeToV6(db);
					break;
				case 11:
					upgradeToV11(db);
					break;
				case 12:
					upgradeToV12(db);
					break;
				case 13:
					upgradeToV13(db);
					break;
				default:
					break;
				}
				
				activity = (Activity)context;
				Analytics.trackEvent((OpenPageApplication)(activity.getApplication()), "Database", "Database Upgrade");
				
			} catch (Exception e) {
				try {
					activity = (Activity)context;
					Analytics.trackEvent((OpenPageApplication)(activity.getApplication()), "Database", "Database Upgrade Failed");
				} catch (Exception e2) {
					e.printStackTrace();
				}
				// A failing step ends the loop, so no step after it is applied.
				break;
			}			
		}
	}

	private void upgradeToV6(SQLiteDatabase db) {
		Log.d("reader", "onUpgrade::6");
		String sql = "ALTER TABLE Library ADD copyright VARCHAR ;";
		db.execSQL(sql);
	}
	
	/**
	 * Version 11 creates Membership when it is missing, then fills default keys into each book's
	 * extraParams through migrateExtraParams.
	 */
	private void upgradeToV11(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS Membership(type VARCHAR primary key, userId VARCHAR , name VARCHAR , expiry VARCHAR , status VARCHAR , drmMobileEnabled BOOLEAN, maxBooksAllowed INTEGER);";
		db.execSQL(sql);
		
		migrateExtraParams(db);
	}
	
	/**
	 * Version 13 empties Enrichments before adding startRange, so enrichments must be saved again
	 * through saveEnrichments. A failing delete is only logged, and the column is still added.
	 */
	private void upgradeToV13(SQLiteDatabase db) {
		try {
			db.delete("Enrichments", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String sql = "ALTER TABLE Enrichments ADD startRange INTEGER ;";
		db.execSQL(sql);

	}
	
	/**
	 * Creates the shared instance on the first call only; later calls change nothing. loadLibs
	 * loads SQLCipher's native code before any open, and StoragePaths is initialized if its base
	 * path is not yet set.
	 */
	public static void createInstance2(Context context) {
		if (instance == null) {
			try {
				SQLiteDatabase.loadLibs(context);
				StoragePaths paths = StoragePaths.getInstance();
				if(paths.getBasePath() == null) {
					paths.initialize(context);
				}
				String databasePath = paths.getBasePath()+File.separator+"OpenPageDatabase.db";
			
				instance = new OpenPageDatabase(context, databasePath);
				Log.d("NO Exception", "in DataManger.java->createInstance()......");
			} catch (Exception e) {
				Log.d("exception", "in DataManger.java->createInstance()......"+e.toString());
				instance = new OpenPageDatabase(context,"OpenPageDatabase.db");
			}
		}
	}

	/**
	 * Returns null until createInstance2 has run.
	 */
	public static OpenPageDatabase getInstance() {
		return instance;
	}
	
	//start transaction
	public void beginTransaction() {
		database.beginTransaction();
	}
	
	//end transaction
	public void endTransaction() {
		database.endTransaction();
	}
	
	//set transaction successful
	public void setTransactionSuccessful() {
		// Callers keep the order beginTransaction, writes, setTransactionSuccessful,
		// endTransaction. endTransaction without the success mark rolls the writes back, and
		// saveBookshelf and saveEnrichments follow this order.
		database.setTransactionSuccessful();
	}
	
	/**
	 * Reads the first UserInfo row and sends LOGIN_DATA_FETCHED with name, userId, loggedIn,
	 * organization, role, email, imageUrl, accessToken and userReference, plus altServiceURL and
	 * rapplesModelType when they are stored. An empty table sends LOGIN_NO_DATA.
	 */
	public void loadUserInfo() {
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected Void doInBackground(Void... params) {
				// Each ContextTask in this class opens its cursor in doInBackground, then reads
				// and closes it in onPostExecute.
				cursor = database.rawQuery("select * from UserInfo", null);
				return null;
			}

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if(cursor!=null && cursor.getCount()!=0) {
						Boolean loggedIn = Boolean.valueOf(false);
						cursor.moveToFirst();
						String userId = cursor.getString(0);
						String userName = cursor.getString(1);
						String organization = cursor.getString(2);
						if(organization==null) {
							organization = "";
						}
						// loggedIn is stored as a number, and any value above zero counts as
						// signed in.
						loggedIn = cursor.getInt(3) > 0;
						String extraParamsString = cursor.getString(4);
						JSONObject extraParams = new JSONObject(extraParamsString);
						JSONObject userInfo = new JSONObject();
						// role is read with getString, so extras without it throw and no event is
						// sent. onLoginResponse and updateUserInfo always write role, possibly as
						// an empty string.
						String role = extraParams.getString("role");
						
						String email = "";
						if(extraParams.has("email")) {
							email = extraParams.getString("email");
						}
						
						String userReference = "";
						if(extraParams.has("userReference")) {
							userReference = extraParams.getString("userReference");
						}
						
						String imageUrl = "";
						if(extraParams.has("imageUrl")) {
							imageUrl = extraParams.getString("imageUrl");
						}
						if(extraParams.has("altServiceURL")) {
							userInfo.put("altServiceURL", extraParams.getString("altServiceURL"));
						}
						if(extraParams.has("rapplesModelType")) {
							userInfo.put("rapplesModelType", extraParams.getInt("rapplesModelType"));
						}
						
						String accessToken = cursor.getString(5);		
						userInfo.put("name", userName);
						userInfo.put("userId", userId);
						userInfo.put("loggedIn", loggedIn);
						userInfo.put("organization", organization);
						userInfo.put("role", role);
						userInfo.put("email", email);
						userInfo.put("imageUrl", imageUrl);
						userInfo.put("accessToken", accessToken);
						userInfo.put("userReference", userReference);
						DataEvent dEvent = new DataEvent("LOGIN_DATA_FETCHED", userInfo);						
						notifyListeners(dEvent);
					} else {
						DataEvent dEvent = new DataEvent("LOGIN_NO_DATA", null);
						notifyListeners(dEvent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(cursor!=null) {
						cursor.close();
					}
				}
				super.onPostExecute(result);
			}
		}.setContext(context).execute();
	}
	
	/**
	 * Sets loggedIn on every UserInfo row, since no where clause is given. LOGIN_STATE_FETCHED
	 * with the status is sent only when notify is true.
	 */
	public void setUserLoggedInStatus(Boolean status,boolean notify) {
		Log.d("Logout", "setUserLoggedInStatus");
		ContentValues values = new ContentValues();
		values.put("loggedIn", status);
		database.update("UserInfo", values, null, null);
		if(notify) {
			DataEvent dEvent = new DataEvent("LOGIN_STATE_FETCHED", status);
			notifyListeners(dEvent);
		}
		Log.d("Logout", "setUserLoggedInStatus ends");
	}
	
	/**
	 * Builds one JSON object per Library row. With onLogin false it sends BOOKSHELF_DATA_FETCHED
	 * at once; with onLogin true it passes the list to loadOp1Library, which appends the
	 * OP1Library books and sends the combined list. An empty Library sends BOOKSHELF_NO_DATA
	 * either way, without reading OP1Library.
	 */
	public void loadBookshelf(final Boolean onLogin){
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected Void doInBackground(Void... params) {
				cursor = database.rawQuery("select * from Library",null);
				return null;
			}

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if(cursor!=null && cursor.getCount()!=0) {
						ArrayList<JSONObject> bookshelfData = new ArrayList<JSONObject>();
						cursor.moveToFirst();
						do{
							JSONObject book = new JSONObject();
							book.put("id", cursor.getString(0));
							book.put("title", cursor.getString(1));
							book.put("cover", cursor.getString(2));
							book.put("isbn", cursor.getString(3));
							book.put("author", cursor.getString(4));
							book.put("expiry", cursor.getString(5));
							
							String extraParamsStr = cursor.getString(14);
							// extraParams must be JSON text; if it fails to parse, the loop ends
							// in the catch and this load sends no event.
							JSONObject extraParams = new JSONObject(extraParamsStr);
							
							// applyBookExtras copies only the keys present in extraParams, so rows
							// saved before a key existed simply lack it in the output.
							applyBookExtras(book, extraParams);
							book.put("publisher", cursor.getString(6));
							book.put("description", cursor.getString(7));
							book.put("src_url", cursor.getString(8));
							book.put("package_doc_path", cursor.getString(9));
							book.put("download_url", cursor.getString(10));
							book.put("encryptionKey", cursor.getString(11));
							book.put("lastReadLocation", cursor.getString(12));
							book.put("groups", cursor.getString(13));
							book.put("downloadStatus", cursor.getInt(15));
							book.put("opcr_url", cursor.getString(16));
							book.put("searchDBDownloadStatus", cursor.getString(17));
							String copyright = "";
							if(!cursor.isNull(cursor.getColumnIndex("copyright"))) {
								copyright = cursor.getString(cursor.getColumnIndex("copyright"));
							}
							book.put("copyright",copyright);
							bookshelfData.add(book);
						}while(cursor.moveToNext());
						if(!onLogin) {
							DataEvent dEvent = new DataEvent("BOOKSHELF_DATA_FETCHED", bookshelfData);
							notifyListeners(dEvent);	
						} else {
							loadOp1Library(bookshelfData);
						}
					} else {
						//cursor is empty...
						DataEvent dEvent = new DataEvent("BOOKSHELF_NO_DATA", null);
						notifyListeners(dEvent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(cursor!=null) {
						cursor.close();
					}
				}
				super.onPostExecute(result);
			}
		}.setContext(context).execute();
	}
	
	/**
	 * Appends OP1Library rows to the list passed in by loadBookshelf, each with id, title, cover,
	 * isbn, author, type and any stored subscriptions. BOOKSHELF_DATA_FETCHED is sent from the
	 * finally block, so it goes out even when the table is empty or a row fails to parse, carrying
	 * whatever was added.
	 */
	public void loadOp1Library(final ArrayList<JSONObject> bookshelfData) {
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;
			
			@Override
			protected Void doInBackground(Void... params) {
				cursor = database.rawQuery("select * from OP1Library", null);
				return null;
			}

			@Override
			protected void onPreExecute() {
				cursor = null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				try {
					if(cursor!=null && cursor.getCount()!=0){
						cursor.moveToFirst();
						do{
							JSONObject book = new JSONObject();
							book.put("id",cursor.getString(0));
							book.put("title", cursor.getString(1));
							book.put("cover", cursor.getString(2));
							book.put("isbn", cursor.getString(3));
							book.put("author", cursor.getString(4));
							book.put("type", cursor.getString(6));
							
							String extraParamsStr = cursor.getString(5);
							JSONObject extraParams = new JSONObject(extraParamsStr);
							if(extraParams.has("subscriptions")) {
								book.put("subscriptions",extraParams.getJSONArray("subscriptions"));
							}
							bookshelfData.add(book);
						}while(cursor.moveToNext());
					}
				} catch(Exception e) {
					e.printStackTrace();
				} finally{
					DataEvent dEvent = new DataEvent("BOOKSHELF_DATA_FETCHED", bookshelfData);
					notifyListeners(dEvent);
					if(cursor!=null) {
						cursor.close();
					}
				}
				super.onPostExecute(result);
			}
		}.setContext(context).execute();
	}

	/**
	 * Loads the book's annotations that are not marked deleted and builds their JSON. It stores
	 * them in annotations and starts loadNextAnnotation at 0, which fills in the texts one
	 * annotation at a time before ANNOTATION_DATA_FETCHED goes out. No rows sends
	 * ANNOTATION_NO_DATA.
	 */
	public void loadAnnotations(final String bId){
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected Void doInBackground(Void... params) {
				Integer mDeleteValue = 0;
				// deleted is bound as the text 0, which matches rows whose flag is false. Rows
				// only flagged by deleteAnnotation are left out here and are reported through
				// loadDeletedAnnotations.
				cursor = database.rawQuery("SELECT Annotations.id, Annotations.type, Annotations.groups, Annotations.startRange, Annotations.endRange, Annotations.chapterId, Annotations.topicId, Annotations.spineId, Annotations.bookId, Annotations.dirty, Annotations.extraParams, Annotations.deleted, Annotations.inSession, Annotations.lastModifiedTime FROM Annotations WHERE Annotations.bookId  = ? AND deleted= ? ", new String[]{bId, String.valueOf(mDeleteValue)});
				return null;
			}

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if(cursor!=null && cursor.getCount()!=0){
						JSONArray response = new JSONArray();
						cursor.moveToFirst();
						do{
							JSONObject annotation = new JSONObject();
							annotation.put("id", cursor.getString(0));
							String annotationType = cursor.getString(1);
							annotation.put("type", annotationType);		
							// groups is parsed as a JSON array, so the column has to hold array
							// text.
							annotation.put("groups",new JSONArray(cursor.getString(2)));
							annotation.put("startRange", cursor.getInt(3));
							annotation.put("endRange", cursor.getInt(4));						
							annotation.put("chapterId", cursor.getString(5));
							annotation.put("topicId", cursor.getString(6));
							annotation.put("spineId", cursor.getString(7));
							annotation.put("bookId", cursor.getString(8));
							Boolean dirty = cursor.getInt(9) >0;
							annotation.put("isDirty", dirty);
							String extraParamsStr = cursor.getString(10);
							JSONObject extraParams = new JSONObject(extraParamsStr);
							
							if(extraParams.has("userId")) {
								annotation.put("userId", extraParams.getString("userId"));
							}
							
							if(extraParams.has("rangyId")) {
								annotation.put("rangyId", extraParams.getInt("rangyId"));
							}
							
							// owner is required here; saveAnnotation always writes it, possibly as
							// an empty string.
							annotation.put("owner", extraParams.getString("owner"));
							
							// applyAnnotationExtras takes the type from its second argument, so
							// the type is put into the extras first; it then copies the stored
							// type-specific fields onto the outgoing annotation.
							if(annotationType.equals("hyperlink") || annotationType.equals("voice") || annotationType.equals("file") || annotationType.equals("highlight")) {
								extraParams.put("type", annotationType);
								applyAnnotationExtras(annotation, extraParams);
							} 
													
							Boolean deleted = cursor.getInt(11) >0;
							Boolean inSession = cursor.getInt(12) >0;
							annotation.put("deleted", deleted);
							annotation.put("inSession", inSession);		
							annotation.put("lastModifiedTime", cursor.getString(13));		
							response.put(annotation);
						}while(cursor.moveToNext());						
						annotations = response;
						Integer index = 0;
						loadNextAnnotation(index);
					}
					else {
						//cursor is empty...
						DataEvent dEvent = new DataEvent("ANNOTATION_NO_DATA", null);
						notifyListeners(dEvent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(cursor!=null) {
						cursor.close();
					}
				}
				super.onPostExecute(result);
			}
		}.setContext(context).execute();		
	}

	/**
	 * Walks annotations starting at index. Highlight entries have no texts and are skipped
	 * directly; any other entry goes through loadAnnotationTexts, which calls back here with
	 * index+1. Example with [highlight, note, weblink]: 0 skips to 1, 1 loads the note text and
	 * returns with 2, 2 loads label and url and returns with 3, and since 3 is greater than 2,
	 * ANNOTATION_DATA_FETCHED is sent with all three.
	 */
	public void loadNextAnnotation(Integer index) throws JSONException {
		if(index > (annotations.length()-1)) {
			DataEvent dEvent = new DataEvent("ANNOTATION_DATA_FETCHED", annotations);
			notifyListeners(dEvent);
			return;
		}
		
		JSONObject annotation = annotations.getJSONObject(index);
		if(!annotation.getString("type").equals("highlight")) {
			loadAnnotationTexts(annotation, index);
		} else {
			loadNextAnnotation(index+1);
		}	
	}

	/**
	 * Fetches the AnnotationsText rows of one annotation, writes them onto the shared object
	 * through applyAnnotationField, and then continues the walk with nextIndex whether or not any
	 * rows were found.
	 */
	public void loadAnnotationTexts(final JSONObject annotation,Integer index) {
		final Integer nextIndex = index + 1;
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected Void doInBackground(Void... params) {
				String annotationId = "";
				try {
					annotationId = annotation.getString("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				cursor = database.rawQuery("select * from AnnotationsText where annotationId = ?", new String[]{annotationId});
				return null;
			}

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if(cursor!=null && cursor.getCount()!=0){
						cursor.moveToFirst();
						do{
							String type = cursor.getString(1);
							String text = cursor.getString(3);

							// Rows are applied in table order, so when a type repeats, the later
							// row's text is the one left on the object.
							applyAnnotationField(annotation, type, text);
						}while(cursor.moveToNext());

						loadNextAnnotation(nextIndex);
					}
					else {
						loadNextAnnotation(nextIndex);
						//cursor is empty...
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(cursor!=null) {
						cursor.close();
					}
				}
				super.onPostExecute(result);
			}
		}.setContext(context).execute();
	}
	
	/**
	 * With addToDeletedList true the row is deleted outright; with false it is deleted only while
	 * inSession is 1. When nothing was deleted, the row is marked deleted instead, so that
	 * loadDeletedAnnotations can report it. Example: id a1 with inSession 0 and addToDeletedList
	 * false deletes nothing and sets deleted on a1.
	 */
	public void deleteAnnotation(String id, Boolean addToDeletedList) {

		String whereClause = null;
		String[] whereArgs = null;
		Integer mInSessionValue = 1;
		if(addToDeletedList) {
			whereClause = "id= ?";
			whereArgs = new String[]{id};
		} else {
			whereClause = "inSession = ? AND id= ?";
			whereArgs = new String[]{String.valueOf(mInSessionValue), id};
		}
		int result = database.delete("Annotations", whereClause, whereArgs);
		// The texts go only when the annotation row itself was removed; a flagged annotation keeps
		// its texts.
		if(result > 0) {
			deleteAnnotationTexts(id);		
		} else {
			ContentValues annotationsValues = new ContentValues();
			annotationsValues.put("deleted",true);
			database.update("Annotations", annotationsValues, "id=?", new String[]{id});
		}
	}
	
	private void deleteAnnotationTexts(String id) {
		String whereClause = "annotationId= ?";
		database.delete("AnnotationsText", whereClause, new String[]{id});
	}
	
	/**
	 * Sends deletedAnnotationsFetched with the ids of all flagged annotations; when there are
	 * none, the list is empty rather than absent.
	 */
	public void loadDeletedAnnotations() {
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected Void doInBackground(Void... params) {
				cursor = database.rawQuery("select id from Annotations where deleted = '1'", null);
				return null;
			}

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					ArrayList<String> ids = new ArrayList<String>();

					if(cursor!=null && cursor.getCount()!=0) {
						cursor.moveToFirst();
						do{
							ids.add(cursor.getString(0));	
						} while(cursor.moveToNext());
					}

					DataEvent dEvent = new DataEvent("deletedAnnotationsFetched",ids);
					notifyListeners(dEvent);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(cursor!=null) {
						cursor.close();
					}
				}
				super.onPostExecute(result);
			}
		}.setContext(context).execute();
	}
	
	/**
	 * Maps one AnnotationsText row onto the annotation by the annotation's type. A note takes any
	 * row as noteText, a weblink takes label and url, and hyperlink, voice and file take only
	 * label. Any other type, highlight included, gets nothing.
	 */
	private void applyAnnotationField(JSONObject annotation, String type, String value) throws JSONException {
		String annotationType = annotation.getString("type");

		if(annotationType.equals("note")) {
			annotation.put("noteText", value);
		} else if(annotationType.equals("weblink")) {
			if(type.equals("label")) {
				annotation.put("label", value);
			} else if(type.equals("url")) {
				annotation.put("url", value);
			}
		} else if(annotationType.equals("hyperlink")|| annotationType.equals("voice") || annotationType.equals("file")) {
			if(type.equals("label")) {
				annotation.put("label", value);
			} 
		}
	}

	/**
	 * Reads one Library row and sends BOOKDETAIL_DATA_FETCHED with the book object, or
	 * BOOKDETAIL_NO_DATA when count is 0; count decides between them, not the number of rows
	 * found. Unlike loadBookshelf, this does not copy the encryptionKey column.
	 */
	public void loadBookDetail(final String bid,final int count){
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected Void doInBackground(Void... params) {
				cursor = database.rawQuery("select * from Library where bookId = ?", new String[]{bid});
				return null;
			}

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if(cursor!=null) {
						cursor.moveToFirst();
						if(count==0) {
							DataEvent dEvent = new DataEvent("BOOKDETAIL_NO_DATA", null);
							notifyListeners(dEvent);
						} else {
							ArrayList<JSONObject> bookDetailData = new ArrayList<JSONObject>();
							cursor.moveToFirst();
							JSONObject book = new JSONObject();
							book.put("id", cursor.getString(0));
							book.put("title", cursor.getString(1));
							book.put("cover", cursor.getString(2));
							book.put("isbn", cursor.getString(3));
							book.put("author", cursor.getString(4));
							book.put("expiry", cursor.getString(5));
							book.put("publisher", cursor.getString(6));
							book.put("description", cursor.getString(7));
							book.put("src_url", cursor.getString(8));
							book.put("package_doc_path", cursor.getString(9));
							book.put("download_url", cursor.getString(10));
							book.put("lastReadLocation", cursor.getString(12));
							book.put("groups", cursor.getString(13));
							String extraParamsStr = cursor.getString(14);
							JSONObject extraParams = new JSONObject(extraParamsStr);
							
							applyBookExtras(book, extraParams);
							book.put("downloadStatus", cursor.getInt(15));
							book.put("opcr_url", cursor.getString(16));
							book.put("searchDBDownloadStatus", cursor.getString(17));
							String copyright = "";
							if(!cursor.isNull(cursor.getColumnIndex("copyright"))) {
								copyright = cursor.getString(cursor.getColumnIndex("copyright"));
							}
							book.put("copyright", copyright);
							bookDetailData.add(book);
							DataEvent dEvent = new DataEvent("BOOKDETAIL_DATA_FETCHED", book);
							notifyListeners(dEvent);
						}
					} 
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(cursor!=null) {
						cursor.close();
					}
				}
				super.onPostExecute(result);
			}
		}.setContext(context).execute();
	}
	
	/**
	 * Copies each known optional key from a book's extraParams onto the book JSON when it is
	 * present. The typed getters throw on a value they cannot convert, and the catch then skips
	 * every key after that one. pagesKey comes from Constants.
	 */
	private void applyBookExtras(JSONObject book, JSONObject extraParams) {
		try {
			if(extraParams.has("tpSubscriptionId")) {
				book.put("tpSubscriptionId", extraParams.getString("tpSubscriptionId"));
			}
			if(extraParams.has("totalGroups")) {
				book.put("totalGroups", extraParams.getString("totalGroups"));
			}
			if(extraParams.has("subscriptions")) {
				book.put("subscriptions",extraParams.getJSONArray("subscriptions"));
			}
			if(extraParams.has("bookStatus")) {
				book.put("bookStatus",extraParams.getString("bookStatus"));
			}
			if(extraParams.has("version")) {
				book.put("version",extraParams.getString("version"));
			}
			if(extraParams.has("updateRequiredOnType")){
				book.put("updateRequiredOnType",extraParams.getInt("updateRequiredOnType"));
			}
			if(extraParams.has("revokeMessage")) {
				book.put("revokeMessage",extraParams.getString("revokeMessage"));
			} 
			if(extraParams.has("lastSyncTime")) {
				book.put("lastSyncTime",extraParams.getString("lastSyncTime"));
			}
			if(extraParams.has("bookReadStatus")) {
				book.put("bookReadStatus",extraParams.getInt("bookReadStatus"));
			}
			if(extraParams.has("isBookDetailPopulated")) {
				book.put("isBookDetailPopulated",extraParams.getInt("isBookDetailPopulated"));
			}
			if(extraParams.has("isSaveSyncPopulated")) {
				book.put("isSaveSyncPopulated",extraParams.getInt("isSaveSyncPopulated"));
			}
			if(extraParams.has(Constants.pagesKey)) {
				book.put(Constants.pagesKey,extraParams.getInt(Constants.pagesKey));
			}
			if(extraParams.has("glossaryDefined")) {
				book.put("glossaryDefined",extraParams.getBoolean("glossaryDefined"));
			}
			if(extraParams.has("settings")) {
				// A book whose settings were never saved holds "" here (fillDefaultBookFields), which
				// is left out rather than stopping the keys below.
				book.put("settings",extraParams.optJSONObject("settings"));
			}
			if(extraParams.has("pendingInvites")) {
				book.put("pendingInvites",extraParams.getInt("pendingInvites"));
			}
			if(extraParams.has("isSearchDBEncrypted")) {
				book.put("isSearchDBEncrypted",extraParams.getBoolean("isSearchDBEncrypted"));
			}
			if(extraParams.has("eventMetadata")) {
				book.put("eventMetadata",extraParams.getJSONObject("eventMetadata"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
	
	
	/**
	 * Registers an observer that receives every DataEvent sent through notifyListeners.
	 */
	public void addObserver(Observer o) {
		notifier.addObserver(o);
	}
	
	public synchronized void removeObserver(Observer o) {
		notifier.deleteObserver(o);
	}
		
	/**
	 * Observable notifies only after setChanged, so the flag is raised before each send and
	 * lowered after it. The method is synchronized, so sends on this instance never overlap, and
	 * an exception thrown while notifying is caught and logged.
	 */
	public synchronized void notifyListeners(DataEvent event) {
		try {
			notifier.setChanged();
			notifier.notifyObservers(event);
			notifier.clearChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Widens setChanged and clearChanged to public. Observable declares them protected, and the
	 * outer class is not a subclass that could call them otherwise.
	 */
	class ChangeNotifier extends Observable {

		@Override
		public void setChanged() {
			super.setChanged();
		}

		@Override
		public void clearChanged() {
			super.clearChanged();
		}			
	}
	
	/**
	 * Saves a server bookshelf in one transaction. With onLogin, books typed eReader 1.0 get the
	 * given subscriptions and go to OP1Library; all other books are inserted into Library. A
	 * failing book is skipped and the rest still commit. BOOKSHELF_DATA_FETCHED then carries the
	 * book objects in input order, and books equal to null gives an empty list.
	 */
	public void saveBookshelf(JSONArray books,Boolean onLogin,JSONArray subscriptions) {
		ArrayList<JSONObject> bookshelfData = new ArrayList<JSONObject>();
		this.beginTransaction();
		if(books!=null) {
			for(int i=0;i<books.length();i++) {
				try {
					JSONObject book = books.getJSONObject(i);
					if(onLogin && book.optString("type").equals("eReader 1.0") ) {
						book.put("subscriptions", subscriptions);
						saveOp1Book(book);
						bookshelfData.add(book);
					} else {
						saveBook(book,"insert",null);
						bookshelfData.add(book);
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		this.setTransactionSuccessful();
		this.endTransaction();			
		DataEvent dEvent = new DataEvent("BOOKSHELF_DATA_FETCHED", bookshelfData);
		notifyListeners(dEvent);
	}
	
	/**
	 * Writes one book into Library. Type update rewrites the existing row by bookId, type insert
	 * adds a new row, and any other type writes nothing. When libBook is given, it supplies
	 * eventMetadata if the JSON lacks it, and a fallback tpSubscriptionId.
	 */
	public void saveBook(JSONObject book,String type,Book libBook){

		JSONObject extraParams = new JSONObject();
		String tpSubscriptionId = null;
		
		if(libBook!=null) {
			tpSubscriptionId = libBook.getFirstSubscriptionStatus();
			try {
				if(!book.has("eventMetadata")) { 
					extraParams.put("eventMetadata",libBook.getEventMetadata());
				} else {
					extraParams.put("eventMetadata",book.optJSONObject("eventMetadata"));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		try {
			extraParams.put("totalGroups", readStringField("totalGroups", book));
			extraParams.put("bookStatus", readStringField("bookStatus", book));
			extraParams.put("version", readStringField("version", book));
			// subscriptions is required: without it getJSONArray throws and the whole save is
			// abandoned in the catch.
			JSONArray subscriptionArray = book.getJSONArray("subscriptions");
			extraParams.put("subscriptions",subscriptionArray);
			String revokeMessage = readStringField("revokeMessage", book);
			extraParams.put("revokeMessage",revokeMessage);
			extraParams.put("updateRequiredOnType",readIntField("updateRequiredOnType", book));
			extraParams.put(Constants.pagesKey, readIntField(Constants.pagesKey, book));
			extraParams.put("pendingInvites",readIntField("pendingInvites", book));
			extraParams.put("isSearchDBEncrypted",readBooleanField("isSearchDBEncrypted",book));
			// The first subscription that has a tpSubscriptionId wins over libBook's. Example:
			// subscriptions [{}, {tpSubscriptionId: t2}] store t2 even if libBook reports t1.
			String subscriptionTpId = findTpSubscriptionId(subscriptionArray);
			if(subscriptionTpId!=null) {
				extraParams.put("tpSubscriptionId",subscriptionTpId);
			} else if(tpSubscriptionId!=null) {
				extraParams.put("tpSubscriptionId",tpSubscriptionId);
			}
			ContentValues libraryValues = new ContentValues();
			String id = readStringField("id", book);
			libraryValues.put("bookId", id);
			libraryValues.put("bookTitle", readStringField("title", book));
			libraryValues.put("cover", readStringField("cover", book));
			libraryValues.put("isbn",readStringField("isbn", book));
			libraryValues.put("author", readStringField("author", book));
			libraryValues.put("expiry",readStringField("expiry", book));
			libraryValues.put("publisher", readStringField("publisher", book));
			libraryValues.put("description",readStringField("description", book));
			libraryValues.put("url",readStringField("src_url",book));
			libraryValues.put("packageDocumentPath", readStringField("package_doc_path", book));
			libraryValues.put("downloadURL", readStringField("download_url", book));
			libraryValues.put("encryptionKey",readStringField("encryptionKey",book));
			libraryValues.put("lastReadLocation", readStringField("lastReadLocation", book));
			// On update, this extraParams replaces the stored one whole, so it holds only the keys
			// built above; groups, downloadStatus and searchDBDownloadStatus keep their stored
			// values.
			libraryValues.put("extraParams", extraParams.toString());
			libraryValues.put("opcr_url", readStringField("opcr_url", book));
			libraryValues.put("copyright", readStringField("copyright",book));

			if (type.equals("update")) {
				database.update("Library", libraryValues, "bookId=?", new String[]{id});
			} else if (type.equals("insert")) {
				// The three status flags join extraParams only on insert, so extraParams is
				// serialized again below; the earlier put was taken before these flags were added.
				extraParams.put("bookReadStatus", 0);
				extraParams.put("isBookDetailPopulated", 0);
				extraParams.put("isSaveSyncPopulated", 0);
				libraryValues.put("downloadStatus", 0);
				libraryValues.put("searchDBDownloadStatus", 0);
				libraryValues.put("groups",readStringField("groups", book));
				libraryValues.put("extraParams", extraParams.toString());
				database.insert("Library", null, libraryValues);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the tpSubscriptionId of the first subscription that carries one, or null. An entry
	 * that is not an object is logged and skipped.
	 */
	private String findTpSubscriptionId(JSONArray subscriptions) {
		for(int i=0;i<subscriptions.length();i++) {
			try {
				JSONObject subscription = subscriptions.getJSONObject(i);
				if(subscription.has("tpSubscriptionId")) {
					return subscription.getString("tpSubscriptionId");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Inserts one OP1Library row with only the listed fields. The book must carry subscriptions,
	 * which saveBookshelf adds before calling.
	 */
	public void saveOp1Book(JSONObject book){
		JSONObject extraParams = new JSONObject();
		ContentValues libraryValues = new ContentValues();
		try {
			extraParams.put("subscriptions",book.getJSONArray("subscriptions"));
			libraryValues.put("bookId", readStringField("id", book));
			libraryValues.put("bookTitle", readStringField("title", book));
			libraryValues.put("cover", readStringField("cover", book));
			libraryValues.put("isbn",readStringField("isbn", book));
			libraryValues.put("author", readStringField("author", book));
			libraryValues.put("extraParams", extraParams.toString());
			libraryValues.put("type", readStringField("type", book));
			database.insert("OP1Library", null, libraryValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void clearOp1Library() {
		try {
			database.delete("OP1Library", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts a Membership row, or for type update rewrites the row whose type matches.
	 * maxBooksAllowed comes from the key in Constants.maxBorrowsKey and is -1 when missing;
	 * drmMobileEnabled is false when missing.
	 */
	public void saveMembership(JSONObject membership,String type) {
		try {
			ContentValues values = new ContentValues();
			String membershipType = readStringField("type", membership); 
			values.put("type",membershipType) ;
			values.put("name",readStringField("name", membership));
			values.put("userId", readStringField("userId", membership));
			values.put("expiry",readStringField("expiry", membership));
			values.put("status", readStringField("status", membership));
			values.put("drmMobileEnabled", readBooleanField("drmMobileEnabled",membership));
			values.put("maxBooksAllowed", readIntField(Constants.maxBorrowsKey, membership));
			if(type.equals("insert")) {
				database.insert("Membership", null, values);
			} else if(type.equals("update")) {
				database.update("Membership", values, "type=?", new String[]{membershipType});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sends MEMBERSHIP_INFO_FETCHED with the user's memberships as a JSON array string, each entry
	 * keyed with drmMobileKey and maxBorrowsKey from Constants. Nothing is sent when the user has
	 * no memberships.
	 */
	public void loadMemberships(final String userId){
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected Void doInBackground(Void... params) {
				cursor = database.rawQuery("select * from Membership where userId = ?", new String[]{userId});
				return null;
			}

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if(cursor!=null && cursor.getCount()!=0) {
						JSONArray membershipList = new JSONArray();
						cursor.moveToFirst();
						do{
							JSONObject membership = new JSONObject();
							membership.put("type", cursor.getString(0));
							membership.put("userId", cursor.getString(1));
							membership.put("name", cursor.getString(2));
							membership.put("expiry", cursor.getString(3));
							membership.put("status", cursor.getString(4));
							membership.put(Constants.drmMobileKey, cursor.getInt(5)>0);
							membership.put(Constants.maxBorrowsKey, cursor.getInt(6));
							membershipList.put(membership);
						}while(cursor.moveToNext());
						DataEvent dEvent = new DataEvent("MEMBERSHIP_INFO_FETCHED", membershipList.toString());
						notifyListeners(dEvent);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}finally {
					if(cursor!=null) {
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}
		}.setContext(context).execute();
	}
	
	public void deleteMembership(String type) {
		try {
			String where = "type = ?";
			database.delete("Membership", where, new String[]{type});
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes a book's bookmarks, annotations and annotation uploads. keepBook false also removes
	 * its Library and Download rows, while true keeps the book on the shelf.
	 */
	public void deleteBook(String bookId, Boolean keepBook) {
		try{
			String where = "bookId = ?";
			String[] whereArgs = new String[]{bookId};

			if (!keepBook) {
				database.delete("Library", where, whereArgs);
				database.delete("Download", where, whereArgs);
			}

			database.delete("Bookmarks", where, whereArgs);
			database.delete("Annotations", where, whereArgs);
			database.delete("AnnotationUpload", where, whereArgs);

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes every AssetDownload, Enrichments and Download row for the isbn and logs how many
	 * enrichments went. No exception is caught here, so a failing delete reaches the caller.
	 */
	public void deleteAssetsByIsbn(String isbn) {
		String where = "isbn = ?";
		String[] whereArgs = new String[]{isbn};
		database.delete("AssetDownload", where, whereArgs);
		int assetsdeleted = database.delete("Enrichments", where, whereArgs);
		Log.d("reader", isbn+"success"+assetsdeleted);
		database.delete("Download", where, whereArgs);
	}
	
	/**
	 * Returns the field as a string, or an empty string when it is missing or JSON null; getString
	 * converts present values of other types.
	 */
	private String readStringField(String field,JSONObject data) throws JSONException {
		if(data.has(field) && !data.isNull(field)) {
			return data.getString(field);
		} else {
			return "";
		}
	}
	
	/**
	 * Returns the field as an int, or -1 when it is missing; a value that cannot be read as a
	 * number throws to the caller.
	 */
	private int readIntField(String field,JSONObject data) throws JSONException {
		if(data.has(field)) {
			return data.getInt(field);
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Returns the field as a boolean, or false when it is missing.
	 */
	private boolean readBooleanField(String field,JSONObject data) throws JSONException {
		if(data.has(field)) {
			return data.getBoolean(field);
		} else {
			return false;
		}
	}
	
	/**
	 * Sends one BOOKMARKS_FETCHED event with bookmarksData and isDirty for each stored row of the
	 * book; parameters must hold JSON array text.
	 */
	public void loadBookmarks(final String bId){
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected Void doInBackground(Void... params) {
				cursor = database.rawQuery("select * from Bookmarks where bookId = ?", new String[]{bId});
				return null;
			}

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if(cursor!=null && cursor.getCount()!=0){
						cursor.moveToFirst();
						do{
							JSONObject bookmarksData = new JSONObject();
							String parameters = cursor.getString(1);
							JSONArray bookmarksArray = new JSONArray(parameters);
							bookmarksData.put("bookmarksData", bookmarksArray);
							Boolean dirty = cursor.getInt(2) >0;
							bookmarksData.put("isDirty", dirty);
							DataEvent dEvent = new DataEvent("BOOKMARKS_FETCHED", bookmarksData);
							notifyListeners(dEvent);
						}while(cursor.moveToNext());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(cursor!=null) {
						cursor.close();
					}
					DataEvent dEvent = new DataEvent("BOOKMARKS_FETCHED", new JSONObject());
					notifyListeners(dEvent);
					super.onPostExecute(result);
				}
			}
		}.setContext(context).execute();
		
	}
	
	/**
	 * Upserts the book's bookmarks: it updates by bookId, and only when no row was updated does it
	 * insert, adding the bookId.
	 */
	public void saveBookmark(String params,String bookId,Boolean isDirty) {
		ContentValues updateValues = new ContentValues();
		updateValues.put("parameters", params);
		updateValues.put("dirty", isDirty);
	    int result =  database.update("Bookmarks", updateValues, "bookId=?", new String[]  {bookId});
	    if(result < 1) {
	    	updateValues.put("bookId", bookId);
	    	database.insert("Bookmarks", null, updateValues);
	    }
	}
	
	/**
	 * Copies src_url, package_doc_path, download_url, opcr_url and the groups array into the
	 * book's Library row. groups is stored as JSON text, or as an empty string when absent. It
	 * clears lastReadLocation and then starts updateBookGlossary. BOOKDETAIL_DATA_FETCHED with
	 * bData goes out from finally, even when the update throws.
	 */
	public void updateBookDetails(JSONObject bData,String bookId) {
		try{
			if(bData.has("lastReadLocation")){
				bData.getJSONObject("lastReadLocation").toString();
			}

			String groups = "";
			if(bData.has("groups")){
				groups = bData.getJSONArray("groups").toString();
			}

			ContentValues values = new ContentValues();
			values.put("url", readStringField("src_url", bData));
			values.put("packageDocumentPath", readStringField("package_doc_path", bData));
			values.put("downloadURL", readStringField("download_url", bData));
			values.put("lastReadLocation","");
			values.put("groups",groups);		
			values.put("opcr_url", readStringField("opcr_url", bData));
			database.update("Library", values, "bookId=?", new String[]  {bookId});
			updateBookGlossary(bookId, bData);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DataEvent dEvent = new DataEvent("BOOKDETAIL_DATA_FETCHED", bData);
			notifyListeners(dEvent);
		}
	}
	
	/**
	 * Inserts an annotation and its texts. The common extras userId, rangyId (-1 when missing) and
	 * owner are always stored. Hyperlink and highlight add their fields through
	 * applyAnnotationExtras, voice adds its audio fields, and file adds its files array. The row
	 * starts out not deleted.
	 */
	public void saveAnnotation(JSONObject annotation) {
		try {
			String type = readStringField("type", annotation);
			JSONObject extraParams = new JSONObject();
			extraParams.put("userId", readStringField("userId", annotation));
			extraParams.put("rangyId", readIntField("rangyId", annotation));
			extraParams.put("owner", readStringField("owner", annotation));
			
			if(type.equals("hyperlink") || type.equals("highlight")) {
				applyAnnotationExtras(extraParams, annotation);
			} else if(type.equals("voice")) {
				extraParams.put("length", readIntField("length", annotation));
				extraParams.put("size", readIntField("size", annotation));
				extraParams.put("audioId", readStringField("audioId", annotation));
				extraParams.put("downloadUrl", readStringField("downloadUrl", annotation));
			} else if(type.equals("file")) {
				JSONArray files = new JSONArray();
				extraParams.put("files", annotation.has("files") ? annotation.getJSONArray("files") : files);
			}
			
			String extraParamsStr = extraParams.toString();
			
			ContentValues values = new ContentValues();
			values.put("id", readStringField("id", annotation));
			values.put("type", readStringField("type", annotation));
			// groups is stored as text; loadAnnotations later parses it back as a JSON array.
			values.put("groups", readStringField("groups", annotation));
			values.put("startRange", readIntField("startRange", annotation));
			values.put("endRange",readIntField("endRange", annotation));
			values.put("chapterId",readStringField("chapterId", annotation));
			values.put("topicId",readStringField("topicId", annotation));
			values.put("spineId",readStringField("spineId", annotation));
			values.put("bookId",readStringField("bookId", annotation));
			values.put("dirty",readBooleanField("isDirty", annotation));
			values.put("extraParams",extraParamsStr);
			values.put("deleted",false);
			values.put("lastModifiedTime",readStringField("lastModifiedTime", annotation));
			values.put("inSession",readBooleanField("inSession", annotation));
			database.insert("Annotations", null, values);			
			saveAnnotationTexts(annotation);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies type-specific fields from annotation into result, chosen by the type of annotation.
	 * It serves both directions: saveAnnotation and updateAnnotationExtraParams pass the extras as
	 * result, while loadAnnotations passes the outgoing annotation as result and the stored
	 * extras, tagged with type, as the source. For hyperlink the linked book id, the titles and
	 * the spine id are required and throw when missing; linkedTopicId is optional.
	 */
	private void applyAnnotationExtras(JSONObject result, JSONObject annotation) throws JSONException {
		String type = annotation.getString("type");
		
		if(type.equals("hyperlink")) {
			result.put("linkedBookId", annotation.get("linkedBookId"));
			result.put("linkedBookTitle", annotation.get("linkedBookTitle"));
			result.put("linkedChapterTitle", annotation.get("linkedChapterTitle"));
			result.put("chapterId", readStringField("chapterId", annotation));
			result.put("linkedSpineId", annotation.get("linkedSpineId"));
			
			if(annotation.has("linkedTopicId")) {
				result.put("linkedTopicId", annotation.get("linkedTopicId"));
			} 
		} else if(type.equals("voice")) {
			result.put("length", readIntField("length", annotation));
			result.put("size", readIntField("size", annotation));
			result.put("audioId", readStringField("audioId", annotation));
			result.put("downloadUrl", readStringField("downloadUrl", annotation));
		} else if(type.equals("highlight")) {
			if(annotation.has("cssClass")) {
				result.put("cssClass", readStringField("cssClass", annotation));
			}
			
			// an existing selectedText is never overwritten
			if(annotation.has("selectedText") && !result.has("selectedText")) {
				result.put("selectedText", readStringField("selectedText", annotation));
			}
		} else if(type.equals("file")) {
			JSONArray files = new JSONArray();
			result.put("files", annotation.has("files") ? annotation.getJSONArray("files") : files);
		}
	}
	
	/**
	 * 
	 * @param annotation
	 * @param markDirty value for the dirty flag, left unchanged when null
	 * @param fromSessionSave value for the inSession flag, left unchanged when null
	 * @throws JSONException
	 */
	public void updateAnnotation(JSONObject annotation,Boolean markDirty, Boolean fromSessionSave) throws JSONException {
		// Updates only what changes during editing: texts through updateAnnotationText,
		// type-specific extras through refreshAnnotationExtras, and here groups, lastModifiedTime
		// and, when given, dirty and inSession. groups and lastModifiedTime are required; if
		// either is missing, the exception skips the Annotations row update.
		ContentValues values = new ContentValues();
		String mAnnotationId = annotation.getString("id");
		String annotationType = annotation.getString("type");
		// The extras refresh below writes dirty from isDirty, so it carries the given flag.
		if (markDirty != null) {
			annotation.put("isDirty", markDirty);
		}

		if(annotationType.equals("note")) {
			// updateAnnotationText changes only existing AnnotationsText rows, so a text piece
			// with no stored row is not created here.
			updateAnnotationText(annotation.getString("noteText"),"text",mAnnotationId);
		} else if(annotationType.equals("weblink")) {
			updateAnnotationText(annotation.getString("label"),"label",mAnnotationId);
			updateAnnotationText(annotation.getString("url"),"url",mAnnotationId);
		} else if(annotationType.equals("hyperlink")) {					
			updateAnnotationText(annotation.getString("label"),"label",mAnnotationId);
			refreshAnnotationExtras(annotation);
		} else if(annotationType.equals("voice")) {
			updateAnnotationText(annotation.getString("label"),"label",mAnnotationId);
			refreshAnnotationExtras(annotation);
		} else if(annotationType.equals("file")) {
			updateAnnotationText(annotation.getString("label"),"label",mAnnotationId);
			refreshAnnotationExtras(annotation);
		} else if(annotationType.equals("highlight")) {
			refreshAnnotationExtras(annotation);
		}

		if(fromSessionSave!=null) {
			values.put("inSession", fromSessionSave);
		}

		if (markDirty != null) {
			values.put("dirty", markDirty);
		}

		values.put("groups", annotation.getString("groups"));
		values.put("lastModifiedTime", annotation.getString("lastModifiedTime"));
		database.update("Annotations", values, "id=?", new String[]  {mAnnotationId});
	}
	
	/**
	 * Reads the annotation's stored extraParams and passes each row to
	 * updateAnnotationExtraParams. It runs through a ContextTask, so its write can land after
	 * updateAnnotation has returned.
	 */
	private void refreshAnnotationExtras(final JSONObject annotation) throws JSONException {
		final String id = annotation.getString("id");
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;
			
			@Override
			protected Void doInBackground(Void... params) {
				cursor = database.rawQuery("select extraParams from Annotations where id = ?", new String[]{id});
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				try{
					if(cursor!=null && cursor.getCount()!=0){
						cursor.moveToFirst();
						do{
							String extrasStr = cursor.getString(0);
							updateAnnotationExtraParams(extrasStr, annotation);
						} while(cursor.moveToNext());
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					if(cursor!=null) {
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}
			@Override
			protected void onPreExecute() {
				cursor = null;
			}
		}.setContext(context).execute();
	}
	
	/**
	 * Merges the annotation's type-specific fields into the stored extras and writes them back,
	 * with dirty taken from the annotation's isDirty, or false when that key is absent. Example: a
	 * highlight with cssClass c2 whose stored selectedText is s keeps s and gains cssClass c2.
	 */
	protected void updateAnnotationExtraParams(String extrasStr, JSONObject annotation) {
		ContentValues values = new ContentValues();
		JSONObject extraParams = null;
		Boolean isDirty = false;
		String id ="";
		try {
			extraParams = new JSONObject(extrasStr);
			applyAnnotationExtras(extraParams, annotation);
			values.put("extraParams", extraParams.toString());
			id = annotation.getString("id");
			if(annotation.has("isDirty")) {
				isDirty = annotation.getBoolean("isDirty");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		values.put("dirty",isDirty);
		String whereClause = "id=?";
		database.update("Annotations", values, whereClause, new String[]{id});	
	}

	/**
	 * Changes the text of the AnnotationsText row that matches the annotation id and the piece
	 * type; when no row matches, nothing changes.
	 */
	private void updateAnnotationText(String text,String type,String id) {
		ContentValues textValues = new ContentValues();
		textValues.put("text",text);
		String whereClause = "annotationId=?"+" AND "+"type=?";	
		database.update("AnnotationsText", textValues, whereClause, new String[]{id, type} );
	}
	
	/**
	 * Inserts the text rows for a new annotation: a note as type text, a weblink as label and url,
	 * and hyperlink, voice and file as label; highlight and other types get none. A missing text
	 * key throws, and the rows after it are not inserted.
	 */
	public void saveAnnotationTexts(JSONObject annotation) {
		try {
			String type = annotation.getString("type");
			String mAnnotationId = annotation.getString("id");
			
			if(type.equals("note")) {
				insertAnnotationText(annotation.getString("noteText"),"text",mAnnotationId);
			} else if(type.equals("weblink")) {
				insertAnnotationText(annotation.getString("label"),"label",mAnnotationId);
				insertAnnotationText(annotation.getString("url"),"url",mAnnotationId);
			} else if (type.equals("hyperlink") || type.equals("voice") || type.equals("file")) {
				insertAnnotationText(annotation.getString("label"),"label",mAnnotationId);
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void insertAnnotationText(String text,String type,String id) {
		ContentValues values = new ContentValues();
		values.put("type",type);
		values.put("annotationId", id);
		values.put("text",text);
		database.insert("AnnotationsText", null, values); 
	}
		
	/**
	 * Handles the login reply. An error key sends LOGIN_FAILED with its text; otherwise a UserInfo
	 * row is inserted and LOGIN_DATA_FETCHED carries args unchanged. The fields cross over: args
	 * name becomes the userName column, args userName goes to extras name, and orgId becomes
	 * organization.
	 */
	public void onLoginResponse(JSONObject args){
		try {
			if(args.has("error")) {
				String error = args.optString("error");
				DataEvent dEvent = new DataEvent("LOGIN_FAILED", error);
				notifyListeners(dEvent);
			} else {
				
				JSONObject extraParams = new JSONObject();
				extraParams.put("deviceId", readStringField("deviceId", args));
				extraParams.put("name", readStringField("userName", args));
				extraParams.put("organizationCode", readStringField("organizationCode", args));
				extraParams.put("role", readStringField("role", args));
				extraParams.put("email", readStringField("email", args));
				extraParams.put("imageUrl", readStringField("imageUrl", args));
				extraParams.put("altServiceURL", readStringField("altServiceURL", args));
				
				if(args.has("userReference")) {
					extraParams.put("userReference",readStringField("userReference", args));
				}
				
				if(args.has("rapplesModelType")) {
					extraParams.put("rapplesModelType", args.getInt("rapplesModelType"));
				}
				
				String extras = extraParams.toString();
				
				ContentValues values = new ContentValues();
				values.put("userName", readStringField("name", args));
				values.put("userId", readStringField("userId", args));
				values.put("organization",readStringField("orgId", args));
				values.put("loggedIn",readBooleanField("loggedIn", args));
				values.put("extraParams",extras);
				values.put("accessToken",readStringField("accessToken", args));
				database.insert("UserInfo", null, values);			
				DataEvent dEvent = new DataEvent("LOGIN_DATA_FETCHED",args);
				notifyListeners(dEvent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Adds a Download row for the book with every download id at 0.
	 */
	public void insertDownload(String bookId,String isbn) {		
		try {
			ContentValues values = new ContentValues();
			values.put("bookId",bookId);
			values.put("downloadId",0);
			values.put("bookDetailDownloadId",0);
			values.put("isbn", isbn);
			values.put("saveSyncDownloadId",0);
			values.put("searchDownloadId",0);
			database.insert("Download", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends DOWNLOAD_DATA_FETCHED with every Download row joined to its Library book; the list is
	 * empty when there are no rows. Title and cover are found by name because the join puts
	 * Library's columns after Download's, and they are null when the book has no Library row.
	 */
	public void loadDownloads() {
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;
			ArrayList<JSONObject> results = new ArrayList<JSONObject>();

			@Override
			protected Void doInBackground(Void... params) {
				cursor = database.rawQuery("SELECT * FROM Download LEFT OUTER JOIN Library ON Download.bookId = Library.bookId", null);
				return null;
			}

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if(cursor!=null && cursor.getCount()!=0) {
						cursor.moveToFirst();
						do{
							JSONObject downloadObj = new JSONObject();
							// Positions 0 to 5 are Download's own columns in create order, ending
							// with isbn.
							downloadObj.put(DownloadKeys.bookIdKey, cursor.getString(0));
							downloadObj.put(DownloadKeys.downloadIdKey,cursor.getLong(1));
							downloadObj.put(DownloadKeys.bookDetailDownloadKey,cursor.getLong(2));
							downloadObj.put(DownloadKeys.saveSyncDownloadKey,cursor.getLong(3));
							downloadObj.put(DownloadKeys.searchDownloadKey,cursor.getLong(4));
							downloadObj.put(DownloadKeys.isbnKey, cursor.getString(5));
							downloadObj.put(DownloadKeys.bookTitleKey, cursor.getString(cursor.getColumnIndexOrThrow("bookTitle")));
							downloadObj.put(DownloadKeys.bookCoverKey, cursor.getString(cursor.getColumnIndexOrThrow("cover")));
							results.add(downloadObj);
						}while(cursor.moveToNext());
					}
					DataEvent dEvent = new DataEvent("DOWNLOAD_DATA_FETCHED", results);
					notifyListeners(dEvent);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(cursor!=null) {
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}
		}.setContext(context).execute();
	}

	
	/**
	 * key names the Download column to set, one of downloadId, bookDetailDownloadId,
	 * saveSyncDownloadId or searchDownloadId.
	 */
	public void updateDownloadId(String bookId,String key,long dId) {
		String whereClause = "bookId = ?";
		ContentValues values = new ContentValues();
		values.put(key, dId);
		database.update("Download", values, whereClause, new String[]{bookId});		
	}
	
	/**
	 * Rewrites the UserInfo row for the userId with the same field mapping as onLoginResponse,
	 * then sends LOGIN_DATA_FETCHED with userInfo even if no row matched.
	 */
	public void updateUserInfo(JSONObject userInfo) {
		JSONObject extraParams = new JSONObject();
		try {
			extraParams.put("deviceId", readStringField("deviceId", userInfo));
			extraParams.put("name", readStringField("userName", userInfo));
			extraParams.put("organizationCode", readStringField("organizationCode", userInfo));
			extraParams.put("role", readStringField("role", userInfo));
			extraParams.put("email", readStringField("email", userInfo));
			extraParams.put("imageUrl", readStringField("imageUrl", userInfo));
			extraParams.put("altServiceURL", readStringField("altServiceURL", userInfo));
			
			if(userInfo.has("rapplesModelType")) {
				extraParams.put("rapplesModelType", userInfo.getInt("rapplesModelType"));
			}
			if(userInfo.has("userReference")) {
				extraParams.put("userReference",readStringField("userReference", userInfo));
			}
			
			String extras = extraParams.toString();
			String mUserId = readStringField("userId", userInfo);
			ContentValues values = new ContentValues();
			values.put("userName", readStringField("name", userInfo));
			values.put("userId", mUserId);
			values.put("organization",readStringField("orgId", userInfo));
			values.put("loggedIn",readBooleanField("loggedIn", userInfo));
			values.put("extraParams",extras);
			values.put("accessToken",readStringField("accessToken", userInfo));
			
			String whereClause = "userId = ?";
			database.update("UserInfo", values, whereClause, new String[]{mUserId});
			DataEvent dEvent = new DataEvent("LOGIN_DATA_FETCHED",userInfo);
			notifyListeners(dEvent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the book's Download row and sends DOWNLOAD_ROW_DELETED with the count, which is 0
	 * when nothing matched or the delete threw.
	 */
	public int deleteDownload(String bookId) {
		int result = 0;
		try{
			String where = "bookId = ?";
			result = database.delete("Download",where,new String[]{bookId});
		}catch(Exception e){
			e.printStackTrace();
		}
		DataEvent dEvent = new DataEvent("DOWNLOAD_ROW_DELETED",result);
		notifyListeners(dEvent);
		return result;
	}
	
	/**
	 * Inserts a book's enrichments in one transaction, tagging each with isbn and bookId. Failing
	 * entries are skipped and the rest commit. downloadUrl passes through rewriteAssetUrl, and
	 * downloadable is stored as text, empty when missing.
	 */
	public void saveEnrichments(JSONArray enrichments, String isbn,String bookId,boolean isFixedLayout) {
		this.beginTransaction();
		int length = enrichments.length();
		String extraParams = "";
		
		for(int i=0;i<length;i++) {
			try {
				JSONObject enrichment = enrichments.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("id", readStringField("id", enrichment));
				values.put("type", readStringField("type", enrichment));
				values.put("widgetId", readStringField("widgetId", enrichment));
				values.put("title", readStringField("title", enrichment));
				values.put("url", readStringField("url", enrichment));
				values.put("thumb", readStringField("thumb", enrichment));
				values.put("chapterId", readStringField("chapterId", enrichment));
				values.put("topicId", readStringField("topicId", enrichment));
				values.put("spineId", readStringField("spineId", enrichment));
				values.put("isbn", isbn);
				values.put("widgetType", readStringField("widgetType", enrichment));
				values.put("data_url", readStringField("data_url", enrichment));
				values.put("fileSize", readIntField("fileSize", enrichment));
				values.put("downloadable", readStringField("downloadable", enrichment));
				values.put("level", readIntField("level", enrichment));
				values.put("launchFile", readStringField("launchFile", enrichment));
			
				values.put("downloadUrl", rewriteAssetUrl(isFixedLayout, readStringField("downloadUrl", enrichment), readStringField("widgetType", enrichment)));
				values.put("extraParams",extraParams);
				values.put("startRange", readIntField("startRange", enrichment));
				
				values.put("bookId",bookId);
				database.insert("Enrichments", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.setTransactionSuccessful();
		this.endTransaction();
	}
	
	/**
	 * Reads an isbn's enrichments on the calling thread, joined to any AssetDownload row with the
	 * same isbn and asset id. The result is null, not empty, when nothing matches, and a
	 * downloadStatus or downloadId of -1 is reported as 0.
	 */
	public JSONArray loadEnrichments(String isbn) {
		JSONArray response = null;
		String query = "SELECT Enrichments.id, Enrichments.type, Enrichments.widgetId, Enrichments.title, Enrichments.url, Enrichments.thumb, Enrichments.chapterId, Enrichments.topicId, Enrichments.spineId, Enrichments.isbn, Enrichments.widgetType, Enrichments.data_url, Enrichments.fileSize, Enrichments.downloadable, Enrichments.level, Enrichments.launchFile, Enrichments.downloadUrl, Enrichments.extraParams, Enrichments.startRange, AssetDownload.status, AssetDownload.downloadId, Enrichments.bookId FROM Enrichments AS Enrichments LEFT OUTER JOIN AssetDownload ON Enrichments.isbn = AssetDownload.isbn AND Enrichments.id = AssetDownload.assetId WHERE Enrichments.isbn  = ?";
		Cursor cursor = database.rawQuery(query, new String[]{isbn});
		try {
			if(cursor!=null && cursor.getCount()!= 0) {
				response = new JSONArray();
				cursor.moveToFirst();
				do{
					JSONObject enrichment = new JSONObject();
					enrichment.put("id", cursor.getString(0));
					enrichment.put("type", cursor.getString(1));
					enrichment.put("widgetId",cursor.getString(2));
					enrichment.put("title", cursor.getString(3));
					enrichment.put("url", cursor.getString(4));
					enrichment.put("thumb", cursor.getString(5));
					enrichment.put("chapterId",cursor.getString(6));
					enrichment.put("topicId", cursor.getString(7));
					enrichment.put("spineId", cursor.getString(8));
					enrichment.put("isbn", cursor.getString(9));
					enrichment.put("widgetType", cursor.getString(10));
					enrichment.put("data_url", cursor.getString(11));
					enrichment.put("fileSize",cursor.getInt(12));
					
					// downloadable was saved as text: an empty value leaves the key out, true in
					// any case gives true, and any other text gives false.
					String downloadable = cursor.getString(13);
					if(!downloadable.equals("")) {
						enrichment.put("downloadable",Boolean.parseBoolean(downloadable) );
					}
					
					enrichment.put("level",cursor.getInt(14));
					enrichment.put("launchFile", cursor.getString(15));
					enrichment.put("downloadUrl", cursor.getString(16));			
					enrichment.put("extraParams", cursor.getString(17));
					enrichment.put("startRange",cursor.getInt(18));
					
					enrichment.put("downloadStatus", cursor.getInt(19) == -1 ? 0 : cursor.getInt(19));
					enrichment.put("downloadId",cursor.getInt(20) == -1 ? 0 : cursor.getInt(20) );
					enrichment.put("bookId",cursor.getString(21));
					response.put(enrichment);
				}while(cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor!=null) {
				cursor.close();
			} 
		}
		return response;
	}
		
	/**
	 * Starts tracking an asset download with status 1 and downloadId 0. Every key read here is
	 * required, and a missing one skips the insert.
	 */
	public void insertAssetDownload(JSONObject enrichment) {
		try {
			ContentValues values = new ContentValues();
			values.put("isbn",enrichment.getString("isbn"));
			values.put("downloadId", 0);
			values.put("assetId",enrichment.getString("id"));
			values.put("type",enrichment.getString("type"));
			values.put("title",enrichment.getString("title"));
			values.put("status",1);
			values.put("size", enrichment.getInt("fileSize"));
			values.put("downloadURL", enrichment.getString("downloadUrl"));
			values.put("widgetId", enrichment.getString("widgetId"));
			values.put("bookId", enrichment.getString("bookId"));
			database.insert("AssetDownload", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the tracking row for one asset of an isbn and returns how many rows went, 0 on
	 * failure.
	 */
	public int deleteAssetDownload(String id,String isbn) {
		int result = 0;
		try{
			String where = "isbn = ? AND assetId= ?";
			result = database.delete("AssetDownload",where,new String[]{isbn, id});
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * A downloadId of 0 leaves the stored id alone. Example: status 2 with downloadId 0 changes
	 * only status, while downloadId 55 also stores 55.
	 */
	public void updateAssetDownload(String isbn,String assetId,int status,long downloadId) {
		String whereClause = "isbn = ? AND assetId= ?";
		ContentValues values = new ContentValues();
		values.put("status",status);
		if(downloadId != 0) {
			values.put("downloadId",downloadId);
		}
		database.update("AssetDownload", values, whereClause, new String[]{isbn, assetId});		
	}
	
	/**
	 * Sends DOWNLOADABLE_ASSETS_FETCHED with each AssetDownload row whose status is 1 or 2, read
	 * by position; nothing is sent when there are none.
	 */
	public void loadDownloadableAssets() {
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;
			
			@Override
			protected Void doInBackground(Void... params) {
				cursor = database.rawQuery("select * from AssetDownload where status = '2' or status = '1'", null);
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if(cursor!=null && cursor.getCount()!=0) {
						cursor.moveToFirst();
						ArrayList<JSONObject> assets = new ArrayList<JSONObject>();
						do{
							JSONObject asset = new JSONObject();
							asset.put("bookId",cursor.getString(0));
							asset.put("downloadId",cursor.getInt(1));
							asset.put("id", cursor.getString(2));
							asset.put("type",cursor.getString(3));
							asset.put("title",cursor.getString(4));
							asset.put("downloadStatus",cursor.getString(5));
							asset.put("fileSize", cursor.getInt(6));
							asset.put("downloadUrl", cursor.getString(7));
							asset.put("widgetId",cursor.getString(8));
							asset.put("isbn", cursor.getString(9));
							assets.add(asset);
						}while(cursor.moveToNext());
						DataEvent dEvent = new DataEvent("DOWNLOADABLE_ASSETS_FETCHED", assets);
						notifyListeners(dEvent);
					} 
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(cursor!=null) {
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}
		}.setContext(context).execute();
	}
	
	public void deleteEnrichments(String isbn) {
		try{ 
			String where = "isbn = ?";
			database.delete("Enrichments", where, new String[]{isbn});
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	public void deleteAssetDownloads(String isbn) {
		try{
			String where = "isbn = ?";
			database.delete("AssetDownload", where, new String[]{isbn});
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	/**
	 * Adds an upload row from the annotation's bookId, id, status and isDirty, all required. url
	 * comes from downloadUrl, and fileId defaults to empty.
	 */
	public void insertAnnotationUpload(JSONObject uploadData) {
		try {
			ContentValues values = new ContentValues();
			values.put("bookId", uploadData.getString("bookId"));
			values.put("annotationId", uploadData.getString("id"));
			values.put("status", uploadData.getString("status"));
			values.put("isDirty",uploadData.getBoolean("isDirty"));
			values.put("url", readStringField("downloadUrl", uploadData));
			values.put("fileId", readStringField("fileId",uploadData) );
			values.put("extraParams", "");
			database.insert("AnnotationUpload", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks every upload row of the annotation dirty with status 0, whatever its fileId.
	 */
	public void markUploadDirty(String annotationId) {
		String whereClause = "annotationId = ?";
		ContentValues values = new ContentValues();
		values.put("isDirty", true);
		values.put("status", 0);
		database.update("AnnotationUpload", values, whereClause, new String[]{annotationId});
	}
	
	/**
	 * Sets status on the single upload row that matches both the annotation and the fileId.
	 */
	public void updateUploadStatus(String annotationId,int status, String fileId) {
		String whereClause = "annotationId = ? AND fileId= ?";
		ContentValues values = new ContentValues();
		values.put("status", status);
		database.update("AnnotationUpload", values, whereClause, new String[]{annotationId, fileId});
	}
	
	/**
	 * Like markUploadDirty, but limited to the row with the given fileId.
	 */
	public void markUploadPending(String annotationId, String fileId) {
		String whereClause = "annotationId = ? AND fileId= ?";
		ContentValues values = new ContentValues();
		values.put("status", 0);
		values.put("isDirty", true);
		database.update("AnnotationUpload", values, whereClause, new String[]{annotationId, fileId});
	}
	
	/**
	 * Sends BOOK_UPLOAD_ANNOTATIONS_FETCHED with the book's upload rows whose isDirty is 1, read
	 * by column name; nothing is sent when no row is dirty.
	 */
	public void loadDirtyUploads(final String bookId){
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected Void doInBackground(Void... params) {
				cursor = database.rawQuery("select * from AnnotationUpload where bookId = ? and isDirty = 1", new String[]{bookId});
				return null;
			}

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if(cursor!=null && cursor.getCount()!=0){
						JSONArray dirtyRows = new JSONArray();
						cursor.moveToFirst();
						do{
							JSONObject row = new JSONObject();
							row.put("bookId", cursor.getString(cursor.getColumnIndex("bookId")));
							row.put("annotationId", cursor.getString(cursor.getColumnIndex("annotationId")));
							row.put("status", cursor.getInt(cursor.getColumnIndex("status")));
							row.put("isDirty", cursor.getString(cursor.getColumnIndex("isDirty")));
							row.put("url", cursor.getString(cursor.getColumnIndex("url")));
							row.put("fileId", cursor.getString(cursor.getColumnIndex("fileId")));
							dirtyRows.put(row);
						}while(cursor.moveToNext());

						DataEvent dEvent = new DataEvent("BOOK_UPLOAD_ANNOTATIONS_FETCHED", dirtyRows);
						notifyListeners(dEvent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(cursor!=null) {
						cursor.close();
					}
				}
				super.onPostExecute(result);
			}
		}.setContext(context).execute();
	}
	
	/**
	 * Marks every upload row of the annotation as synced: status 1 and isDirty false.
	 */
	public void markUploadSynced(String annotationId) {	
		String whereClause = "annotationId = ?";
		ContentValues values = new ContentValues();
		values.put("status", 1);
		values.put("isDirty", false);
		database.update("AnnotationUpload", values, whereClause, new String[]{annotationId});
	}
	
	/**
	 * Adds a download row with downloadId 0. fileId and downloadURL default to empty, while
	 * bookId, id and downloadStatus are required.
	 */
	public void insertAnnotationDownload(JSONObject record) {
		try {
			ContentValues values = new ContentValues();
			values.put("bookId", record.getString("bookId"));
			values.put("annotationId", record.getString("id"));
			values.put("status", record.getInt("downloadStatus"));
			values.put("downloadId",0);
			values.put("fileId",record.has("fileId") ? record.getString("fileId") : "");
			values.put("downloadURL",record.has("downloadUrl") ? record.getString("downloadUrl") : "");
			values.put("extraParams", "");
			database.insert("AnnotationDownload", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets status, and downloadId when given, on the download row for the annotation and fileId;
	 * without downloadStatus nothing is written.
	 */
	public void updateDownloadStatus(String annotationId,
			JSONObject updateData, String fileId) {
		String whereClause = "annotationId = ?"
				+ " AND fileId= ?";

		ContentValues values = new ContentValues();

		try {

			if (updateData.has("downloadId")) {

				values.put("downloadId", updateData.getInt("downloadId"));
				
			}

			values.put("status", updateData.getInt("downloadStatus"));
			database.update("AnnotationDownload", values, whereClause, new String[]{annotationId, fileId});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Sets status and downloadURL on the row that matches the record's id and fileId. fileId
	 * defaults to empty, which matches rows inserted without one.
	 */
	public void updateAnnotationDownload(JSONObject downloadData) {
		String id = "",downloadURL = "",fileId = "";
		int status = 0;
		
		try {
			id = downloadData.getString("id");
			status = downloadData.getInt("downloadStatus");
			downloadURL = downloadData.getString("downloadUrl");
			fileId = downloadData.has("fileId") ? downloadData.getString("fileId") : "";
		} catch (JSONException e1) {	
			e1.printStackTrace();
		}
		String whereClause = "annotationId = ? AND fileId= ?";
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("downloadURL",downloadURL);
		database.update("AnnotationDownload", values, whereClause, new String[]{id, fileId});
	}
	
	/**
	 * Removes all download rows of the annotation and returns the count, 0 on failure.
	 */
	public int deleteAnnotationDownloads(String id) {
		int result = 0;
		try{
			String where = "annotationId = ?";
			result = database.delete("AnnotationDownload",where,new String[]{id});
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Removes all upload rows of the annotation and returns the count, 0 on failure.
	 */
	public int deleteAnnotationUploads(String id) {
		int result = 0;
		try{
			String where = "annotationId = ?";
			result = database.delete("AnnotationUpload",where,new String[]{id});
		}catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Positions follow AnnotationDownload's create order. The URL goes out under "url".
	 */
	public void loadDownloadableRecordings() {
		// Sends DOWNLOADABLE_RECORDINGS_FETCHED with rows whose status is 1 or 2. An empty fileId
		// marks a voice recording and any other fileId a file: f9 gives type file, an empty value
		// gives voice.
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;
			
			@Override
			protected Void doInBackground(Void... params) {
				cursor = database.rawQuery("select * from AnnotationDownload where status = '2' or status = '1'", null);
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				cursor = null;	
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if(cursor!=null && cursor.getCount()!= 0) {
						cursor.moveToFirst();
						ArrayList<JSONObject> recordings = new ArrayList<JSONObject>();
						do{
							JSONObject record = new JSONObject();
							record.put("bookId", cursor.getString(0));
							record.put("id",cursor.getString(1));
							record.put("downloadId",cursor.getInt(2));
							record.put("status",cursor.getInt(3));
							record.put("url",cursor.getString(4));
							record.put("fileId",cursor.getString(5));
							record.put("type",cursor.getString(5).equals("") ? "voice" : "file");
							record.put("label","");
							recordings.add(record);
						}while(cursor.moveToNext());
						DataEvent dEvent = new DataEvent("DOWNLOADABLE_RECORDINGS_FETCHED", recordings);
						notifyListeners(dEvent);
					} 
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(cursor!=null) {
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}
		}.setContext(context).execute();
	}
	
	/**
	 * Sends DOWNLOAD_STATUS_FETCHED with annotationId, status and fileId for each of the book's
	 * download rows; nothing is sent when there are none.
	 */
	public void loadDownloadStatuses(final String bookId) {
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;
			
			@Override
			protected Void doInBackground(Void... params) {
				cursor = database.rawQuery("select annotationId, status, fileId from AnnotationDownload where bookId = ?", new String[]{bookId});
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				cursor = null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				try{
					if(cursor!=null && cursor.getCount() != 0) {
						cursor.moveToFirst();
						ArrayList<JSONObject> statuses = new ArrayList<JSONObject>();
						do{
							JSONObject object = new JSONObject();
							object.put("annotationId", cursor.getString(cursor.getColumnIndex("annotationId")));
							object.put("status", cursor.getInt(cursor.getColumnIndex("status")));
							object.put("fileId", cursor.getString(cursor.getColumnIndex("fileId")));
							statuses.add(object);
						}while(cursor.moveToNext());
						DataEvent dEvent = new DataEvent("DOWNLOAD_STATUS_FETCHED", statuses);
						notifyListeners(dEvent);
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					if(cursor!=null){
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}
		}.setContext(context).execute();
	}
	
	/**
	 * Queues one analytics record; the table assigns its keyId.
	 */
	public void insertAnalytics(String type, String event) {
		try {
			ContentValues values = new ContentValues();
			values.put("data", event);
			values.put("type", type);
			database.insert("AnalyticsData",null,values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the queued quiz records on the calling thread, each with its keyId as id; the list
	 * is empty when there are none.
	 */
	public ArrayList<JSONObject> loadQuizAnalytics(){
		ArrayList<JSONObject> records = new ArrayList<JSONObject>();
		Cursor cursor = database.rawQuery("select * from AnalyticsData where type = 'quiz'", null);
		
		try{
			if(cursor!=null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				do{
					JSONObject object = new JSONObject();
					object.put("id", cursor.getInt(0));
					object.put("data", cursor.getString(1));
					object.put("type", cursor.getString(2));
					records.add(object);
				}while(cursor.moveToNext());
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return records;
	}
	
	/**
	 * Same as loadQuizAnalytics, for records of type analytics.
	 */
	public ArrayList<JSONObject> loadAnalytics(){
		ArrayList<JSONObject> records = new ArrayList<JSONObject>();
		Cursor cursor = database.rawQuery("select * from AnalyticsData where type = 'analytics'", null);
		
		try{
			if(cursor!=null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				do{
					JSONObject object = new JSONObject();
					object.put("id", cursor.getInt(0));
					object.put("data", cursor.getString(1));
					object.put("type", cursor.getString(2));
					records.add(object);
				}while(cursor.moveToNext());
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return records;
	}
	
	
	/**
	 * Removes the record with that keyId, which the loaders report in each record's id field.
	 */
	public void deleteAnalytics(int key) {
		String whereClause = "keyId = "+key;
		int result = database.delete("AnalyticsData", whereClause, null);
		Log.d("reader","result"+result);
	}
	
	/**
	 * Stores the groups string delivered to this StringPairListener callback on the book's Library
	 * row.
	 */
	@Override
	public void onPairResult(String bookId, String groups) {
		String whereClause = "bookId = ?";
		ContentValues values = new ContentValues();
		values.put("groups",groups);
		database.update("Library", values, whereClause, new String[]{bookId});
	}
	
	/**
	 * Reads the book's extraParams and passes it, with the key and data, to applySettingUpdate,
	 * which writes it back; updateExtraParams simply forwards here.
	 */
	public void loadExtraParamsFromLibrary(final String bId,final String key,final JSONObject updatedData){
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected Void doInBackground(Void... params) {
				cursor = database.rawQuery("select extraParams from Library where bookId = ?", new String[]{bId});
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(cursor!=null && cursor.getCount()!=0){
					try {
						cursor.moveToFirst();
						String extraParams = cursor.getString(0);
						applySettingUpdate(extraParams, bId, key,
								updatedData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				super.onPostExecute(result);
				cursor.close();
			}

			@Override
			protected void onPreExecute() {
			}
		}.setContext(context).execute();
	}

	public void updateExtraParams(String bookId,String key,JSONObject updatedData){
		loadExtraParamsFromLibrary(bookId, key, updatedData);
	}
	
	/**
	 * Changes extraParams by key. lastSyncTime, updateRequiredOnType, subscriptions,
	 * bookReadStatus, isBookDetailPopulated, pendingInvites and isSearchDBEncrypted are copied
	 * from the same key of updatedData, and bookDetailAndSaveSync sets both populated flags. Any
	 * other key writes the extras back unchanged.
	 */
	private void applySettingUpdate(String extraParams, String bookId,
			String key, JSONObject updatedData) {
		JSONObject extras = null;
		try {
			extras = new JSONObject(extraParams);
			if (key.equals("lastSyncTime")) {
				extras.put(key, updatedData.getString("lastSyncTime"));
			} else if (key.equals("settings")) {
				// settings arrives as JSON text and is stored as an object, which is what the
				// optJSONObject read in applyBookExtras expects. Example: the text {"size":2} is
				// stored as an object holding size 2.
				String settings = updatedData.getString("settings");
				extras.put(key, new JSONObject(settings));
			} else if (key.equals("updateRequiredOnType")) {
				extras.put("updateRequiredOnType",
						updatedData.getInt("updateRequiredOnType"));
			} else if (key.equals("bookDetailAndSaveSync")) {
				int isBookDetailPopulated = updatedData.getInt("isBookDetailPopulated");
				int isSaveSyncPopulated = updatedData.getInt("isSaveSyncPopulated");
				extras.put("isBookDetailPopulated", isBookDetailPopulated);
				extras.put("isSaveSyncPopulated", isSaveSyncPopulated);
			} else if(key.equals("subscriptions")) {
				extras.put(key,updatedData.getJSONArray("subscriptions"));
			} else if(key.equals("bookReadStatus")) {
				extras.put("bookReadStatus",updatedData.getInt("bookReadStatus"));
			} else if(key.equals("isBookDetailPopulated")) {
				extras.put("isBookDetailPopulated",updatedData.getInt("isBookDetailPopulated"));
			} else if(key.equals("pendingInvites")) {
				extras.put("pendingInvites",updatedData.getInt("pendingInvites"));
			} else if(key.equals("isSearchDBEncrypted")) {
				extras.put("isSearchDBEncrypted",updatedData.getBoolean("isSearchDBEncrypted"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ContentValues values = new ContentValues();
		values.put("extraParams", extras.toString());
		database.update("Library", values, "bookId=?",new String[] { bookId });
	}

	/**
	 * Sets altServiceURL in the user's extras: it reads the extraParams of the first UserInfo row,
	 * and updateUserExtraParams writes the result to every UserInfo row, since no where clause is
	 * given.
	 */
	public void loadUserExtraParams(final String altServiceURL) {
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;
			
			@Override
			protected Void doInBackground(Void... params) {
				cursor = database.rawQuery("select extraParams from UserInfo",null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(cursor!=null && cursor.getCount()!=0){
					try {
						cursor.moveToFirst();
						String extraParams = cursor.getString(0);
						updateUserExtraParams(extraParams, "altServiceURL",altServiceURL);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				super.onPostExecute(result);
				cursor.close();
			}

			@Override
			protected void onPreExecute() {
			}
		}.setContext(context).execute();
	}
	
	private void updateUserExtraParams(String extraParams,String key, String updatedData) {
		ContentValues values = new ContentValues();
		JSONObject extras = null;
		try {
			extras = new JSONObject(extraParams);
			extras.put(key, updatedData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		values.put("extraParams", extras.toString());
		database.update("UserInfo", values, null,null);
	}
	
	/**
	 * Sets the book's downloadStatus, which countDownloadingBooks, hasCompletedDownload,
	 * hasOtherBookWithIsbn and getLibraryDownloadStatus read back.
	 */
	public void updateLibraryDownloadStatus(Integer downloadStatus,String bookId) {
		String whereClause = "bookId = ?";
		ContentValues values = new ContentValues();
		values.put("downloadStatus", downloadStatus);
		database.update("Library",values,whereClause,new String[]{bookId});
	}
	
	/**
	 * Sets the book's searchDBDownloadStatus; hasSearchDbDownload counts the books where it is 1.
	 */
	public void updateSearchDbStatus(Integer searchDbStatus,String bookId) {
		String whereClause = "bookId = ?";
		ContentValues values = new ContentValues();
		values.put("searchDBDownloadStatus", searchDbStatus);
		database.update("Library",values,whereClause,new String[]{bookId});
	}
	
	/**
	 * Empties every content table; fromLogout also removes UserInfo and Membership, which are kept
	 * otherwise.
	 */
	public void clearAllData(boolean fromLogout) {
		if(fromLogout) {
			database.delete("UserInfo",null, null);
			database.delete("Membership", null, null);
		}
		database.delete("Library", null, null);
		database.delete("Annotations", null, null);
		database.delete("AnnotationsText", null, null);
		database.delete("Bookmarks", null, null);
		database.delete("Download", null, null);
		database.delete("Enrichments", null, null);
		database.delete("AssetDownload", null, null);
		database.delete("AnnotationUpload", null, null);
		database.delete("AnnotationDownload", null, null);
		database.delete("AnalyticsData", null, null);
		database.delete("OP1Library", null, null);
	}
	
	/**
	 * Sends annotationsSearchResultsFetched with the ids of non-deleted annotations whose label or
	 * text piece contains keyword; url pieces are not searched. The keyword is bound wrapped in %,
	 * so SQLite LIKE matches it anywhere and, for ASCII, regardless of case: cell matches
	 * Cellular. An empty list is sent when nothing matches.
	 */
	public void searchAnnotations(final String keyword) {
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected Void doInBackground(Void... params) {
				cursor = database.rawQuery("select id from Annotations where id In (select annotationId from AnnotationsText where text like ? AND (type = 'label' OR type = 'text' )) AND deleted = 0", new String[]{"%"+keyword+"%"});
				return null;
			}

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if(cursor!=null && cursor.getCount()!=0){
						ArrayList<JSONObject> annotations = new ArrayList<JSONObject>();
						cursor.moveToFirst();
						do{
							JSONObject annotation = new JSONObject();
							annotation.put("id",cursor.getString(0));
							annotations.add(annotation);
						}while(cursor.moveToNext());

						DataEvent dEvent = new DataEvent("annotationsSearchResultsFetched", annotations);
						notifyListeners(dEvent);
					} else {
						//cursor is empty...
						DataEvent dEvent = new DataEvent("annotationsSearchResultsFetched", new ArrayList<JSONObject>());
						notifyListeners(dEvent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(cursor!=null) {
						cursor.close();
					}
				}
				super.onPostExecute(result);
			}
		}.setContext(context).execute();
	}
	
	/**
	 * key names the Library column to set, and it receives value as a string.
	 */
	public void updateLibraryField(String bookId, String key, String value) {
		String whereClause = "bookId = ?";
		ContentValues values = new ContentValues();
		values.put(key, value);
		database.update("Library",values,whereClause,new String[]{bookId});
	}
	
	/**
	 * Goes over every Library row with the db passed in by onUpgrade and fills default extras keys
	 * through fillDefaultBookFields; a row whose extraParams fails to parse ends the pass in the
	 * catch.
	 */
	private void migrateExtraParams(final SQLiteDatabase db) {
		new ContextTask<Void, Void, Void>() {
			Cursor cursor = null;
			
			@Override
			protected Void doInBackground(Void... params) {
			 	 cursor = db.rawQuery("SELECT extraParams , bookId FROM Library",null);
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				cursor = null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				try{
					if(cursor!=null&&cursor.getCount()!=0){
						Log.d("", "cursor "+cursor.getCount());
						cursor.moveToFirst();
						do{
							String extraParamsStr = cursor.getString(0);
							String bookId = cursor.getString(1);
							JSONObject extraParams = new JSONObject(extraParamsStr);
							fillDefaultBookFields(extraParams, bookId);
						}while(cursor.moveToNext());
					}else{
						Log.d("", "cursor "+cursor.getCount());
					}
				}catch(Exception e) {
					e.printStackTrace();
				}finally{
					if(cursor!=null){
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}
		}.setContext(context).execute();
	}
	
	/**
	 * Adds defaults for missing extras keys, leaves keys that are present alone, and writes the
	 * object back to the book's Library row. Example: extras holding only version 2 keep it and
	 * gain totalGroups, bookStatus, revokeMessage, lastSyncTime and settings as empty strings,
	 * updateRequiredOnType and pendingInvites as -1, glossaryDefined true and isSearchDBEncrypted
	 * false.
	 */
	private void fillDefaultBookFields(JSONObject extraParams,String bookId) {
		try{
			if(!extraParams.has("totalGroups")) {
				extraParams.put("totalGroups","");
			}
			if(!extraParams.has("bookStatus")) {
				extraParams.put("bookStatus","");
			}
			if(!extraParams.has("version")) {
				extraParams.put("version","");
			}
			if(!extraParams.has("subscriptions")) {
				extraParams.put("subscriptions",(JSONArray)null);
			}
			if(!extraParams.has("revokeMessage")) {
				extraParams.put("revokeMessage","");
			}
			if(!extraParams.has("updateRequiredOnType")) {
				extraParams.put("updateRequiredOnType",  -1);
			}
			if(!extraParams.has("lastSyncTime")) {
				extraParams.put("lastSyncTime","");
			}
			if(!extraParams.has("settings")) {
				extraParams.put("settings","");
			}
			if(!extraParams.has("updateRequiredOnType")) {
				extraParams.put("updateRequiredOnType","");
			}
			if(!extraParams.has("glossaryDefined")) {
				extraParams.put("glossaryDefined",true);
			}
			if(!extraParams.has("pendingInvites")) {
				extraParams.put("pendingInvites",-1);
			}
			if(!extraParams.has("isSearchDBEncrypted")) {
				extraParams.put("isSearchDBEncrypted",false);
			}
			ContentValues values = new ContentValues();
			values.put("extraParams", extraParams.toString());
			database.update("Library", values, "bookId=?", new String[]{bookId});
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts the isbn's Library books whose downloadStatus is 1, 2 or 3.
	 */
	public int countDownloadingBooks(String isbn) {
		int count = 0;
		String query = "SELECT COUNT(*) FROM Library WHERE isbn = ? AND downloadStatus >= 1 AND downloadStatus < 4";
		Log.d("", "query :: "+query);
		Cursor cursor = database.rawQuery(query, new String[]{isbn});
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
				Log.d("", "query count :: "+count);
			}
		} finally {
			cursor.close();
		}
		return count;
	}
	
	/**
	 * True when any Library book with the isbn has downloadStatus 1.
	 */
	public boolean hasCompletedDownload(String isbn) {
		int count = 0;
		String query = "SELECT COUNT(*) FROM Library WHERE isbn = ? AND downloadStatus = 1";
		Log.d("", "query :: "+query);
		Cursor cursor = database.rawQuery(query, new String[]{isbn});
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
				Log.d("", "query count :: "+count);
			}
		} finally {
			cursor.close();
		}
		return ( count != 0 );
	}
	
	/**
	 * True when a book other than bookId with the same isbn has downloadStatus 1 or more. Example:
	 * b1 and b2 share isbn X, and only b2 is at 2; asking with X and b1 gives true, and with X and
	 * b2 gives false.
	 */
	public Boolean hasOtherBookWithIsbn(String isbn, String bookId) {
		int count = 0;
		String query = "SELECT COUNT(*) FROM Library WHERE isbn = ? AND bookId <> ? AND downloadStatus >= 1";
		Log.d("", "query :: "+query);
		Cursor cursor = database.rawQuery(query, new String[]{isbn, bookId});
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
				Log.d("", "query count :: "+count);
			}
		} finally {
			cursor.close();
		}
		return ( count != 0 );
	}
	
	/**
	 * Returns the non-zero downloadId of the first Download row found for the isbn, or 0 when
	 * there is none.
	 */
	public int getDownloadId(String isbn) {
		int downloadId = 0;
		String query = "SELECT downloadId FROM Download WHERE isbn = ? AND downloadId <> 0 ";
		Log.d("", "query :: "+query);
		Cursor cursor = database.rawQuery(query, new String[]{isbn});
		try {
			if (cursor != null && cursor.moveToFirst()) {
				downloadId = cursor.getInt(cursor.getColumnIndex("downloadId"));
				Log.d("", "query downloadId :: "+downloadId);
			}
		} finally {
			cursor.close();
		}
		return downloadId;
	}
	
	/**
	 * Counts the Download rows for the isbn.
	 */
	public int countDownloadsByIsbn(String isbn) {
		int count = 0;
		String query = "SELECT COUNT(*) FROM Download WHERE isbn = ?";
		Log.d("", "query :: "+query);
		Cursor cursor = database.rawQuery(query, new String[]{isbn});
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
				Log.d("", "query downloadId :: "+count);
			}
		} finally {
			cursor.close();
		}
		return count;
	}
	
	/**
	 * Returns the ids of the Library books with the isbn; on an error, the ids read so far are
	 * returned.
	 */
	public ArrayList<String> getBookIdsByIsbn(String isbn) {
		ArrayList<String> bookIds = new ArrayList<String>();
		String query = "Select bookId from Library where isbn = ?";
		Cursor cursor = database.rawQuery(query, new String[]{isbn});
		try{
			if(cursor != null && cursor!=null && cursor.getCount()!= 0){
				cursor.moveToFirst();
				do{
					bookIds.add(cursor.getString(0));
				}while(cursor.moveToNext());
			}
		} catch (Throwable e) {
			cursor.close();
			return bookIds;
		}
		cursor.close();
		return bookIds;
	}
	
	/**
	 * True when any book with the isbn has searchDBDownloadStatus 1.
	 */
	public Boolean hasSearchDbDownload(String isbn) {
		int count = 0;
		String query = "SELECT count(*) FROM Library WHERE isbn = ? AND searchDBDownloadStatus = 1 ";
		Log.d("", "query :: "+query);
		Cursor cursor = database.rawQuery(query, new String[]{isbn});
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
				Log.d("", "query count :: "+count);
			}
		} finally {
			cursor.close();
		}
		if( count > 0 ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Version 12 adds isbn to Enrichments, AssetDownload and Download, then copies each book's
	 * isbn into those rows by bookId.
	 */
	private void upgradeToV12(SQLiteDatabase db) {
		String isbnColumnEnrichments = "ALTER TABLE Enrichments ADD isbn VARCHAR ;";
		db.execSQL(isbnColumnEnrichments);
		
		String isbnColumnAssetDownload = "ALTER TABLE AssetDownload ADD isbn VARCHAR ;";
		db.execSQL(isbnColumnAssetDownload);
		
		String isbnColumnDownload = "ALTER TABLE Download ADD isbn VARCHAR ;";
		db.execSQL(isbnColumnDownload);
		
		backfillIsbn(db);
	}
	
	/**
	 * Builds a map from isbn to bookIds out of Library. The self join grouped by lib1.bookId
	 * yields one row per book, and books sharing an isbn are joined with commas. Example: b1 and
	 * b2 with isbn X and b3 with isbn Y give X mapped to b1,b2 and Y mapped to b3.
	 */
	private void backfillIsbn(SQLiteDatabase db) {
		String query = "SELECT lib1.bookId as bookId, lib1.isbn as isbn FROM Library as lib1 LEFT JOIN Library as lib2 ON lib1.isbn = lib2.isbn GROUP BY lib1.bookId;";
		Cursor cursor = db.rawQuery(query, null);
		
		HashMap<String,String> isbnBookIds = new HashMap<String,String>();

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String isbn = cursor.getString(cursor.getColumnIndex("isbn"));
				String bookId = cursor.getString(cursor.getColumnIndex("bookId"));

				if (isbnBookIds.containsKey(isbn)) {
					isbnBookIds.put(isbn, isbnBookIds.get(isbn) + ','+ bookId);
				} else {
					isbnBookIds.put(isbn, bookId);
				}
			}
			cursor.close();
			
			updateIsbnForBooks(isbnBookIds, db);
			
			this.setIsbnBookIds(isbnBookIds);
		}
	}
	
	/**
	 * For each isbn, sets that isbn on the Enrichments, Download and AssetDownload rows of its
	 * books, one bound statement per table. Example: X with b1,b2 builds the placeholders ?, ? and
	 * the bind arguments X, b1, b2, giving SET isbn = ? WHERE bookId IN ( ?, ? ).
	 */
	private void updateIsbnForBooks(HashMap<String,String> isbnBookIds,SQLiteDatabase db) {
		if ((isbnBookIds != null) && (isbnBookIds.size() > 0)) {

			for (Map.Entry<String, String> data : isbnBookIds.entrySet()) {
				String bookIds = data.getValue();
				String[] ids = bookIds.split(",");
				StringBuilder placeholders = new StringBuilder();
				Object[] bindArgs = new Object[ids.length + 1];
				bindArgs[0] = data.getKey().toString();
				for (int i = 0; i < ids.length; i++) {
					placeholders.append(i == 0 ? "?" : ", ?");
					bindArgs[i + 1] = ids[i];
				}

				String updateEnrichments = "UPDATE Enrichments" + " SET isbn"
						+ " = ?" + " WHERE bookId"
						+ " IN ( " + placeholders + " )";
				
				db.execSQL(updateEnrichments, bindArgs);
				
				String updateDownload = "UPDATE Download" + " SET isbn"
						+ " = ?" + " WHERE bookId"
						+ " IN ( " + placeholders + " )";
				
				db.execSQL(updateDownload, bindArgs);
				
				String updateAssetDownload = "UPDATE AssetDownload" + " SET isbn"
						+ " = ?" + " WHERE bookId"
						+ " IN ( " + placeholders + " )";
				
				db.execSQL(updateAssetDownload, bindArgs);
			}
		}
		
	}
	
	public void setIsbnBookIds(HashMap<String,String> isbnIds) {
		this.isbnBookIds = isbnIds;
	}
	
	/**
	 * Returns the map last set, either by backfillIsbn or through setIsbnBookIds; it is null
	 * before either has run.
	 */
	public HashMap<String,String> getIsbnBookIds() {
		return this.isbnBookIds;
	}
	
	/**
	 * For fixed-layout books, points audio and video widget downloads at a zip. A url containing
	 * .mp3 on a widget-audio has each mp3 replaced by zip, and a url containing .mp4 on a
	 * widget-video is handled the same way: a/b.mp3 becomes a/b.zip. Every other case returns the
	 * url as given.
	 */
	private String rewriteAssetUrl(boolean fixedLayout,String url,String widgetType) {
		if(fixedLayout) {
			if(url.contains(".mp3") && widgetType.equalsIgnoreCase("widget-audio")) {
				url = url.replace("mp3","zip");
			} else if(url.contains(".mp4") && widgetType.equalsIgnoreCase("widget-video")) {
				url = url.replace("mp4","zip");
			}
		}
		return url;
	}
	
	/**
	 * Reads the book's extraParams and sets glossaryDefined, which is true when data lacks that
	 * key. It copies eventMetadata when present and takes tpSubscriptionId from the first
	 * subscription that has one, then fillDefaultBookFields fills any gaps and writes the result
	 * back. The cursor travels as the task's result rather than as a field.
	 */
	public void updateBookGlossary(final String bookId,final JSONObject data){
		new ContextTask<Void, Void, Cursor>() {

			@Override
			protected Cursor doInBackground(Void... params) {
				return database.rawQuery("select extraParams from Library where bookId = ?", new String[]{bookId});
			}

			@Override
			protected void onPostExecute(Cursor cursor){
				if(cursor!=null&&cursor.getCount()!=0){
					try {
						cursor.moveToFirst();
						JSONObject book = new JSONObject(cursor.getString(0));
						if(!data.has("glossaryDefined")) {
							book.put("glossaryDefined",true);
						} else {
							book.put("glossaryDefined",data.optBoolean("glossaryDefined"));
						}
						
						if(data.has("eventMetadata")) {
							book.put("eventMetadata", data.optJSONObject("eventMetadata"));
						} 
						
						if (data.has("subscriptions")) {
							JSONArray subscriptions = data.getJSONArray("subscriptions");
							for (int i = 0; i < subscriptions.length(); i++) {
								JSONObject subscription = subscriptions.getJSONObject(i);
								if(subscription.has("tpSubscriptionId")) {
									book.put("tpSubscriptionId", subscription.getString("tpSubscriptionId"));
									break;
								}
							}
						} 
						fillDefaultBookFields(book, bookId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				super.onPostExecute(cursor);
				cursor.close();
			}

		}.setContext(context).execute();
	}
	
	/**
	 * Returns the book's downloadStatus, read from position 15, or 0 when the book is not found.
	 */
	public int getLibraryDownloadStatus(String bookId) {
		Cursor cursor = database.rawQuery("select * from Library where bookId = ?", new String[]{bookId});
		if(cursor == null) {
		    return 0;
		}
		int status = 0;
		if (cursor.moveToFirst()) {
			status = cursor.getInt(15);
		}
		cursor.close();
		return status;
	}

}
