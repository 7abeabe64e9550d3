/*
 * Runs the bookshelf screen. onCreate registers the activity with the shared OpenPageFacade under
 * "INITIALIZE_BOOKSHELF", then builds a BookshelfDrawer presenter, the content fragment and, when
 * enabled, one tab per id in the tabs resource array. Right after initControllers, onCreate
 * dereferences bookshelfController, so onProxyReady must have supplied the controller during that
 * registration. Membership data arrives through onMembershipLoaded or onBookshelfLoaded as a
 * JSONObject holding Java lists of License and Book objects, and the current tab's list is pushed
 * into its fragment. Fragment events, drawer clicks, search text and activity results are
 * forwarded to the controller, while stored preference flags decide between fingerprint dialogs
 * and a one-time deprecation dialog.
 */
package com.tordenex.bookshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.crashlytics.android.Crashlytics;
import com.taldatra.customviews.NonSwipeableViewPager;
import com.taldatra.dialog.LoadingDialog;
import com.taldatra.event.DataEvent;
import com.taldatra.util.AppUtils;
import com.taldatra.util.DebugLog;
import com.taldatra.util.DownloadManager2;
import com.tordenex.adapter.AppController;
import com.tordenex.adapter.BookshelfOverlayAdapter;
import com.tordenex.bookshelf.mediator.BookshelfInitializer;
import com.tordenex.bookshelf.mediator2.BookshelfController;
import com.tordenex.bookshelf.mediator2.BookshelfViewMediator;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.License;
import com.tordenex.tracking.Analytics;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.SessionState;
import com.tordenex.components.AccessCodeDialog;
import com.tordenex.login.FingerprintDialogFragment;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.main.ProxyCallback;
import com.tordenex.main.UserInstructionOverlay;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.Account;
import com.tordenex.main.user.UserProxy;
import com.tordenex.webview.WebviewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, ProxyCallback, Observer {
	/**
	 * Fragment class handed to AppController for every tab spec; assigned in createTabs before any
	 * tab is added.
	 */
	private Class<?> fragmentClass;
	private BookshelfFragment contentFragment = null;
	private AppController appController = null;
	private TabHost tabHost;
	private NonSwipeableViewPager viewPager;
	private List<String> tabIds;
	private AppUtils appPrefs;
	private Resources resources;
	/**
	 * Id of the visible tab, used as the key into membershipJson and tabIds. It becomes
	 * "organization" when tabs are hidden and is replaced on every tab change.
	 */
	private String currentTabId = "portal";
	/**
	 * Last loaded bookshelf data. It stays null until the first load, and getBooksForTab and
	 * refreshFragment return early while it is null.
	 */
	private JSONObject membershipJson = null;
	/**
	 * Filled only when the activity was started from a deep link carrying an "isbn" extra.
	 */
	private String isbn = "";
	private String bookId = "";
	private ImageView noResultImage;
	private TextView noResultText;
	private Button redeemButton;
	private TextView redeemText;
	private LinearLayout redeemLayout;
	/**
	 * Current view mode, compared against Constants.listViewMode and Constants.gridViewMode;
	 * starts from the defaultBookshelfView string resource.
	 */
	public String bookshelfView = "";
	/**
	 * Set true in onCreate so the first delayed refreshRunnable after creation leaves the loading
	 * indicator showing; each run resets it to false.
	 */
	private Boolean skipRefresh = false;
	/**
	 * True only when the showBookshelfTabs resource is true and the controller reports isEditing;
	 * it gates every tab-related step.
	 */
	private Boolean showTabs = true;
	private MenuItem searchMenuItem = null;
	private FingerprintManager fingerprintManager;
	private boolean fingerprintPrompted;
	private OpenPageFacade viewMediator;
	private BookshelfController bookshelfController;
	private Account userProxy;
	private BookshelfDrawer bookshelfPresenter;
	/**
	 * Read from resources in onCreateOptionsMenu; showNoBooksMessage shows the redeem layout only
	 * when this is true.
	 */
	boolean showRedeem = false;
	/**
	 * Read by onPrepareOptionsMenu to show or hide the search action; showNoBooksMessage and
	 * setSearchEnabled change it.
	 */
	public boolean searchEnabled = false;
	private boolean loadedFromDeepLink;
	/**
	 * When true, onPrepareOptionsMenu leaves the search item's visibility unchanged and
	 * onBookshelfLoaded skips tab adjustment.
	 */
	private boolean offlineMode;
	private int booksCount;
	/**
	 * Gates the deprecation dialog in promptFingerprintIfNeeded; changed through
	 * setBookshelfVisible.
	 */
	private boolean ready = true;

	/**
	 * Posted one second after each onResume. Because onCreate sets skipRefresh, the first run
	 * after creation skips hideLoading, while later resumes hide the loading indicator.
	 */
	Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			if (!skipRefresh && bookshelfController != null) {
				bookshelfController.hideLoading();
			}
			skipRefresh = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.BaseStyle);
		Log.d("deeplinking", "-----onCreate called of Bookshelf Activity-----");
		// Makes the first refreshRunnable after creation skip hiding the loading indicator.
		skipRefresh = true;
		AppUtils.ensureInstance();
		appPrefs = AppUtils.getInstance();
		resources = getResources();
		// The language is applied before super.onCreate, and only when the bookshelf language
		// option is on.
		if (resources.getBoolean(R.bool.useLanguageOptionInBookshelf)) {
			appPrefs.ensureLanguage(this);
		}
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		Intent intent = getIntent();
		// Deep-link extras are read only when "loadedFromDataScheme" is true; otherwise isbn and
		// bookId keep their empty defaults.
		loadedFromDeepLink = intent.getBooleanExtra("loadedFromDataScheme",
				false);
		if (loadedFromDeepLink) {

			if (intent.hasExtra("isbn")) {
				this.isbn = intent.getStringExtra("isbn");
			}
			if (intent.hasExtra("bookId")) {
				this.bookId = intent.getStringExtra("bookId");
			}
		}

		// start the download manager
		DownloadManager2.install(this);

		// Must run before the next lines: it sets userProxy, which is read below, and registration
		// is where the controller used at the getExtras call is expected to arrive.
		initControllers();

		bookshelfPresenter = new BookshelfDrawer(this);

		Bundle extras = bookshelfController.getExtras();
		bookshelfPresenter.setup(userProxy.getName(), extras);

		initFragment();
		AppUtils.setPrefBoolean(this,
				"IS_APP_LAUNCHED_FIRST_TIME_PREFERNCE_VALUE", false);

		// Tabs need both the resource flag and controller.isEditing(). For example, flag true but
		// isEditing false gives no tabs, and currentTabId is fixed to "organization".
		showTabs = getResources().getBoolean(R.bool.showBookshelfTabs);
		if (showTabs) {
			showTabs = bookshelfController.isEditing();
		}

		bookshelfView = resources.getString(R.string.defaultBookshelfView);

		if (showTabs) {
			setupTabs();
		} else {
			currentTabId = "organization";
		}
		this.noResultText = (TextView) findViewById(R.id.txtNoResultFound);
		this.noResultImage = (ImageView) findViewById(R.id.imgNoResultFound);
		setCrashlyticsUser();
		loadSubjectFilter();
		DebugLog.debug("called", "oncreate");
		bookshelfController.onRefresh();
		// FingerprintManager exists from API 23. Below that, the field stays null and onCreate
		// goes straight to promptFingerprintIfNeeded.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			this.fingerprintManager = getSystemService(FingerprintManager.class);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			this.resolveFingerprintPrompt();
		} else {
			this.promptFingerprintIfNeeded();

		}
	}

	/**
	 * Shows the yes/no offer only on API 23+ with fingerprint hardware and at least one enrolled
	 * fingerprint; fingerprintManager must already be set by onCreate. The dialog cannot be
	 * dismissed without choosing.
	 */
	public void showFingerprintPrompt() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (fingerprintManager.isHardwareDetected()
					&& fingerprintManager.hasEnrolledFingerprints()) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						BookshelfActivity.this);
				alertDialogBuilder
						.setTitle(R.string.bookshelf_Enable_fingerprint_popup);
				alertDialogBuilder
						.setMessage(R.string.bookshelf_Enable_fingerprint_popup_content);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton(
						R.string.alertdialog_btn_YES,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showLoginDialog();
								dialog.cancel();
							}
						});
				alertDialogBuilder.setNegativeButton(
						R.string.alertdialog_btn_NO,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Declining stores popup=true and buttonClick=false.
								// checkFingerprintState then matches neither of its branches, so
								// the offer does not come back.
								AppUtils.setPrefBoolean(
										BookshelfActivity.this,
										"FINGERPRINT_POPUP_PREFERNCE_VALUE",
										true);
								AppUtils.setPrefBoolean(
										BookshelfActivity.this,
										"FINGERPRINT_BUTTON_CLICK_PREFERNCE_VALUE",
										false);
								dialog.cancel();
								promptFingerprintIfNeeded();
							}
						});
				alertDialogBuilder.show();
			}
		}
	}

	public void showLoginDialog() {
		FingerprintDialogFragment loginFragment = new FingerprintDialogFragment();
		loginFragment.show(getFragmentManager(), "myFragment");
	}

	/**
	 * Runs only when a plan is selected and the sarasSubjectFilter resource is on. It rebuilds the
	 * saved filter from the "subjectFilter" preferences and hands it to updateBook.
	 */
	private void loadSubjectFilter() {
		if (AppUtils.hasPlanSelected(this)) {
			if (this.getResources().getBoolean(R.bool.sarasSubjectFilter)) {
				JSONObject subjectJson = new JSONObject();
				SharedPreferences prefs = getSharedPreferences("subjectFilter",
						Context.MODE_PRIVATE);
				String planId = prefs.getString("planId", "");
				String subjectName = prefs.getString("subjectName", "");
				String listOfBooksAsString = prefs.getString("listOfBooks", "");
				JSONArray books = null;
				try {
					// An empty or malformed stored list throws here and leaves books null.
					// org.json's put with a null value then leaves "listOfBooks" out of
					// subjectJson.
					books = new JSONArray(listOfBooksAsString);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					subjectJson.put("planId", planId);
					subjectJson.put("subjectName", subjectName);
					subjectJson.put("listOfBooks", books);
				} catch (Exception e) {
					e.printStackTrace();
				}
				bookshelfController.updateBook(subjectJson);
			}
		}
	}

	/**
	 * Returns when no account was loaded; otherwise passes the current book id, the account email
	 * and the name to three Crashlytics calls.
	 */
	private void setCrashlyticsUser() {
		if (this.userProxy == null) {
			return;
		}
		Crashlytics.a(SessionState.getInstance()
				.getCurrentBookId());
		Crashlytics.c(this.userProxy.getEmail());
		Crashlytics.b(this.userProxy.getName());
	}

	/**
	 * Updates only the drawer's profile name, and only when both the presenter and the account
	 * exist.
	 */
	public void refreshBookshelf() {
		if (this.bookshelfPresenter != null) {
			if (this.userProxy != null) {
				this.bookshelfPresenter.setProfileName(this.userProxy.getName());
			}
		}
	}

	public TabHost getTabHost() {
		return this.tabHost;
	}

	/**
	 * Two handlers are registered under the same "INITIALIZE_BOOKSHELF" key: a
	 * BookshelfInitializer first, then this activity. userProxy is taken from the "USER_PROXY"
	 * proxy's user info.
	 */
	private void initControllers() {
		this.viewMediator = OpenPageFacade.getInstance();
		this.viewMediator.register("INITIALIZE_BOOKSHELF",
				new BookshelfInitializer());
		this.viewMediator.register("INITIALIZE_BOOKSHELF", this);
		this.userProxy = ((UserProxy) this.viewMediator
				.getProxy("USER_PROXY")).getUserInfo();
	}

	public void startSync() {
		bookshelfController.showOffline();
	}

	public void stopSync() {
		bookshelfController.clearSelection();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Sync the toggle state after onRestoreInstanceState has occurred.
		super.onPostCreate(savedInstanceState);
		// Runs after onRestoreInstanceState, so the drawer toggle reflects restored state.
		this.bookshelfPresenter.syncToggle();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DebugLog.debug("Configuration called", "newConfig");
		this.bookshelfPresenter.onConfigurationChanged(newConfig);
		// The language is reapplied after every configuration change, whatever the
		// useLanguageOptionInBookshelf resource says.
		appPrefs.ensureLanguage(this);
	}

	/* Navigates to the About Us section */
	private void openAboutUs() {
		Intent aboutUsIntent = new Intent(this, WebviewActivity.class);
		aboutUsIntent.putExtra("url", Constants.aboutUsUrl);
		aboutUsIntent.putExtra("title",
				getString(R.string.COMMON_ABOUT_US));
		startActivity(aboutUsIntent);
	}

	/* Navigates the user to the user guide */
	private void openSupport() {
		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
				.parse(Constants.userGuideUrl)));
	}

	/**
	 * Reuses a fragment already in content_frame, for example after recreation; otherwise it adds
	 * a new one from BookshelfFragment.getInstance() and looks it up again.
	 */
	private void initFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		this.contentFragment = ((BookshelfFragment) fragmentManager
				.findFragmentById(R.id.content_frame));
		if (this.contentFragment == null) {
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction.add(R.id.content_frame,
					BookshelfFragment.getInstance());
			transaction.commit();
			this.contentFragment = (BookshelfFragment) fragmentManager
					.findFragmentById(R.id.content_frame);
		}
	}

	/**
	 * The "membership" value is cast to a Java ArrayList<License>, so this JSONObject must hold
	 * Java lists rather than JSONArrays. A JSONException skips refreshFragment but not the help
	 * overlay step.
	 */
	public void onMembershipLoaded(JSONObject json) {
		this.membershipJson = json;
		try {
			if (!this.membershipJson.isNull("membership")) {
				ArrayList<License> membership = (ArrayList<License>) this.membershipJson
						.get("membership");
				if (this.showTabs) {
					addMissingTabs(membership);
				}
			}
			refreshFragment();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// The help overlay is launched only when the native overlay is enabled and has not been
		// shown yet. It receives the current tab's book count (0 when getBooksForTab returns null)
		// and whether grid mode is active.
		if (getResources().getBoolean(R.bool.useNativeHelpOverlay)
				&& !AppUtils.isBookshelfHelpOverlayDisplayed(this)) {
			ArrayList<Book> books = getBooksForTab(this.currentTabId);
			if (books == null) {
				this.booksCount = 0;
			} else {
				this.booksCount = books.size();
			}
			Intent help = new Intent(BookshelfActivity.this,
					UserInstructionOverlay.class)
					.putExtra("books_count", this.booksCount)
					.putExtra("bookshelf_overlay_key", true)
					.putExtra(
							Constants.gridViewMode,
							bookshelfView
									.equals(Constants.gridViewMode));
			startActivity(help);
		}
	}

	/**
	 * Acts only with hardware present, fingerprints enrolled and the app-level "successfully
	 * enrolled" flag unset. A stored button click opens the login dialog; no click and no popup
	 * answer opens the enable offer; buttonClick=false with popup=true does nothing.
	 * fingerprintPrompted limits this to one dialog per activity instance.
	 */
	@SuppressLint("NewApi")
	public void checkFingerprintState() {
		boolean buttonClicked = AppUtils.getPrefBoolean(this,
				"FINGERPRINT_BUTTON_CLICK_PREFERNCE_VALUE", false);
		boolean enrolled = AppUtils.getPrefBoolean(this,
				"FINGERPRINT_POPUP_SUCCESSFULLY_ENROLLED_PREFERNCE_VALUE",
				false);
		boolean popupClicked = AppUtils.getPrefBoolean(this,
				"FINGERPRINT_POPUP_PREFERNCE_VALUE", false);
		if (fingerprintManager != null) {
			if (fingerprintManager.isHardwareDetected()
					&& fingerprintManager.hasEnrolledFingerprints()
					&& !enrolled) {
				if (buttonClicked && !fingerprintPrompted) {
					fingerprintPrompted = true;
					showLoginDialog();
				} else if (!buttonClicked && !popupClicked
						&& !fingerprintPrompted) {
					fingerprintPrompted = true;
					showFingerprintPrompt();
				}
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns false, leaving the item unhandled, when no fragment exists yet.
		BookshelfFragment fragment = getFragmentForTab(this.currentTabId);
		if (fragment == null) {
			return false;
		}

		ArrayList<Book> bookItems = getBooksForTab(this.currentTabId);
		String menuModeType = this.bookshelfPresenter.getViewModeKey(item);
		if (menuModeType.equals("userMenu")) {
			this.bookshelfPresenter.onDrawerStateChanged();
			this.bookshelfController
					.setViewMode(this.bookshelfPresenter.getDefaultTab());
		} else if (menuModeType.equals("bookshelfView")) {
			// Toggles the mode: list becomes grid, and any other value, grid included, becomes
			// list. The fragment is redrawn with the current tab's books and the menu icon is
			// updated.
			if (this.bookshelfView.equals(Constants.listViewMode)) {
				fragment.setViewMode(Constants.gridViewMode, bookItems);
				this.bookshelfView = Constants.gridViewMode;
			} else {
				fragment.setViewMode(Constants.listViewMode, bookItems);
				this.bookshelfView = Constants.listViewMode;
			}
			this.bookshelfPresenter.updateItemIcon(item, this.bookshelfView);
			this.bookshelfPresenter.closeDrawer();
		} else if (item.getItemId() == R.id.register_code) {
			showRegisterDialog();
		}
		// Runs for every item that gets past the fragment check, after any mode-specific handling.
		this.bookshelfPresenter.onToggleItemSelected(item);
		return true;
	}

	private void showRegisterDialog() {
		new AccessCodeDialog(this, R.layout.dialog_register_access,
				(BookshelfViewMediator) this.bookshelfController);
	}

	/**
	 * Returns null when no data is loaded, the controller has no License for the tab, or that
	 * license's autoRenew is false. Otherwise it returns the Java list stored under the tab id, or
	 * an empty list when that key is missing or null.
	 */
	public ArrayList<Book> getBooksForTab(String tabId) {
		if (this.membershipJson == null) {
			return null;
		}
		License license = getMembership(tabId);
		Boolean autoRenew = false;
		if (license == null) {
			return null;
		}
		autoRenew = license.getAutoRenew();
		if (!autoRenew) {
			return null;
		}
		ArrayList<Book> books = new ArrayList<Book>();
		try {
			if (!this.membershipJson.isNull(tabId)) {
				books = (ArrayList<Book>) this.membershipJson.get(tabId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return books;
	}

	/**
	 * Maps a tab id to its index in tabIds, or 0 when tabs were never set up. That index is used
	 * directly into the support FragmentManager's fragment list, so fragment order must match
	 * tabIds order. Returns null while the manager reports no fragments.
	 */
	private BookshelfFragment getFragmentForTab(String tabId) {
		int position = 0;
		if (this.tabIds != null) {
			position = this.tabIds.indexOf(tabId);
		}
		FragmentManager manager = getSupportFragmentManager();
		if (manager.getFragments() == null) {
			return null;
		}
		return (BookshelfFragment) manager.getFragments().get(position);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent myIntent) {
		super.onActivityResult(requestCode, resultCode, myIntent);
		if (myIntent != null) {
			JSONObject book = null;
			Bundle extras = myIntent.getExtras();
			try {
				// The "data" extra is parsed as JSON; book stays null when the extra is absent or
				// is not valid JSON.
				if (extras.containsKey("data")) {
					book = new JSONObject(extras.getString("data"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Request codes: 1 always adds the returned book; 2 adds it only for the
			// "launchCrossBookHyperlink" action; 5 and 6 act only on RESULT_OK, with a language
			// and a sort type respectively.
			if (requestCode == 1) {
				bookshelfController.addBook(book);
			} else if (requestCode == 2) {
				String viewAction = extras
						.getString("action");

				if (viewAction.equals("launchCrossBookHyperlink")) {
					bookshelfController.addBook(book);
				}
			} else if (requestCode == 5) {
				if (resultCode == Activity.RESULT_OK) {
					String selectedLanguage = myIntent
							.getStringExtra("language");
					bookshelfController.highlightBook(selectedLanguage);
				}
			} else if (requestCode == 6) {
				if (resultCode == Activity.RESULT_OK) {
					String sortType = myIntent.getStringExtra("sortData");
					bookshelfController.searchBooks(sortType);
				}
			}
		}
	}

	/**
	 * Observer callback from fragments registered in refreshFragment and onBookshelfLoaded; data
	 * must be a DataEvent. The payload is turned into a string ("" when null), each known action
	 * maps to one controller call, and unknown actions fall through to the empty-message refresh.
	 */
	@Override
	public void update(final Observable observable, final Object data) {
		DataEvent event = (DataEvent) data;
		String action = event.type;
		String book = "";
		if (event.payload != null) {
			book = event.payload.toString();
		}
		if (action.equals("loadCoverImage")) {
			bookshelfController.openBook(book);
		} else if (action.equals("showOverview")) {
			bookshelfController.showOverview(book);
		} else if (action.equals("addBookForDownload")) {
			bookshelfController.downloadBook(book);
		} else if (action.equals("deleteContent")) {
			bookshelfController.selectBook(book);
		} else if (action.equals("myGroups")) {
			bookshelfController.setBookFlagState(book, false);
		} else if (action.equals("cancelAnnotationDownload")) {
			bookshelfController.cancelDownload(book);
		} else if (action.equals("showReader")) {
			// For "showReader" the payload must be a JSON object string; a parse failure passes
			// null to addBook.
			JSONObject bookJson = null;
			try {
				bookJson = new JSONObject(book);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			bookshelfController.addBook(bookJson);
		} else if (action.equals("reDownloadBook")) {
			bookshelfController.setBookFlag(book, true);
		} else if (action.equals("returnBook")) {
			bookshelfController.removeGroup(book);
		} else if (action.equals("buyBook")) {
			bookshelfController.setShelfName(book);
		} else if (action.equals("extendBook")) {
			bookshelfController.showBookDetail(book);
		} else if (action.equals("launchExtendedMembership")) {
			bookshelfController.moveBook("extendMembership", "");
		} else if (action.equals("borrowBook")) {
			bookshelfController.clearCache();
		} else if (action.equals("removeBook")) {
			bookshelfController.showMessage(book);
		} else if (action.equals("performBookshelfSearch")) {
			bookshelfController.showPrompt(book);
		} else if (action.equals("clearBookshelfSearch")) {
			bookshelfController.showSync();
		}
		// After any event the empty message is recomputed with the default text and no user id.
		showNoBooksMessage(
				getString(R.string.BOOKSHELF_NO_BOOKS_AVAILABLE),
				"");
	}

	/**
	 * Views are looked up on every call, and the method returns when the layout has no
	 * txtNoResultFound. The redeem button's listener is attached only the first time, while
	 * redeemButton is still null.
	 */
	@SuppressWarnings("deprecation")
	private void showNoBooksMessage(String noBooksAvailableMessage,
			String userId) {
		this.noResultText = (TextView) findViewById(R.id.txtNoResultFound);
		this.noResultImage = (ImageView) findViewById(R.id.imgNoResultFound);
		if (this.noResultText == null) {
			return;
		}
		if (redeemButton == null) {
			this.redeemText = (TextView) findViewById(R.id.txtRedeemNoBooksAvaible);
			this.redeemLayout = (LinearLayout) findViewById(R.id.layoutRedeemNoBooks);
			this.redeemButton = (Button) findViewById(R.id.btnRedeem);
			this.redeemButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRegisterDialog();
				}
			});
		}
		String defaultMessage = noBooksAvailableMessage;
		BookshelfFragment fragment = getFragmentForTab(this.currentTabId);
		searchEnabled = true;
		// Messages appear only on the "organization" tab; every other tab hides image, text and
		// redeem layout. searchEnabled starts true here and is cleared only in the not-syncing
		// case.
		if ("organization".equals(this.currentTabId)) {
			if (bookshelfController.isSyncing()) {
				if (fragment != null) {
					fragment.setSortButtonVisibility(View.VISIBLE);
				}
				noResultImage.setVisibility(View.GONE);
				redeemLayout.setVisibility(View.GONE);
				noResultText.setVisibility(View.GONE);
			} else {
				searchEnabled = false;
				if (fragment != null) {
					fragment.setSortButtonVisibility(View.GONE);
				}
				// A "[]" placeholder marks the search variant. It is replaced by userId, so "X []
				// Y" with userId "abc" becomes "X abc Y", and the image and redeem layout are
				// hidden.
				if (noBooksAvailableMessage.contains("[]")) {
					defaultMessage = noBooksAvailableMessage.replace("[]",
							userId);
					noResultImage.setVisibility(View.GONE);
					redeemLayout.setVisibility(View.GONE);
				} else {
					noResultImage.setVisibility(View.VISIBLE);
					if (this.showRedeem) {
						redeemLayout.setVisibility(View.VISIBLE);
					}
				}
				// The message is rendered as HTML, so markup in the string resources is honoured.
				noResultText.setText(Html.fromHtml(defaultMessage));
				noResultText.setVisibility(View.VISIBLE);
			}
		} else {
			noResultImage.setVisibility(View.GONE);
			noResultText.setVisibility(View.GONE);
			redeemLayout.setVisibility(View.GONE);
		}
	}

	public void dispatchAction(String action, String bookId) {
		bookshelfController.moveBook(action, bookId);
	}

	/**
	 * Receives the controller that the rest of the activity depends on; the argument is cast
	 * directly to BookshelfController.
	 */
	@Override
	public void onProxyReady(org.a.a.a.b.d proxy) {
		this.bookshelfController = ((BookshelfController) proxy);
	}

	public void setSearchEnabled(boolean searchEnabled) {
		this.searchEnabled = searchEnabled;
		// Invalidating the menu makes onPrepareOptionsMenu run again and read the new flag.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem actionViewItem = menu.findItem(R.id.action_search);
		searchMenuItem = actionViewItem;
		if (actionViewItem == null) {
			return super.onPrepareOptionsMenu(menu);
		}
		// In offline mode the search item's visibility is not touched. The query listener is
		// reattached on every prepare.
		if (!offlineMode) {
			if (searchEnabled) {
				actionViewItem.setVisible(true);
			} else {
				actionViewItem.setVisible(false);
			}
		}
		SearchView searchView = (SearchView) actionViewItem.getActionView();
		searchView.setOnQueryTextListener(this);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/* Inflate the menu. */
		getMenuInflater().inflate(R.menu.menu_bookshelf, menu);
		/* Set view mode. */
		this.bookshelfPresenter.setViewMode(this.bookshelfView);
		this.bookshelfPresenter.setupMenu(menu, "");
		menu.findItem(R.id.register_code);
		// showRedeem is first read here, so the empty-message redeem layout depends on the menu
		// having been created.
		this.showRedeem = getResources().getBoolean(
				R.bool.showRedeemAccessCode);
		if (!this.showRedeem) {
			menu.removeItem(R.id.register_code);
		}

		return super.onCreateOptionsMenu(menu);
	}

	public void refreshUserBooks() {
		this.bookshelfPresenter.onNavigationTitleSet(this.bookshelfController
				.getShelfName());
	}

	public void showToast(String message) {
		AppUtils.showToast(this, message, 0);
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Every keystroke is trimmed and sent to showPrompt; a null query is ignored.
		if (query != null) {
			query = query.trim();
			bookshelfController.showPrompt(query);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting only clears focus, because filtering already happened on each text change.
		this.bookshelfPresenter.clearSearchFocus();
		return true;
	}

	/**
	 * Restores plain tab labels, clears the controller's search state and recomputes the empty
	 * message with the default text.
	 */
	public void resetSearch() {
		if (showTabs) {
			updateTabCounts(false);
		}
		bookshelfController.showSync();
		showNoBooksMessage(
				getString(R.string.BOOKSHELF_NO_BOOKS_AVAILABLE),
				"");

	}

	public int getBookCount() {
		return bookshelfController.getCount();
	}

	public String getSearchQuery() {
		// The value from getUserId serves as the current search query here and in
		// updateEmptyState; an empty string means no search is active.
		return bookshelfController.getUserId();
	}

	public BookshelfOverlayAdapter getOverlayAdapter() {
		return this.bookshelfPresenter.navAdapter;
	}

	@Override
	protected void onDestroy() {
		Log.d("deeplinking", "-----onDestroy called of Bookshelf Activity-----");
		super.onDestroy();
		// Runs after super.onDestroy and nulls the fields, so later calls that dereference them
		// would fail.
		releaseResources();

	}

	@Override
	public void finish() {
		super.finish();
		// Unregisters "BookshelfViewMediator" on every finish; releaseResources repeats this when
		// a controller was delivered.
		this.viewMediator.unregister("BookshelfViewMediator");
	}

	@Override
	protected void onPause() {
		// The shared loading dialog is dismissed whenever the screen leaves the foreground.
		if (LoadingDialog.getInstance() != null) {
			LoadingDialog.getInstance().dismiss();
		}
		super.onPause();
	}

	public void onSessionChanged() {
		bookshelfController.showEmptyState();
	}

	@Override
	protected void onResume() {
		Log.d("deeplinking", "-----onResume called of Bookshelf Activity-----");
		// Called before super.onResume, so bookshelfController must already be set.
		bookshelfController.scrollToTop();
		super.onResume();
		// delay the refresh indicator animation
		new Handler().postDelayed(refreshRunnable, 1000);
		// The Handler is created on the main thread here, so refreshRunnable runs on the UI
		// thread.
		AppUtils.sendScreenAnalytics((OpenPageApplication) this.getApplication(),
				getResources().getString(R.string.GA_BOOKSHELF_SCREEN));
		BookshelfFragment fragment = getFragmentForTab(
				currentTabId);
		if (fragment != null) {
			fragment.updateSubjectFilterText();
			// A deep-link launch hides the fragment's loading indicator; otherwise clearDeepLink
			// shows it.
			if (loadedFromDeepLink) {

				fragment.hideLoadingIndicator();
			} else {
				this.clearDeepLink();
			}
		}
	}

	public void clearDeepLink() {

		// Clears the deep-link state and shows the loading indicator on the current tab's
		// fragment, if one exists.
		loadedFromDeepLink = false;
		BookshelfFragment fragment = getFragmentForTab(
				currentTabId);

		if (fragment != null) {
			fragment.showLoadingIndicator();
		}
	}

	/*
	 * Refreshes the data inside the opened tab.
	 */
	public void refreshTabData() {
		/* Get the current tab. */
		BookshelfFragment fragment = getFragmentForTab(
				currentTabId);

		/* Refresh the adapter. */
		fragment.refreshCurrentAdapter();

		// With tabs shown, the tab message is refreshed from the controller's License for the
		// current tab.
		if (showTabs) {
			fragment.updateTabsMessage(getMembership(currentTabId));
		}
	}

	public void refreshCurrentTab() {

		BookshelfFragment fragment = getFragmentForTab(
				currentTabId);
		fragment.refreshAdapterAndItems();
	}

	private void setupTabs() {
		/* Initiate tab view pager and host objects. */
		this.viewPager = (NonSwipeableViewPager) findViewById(R.id.pager);
		this.tabHost = ((TabHost) findViewById(R.id.tabhost));
		this.tabHost.setup();
		this.tabHost.getTabWidget().setStripEnabled(true);
		this.tabHost.getTabWidget().setFocusableInTouchMode(false);
		/* Create the app controller. */
		this.appController = new AppController(this, this.tabHost,
				this.viewPager) {
			@Override
			public void onTabChanged(String tabId) {
				// On each tab switch the activity records the new id, highlights the matching
				// drawer entry, reloads the fragment's books and recomputes the empty message.
				super.onTabChanged(tabId);
				BookshelfActivity.this.currentTabId = tabId;
				int index = BookshelfActivity.this.tabHost.getCurrentTab();
				BookshelfActivity.this.bookshelfPresenter.highlightTab(index);
				refreshFragment();
				updateEmptyState();
			}
		};
		/* Initialize the tab identifier list. */
		this.tabIds = new ArrayList<String>(Arrays.asList(this.resources
				.getStringArray(R.array.tabs)));

		/* Creates the tabs. */
		createTabs();
	}

	private void refreshFragment() {
		// Posted to the UI thread. It does nothing until data is loaded and getBooksForTab returns
		// a list, and it records that list's size in booksCount.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (membershipJson == null) {
					return;
				}
				BookshelfFragment fragment = getFragmentForTab(
						currentTabId);
				ArrayList<Book> membership = getBooksForTab(currentTabId);
				if (membership == null) {
					return;
				}
				booksCount = membership.size();
				if (fragment != null) {
					// Removing before adding re-registers the activity rather than adding it a
					// second time, as long as removeObserver drops an existing registration.
					fragment.removeObserver(BookshelfActivity.this);
					fragment.addObserver(BookshelfActivity.this);
					fragment.setBookItems(membership);
					if (showTabs) {
						fragment.updateTabsMessage(
								getMembership(currentTabId));
					}
				}
			}
		});
	}

	/* Enumerates the tabs and adds them. */
	private void createTabs() {
		// One empty Bundle is shared by all tabs. Each id is turned into its label and given to
		// presenter.navigate with its index, a zero badge and the online state.
		Bundle args = new Bundle();

		int length = this.tabIds.size();
		this.fragmentClass = BookshelfFragment.class;
		for (int i = 0; i < length; i++) {
			String tabName = this.tabIds.get(i);
			tabName = getTabLabel(tabName);

			this.bookshelfPresenter.navigate(tabName, i, args, 0, false);
		}
	}

	/**
	 * The tab spec's tag is tabIds.get(tabIndex), so tabIds must already contain that index. Every
	 * tab uses fragmentClass, which createTabs sets.
	 */
	public void addTab(String tabName, int tabIndex, Bundle args,
			int badgeCount, boolean isOffLine) {
		/* Create a tab view object. */
		View tabView = this.bookshelfPresenter.createTabView(tabName,
				badgeCount, isOffLine);

		/* Create the tab spec. */
		TabHost.TabSpec tabSpec = this.tabHost.newTabSpec(this.tabIds.get(
				tabIndex));
		tabSpec.setIndicator(tabView);

		/* Add the tab spec to the controller. */
		this.appController.addTabSpec(tabSpec, this.fragmentClass, args);
		this.appController.notifyChange();
	}

	/**
	 * Maps the four known tab ids to their string resources; any other id gets an empty label.
	 */
	private String getTabLabel(String type) {
		String label = "";
		if (type.equals("portal")) {
			label = getString(R.string.BOOKSHELF_TAB_BOUGHT);
		} else if (type.equals("library")) {
			label = getString(R.string.BOOKSHELF_TAB_BORROWED);
		} else if (type.equals("organization")) {
			label = getString(R.string.BOOKSHELF_TAB_ASSIGNED);
		} else if (type.equals("eReader 1.0")) {
			label = getString(R.string.BOOKSHELF_TAB_OP1);
		}
		return label;
	}

	public String getCurrentTabId() {
		return currentTabId;
	}

	/**
	 * Only an "organization" license whose status is not "expired" is appended as a new tab.
	 * Afterwards a tab count that differs from the license count rebuilds all tabs. For example,
	 * tabs [portal, library] with licenses [portal, library, active organization] gain the third
	 * tab and match at 3, while licenses [portal] alone force a rebuild to one tab.
	 */
	private void addMissingTabs(ArrayList<License> membership) {
		if (membership == null) {
			return;
		}
		for (int i = 0; i < membership.size(); i++) {
			License license = membership.get(i);
			String type = license.getType();
			if (this.tabIds.indexOf(type) == -1) {
				String label = getTabLabel(type);
				String status = license.getStatus();
				if (type.equals("organization")) {
					if (!status.equals("expired")) {
						this.tabIds.add(type);
						this.bookshelfPresenter.navigate(label, this.tabIds.size() - 1,
								new Bundle(), 0, false);

					}
				}
			}
		}
		if (this.tabIds.size() != membership.size()) {
			rebuildTabs();
		}
	}

	public void rebuildTabs() {
		ArrayList<License> licenses = null;
		try {
			licenses = (ArrayList<License>) this.membershipJson.get("membership");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The tab is reset to index 0 before clearing, and tabIds is rebuilt in license order. The
		// rebuilt list holds every license type, expired ones included.
		this.tabHost.setCurrentTab(0);
		this.tabHost.clearAllTabs();
		this.tabIds.clear();
		for (int i = 0; i < licenses.size(); i++) {
			License license = licenses.get(i);
			String type = license.getType();
			this.tabIds.add(type);
		}
		createTabs();
	}

	public void onBookshelfLoaded(JSONObject json, Boolean offlineMode) {
		// Stored before anything else so the posted UI work and getBooksForTab read the new data.
		this.offlineMode = offlineMode;
		this.membershipJson = json;
		if (!offlineMode) {
			ArrayList<License> membership = null;
			try {
				membership = (ArrayList<License>) json.get("membership");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (this.showTabs) {
				addMissingTabs(membership);
			}
		}

		// The fragment is looked up before posting, so the posted work uses the fragment that was
		// current at this point.
		final BookshelfFragment fragment = getFragmentForTab(this.currentTabId);
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (fragment != null) {
					fragment.removeObserver(BookshelfActivity.this);
					fragment.addObserver(BookshelfActivity.this);
				}
				License license = getMembership(currentTabId);
				Boolean autoRenew = false;
				autoRenew = license != null ? license.getAutoRenew() : autoRenew;

				// A tab whose license has autoRenew gets its books; "library" replaces the list
				// with setBookItems, while other tabs use updateBookItems. Without autoRenew the
				// fragment is cleared with null.
				if (autoRenew && fragment != null) {
					if(!currentTabId.equals("library")) {
						fragment.updateBookItems(getBooksForTab(currentTabId));
					} else {
						fragment.setBookItems(getBooksForTab(currentTabId));
					}
				} else if (fragment != null) {
					fragment.setBookItems((ArrayList<Book>) null);
				}

				if (fragment != null && showTabs) {
					fragment.updateTabsMessage(license);
				}
			}
		});

		// A saved non-empty sort type is reapplied through getBookStatus before onRetry.
		String sort = AppUtils.getInstance().getSortType(this);
		if (sort != null && !sort.equals("")) {
			bookshelfController.getBookStatus(sort);
		}
		bookshelfController.onRetry();

		// Badge counts are shown only while a search query is active and tabs are on.
		if(!getSearchQuery().equals("") && this.showTabs) {
			this.updateTabCounts(true);
		}
		updateEmptyState();

		Analytics.trackEvent(
				(OpenPageApplication) BookshelfActivity.this
						.getApplication(),
				"Bookshelf",
				"Bookshelf Refreshed");
		// The fingerprint check repeats after each load on API 23+; fingerprintPrompted keeps it
		// to one dialog per activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			this.checkFingerprintState();
		}

	}

	private void updateEmptyState() {
		String noBooksAvailableMessage = getString(R.string.BOOKSHELF_NO_BOOKS_AVAILABLE);
		String userId = bookshelfController.getUserId();
		// A non-empty search query switches to the search variant of the message, which
		// showNoBooksMessage fills in through its "[]" placeholder.
		if (!userId.equals("")) {
			noBooksAvailableMessage = getString(R.string.BOOKSHELF_NO_BOOKS_AVAILABLE_ON_SEARCH);
		}
		showNoBooksMessage(noBooksAvailableMessage, userId);
	}

	public void onSearchCleared() {
		BookshelfFragment fragment = getFragmentForTab(this.currentTabId);
		if (fragment != null) {
			fragment.stopRefreshingAfterDelay();
		}
	}

	/**
	 * Tabs whose book list is null are left unchanged. While searching, the badge shows the list
	 * size, reduced by one for "library" (5 books show 4); otherwise the plain label is restored.
	 */
	private void updateTabCounts(Boolean isSearching) {
		for (int i = 0; i < this.tabIds.size(); i++) {
			String type = this.tabIds.get(i);
			ArrayList<Book> membership = getBooksForTab(type);
			if (membership != null) {
				int booksInTab = membership.size();
				String label = getTabLabel(type);
				if (isSearching) {
					if (type.equals("library")) {
						booksInTab--;
					}
					this.bookshelfPresenter
							.setTabBadgeCount(i, booksInTab, isSearching);
				} else {
					this.bookshelfPresenter.setTabLabel(i, isSearching, label);
				}
			}
		}
	}

	public Boolean isLoadedFromDeepLink() {
		return loadedFromDeepLink;
	}

	public void setLoadedFromDeepLink(Boolean loadedFromDeepLink) {
		this.loadedFromDeepLink = loadedFromDeepLink;
	}

	public String getDefaultView() {
		return bookshelfView;
	}

	public License getMembership(String tabName) {
		// The License comes from the controller's getBookDetail, not from membershipJson.
		return bookshelfController.getBookDetail(tabName);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		// Drawer keys are matched exactly; "Logout" calls startDownload and then finish, which
		// unregisters the view mediator.
		String message = getOverlayAdapter().getMenuKey(index);
		if (message.equals("Logout")) {
			bookshelfController.startDownload();
			finish();
		} else if (message.equals("aboutUs")) {
			openAboutUs();
		} else if (message.equals("language")) {
			bookshelfController.reload();
		} else if (message.equals("Help")) {
			bookshelfController.finishView();
		} else if (message.equals("Support")) {
			openSupport();
		} else if (message.equals("report")) {
			bookshelfController.showSearch();
		} else if (message.equals("Help Overlay")) {
			bookshelfPresenter.closeDrawer();
			bookshelfController.dismissDialog();
		} else if (message.equals("Raise Tickets")) {
			bookshelfPresenter.closeDrawer();
			bookshelfController.refreshBooks();
		}
	}

	public List<String> getTabIds() {
		return tabIds;
	}

	public void clearBookshelf() {
		this.bookshelfPresenter.collapseSearch();
	}

	public String getAccountId() {
		// Returns null when no account was loaded.
		return userProxy != null ? userProxy.getId() : null;
	}

	/*
	 * Clear resource variables
	 */
	private void releaseResources() {
		contentFragment = null;
		// Unregistering happens only when a controller was delivered; every field is then nulled.
		if (bookshelfController != null) {
			viewMediator
					.unregister("BookshelfViewMediator");
		}
		viewMediator = null;
		bookshelfController = null;
		appPrefs = null;
		resources = null;
		appController = null;
		tabHost = null;
		viewPager = null;
		tabIds = null;
		currentTabId = null;
		membershipJson = null;
		isbn = null;
		bookshelfView = null;
		userProxy = null;
		bookshelfPresenter = null;
		fragmentClass = null;
	}

	// SDK check is done before calling this method
	@SuppressLint("NewApi")
	private void resolveFingerprintPrompt() {
		// Reads the same three flags as checkFingerprintState. In the two cases where that method
		// would open a dialog, this does nothing, leaving the dialog to the check after the
		// bookshelf loads; every other case goes to promptFingerprintIfNeeded.
		boolean buttonClicked = AppUtils.getPrefBoolean(this,
				"FINGERPRINT_BUTTON_CLICK_PREFERNCE_VALUE", false);
		boolean enrolled = AppUtils.getPrefBoolean(this,
				"FINGERPRINT_POPUP_SUCCESSFULLY_ENROLLED_PREFERNCE_VALUE",
				false);
		boolean popupClicked = AppUtils.getPrefBoolean(this,
				"FINGERPRINT_POPUP_PREFERNCE_VALUE", false);
		if (fingerprintManager != null) {
			if (fingerprintManager.isHardwareDetected()) {
				if (fingerprintManager.hasEnrolledFingerprints()) {
					if (!enrolled) {
						if (buttonClicked && !fingerprintPrompted) {

						} else if (!buttonClicked && !popupClicked
								&& !fingerprintPrompted) {

						} else {
							this.promptFingerprintIfNeeded();
						}
					} else {
						this.promptFingerprintIfNeeded();
					}
				} else {
					this.promptFingerprintIfNeeded();
				}
			} else {
				this.promptFingerprintIfNeeded();
			}
		} else {
			this.promptFingerprintIfNeeded();

		}
	}
	
	private void promptFingerprintIfNeeded() {
		// Shows the deprecation dialog through AppUtils.showDeprecationDialogOnce only while ready
		// is true.
		if(isReady()){
			AppUtils.showDeprecationDialogOnce(this);
		}
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Sets the ready flag read by isReady and promptFingerprintIfNeeded.
	 */
	public void setBookshelfVisible(boolean ready) {
		this.ready = ready;
	}
	
}
