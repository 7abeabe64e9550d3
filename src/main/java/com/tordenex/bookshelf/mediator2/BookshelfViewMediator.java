/*
 * Connects the bookshelf activity to a set of shared proxies. a(String, Object) must run first: it
 * binds the activity and reads config flags. a() then fetches or creates an ApplicationMediator
 * and the library, download, upload and analytics proxies through proxyFacade. Incoming
 * notifications are matched by name in a(notification), which updates the view, shows toasts,
 * opens screens or starts downloads. User actions from the bookshelf and overview screens come in
 * through the BookshelfController and OverviewPresenter methods, which mostly forward to
 * libraryProxy and downloadProxy or start other activities. Deep link data is read from the
 * DEEPLINKING_PROXY entry, acted on, and then dropped by destroyDataSchemeInstance.
 */
package com.tordenex.bookshelf.mediator2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.http.HttpClient2;
import com.taldatra.service.DownloadService;
import com.taldatra.util.AppUtils;
import com.taldatra.util.DownloadManager2;
import com.taldatra.util.NetworkChangeReceiver;
import com.taldatra.util.NetworkUtil;
import com.tordenex.adapter.BookshelfOverlayAdapter;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.BookshelfPanel;
import com.tordenex.bookshelf.LanguageSetting;
import com.tordenex.bookshelf.SortByView;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.License;
import com.tordenex.bookshelf.model.Subscription;
import com.tordenex.datascheme.DeeplinkData;
import com.tordenex.datascheme.proxy.DataSchemeProxy;
import com.tordenex.download.proxy.BookDownloadProxy;
import com.tordenex.groups.MyGroupsActivity;
import com.tordenex.main.AppState;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.UserInstructionOverlay;
import com.tordenex.main.config.ApiUrls;
import com.tordenex.main.mediator.ApplicationMediator;
import com.tordenex.main.user.Account;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.main.user.DownloadItem;
import com.tordenex.main.user.StatementSender;
import com.tordenex.main.user.UserProxy;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.OverviewPresenter;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.tracking.AppProcessHelper;
import com.tordenex.tracking.Analytics;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.SessionState;
import com.tordenex.upload.AnnotationUploader;
import com.tordenex.webview.WebviewActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves both the bookshelf screen and an attached overview screen. Most fields stay
 * null until a() has run, and nearly every method dereferences libraryProxy or bookshelfActivity
 * without checking.
 */
