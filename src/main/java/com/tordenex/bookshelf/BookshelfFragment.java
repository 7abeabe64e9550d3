/*
 * Shows the user's books in one of two GridViews, a list-style one and a grid-style one, each
 * inside a pull-to-refresh layout, and turns taps on them into typed DataEvent notifications for
 * registered observers. The hosting BookshelfActivity supplies the view mode, the current tab id,
 * the account id and the sync calls; the fragment keeps the latest book list in bookItems so
 * clicks can be resolved by id. A per-book popup menu is built from the book's download status,
 * update type and the subscription that matches the current tab, and the chosen label is mapped
 * back to an action. updateTabsMessage fills a banner above the books from a License.
 * onActivityCreated must run before any of the public update methods, since they use the views and
 * the activity it caches.
 */
package com.tordenex.bookshelf;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.dialog.LoadingDialog;
import com.taldatra.event.DataEvent;
import com.taldatra.customviews.ContextMenuPopup;
import com.taldatra.util.AppUtils;
import com.taldatra.util.DebugLog;
import com.taldatra.util.NetworkUtil;
import com.tordenex.adapter.BookshelfAdapter;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.License;
import com.tordenex.bookshelf.model.Subscription;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.tracking.Analytics;
import com.tordenex.tracking.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment does not download, delete, return or buy anything itself; those actions leave as
 * DataEvent types such as "addBookForDownload" or "returnBook" through ChangeNotifier, and an
 * observer acts on them.
 */
public class BookshelfFragment extends Fragment {
	
	/**
	 * Kept by getInstance for the life of the process, so every caller of getInstance gets this
	 * same fragment object.
	 */
	private static BookshelfFragment instance;
	private SwipeRefreshLayout gridRefreshLayout;
	private SwipeRefreshLayout listRefreshLayout;
    private GridView gridView;
    private GridView listView;
    private RelativeLayout rootLayout;
    private ChangeNotifier changeNotifier;
    /**
     * List that findBookById scans; it is replaced by setBookItems, updateBookItems and
     * setViewMode and stays null until one of them runs.
     */
    private ArrayList<Book> bookItems;
    private OverlayPopup overlayHelper;
    /**
     * Non-null only while a popup is open: showContextMenu returns early while it is set, and both
     * the dismiss listener and MenuItemClickListener set it back to null.
     */
    private PopupWindow contextMenu = null;
    private ListView contextMenuList = null;
    private Resources resources;
	private BookshelfActivity activity;
	private String viewMode;
	/**
	 * Holds whichever adapter createAdapter built last; after refreshAdapters that is the grid
	 * adapter, because the grid one is created second.
	 */
	private BookshelfAdapter currentAdapter;
	private BookshelfAdapter gridAdapter;
	private BookshelfAdapter listAdapter;
	private AppUtils deviceHelper;
	/**
	 * Tab id compared against "library" and "portal" when the popup is built; getCurrentFilter
	 * refreshes it from the activity and updateTabsMessage overwrites it with the license type.
	 */
	private String sourceFilter = "";
	
