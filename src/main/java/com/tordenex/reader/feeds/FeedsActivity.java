/*
 * Hosts the feeds screen: a tab host paged through a non-swipeable pager with a time tab and a
 * contents tab, filter badges, expand/collapse controls and an annotation groups popup. onCreate
 * wires views first, then the presenter registry, then the tabs, because setupTabs reads
 * feedsController, which only onProxyReady assigns. The controller and the AnnotationView reach
 * the activity through onProxyReady and registerMediator, and later calls forward annotation and
 * filter work to them. sortOrder holds the selected tab id and decides whether the expand/collapse
 * bar may show. onDestroy resets model flags and detaches the activity and the model's observers.
 */
package com.tordenex.reader.feeds;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.customviews.NonSwipeableViewPager;
import com.taldatra.util.AppUtils;
import com.tordenex.adapter.AppController;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.components.BasePopup;
import com.tordenex.main.AppState;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.Book;
import com.tordenex.overview.TabIndicatorFactory;
import com.tordenex.reader.annotation.GroupsDialog;
import com.tordenex.reader.annotation.mediator.AnnotationView;
import com.tordenex.reader.annotation.model.AnnotationRecord;
import com.tordenex.reader.annotation.model.AudioTrack;
import com.tordenex.reader.feeds.Filter.FeedsFilterActivity;
import com.tordenex.reader.feeds.model.FeedsState;
import com.tordenex.reader.feeds.command.FeedsStartupCommand;
import com.tordenex.reader.feeds.contents.FeedsContentsFragment;
import com.tordenex.reader.feeds.contents.FeedsFragment;
import com.tordenex.reader.feeds.proxy.FeedsProxyView;
import com.tordenex.reader.feeds.proxy.MediatorRegistry;
import com.tordenex.reader.feeds.proxy.Registrable;
import com.tordenex.reader.feeds.view.FeedsView;

import java.util.ArrayList;

import org.a.a.a.b.d;
import org.a.a.a.c.b.a_2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Feeds View activity class
 * 
 *        This activity is to compose the necessary views / Screens used by the
 *        Feed feature
 * 
 */