public class BookshelfViewMediator extends org.a.a.a.c.c.a_2 implements
		BookshelfController, OverviewPresenter {
	/**
	 * Set by casting the view component in a(String, Object); it supplies the context, resources,
	 * shared preferences and activity launches used throughout.
	 */
	private BookshelfActivity bookshelfActivity;
	/**
	 * Assigned in initProxies from the LIBRARY_PROXY entry. It receives the book lookup, sorting,
	 * search, filter and reader-opening calls made in this class.
	 */
	private BookshelfPresenter libraryProxy;
	/**
	 * Assigned in initProxies from the DOWNLOAD_PROXY entry. It receives every book and asset
	 * download, cancel, delete and status call made here.
	 */
	private BookDownloadProxy downloadProxy;

	/**
	 * Assigned from V() in a(). Every proxy and mediator lookup in this class goes through it by
	 * string key.
	 */
	private org.a.a.a.c.b.a_2 proxyFacade;
	/**
	 * Either taken from proxyFacade under the key ApplicationMediator or newly created there.
	 * registerMediator and registerActivity hand it this mediator and the activity.
	 */
	private ApplicationMediator applicationMediator;

	/**
	 * Read from the USER_PROXY entry, which this class never creates; userSession is taken from it
	 * once in initProxies and again in checkDifferentUser if it is null.
	 */
	private UserProxy userProxy;
	private Account userSession;
	/**
	 * Created only in setViewMode, so the USER_IMAGE_DOWNLOADED branch checks it for null before
	 * setting its label.
	 */
	private BookshelfPanel tabPopup;

	/**
	 * Set by attachView and cleared by release, openReader and dismissOverview. While it is
	 * non-null, showOverview, openBookDetail and fetchRedeemBook return early, and cancel dialogs
	 * and asset progress go to the overview screen.
	 */
	private ActivityOverview overviewActivity;

	/**
	 * Holds the enrichment item last found by updateAssetState; onAssetStatus reads its file size
	 * straight after that call, so the two must stay in that order.
	 */
	private DownloadItem assetModel;
	/**
	 * Written by showOverview, openBookDetail and fetchRedeemBook. Read by openOverview when
	 * TOC_DATA_FETCHED arrives, and by the UPDATED_BOOKSHELF branch when a redeem is pending.
	 */
	private String currentBookKey;

	/***
	 * For user settings
	 */
	private AppUtils settingsUtil;
	/**
	 * Rebuilt as a new list on every getExtras call; addNavigationItem appends to whatever list is
	 * current.
	 */
	private ArrayList<JSONObject> navigationItems;

	private Resources resources; // holds all the resources for this screen to
									// call

	private Boolean pickEnvironment;// Used to check whether store links are
									// built

	private AnnotationUploader uploadProxy;
	/**
	 * Set only when checkNetworkStatusForBookshelfUpdate arrives from the redeem screen while an
	 * overview is attached. The next UPDATED_BOOKSHELF then opens MyGroupsActivity for
	 * currentBookKey and closes the overview instead of reloading the shelf, and clears the flag.
	 */
	private boolean redeemPending;
	/**
	 * Taken from deep link data for the redeemScreen and myGroupsActivity screens. openOverview
	 * adds isRedeemScreen while it is non-null; setBookFlagState forwards it and then always
	 * clears it.
	 */
	private String groupId;

	/**
	 * Refreshed from the DEEPLINKING_PROXY entry in scrollToTop, onRetry and onRefresh, and set
	 * back to null by destroyDataSchemeInstance.
	 */
	private DataSchemeProxy dataSchemeProxy;
	/**
	 * handleDataScheme, launchBook, showBookshelfTab and launchReaderWithDataScheme all read this
	 * model, so destroyDataSchemeInstance may only run after them.
	 */
	private DeeplinkData dataSchemeModel;

	/**
	 * Passes the fixed name BookshelfViewMediator and the activity to the superclass constructor.
	 */
	public BookshelfViewMediator(Activity componentForBridge) {
		super("BookshelfViewMediator", componentForBridge);
	}

	/**
	 * Leaves every field unset; the activity is bound later through a(String, Object).
	 */
	public BookshelfViewMediator() {
	}

	/**
	 * Casting to BookshelfActivity throws ClassCastException for any other view type. The cached
	 * resources and the pickEnvironment flag set here are later read by the store-link methods
	 * setShelfName, showBookDetail and moveBook.
	 */
	@Override
	public void a(String mediatorName, Object viewComponent) {
		super.a(mediatorName, viewComponent);
		bookshelfActivity = (BookshelfActivity) viewComponent;

		OpenPageDatabase.createInstance2((Context) bookshelfActivity);
		settingsUtil = AppUtils.getInstance();

		resources = bookshelfActivity.getResources();
		// Getting value from gradle file
		pickEnvironment = resources
				.getBoolean(R.bool.pickEnvironmentPropFromGradle);

	}

	/**
	 * Requires applicationMediator to be set. It is called from initProxies and again from
	 * fetchData, so the overview link is renewed on every data refresh.
	 */
	private void registerMediator() {
		applicationMediator.setOverview(this);
	}

	private void registerActivity() {
		applicationMediator.setActivity(bookshelfActivity);
	}

	/**
	 * The steps run in a fixed order. proxyFacade comes first because initApplicationMediator and
	 * initProxies use it, and refreshSubjectFilter needs libraryProxy. Any exception is only
	 * logged, so a failure part way leaves the later fields null.
	 */
	@Override
	public void a() {

		try {
			proxyFacade = V();
			initApplicationMediator();
			refreshSubjectFilter();
		} catch (Exception ex) {

			Log.e("JSLogs", "Something went wrong in Bookshelf");
		}
	}

	/***
	 * Initialize all application proxy object Add all proxies to facade
	 */
	private void initProxies() {

		// Set first sync status as per config value
		AppState.isFirstLaunch = bookshelfActivity.getResources().getBoolean(R.bool.sendAllBookmarksInSync);

		// Both registrations use applicationMediator, which initApplicationMediator assigns before
		// it calls initProxies.
		registerMediator();
		registerActivity();

		/***
		 * Instantiate all proxies
		 */
		if (!proxyFacade.h("LIBRARY_PROXY")) {
			// All four proxies follow the same pattern. When h returns false for the key, a new
			// object built with that key is passed to a. Otherwise the object k returns for that
			// key is cast and used.
			libraryProxy = new BookshelfPresenter("LIBRARY_PROXY");
			// The flush flag from the showSecuredEnrichment resource is applied only when the
			// presenter is newly created here, not when an existing one is reused.
			libraryProxy.setFlushDataFlag(bookshelfActivity.getResources()
					.getBoolean(R.bool.showSecuredEnrichment));
			proxyFacade.a(libraryProxy);
		} else {
			libraryProxy = (BookshelfPresenter) proxyFacade
					.k("LIBRARY_PROXY");
		}

		if (!proxyFacade.h("DOWNLOAD_PROXY")) {
			downloadProxy = new BookDownloadProxy("DOWNLOAD_PROXY");
			proxyFacade.a(downloadProxy);

		} else {
			downloadProxy = (BookDownloadProxy) proxyFacade
					.k("DOWNLOAD_PROXY");
		}

		if (!proxyFacade.h("UPLOAD_PROXY")) {
			uploadProxy = new AnnotationUploader("UPLOAD_PROXY");
			proxyFacade.a(uploadProxy);

		} else {
			uploadProxy = (AnnotationUploader) proxyFacade
					.k("UPLOAD_PROXY");
		}

		StatementSender statementSender;
		if (!proxyFacade.h("ANALYTICS_PROXY")) {
			statementSender = new StatementSender("ANALYTICS_PROXY");
			proxyFacade.a(statementSender);
		} else {
			statementSender = (StatementSender) proxyFacade
					.k("ANALYTICS_PROXY");
		}

		// Cast without a null check: whatever is stored under USER_PROXY must be a UserProxy. Its
		// user info is copied into userSession, which isEditing and getStatementEndpoint read.
		userProxy = (UserProxy) proxyFacade.k("USER_PROXY");
		userSession = userProxy.getUserInfo();

		// Contexts are set on every run, including when proxies were reused, so they refer to the
		// current activity.
		downloadProxy.attachContext(bookshelfActivity);
		uploadProxy.setContext(bookshelfActivity);
		statementSender.setContext(bookshelfActivity);
		// Runs after userSession is assigned, because getStatementEndpoint reads the user's model
		// type.
		statementSender.setEndpoint(getStatementEndpoint());

        if (proxyFacade.i("LoginViewMediator")) {
            proxyFacade.f("LoginViewMediator");
        }
        if (proxyFacade.e("INITIALIZE_LOGIN")) {
            proxyFacade.d("INITIALIZE_LOGIN");
        }

		// Tabs are shown only when both the showBookshelfTabs resource and isEditing are true. For
		// example, with the resource true and model type 2, showTabView ends up false.
		Boolean showTabView = bookshelfActivity.getResources().getBoolean(R.bool.showBookshelfTabs);
		if (showTabView) {
			showTabView = isEditing();

		}

		// The redeem mode comes from the op1Support resource. setRefreshConfig then gets the final
		// tab flag together with the tab names from the tabs array resource.
		libraryProxy.setRedeemMode(bookshelfActivity.getResources()
				.getBoolean(R.bool.op1Support));
		// Initial setting
		libraryProxy.setRefreshConfig(showTabView, bookshelfActivity
				.getResources().getStringArray(R.array.tabs));

	}

	/**
	 * Returns the base URL plus the statements path only when isRapplesModel is true and the
	 * user's model type is 2. Every other case returns the fixed default endpoint, including an
	 * exception while reading the flag or userSession.
	 */
	public String getStatementEndpoint() {
		try {
			Boolean isMasteryModel = bookshelfActivity.getResources()
					.getBoolean(R.bool.isRapplesModel);
			if (isMasteryModel) {
				int rappleModelType = userSession.getRapplesModelType();
				if (rappleModelType == 2) {
				return ApiUrls.getBaseUrl()
						+ "/lrs/public/data/xAPI/statements";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "https://lrs.example/lrs/public/data/xAPI/statements";

	}

	/**
	 * True for every model type except 2; it reads userSession, so initProxies must have run
	 * first.
	 */
	@Override
	public boolean isEditing() {
		int rappleModelType = userSession.getRapplesModelType();
		return !(rappleModelType == 2);
	}

	@Override
	public boolean isSyncing() {

		return libraryProxy.hasReaderBooks();
	}

	/***
	 * Initialize facade mediators
	 */
	private void initApplicationMediator() {
		/***
		 * Instantiate the application mediator
		 */
		if (proxyFacade.i("ApplicationMediator")) {
			// When i finds ApplicationMediator, the object from j is reused; otherwise a new one
			// bound to the activity is passed to a. Both branches then call initProxies, which
			// relies on applicationMediator being set by this point.
			applicationMediator = (ApplicationMediator) proxyFacade
					.j("ApplicationMediator");
			initProxies();
		} else {
			applicationMediator = new ApplicationMediator(bookshelfActivity);
			proxyFacade.a(applicationMediator);
			initProxies();
		}

	}

	@Override
	public void a(String functionName) {
		// Stores the given name in the inherited f_2 field and does nothing else.
		this.f_2 = functionName;
	}

	/***
	 * Load datas to library proxy once we get data from server.
	 */
	private void loadBookshelfData(JSONObject bookshelfData) {

		// Null data is ignored. Otherwise the activity gets the membership data, and downloadProxy
		// runs startFetching, stopFetching and loadLibraryBooks in that order. The download
		// service is then started unless it is already running.
		if (bookshelfData != null) {
			bookshelfActivity.onMembershipLoaded(bookshelfData);
			downloadProxy.startFetching();
			downloadProxy.stopFetching();
			downloadProxy.loadLibraryBooks();
			startDownloadService();

		}
	}

	@Override
	public void a(org.a.a.a.b.e notification) {
		// The string from notification.a() is compared with fixed names, and the object from
		// notification.b() is cast to the type each branch needs. A name that matches no branch is
		// only logged.
		String notificationName = notification.a();

		Log.i("notificationName", notificationName);

		if (notificationName.equals("BOOKSHELF_DATA_FETCHED")) {

			// After loading, hideLoading reopens a book id saved in the bookId preferences, if
			// there is one, and then clears it.
			loadBookshelfData((JSONObject) notification.b());
			hideLoading();

		}

		else if (notificationName.equals("UPDATED_BOOKSHELF")) {
			JSONObject responseData = (JSONObject) notification.b();

			// A pending redeem takes the place of the usual shelf reload for this one update: it
			// opens the groups screen and closes any overview.
			if (redeemPending) {
				setBookFlagState(currentBookKey, true);
				dismissOverview();
				redeemPending = false;
			} else {
				bookshelfActivity.onBookshelfLoaded(responseData, false);
			}

			// The organization value is cast to ArrayList rather than JSONArray, so the payload is
			// expected to hold a list object under that key. Search is enabled for one or more
			// entries and disabled for an empty list.
			if (responseData.has("organization")) {
				ArrayList<JSONObject> orgArray = null;
				try {
					orgArray = (ArrayList<JSONObject>) responseData
							.get("organization");
				} catch (JSONException e) {

					e.printStackTrace();
				}
				if (orgArray.size() > 0) {
					bookshelfActivity.setSearchEnabled(true);
				} else
				{
					bookshelfActivity.setSearchEnabled(false);
				}
			}

		} else if (notificationName.equals("DOWNLOAD_URL_NOT_FOUND")) {
			showMessage2(bookshelfActivity.getString(R.string.BOOKSHELF_BOOK_DOWNLOAD_URL_NOT_AVAILABLE));
		} else if (notificationName.equals("DOWNLOAD_FAILED")) {
			showMessage2(bookshelfActivity.getString(R.string.BOOKSHELF_BOOK_DOWNLOADING_FAILED));
		}

		else if (notificationName.equals("FAILED_LOADING_COVER")) {
			Log.i("eventName", "notificationName " + "FAILED_LOADING_COVER");
		}

		else if (notificationName.equals("USER_IMAGE_DOWNLOADED")) {
			// tabPopup exists only after setViewMode has built it; the shelf is refreshed either
			// way.
			if (tabPopup != null) {
				tabPopup.setLabel((String) notification.b());
			}

			bookshelfActivity.refreshUserBooks();
		}

		else if (notificationName.equals("assetDownloadProgressChanged")) {

			// Progress and status payloads are turned into strings here and parsed as JSON again
			// in onAssetProgress and onAssetStatus.
			if (notification.b() != null) {
				onAssetProgress(notification.b().toString());
			}

		} else if (notificationName.equals("assetDownloadStatusChanged")) {

			if (notification.b() != null) {
				onAssetStatus(notification.b().toString());
			}

		} else if (notificationName.equals("checkNetworkStatusForBookshelfUpdate")) {
			Object obj = notification.b();
			// The redeem success toast and flag need three things: the exact payload
			// isFromRedeemScreen, an attached overview, and a non-null payload. showEmptyState
			// runs in every case to update the refreshing state from the network.
			if (obj != null && obj.equals("isFromRedeemScreen") && overviewActivity!=null) {
				redeemPending = true;
				showMessage2(bookshelfActivity.getString(R.string.MYGROUP_REDEEM_SUCCESSFULL_MESSAGE));

			}
			showEmptyState();

		}

		else if (notificationName.equals("bookshelfSearchActionPerformed")) {

			JSONObject responseData = (JSONObject) notification.b();
			bookshelfActivity.onBookshelfLoaded(responseData, true);

		}
		else if (notificationName.equals("HANDLE_ERROR_CODES")) {
			String errorCode = (String) notification.b();
			handleServiceError(errorCode);

		}
		else if (notificationName.equals("LOGIN_STATE_FETCHED")){
			// A true value runs scrollToTop, which either handles a pending deep link or calls
			// fetchData.
			Boolean isSuccess = (Boolean)notification.b();
			if(isSuccess){
				scrollToTop();
			}
		}
		else if (notificationName.equals("bookshelfUpdateFailed")) {
			// Sorting is reapplied only when a saved sort type exists and is not empty.
			AppUtils utils = AppUtils.getInstance();
			String sortType = utils.getSortType(bookshelfActivity);

			if (sortType != null && !sortType.equals("")) {
				getBookStatus(sortType);
			}
		} else if (notificationName.equals("TOC_DATA_FETCHED")) {

			// Arrives after loadTableOfContents, which showOverview and openBookDetail call, and
			// opens the overview for currentBookKey.
			openOverview();
		} else if (notificationName.equals("removeSwipeRefreshListener")) {
			bookshelfActivity.onSearchCleared();
		}else if (notificationName.equals("populateSharedPrefernce")) {
			// saveBookList ends by calling fetchData, so the shelf reloads before the subject
			// filter flags are refreshed.
			libraryProxy.groupBooksByType();
			saveBookList((JSONObject)notification.b());
			refreshSubjectFilter();
		}else if (notificationName.equals("BOOKDETAIL_FETCHED_WITHOUT_SUBSCRIPTION")) {
			// A book built only from the response JSON goes through openBookDetail, which sets it
			// as the current book instead of looking it up by id.
			JSONObject responseData = (JSONObject) notification.b();
			Book book = new Book();
			book.updateFromJson(responseData);
			openBookDetail(book);

		}else if (notificationName.equals("BOOKDETAIL_NOT_FETCHED_WITHOUT_SUBSCRIPTION")) {
			bookshelfActivity.clearDeepLink();
		}else if (notificationName.equals("successfullyValidateInvite")) {
			// Uses the dataSchemeModel that onRetry loaded before it started invite validation;
			// the model is dropped only after handleDataScheme has read it.
			handleDataScheme(dataSchemeModel.getBookId(),dataSchemeModel.getScreenName(),dataSchemeModel.getIsbn());
			destroyDataSchemeInstance();
		}else if (notificationName.equals("validate_invite_unsuccessfull")) {
			bookshelfActivity.clearDeepLink();
			destroyDataSchemeInstance();
		}

	}

	/**
	 * Both values go into the subjectFilter preferences file with commit, which writes before
	 * returning. refreshSubjectFilter then sees the new plan when it asks whether one is selected.
	 */
	private void saveSubjectFilter(String planId,String subjectName) {

		SharedPreferences pref = bookshelfActivity.getSharedPreferences(
				"subjectFilter", 0); // 0 - for private mode

		SharedPreferences.Editor editor = pref.edit();

		editor.putString("planId", planId);
		editor.putString("subjectName", subjectName);

		editor.commit(); // commit changes

		refreshSubjectFilter();

	}

	/**
	 * The bookshelf JSON is fed through loadBookshelfData only when the activity was launched from
	 * a deep link. A reader payload waiting in libraryProxy is opened once and then cleared, so a
	 * later refresh does not open it again.
	 */
	private void fetchData() {
	    Log.d("Bookshelf", "fetchData");

		refreshBooks(bookshelfActivity.isLoadedFromDeepLink());


		registerMediator();

		JSONObject payload = libraryProxy.getPayload();
		if (payload != null) {
			openReader(payload);
			libraryProxy.setPayload(null);

		}

		bookshelfActivity.refreshBookshelf();

	}

	/**
	 * Shares the subjectFilter file with saveSubjectFilter. If the data has no listOfBooks array,
	 * optJSONArray returns null, and calling toString on it throws; the exception is caught,
	 * nothing is stored, and the commit and fetchData still run.
	 */
	private void saveBookList(JSONObject data) {

		SharedPreferences pref = bookshelfActivity.getSharedPreferences(
				"subjectFilter", 0); // 0 - for private mode

		SharedPreferences.Editor editor = pref.edit();
		try {
			editor.putString("listOfBooks",data.optJSONArray("listOfBooks").toString());
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		editor.commit(); // commit changes

		fetchData();

	}
	/**
	 * Clearing the whole subjectFilter file also removes the listOfBooks entry written by
	 * saveBookList, not just the plan selection.
	 */
	@Override
	public void clearSelection() {
		SharedPreferences pref = bookshelfActivity.getSharedPreferences("subjectFilter", 0);
		pref.edit().clear().commit();

		refreshSubjectFilter();
		libraryProxy.refreshBookshelf();

	}
	/**
	 * The plan filter follows the sarasSubjectFilter resource. The student filter is on only while
	 * a plan is stored, which saveSubjectFilter sets and clearSelection removes.
	 */
	private void refreshSubjectFilter() {
		boolean sarasSubjectFilter = bookshelfActivity.getResources().getBoolean(R.bool.sarasSubjectFilter);
		libraryProxy.setPlanFilter(sarasSubjectFilter);
		boolean showSelectedSubject = AppUtils.hasPlanSelected(bookshelfActivity);
		libraryProxy.setStudentFilter(showSelectedSubject);
	}
	/**
	 * Maps server error codes to toasts. 32 and 002 share one message, and any code not listed
	 * here shows nothing.
	 */
	private void handleServiceError(String errorCode) {
		switch (errorCode) {
			case "29":
				showMessage2(bookshelfActivity
						.getString(R.string.SERVICE_ERROR));
				break;
			case "19":
				showMessage2(bookshelfActivity
						.getString(R.string.SERVICE_ERROR_ACCESSCODE_EXPIRED));
				break;
			case "20":
				showMessage2(bookshelfActivity
						.getString(R.string.SERVICE_ERROR_SUBSCRIPTION_FAILED));
				break;
			case "21":
				showMessage2(bookshelfActivity
						.getString(R.string.SERVICE_ERROR_SUBSCRIPTION_TYPE_ALREADY_EXISTS));
				break;
			case "32":
			case "002":
				showMessage2(bookshelfActivity
						.getString(R.string.SERVICE_ERROR_UNKNOWN_EXCEPTION_TRY_AGAIN));
				break;

			case "1002":
				showMessage2(bookshelfActivity
						.getString(R.string.SERVICE_ERROR_UNKNOWN_EXCEPTION));
				break;
			case "33":
				showMessage2(bookshelfActivity
						.getString(R.string.SERVICE_ERROR_INAVLID_ACCESS_CODE));
				break;
			case "34":

				showMessage2(bookshelfActivity
						.getString(R.string.SERVICE_ERROR_INAVLID_BOOK));
				break;
			case "40":

				showMessage2(bookshelfActivity
						.getString(R.string.SERVICE_ERROR_ACTIVATION_START_DATE_NOT_REACHED));
				break;

			case "39":

				showMessage2(bookshelfActivity
						.getString(R.string.SERVICE_ERROR_ACTIVATION_DEADLINE_DATE_PASSED));
				break;

		}
	}

	/**
	 * The refreshing state is set from whether NetworkChangeReceiver.a reports true for the
	 * application context.
	 */
	@Override
	public void showEmptyState() {
		Boolean b = NetworkChangeReceiver.a(bookshelfActivity.getApplicationContext());
		libraryProxy.setRefreshing(b);
	}

	/**
	 * With true, the JSON libraryProxy already holds is loaded first; loadBookshelf runs in both
	 * cases.
	 */
	public void refreshBooks(boolean useBookshelfData) {

		if (useBookshelfData) {
			loadBookshelfData(libraryProxy
					.getBookshelfJson());

		}
		libraryProxy.loadBookshelf();
	}

	/**
	 * Calls the inherited b with USER_LOGGED_OUT and false; logoutListener calls this just before
	 * finishing the activity.
	 */
	@Override
	public void startDownload() {
		b("USER_LOGGED_OUT",
				false);
	}

	/**
	 * The book must be found, since its fields are read without a check. Download status -1, 4 or
	 * 0 shows the service provider toast. Then update type 1 or 2 goes to resetBookDetails, and
	 * any other type to startDownload. For example, status 0 with type 0 shows the toast and then
	 * starts the download.
	 */
	@Override
	public void downloadBook(String bookKey) {
		Book book;
		book = libraryProxy.findBookById(bookKey);
		int state = book.getDownloadStatus();

		if (state == -1 || state == 4
				|| state == 0) {

			showServiceProviderError();

		}

		int action = book.getUpdateRequiredType();

		setBookFlag(bookKey, (action == 1 || action == 2));

	}

	/**
	 * The toast is posted to the UI thread, so callers such as notification branches and the
	 * return-book task can use this from any thread.
	 */
	public void showMessage2(final String message) {
		bookshelfActivity.runOnUiThread(new Runnable() {
			public void run() {
				bookshelfActivity.showToast(message);
			}
		});

	}

	/**
	 * Shows the delete confirmation only while the activity field is set.
	 */
	@Override
	public void selectBook(final String bookKey) {

		BookshelfActivity activity = bookshelfActivity;
		if (activity != null) {
			showDeleteDialog(bookKey, activity);
		}
	}

	/**
	 * Yes deletes the downloaded copy and records a Bookshelf / Book Deleted analytics event with
	 * the book id; if the id no longer finds a book, nothing happens. No cancels the dialog.
	 */
	private void showDeleteDialog(final String bookId, Activity activity) {

		String message = activity.getResources().getString(
				R.string.BOOKSHELF_BOOK_DELETE_TITLE_MSG);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setMessage(message)
				.setTitle(
						activity.getResources().getString(
								R.string.COMMON_DELETE_TITLE))
				.setPositiveButton(R.string.COMMON_BTN_YES,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Book book = libraryProxy
										.findBookById(bookId);
								if (book != null) {
									downloadProxy
											.deleteBookDownload(book);

								Analytics.trackEventDetailed(
										(OpenPageApplication) bookshelfActivity
												.getApplication(), "Bookshelf",
										"Book Deleted", book.getId());
								}
							}
						})
				.setNegativeButton(R.string.COMMON_BTN_NO,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		builder.show();

	}

	@Override
	public void openBook(String bookId) {
		libraryProxy.loadCoverImage(bookId);
	}

	@Override
	public void redeemAccess(String bookId, String groupName) {
		libraryProxy.loadRedeemCover(bookId, groupName);

	}

	/**
	 * An attached overview blocks a second one. groupId is cleared so this overview is not flagged
	 * as a redeem screen. The table of contents is then requested with the current network state
	 * and the addRefererHeader flag, and TOC_DATA_FETCHED later opens the overview.
	 */
	@Override
	public void showOverview(String bookId) {
		if(overviewActivity !=null)
			return;
		currentBookKey = bookId;
		groupId = null;
		libraryProxy.openBook(bookId);
		Boolean hasNetworkStatus = NetworkChangeReceiver.a(bookshelfActivity.getApplicationContext());
		libraryProxy.loadTableOfContents(hasNetworkStatus ,bookshelfActivity.getResources().getBoolean(R.bool.addRefererHeader));


	}

	/**
	 * Unlike showOverview, the given Book object becomes the current book directly, without a
	 * lookup by id.
	 */
	public void openBookDetail(Book book) {
		if(overviewActivity !=null)
			return;
		currentBookKey = book.getId();

		libraryProxy.setCurrentBook(book);

		Boolean hasNetworkStatus = NetworkChangeReceiver.a(bookshelfActivity.getApplicationContext());
		libraryProxy.loadTableOfContents(hasNetworkStatus ,bookshelfActivity.getResources().getBoolean(R.bool.addRefererHeader));


	}

	/**
	 * bookStatus adds revokedBook, expired, outdated or an empty string as bookStatus.
	 * isRedeemScreen is added only while groupId is set. The screen is started with request code
	 * 1.
	 */
	private void openOverview() {
		String bookId = currentBookKey;
		Intent intent = new Intent(bookshelfActivity, ActivityOverview.class);
		intent.putExtra("key", bookId);
		intent.putExtra("bookStatus", bookStatus(bookId));
		String[] tabs = overviewTabs();
		if(groupId != null) {
			intent.putExtra("isRedeemScreen", true);
		}
		intent.putExtra("tabsList", tabs);
		intent.putExtra("isLaunchedFromBookshelf", true);
		bookshelfActivity.startActivityForResult(intent,
				1);

	}

	/**
	 * Starts from overview, contents, enrichments and quizzes and removes each tab whose flag is
	 * false, keeping the order. For example, with showOverviewTab and showQuizTab false, the
	 * result is contents, enrichments.
	 */
	private String[] overviewTabs() {
		List<String> tabsList = new ArrayList<String>();
		tabsList.add("overview");
		tabsList.add("contents");
		tabsList.add("enrichments");
		tabsList.add("quizzes");
		Boolean b = bookshelfActivity.getResources().getBoolean(
				R.bool.showOverviewTab);
		if (!b){
			tabsList.remove("overview");
		}

		b = bookshelfActivity.getResources().getBoolean(R.bool.showQuizTab);
		if (!b){
			tabsList.remove("quizzes");
		}

		b = bookshelfActivity.getResources().getBoolean(
				R.bool.showEnrichmentInOverview);
		if (!b){
			tabsList.remove("enrichments");
		}

		return tabsList.toArray(new String[tabsList.size()]);
	}

	/**
	 * With no overview, the dialog shows on the bookshelf. With an overview, it shows there only
	 * for that overview's own book; a request for any other book is ignored.
	 */
	@Override
	public void cancelDownload(String bookId) {

		if (overviewActivity == null) {

			showCancelDownloadDialog(bookId, bookshelfActivity);
		} else if (overviewActivity.getBookId().equals(bookId)) {
			showCancelDownloadDialog(bookId, overviewActivity);
		}

	}

	/**
	 * A book whose download status is 1 gets the cancel-failed toast instead of a cancel. The book
	 * must be found, since its status is read without a check.
	 */
	private void showCancelDownloadDialog(final String bookId, Activity activity) {

		final String message = activity.getResources().getString(
				R.string.BOOKSHELF_BOOK_DOWNLOADING_CANCEL);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(R.string.COMMON_BTN_YES,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								Book book = libraryProxy.findBookById(bookId);
								if (book.getDownloadStatus() != 1) {
									downloadProxy
											.cancelDownloadNotification(book);
								} else {
									// show toast that cancel download failed
									showMessage2(resources
											.getString(R.string.COMMON_CANCEL_DOWNLOAD_FAILED));
								}
							}
						})
				.setNegativeButton(R.string.COMMON_BTN_NO,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		builder.show();

	}

	/**
	 * Reopens a book whose id was saved in the bookId preferences, using its last-read JSON.
	 * spineId 0 gives an empty idref and href. Otherwise the href becomes #pos_ plus
	 * positionPercent; for example spineId s3 with positionPercent 42 gives idref s3 and href
	 * #pos_42.
	 */
	@Override
	public void hideLoading() {

		SharedPreferences pref = bookshelfActivity.getSharedPreferences(
				"bookId", 0); // 0 - for private mode

		String bookKey = pref.getString("id", "");

		if (bookKey != null && !bookKey.equals("")) {

			Book book = libraryProxy.findBookById(bookKey);
			if (book != null) {
				String lastRead = book.getLastReadLocation();

				if (lastRead != null && !lastRead.equals("")) {

					try {
						JSONObject position = new JSONObject(lastRead);
						String spineId = position.getString("spineId");
						String shortHref = "";

						if (!spineId.equals("0")) {
							String positionPercent = position
									.getString("positionPercent");
							shortHref = "#pos_" + positionPercent;
						} else {
							spineId = "";
						}
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("key", bookKey);
						jsonObj.put("href", shortHref);
						jsonObj.put("idref", spineId);

						addBook(jsonObj);

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}

		}

		// The saved id is emptied whether or not a book was opened, so the resume happens at most
		// once.
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("id", "");
		editor.commit(); // commit changes

	}

	/**
	 * Reads the top activity of the most recent task and returns without opening when its short
	 * class name equals ReaderActivity's full class name; otherwise the reader path runs.
	 */
	@Override
	public void addBook(JSONObject jsonObj) {

		ActivityManager manager = (ActivityManager) bookshelfActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = manager
				.getRunningTasks(1);
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		if (taskInfo.get(0).topActivity.getShortClassName().equals(
				ReaderActivity.class.getName())) {

			return;
		}

		openReader(jsonObj);

	}

	/**
	 * Closes and clears any overview before anything else, so the showOverview call below is not
	 * blocked by its early return. A JSON error is only logged, and the reader is still started
	 * with whatever extras were set.
	 */
	private void openReader(JSONObject jsonObj) {

		if (overviewActivity != null) {
			overviewActivity.finish();
			overviewActivity = null;
		}
		showSync();

		bookshelfActivity.clearBookshelf();

		Intent intent = new Intent(bookshelfActivity, ReaderActivity.class);
		Bundle bundle = new Bundle();
		try {
			String bookKey = jsonObj.getString("key");
			// A revoked, expired or outdated book goes through showOverview to the overview instead
			// of the reader.
			if (!bookStatus(bookKey).equals("")) {
				showOverview(bookKey);
				return;
			}
			libraryProxy.openBook(bookKey);
			String href = "";
			if (jsonObj.has("href")) {
				href = jsonObj.getString("href");
			}
			String idref = "";
			if (jsonObj.has("idref")) {
				idref = jsonObj.getString("idref");
			}

			// optInt gives 0 when readerLaunchOrigin is missing; the deep link reader path uses 6
			// instead.
			int launchOrigin = jsonObj.optInt("readerLaunchOrigin");
			bundle.putString("key", bookKey);
			bundle.putString("href", href);
			bundle.putString("idref", idref);
			bundle.putInt("readerLaunchOrigin", launchOrigin);

		} catch (JSONException e) {

			e.printStackTrace();
		}
		intent.putExtras(bundle);

		// The user role is updated from the current tab before the reader starts, with request
		// code 2, the same code launchReaderWithDataScheme uses.
		libraryProxy.updateUserRole(bookshelfActivity.getCurrentTabId());

		bookshelfActivity.startActivityForResult(intent,
                2);
	}

	@Override
	public void showMessage(String msg) {
		// Passes the string to libraryProxy.removeBook unchanged.
		libraryProxy.removeBook(msg);
	}

	@Override
	public String[] i() {
		// Lists every name that a(notification) compares against, with the same spelling, plus
		// CLEAR_LIBRARY_CONTENT.
		return new String[] { "BOOKSHELF_DATA_FETCHED", "UPDATED_BOOKSHELF",
				"DOWNLOAD_URL_NOT_FOUND", "DOWNLOAD_FAILED",
				"USER_IMAGE_DOWNLOADED", "assetDownloadProgressChanged",
				"assetDownloadStatusChanged", "CLEAR_LIBRARY_CONTENT",
				"checkNetworkStatusForBookshelfUpdate",
				"bookshelfSearchActionPerformed",
                "HANDLE_ERROR_CODES","LOGIN_STATE_FETCHED",
				"TOC_DATA_FETCHED", "bookshelfUpdateFailed",
				"removeSwipeRefreshListener","populateSharedPrefernce","FAILED_LOADING_COVER",
				"BOOKDETAIL_FETCHED_WITHOUT_SUBSCRIPTION","BOOKDETAIL_NOT_FETCHED_WITHOUT_SUBSCRIPTION","successfullyValidateInvite","validate_invite_unsuccessfull"

		};

	}

	/**
	 * Falls back to the current book when the id is not found; one of the two must exist. The
	 * checks run in order: book status 3 gives revokedBook, an expired subscription whose type
	 * equals the current tab id gives expired, and update type 1 or 2 gives outdated. Otherwise
	 * the result is empty. For example, status 3 returns revokedBook even when a subscription is
	 * expired.
	 */
	private String bookStatus(String bookKey) {

		String tabId = bookshelfActivity.getCurrentTabId();
		Book b = libraryProxy.findBookById(bookKey);
		if (b == null) {
			b = libraryProxy.getCurrentBook();
		}
		if (b.getBookStatus() == 3) {
			return "revokedBook";
		}
		ArrayList<Subscription> subList = b.getSubscriptions();

		for (int i = 0; i < subList.size(); i++) {

			Subscription subscription = subList.get(i);
			if ((subscription.getType()).equals(tabId)) {
				if ((subscription.getStatus()).equals("expired")) {
					return "expired";
				}
			}
		}

		int action = b.getUpdateRequiredType();
		if ((action == 1 || action == 2)) {
			return "outdated";
		}

		return "";
	}

	@Override
	public void j() {
		// After the superclass call, the library and download proxies have their observers
		// unregistered, and the analytics, library and download keys are passed to g. Only the
		// analytics key is checked first. The shared DownloadManager2 is reset when an instance
		// exists.
		super.j();

		org.a.a.a.c.b.a_2 proxyFacad = V();

		libraryProxy.unregister();

		if (proxyFacad.h("ANALYTICS_PROXY")) {
			proxyFacad.g("ANALYTICS_PROXY");
		}

		proxyFacad.g("LIBRARY_PROXY");

		downloadProxy.unregisterObserver();
		proxyFacad.d("INITIALIZE_BOOKSHELF");
		proxyFacad.g("DOWNLOAD_PROXY");
		if (DownloadManager2.getInstance()!=null){
			DownloadManager2.getInstance().reset();
		}
	}

	@Override
	public void sendAction(int caseNumber, String data) {

		// Case 100 downloads, 101 cancels and 104 loads all files of the current book. Case 102
		// parses the data as JSON for addBook; invalid JSON passes null on. Other numbers are
		// ignored.
		switch (caseNumber) {

		case 100:
			downloadBook(data);

			break;
		case 101:
			cancelDownload(data);
			break;

		case 102:

			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			addBook(jsonObj);
			break;
		case 104:

			libraryProxy.loadBookFiles(libraryProxy.getCurrentBook(), "all",true);
			break;

		default:

			break;
		}

	}

	@Override
	public void sendActionData(int caseNumber, JSONObject data) {
		// A missing asset or bookId key is only logged, leaving an empty asset object or an empty
		// id. Dispatch still runs: case 4 downloads the asset, and cases 5 and 6 both update the
		// download status.
		JSONObject asset = new JSONObject();
		String bookId = "";
		try {
			asset = data.getJSONObject("asset");
			bookId = data.getString("bookId");

		} catch (JSONException e) {

			e.printStackTrace();
		}
		switch (caseNumber) {

		case 4:

			downloadAsset(asset.toString());
			break;
		case 5:
			downloadProxy.updateDownloadStatus(asset.toString(), bookId);
			break;
		case 6:
			downloadProxy.updateDownloadStatus(asset.toString(), bookId);
			break;

		default:

			break;
		}

	}

	/**
	 * A network type below 1 shows the no-internet toast. Anything else shows the service provider
	 * toast and then queues the asset.
	 */
	private void downloadAsset(String json) {
		int networkType = NetworkUtil.getNetworkType(bookshelfActivity);

		if (networkType < 1) {

			showMessage2(bookshelfActivity
					.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
		} else {
			showServiceProviderError();
			downloadProxy.queueAssetDownload(json);
		}

	}

	@Override
	public void sendBookAction(int caseNumber, String json) {

		// Case 7 resumes after the network check, case 8 cancels and case 9 removes the asset;
		// other numbers are ignored.
		switch (caseNumber) {

		case 7:

			downloadAssetIfNetwork(json);
			break;
		case 8:
			downloadProxy.cancelAssetDownload(json);

			break;
		case 9:
			downloadProxy.removeAsset(json);
			break;

		default:

			break;

		}
	}

	/**
	 * Same network gate as downloadAsset, but it resumes a download instead of queueing a new one.
	 */
	private void downloadAssetIfNetwork(String json) {

		int networkType = NetworkUtil.getNetworkType(bookshelfActivity);

		if (networkType < 1) {

			showMessage2(bookshelfActivity
					.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
		} else {
			showServiceProviderError();
			downloadProxy.resumeAssetDownload(json);
		}

	}

	public void onAssetProgress(String assetInfo) {

		// Updates only when the asset's book is the current book and an overview is attached. The
		// JSON needs assetId and progress; for example, assetId a1 with progress 40 notifies a1
		// with 40.
		if (isCurrentBook(assetInfo) && overviewActivity != null) {

			try {

				JSONObject json = new JSONObject(assetInfo);

				String id = json.getString("assetId");
				Integer progress = json.getInt("progress");

				updateAssetState(id, progress,
						"assetDownloadProgressChanged");
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	}

	public void onAssetStatus(String assetInfo) {

		// updateAssetState runs first because it sets assetModel, whose file size the overview
		// update below reads.
		if (isCurrentBook(assetInfo) && overviewActivity != null) {

			try {

				JSONObject json = new JSONObject(assetInfo);

				String id = json.getString("assetId");
				Integer status = json.getInt("status");

				updateAssetState(id, status,
						"assetDownloadStatusChanged");

				// Status 0 with isAssetDeleted tells the enrichment tab the asset's size with mode
				// 0, and status 3 with mode 3. Other statuses only update the asset itself.
				if (status == 0 && json.has("isAssetDeleted") && json.getBoolean("isAssetDeleted")) {
					updateOverviewProgress(assetModel.getFileSize(), 0);
				} else if (status == 3) {
					updateOverviewProgress(assetModel.getFileSize(), 3);
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * The first argument, named tab, receives the asset file size from onAssetStatus. Nothing
	 * happens without an attached overview.
	 */
	private void updateOverviewProgress(final int tab, final int progress) {

		if (overviewActivity != null) {
			overviewActivity.notifyEnrichmentTab(tab, progress);
		}
	}


	/**
	 * The enrichment item must exist on the current book. It is kept in assetModel and notified
	 * with the event name and the new value.
	 */
	private void updateAssetState(String assetId, int state, String eventName) {
		Book book = libraryProxy.getCurrentBook();
		assetModel = null;
		assetModel = book.findEnrichmentData(assetId);
		assetModel.notifyChange(eventName, state);

	}

	/**
	 * Compares ISBNs rather than ids: the book named by the JSON bookId is looked up and its ISBN
	 * matched against the current book's. With no current book the result is false. If parsing
	 * fails, bookIsbn stays empty, so the result is true only when the current book's ISBN is also
	 * empty.
	 */
	private Boolean isCurrentBook(String assetInfo) {

		Book book = libraryProxy.getCurrentBook();

		if (book == null) {
			return false;
		}
		String bookIsbn = "";
		try {
			JSONObject assetObj = new JSONObject(assetInfo);
			String bookId = assetObj.getString("bookId");
			bookIsbn = libraryProxy.findBookById(bookId).getIsbn();

		} catch (JSONException e) {

			e.printStackTrace();
		}

		if (bookIsbn.equals(book.getIsbn())) {
			return true;
		}

		return false;

	}
	@Override
	public void scrollToTop() {

		// Re-registers the activity with applicationMediator each time this runs, before any deep
		// link handling.
		applicationMediator.setActivity(bookshelfActivity);
		if(proxyFacade.h("DEEPLINKING_PROXY")) {
			Log.d("Deep", "onActivityResume--Mediator");
			dataSchemeProxy = (DataSchemeProxy) proxyFacade.k("DEEPLINKING_PROXY");
			dataSchemeModel = dataSchemeProxy.getDeeplinkingData();
			if (dataSchemeModel != null) {
				String user = dataSchemeModel.getUser();
				String planId = dataSchemeModel.getPlanId();
				if (user != null && !user.equals("")) {
					// The dialog builder is created here because checkDifferentUser fills in and
					// shows this builder without creating one.
					loginDialog = new AlertDialog.Builder(bookshelfActivity);
				Log.d("Deep", "onActivityResume");
					// A link for a different user is dropped right away, after the dialog is
					// shown.
					boolean sameUser = checkDifferentUser(user);
					if (!sameUser) {
						destroyDataSchemeInstance();
					}
				}
				if (planId != null && !planId.equals("")) {
					// This second null check matters: checkDifferentUser may have led to
					// destroyDataSchemeInstance, which nulls the model even though planId was
					// already read. A plan link saves the filter, fetches plan details, removes
					// any saved resume id, drops the link and returns without calling fetchData.
					if(dataSchemeModel != null){
						saveSubjectFilter(planId,dataSchemeModel.getSubjectName());
						libraryProxy.fetchPlanDetails(dataSchemeModel.getJson());

						SharedPreferences sharedPreferences = bookshelfActivity.getSharedPreferences("bookId", 0);
						sharedPreferences.edit().remove("id").commit();
						destroyDataSchemeInstance();

						bookshelfActivity.clearDeepLink();
						return;
					}
				}
			}
			// Reached when there is no model, or the model carries no plan id; the shelf is then
			// loaded normally.
			Log.d("Deep", "fetchData--Mediator, if model is null");
			fetchData();
		} else {
			Log.d("Deep", "fetchData--Mediator, if proxy is null");
			fetchData();
		}

	}

	@Override
	public void updateBook(JSONObject jsonObject) {
		// Plan data is applied and the filter flags refreshed before grouping, so fetchData works
		// with books grouped under the new plan.
		libraryProxy.applyPlanData(jsonObject);
		refreshSubjectFilter();
		libraryProxy.groupBooksByType();
		fetchData();
	}

	@Override
	public void setViewMode(int viewMode) {
		// viewMode is used as a view id for the anchor. The panel's y offset is the action bar
		// height plus the status bar height, minus 10; for example 56 + 24 gives 80, and the panel
		// data gets 70.
		int actionbarHeight = bookshelfActivity.getActionBar().getHeight();
		int yAxisOffset = actionbarHeight
				+ AppUtils.getInstance().getStatusBarHeight(bookshelfActivity);

		View anchorView = bookshelfActivity.findViewById(viewMode);

		tabPopup = new BookshelfPanel(bookshelfActivity, anchorView);
		tabPopup.setSettings(this);

		JSONObject json = null;
		try {
			// If the user JSON cannot be parsed, the panel gets null data.
			json = new JSONObject(userSession.toJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		tabPopup.setData(json, yAxisOffset - 10);

	}

	@Override
	public String getShelfName() {
		// Returns the user's image URL from userSession.
		return userSession.getImageUrl();
	}

	@Override
	public void setBookFlag(String bookId, Boolean b) {
		// True resets the book's details in libraryProxy; false starts its download through
		// downloadProxy.
		if (b) {
			libraryProxy.resetBookDetails(bookId);
		} else {
			downloadProxy.startDownload(bookId);
		}
	}

	@Override
	public void attachView(Activity bindActivity) {

		// Casting to ActivityOverview throws for any other activity type. Setting this field makes
		// showOverview and related calls return early until release clears it.
		overviewActivity = (ActivityOverview) bindActivity;
	}

	@Override
	public void release() {
		overviewActivity = null;
	}

	private void showServiceProviderError() {

		showMessage2(bookshelfActivity.getResources().getString(
				R.string.COMMON_INTERNET_SERVICE_PROVIDER));
	}

	@Override
	public void reload() {

		// Turns the saved language code into a display name: vi, ja and ar have their own strings,
		// and any other code shows English. It then opens LanguageSetting with request code 5.
		String selectedLanguage = settingsUtil
				.getSelectedLanguage(bookshelfActivity);

		String language = bookshelfActivity
				.getString(R.string.BOOKSHELF_LANGUAGE_ENGLISH);

		if (selectedLanguage.equals("vi")) {

			language = bookshelfActivity
					.getString(R.string.BOOKSHELF_LANGUAGE_VIETNAMESE);
		} else if (selectedLanguage.equals("ja")) {

			language = bookshelfActivity
					.getString(R.string.JAPANESE);

		} else if (selectedLanguage.equals("ar")) {

			language = bookshelfActivity
					.getString(R.string.BOOKSHELF_LANGUAGE_ARABIC);
		}

		Intent intent = new Intent(bookshelfActivity, LanguageSetting.class);
		intent.putExtra("language", language);
		bookshelfActivity.startActivityForResult(intent,
                5);

	}

	@Override
	public void highlightBook(String language) {

		// Reverse of the mapping in reload: a display name that matches none of the three strings
		// becomes en.
		String selectedLanguage = "en";

		if (language.equals(bookshelfActivity
				.getString(R.string.BOOKSHELF_LANGUAGE_VIETNAMESE))) {

			selectedLanguage = "vi";
		} else if (language.equals(bookshelfActivity
				.getString(R.string.JAPANESE))) {

			selectedLanguage = "ja";

		} else if (language.equals(bookshelfActivity
				.getString(R.string.BOOKSHELF_LANGUAGE_ARABIC))) {

			selectedLanguage = "ar";
		}

		// The RTL state is read before and after setting the language, and the app restarts only
		// when it flips, for example from en to ar. applyLanguageChange runs in either case.
		boolean rtlLayout = settingsUtil.isRtlLayout(bookshelfActivity);
		settingsUtil.setAppLanguage(bookshelfActivity, selectedLanguage);

		boolean isRtl = settingsUtil.isRtlLayout(bookshelfActivity);

		if ((rtlLayout == true && isRtl == false)
				|| (rtlLayout == false && isRtl == true)) {

			settingsUtil.restartApp((Context) bookshelfActivity);

		}
		applyLanguageChange();

	}

	/**
	 * Reapplies localized strings to the action bar title, side menu, buttons and tab labels after
	 * a language change. getExtras rebuilds the menu from the new strings, and views that are not
	 * on screen are skipped.
	 */
	public void applyLanguageChange() {

		bookshelfActivity.getActionBar().setTitle(
				bookshelfActivity.getString(R.string.BOOKSHELF_MY_LIBRARY));

		Bundle extra = getExtras();
		BookshelfOverlayAdapter os = bookshelfActivity.getOverlayAdapter();
		os.setNavigationList((ArrayList<JSONObject>) extra.getSerializable("navigationList"));
		os.notifyDataSetChanged();



		TextView cancelButton = (TextView) bookshelfActivity
				.findViewById(R.id.txtCancel);

		if (cancelButton != null) {
			cancelButton.setText(R.string.COMMON_CANCEL);
		}

		TextView extendMembershipBtn = (TextView) bookshelfActivity
				.findViewById(R.id.btnExtendMembership);
		if (extendMembershipBtn != null) {
			extendMembershipBtn.setText(R.string.BOOKSHELF_EXTEND_MEMBERSHIP);
		}

		TextView sortButton = (TextView) bookshelfActivity
				.findViewById(R.id.btnSortBy);
		if (sortButton != null) {
			sortButton.setText(R.string.BOOKSHELF_SORT_BY);
		}

		bookshelfActivity.refreshCurrentTab();
		updateTabTitles();

	}

	private void updateTabTitles() {

		// Tab id i is assumed to belong to child i of the tab widget; an unknown id gets an empty
		// title.
		List<String> tabs = bookshelfActivity.getTabIds();
		if (tabs == null) {
			return;
		}
		for (int i = 0; i < tabs.size(); i++) {

			setTabTitle(i, tabTitle(tabs.get(i)));
		}

	}

	private void setTabTitle(int index, String title) {

		TabWidget tabs = bookshelfActivity.getTabHost()
				.getTabWidget();

		// The child at index must exist and contain a tabsText view, since neither is checked.
		TextView tabTextView = (TextView) tabs.getChildAt(index).findViewById(
				R.id.tabsText);
		tabTextView.setText("" + title);

	}

	/**
	 * Maps portal, library, organization and eReader 1.0 to their tab strings; any other key
	 * returns an empty string.
	 */
	private String tabTitle(String tabKey) {
		String title = "";
		if (tabKey.equals("portal")) {
			title = bookshelfActivity
					.getString(R.string.BOOKSHELF_TAB_BOUGHT);
		} else if (tabKey.equals("library")) {
			title = bookshelfActivity
					.getString(R.string.BOOKSHELF_TAB_BORROWED);
		} else if (tabKey.equals("organization")) {
			title = bookshelfActivity
					.getString(R.string.BOOKSHELF_TAB_ASSIGNED);
		} else if (tabKey.equals("eReader 1.0")) {
			title = bookshelfActivity.getString(R.string.BOOKSHELF_TAB_OP1);
		}

		return title;
	}

	@Override
	public Bundle getExtras() {

		// Each menu entry is added only when its boolean resource is true, and in this fixed
		// order. An exception stops the remaining entries, but the list built so far is still
		// returned under navigationList. Help and Help Overlay share the same label.
		Bundle b = new Bundle();
		navigationItems = new ArrayList<JSONObject>();
		try {

			if (resources.getBoolean(R.bool.useNativeXAPIReportInBookshelf)) {
				addNavigationItem("report",
						bookshelfActivity.getString(R.string.COMMON_REPORT_XAPI),
						null);
			}

			if (resources.getBoolean(R.bool.useNativeMyProfile)) {
				addNavigationItem(
						"myProfile",
						bookshelfActivity
								.getString(R.string.BOOKSHELF_SIDE_DRAWER_MY_PROFILE),
						null);
			}

			if (resources.getBoolean(R.bool.useNativeAboutInBookshelf)) {
				addNavigationItem("aboutUs",
						bookshelfActivity.getString(R.string.COMMON_ABOUT_US),
						null);
			}

			if (resources.getBoolean(R.bool.useNativeHelp)) {
				addNavigationItem("Help",
						bookshelfActivity.getString(R.string.COMMON_HELP), null);
			}

			if(resources.getBoolean(R.bool.useNativeHelpOverlay)){
				addNavigationItem("Help Overlay",
						bookshelfActivity.getString(R.string.COMMON_HELP), null);
			}

			if (resources.getBoolean(R.bool.raise_ticket)) {
				addNavigationItem("Raise Tickets",
						bookshelfActivity.getString(R.string.COMMON_RAISE_TICKET),
						null);
			}

			// Only the language entry has a subtitle: the display name of the current language.
			if (resources.getBoolean(R.bool.useLanguageOptionInBookshelf)) {
				addNavigationItem("language",
						bookshelfActivity.getString(R.string.COMMON_LANGUAGE),
						currentLanguageName());
			}

			if (resources.getBoolean(R.bool.useNativeSupportInBookshelf)) {
				addNavigationItem(
						"Support",
						bookshelfActivity
								.getString(R.string.BOOKSHELF_SIDE_DRAWER_SUPPORT),
						null);
			}

			if (resources.getBoolean(R.bool.useNativeLogoutOption)) {
				addNavigationItem("Logout",
						bookshelfActivity.getString(R.string.COMMON_LOGOUT),
						null);
			}

		} catch (Exception jse) {
			jse.printStackTrace();
		}

		b.putSerializable("navigationList", navigationItems);
		return b;

	}

	/**
	 * org.json's put with a null value removes the key, so an item with a null subtitle has no
	 * subtitle field at all. A failure is only logged, and the item is then not added.
	 */
	private void addNavigationItem(String key, String value,
								   String subtitle) {
		try {
			JSONObject json = new JSONObject();
			json.put("key", key);
			json.put("value", value);
			json.put("subtitle", subtitle);
			navigationItems.add(json);
		} catch (Exception jse) {
			jse.printStackTrace();
		}

	}

	@Override
	public void finishView() {

		// The help web page opens only while NetworkChangeReceiver.a reports a connection;
		// otherwise the no-internet toast is shown.
		if (NetworkChangeReceiver.a(bookshelfActivity.getApplicationContext())) {

			Intent intent = new Intent(bookshelfActivity, WebviewActivity.class);
			intent.putExtra("url", "https://ebooks.example/op2_publisher_content/index.html");

			intent.putExtra("title",
					bookshelfActivity.getString(R.string.COMMON_HELP));
			bookshelfActivity.startActivity(intent);

		} else {

			showMessage2(bookshelfActivity
					.getResources()
					.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
		}
	}

	@Override
	public void dismissDialog() {

		// Runs only when useNativeHelpOverlay is true. It passes the number of books in the
		// current tab and whether the view mode is the grid mode to the overlay screen.
		Boolean b = bookshelfActivity.getResources().getBoolean(R.bool.useNativeHelpOverlay);
		if(b){

			int bookShelfBooks = bookshelfActivity.getBooksForTab(bookshelfActivity.getCurrentTabId()).size();

			bookshelfActivity.startActivity(new Intent(bookshelfActivity,UserInstructionOverlay.class)
					.putExtra("bookshelf_overlay_key",true)
					.putExtra("books_count",bookShelfBooks)
					.putExtra(Constants.gridViewMode,bookshelfActivity.bookshelfView.equals(Constants.gridViewMode)));
		}


	}

	@Override
	public void showSearch() {

		// Opens Constants.googleUrl in the web view, titled with the report string.
		Intent intent = new Intent(bookshelfActivity, WebviewActivity.class);
		intent.putExtra("url", Constants.googleUrl);

		intent.putExtra("title",
				bookshelfActivity.getString(R.string.COMMON_REPORT_XAPI));

		bookshelfActivity.startActivity(intent);
	}

	/**
	 * Same code-to-name mapping as reload, with English as the fallback.
	 */
	private String currentLanguageName() {

		String selectedLanguage = bookshelfActivity
				.getString(R.string.BOOKSHELF_LANGUAGE_ENGLISH);

		String languageCode = settingsUtil
				.getSelectedLanguage(bookshelfActivity);

		if (languageCode.equals("vi")) {
			selectedLanguage = bookshelfActivity
					.getString(R.string.BOOKSHELF_LANGUAGE_VIETNAMESE);

		} else if (languageCode.equals("ja")) {

			selectedLanguage = bookshelfActivity
					.getString(R.string.JAPANESE);

		} else if (languageCode.equals("ar")) {
			selectedLanguage = bookshelfActivity
					.getString(R.string.BOOKSHELF_LANGUAGE_ARABIC);
		}
		return selectedLanguage;

	}

	@Override
	public void setShelfName(String bookKey)
	{
		// The book must exist. When pickEnvironment is false the link stays empty; moveBook still
		// passes it on, and openUrl ignores an empty URL.
		Book book = libraryProxy.findBookById(bookKey);
		String isbn = book.getIsbn();
		String link = "";
		if(pickEnvironment){

			link = "http://store.example/prod/store/"+ resources.getString(R.string.buyBook) +isbn;
		}
		moveBook("url", link);
	}

	@Override
	public void showBookDetail(String bookKey){

		// Same as setShelfName but uses the extendBook resource; the ISBN is appended at the end
		// of the link.
		Book book = libraryProxy.findBookById(bookKey);
		String isbn = book.getIsbn();

		String link = "";

		if(pickEnvironment){
			link = "http://store.example/prod/store/"+ resources.getString(R.string.extendBook) +isbn;
		}

		moveBook("url", link);
	}

	@Override
	public void removeGroup(String bookKey) {

		// The book must have a library subscription; its id is posted from a background thread.
		// The json field is written in doInBackground and read in onPostExecute on the main
		// thread.
		Book book = libraryProxy.findBookById(bookKey);
		Subscription subscription = book.findSubscription("library");
		final String subscriptionId = subscription.getId();
		final String bookId = bookKey;

		AsyncTask<Void, Void, Void> backgroundTask = new AsyncTask<Void, Void, Void>() {
			JSONObject json = null;

			@Override
			protected Void doInBackground(Void... arg0) {
				HttpClient2 httpClient = new HttpClient2();
				JSONObject postData = null;
                try {
                    postData = new JSONObject();
					postData.put("subscriptionId", subscriptionId);

				} catch (JSONException e) {

					e.printStackTrace();
				}
				try {
					String url = ApiUrls.returnToLibraryUrl();
					String jsonResponse = httpClient.post(url, postData.toString(), null);
					// Keeps the text from the first opening brace to the last closing brace, so
					// surrounding text is dropped. A response with no brace makes substring throw;
					// that is caught and json becomes null.
					jsonResponse = jsonResponse.substring(
							jsonResponse.indexOf("{"),
							jsonResponse.lastIndexOf("}") + 1);
					json = new JSONObject(jsonResponse);

				} catch (Exception e) {

					e.printStackTrace();
					json = null;

				}
				return null;

			}

			@Override
			protected void onPostExecute(Void result) {
				handleReturnResult(result);

			}

			// An error key is forwarded with its message through proxyFacade.a under
			// INITIALIZE_EXCEPTION_HANLDER, and the success check still runs. Only a success value
			// equal to the string true removes the subscription and refreshes the tabs; every
			// other outcome shows the return-failed toast.
			protected void handleReturnResult(Void result) {
				try {
					if (json != null) {

						if (json.has("error")) {
							String error = json.optString("error");

							proxyFacade.a("INITIALIZE_EXCEPTION_HANLDER", error,
									json.optString("message"));
						}
						if (json.has(Constants.successKey)) {

							if (json.getString(Constants.successKey).equals(
									"true")) {
								libraryProxy
										.removeSubscription(bookId);
								bookshelfActivity.refreshTabData();
								return;

							}

						}

					}
					showMessage2(bookshelfActivity.getResources().getString(
							R.string.BOOKSHELF_BOOK_RETURNED_FAILED));
				} catch (Exception ex) {

					ex.printStackTrace();
					showMessage2(bookshelfActivity.getResources().getString(
							R.string.BOOKSHELF_BOOK_RETURNED_FAILED));
				}

				super.onPostExecute(result);

			}
		};

		backgroundTask.execute();

	}

	@Override
	public License getBookDetail(String planId) {

		// Returns whatever libraryProxy.findMembership gives for the plan id; clearCache calls
		// this with library.
		return libraryProxy.findMembership(planId);
	}

	@Override
	public void moveBook(String key, String value) {
		// extendMembership and borrowLibraryBook build store links only when pickEnvironment is
		// true. url uses the value as given, and any other key leaves the link empty. The null
		// check is on value, not on link; for example clearCache passes an empty value, so the
		// borrow link still opens.
		String link = "";
		if(key.equals("extendMembership")){
			if(pickEnvironment){
				link = "http://store.example/prod/store/"+ resources.getString(R.string.extendMembershipUrl);
			}
		} else if(key.equals("borrowLibraryBook")){
			if(pickEnvironment){
				link = "http://store.example/prod/store/"+ resources.getString(R.string.borrowBooksUrl);
			}
		} else if(key.equals("url")){

			link = value;
		}

		if(value != null){
			openUrl(link);
		}
	}

	private void openUrl(String url){
		if(!url.equals("") && url.indexOf("http://") < 0 && url.indexOf("https://") <0){
			url = "http://" + url;
		}
		if(!url.equals("")){
			try{
				openBrowser(url, false,false);

			}catch (Exception ex){
				try{
					openBrowser(url,true, true);
				}catch (Exception ex2){
					ex2.printStackTrace();
				}
			}
		}

	}

	/**
	 * The URI is already set by the intent constructor. forceNativeBrowser pins the intent to the
	 * stock browser activity, and launching throws if that activity is absent.
	 */
	private void openBrowser(String url,Boolean modifyBrowserUri, Boolean forceNativeBrowser) {

		Uri webpage = Uri.parse(url);

		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		if(!modifyBrowserUri){

			intent.setData(webpage);
		}
		if(forceNativeBrowser){
			intent.setClassName("com.android.browser",
					"com.android.browser.BrowserActivity");
		}

		bookshelfActivity.startActivity(intent);
	}


	@Override
	public void clearCache() {
		// A limit of -1 is replaced by Constants.defaultLimit. Below the limit the borrow page
		// opens. At or above it, the max-books message is shown with [] replaced by the quoted
		// limit; for example a limit of 5 gives '5'.
		int maxlimit = getBookDetail(
				"library").getLimit();
		if (maxlimit == -1) {
			maxlimit = Constants.defaultLimit;
		}

		if (getCount() < maxlimit) {
			moveBook("borrowLibraryBook", "");
		} else {
			String maxBooksMsg = resources.getString(
					R.string.BOOKSHELF_MAX_BOOKS_MSG).replace("[]",
					"'" + String.valueOf(maxlimit) + "'");
			showMessage2(maxBooksMsg);
		}

	}


	@Override
	public int getCount() {
		// The count used against the borrow limit comes from libraryProxy.getLastIndex.
		return libraryProxy.getLastIndex();
	}

	@Override
	public int getBookStatus(String sortType) {

		// startTime and any name sort return the proxy's status. lastRead sorts but leaves the
		// status at 0. Any other string, such as ascending, goes to sortByName. Tab data is
		// refreshed after every sort.
		int status = 0;
		if (sortType.equals("startTime")) {
			status = libraryProxy.sortByTimestamp();
		}else if(sortType.equals("lastRead")){
			libraryProxy.sortByLastRead();

		}
		else {
			status = libraryProxy.sortByName(sortType);

		}

		bookshelfActivity.refreshTabData();

		return status;

	}


	@Override
	public void showPrompt(String keyword) {
		// Passes the keyword to libraryProxy.searchBooks; the results arrive later as
		// bookshelfSearchActionPerformed.
		libraryProxy.searchBooks(keyword);

	}


	@Override
	public void showSync() {

		// Clears the current search. openReader calls this before it leaves the shelf.
		libraryProxy.clearSearch();

	}

	@Override
	public String getUserId() {

		// Returns the current search query from libraryProxy.
		return libraryProxy.getSearchQuery();
	}

	@Override
	public void showOffline() {
		// Opens SortByView with request code 6, passing the display title of the saved sort type
		// and the current tab. The saved sort type must not be null, since sortOrderTitle calls
		// equals on it.
		Intent sortIntent = new Intent(bookshelfActivity, SortByView.class);

		AppUtils utils = AppUtils.getInstance();
		String sortType = utils.getSortType(bookshelfActivity);

		sortIntent.putExtra("sortData", sortOrderTitle(sortType));
		sortIntent.putExtra("selectedTab", bookshelfActivity.getCurrentTabId());
		bookshelfActivity.startActivityForResult(sortIntent,
                6);
	}

	/**
	 * Maps ascending, descending, startTime and lastRead to their labels; any other type gives an
	 * empty string.
	 */
	public String sortOrderTitle(String sortType) {

		String sortTypeView = "";
		if (sortType.equals("ascending")) {

			sortTypeView = bookshelfActivity
					.getString(R.string.BOOKSHELF_NAME_A_Z);
		} else if (sortType.equals("descending")) {

			sortTypeView = bookshelfActivity
					.getString(R.string.BOOKSHELF_NAME_Z_A);
		} else if (sortType.equals("startTime")) {

			sortTypeView = bookshelfActivity
					.getString(R.string.BOOKSHELF_RECENTLY_ADDED);
		}else if (sortType.equals("lastRead")) {

			sortTypeView = bookshelfActivity
					.getString(R.string.BOOKSHELF_LAST_READ);
		}
		return sortTypeView;
	}

	@Override
	public void searchBooks(String string) {

		// Reverse of sortOrderTitle: an unknown label saves ascending. This only stores the sort
		// type and does not sort the books itself.
		String type = "ascending";

		if (string.equals(bookshelfActivity
				.getString(R.string.BOOKSHELF_NAME_A_Z))) {
			type = "ascending";
		} else if (string.equals(bookshelfActivity
				.getString(R.string.BOOKSHELF_NAME_Z_A))) {
			type = "descending";

		} else if (string.equals(bookshelfActivity
				.getString(R.string.BOOKSHELF_RECENTLY_ADDED))) {

			type = "startTime";
		}else if (string.equals(bookshelfActivity
				.getString(R.string.BOOKSHELF_LAST_READ))) {

			type = "lastRead";
		}

		settingsUtil.setSortType(bookshelfActivity, type);



	}
	public void updateBookStatus(final String code, final boolean isFromRedeem,String bookId){
		// Forwards the code, the redeem flag and the book id to libraryProxy.redeemCode.
		libraryProxy.redeemCode(code, isFromRedeem, bookId);
	}

	@Override
	public void onRetry() {
		Log.d("Deep", "handleDataSchemeLaunch--Mediator");
		// Removes any saved resume id first, so hideLoading does not also open a book alongside
		// the deep link.
		bookshelfActivity.getSharedPreferences("bookId", 0).edit().remove("id").commit();

		if (proxyFacade.h("DEEPLINKING_PROXY")) {
			dataSchemeProxy = (DataSchemeProxy) proxyFacade
					.k("DEEPLINKING_PROXY");
			Log.d("Deep", "handleDataSchemeLaunch,,proxy exist--Mediator");
			dataSchemeModel = dataSchemeProxy.getDeeplinkingData();
			if (dataSchemeModel != null) {
				Log.d("Deep", "DataSchemeModel, bookId--" + dataSchemeModel.getBookId());
				// invite links are validated first; the result arrives as a notification
				if (dataSchemeModel.getScreenName().equals("invite")) {
					dataSchemeProxy.validateInvite(dataSchemeModel.getJson().optString("invite"));
					return;
				}
				handleDataScheme(dataSchemeModel.getBookId(),dataSchemeModel.getScreenName(),dataSchemeModel.getIsbn());
				destroyDataSchemeInstance();
			}
		}
		bookshelfActivity.clearDeepLink();
	}

	@Override
	public void onRefresh() {
		Log.d("Deep", "handleDataSchemeLaunch--Mediator");

		// Only adjusts shelf visibility from the link; the deep link data is kept for onRetry to
		// handle.
		if (proxyFacade.h("DEEPLINKING_PROXY")) {
			dataSchemeProxy = (DataSchemeProxy) proxyFacade
					.k("DEEPLINKING_PROXY");
			Log.d("Deep", "handleDataSchemeLaunch,,proxy exist--Mediator");
			dataSchemeModel = dataSchemeProxy.getDeeplinkingData();
			if (dataSchemeModel != null) {
				Log.d("Deep", "DataSchemeModel, bookId--" + dataSchemeModel.getBookId());
				updateBookshelfVisibility(dataSchemeModel.getBookId(),dataSchemeModel.getScreenName(),dataSchemeModel.getIsbn());
			}
		}
	}

	/**
	 * An overview link hides the shelf. A book link with no id shows it; otherwise the shelf is
	 * shown only when libraryProxy.getBookIndex returns 0 for that id.
	 */
	private void updateBookshelfVisibility(String bookId, String screen, String isbn) {
		if (screen.equals("overview")) {
			bookshelfActivity.setBookshelfVisible(false);
		} else if (screen.equals("book")) {
			Log.d("Deep", "DataSchemeBookId--" + bookId);
			if (bookId == null) {
				bookshelfActivity.setBookshelfVisible(true);
				return;
			}
			if (libraryProxy.getBookIndex(bookId) == 0) {
				bookshelfActivity.setBookshelfVisible(true);
			} else {
				bookshelfActivity.setBookshelfVisible(false);
			}
		} else if (!screen.equals("myGroupsActivity")) {
			screen.equals("redeemScreen");
		}
	}

	protected void handleDataScheme(String bookId, String screen, String isbn) {
		// Closes any overview first. A bookshelf link applies the plan filter. Other screens look
		// up the book by id, or by ISBN when there is no id. With no book and no usable id, an
		// invalid-book toast is shown and the link is dropped.
		dismissOverview();
		if (screen != null && !screen.equals("")) {
			if (screen.equals("bookshelf")) {
				showBookshelfTab();
			} else {
				Book b = null;
				Log.d("Deep", "DataSchemeBookId--" + bookId);
				if (bookId != null) {
					b = libraryProxy.findBookById(bookId);
				} else if (isbn != null) {
					b = libraryProxy.findBookByKey(isbn);
				}
				if (b == null && (bookId == null || bookId.length() <= 0)) {
					showMessage2(bookshelfActivity.getResources().getString(R.string.SERVICE_ERROR_INAVLID_BOOK));
					destroyDataSchemeInstance();
					return;
				}
				int downloadStatus;
				// An id that finds no book is still launched with download status 0 and the id as
				// given. A found book supplies its own download status and id.
				if (b == null && bookId != null && bookId.length() > 0) {
					downloadStatus = 0;
				} else {
					downloadStatus = b.getDownloadStatus();
					bookId = b.getId();
				}
				launchBook(screen, bookId, downloadStatus);
			}
		}
		bookshelfActivity.clearDeepLink();
	}

	private void dismissOverview() {

		if (overviewActivity != null) {
			overviewActivity.finish();
			overviewActivity = null;
		}
	}

	private void showBookshelfTab(){
		String planId = dataSchemeModel.getPlanId();
		if (planId != null && !planId.equals("")) {
			saveSubjectFilter(planId,dataSchemeModel.getSubjectName());
			if(libraryProxy != null){
				libraryProxy.fetchPlanDetails(dataSchemeModel.getJson());
			}
		}

	}

	private void launchBook(String screen, String bookId, int downloadState) {
		// An overview link opens through showOverview. A book link opens the reader unless
		// getLaunchMessage returns a message, in which case the message is shown and the link
		// cleared. A groups link opens MyGroupsActivity with the link's group id.
		if (screen.equals("overview")) {
			showOverview(bookId);
			return;
		} else if (screen.equals("book")) {
			Log.d("Deep", "launchReader--");
			String message = getLaunchMessage(bookId, downloadState);
			if (!message.equals("")) {
				showMessage2(message);
				bookshelfActivity.clearDeepLink();
			}else
				launchReaderWithDataScheme(bookId);
		} else if (screen.equals("redeemScreen")) {
			// groupId stays set through the detail and table-of-contents fetch, so that
			// openOverview adds isRedeemScreen. showOverview clears it; openBookDetail does not.
			groupId = dataSchemeModel.getGroupId();
			fetchRedeemBook(bookId);
		} else if (screen.equals("myGroupsActivity")) {
			groupId = dataSchemeModel.getGroupId();
			setBookFlagState(bookId,true);
		}
	}

	/**
	 * Returns early while an overview is attached. When offline, the deep link is cleared instead
	 * of asking downloadProxy for the book details.
	 */
	private void fetchRedeemBook(String bookId) {
		if(overviewActivity !=null)
			return;
		currentBookKey = bookId;
		if (NetworkChangeReceiver.a(bookshelfActivity.getApplicationContext())) {
			downloadProxy.fetchBookDetails(bookId);
		} else {
			bookshelfActivity.clearDeepLink();
		}
	}

	private void launchReaderWithDataScheme(String bookKey) {
		Log.d("Deep", "launchReaderWithDataScheme");
		Intent intent = new Intent(bookshelfActivity, ReaderActivity.class);
		// REORDER_TO_FRONT brings an existing reader instance forward instead of stacking a new
		// one. The link's spine becomes idref, its lesson id becomes href, and the launch origin
		// is 6.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Bundle bundle = new Bundle();

		libraryProxy.openBook(bookKey);
		String href = "", idref = "";

		idref = dataSchemeModel.getSpine();
		href = dataSchemeModel.getLessonId();

		bundle.putString("key", bookKey);
		bundle.putString("href", href);
		bundle.putString("idref", idref);
		bundle.putInt("readerLaunchOrigin", 6);

		intent.putExtras(bundle);

		libraryProxy.updateUserRole(bookshelfActivity.getCurrentTabId());

		bookshelfActivity.startActivityForResult(intent, 2);
	}

	protected String getLaunchMessage(String bookKey,int downloadState){
		// bookStatus runs first, so the book must resolve even when the download check wins. A
		// download state below 1 returns the download message before any restriction is checked;
		// for example state 0 on a revoked book gives the download message. An empty result means
		// the reader may open.
		String bookRestriction = bookStatus(bookKey);
		String errorMessage = "";

		if (downloadState < 1) {
			errorMessage = bookshelfActivity.getString(R.string.BOOKSHELF_DOWNLOAD_MSG);
			return errorMessage;
		}

		if (bookRestriction.equals("revokedBook")) {
			errorMessage = bookshelfActivity.getString(R.string.COMMON_REVOKED_MSG);
		} else if (bookRestriction.equals("expired")) {
			errorMessage = bookshelfActivity.getString(R.string.COMMON_EXPIRED_MSG);
		} else if (bookRestriction.equals("outdated")) {
			errorMessage = bookshelfActivity.getString(R.string.COMMON_OUTDATED_VERSION_MSG);
		}

		return errorMessage;
	}

	public void destroyDataSchemeInstance(){
		// The key is passed to g only when h finds it, and both deep link fields are always
		// nulled. Callers read dataSchemeModel before calling this.
		if (proxyFacade.h("DEEPLINKING_PROXY")) {
			Log.d("Deep", "destroyDataSchemeInstance--Mediator");
			proxyFacade.g("DEEPLINKING_PROXY");
		}

		dataSchemeProxy = null;
		dataSchemeModel = null;
		bookshelfActivity.setLoadedFromDeepLink(false);
	}

	// for deepLinkModel
	AlertDialog.Builder loginDialog;

	/**
	 * The Continue button of the different-user dialog only closes it; the current session stays.
	 */
	DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
		}
	};

	/**
	 * The Sign in button runs startDownload, closes the dialog and finishes the bookshelf
	 * activity.
	 */
	DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			startDownload();
			dialog.dismiss();
			bookshelfActivity.finish();
		}
	};


	/**
	 * checks whether already logged in under same user or different one
	 *
	 * @param user2
	 */
	protected boolean checkDifferentUser(String user2) {

		// userSession is reloaded from userProxy when it is null, before the comparison.
		if (userSession == null) {
			userSession = userProxy.getUserInfo();
		}

		// Ids are compared ignoring case, and a match returns true with no dialog. On a mismatch,
		// userName in the message is replaced with the signed-in user's name, and a non-cancelable
		// dialog is shown on loginDialog, which must already be built. The method then returns
		// false.
		if (!userSession.getId().equalsIgnoreCase(user2)) {

			loginDialog.setCancelable(false);
			String ORGuserMessage = bookshelfActivity.getResources().getString(R.string.login_differnt_user);

			if (ORGuserMessage != null && ORGuserMessage.contains("userName")){
				ORGuserMessage = ORGuserMessage.replaceAll("userName",userSession.getName());
			}

			loginDialog
					.setMessage(ORGuserMessage);

			loginDialog.setPositiveButton(R.string.CONTINUE,
					dismissListener);

			loginDialog.setNegativeButton(R.string.SIGN_IN,
					logoutListener);
			loginDialog.create();
			loginDialog.show();
			return false;
		}
		return true;
	}

	@Override
	public void refreshBooks() {

		// Builds form-style data from the user's email, the app version name (empty if the lookup
		// fails) and SessionState's current book id in the accesstoken field. It then opens
		// Constants.feedbackUrl in the web view with the raise-ticket title.
		String bookId = SessionState.getInstance().getCurrentBookId();
		String versionName = "";

		try {
			PackageInfo pInfo = bookshelfActivity.getPackageManager()
					.getPackageInfo(bookshelfActivity.getPackageName(), 0);
			versionName = pInfo.versionName;

		} catch (Exception e) {

			e.printStackTrace();
		}

		String data = "email=" + userSession.getEmail()
				+ "&appversion=" + versionName + "&accesstoken=" + bookId;
		Intent intent = new Intent(bookshelfActivity, WebviewActivity.class);
		intent.putExtra("url", Constants.feedbackUrl);
		intent.putExtra("title",
				bookshelfActivity.getString(R.string.COMMON_RAISE_TICKET));
		intent.putExtra("data", data);
		intent.putExtra("launchRaiseTicketHTML", true);

		bookshelfActivity.startActivity(intent);
	}

	private void startDownloadService() {

		// Starts DownloadService only when AppProcessHelper reports it is not running, so repeated
		// loads do not start it again.
		if (!AppProcessHelper.isServiceRunning(bookshelfActivity, "com.taldatra.service.DownloadService")) {
			Log.i("Download Service","Service start from bookshelf mediator");
			bookshelfActivity.startService(new Intent(bookshelfActivity, DownloadService.class));
		}
	}

	@Override
	public void setBookFlagState(String bookId, boolean fromDeeplinking) {
		// The deep link extras are added only when fromDeeplinking is true and groupId is set.
		// groupId is cleared on every call. The found book becomes the current book, and
		// AppState.accessToken is passed under Constants.roleIdKey.
		Intent intent = new Intent(bookshelfActivity, MyGroupsActivity.class);
		if(fromDeeplinking && groupId != null){
			intent.putExtra("isFromDeeplinking",true);
			intent.putExtra("groupId", groupId);
		}
		groupId = null;
		Book book = libraryProxy.findBookById(bookId);
		libraryProxy.setCurrentBook(book);
		libraryProxy.updateUserRole(bookshelfActivity.getCurrentTabId());
		intent.putExtra(Constants.roleIdKey, AppState.accessToken);
		bookshelfActivity.startActivity(intent);
	}

	public BookshelfActivity getActivity() {
		return bookshelfActivity;
	}
}
