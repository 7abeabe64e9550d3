package com.tordenex.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * Joins a TabHost to a ViewPager: one page (a fragment of the tab's class, made with the tab's
 * arguments) per tab. Selecting a tab shows its page. The TabHost only draws the tab strip; its
 * own content is an empty view.
 */
public class AppController extends FragmentPagerAdapter implements TabHost.OnTabChangeListener {

	private final Context context;
	private final TabHost tabHost;
	private final ViewPager viewPager;
	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	static final class TabInfo {
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(Class<?> clss, Bundle args) {
			this.clss = clss;
			this.args = args;
		}
	}

	/**
	 * Gives every tab an empty content view; the pager shows the tab's page instead.
	 */
	static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context context;

		DummyTabFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public AppController(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		this.context = activity;
		this.tabHost = tabHost;
		this.viewPager = pager;
		this.tabHost.setOnTabChangedListener(this);
		this.viewPager.setAdapter(this);
	}

	/**
	 * Adds a tab and its page, without telling the pager; notifyChange does that.
	 */
	public void addTabSpec(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		// Tabs cleared from the TabHost (clearAllTabs) drop their pages too, so page i stays the
		// page of tab i.
		while (tabs.size() > tabHost.getTabWidget().getTabCount()) {
			tabs.remove(tabs.size() - 1);
		}
		tabSpec.setContent(new DummyTabFactory(context));
		tabHost.addTab(tabSpec);
		tabs.add(new TabInfo(clss, args));
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		addTabSpec(tabSpec, clss, args);
		notifyChange();
	}

	/**
	 * Tells the pager of the tabs added. Every tab's page is kept made: the bookshelf looks a tab's
	 * fragment up by the tab's position in the fragment manager.
	 */
	public void notifyChange() {
		notifyDataSetChanged();
		viewPager.setOffscreenPageLimit(Math.max(1, tabs.size()));
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = tabs.get(position);
		return Fragment.instantiate(context, info.clss.getName(), info.args);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The pager may reuse a fragment the manager already holds (e.g. after a restore), so
		// the page's fragment is recorded here rather than in getItem.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		while (fragments.size() <= position) {
			fragments.add(null);
		}
		fragments.set(position, fragment);
		return fragment;
	}

	/**
	 * The fragment of the page at position, or null while the pager has not made it.
	 */
	public Fragment getFragment(int position) {
		if (position < 0 || position >= fragments.size()) {
			return null;
		}
		return fragments.get(position);
	}

	public Fragment getCurrentFragment() {
		return getFragment(viewPager.getCurrentItem());
	}

	/**
	 * Shows the page of the selected tab. Subclasses that override it call super first.
	 */
	@Override
	public void onTabChanged(String tabId) {
		int position = tabHost.getCurrentTab();
		viewPager.setCurrentItem(position);
	}
}
