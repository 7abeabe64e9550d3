/*
 * Full-screen help overlay for the phone reader, with four instruction pages in a ViewPager and a
 * row of dot indicators. It closes only through the Got it button, which records that the help was
 * shown. setupOverlayPages, setupPager and setupDots must run in that order, since each uses what
 * the previous one built. For right-to-left layouts the page list is reversed and paging starts at
 * the last index, so the same first page appears and the user swipes the other way. The adapter
 * configures each page's views as it is inflated, rebinding fields to the newest copy of that
 * page.
 */
package com.tordenex.main;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.AppUtils;

import java.util.ArrayList;

public class SmartPhoneUserReaderInstructionOverlay extends BaseActivity
{
	/**
	 * True when AppUtils reports a right-to-left layout; it decides page order, start index,
	 * focused dot and which setup method each position gets.
	 */
	private boolean reversedOrder;
	View portraitOverlay;
	View landscapeOverlay;
	Typeface typeface;
	/**
	 * These wrap highlighted words in the HTML given to Html.fromHtml, coloured with the overlay
	 * text colour resource.
	 */
	String highlightOpenTag;
	String highlightCloseTag;

	TextView gotoLibText, previousPageText1, previousPageText2, indexText, searchText, pageSliderText, swipeText, swipeText1;
	private TextView actionDoneText, noteText, highlightText, webLinkText, hyperlinkText, voiceNoteText, fileArrowText, tapDoneText;

	private ImageView fileArrowImage, swipeHandImage, voiceArrow, hyperlinkArrow;

	TextView moreIconText, moreIconBelowText1, moreIconBelowText2, moreIconBelowText3, moreIconBelowText4, moreIconBelowText5, jumpToText;
	/**
	 * Boxed value from the intent extra, defaulting to true when the extra is absent; it is read
	 * in initialiseThirdOverlay.
	 */
	private Boolean showGlossary;

