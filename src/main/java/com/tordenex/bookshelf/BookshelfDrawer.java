/*
 * Sets up a bookshelf screen's layout, action bar, navigation drawer, search menu item and tab
 * badges for a hosting activity, which it casts to BookshelfActivity for search state, tabs and
 * navigation. setup must run first: it loads the layout and views, configures the action bar,
 * builds the drawer toggle that uses that action bar, then closes the drawer. setupMenu is called
 * with each created options menu, and the drawer callbacks and search expand listener then hide or
 * show its items and swap action bar options.
 */
package com.tordenex.bookshelf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.adapter.BookshelfOverlayAdapter;
import com.tordenex.tracking.Constants;

import java.util.ArrayList;

public class BookshelfDrawer
{
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private LinearLayout navList;
	private RelativeLayout drawerContainer;
	private Bundle savedState;
	private String profileName = "";
	public BookshelfOverlayAdapter navAdapter;
	/**
	 * Each setup replaces this instance's toggle. syncToggle,
	 * onConfigurationChanged and the search listeners act on the latest one.
	 */
	ActionBarDrawerToggle drawerToggle;
	private ActionBar actionBar;
	private String viewMode = "";
	private Activity activity;
	MenuItem viewItem = null;
	Menu menu = null;
	private SearchView searchView = null;
	private MenuItem searchItem = null;

	public BookshelfDrawer(Activity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * savedInstanceState must be non-null and hold a serializable list under "navigationList",
	 * because setupNavigationList reads it without a check.
	 */
	public void setup(String profile, Bundle savedInstanceState)
	{
		this.savedState = savedInstanceState;
		this.profileName = profile;
		
		setupLayout();
		// setupActionBar must run before setupDrawerToggle, whose code calls methods on the
		// actionBar field.
		setupActionBar();
		setupDrawerToggle();
		this.drawerLayout.closeDrawer(navList);
	}

	/**
	 * Changes only the shown text; profileName keeps the value passed to setup.
	 */
	public void setProfileName(String username)
	{
        ((TextView)activity.findViewById(R.id.txt_profile)).setText(username);
	}
	
	public void syncToggle()
	{
		drawerToggle.syncState();
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		drawerToggle.onConfigurationChanged(newConfig);
	}

	public void closeDrawer()
	{
		this.drawerLayout.closeDrawer(navList);
	}

	private void setupActionBar()
	{
		this.actionBar = activity.getActionBar();
		this.actionBar.setIcon(R.drawable.ic_actionbar_logo_default);
    	this.actionBar.setTitle(activity.getString(R.string.BOOKSHELF_MY_LIBRARY));
		this.actionBar.setDisplayHomeAsUpEnabled(true);
		this.actionBar.setHomeButtonEnabled(true);
    	this.actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                                       | ActionBar.DISPLAY_SHOW_HOME
                                       | ActionBar.DISPLAY_SHOW_TITLE);
        this.actionBar.show();
    }

	private void setupLayout()
	{
		activity.setContentView(R.layout.activity_drawer_layout_bookshelf);
		findViews();
		setupNavigationList();
	}

	private void findViews()
	{
		this.drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		this.drawerList = (ListView) activity.findViewById(R.id.left_drawer);
		this.navList = (LinearLayout) activity.findViewById(R.id.navList);
		this.drawerContainer = (RelativeLayout) activity.findViewById(R.id.rl_drawer);
		((TextView)activity.findViewById(R.id.txt_profile)).setText(this.profileName);
		activity.getResources().getColor(R.color.base_color);
		activity.getResources().getColor(R.color.action_bar_title_page);
    }
	
	public void onToggleItemSelected(MenuItem item)
	{
		drawerToggle.onOptionsItemSelected(item);
	}

	private void setupNavigationList()
	{
		// The activity must also implement AdapterView.OnItemClickListener, or the cast below
		// fails.
		ArrayList list = (ArrayList) this.savedState.getSerializable("navigationList");
		this.navAdapter = new BookshelfOverlayAdapter(activity, list);
		this.drawerList.setAdapter(navAdapter);
		this.drawerList.setOnItemClickListener((AdapterView.OnItemClickListener) activity);
		// Setting a listener, even null, makes the container clickable, so taps on empty drawer
		// space stop there instead of reaching views behind it.
		this.drawerContainer.setOnClickListener(null);
	}
	