	//titles management views
	private RelativeLayout tabsMessageLayout = null;
	private TextView tabsMessageText = null;
	private Button extendMembershipButton = null;
	private View tabsSeparator = null;
	private Button sortByButton;
	//filtering
	private Button clearFilterButton;
	private TextView subjectFilterText;
	
    
    /**
     * Creates the fragment lazily on the first call and hands back the cached one on every later
     * call.
     */
    public static final BookshelfFragment getInstance() {
        if(instance == null) {
            instance = new BookshelfFragment();
        }
        return instance;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.activity_bookshelf, container, false);    
		return root;
	}
	
	
	public void hideLoadingIndicator() {
		if (overlayHelper != null)
			overlayHelper.show();
	}
	
	public void showLoadingIndicator() {
		if(overlayHelper != null) {
			overlayHelper.dismiss();
		}
		
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// initFields has to come first: setupViews reads activity and deviceHelper, which
		// initFields assigns.
		initFields();
		setupViews();
		setHasOptionsMenu(false);
		
		LoadingDialog.show(getActivity());
		
	}

	
	/**
	 * Caches the notifier, resources, host activity, view mode and AppUtils helper; the cast means
	 * the host must be a BookshelfActivity or a ClassCastException is thrown.
	 */
	private void initFields() {
		
		changeNotifier = new ChangeNotifier();
		
		resources = getResources();
		activity = (BookshelfActivity) getActivity();
		viewMode = getViewMode();
		deviceHelper = AppUtils.getInstance();
		
	}
	
	/**
	 * Builds the popup labels in three steps: it finds the subscription for the current tab,
	 * relabels the first action from the download status, then picks a label set from an ordered
	 * if/else chain. Example: on tab "portal", a book with a subscription in status "active", no
	 * portal subscription and an expiry without "2599" falls through to Overview, the download or
	 * delete label, and Extend.
	 */
	private void showContextMenu(String bookId, View clickedView) {

		// The tab id is re-read on every open because the user may have switched tabs since the
		// last popup.
		sourceFilter = getCurrentFilter();
		
		// Only one popup may be open; a second tap while one is shown does nothing.
		if(contextMenu != null)
			return;
		
		String goBackAndFront;
		String update;
		
		
		ArrayList<String> popupMenuItems = null;
		
		goBackAndFront = getResources().getString(R.string.BOOKSHELF_DOWNLOAD);
		update = getResources().getString(R.string.COMMON_UPDATE);
		
		Book book 					= findBookById(bookId);
		Integer downloadStatus  	= book.getDownloadStatus();
		
		int accessType 				= book.getBookStatus();
		int updateType 				= book.getUpdateRequiredType();
		
		
		String subscriptionStatus = "";
		String subscriptionExpiryDate = "";
		ArrayList<Subscription> subscriptionList = book.getSubscriptions();
		
		// When several subscriptions match the tab, the last one wins. When none matches, status
		// and expiry stay empty, so every "expired" or "active" test below is false.
		for(int i = 0; i < subscriptionList.size(); i++)	{
			Subscription subscription = book.getSubscriptions().get(i);
			String subscriptionLocation = subscription.getType();
			if(subscriptionLocation.equals(sourceFilter))	{
				
				subscriptionStatus = subscription.getStatus();
				subscriptionExpiryDate = subscription.getExpiry();
			}
			
		}

		
		//an expiry date containing 2599 is not extendable
		Boolean extendable = false;
		// An empty expiry does not contain "2599", so a book with no matching subscription still
		// counts as extendable.
		if (!subscriptionExpiryDate.contains("2599")) {
			extendable = true;
		}
		
		
		// Status 1 swaps the first action to the delete label. Statuses 2 and 3 set both the first
		// action and the update entry to the cancel label. Any other status keeps the download and
		// update labels.
		switch(downloadStatus) {
		
		case 1:
		{
		
			goBackAndFront = getResources().getString(R.string.BOOKSHELF_DELETE_TITLE);
			
			
		}break;
		
		case 2:
		case 3: {
			goBackAndFront = getResources().getString(R.string.BOOKSHELF_CANCEL_DOWNLOAD);
			update = getResources().getString(R.string.BOOKSHELF_CANCEL_DOWNLOAD);
		}break;
		default:
		{
			
		
		}
		
		}
		
		Boolean hasSubscription = book.hasPortalSubscription();
		// The first matching branch wins, so access type 3 is tested before any subscription
		// status. Example: tab "library", access type 0, status "expired" skips the first two
		// branches and gives Overview and Return.
		if(accessType == 3 &&  sourceFilter.equals("library") ) {
			
			popupMenuItems = new ArrayList<String>(Arrays.asList(
					
					getResources().getString(R.string.OVERVIEW),
					getResources().getString(R.string.BOOKSHELF_RETURN_BOOK)
					
					));
			;
		}
		else if(accessType == 3) 	{
		
			popupMenuItems = new ArrayList<String>(Arrays.asList(
					
					getResources().getString(R.string.OVERVIEW),
					getResources().getString(R.string.BOOKSHELF_REMOVE)
					
					));
			;
		}
		else if(subscriptionStatus.equals("expired") && sourceFilter.equals("portal")) {
			
			popupMenuItems = new ArrayList<String>(Arrays.asList(
					
					getResources().getString(R.string.OVERVIEW),
					getResources().getString(R.string.BOOKSHELF_BUY),
					getResources().getString(R.string.BOOKSHELF_REMOVE)
					
					));
			;
		}
		else if(subscriptionStatus.equals("expired") && sourceFilter.equals("library")) {
			
			popupMenuItems = new ArrayList<String>(Arrays.asList(
					
					getResources().getString(R.string.OVERVIEW),
					getResources().getString(R.string.BOOKSHELF_RETURN_BOOK)
					
					));
			;
		}
		else if(subscriptionStatus.equals("expired")) {
			
			popupMenuItems = new ArrayList<String>(Arrays.asList(
					
					getResources().getString(R.string.OVERVIEW),
					getResources().getString(R.string.BOOKSHELF_REMOVE)
					
					));
			;
		}
						
		else if((updateType == 1 || updateType == 2) && sourceFilter.equals("library")) {
			
			popupMenuItems = new ArrayList<String>(Arrays.asList(
					getResources().getString(R.string.OVERVIEW),
					update,
					getResources().getString(R.string.BOOKSHELF_RETURN_BOOK)
					));
			;
		}
		
		
		else if(updateType == 1 || updateType == 2) {
			
			popupMenuItems = new ArrayList<String>(Arrays.asList(
					getResources().getString(R.string.OVERVIEW),
					update,
					getResources().getString(R.string.BOOKSHELF_REMOVE)
					));
			;
		}
		
		
		else if(sourceFilter.equals("library")) {
			
			popupMenuItems = new ArrayList<String>(Arrays.asList(
					
					getResources().getString(R.string.OVERVIEW),
					goBackAndFront,
					getResources().getString(R.string.BOOKSHELF_RETURN_BOOK)
					));
			;
		}
		
		
		
		else if(sourceFilter.equals("portal") && subscriptionStatus.equals("active") && hasSubscription) {
			
			popupMenuItems = new ArrayList<String>(Arrays.asList(
					
					getResources().getString(R.string.OVERVIEW),
					goBackAndFront,
					getResources().getString(R.string.BOOKSHELF_BUY)
					));
			;
		}
		else if(sourceFilter.equals("portal") && subscriptionStatus.equals("active") && extendable) {
			
			popupMenuItems = new ArrayList<String>(Arrays.asList(
					
					getResources().getString(R.string.OVERVIEW),
					goBackAndFront,
					getResources().getString(R.string.BOOKSHELF_EXTEND)
					));
			;
		}
		
		
		else
			popupMenuItems = new ArrayList<String>(Arrays.asList(
					
					getResources().getString(R.string.OVERVIEW),
					goBackAndFront																			
					));
			;
		
		
		// Each label becomes a map entry, the popup is built around it, and it is placed next to
		// the tapped view.
		showPopupAt(clickedView, createContextMenu(buildMenuItems(popupMenuItems), bookId));
	}
	
	
	/**
	 * If the popup would run past the bottom of the screen, it opens at the anchor's top edge;
	 * otherwise it opens just under the anchor, overlapping by 10 px. Example: screen height 1920,
	 * anchor at y 1500, height 200, list height 300: 300+200+1500 = 2000 > 1920, so y is 1500.
	 * With the anchor at y 1000, y is 200+1000-10 = 1190.
	 */
	private void showPopupAt(View anchor, PopupWindow contextMenu2) {
		
        int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int xCoord = location[0];
		int yCoord = location[1];
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int yScreenSize = display.getHeight();
        
		int anchorHeight = anchor.getMeasuredHeight();
		int popupHeight = ContextMenuPopup.getListHeight();
		if(popupHeight+anchorHeight+yCoord> yScreenSize)
			contextMenu2.showAtLocation(anchor, Gravity.NO_GRAVITY, xCoord, yCoord);
		else
			contextMenu2.showAtLocation(anchor, Gravity.NO_GRAVITY, xCoord, anchorHeight + yCoord - 10);
	
	}

	/**
	 * Both "id" and "label" hold the localized display string, so the selected option is later
	 * matched by its visible text, not by a separate key.
	 */
	private ArrayList<HashMap<String, Object>> buildMenuItems(ArrayList<String> popupMenuItems) {
		ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();
		for(int i = 0; i < popupMenuItems.size(); i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("id", popupMenuItems.get(i));
			item.put("label", popupMenuItems.get(i));
			menuItems.add(item);
		}
		return menuItems;

	}

	/**
	 * The list tag has the form "bookshelfContextMenu_" plus the book id. MenuItemClickListener
	 * takes the part after the first underscore, so a book id must contain no underscore to come
	 * back whole.
	 */
	private PopupWindow createContextMenu(ArrayList<HashMap<String, Object>> menuItems, String bookId) {
		
		contextMenuList = new ListView(activity);
		contextMenu = ContextMenuPopup.createPopupWindow(menuItems, activity, contextMenuList);
		contextMenuList.setTag("bookshelfContextMenu_" + bookId);
		contextMenuList.setOnItemClickListener(new MenuItemClickListener());
		// Clearing both fields here is what lets the next showContextMenu call open a new popup.
		contextMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				contextMenu = null;
				contextMenuList = null;
				
			}
		});
		return contextMenu;
	}
	
	/**
	 * Matches the chosen label against localized strings in order. In download statuses 2 and 3
	 * the update entry carries the cancel label, so the cancel branch catches it before the
	 * COMMON_UPDATE branch. Update, Return, Buy and Extend need a connection and show a toast
	 * offline; delete, cancel, remove and my-groups are sent without checking. A label that
	 * matches nothing does nothing.
	 */
	private void handleMenuAction(String menuOption, String bookId) {
		Boolean isConnected = isNetworkAvailable();
		// The connection check runs once here and is passed into startDownload, so a download
		// started from the menu uses the state read at this moment.
		if(menuOption.equals(getResources().getString(R.string.BOOKSHELF_DOWNLOAD))) {
			startDownload(isConnected, bookId);
		}
		
		else if(menuOption.equals(getResources().getString(R.string.BOOKSHELF_DELETE_TITLE))) {
			notifyObservers("deleteContent",bookId);
		}
		
		
		else if(menuOption.startsWith(getResources().getString(R.string.BOOKSHELF_MY_GROUPS_OPTION))) {
			
			notifyObservers("myGroups",bookId);
		}
		
		
		else if(menuOption.equals(getResources().getString(R.string.BOOKSHELF_CANCEL_DOWNLOAD))) {
			notifyObservers("cancelAnnotationDownload", bookId);
		}
		
		else if(menuOption.equals(getResources().getString(R.string.BOOKSHELF_REMOVE))) {
			notifyObservers("removeBook", bookId);
		}
		else if(menuOption.equals(getResources().getString(R.string.COMMON_UPDATE))) {
			if(!isConnected) {
				
				showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
						
			}
			else
				notifyObservers("reDownloadBook", bookId);
		}
		else if(menuOption.equals(getResources().getString(R.string.BOOKSHELF_RETURN_BOOK))) {
			
			if(!isConnected) {
				
				showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
						
			}
			else
				notifyObservers("returnBook", bookId);
		}
		
		
		else if(menuOption.equals(getResources().getString(R.string.BOOKSHELF_BUY))) {
			if(!isConnected) {
				
				showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
						
			}
			else
				notifyObservers("buyBook", bookId);
		}
		else if(menuOption.equals(getResources().getString(R.string.BOOKSHELF_EXTEND))) {
			
			if(!isConnected) {
				
				showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
						
			}
			else
				notifyObservers("extendBook", bookId);
		}
	}

	/**
	 * Offline it only shows a toast. Online it posts "addBookForDownload" and records a
	 * download-start analytics event keyed by the content id.
	 */
	private void startDownload(boolean isNetworkAvailable, String contentId) {
	
		
		if (isNetworkAvailable == false) {
			
			showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
			
			
		} else {
			notifyObservers("addBookForDownload", contentId);
			
			//tracking for downloads
			Analytics.trackEventDetailed((OpenPageApplication)activity.getApplication(), "Bookshelf", "Book Download Start", contentId);
		}
	}
	
	/**
	 * Any network type value below 1 is treated as no connection.
	 */
	private Boolean isNetworkAvailable() {
		int networkType = NetworkUtil.getNetworkType(activity);
		if (networkType < 1) {
				return false;
			}		
		return true;
	}
	
	
	private void showToast(String message) {

		AppUtils.showToast(activity, message, Toast.LENGTH_SHORT);

	}
	
	
	/**
	 * Views are looked up on the activity rather than on the fragment's own root, which works
	 * because by onActivityCreated the inflated layout is attached to the activity window. Only
	 * the view and refresh layout that match the current mode are made visible.
	 */
	private  void setupViews() {
		
		viewMode = getViewMode();
		listRefreshLayout = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayoutListView);
		gridRefreshLayout = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayoutGridView);
		gridRefreshLayout.setColorSchemeResources
			(R.color.base_color,R.color.red,R.color.orange, R.color.light_blue);
		listRefreshLayout.setColorSchemeResources
		(R.color.base_color,R.color.red,R.color.orange, R.color.light_blue);
		listView = (GridView) activity.findViewById(R.id.list_library);
		gridView = (GridView) activity.findViewById(R.id.grid_library);
		
		// RTL workaround for older API levels
		fixRtlLayout();

		
		if(viewMode.equals(Constants.gridViewMode)) {
			
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			gridRefreshLayout.setVisibility(View.VISIBLE);
			listRefreshLayout.setVisibility(View.GONE);
		}
		else {
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			gridRefreshLayout.setVisibility(View.GONE);
			listRefreshLayout.setVisibility(View.VISIBLE);
		}
		
		
		tabsSeparator 		= activity.findViewById(R.id.viewSeprator);
		tabsMessageLayout 	= (RelativeLayout) activity.findViewById(R.id.tabsMessageLayout);
		rootLayout 			= (RelativeLayout) activity.findViewById(R.id.activityBookshelfLayout);
		// The overlay helper is tied to the root layout found just above, so it has to be created
		// after that lookup.
		overlayHelper 		= new OverlayPopup(activity, rootLayout);
		tabsMessageText 	= (TextView) tabsMessageLayout.findViewById(R.id.txtTabsMessage);
		
		
		extendMembershipButton 	= (Button) tabsMessageLayout.findViewById(R.id.btnExtendMembership);
		
		// The layout may not include this button, so the listener is attached only when it exists.
		if(extendMembershipButton != null)
		extendMembershipButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				
				activity.dispatchAction("extendMembership", "");
			}
		});
		
		
		sortByButton 			= (Button) activity.findViewById(R.id.btnSortBy);
		
		clearFilterButton		= (Button) activity.findViewById(R.id.btnClearFilter);
		
		subjectFilterText		= (TextView) activity.findViewById(R.id.txtSubjectFilter);
		// Needs tabsMessageLayout, rootLayout and sortByButton assigned before it runs, because it
		// reads the banner's visibility and moves the button inside the root.
		adjustSortButtonLayout();
		sortByButton.setOnClickListener(buttonClickListener);
		clearFilterButton.setOnClickListener(buttonClickListener);
		
		// Both refresh layouts run the same session reload; stopRefreshingAfterDelay is what later
		// turns the spinner off.
		listRefreshLayout.setOnRefreshListener(new  SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				
				activity.onSessionChanged();
				
			}
		});
		
		gridRefreshLayout.setOnRefreshListener(new  SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				
				activity.onSessionChanged();
				
			}
		});
		
	}

	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void fixRtlLayout() {
		
		if(android.os.Build.VERSION.SDK_INT <= 19) {
		
			if (deviceHelper.isRtlLayout(activity)) {
				
				listView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
				listView.setRotationY(180);
				
				gridView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
				gridView.setRotationY(180);
				
				DebugLog.debug("gridViewSupportRTLinLowerVersion ", Build.VERSION.SDK_INT +"");
			}
		}
		
	}

	
	/**
	 * Shared by the sort and clear-filter buttons and dispatched on the view id; any other id is
	 * ignored.
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			
			switch (view.getId()) {
			
			// Clearing the filter stops the activity's sync and then hides both the filter label
			// and this button.
			case R.id.btnClearFilter: {
				
				activity.stopSync();
				setFilterVisibility(View.GONE);
				
			}break;
				
			case R.id.btnSortBy:
				
				activity.startSync();
				
				break;
			
	
			default: {
				
				break;
			}
			
			}
		}
	};
	
	/**
	 * The filter label and the clear button are always shown or hidden together.
	 */
	private void setFilterVisibility(int visibility) {
		
		subjectFilterText.setVisibility(visibility);
		clearFilterButton.setVisibility(visibility);	
		
	}
	
	/**
	 * Runs only when the banner is visible. The sort button is removed and re-added to the root
	 * with new rules: below the banner, right-aligned, with dimension margins and 16 sp text on
	 * tablets or 12 sp elsewhere. It must be removed first because a view with a parent cannot be
	 * added again.
	 */
	private void adjustSortButtonLayout() {
		
		
		if(tabsMessageLayout.getVisibility() == View.VISIBLE) {
			
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule( RelativeLayout.BELOW, tabsMessageLayout.getId() );
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			int rightSideMargin =getResources().getDimensionPixelSize(R.dimen.library_list_margin);
			int otherMargin = getResources().getDimensionPixelSize(R.dimen.marginSortBy);
			params.setMargins(0, otherMargin, rightSideMargin, otherMargin);
			sortByButton.setPadding(10, 5, 10, 5);
			if(getResources().getBoolean(R.bool.isTablet))	
				sortByButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			else
				sortByButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			params.height = (int) resources.getDimension(R.dimen.sortByBtnHeight);
			rootLayout.removeView(sortByButton);
			rootLayout.addView(sortByButton, params);
		}
	}
	
	
	/**
	 * The last-read location is a JSON string. Example: {"spineId":"ch3","positionPercent":"42"}
	 * gives idref "ch3" and href "#pos_42". A null, empty or malformed value, or a spine id of
	 * "0", leaves idref "" and href null. If positionPercent is missing, idref stays set while
	 * href stays null.
	 */
	private void openBookAtPosition(String bookId) {
		
		String locationData = findBookById(bookId).getLastReadLocation();
		String spineId = "";
		String positionPercent = null;
		
		if (locationData != null && !locationData.equals("")) {
			
			
			try {
				JSONObject locationObj = new JSONObject(locationData);
				String locationSpineId = locationObj.getString("spineId");
				
				// a spine id of "0" leaves both idref and href unset
				if (!locationSpineId.equals("0")) {
					spineId = locationSpineId;
					positionPercent = locationObj.getString("positionPercent");
					positionPercent = "#pos_" + positionPercent;
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		
		}
		launchReader(bookId, positionPercent, spineId);
		
	}
	
	/**
	 * Sends a "showReader" event carrying a JSON options object. When href is null, org.json's put
	 * removes the key, so the reader gets no "href" entry at all.
	 */
	private void launchReader(String bookKey, String href, String idref) {
		JSONObject options = new JSONObject();
		try {
			options.put("key", bookKey);	
			options.put("href", href);
			options.put("idref", idref);
			options.put("readerLaunchOrigin", 5);
			notifyObservers("showReader", options);
			
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		
	}
	
	
	/**
	 * Keeps the list for id lookups and rebuilds both adapters from it.
	 */
	public void setBookItems(ArrayList<Book> bookItems) {
		this.bookItems = bookItems;
		refreshAdapters(bookItems);
	}
	
	/**
	 * Runs on the UI thread so callers may come from background threads. Both adapters are
	 * recreated on every call with the current tab id, and the visible pair is re-read from the
	 * activity's mode.
	 */
	private void refreshAdapters(final  ArrayList<Book> bookItems) {
		
		activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					listAdapter = createAdapter(R.layout.adapter_bookshelf, listView, bookItems);
					gridAdapter = createAdapter(R.layout.adapter_grid_bookshelf, gridView, bookItems);
					
					if(getViewMode().equals(Constants.gridViewMode)) {
						
						listView.setVisibility(View.GONE);
						gridView.setVisibility(View.VISIBLE);
						gridRefreshLayout.setVisibility(View.VISIBLE);
						listRefreshLayout.setVisibility(View.GONE);
						
					}
					else {
						
						gridView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						gridRefreshLayout.setVisibility(View.GONE);
						listRefreshLayout.setVisibility(View.VISIBLE);
						
					}
				}
			});	 	
	}
	
	
	/**
	 * Each adapter receives the current tab id. Its callbacks route button taps to onButtonClicked
	 * by tag and row taps to onBookItemClicked, send "loadCoverImage" for a selected id, and close
	 * any open popup for status values 1, -1, 0 and 4. The new adapter is set on the given
	 * GridView.
	 */
	private BookshelfAdapter createAdapter(int viewType, GridView gridView,
			ArrayList<Book> bookItems) {
		
		currentAdapter = new BookshelfAdapter(activity, viewType, bookItems, getCurrentFilter()) {

			@Override
			public void onButtonClick(View view) {
				String tag = (String) view.getTag();
				onButtonClicked(tag, view);
			}

			@Override
			public void onIdSelected(String bookId) {
				notifyObservers("loadCoverImage", bookId);
			}

			@Override
			public void onStatusChanged(Integer arg) {
				if(arg == 1 || arg == -1 || arg == 0 || arg == 4)
					dismissContextMenu(arg);
				
			}

			@Override
			public void onItemClick(View v) {
				Log.d("", "BookshelfItemClicked************");
				onBookItemClicked(v);
			}

		};
		

		currentAdapter.notifyDataSetChanged();
		gridView.setAdapter(currentAdapter);
		
		
		return currentAdapter;
		
	}
	
	/**
	 * The dismiss is posted to the UI thread because status callbacks may come from elsewhere;
	 * dismissing fires the listener that clears contextMenu.
	 */
	private void dismissContextMenu(Integer other) {
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if(contextMenu != null)	{
					
					contextMenu.dismiss();
					
				}	
			}
		});
		
	}

	
	/**
	 * The row's tag is the book id. The external-viewer check comes before the download status.
	 * For status 1, update type 1 or 2 re-downloads the book, and any other type opens it at its
	 * saved position. Any other status shows the overview.
	 */
	private void onBookItemClicked(View view) {
		
		String bookId = (String) view.getTag();
		Book content = findBookById(bookId);
		
		Integer downloadStatus = content.getDownloadStatus();
		String userId = activity.getAccountId();
		
		// books of the "eReader 1.0" type open in the external viewer
		if(content.getTagline().equals("eReader 1.0")){
			
			launchEbookViewer(userId, content.getIsbn());
			
				
		} else {
				
			switch(downloadStatus) {
			
			
			case 1: {
				
				//show the reader 
				
				int udateType 		=  content.getUpdateRequiredType();
				
				//book requires force update or option to update
				
				if(udateType == 1 || udateType == 2) {
					
					notifyObservers("reDownloadBook", bookId);
				}
				else {
		
					openBookAtPosition(bookId);
				}
				
				
				
			}break;
			default: {
				
				notifyObservers("showOverview", bookId);
			
			}
			break;	
			}
		}
	}
	
	/**
	 * Uses the cached viewMode rather than re-reading the activity, and returns true only when the
	 * adapter for that mode exists and was notified.
	 */
	public boolean refreshCurrentAdapter() {
		boolean refreshed = false;
		
		if(viewMode.equals(Constants.gridViewMode) && gridAdapter !=null) {
		
			gridAdapter.notifyDataSetChanged();
			
			refreshed = true;
		}
		
		
		
		if(viewMode.equals(Constants.listViewMode)&& listAdapter !=null) {
			
			listAdapter.notifyDataSetChanged();
			refreshed = true;

		}		
		return refreshed;
	}
	
	/**
	 * After notifying, it calls setBookItems, which replaces both adapters on the UI thread, so
	 * the notified adapter is discarded right away.
	 */
	public void refreshAdapterAndItems() {
		
		
		
		if(viewMode.equals(Constants.listViewMode)&& listAdapter !=null) {
			
			listAdapter.notifyDataSetChanged();
			setBookItems(bookItems);
			

		}	
		
		
		
		if(viewMode.equals(Constants.gridViewMode) && gridAdapter != null) {
			
			gridAdapter.notifyDataSetChanged();
			setBookItems(bookItems);

		}
		
	}
	
	/**
	 * Re-reads the mode. The first call for a mode builds both adapters; later calls swap the
	 * items into the existing adapter. A mode that is neither grid nor list only stores the list.
	 */
	public void updateBookItems(ArrayList<Book> bookItems) {

		this.bookItems = bookItems;
		
		viewMode = getViewMode();
		
		if(viewMode.equals(Constants.gridViewMode)) {
			
			if(gridAdapter == null) {
				refreshAdapters(bookItems);
			}
			else
				updateGridView(View.VISIBLE, bookItems);
		}
		else if(viewMode.equals(Constants.listViewMode)) {
			
			if(listAdapter == null) {
				refreshAdapters(bookItems);
			}
				
			else
				updateListView(View.VISIBLE, bookItems);
		}
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called from a thread
	 * that has one. After 2000 ms it stops whichever spinners are still running.
	 */
	public void stopRefreshingAfterDelay() {
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
			if (gridRefreshLayout != null && gridRefreshLayout.isRefreshing()) {
				
				gridRefreshLayout.setRefreshing(false);
			}
			if(listRefreshLayout != null && listRefreshLayout.isRefreshing()) {
				listRefreshLayout.setRefreshing(false);
				}
			
			}
		}, 2000);
	}
	
	/**
	 * A tag of "0" sends "borrowBook" with "0" as its data. Every other tag must have the form
	 * "type_bookId": for example, "moreBtn_123" opens the popup for book 123. A tag with no
	 * underscore makes splitAction[1] throw. Unknown types are ignored.
	 */
	private void onButtonClicked(String action, View view) {

		Log.d("", "BookshelfButtonClicked************"+ view);
		if (action.equals("0")) {
			notifyObservers("borrowBook", action);
			return;
		}

		String splitAction[] = action.split("_"); 
		String type = splitAction[0];
		String bookId = splitAction[1];
		if (type.equals("moreBtn")) {
			showContextMenu(bookId, view);
			
		} else if (type.equals("cancelBtn")) {
			notifyObservers("cancelAnnotationDownload", bookId);
		} else if (type.equals("downloadBtn")) {
			startDownload(isNetworkAvailable(), bookId);
		}

	}
	
	/**
	 * Opens the external viewer through a custom-scheme URI carrying the ISBN and user id as query
	 * parameters. If no app handles it, the catch block opens the viewer's store page instead.
	 */
	public void launchEbookViewer(String userId, String isbn) {


        // Declare the query.
		
		
		String query = "jblop1://view?" + "isbn=" + isbn + "&userId=" + userId 
		        + "#Intent;end;";
        
        Intent intent1;
        try {
   
            intent1 = new Intent(Intent.ACTION_VIEW
                    , Uri.parse(query));
    
            // NEW_TASK starts the viewer in its own task rather than on top of the bookshelf task.
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.setData(Uri.parse(query));
            intent1.addCategory(Intent.CATEGORY_BROWSABLE);
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            
            
    		startActivity(intent1);
        } catch( ActivityNotFoundException exception) {

            // viewer not installed: open its store page instead
            String urlId = "air.com.jblearning.ereader";
            String host = "https://play.google.com/store/apps/details?id=" + urlId;
            startActivity(new Intent(Intent.ACTION_VIEW , 
                    Uri.parse(host)));
            
            exception.printStackTrace();
        }

	}

	/**
	 * Linear scan that returns the first book whose id equals bookId, or null when none matches;
	 * bookItems must already be set.
	 */
	private Book findBookById(String bookId) {

		for (int i = 0; i < bookItems.size(); i++) {
			Book content = bookItems.get(i);
			String id = content.getId();
			if (id.equals(bookId)) {
				return content;
			}
		}
		return null;
	}
	
	/**
	 * Stores the mode and list, applies the language when the resource flag is on, hides the other
	 * view, and fills the visible one. The hidden view gets null items, so its adapter is left as
	 * it is. Both adapters must already exist.
	 */
	public void setViewMode(String viewMode, ArrayList<Book> bookItems) {

		this.viewMode = viewMode;
		this.bookItems = bookItems;
		
		if (resources.getBoolean(R.bool.useLanguageOptionInBookshelf)) {
			
			deviceHelper.ensureLanguage(getActivity());
		}
		

		if (this.viewMode.equals(Constants.listViewMode)) {
			updateGridView( View.GONE , null);
			updateListView(View.VISIBLE, this.bookItems);
		} 
		else {
			updateListView( View.GONE, null);
			updateGridView(View.VISIBLE, this.bookItems);
		}
		
	}
	
	/**
	 * With null items this only changes visibility; otherwise it swaps the adapter's items and
	 * redraws.
	 */
	private void updateGridView(int toggleVisibility, ArrayList<Book> notificationItems) {
		gridView.setVisibility(toggleVisibility);
		gridRefreshLayout.setVisibility(toggleVisibility);
		if( notificationItems != null) {
			gridAdapter.setItems(notificationItems);
			gridAdapter.notifyDataSetChanged();
		}
	}
	private void updateListView(int toggleVisibility, ArrayList<Book> notificationItems) {
		listView.setVisibility(toggleVisibility);
		listRefreshLayout.setVisibility(toggleVisibility);
		if( notificationItems != null) {
			listAdapter.setItems(notificationItems);
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The mode is never stored here as a source of truth; it always comes from the activity's
	 * default view.
	 */
	public String getViewMode() {
		return activity.getDefaultView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("key", "key");
		
	}
	
	/**
	 * Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE, which gives the list view two
	 * columns; any other value gives one. Only the list view changes. The popup is dismissed
	 * because its screen position no longer matches its anchor.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	
		super.onConfigurationChanged(newConfig);

		Integer orientation = resources.getConfiguration().orientation;
		
		if (orientation == 2) {
			listView.setNumColumns(2);
		} else {
			listView.setNumColumns(1);
		}
		
		if(contextMenu != null)
			contextMenu.dismiss();	
		
	}
	
	public void addObserver(Observer observer) {
		changeNotifier.addObserver(observer);
	}
	
	public synchronized void removeObserver(Observer observer) {
		changeNotifier.deleteObserver(observer);
	}
	
	/**
	 * java.util.Observable notifies observers only while its changed flag is set, so setChanged
	 * must come first. Delivery is synchronous on the calling thread, and each observer receives
	 * one DataEvent holding the type and data.
	 */
	private void notifyObservers(String type, Object data) {
		final DataEvent event = new DataEvent(type, data);
		changeNotifier.setChanged();
		changeNotifier.notifyObservers(event);
		changeNotifier.clearChanged();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onPause() {
		// Closing the popup before pausing keeps it from staying attached to a window that is
		// leaving the screen.
		if(contextMenu != null)
			contextMenu.dismiss();
		super.onPause();
	}
	
	/**
	 * Reads "subjectName" from the "subjectFilter" preferences; with no saved name the text ends
	 * in " : ". The row shows only when a plan is selected and the subject-filter resource flag is
	 * true.
	 */
	public void updateSubjectFilterText() {
		
		String filterStr = getString(R.string.BOOKSHELF_BOOKS_FILTER_TEXT);
		
		SharedPreferences prefs = activity.getSharedPreferences("subjectFilter", Context.MODE_PRIVATE);
		String filterName = prefs.getString("subjectName", "");
		
		subjectFilterText.setText(filterStr + " : " + filterName);
		
		//make it visible only when a subject is selected
		if (AppUtils.hasPlanSelected(activity) && activity.getResources().getBoolean(R.bool.sarasSubjectFilter)) {
			setFilterVisibility(View.VISIBLE);
		} else {
			setFilterVisibility(View.GONE);
		}
	}
	
	/**
	 * Has a side effect: it overwrites sourceFilter with the activity's current tab id as well as
	 * returning it.
	 */
	private String getCurrentFilter() {
		 
		sourceFilter = activity.getCurrentTabId();
		
	return sourceFilter;
		
	}
	
	
	
	
	/**
	 * Closes the popup first, recovers the book id from the list's tag, and handles Overview here;
	 * every other label goes to handleMenuAction.
	 */
	class MenuItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			
			if(contextMenu != null)	{
				
				contextMenu.dismiss();
				contextMenu = null;
				
			}
				
			// The clicked row's parent is the popup's ListView, whose tag was set in
			// createContextMenu.
			String contentId = ((String) ((View)view.getParent()).getTag()).split("_")[1];
			String option = (String)view.getTag();
			
			
			if (option.equals(getResources().getString(R.string.OVERVIEW))) {
				notifyObservers("showOverview", contentId);
				

				
			} else {
				
				handleMenuAction(option, contentId);
			}
		}
	}
	
	/**
	 * Observable's setChanged and clearChanged are protected; overriding them as public lets
	 * notifyObservers in the fragment call them.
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
	 * Shows the banner, text and sort button, then narrows down by license. With auto-renew off it
	 * shows the disabled message, hides the extend button and returns before the type rules below.
	 * Otherwise the first matching status/type branch sets the text, and the type block after the
	 * chain decides the extend button. A null license leaves every view untouched.
	 */
	public void updateTabsMessage(License license) {
		
		if(license == null ) 
			return;
		//handle all titles management cases 

		//get authorization details here
		String status = license.getStatus();
		
		Boolean autoRenew = license.getAutoRenew();
		
		String type = license.getType();
		
		String expiryDate =  license.getExpiry();
		
		String message = "";
		
		extendMembershipButton.setText(R.string.BOOKSHELF_EXTEND_MEMBERSHIP);
		
		// Later popups read this value as the tab id until getCurrentFilter refreshes it.
		sourceFilter = type;
		
		tabsMessageLayout.setVisibility(View.VISIBLE);
		tabsMessageText.setVisibility(View.VISIBLE);
		sortByButton.setVisibility(View.VISIBLE);
		tabsMessageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.info, 0, 0, 0);
		
			if(!autoRenew) 	{
				//autoRenewal disabled
				
				tabsMessageText.setText(getString(R.string.BOOKSHELF_TAB_DISABLED));
				extendMembershipButton.setVisibility(View.GONE);
				tabsSeparator.setVisibility(View.GONE);
				return;
	
			}
			
			else {
			
				// An active portal tab that has books hides the whole banner.
				if(status.equals("active") && bookItems != null && bookItems.size() > 0 && type.equals("portal")) {
					tabsMessageLayout.setVisibility(View.GONE);
			
				}
				
				else if(status.equals("active") && bookItems != null && bookItems.size() > 0 && type.equals("organization")) {
					
					if(!activity.getResources().getBoolean(R.bool.op1Support))
						tabsMessageText.setText(license.getName());
					else 
						tabsMessageText.setVisibility(View.GONE);
					tabsMessageText.setCompoundDrawables(null, null, null, null);
					
				}
				
				
				else if (type.equals("library") && expiryDate.equals("-1") && status.equals("active")) {
					
							// An active library license with expiry "-1" gets the no-membership
							// text, and the button label changes to buy.
							tabsMessageText.setText(getString(R.string.BOOKSHELF_NO_LIBRARY_MEMBERSHIP_SUBSCRIPTION));
						//button will say buy membership 
						extendMembershipButton.setText(R.string.BOOKSHELF_BUY_MEMBERSHIP);
				}
				

				else if(status.equals("active") && (this.bookItems == null || ( this.bookItems != null && this.bookItems.size() == 0) ) ) {
					
					//no books in an active tab
					//hide sort button as well  
					sortByButton.setVisibility(View.GONE);
					// With an active search, an empty result hides the banner instead of showing a
					// no-books message.
					if(!activity.getSearchQuery().equals(""))
						tabsMessageLayout.setVisibility(View.GONE);
					else { 
						
						if(type.equals("organization")) 	{
							tabsMessageText.setText(getString(R.string.BOOKSHELF_NO_BOOKS_ASSIGNED));
							sortByButton.setVisibility(View.GONE);
							}
						else {
							
							String tmpMessageText = getString(R.string.BOOKSHELF_NO_BOOK_IN_MEMBERSHIP_SUBSCRIPTION);
							tabsMessageText.setText(Html.fromHtml(tmpMessageText));
							}
					}
					
				}
				
				else if (status.equals("active") && type.equals("library") && this.bookItems != null && bookItems.size() > 0){
					// String.replace swaps every occurrence of each placeholder: "[]" becomes the
					// formatted expiry, "?" the activity's book count, and "@" the limit. Example:
					// limit -1 with 4 books puts Constants.defaultLimit in "@" and "4" in "?".
					message = getString(R.string.BOOKSHELF_LIBRARY_EXPIRY_INFO).replace("[]", formatDate(AppUtils.getInstance().parseDate(license.getExpiry()))).replace("?", activity.getBookCount() + "");
					//a limit of -1 falls back to the default limit
					int tmpLimit = license.getLimit();
					tmpLimit = tmpLimit == -1 ? Constants.defaultLimit : tmpLimit;
					message = message.replace("@", Integer.toString(tmpLimit));				
					tabsMessageText.setText(message);
				}
				
				else if(status.equals("expired") && type.equals("library")) {
					
					//ask for renew 
					tabsMessageText.setText(getString(R.string.BOOKSHELF_LIBRARY_MEMBERSHIP_EXPIRED));
					
				}
				else if(status.equals("expired") && type.equals("organization")) {
					// An expired organization license rebuilds the tabs instead of setting a
					// message.
					activity.rebuildTabs();
				}
				
				//default for expirations						
				else if(status.equals("expired")) {
					
						//ask for renew 
					tabsMessageText.setText(getString(R.string.BOOKSHELF_MEMBERSHIP_EXPIRED));
				}
			}
			
			// Runs even when an earlier branch hid the banner. For type "eReader 1.0" it replaces
			// any text set above with the support message, or with the no-books message when the
			// list is empty.
			if(type.equals("portal") || type.equals("organization")) {
				//hide extend membership button
				extendMembershipButton.setVisibility(View.GONE);
				tabsSeparator.setVisibility(View.GONE);
			}
			
			else if (type.equals("library")) {
				extendMembershipButton.setVisibility(View.VISIBLE);
				tabsSeparator.setVisibility(View.VISIBLE);
				}

			else if(type.equals("eReader 1.0")) {
				
				if(bookItems != null && bookItems.size() > 0){
					
					tabsMessageText.setText(getString(R.string.op1SupportMessage));
				}
				else {
					//no book
					sortByButton.setVisibility(View.GONE);
					tabsMessageText.setText(getString(R.string.BOOKSHELF_NO_BOOKS_AVAILABLE));
				}

				
			}
			
			tabsMessageText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					TextView view = (TextView) v;
					
					view.getText().length();
					
				}
			});
		
	}
	
	
	/**
	 * A null date gives an empty string. Otherwise the pattern is two-digit day, short month name
	 * and four-digit year in the device locale.
	 */
	private String formatDate(Date input) {
		
		String temp = "";
		if(input != null) {
			
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
		temp = temp + sdf.format(input);
			
		}
		return temp;
	}
	
	/**
	 * The null check lets this be called before setupViews has looked the button up.
	 */
	public void setSortButtonVisibility(int i) {
		
		if(sortByButton != null) {
			sortByButton.setVisibility(i);
		}
		
	}
	
}