public class FeedsActivity extends BaseActivity implements View.OnClickListener,
		FeedsProxyView, MediatorRegistry {
	/**
	 * Cached in onResume from the model's sort-by-date flag; only when true are the filter badges
	 * recounted.
	 */
	private boolean showBadges;

	private AppController tabManager;
	private TabHost tabHost;
	/**
	 * Holds the id of the selected tab; it starts as "time" to match the first tab added in
	 * setupTabs.
	 */
	private String sortOrder = "time";
	private NonSwipeableViewPager feedsPager;
	private LinearLayout chapterTopicSelector, annotationSelector,
			groupSelector;

	private ImageView cancelChapterBadge, cancelAnnotationBadge,
			cancelGroupBadge;
	private TextView chapterCountBadge, annotationCountBadge, groupCountBadge;

	private BasePopup popupWindow;
	private TextView expandAllText;
	private TextView collapseAllText;
	private View filterSelectorContainer;
	private RelativeLayout filterLayout;
	/**
	 * Scratch pair written by selectTabContent and read right after it in the setupTabs loop.
	 */
	private String tabTitle;
	private Class<?> tabClass;
	private TabIndicatorFactory tabIndicatorFactory;
	private AnnotationView annotationManager;

	private View highlightAnchor;
	private RelativeLayout expandCollapseContainer;

	private FeedsState feedsModel;

	private TextView filtersText;

	/**
	 * Filled in initPresenters from OpenPageFacade.getInstance().
	 */
	private a_2 presenterRegistry;

	private com.tordenex.reader.feeds.view.FeedsView feedsController;
	private ActionBar actionBar;

	private GroupsDialog annotationPopup;

	private FrameLayout feedsContainer;

	/**
	 * The expand/collapse bar shows only on the contents tab, and only when that tab has feeds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_feeds);
		initViews();
		// Alpha 0 makes the container's foreground drawable fully transparent, so the list is not
		// dimmed until a popup opens.
		setForegroundAlpha(0);
		// Must come before setupTabs, which dereferences feedsController.
		initPresenters();
		setupTabs();
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				tabManager.onTabChanged(tabId);

				// Tab ids equal the strings in setupTabs' tabTitles, so "time" or "contents".
				sortOrder = tabId.toString();
				if (sortOrder.equals("time")) {
					setExpandCollapseVisibility(View.GONE);
				} else {
					bindExpandCollapseListeners();
					if (getWeblinkAdapter().hasFeeds()) {
						setExpandCollapseVisibility(View.VISIBLE);
					} else {
						setExpandCollapseVisibility(View.GONE);
					}
				}
			}
		});
	}

	private void setupActionBar() {
		actionBar.setIcon(R.drawable.ic_actionbar_logo_default);
		actionBar.setTitle(R.string.COMMON_FEEDS);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
	}

	@Override
	public void setHighlightAnchor(View view) {
		highlightAnchor = view;
	}

	public View getHighlightAnchor() {
		return highlightAnchor;
	}

	/**
	 * When e reports false for the key, a FeedsStartupCommand is first handed to a under
	 * "INITIALIZE_FEEDS_VIEW"; then this activity is handed to a under the same key.
	 */
	private void initPresenters() {
		presenterRegistry = OpenPageFacade.getInstance();

		if (!presenterRegistry.e("INITIALIZE_FEEDS_VIEW")) {
			presenterRegistry.a("INITIALIZE_FEEDS_VIEW",
					new FeedsStartupCommand());

		}
		presenterRegistry.a("INITIALIZE_FEEDS_VIEW", this);

	}

	@Override
	protected void onDestroy() {
		// Clears both model flags and the controller's link back to this activity, then removes
		// every observer from the model.
		feedsModel.setHideDeletedFlag(false);
		feedsModel.setGroupByBookFlag(false);
		feedsController.setFeedsActivity(null);
		feedsModel.deleteObservers();
		super.onDestroy();
	}

	/**
	 * filtersText is looked up before initBadgeViews runs, because that method places the selector
	 * container below filtersText's id.
	 */
	private void initViews() {
		actionBar = getActionBar();
		feedsPager = (NonSwipeableViewPager) this
				.findViewById(R.id.feeds_pager);

		expandCollapseContainer = (RelativeLayout) findViewById(R.id.expand_collapse_container);
		expandAllText = (TextView) findViewById(R.id.txt_expand_all);
		collapseAllText = (TextView) findViewById(R.id.txt_collapse_all);

		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		tabHost.getTabWidget().setStripEnabled(false);

		filterLayout = (RelativeLayout) findViewById(R.id.filter_layout);
		feedsContainer = (FrameLayout) findViewById(R.id.feedsLayout);

		filterSelectorContainer = findViewById(R.id.filter_selector_container);
		filtersText = (TextView) findViewById(R.id.txt_filters);
		tabIndicatorFactory = new TabIndicatorFactory(this);

		initBadgeViews();

		// controlClickListener is a field initializer, so it already exists when onCreate reaches
		// this line.
		filtersText.setOnClickListener(controlClickListener);
		setupActionBar();

	}

	/**
	 * Listeners are attached each time a non-time tab is selected; the null checks cover layouts
	 * without these text views.
	 */
	private void bindExpandCollapseListeners() {
		if (expandAllText != null) {
			expandAllText.setOnClickListener(controlClickListener);
		}

		if (collapseAllText != null) {
			collapseAllText.setOnClickListener(controlClickListener);
		}
	}

	/**
	 * Re-registers the fragment of the current tab as an observer, on the UI
	 * thread.
	 */
	public void refreshCurrentTab() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The cast assumes every tab fragment implements Registrable; a null fragment is
				// skipped.
				Registrable fragment = (Registrable) tabManager.getCurrentFragment();
				if (fragment != null) {
					fragment.registerObserver();
				}

			}
		});

	}

	/**
	 * Index 0 is the time tab because setupTabs adds "time" first; index 1 in getWeblinkAdapter is
	 * the contents tab.
	 */
	@Override
	public FeedsFragment getNoteAdapter() {
		FeedsFragment adapter = (FeedsFragment) tabManager
				.getFragment(0);
		return adapter;
	}

	/**
	 * @return the weblinkAdapter
	 */
	@Override
	public FeedsContentsFragment getWeblinkAdapter() {
		FeedsContentsFragment adapter = (FeedsContentsFragment) tabManager
				.getFragment(1);
		return adapter;
	}

	/**
	 * Filter tags
	 */
	private void openFilters() {
		Intent filterIntent = new Intent(FeedsActivity.this,
				FeedsFilterActivity.class);
		startActivity(filterIntent);
	}

	/**
	 * Each pass sets tabClass and tabTitle through selectTabContent, adds a tab with the factory's
	 * indicator view or, when that is null, a plain text indicator, then styles the tab's title.
	 */
	private void setupTabs() {
		// The model is cached here, so feedsController must already be set.
		feedsModel = feedsController.getFeedsModel();
		flushPendingUpdates();

		tabManager = new AppController(this, tabHost,
				feedsPager);

		String tabTitles[] = new String[] { "time", "contents" };

		// One Bundle instance is passed to both tabs.
		Bundle args = new Bundle();

		for (int i = 0, length = tabTitles.length; i < length; i++) {

			selectTabContent(tabTitles[i]);

			View tabIndicator = getTabIndicatorView(tabTitle);

			if (tabIndicator != null) {

				tabManager
						.addTab(tabHost.newTabSpec(tabTitles[i])
								.setIndicator(tabIndicator), tabClass, args);
			} else {
				tabManager.addTab(
						tabHost.newTabSpec(tabTitles[i]).setIndicator(tabTitle),
						tabClass, args);
			}
			// Runs after addTab so that tab widget child i exists.
			styleTabTitle(i);
		}

	}

	@Override
	public FeedsState getFeedsModel() {
		return feedsController.getFeedsModel();
	}

	@Override
	public ArrayList<Book> getGroups() {
		return feedsController.getGroups();
	}

	private View getTabIndicatorView(String tabType) {
		return tabIndicatorFactory.createTabView(tabType);
	}

	/**
	 * When the hide-deleted flag is set, it is cleared and the controller reloads the feeds once.
	 */
	private void flushPendingUpdates() {
		if (feedsModel.isHideDeletedFlag()) {
			feedsModel.setHideDeletedFlag(false);
			feedsController.reloadFeeds();
		}
	}

	/**
	 * @param TabType
	 */
	private void selectTabContent(String TabType) {
		// Any type other than "time" or "contents" leaves tabClass null.
		tabClass = null;
		tabTitle = "";

		if (TabType.equals("time")) {
			tabClass = FeedsFragment.class;
			tabTitle = getString(R.string.FEEDS_TAB_TIME);
		} else if (TabType.equals("contents")) {
			tabClass = FeedsContentsFragment.class;
			tabTitle = getString(R.string.COMMON_TAB_CONTENT);
		}
	}

	/**
	 * @param i
	 */
	private void styleTabTitle(int i) {
		// Reads the android.R.id.title view inside the indicator and sets it to 14sp, bold, the
		// bookshelf tab colour and mixed case.
		View tabview = tabHost.getTabWidget().getChildAt(i);
		TextView tabTitle = (TextView) tabview.findViewById(android.R.id.title);

		tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		tabTitle.setTextColor(getResources().getColor(
				R.color.bookshelfTabColor));
		tabTitle.setTypeface(null, Typeface.BOLD);
		tabTitle.setAllCaps(false);
	}

	/**
	 * Builds the download request as a JSON string with id, label, url, an empty fileId and type
	 * "voice". If put throws, the object already exists, so the fields added so far are still
	 * queued.
	 */
	@Override
	public void downloadVoice(String annotationId) {
		AudioTrack annotation = (AudioTrack) annotationManager
				.findAnnotation(annotationId);
		JSONObject annotationToSelect = null;
		try {
			annotationToSelect = new JSONObject();
			annotationToSelect.put("id", annotationId);
			annotationToSelect.put("label", annotation.getLabel());
			annotationToSelect.put("url", annotation.getDownloadUrl());
			annotationToSelect.put("fileId", "");
			annotationToSelect.put("type", "voice");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		annotationManager.queueAssetDownload(annotationToSelect.toString());
	}

	/**
	 * Same shape as downloadVoice, but the request carries bookId set to AppState.deviceId in
	 * place of label, and goes to cancelAssetDownload.
	 */
	@Override
	public void cancelVoiceDownload(String annotationId) {
		AudioTrack annotation = (AudioTrack) annotationManager
				.findAnnotation(annotationId);;
		JSONObject annotationToSelect = null;
		try {
			annotationToSelect = new JSONObject();
			annotationToSelect.put("id", annotationId);
			annotationToSelect.put("bookId", AppState.deviceId);
			annotationToSelect.put("url", annotation.getDownloadUrl());
			annotationToSelect.put("fileId", "");
			annotationToSelect.put("type", "voice");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		annotationManager.cancelAssetDownload(annotationToSelect.toString());

	}

	/**
	 * Presenter and mediator arrive as the registry's d type and are cast to FeedsView and
	 * AnnotationView.
	 */
	@Override
	public void onProxyReady(d presenter) {
		feedsController = (FeedsView) presenter;

	}

	@Override
	public void registerMediator(d Mediator) {
		annotationManager = (AnnotationView) Mediator;

	}

	/**
	 * The controller always handles the action first; only when operation equals 105 does the
	 * activity also close.
	 */
	@Override
	public void handleAnnotationAction(String id, int operation) {
		feedsController.handleAnnotationAction(id, operation);

		if (operation == 105) {
			finish();
		}
	}

	@Override
	public void showAnnotationMenu(AnnotationRecord annotation) {
		feedsController.launchLinkAnnotation(annotation);
	}

	/**
	 * In the time tab the argument is ignored and the bar stays GONE.
	 */
	public void setExpandCollapseVisibility(int visibility) {

		if (!sortOrder.equals("time")) {
			expandCollapseContainer.setVisibility(visibility);
		} else {
			expandCollapseContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Up navigation closes the screen; every item reports true as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
		}
		return true;
	}

	@Override
	public ArrayList<Group> getBookshelfItems() {
		return feedsController.getBookshelfItems();
	}

	@Override
	public Group getCurrentBook() {
		return feedsController.getCurrentBook();
	}

	/**
	 * The dialog starts from the annotation's current groups and the bookshelf groups; a save
	 * passes the chosen groups to saveAnnotationUpdate. The list is dimmed to alpha 150 of 255
	 * until the dismiss listener restores 0.
	 */
	@Override
	public void showAnnotationPopup(final AnnotationRecord annotation,
			View view) {

		annotationPopup = new GroupsDialog(this, view,
				toStringList(annotation.getGroups()), getBookshelfItems()) {

			@Override
			public void onGroupsSaved(JSONArray groups) {
				saveAnnotationUpdate(groups, annotation);

			}

		};

		popupWindow = annotationPopup.getDialog();
		annotationPopup.show((JSONObject) null);

		setForegroundAlpha(150);

		registerPopupDismiss();
	}

	/**
	 * On dismiss the popup is dismissed again and the foreground dim is cleared.
	 */
	private void registerPopupDismiss() {
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {

				popupWindow.dismiss();
				setForegroundAlpha(0);

			}
		});
	}

	/**
	 * The dialog reference is dropped before saving. If setGroups or toJson throws, the message
	 * posted stays whatever it held at that point, an empty object when setGroups failed. The
	 * update goes to postMessage with an empty first argument and the action "update".
	 */
	private void saveAnnotationUpdate(JSONArray selectedGroups,
			AnnotationRecord annotation) {
		annotationPopup = null;

		JSONObject message = new JSONObject();
		try {

			annotation.setGroups(selectedGroups);
			message = annotation.toJson();

		} catch (Exception e) {
			e.printStackTrace();
		}
		annotationManager.postMessage("", message, "update");

	}

	/**
	 * Copies entries in order; an entry whose getString throws is logged and skipped, so ["a","b"]
	 * yields [a, b] and the result can be shorter than the array.
	 */
	private ArrayList<String> toStringList(JSONArray groups) {
		ArrayList<String> groupNames = new ArrayList<String>();
		for (int i = 0; i < groups.length(); i++) {
			try {
				groupNames.add(groups.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return groupNames;
	}

	/**
	 * On screens that are not large, the selector container is moved below the filters text with
	 * the dimen margins for left and top. The cancel buttons send their clicks to this activity's
	 * onClick.
	 */
	private void initBadgeViews() {
		if (!AppUtils.isLargeScreen(this)) {

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(
					(int) getResources().getDimension(R.dimen.filter_left_margin),
					(int) getResources().getDimension(R.dimen.filter_top_margin),
					0, 0);
			params.addRule(RelativeLayout.BELOW, filtersText.getId());
			filterSelectorContainer.setLayoutParams(params);
		}

		chapterTopicSelector = (LinearLayout) findViewById(R.id.chapter_topic_selector);
		annotationSelector = (LinearLayout) findViewById(R.id.annotation_selector);
		groupSelector = (LinearLayout) findViewById(R.id.group_selector);

		chapterCountBadge = (TextView) findViewById(R.id.chapter_count_badge);
		annotationCountBadge = (TextView) findViewById(R.id.annotation_count_badge);
		groupCountBadge = (TextView) findViewById(R.id.group_count_badge);
		cancelAnnotationBadge = (ImageView) findViewById(R.id.btn_cancel_annotation_badge);
		cancelChapterBadge = (ImageView) findViewById(R.id.btn_cancel_chapter_badge);
		cancelGroupBadge = (ImageView) findViewById(R.id.btn_cancel_group_badge);

		cancelChapterBadge.setOnClickListener(this);
		cancelAnnotationBadge.setOnClickListener(this);
		cancelGroupBadge.setOnClickListener(this);

	}

	/**
	 * Each badge shows only for a count above zero, as the count, a space and a label: 3 pinned
	 * tags give "3 " plus the chapter badge string. Pinned tags feed the chapter badge, hidden
	 * tags the annotation badge and selected tags the group badge.
	 */
	private void updateBadgeCounts() {
		int chapterTagsCount = feedsModel.getPinnedTags().size();
		int annotationTagsCount = feedsModel.getHiddenTags().size();
		int groupTagsCount = feedsModel.getSelectedTags().size();

		if (chapterTagsCount > 0) {
			chapterTopicSelector.setVisibility(View.VISIBLE);
			String tagsText = getString(R.string.FEEDS_CHAPTER_BADGE);
			chapterCountBadge.setText((chapterTagsCount + " " + tagsText));
		} else {
			chapterTopicSelector.setVisibility(View.GONE);
		}

		if (annotationTagsCount > 0) {
			annotationSelector.setVisibility(View.VISIBLE);
			String tagsText = getString(R.string.FEEDS_ANNOTAION_BADGE);
			annotationCountBadge
					.setText((annotationTagsCount + " " + tagsText));
		} else {
			annotationSelector.setVisibility(View.GONE);
		}
		if (groupTagsCount > 0) {
			groupSelector.setVisibility(View.VISIBLE);
			String tagsText = getString(R.string.COMMON_GROUP);
			groupCountBadge.setText((groupTagsCount + " " + tagsText));
		} else {
			groupSelector.setVisibility(View.GONE);
		}
	}

	/**
	 * Each cancel button hides its own badge row and asks the controller to clear the matching tag
	 * set.
	 */
	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
		case R.id.btn_cancel_chapter_badge:
			chapterTopicSelector.setVisibility(View.GONE);
			feedsController.clearNotes();
			break;
		case R.id.btn_cancel_annotation_badge:
			annotationSelector.setVisibility(View.GONE);
			feedsController.clearWeblinks();
			break;
		case R.id.btn_cancel_group_badge:
			groupSelector.setVisibility(View.GONE);
			feedsController.clearHighlights();
			break;
		}
	}

	/**
	 * Shared by the filters text and the expand/collapse texts. Expand and collapse act only when
	 * the current tab is the contents fragment, and each swaps the two text colours so the active
	 * choice stands out.
	 */
	View.OnClickListener controlClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Registrable fragment = (Registrable) tabManager
					.getCurrentFragment();
			FeedsContentsFragment adapter = null;

			if (fragment instanceof FeedsContentsFragment) {
				adapter = (FeedsContentsFragment) fragment;
			}

			switch (view.getId()) {
			case R.id.txt_expand_all:
				if (adapter != null) {
					expandAllText.setTextColor(getResources().getColor(
							R.color.settingDialogText));
					collapseAllText.setTextColor(getResources().getColor(
							R.color.overlay_dot_focus));
					adapter.expandNonEmptyGroups();
				}
				break;
			case R.id.txt_collapse_all:
				if (adapter != null) {

					expandAllText.setTextColor(getResources().getColor(
							R.color.overlay_dot_focus));
					collapseAllText.setTextColor(getResources().getColor(
							R.color.settingDialogText));
					adapter.collapseAllGroups();
				}
				break;
			// The filter activity is started, and the time tab's adapter is refreshed right away,
			// while this activity still runs underneath.
			case R.id.txt_filters:
				openFilters();
				FeedsFragment noteAdapter = getNoteAdapter();
				if (noteAdapter != null) {
					noteAdapter.refreshAdapter();
				}
				break;
			}
		}
	};



	@Override
	protected void onResume() {
		super.onResume();
		// When the flag is false, the badges keep whatever visibility they had before.
		showBadges = feedsModel.isSortByDateFlag();
		if (showBadges) {
			updateBadgeCounts();
		}

	}

	/**
	 * Sets the alpha of the feeds container's foreground drawable, in the range 0 to 255.
	 */
	private void setForegroundAlpha(int i) {
		feedsContainer.getForeground().setAlpha(i);
	}
}
