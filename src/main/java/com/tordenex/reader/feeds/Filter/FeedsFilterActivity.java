/*
 * Shows the feed filter as a dialog-styled window with one tab per filter: chapters and topics,
 * annotations, and, when sharing is allowed, groups. It reads the FeedsView mediator and its
 * FeedsState, then passes that state to each tab fragment in a Bundle. Fragments write their
 * pending choices into the FeedsState they get from their arguments. Apply moves each non-null
 * pending list into its committed field, clears the pending list, closes the window and refreshes
 * the feeds. Cancel and back clear the pending lists and leave the committed ones as they were.
 * The fragments also call the three list getters here to get their items.
 */
package com.tordenex.reader.feeds.Filter;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.customviews.NonSwipeableViewPager;
import com.tordenex.adapter.AppController;
import com.tordenex.main.AppState;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ProxyCallback;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.overview.TabIndicatorFactory;
import com.tordenex.reader.feeds.model.FeedsState;
import com.tordenex.reader.feeds.view.FeedsView;
import com.tordenex.tracking.Constants;

import java.util.ArrayList;
import java.util.List;

import org.a.a.a.b.d;

public class FeedsFilterActivity extends BaseActivity implements ProxyCallback {

    private FeedsView feedsMediator;

    private AppController tabHelper;
    private NonSwipeableViewPager viewPager;
    private TabHost tabHost;