	private LinearLayout fileAnnotationWrapper, voiceNoteWrapper, hyperlinkWrapper;
	/**
	 * Registered only after the starting item is set, so it does not fire for that item; setupDots
	 * colours the first dot itself.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageSelected(int position)
		{
			// Resets every dot before highlighting the selected one, so only one dot has the focus
			// colour; dots and pageCount come from setupDots.
			for (int i = 0; i < pageCount; i++)
				dots[i].setTextColor(getResources().getColor(R.color.white));
			dots[position].setTextColor(getResources().getColor(R.color.overlay_dot_focus));
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
		}

		@Override
		public void onPageScrollStateChanged(int position)
		{
		}
	};
	private int pageCount;
	private LinearLayout dotsContainer;
	private TextView[] dots;
	private ArrayList<Integer> overlayLayouts;
	private ViewPager viewPager;
	private OverlayPagerAdapter pagerAdapter;

	/**
	 * Left empty so the back key does nothing and the overlay can only be closed with the Got it
	 * button.
	 */
	@Override
	public void onBackPressed()
	{

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The null check covers a save that happens before onCreate has built the pager.
		if (viewPager != null)
		{
			// Read back by setupPager and setupDots after rotation or recreation; if nothing was
			// stored, Bundle.getInt gives 0 to both.
			outState.putInt("PageNumber", viewPager.getCurrentItem());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Requested before setContentView, as the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_smart_phone_user_instruction_overlay);

		portraitOverlay = findViewById(R.id.overlay_portrait);
		landscapeOverlay = findViewById(R.id.overlay_landscape);
		// Overlay captions use this asset font, set per view, instead of the Calligraphy default.
		typeface = Typeface.createFromAsset(getAssets(), "fonts/jrh.ttf");
		highlightOpenTag = "<font color='" + getResources().getColor(R.color.overlay_textcolor) + "'>";
		highlightCloseTag = "</font>";

		if (getIntent() != null)
		{
			showGlossary = getIntent().getBooleanExtra("showGlossary", true);
		}
		// Read once here, before setupOverlayPages, because page order, start index and dot focus
		// all depend on it.
		reversedOrder = AppUtils.getInstance().isRtlLayout(this);
		// Order matters: setupOverlayPages finds viewPager and fills overlayLayouts, setupPager
		// builds pagerAdapter from them, and setupDots reads its count.
		setupOverlayPages();
		setupPager(savedInstanceState);
		setupDots(savedInstanceState);

		// Shows the overlay that matches the current orientation; any other orientation value
		// keeps the visibilities from the layout file.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			portraitOverlay.setVisibility(View.GONE);
			landscapeOverlay.setVisibility(View.VISIBLE);
		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			portraitOverlay.setVisibility(View.VISIBLE);
			landscapeOverlay.setVisibility(View.GONE);
		}
	}

	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void setupDots(Bundle savedInstanceState)
	{
		// This listener is replaced whenever the first or second overlay page is inflated, because
		// those pages set their own listener on the same button.
		Button btnGotit = findViewById(R.id.btn_gotit);
		// Closing marks the help overlay as displayed through AppUtils, then finishes the
		// activity.
		btnGotit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AppUtils.setHelpOverlayDisplayed(SmartPhoneUserReaderInstructionOverlay.this, true);
				finish();
			}
		});
		dotsContainer = findViewById(R.id.viewPagerCountDots);
		// One dot per page, so four layouts give four bullet TextViews in the container.
		pageCount = pagerAdapter.getCount();
		dots = new TextView[pageCount];
		for (int i = 0; i < pageCount; i++)
		{
			dots[i] = new TextView(this);
			// Each dot is a bullet character drawn as text, starting white.
			dots[i].setText(Html.fromHtml("&#8226;"));
			dots[i].setTextSize(getResources().getDimension(R.dimen.smartphone_bookshelf_dots_size));
			dots[i].setTextColor(getResources().getColor(R.color.white));
			dots[i].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
																  ViewGroup.LayoutParams.WRAP_CONTENT));
			dots[i].setGravity(Gravity.CENTER_VERTICAL);
			// Forcing left-to-right keeps dot i at the same place as pager index i. In RTL with
			// four pages the start index is 3, so the rightmost dot is focused.
			dots[i].setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			dotsContainer.addView(dots[i]);
			dotsContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}
		if (savedInstanceState != null)
		{
			// Highlights the saved page; a missing key reads as 0, the first dot.
			dots[savedInstanceState.getInt("PageNumber")].setTextColor(getResources()
					.getColor(R.color.overlay_dot_focus));
		}
		else
		{
			// Without saved state, the start is the last index in RTL, for example 4 - 1 = 3, and
			// 0 otherwise, matching setupPager.
			int selectedPageIndex = reversedOrder ? pageCount - 1 : 0;
			dots[selectedPageIndex].setTextColor(getResources().getColor(R.color.overlay_dot_focus));
		}
	}

	private void setupPager(Bundle savedInstanceState)
	{
		pagerAdapter = new OverlayPagerAdapter(overlayLayouts);
		viewPager.setAdapter(pagerAdapter);
		if (savedInstanceState == null)
		{
			// Same start rule as setupDots; the two must agree or the focused dot and the visible
			// page differ.
			int startPageIndex = reversedOrder ? pagerAdapter.getCount() - 1 : 0;
			viewPager.setCurrentItem(startPageIndex);
		}
		else
		{
			int lastPageIndex = savedInstanceState.getInt("PageNumber");
			// The saved index is used directly; it was written from the same four-page list.
			viewPager.setCurrentItem(lastPageIndex);
		}
		viewPager.setOnPageChangeListener(pageChangeListener);
	}

	private void setupOverlayPages()
	{
		// The pager is looked up inside the portrait overlay view, not the landscape one.
		viewPager = portraitOverlay.findViewById(R.id.viewPager);
		overlayLayouts = new ArrayList<Integer>();
		// RTL stores the same four layouts in reverse, so index 0 holds overlay4 and index 3 holds
		// overlay1.
		if (!reversedOrder)
		{
			overlayLayouts.add(R.layout.smartphone_reader_overlay1);
			overlayLayouts.add(R.layout.smartphone_reader_overlay2);
			overlayLayouts.add(R.layout.smartphone_reader_overlay3);
			overlayLayouts.add(R.layout.smartphone_reader_overlay4);
		}
		else
		{
			overlayLayouts.add(R.layout.smartphone_reader_overlay4);
			overlayLayouts.add(R.layout.smartphone_reader_overlay3);
			overlayLayouts.add(R.layout.smartphone_reader_overlay2);
			overlayLayouts.add(R.layout.smartphone_reader_overlay1);
		}
	}

	private void setupFirstOverlay(View firstView)
	{
		Button btnGotit = findViewById(R.id.btn_gotit);
		swipeText = firstView.findViewById(R.id.swipe_text);
		swipeText1 = firstView.findViewById(R.id.swipe_text1);
		swipeHandImage = firstView.findViewById(R.id.right_hand);
		swipeText.setTypeface(typeface);
		swipeText1.setTypeface(typeface);

		// AppState.isOffline picks which swipe hand drawable is shown.
		if (AppState.isOffline)
		{
			swipeHandImage.setImageResource(R.drawable.ic_reader_hand_swipe_fixedlayout);
		}
		else
		{
			swipeHandImage.setImageResource(R.drawable.ic_reader_hand_swipe);
		}

		btnGotit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AppUtils.setHelpOverlayDisplayed(SmartPhoneUserReaderInstructionOverlay.this, true);
				finish();
			}
		});
	}

	/***
	 * SmartPhone Reader -JumpTo and Search
	 */
	public void initialiseSecondOverLay(View secondView)
	{
		Button btnGotit = findViewById(R.id.btn_gotit);
		RelativeLayout jumpToLayout = secondView.findViewById(R.id.smartphone_jump_to_layout);
		gotoLibText = secondView.findViewById(R.id.goto_lib_text);
		previousPageText1 = secondView.findViewById(R.id.previous_page_text1);
		previousPageText2 = secondView.findViewById(R.id.previous_page_text2);
		indexText = secondView.findViewById(R.id.index_text);
		searchText = secondView.findViewById(R.id.search_text);
		pageSliderText = secondView.findViewById(R.id.page_slider_text);
		jumpToText = secondView.findViewById(R.id.jump_to_text);

		gotoLibText.setTypeface(typeface);
		previousPageText1.setTypeface(typeface);
		previousPageText2.setTypeface(typeface);
		indexText.setTypeface(typeface);
		searchText.setTypeface(typeface);
		pageSliderText.setTypeface(typeface);
		jumpToText.setTypeface(typeface);

		// Each caption is HTML: plain lead-in words, a br line break, and the key word inside the
		// highlight tags.
		gotoLibText.setText(Html.fromHtml(getResources().getString(R.string.READER_HELP_GOTO) + "<br>" + highlightOpenTag
												  + getResources().getString(R.string.READER_HELP_LIBRARY) + highlightCloseTag));
		// previousPageText1 only gets the typeface above; its text comes from the layout.
		previousPageText2.setText(Html.fromHtml(highlightOpenTag + getResources().getString(R.string.READER_HELP_PREVIOUS)
														+ highlightCloseTag + " " + getResources()
																.getString(R.string.SMARTPHONE_READER_HELP_PAGE_SMALL)));
		indexText.setText(Html.fromHtml(getResources().getString(R.string.READER_HELP_INDEX_OF) + "<br>" + highlightOpenTag
												+ getResources().getString(R.string.READER_HELP_CONTENTS) + highlightCloseTag
												+ "<br>" + getResources().getString(R.string.READER_HELP_AND_BOOKMARKS)));
		searchText.setText(Html.fromHtml(highlightOpenTag + getResources().getString(R.string.COMMON_SEARCH)
												 + highlightCloseTag + " " + getResources().getString(R.string.SMARTPHONE_READER_HELP_WITHIN)
												 + "<br>" + getResources().getString(R.string.SMARTPHONE_READER_HELP_THE_BOOK)));

		// The jump-to hint appears only when AppState.isOffline or AppState.isLoggedIn is true;
		// otherwise it is removed from the layout.
		if (AppState.isOffline || AppState.isLoggedIn)
		{
			jumpToLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			jumpToLayout.setVisibility(View.GONE);
		}

		btnGotit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AppUtils.setHelpOverlayDisplayed(SmartPhoneUserReaderInstructionOverlay.this, true);
				finish();
			}
		});
	}

	/***
	 * SmartPhone Reader ---- Menu----BookMark, Feed, Settings, Glossary, Sync
	 */
	public void initialiseThirdOverlay(View thirdview)
	{
		moreIconText = thirdview.findViewById(R.id.smartphone_overlay_moreicon_txt);
		moreIconBelowText1 = thirdview.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_1);
		moreIconBelowText2 = thirdview.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_2);
		moreIconBelowText3 = thirdview.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_3);
		moreIconBelowText4 = thirdview.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_4);
		moreIconBelowText5 = thirdview.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_5);

		moreIconText.setTypeface(typeface);
		moreIconBelowText1.setTypeface(typeface);
		moreIconBelowText2.setTypeface(typeface);
		moreIconBelowText3.setTypeface(typeface);
		moreIconBelowText4.setTypeface(typeface);
		moreIconBelowText5.setTypeface(typeface);

		// The glossary entry needs both the resource flag and the intent extra; with it, Glossary
		// is item 4 and Sync is item 5.
		if (getResources().getBoolean(R.bool.showGlossary) && showGlossary)
		{
			// Each entry starts with its number and highlights the menu term, and the close tag
			// ends the coloured span.
			moreIconBelowText1.setText(Html.fromHtml("1. " + highlightOpenTag + getResources()
					.getString(R.string.COMMON_BOOKMARK) + highlightCloseTag + " " + getResources()
																	   .getString(R.string.READER_HELP_THIS_PAGE)));
			moreIconBelowText2
					.setText(Html.fromHtml("2. " + getResources().getString(R.string.READER_HELP_VIEW_YOUR) + " " + getResources()
							.getString((R.string.READER_HELP_SMALL_ANNOTATION)) + " " + highlightOpenTag + getResources()
							.getString(R.string.READER_HELP_FEEDS)));
			moreIconBelowText3.setText(Html.fromHtml("3. " + getResources().getString(R.string.READER_HELP_APPLICATION)
															 + " " + highlightOpenTag + getResources().getString(R.string.COMMON_SETTINGS)
															 + highlightCloseTag));
			moreIconBelowText5.setText(Html.fromHtml("5. " + highlightOpenTag + getResources().getString(R.string.READER_HELP_SYNC)
															 + highlightCloseTag + " " + getResources()
																	 .getString(R.string.READER_HELP_BOOKMARK_ANNOTATION_CLOUD)));
			moreIconBelowText4.setText(Html.fromHtml("4. " + highlightOpenTag + getResources().getString(R.string.COMMON_GLOSSARY)
															 + highlightCloseTag + " " + getResources()
																	 .getString(R.string.READER_HELP_OF_IMPORTANT_WORDS)));
		}
		else
		{
			// Without the glossary, Sync takes number 4 and moreIconBelowText5 keeps whatever text
			// its layout defines.
			moreIconBelowText1.setText(Html.fromHtml("1. " + highlightOpenTag + getResources()
					.getString(R.string.COMMON_BOOKMARK) + highlightCloseTag + " " + getResources()
																	   .getString(R.string.READER_HELP_THIS_PAGE)));
			moreIconBelowText2
					.setText(Html.fromHtml("2. " + getResources().getString(R.string.READER_HELP_VIEW_YOUR) + " "
												   + getResources().getString(R.string.READER_HELP_SMALL_ANNOTATION)
												   + " " + highlightOpenTag + getResources().getString(R.string.READER_HELP_FEEDS)));
			moreIconBelowText3.setText(Html.fromHtml("3. " + getResources().getString(R.string.READER_HELP_APPLICATION)
															 + " " + highlightOpenTag + getResources().getString(R.string.COMMON_SETTINGS)
															 + highlightCloseTag));
			moreIconBelowText4.setText(Html.fromHtml("4. " + highlightOpenTag + getResources().getString(R.string.READER_HELP_SYNC)
															 + highlightCloseTag + " " + getResources()
																	 .getString(R.string.READER_HELP_BOOKMARK_ANNOTATION_CLOUD)));
		}
	}

	/***
	 * SmartPhone Reader Tap Annotation
	 *
	 * @param annotationView
	 *            the inflated annotation overlay page
	 */
	protected void setupAnnotationOverlay(View annotationView)
	{
		// Fields are rebound each time this page is inflated, so the visibility helpers below act
		// on the latest copy.
		tapDoneText = annotationView.findViewById(R.id.ic_overlay_tapdonetxt);
		actionDoneText = annotationView.findViewById(R.id.overlay_actiondone);
		noteText = annotationView.findViewById(R.id.overlay_note);
		highlightText = annotationView.findViewById(R.id.overlay_highlight_txt);
		webLinkText = annotationView.findViewById(R.id.overlay_webliktxt);
		hyperlinkText = annotationView.findViewById(R.id.overlay_hyperlinktxt);
		voiceNoteText = annotationView.findViewById(R.id.overlay_voicenotetxt);
		fileArrowText = annotationView.findViewById(R.id.ic_files_arrowtxt);
		fileArrowImage = annotationView.findViewById(R.id.ic_files_arrow);
		voiceArrow = annotationView.findViewById(R.id.ic_voice_arrow);
		hyperlinkArrow = annotationView.findViewById(R.id.ic_hyperlink_arrow);
		fileAnnotationWrapper = annotationView.findViewById(R.id.file_annotationWraper);
		voiceNoteWrapper = annotationView.findViewById(R.id.voice_note_annotationWraper);
		hyperlinkWrapper = annotationView.findViewById(R.id.hyperlink_annotationWraper);

		fileArrowText.setTypeface(typeface);
		voiceNoteText.setTypeface(typeface);
		hyperlinkText.setTypeface(typeface);
		webLinkText.setTypeface(typeface);
		highlightText.setTypeface(typeface);
		noteText.setTypeface(typeface);
		tapDoneText.setTypeface(typeface);

		// File and voice note hints follow boolean resources; the hyperlink hint is always shown.
		setFileAnnotationVisible(getResources().getBoolean(R.bool.fileAnnotation));
		setVoiceNoteVisible(getResources().getBoolean(R.bool.voiceNoteAnnotation));
		setHyperlinkVisible(true);
	}

	private void setHyperlinkVisible(boolean visible)
	{
		// Each helper toggles an arrow, its wrapper and its caption together; GONE also frees
		// their layout space.
		if (visible)
		{
			hyperlinkArrow.setVisibility(View.VISIBLE);
			hyperlinkWrapper.setVisibility(View.VISIBLE);
			hyperlinkText.setVisibility(View.VISIBLE);
		}
		else
		{
			hyperlinkArrow.setVisibility(View.GONE);
			hyperlinkWrapper.setVisibility(View.GONE);
			hyperlinkText.setVisibility(View.GONE);
		}
	}

	private void setFileAnnotationVisible(boolean visible)
	{
		if (visible)
		{
			fileArrowImage.setVisibility(View.VISIBLE);
			fileAnnotationWrapper.setVisibility(View.VISIBLE);
			fileArrowText.setVisibility(View.VISIBLE);
		}
		else
		{
			fileArrowImage.setVisibility(View.GONE);
			fileAnnotationWrapper.setVisibility(View.GONE);
			fileArrowText.setVisibility(View.GONE);
		}
	}

	private void setVoiceNoteVisible(boolean visible)
	{
		if (visible)
		{
			voiceArrow.setVisibility(View.VISIBLE);
			voiceNoteWrapper.setVisibility(View.VISIBLE);
			voiceNoteText.setVisibility(View.VISIBLE);
		}
		else
		{
			voiceArrow.setVisibility(View.GONE);
			voiceNoteWrapper.setVisibility(View.GONE);
			voiceNoteText.setVisibility(View.GONE);
		}
	}

	/**
	 * Pages are inflated on demand and configured by position; getCount is the size of the list
	 * given to the constructor.
	 */
	public class OverlayPagerAdapter extends PagerAdapter
	{

		private LayoutInflater inflater;
		private ArrayList<Integer> layouts;

		public OverlayPagerAdapter(ArrayList<Integer> layoutList)
		{
			layouts = layoutList;
		}

		@Override
		public int getCount()
		{
			return layouts.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Inflates from the outer overlayLayouts, the same list passed to the constructor,
			// without attaching; the view is added to the pager explicitly below.
			inflater = (LayoutInflater) getApplicationContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(overlayLayouts.get(position), container, false);
			// Maps positions to setup methods in list order. Left-to-right runs first, second,
			// third, then annotation. RTL mirrors it, so position 0 is the annotation page and
			// position 3 gets setupFirstOverlay.
			if (!reversedOrder)
			{
				if (position == 0)
				{
					setupFirstOverlay(layout);
				}
				else if (position == 1)
				{
					initialiseSecondOverLay(layout);
				}
				else if (position == 2)
				{
					initialiseThirdOverlay(layout);
				}
				else
				{
					// Reached for position 3, the last of the four pages.
					setupAnnotationOverlay(layout);
				}
			}
			else
			{
				if (position == 0)
				{
					setupAnnotationOverlay(layout);
				}
				else if (position == 1)
				{
					initialiseThirdOverlay(layout);
				}
				else if (position == 2)
				{
					initialiseSecondOverLay(layout);
				}
				else
				{
					setupFirstOverlay(layout);
				}
			}
			((ViewPager) container).addView(layout);
			// The view itself serves as the page key, which is why isViewFromObject compares by
			// identity.
			return layout;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			return arg0 == (View) arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Removes a page the pager no longer keeps; instantiateItem inflates and configures a
			// fresh one if the user returns to it.
			View layout = (View) object;
			((ViewPager) container).removeView(layout);
		}
	}
}
