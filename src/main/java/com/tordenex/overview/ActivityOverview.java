/*
 * Shows one book's detail screen: cover, title, author, a read/download button with progress
 * views, and tabs paged by a ViewPager. The book comes from the library proxy, while the tab list,
 * launch source and status string come from the intent extras. The activity observes the book and
 * redraws the button, progress views and tabs on cover and download events. User actions go to the
 * presenter as numbered actions. Opening the reader ends the activity with result code 1 and the
 * launch JSON in the "data" extra.
 */
package com.tordenex.overview;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.tordenex.adapter.AppController;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Subscription;
import com.tordenex.components.AccessCodeDialog;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.AppState;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.main.mediator.ApplicationMediator;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.DownloadItem;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.overview.enrichment.BookmarksFragment;
import com.tordenex.overview.enrichment.ContentsFragment;
import com.tordenex.overview.enrichment.EnrichmentFragment;
import com.tordenex.overview.enrichment.OverviewFragment;
import com.tordenex.overview.enrichment.QuizFragment;
import com.tordenex.tracking.Analytics;
import com.tordenex.tracking.StoragePaths;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.a.a.a.c.b.a_2;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOverview extends BaseActivity implements OverviewCallback,Observer{
	
	private TabHost tabHost;
	private ViewPager viewPager;
	private AppController tabsAdapter;
	private StoragePaths bookFiles;
	/**
	 * Scratch outputs of resolveTab, read by initTabs right after each call; an unknown tab name
	 * leaves an empty title and a null fragment class.
	 */
	private String tabTitle;
	private Class<?> tabFragmentClass;
	private ImageView coverView;
	private Button readButton;
	private ProgressBar downloadProgress;
	private TextView titleView,authorView;
	private TabIndicatorFactory tabFactory;
	private RelativeLayout progressLayout;
    private ProgressBar loaderProgress;
    private ImageView cancelButton, downloadIcon;
    private Book book;
    private OverviewPresenter presenter;
    private a_2 serviceManager;
    private String[] tabNames;
    /**
     * Set in initTabs and onCreate from the intent; both choose branches in updateReadButton,
     * onReadClicked and onResultReady.
     */
    private boolean launchedFromBookshelf, redeemMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_overview);
		serviceManager = OpenPageFacade.getInstance();
		BookshelfPresenter libProxy = (BookshelfPresenter) serviceManager.k("LIBRARY_PROXY");
		// The book must be fetched here, before initViews, because initViews reads its
		// subscription flag.
		book=libProxy.getCurrentBook();
		if (this.getIntent().hasExtra("isRedeemScreen")) {
			redeemMode = getIntent().getBooleanExtra("isRedeemScreen", false);
			AppUtils.showToast(this, getString(R.string.MYGROUP_REDEEM_MESSAGE), Toast.LENGTH_LONG);
		}
		// Registering as observer makes update() receive cover and download-status events;
		// onDestroy removes the registration.
		this.book.addObserver(this);
		initViews();
		// The adapter needs tabHost and viewPager, which initViews looks up, and must exist before
		// initTabs adds tabs to it.
		this.tabsAdapter = new AppController(this, tabHost, viewPager);
		bindBookInfo();

		// initTabs sets launchedFromBookshelf and tabNames, which updateReadButton and later tab
		// refreshes read, so it must run first.
		initTabs();

		initActionBar();
		updateReadButton();

		ApplicationMediator appServiceProvider = (ApplicationMediator) serviceManager.j("ApplicationMediator");
		this.presenter = appServiceProvider.getOverviewPresenter();
		this.presenter.attachView(this);

		// In redeem mode the presenter is asked to redeem access with the book id and its cover
		// value, and the cover is not loaded here.
		if (redeemMode) {
			this.presenter.redeemAccess(book.getId(), book.getCover());
		} else {
			loadCover(coverView);
		}

		AppUtils.setOrientation(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	private void initActionBar() {
		ActionBar actBar=getActionBar();
		actBar.setIcon(R.drawable.blank_logo);
		actBar.setTitle(getResources().getString(R.string.OVERVIEW_TITLE_BOOK_INFO));
		actBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_SHOW_TITLE|ActionBar.DISPLAY_SHOW_HOME);
		actBar.setDisplayHomeAsUpEnabled(true);
		actBar.show();
	}
	
	private void initTabs(){
		// The extras and the "bookStatus" string are expected to be present; a null status would
		// throw on equals.
		Bundle bundle=this.getIntent().getExtras();
		
		launchedFromBookshelf=bundle.getBoolean("isLaunchedFromBookshelf");
		String bookStatus = bundle.getString("bookStatus");
		// True only for an empty status; when false, updateTabState disables every tab except a
		// contents tab with more than one entry.
		Boolean isNewBook =bookStatus.equals("");
		tabNames = bundle.getStringArray("tabsList");
		Boolean quizEnabled = true;
		boolean isQuizLaunchable =getResources().getBoolean(R.bool.canLaunchQuizFromBookShelfOverview);
		// Quiz launching is turned off only when the resource flag forbids it and the screen was
		// opened from the bookshelf.
		if(!isQuizLaunchable && launchedFromBookshelf)
			quizEnabled=false;

		// One Bundle instance is passed to every addTab call; bookStatus is put into it on
		// reaching an overview or contents tab and is never removed afterwards.
		Bundle arguments = new Bundle();
		arguments.putBoolean("canLaunchQuiz",quizEnabled);
		arguments.putBoolean("isLaunchedFromBookshelf", launchedFromBookshelf);
		int count = tabNames.length;
		for(int i=0;i<count;i++) {
			String tabName = tabNames[i];
			resolveTab(tabName);
			if (tabName.equals("overview")||tabName.equals("contents"))
				arguments.putString("bookStatus",bookStatus);
			
			// When the factory returns null, a plain text indicator is used instead.
			View indicator = createTabIndicator(tabTitle);
		    if(indicator!=null)
		    	this.tabsAdapter.addTab(this.tabHost.newTabSpec(tabNames[i]).setIndicator(indicator),tabFragmentClass, arguments);
		    else
		    	this.tabsAdapter.addTab(this.tabHost.newTabSpec(tabNames[i]).setIndicator(tabTitle),tabFragmentClass, arguments);
		    
			// styleTab and updateTabState address the tab widget child at index i, so they rely on
			// the tab just added sitting at that position.
			styleTab(i);
			updateTabState(i, tabNames[i], isNewBook);
		}
	}

	private View createTabIndicator(String title) {
		return tabFactory.createTabView(title);
	}
	
	private void refreshTabs()
	{
		int count = tabNames.length;
		for(int i=0;i<count;i++)
		{
			// Passing true as isNewBook means each tab with at least one element becomes enabled
			// after a finished download.
			updateTabState(i, tabNames[i], true);
		}
	}
    
	public void updateReadButton()
	{
		Bundle bundle=this.getIntent().getExtras();
		// When the screen was not opened from the bookshelf the button is hidden, yet the status
		// branches below still set its state.
		if(launchedFromBookshelf)
			updateDownloadState(book.getDownloadStatus());
		else
			readButton.setVisibility(View.GONE);

		String bookStatus = bundle.getString("bookStatus");
		// Priority: redeem mode beats expired or revoked, which beats outdated; an empty status
		// leaves the button as updateDownloadState set it.
		if (redeemMode) {
			readButton.setEnabled(true); // updateDownloadState disabled it for an expired or revoked book
			readButton.setAlpha(1f);
			tabFactory.setButtonState(readButton, this, getString(R.string.BOOKSHELF_REDEEM_ACCESS_TITLE), R.drawable.selected_read_btn);
		}
		else if (bookStatus.equals("expired")||bookStatus.equals("revokedBook")) {
			readButton.setEnabled(false);
			readButton.setAlpha(.4f);
		} else if (bookStatus.equals("outdated")) {
			tabFactory.setButtonState(readButton, this,getString(R.string.COMMON_UPDATE), R.drawable.selected_read_btn);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen; every item is reported as handled.
        if (item.getItemId()== android.R.id.home)
			finish();
        return true;
    }
   
   private void updateTabState(int index, String tabName, Boolean isNewBook) {
		int elementsCount = 0;
		// The overview tab is never enabled or disabled here; an unknown tab name counts zero
		// elements and is disabled.
		if (tabName.equals("overview"))
				return;
		else if (tabName.equals("contents"))
			elementsCount = book.getTocEntries().size();
		else if (tabName.equals("enrichments"))
			elementsCount = book.getEnrichmentData().size();
		else if (tabName.equals("quizzes"))
			elementsCount = book.getGlossary().size();
		else if (tabName.equals("bookmarks"))
			elementsCount = book.getAnnotations().size();

		// Enabled only with at least one element and isNewBook true. Example: contents with 3
		// entries and isNewBook false is first false, then turned on by the check below; bookmarks
		// with 0 annotations stays disabled.
		Boolean tabState = (elementsCount < 1 || isNewBook == false) ? false
				: true;
		if (tabName.equals("contents") && elementsCount >1)
			tabState = true;

		setTabEnabled(index, tabState);

	}
   
    private void resolveTab(String tabName) {
    	tabFragmentClass = null;
    	tabTitle=""; 
    	if (tabName.equals("overview")) {
			tabFragmentClass = OverviewFragment.class;
			tabTitle = getString(R.string.OVERVIEW);
	    }
		else if (tabName.equals("contents")) {
			tabFragmentClass = ContentsFragment.class;
			tabTitle=getString(R.string.COMMON_TAB_CONTENT);
		}
		else if (tabName.equals("enrichments")) {
			tabFragmentClass = EnrichmentFragment.class;
			tabTitle = getString(R.string.COMMON_TAB_ENRICHMENT);
		}
		else if (tabName.equals("quizzes")) {
			tabFragmentClass = QuizFragment.class;
			tabTitle = getString(R.string.COMMON_TAB_QUIZZES);
		}
		else if (tabName.equals("bookmarks")) {
			tabFragmentClass = BookmarksFragment.class;
			tabTitle = getString(R.string.OVERVIEW_BOOKMARKS);
		}
	}
    
    public void loadCover(ImageView imageView) {
    	// Target size comes from the overview image dimensions and is passed to the scaled-bitmap
    	// loader with the no_cover drawable id.
    	int coverImageWidth = (int) getResources().getDimensionPixelSize(R.dimen.overviewImageWidth);
    	int coverImageHeight = (int) getResources().getDimensionPixelSize(R.dimen.overviewImageHeight);
    	// A null view is ignored, so nothing is loaded.
    	if(imageView!=null){
    		String bookId = book.getId();
			String coverPath = bookFiles.getCoverPath(bookId);
			Bitmap loadScaledBitmap = AppUtils.getInstance().loadScaledBitmap(coverPath, this, R.drawable.no_cover, coverImageWidth, coverImageHeight);
			imageView.setImageBitmap(loadScaledBitmap);
    	}
	}

	private void initViews() {
		bookFiles=StoragePaths.getInstance();
		viewPager = (ViewPager) findViewById(R.id.pager);
	    tabHost = (TabHost) findViewById(R.id.tabhost);
	    // setup() must be called on a TabHost found by id before any tab is added to it.
	    tabHost.setup();
	    tabHost.getTabWidget().setStripEnabled(false); 
		tabHost.getTabWidget().setFocusableInTouchMode(false);
	    coverView = (ImageView)findViewById(R.id.img_book_cover);
	    readButton= (Button) findViewById(R.id.btn_read);
	    downloadProgress=(ProgressBar) findViewById(R.id.progressBarOverview);
	    loaderProgress= (ProgressBar)findViewById(R.id.progressBarLoader);
	    cancelButton = (ImageView) findViewById(R.id.imgBtnCancel);
	    titleView=(TextView)findViewById(R.id.txt_book_title_overview);
	    authorView=(TextView)findViewById(R.id.txt_book_author_overview);
	    progressLayout=(RelativeLayout)findViewById(R.id.progressBarLayout);
	    ImageView sampleImage = (ImageView)findViewById(R.id.sample_book_tag);
	    downloadIcon=(ImageView)findViewById(R.id.imgStartDownload);
	    // The sample tag is shown when the book has a portal subscription.
	    Boolean isSample = book.hasPortalSubscription();
	    if (sampleImage != null && isSample) {
	    	sampleImage.setVisibility(View.VISIBLE);
	    }
	    if(readButton != null)
	    	readButton.setOnClickListener(clickListener);
	    tabFactory = new TabIndicatorFactory(this);
	    cancelButton.setOnClickListener(clickListener);
	    coverView.setOnClickListener(clickListener);
	}
	
	private void bindBookInfo() {
	   this.titleView.setText(book.getTitle());
	   String author = book.getAuthor();
	   // The "by" prefix is added only for a non-empty author; a null or empty author is passed
	   // through as is.
	   if(author!=null && !author.equals("")){
	   		author= getResources().getString(R.string.COMMON_BY)+ " " + author;
	   }
	   this.authorView.setText(author);
	}
	
	public void onReadClicked() {
		// Redeem mode opens the access-code dialog instead of reading or downloading.
		if (redeemMode) {
			showRegisterDialog();
			return;
		}
		int downloadStatus = book.getDownloadStatus();
		// Any update-required type other than -1 takes precedence over the download status, so
		// even a readable book requests the update via action 100.
		if (book.getUpdateRequiredType() != -1) {
			int networkStatus = NetworkUtil.getNetworkType(this);
			// A network type below 1 is treated as no connection, and only a toast is shown.
			if(networkStatus<1){
				AppUtils.showToast(ActivityOverview.this,getString(R.string.COMMON_INTERNET_NOT_AVAILABLE), Toast.LENGTH_SHORT);
			}
			else
				presenter.sendAction(100, book.getId());
			return;
		}
		// Status 1 opens the reader; statuses -1, 0 and 4 request a download; any other status,
		// such as 2 or 3, does nothing.
		if (downloadStatus == 1) {
			launchReaderAt(book.getId());
		}
		else if(downloadStatus==4||downloadStatus==-1||downloadStatus==0)
		{
			int networkStatus = NetworkUtil.getNetworkType(this);
			if(networkStatus<1){
				AppUtils.showToast(ActivityOverview.this,getString(R.string.COMMON_INTERNET_NOT_AVAILABLE), Toast.LENGTH_SHORT);
			}
			else
				presenter.sendAction(100, book.getId());
		}
	}
	
	private void showRegisterDialog() {
		new AccessCodeDialog(this, R.layout.dialog_register_access, presenter, this.book.getId()).setFlag(true);
	}
	
	public void onCancelClicked()
	{
		// Sends action 101 for this book; the cancel icon is shown only in loader state 3.
		this.presenter.sendAction(101, book.getId());
	}
	
	private void launchReaderAt(String pointerId) {
		String spinneId="";
		String objJson = book.getLastReadLocation();
		String idref = null;
		// Example: {"positionPercent":"42","spineId":"ch3"} gives href "#pos_42" and spine id
		// "ch3". With no saved location, href stays null and spine id stays empty; a missing
		// spineId after href is set leaves href set and spine id empty.
		if (objJson != null && !objJson.equals("")) {
			try {
				JSONObject obj = new JSONObject(objJson);
				idref = obj.getString("positionPercent");
				idref = "#" + "pos_"+ idref;
				spinneId=obj.getString("spineId");
		
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
			// The book id becomes the "key", the position anchor the "href" and the spine id the
			// "idref".
			buildReaderResult(pointerId, idref,spinneId);

	}
	
	private void buildReaderResult(String key, String href,String idRef) {
		// org.json removes a key when put with a null value, so a null href is left out of the
		// message; readerLaunchOrigin is always 1 here.
		JSONObject message = new JSONObject();
		try {
			message.put("key", key);
			message.put("href", href);
			message.put("idref", idRef);
			message.put("readerLaunchOrigin", 1);
			onResultReady(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
   
    private void styleTab(int index){
    	TabWidget tabWidget=this.tabHost.getTabWidget();
    	View childView = tabWidget.getChildAt(index);
    	// Expects the child at index to contain a TextView with android.R.id.title; without one,
    	// the cast result is null and the setters throw.
    	TextView textView = (TextView) childView.findViewById(android.R.id.title);
    	textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
    	textView.setTextColor(getResources().getColor(R.color.bookshelfTabColor));
    	textView.setTypeface(null,Typeface.BOLD);
    	textView.setAllCaps(false);
    	textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outState);
	}
	
	private void setTabEnabled(final int index, final Boolean enabled) {
		// The title view is found on the calling thread; the enable flag and colour change are
		// posted to the UI thread.
		final TextView textView = (TextView) tabHost.getTabWidget().getChildAt(index).findViewById(android.R.id.title);
    	runOnUiThread(new Runnable() {
			public void run() {
				tabHost.getTabWidget().getChildTabViewAt(index).setEnabled(enabled);
				if (enabled) 
					textView.setTextColor(getResources().getColor(R.color.overviewTitleColor));
				 else 
					textView.setTextColor(getResources().getColor(R.color.tabbing_disable));
			};
		});
	}

	@Override
	public void onNoteSaved(JSONObject noteObj) {
		// Forwards the note as action 103 with its JSON text.
		presenter.sendAction(103,noteObj.toString());
	}

	@Override
	public void onResultReady(JSONObject result) {
		try {
			// When not opened from the bookshelf, an "HDLReports" result is blocked with a toast
			// if AppState.accessToken equals "2", and the activity stays open.
			if(!launchedFromBookshelf){
				if(result.has("type") && result.getString("type").equals("HDLReports")){
					if(AppState.accessToken.equals("2"))
					{
						AppUtils.showToast(ActivityOverview.this,getString(R.string.OVERVIEW_REPORT_VALIDATION_MSG), Toast.LENGTH_SHORT);
						return;
					}
				}
			}
			//Reformat idref value before launching reader
			JSONObject idrefObj = new JSONObject(result.getString("idref"));
			result.put("idref", idrefObj.getString("spineId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent data = new Intent();
		data.putExtra("data", result.toString());
		// Result code 1 with the message text under "data", then the activity closes.
		setResult(1, data);
		finish();
	}
	
	 @Override
    public void onDestroy() {
	 	super.onDestroy();
		// Removing the observer stops book events from reaching this activity after destruction;
		// the presenter is released last.
		book.deleteObserver(this);
		this.serviceManager.d("INITIALIZE_BOOKDETAIL");
		this.serviceManager.d("INITIALIZE_ANNOTATION");
		this.presenter.release();
    }

	public void update(Observable observable, Object data) {
		// data is cast to DataEvent; for download events its payload is cast to an Integer status.
		DataEvent dataEvent = (DataEvent)data;
		String eventType = dataEvent.type;
		if(eventType.equals("coverImageDownloaded"))
		{
			loadCover(coverView);
		}
		else if(eventType.equals("downloadStatusChanged"))
		{
			Integer downloadStatus=(Integer)dataEvent.data;
			updateDownloadState(downloadStatus);
			// On status 1: record analytics, send action 104, re-enable tabs that have content,
			// and, if the resource flag is set, show the overview fragment and hide its status
			// view.
			if (downloadStatus == 1)
			{
				Analytics.trackEventDetailed((OpenPageApplication)getApplication(), "Bookshelf", "Book Download Success", book.getId());
				presenter.sendAction(104, book.getId());
				refreshTabs();
				if(getResources().getBoolean(R.bool.showEnrichmentInOverview)){
					// Fragment access is posted to the UI thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Fragment fragment = tabsAdapter.getCurrentFragment();
							if (fragment instanceof OverviewFragment)
							{
								OverviewFragment enrichmentFragment = ((OverviewFragment) fragment);
								enrichmentFragment.show();
								enrichmentFragment.setBookStatusVisibility(View.GONE);
							}
						
						}
					});
				}
			}
		}
		
	}
	
	private void updateDownloadState(Integer downloadStatus) {
		switch (downloadStatus) {
			case 1:
				// The progress layout is first shown by updateDownloadProgress and then hidden by
				// setProgressVisibility; both post to the UI thread in this order, so it ends
				// hidden.
				updateDownloadProgress(book.getBookDetailStatus());
				setProgressVisibility(View.GONE, 1);
				String bookStatus = getBookStatus();
				updateCoverAlpha();
				downloadIcon.setVisibility(View.GONE);
				// Expired or revoked books get a dimmed, disabled button; outdated ones show the
				// download icon and an update label.
				if (bookStatus.equals("expired") || bookStatus.equals("revokedBook")) {
					readButton.setEnabled(false);
					readButton.setAlpha(.4f);
					updateCoverAlpha();
				} else if (bookStatus.equals("outdated")) {
					downloadIcon.setVisibility(View.VISIBLE);
					tabFactory.setButtonState(readButton,this,getString(R.string.COMMON_UPDATE),R.drawable.selected_read_btn);
					updateCoverAlpha();
				}
				else
					tabFactory.setButtonState(this.readButton,this,getString(R.string.OVERVIEW_BTN_READ_NOW),R.drawable.selected_read_btn);
				break;
			case 2:
				// Status 2 shows only the indeterminate loader with a downloading label.
				setProgressVisibility(View.VISIBLE, 2);
				downloadIcon.setVisibility(View.GONE);
				tabFactory.setButtonState(this.readButton,this,getString(R.string.OVERVIEW_BTN_DOWNLOADING),R.drawable.btn_downloading_overview);
				updateCoverAlpha();
				break;
			case 3:
				downloadIcon.setVisibility(View.GONE);
				tabFactory.setButtonState(this.readButton,this,getString(R.string.OVERVIEW_BTN_DOWNLOADING),R.drawable.btn_downloading_overview);
				// Status 3 shows the progress bar and cancel icon through updateDownloadProgress.
				updateDownloadProgress(book.getBookDetailStatus());
				updateCoverAlpha();
				break;
			case -1:
			case 0:
			case 4:	
				updateDownloadProgress(book.getBookDetailStatus());
				setProgressVisibility(View.GONE, 0);
				String status = getBookStatus();
				downloadIcon.setVisibility(View.VISIBLE);
				// Expired or revoked books hide the download icon and disable the button;
				// otherwise the label reads update or download.
				if (status.equals("expired") || status.equals("revokedBook")) {
					readButton.setEnabled(false);
					readButton.setAlpha(.4f);
					downloadIcon.setVisibility(View.GONE);
				}else if(status.equals("outdated")){
					tabFactory.setButtonState(readButton,this,getString(R.string.COMMON_UPDATE),R.drawable.selected_read_btn);
				} else {
					tabFactory.setButtonState(this.readButton,this,getString(R.string.OVERVIEW_BTN_DOWNLOAD),R.drawable.selected_read_btn);
				}
				updateCoverAlpha();
				break;
			default:
				break;
		}
	}
	
	private String getBookStatus() {
		// Checked in priority order: revoked, then any expired subscription, then update type 1 or
		// 2. Example: a book with status 3 and an expired subscription returns "revokedBook"; a
		// book with neither returns "".
		if(book.getBookStatus() == 3)//Access Revoked
			return "revokedBook";
		ArrayList<Subscription> subscriptions = book.getSubscriptions();
		for (int i = 0; i < subscriptions.size(); i++) {
			if (subscriptions.get(i).getStatus().equals("expired"))
				return "expired";
		}
		if(book.getUpdateRequiredType()==1 || book.getUpdateRequiredType()==2)
			return "outdated";
		return "";
	}
	
	private void updateDownloadProgress(final Integer progress) {
		// Always shows the layout in loader state 3 (bar and cancel icon) before setting the
		// progress value.
		setProgressVisibility(View.VISIBLE, 3);
		runOnUiThread(new Runnable() {
			
			public void run() {
				downloadProgress.setProgress(progress);
				
			}
		});
		
	}

	
	private void setProgressVisibility(final Integer progressVisibility,final int loaderState) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The cover is dimmed to 0.2 while the layout is visible and restored to full
				// opacity otherwise.
				progressLayout.setVisibility(progressVisibility);
				updateLoaderVisibility(loaderState);
				coverView.setAlpha(1f);
				if (progressVisibility == View.VISIBLE) {
					coverView.setAlpha(0.2f);
				}
			}
		});
	}
	
	private void updateLoaderVisibility(int state)
	{
		// State 2 shows only the indeterminate loader, state 3 the bar and cancel icon; -1, 0, 1
		// and 4 hide all three; other values change nothing.
		switch (state)
		{
		case -1:
		case 0:
		case 1:
		case 4:
			downloadProgress.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			loaderProgress.setVisibility(View.GONE);
			break;
		case 2:
			downloadProgress.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			loaderProgress.setVisibility(View.VISIBLE);
			break;
		case 3:
			downloadProgress.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			loaderProgress.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	
	public void notifyEnrichmentTab(int enrichmentType,int mode){
		Fragment fragment = this.tabsAdapter.getCurrentFragment();
		// Only forwards the size change when the current page is an EnrichmentFragment; otherwise
		// the call is ignored.
		if(fragment instanceof EnrichmentFragment)
	    {
			  EnrichmentFragment enrichmentFragment = (EnrichmentFragment)fragment;
			  enrichmentFragment.onSizeChanged(enrichmentType, mode);
	    }
		
	}
	
	@Override
	public void onAssetAction(int actionId,DownloadItem asset) {
		// From 7 upward only the book id is sent and asset is not read; below 7 asset must be
		// non-null. Example: actionId 3 sends {"asset":{...},"bookId":"<id>"}.
		if(actionId >= 7)
		{
			String id = book.getId();
			presenter.sendBookAction(actionId,id);
			return;
		}
		String assetStr = asset.toJson();
		try {
			JSONObject info = new JSONObject(assetStr);
			JSONObject data = new JSONObject();
			data.put("asset",info);
			data.put("bookId", book.getId());
			presenter.sendActionData(actionId, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.img_btn_cross:
				finish();
				break;
			case R.id.btn_read:
			case R.id.img_book_cover:
				onReadClicked();
				break;
			case R.id.imgBtnCancel:
				onCancelClicked();
				break;
			}
		}
	};

	@Override
	public void disableBookmarksTab() {
		int count = tabNames.length;
		// Disables only the first tab named "bookmarks"; nothing happens if there is none.
		for (int i = 0; i < count; i++) {
			if (tabNames[i].equals("bookmarks")) {
				setTabEnabled(i, false);
				return;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public String getBookTitle()
	{
		return book.getTitle();
	}

	public String getBookId() {
		return book.getId();
	}
	
	private void updateCoverAlpha() {
		// Full opacity only when the download status is 1 and getBookStatus returns ""; every
		// other case is dimmed to 0.2.
		if (book.getDownloadStatus() == 1) {
			String bookStatus = getBookStatus();
			if (bookStatus.equals("revokedBook") || bookStatus.equals("expired")
					|| bookStatus.equals("outdated")) {
				coverView.setAlpha(0.2f);
			} else {
				coverView.setAlpha(1f);
			}
		} else {
			coverView.setAlpha(0.2f);
		}
	}


}