	private void setupDrawerToggle()
	{
		drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.drawable.ic_drawer_menu_icon, R.string.BOOKSHELF_SIDE_DRAWER_OPEN_PAGE, R.string.BOOKSHELF_MY_LIBRARY)
		{
			@Override
			public void onDrawerClosed(View drawerView)
			{
				// Closing restores the library title, refreshes the view-mode icon from viewMode
				// and shows the menu items again, undoing onDrawerOpened.
				actionBar.setTitle(activity.getString(R.string.BOOKSHELF_MY_LIBRARY));
				updateViewIcon();
				setMenuItemsVisible(true);
			    super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				actionBar.setTitle(R.string.BOOKSHELF_SIDE_DRAWER_OPEN);
		        setMenuItemsVisible(false);
				super.onDrawerOpened(drawerView);
			}


		};
		// Swipe gestures cannot open the drawer while it is locked closed; the toggle still gets
		// open and close events as the drawer listener.
		this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		this.drawerLayout.setDrawerListener(drawerToggle);
		this.actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setDisplayShowTitleEnabled(true);
	}
	
	/**
	 * Does nothing until setupMenu has stored a menu. The search item is changed only when the
	 * activity's searchEnabled is true; otherwise it keeps whatever visibility it has.
	 */
	private void setMenuItemsVisible(boolean visible)
	{
		if(this.menu != null){
			for(int index = 0; index < this.menu.size(); index++){
				if(this.menu.getItem(index).getItemId() != R.id.action_search || ((BookshelfActivity)this.activity).searchEnabled )
				this.menu.getItem(index).setVisible(visible);
			}
		}
	}
	/**
	 * Returns "bookshelfView" for the bookshelf_view item and an empty string for any other item.
	 */
	public String getViewModeKey(MenuItem item)
	{
		String viewKey = "";
		if(item.getItemId() == R.id.bookshelf_view)
			viewKey = "bookshelfView";
		return viewKey;
	}
	
	/**
	 * Only stores the mode; the icon follows on the next updateViewIcon, which runs from setupMenu
	 * and when the drawer closes.
	 */
	public void setViewMode(String viewMode)
	{
		this.viewMode = viewMode;
	}
	
	public void setupMenu(Menu menu, String viewMode)
	{
		this.menu = menu;
		this.viewItem =  menu.findItem(R.id.bookshelf_view);
		updateViewIcon();
		// Each new menu's search view is wired once (the menu is rebuilt whenever search is
		// turned on or off). Later calls only refresh the view icon and clear focus.
		if(this.searchView != menu.findItem(R.id.action_search).getActionView()){
			this.searchView =(SearchView) menu.findItem(R.id.action_search).getActionView();
			this.searchView.setIconifiedByDefault(true);
			// getIdentifier looks up the SearchView's internal text field and close button by
			// their platform resource names, since their ids are not public constants.
			int searchSrcTextId = this.searchView.getContext().getResources()
			.getIdentifier("android:id/search_src_text", null, null);
			final EditText searchText = (EditText) this.searchView.findViewById(searchSrcTextId);
			int searchCloseId = this.searchView.getContext().getResources()
					.getIdentifier("android:id/search_close_btn", null, null);

			ImageView actionBelow=(ImageView)this.searchView.findViewById(searchCloseId);
			actionBelow.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
			      searchText.setText("");
			      ((BookshelfActivity)BookshelfDrawer.this.activity).resetSearch();
			    
			   }
			});
			this.searchItem = menu.findItem(R.id.action_search);
			
			setupSearchExpand(this.searchItem, menu);
		}
		this.searchView.clearFocus();
	}
	/**
	 * Items are compared by reference, so only the exact MenuItem passed in keeps its visibility.
	 */
	private void setOtherItemsVisible(Menu menu, MenuItem item, boolean visible)
	{
		for (int i=0;i<menu.size();i++)
		{
		    MenuItem item2 = menu.getItem(i);
		    if(item2 != item)
		    	item2.setVisible(visible);
		 
		}
	} 
    
	public void collapseSearch()
	{
		if(searchItem != null)
		searchItem.collapseActionView();
	}
	/**
	 * Expanding search hides every other menu item and the drawer indicator and strips the action
	 * bar down; collapsing restores them and resets the activity's search. Both return true so the
	 * expand or collapse goes ahead.
	 */
	private void setupSearchExpand(MenuItem item, final Menu menu)
	{
		item.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item)
			{
				 actionBar.setDisplayHomeAsUpEnabled(true);
	             actionBar.setDisplayShowHomeEnabled(true);
	             actionBar.setDisplayShowCustomEnabled(true);
	             drawerToggle.setDrawerIndicatorEnabled(true);
	             setOtherItemsVisible(menu, searchItem, true);
	             ((BookshelfActivity)activity).resetSearch();
				return true;
			}
			@Override
			public boolean onMenuItemActionExpand(MenuItem item)
			{
				 searchView.clearFocus();
	             drawerToggle.setDrawerIndicatorEnabled(false);
	             actionBar.setDisplayHomeAsUpEnabled(false);
	             actionBar.setDisplayShowHomeEnabled(false);
	             actionBar.setDisplayShowCustomEnabled(false); 
	             // This mask-based call sets SHOW_HOME and clears USE_LOGO without touching other
	             // flags, so the home icon turned off two lines above shows again, without the
	             // logo.
	             actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME);
	             setOtherItemsVisible(menu, searchItem, false);
				return true;
			}
        });
		
	}
	
	/**
	 * Grid mode shows the list icon, and any other value, including the initial empty string,
	 * shows the thumb icon.
	 */
	private void updateViewIcon()
	{
		if(this.viewItem != null){
		if(this.viewMode.equals(Constants.gridViewMode))
			this.viewItem.setIcon(R.drawable.ic_list_view);
		else
			this.viewItem.setIcon(R.drawable.ic_thumb_view);
		}
		
	}
	
	/**
	 * Keys on list mode instead: list gives the thumb icon and any other value, including an empty
	 * string, gives the list icon.
	 */
	public void updateItemIcon(MenuItem menuItem, String viewMode)
	{
		if(viewMode.equals(Constants.listViewMode))
			menuItem.setIcon(R.drawable.ic_thumb_view);
		else
			menuItem.setIcon(R.drawable.ic_list_view);
		
	}
	public void clearSearchFocus()
	{
		if(this.searchView != null)
			this.searchView.clearFocus();


	}
	public void onDrawerStateChanged()
	{
		
	}

	public void onNavigationTitleSet(String title)
	{
		
	}
	
	public void navigate(String active, int id, Bundle bundle, int layout, boolean flag)
	{
		((BookshelfActivity) activity).addTab(active, id, bundle, layout, flag);
	}

	/**
	 * The badge always shows the count as text; zero or less gets the zero-count background and a
	 * positive count gets red. Visibility depends only on isNotificationNeeded, e.g. count 3 with
	 * false gives a red badge that stays gone.
	 */
	public View createTabView(String text, int presentCount, boolean isNotificationNeeded)
	{
		View tabs = LayoutInflater.from(activity).inflate(R.layout.tabs_badges, null);
		final TextView tabsText =  (TextView) tabs.findViewById(R.id.tabsText);
		tabsText.setText(text);
		final TextView badgesText = (TextView) tabs.findViewById(R.id.badgesText);
		badgesText.setText(""+presentCount);
		if(presentCount <= 0)
			badgesText.setBackgroundColor(activity.getResources().getColor(R.color.resultCountZeroTextColor));
		else
			badgesText.setBackgroundColor(activity.getResources().getColor(R.color.red));
		
		if(isNotificationNeeded)
			badgesText.setVisibility(View.VISIBLE);
		else
			badgesText.setVisibility(View.GONE);
		return tabs;
		
	}

	/**
	 * Shows the strip image only on the tab whose index equals whiteTabId; the others become
	 * invisible but keep their space, and an index outside the tab range hides every strip.
	 */
	public void highlightTab(int whiteTabId)
	{
		TabHost tabHost = ((BookshelfActivity) activity).getTabHost();
		for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
		    View tabView = tabHost.getTabWidget().getChildAt(i);
		    ImageView whiteTab = (ImageView)tabView.findViewById(R.id.imageViewTabStrip);
		    if (i == whiteTabId)
		    	whiteTab.setVisibility(View.VISIBLE);
		    else
		    	whiteTab.setVisibility(View.INVISIBLE);
		}
		
	}
	
	public int getDefaultTab()
	{
		return 0;
	}
	/**
	 * tabId is a child index in the tab widget and must exist there; the badge's text and color
	 * stay as they were, and only its visibility changes.
	 */
	public void setTabLabel(int tabId,boolean isNotificationNeeded, String label)
	{
		TabHost tabHost = ((BookshelfActivity) activity).getTabHost();
	    View tabView = tabHost.getTabWidget().getChildAt(tabId);
	    TextView barValue = (TextView)tabView.findViewById(R.id.badgesText);
	    TextView title = (TextView)tabView.findViewById(R.id.tabsText);
	    title.setText(label+"");
	   
	    if(isNotificationNeeded)
	    	barValue.setVisibility(View.VISIBLE);
	    else
	    	barValue.setVisibility(View.GONE);
	    
	    
	}
	/**
	 * The count text is always updated; when flag is false the badge is hidden whatever the count,
	 * e.g. count 5 with false sets "5" but shows nothing.
	 */
	public void setTabBadgeCount(int tabId, int count,boolean flag)
	{   
		TabHost tabHost = ((BookshelfActivity) activity).getTabHost();
		Resources res =  activity.getResources(); 
	    View tabView = tabHost.getTabWidget().getChildAt(tabId);
	    TextView barValue = (TextView)tabView.findViewById(R.id.badgesText);
	    barValue.setText(count+"");
	    if (flag) {
	    	if(count <=0 )
	    	barValue.setBackgroundColor(res.getColor(R.color.resultCountZeroTextColor));
	    	else
	    		barValue.setBackgroundColor(res.getColor(R.color.red));
	    	barValue.setVisibility(View.VISIBLE);
	    } else {
	    	barValue.setVisibility(View.GONE);
	    }

	}
}