    private Button cancelButton;
    private Button applyButton;
    private boolean isShareEnabled;
    private FeedsState filterModel;
    /**
     * fragmentClass and tabTitle are scratch outputs of selectTabFragment, which setupTabs reads
     * right after each call.
     */
    private Class<?> fragmentClass;
    private String tabTitle;
    private TabIndicatorFactory overviewPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Styles the window before setContentView so the activity shows as a dimmed popup.
        applyDialogWindow(this);
        setContentView(R.layout.activity_filter_feeds);
        initMediator();
        initViews();
        // Must be set before setupTabs, because both tabNames and the Groups check read it.
        // Sharing counts as enabled only when the token equals this exact string.
        isShareEnabled = AppState.accessToken.equals("2");
        // Created after initViews because it needs the tabHost and viewPager found there.
        tabHelper = new AppController(this, tabHost, viewPager);
        setupTabs();
    }

    private void initMediator() {
        // The mediator is looked up by name from the facade, and the filter model comes from it.
        feedsMediator = (FeedsView) OpenPageFacade.getInstance().retrieveMediator("FeedsViewMediator");

        //init filterModel
        filterModel = feedsMediator.getFeedsModel();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Applies the window sizing again so the popup follows the new orientation.
        applyDialogWindow(this);
    }

    /**
     * Instantiates all the GUI widgets to their respective properties
     */
    private void initViews() {
        viewPager = (NonSwipeableViewPager) findViewById(R.id.feeds_filter_pager);
        tabHost = (TabHost) findViewById(R.id.tabhost);
        // A TabHost found by id must have setup() called before any tab is added.
        tabHost.setup();
        tabHost.getTabWidget().setStripEnabled(false);

        cancelButton = (Button) findViewById(R.id.btnCancelFilter);
        cancelButton.setOnClickListener(clickListener);

        applyButton = (Button) findViewById(R.id.btnApplyFilter);
        applyButton.setOnClickListener(clickListener);

        overviewPresenter = new TabIndicatorFactory(this);

    }


    /**
     * Sets all the tabs mentioned in array["tabNames"] to tabhost obj
     */
    private void setupTabs() {
        String[] tabNames = tabNames();
        int size = tabNames.length;


        Bundle bundle = new Bundle();
        // A single Bundle holding the filter model is shared by every tab's fragment.
        bundle.putSerializable(Constants.feedsModelKey, filterModel);

        for (int i = 0; i < size; i++) {
            // Sets fragmentClass and tabTitle for this tab name, and the next lines use them.
            selectTabFragment(tabNames[i]);

            // If the factory returns no custom view, the tab falls back to a plain text indicator
            // using the same title.
            View tabIndicator = createTabIndicator(tabTitle);
            if (tabIndicator != null) {
                tabHelper.addTab(tabHost.newTabSpec(tabNames[i]).setIndicator(tabIndicator), fragmentClass, bundle);
            } else {
                tabHelper.addTab(tabHost.newTabSpec(tabNames[i]).setIndicator(tabTitle), fragmentClass, bundle);
            }

            // Styling uses the tab's position, which matches i because tabs are added in array
            // order.
            styleTabTitle(i);
        }

        // Index 2 is the Groups tab, the third name in tabNames(). When that tab is built, it is
        // disabled when there are no bookshelf groups to choose from.
        if (isShareEnabled && getResources().getBoolean(R.bool.canShareAnnotation)) {
            // Uses the same condition as tabNames, so index 2 exists whenever this check runs.
            if (getBookshelfItems().size() == 0) {
                setTabEnabled(2, false);
            }
        }
    }

    private View createTabIndicator(String tabTitle) {
        return overviewPresenter.createTabView(tabTitle);
    }

    /**
     * @return Returns an array
     * containing all the tabnames(tab titles)
     */

    private String[] tabNames() {
        String[] tabs;
        List<String> maintabs = new ArrayList<String>();
        maintabs.add("Chapter/Topic");
        maintabs.add("Annotations");
        maintabs.add("Groups");

        // With sharing enabled and the resource flag set, three names are returned. Otherwise
        // "Groups" is removed and only the first two remain.
        if (isShareEnabled && getResources().getBoolean(R.bool.canShareAnnotation)) {
            tabs = maintabs.toArray(new String[maintabs.size()]);
        } else {
            maintabs.remove("Groups");
            tabs = maintabs.toArray(new String[maintabs.size()]);
        }
        return tabs;
    }

    private void setTabEnabled(final int index, final Boolean enabled) {
        // The title view is found right away, and the enabled state and colour are applied later
        // on the UI thread.
        final TextView titleView = (TextView) tabHost.getTabWidget().getChildAt(index).findViewById(android.R.id.title);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabHost.getTabWidget().getChildTabViewAt(index).setEnabled(enabled);
                if (enabled)
                    titleView.setTextColor(getResources().getColor(R.color.overviewTitleColor));
                else
                    titleView.setTextColor(getResources().getColor(R.color.tabbing_disable));
            }
        });

    }

    /**
     * @param tabName
     * The Name of tab fragment class want to add to Fragment Manager
     */
    private void selectTabFragment(String tabName) {

        // Reset first, so a name that matches no branch leaves fragmentClass null and the title
        // empty.
        fragmentClass = null;
        tabTitle = "";

        if (tabName.equals("Chapter/Topic")) {
            fragmentClass = ChapterFilterFragment.class;
            tabTitle = getString(R.string.FEEDS_FILTER_TOPIC_CHAPTER);
        } else if (tabName.equals("Annotations")) {
            fragmentClass = AnnotationFilterFragment.class;
            tabTitle = getString(R.string.COMMON_ANNOTATION);
        } else if (tabName.equals("Groups")) {
            fragmentClass = GroupFilterFragment.class;
            tabTitle = getString(R.string.FEEDS_FILTER_GROUPS);
        }

    }

    /**
     * @param pos
     * pos of tab
     */

    private void styleTabTitle(int pos) {
        TextView title = (TextView) tabHost.getTabWidget().getChildAt(pos).findViewById(android.R.id.title);
        // Each tab title is set to 14sp, bold, not all caps, using the bookshelf tab colour.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 14.0);
        title.setTextColor(getResources().getColor(R.color.bookshelfTabColor));
        title.setTypeface(null, Typeface.BOLD);
        title.setAllCaps(false);
    }

    public static void applyDialogWindow(Activity context) {
        // The dim flag is set on every device, so the content behind the popup is darkened.
        context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp;
        Resources resources = context.getResources();


        // Phones keep their current window attributes. Only tablets get explicit sizing, with
        // alpha 1.0 and a dim amount of 0.5.
        if (!context.getResources().getBoolean(R.bool.isTablet))
            lp = context.getWindow().getAttributes();
        else {
            int orientation = context.getResources().getConfiguration().orientation;
            lp = context.getWindow().getAttributes();
            lp.alpha = 1.0f;
            lp.dimAmount = 0.5f;
            // A value of 2 is Configuration.ORIENTATION_LANDSCAPE. Landscape gets full height and
            // a fixed width from resources, and portrait gets full width and a fixed height.
            if (orientation == 2) {
                lp.gravity = Gravity.CENTER;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.width = (int) resources.getDimensionPixelSize(R.dimen.feeds_filer_popup_width);
            } else {
                lp.gravity = Gravity.CENTER;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = (int) resources.getDimensionPixelSize(R.dimen.feeds_filer_popup_height);
            }

        }
        // The attributes must be set back on the window before the changes take effect.
        context.getWindow().setAttributes(lp);
    }

    /**
     * @return list containing Book objects
     */

    public ArrayList<Book> getFeedGroups() {
        return feedsMediator.getGroups();
    }

    /**
     * @return list containing the bookshelf Group items
     */

    public ArrayList<Group> getBookshelfItems() {
        return feedsMediator.getBookshelfItems();
    }

    /**
     * Returns the mediator's feed types, which AnnotationFilterFragment uses as its full list of
     * items.
     */
    public ArrayList<String> getSelectedAnnotations() {
        return feedsMediator.getFeedTypes();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnCancelFilter:
                    onBackPressed();
                    break;
                case R.id.btnApplyFilter:
                    // Apply always turns the sort-by-date flag on before committing the lists.
                    filterModel.setSortByDateFlag(true);

                    // Each pending list is committed only when it is non-null, so a tab the user
                    // never changed keeps its committed value. Its pending field is then set to
                    // null, so the next time the screen opens the fragments load from the
                    // committed lists.
                    ArrayList<String> recentTags = filterModel.getRecentTags();
                    if (recentTags != null) {
                        filterModel.setPinnedTags(recentTags);
                        filterModel.setRecentTags(null);
                    }

                    ArrayList<String> starredTags = filterModel.getStarredTags();
                    if (starredTags != null) {
                        filterModel.setHiddenTags(starredTags);
                        filterModel.setStarredTags(null);
                    }

                    ArrayList<String> allTags = filterModel.getAllTags();
                    if (allTags != null) {
                        filterModel.setSelectedTags(allTags);
                        filterModel.setAllTags(null);
                    }
                    // The activity finishes first and then the feeds are refreshed with the
                    // committed filter.
                    finish();
                    feedsMediator.refreshFeeds();
                    break;
            }
        }
    };

    @Override
    public void onProxyReady(d proxy) {
        // Swaps the mediator that the getters use. filterModel keeps the object read in
        // initMediator.
        feedsMediator = (FeedsView) proxy;
    }

    @Override
    public void onBackPressed() {
        //If the back button is pressed, restore the current state and throw away the changed states
        filterModel.setRecentTags(null);
        filterModel.setStarredTags(null);
        filterModel.setAllTags(null);
        super.onBackPressed();
    }
}
