/*
 * Shows a swipeable help overlay whose pages point at controls of either the book reader or the
 * bookshelf, and the bookshelf version has separate tablet and phone layouts. onCreate reads the
 * intent extras, prepares the typeface and HTML font tags, and calls chooseLayout. chooseLayout
 * sets the content view, fills layoutIds in page order (reversed for right-to-left locales),
 * builds the pager through setupPager and only then creates the page dots, because the dots need
 * the adapter's page count. OverlayPagerAdapter inflates each page lazily and maps its position to
 * a bind method, which finds that page's views, applies the typeface and formatted text, and may
 * wire the shared got-it button that records the overlay as seen and finishes the activity.
 * booksCount, isRtl, isTablet and the launch flags are shared state that the bind methods read
 * long after onCreate returns.
 */
package com.tordenex.main;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.UserProxy;
import com.tordenex.tracking.Constants;

import java.util.ArrayList;

public class UserInstructionOverlay extends BaseActivity {

	/**
	 * Assigned by the init*Pager method for the chosen layout; the tablet bookshelf layout uses a
	 * different pager id from the other two layouts.
	 */
	private ViewPager viewPager;
	private OverlayPagerAdapter pagerAdapter;
	/**
	 * Page layouts in display order. The adapter inflates layoutIds.get(position), so in RTL the
	 * list is reversed and position 0 holds the last logical page.
	 */
	private ArrayList<Integer> layoutIds;
	private View portraitOverlay, landscapeOverlay;
	private LinearLayout dotsLayout;
	/**
	 * Taken from the books_count extra, which defaults to 0. Zero or a negative count hides the
	 * overview and search hints on the bookshelf pages.
	 */
	private int booksCount;
	private TextView tapDoneText;
	private TextView actionDoneText;
	private TextView noteText;
	private TextView highlightText;
	private TextView webLinkText;
	private TextView hyperlinkText;
	private TextView voiceNoteText;
	private TextView filesArrowText;
	private TextView settingText;
	private TextView moreIconText;
	private TextView moreIconBelowText;
	private TextView annotationText;
	private TextView overlayAnnotationText;
	private TextView quickLinksText;
	private TextView overviewText;
	private TextView searchBooksText;
	private TextView redeemPointsText;
	private TextView arrowToggleText;
	private TextView pullDownText;

	private ImageView filesArrowImage;
	private ImageView voiceArrowImage;
	private ImageView overviewArrowImage;
	private ImageView rightHandImage;
	private ImageView hyperlinkArrowImage;
	private ImageView searchBooksArrowImage;

	private LinearLayout fileAnnotationWrapper;
	private LinearLayout voiceNoteAnnotationWrapper;
	private LinearLayout hyperlinkAnnotationWrapper;

	/**
	 * dots has dotCount entries, one per pager page, and dots[i] stands for pager position i.
	 */
	private int dotCount;
	private TextView[] dots;

	Typeface typeface;

	TextView libFirstText, libSecondText, previousFirstText,
			previousSecondText, previousThirdText, contentsFirstText,
			contentsSecondText, searchFirstText, searchSecondText,
			bookmarkFirstText, bookmarkSecondText, swipeText, swipeText2,
			bookmarkThirdText, pageSliderText,jumpToText;

	/**
	 * Intent extra that defaults to true. The glossary line in the more-icon text needs both this
	 * value and the showGlossary resource flag.
	 */
	private Boolean showGlossary;

	// When set, the overview arrow and text are moved to alternate positions
	private boolean launchedFromReader = false;
	// Bookshelf help pages when true, reader help pages otherwise
	private boolean isBookshelfOverlay = false;

	/**
	 * Only assigned on the bookshelf path, so the reader overlay leaves it false and goes through
	 * the non-tablet branches of the adapter.
	 */
	private boolean isTablet;
	/**
	 * Set by chooseLayout before any pager is built, because page order, the starting page and the
	 * focused dot all depend on it.
	 */
	private boolean isRtl;

	/**
	 * Font-open tags are built in onCreate from color resources and stay empty until then, so
	 * every page that uses them binds afterwards. The color is inserted as the int value that
	 * getColor returns.
	 */
	String openFontTag = "";
	String whiteFontTag = "";
	String closeFontTag = "</font>";

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView, which chooseLayout calls
		// further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Loaded once here and applied to the overlay text views as each page binds.
		typeface = Typeface.createFromAsset(getAssets(), "fonts/jrh.ttf");

		openFontTag = "<font color='"
				+ getResources().getColor(R.color.overlay_textcolor) + "'>";
		whiteFontTag = "<font color='"
				+ getResources().getColor(R.color.white) + "'>";

		// The layout is only chosen inside this check, so without an intent no content view is
		// set.
		if (getIntent() != null) {
			booksCount = getIntent().getIntExtra("books_count", 0);
			// The extra keyed by Constants.gridViewMode is stored as launchedFromReader and
			// decides whether the overview arrow and text are repositioned.
			launchedFromReader = getIntent().getBooleanExtra(
					Constants.gridViewMode, false);
			isBookshelfOverlay = getIntent().getBooleanExtra(
					"bookshelf_overlay_key", false);
			showGlossary = getIntent().getBooleanExtra("showGlossary", true);
			chooseLayout(isBookshelfOverlay);
		}

	}

	/**
	 * Hides the overview arrow and its text when the shelf has no books. The null checks skip any
	 * field that has not been filled by a bind method.
	 */
	private void hideOverviewIfEmpty() {
		if (booksCount <= 0) {
			if (overviewArrowImage != null)
				overviewArrowImage.setVisibility(View.GONE);
			if (overviewText != null)
				overviewText.setVisibility(View.GONE);
		}
	}

	/**
	 * Same rule as hideOverviewIfEmpty, applied to the search arrow and its text.
	 */
	private void hideSearchIfEmpty() {
		if (booksCount <= 0) {
			if (searchBooksArrowImage != null)
				searchBooksArrowImage.setVisibility(View.GONE);
			if (searchBooksText != null)
				searchBooksText.setVisibility(View.GONE);
		}
	}

	/**
	 * isRtl is fixed first because every inflate path uses it to order pages and pick the starting
	 * page. The large-screen test is only made for the bookshelf overlay.
	 */
	private void chooseLayout(boolean isBookshelfOverlay) {

		isRtl = AppUtils.getInstance().isRtlLayout(this);
		if (isBookshelfOverlay) {
			isTablet = AppUtils.isLargeScreen(this);
			if (isTablet) {
				inflateTabletBookshelf();
			} else {
				inflateSmartphoneBookshelf();
			}
		} else {
			inflateReaderOverlay();
		}

	}

	/**
	 * Each inflate method keeps the same order: set the content view, find the pager and fill
	 * layoutIds, build the adapter, then create the dots, which read the adapter's count.
	 */
	private void inflateReaderOverlay() {
		setContentView(R.layout.user_instruction_overlay);
		initReaderPager();
		setupPager();
		setupReaderButton();
	}

	private void inflateSmartphoneBookshelf() {
		setContentView(R.layout.smartphone_bookshelf_overlay_screen);
		// Overlay views for portrait and landscape
		portraitOverlay = findViewById(R.id.overlay_portrait);
		landscapeOverlay = findViewById(R.id.overlay_landscape);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			portraitOverlay.setVisibility(View.GONE);
			landscapeOverlay.setVisibility(View.VISIBLE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			portraitOverlay.setVisibility(View.VISIBLE);
			landscapeOverlay.setVisibility(View.GONE);
		}

		// No button setup follows here. On the phone bookshelf, the got-it listener is attached by
		// the page bind methods as their pages inflate.
		initSmartphonePager();
		setupPager();
		createSmartphoneDots();
	}

	private void inflateTabletBookshelf() {
		setContentView(R.layout.bookshelf_user_instruction_overlay);
		initBookshelfPager();
		setupPager();
		setupBookshelfButton();
	}

	/**
	 * Joins the labels of the enabled bookshelf menu options into HTML of the form "A, B,<br>C"
	 * followed by a line with the localized "and" and the last label. Each enabled resource flag
	 * appends a comma and its label.
	 */
	private Spanned buildBookshelfHelpText() {

		String bookshelfHelpText = "";

		if (getResources().getBoolean(R.bool.useNativeAboutInBookshelf))
			bookshelfHelpText += ", "
					+ getResources().getString(R.string.BOOKSHELF_HELP_ABOUT);
		if (getResources().getBoolean(R.bool.useNativeHelpOverlay))
			bookshelfHelpText += ", "
					+ getResources().getString(R.string.READER_HELP);
		if (getResources().getBoolean(R.bool.useNativeHelp))
			bookshelfHelpText += ", "
					+ getResources().getString(R.string.READER_HELP);
		if (getResources().getBoolean(R.bool.raise_ticket))
			bookshelfHelpText += ", "
					+ getResources().getString(R.string.COMMON_RAISE_TICKET);
		if (getResources().getBoolean(R.bool.useLanguageOptionInBookshelf))
			bookshelfHelpText += ", "
					+ getResources().getString(R.string.COMMON_LANGUAGE);
		if (getResources().getBoolean(R.bool.useNativeSupportInBookshelf))
			bookshelfHelpText += ", "
					+ getResources().getString(R.string.BOOKSHELF_HELP_SUPPORT);
		if (getResources().getBoolean(R.bool.useNativeXAPIReportInBookshelf))
			bookshelfHelpText += ", "
					+ getResources().getString(R.string.BOOKSHELF_HELP_REPORT);
		if (getResources().getBoolean(R.bool.useNativeLogoutOption))
			bookshelfHelpText += ", "
					+ getResources().getString(R.string.COMMON_LOGOUT);

		// Every entry is appended as ", label", so removing the first comma leaves a leading
		// space. For example ", About, Logout" becomes " About, Logout".
		if (bookshelfHelpText.startsWith(",")) {
			bookshelfHelpText = bookshelfHelpText
					.replaceFirst(",", "");
		}

		// Split off the last entry so it can be joined with "and"
		int index = bookshelfHelpText.lastIndexOf(",");

		// With entries " About, Help, Language, Logout", lastWord is " Logout" and the remainder
		// is " About, Help, Language". With no comma, index is -1, so lastWord is the whole text
		// and the remainder is empty. With no flags enabled, both are empty and only the "and"
		// line remains.
		String lastWord = bookshelfHelpText.substring(index + 1,
				bookshelfHelpText.length());

		bookshelfHelpText = index >= 0 ? bookshelfHelpText.substring(0, index) : "";

		String[] words = bookshelfHelpText.split(",");
		// When three or more entries remain, a line break goes after the second. " About, Help,
		// Language" becomes " About, Help,<br>Language". replace removes every occurrence of that
		// prefix from the remainder, and then the rest is trimmed.
		if (words.length >= 3) {
			String temp = words[0] + "," + words[1] + ",";
			bookshelfHelpText = temp + "<br>"
					+ (bookshelfHelpText.replace(temp, "").trim());
		}

		// The listed entries use the overlay color. The joining word is white and starts a new
		// line, and the last entry follows it in the overlay color.
		bookshelfHelpText = openFontTag + bookshelfHelpText + closeFontTag
				+ "<br>" + whiteFontTag
				+ getResources().getString(R.string.BOOKSHELF_HELP_AND)
				+ closeFontTag + openFontTag
				+ lastWord + closeFontTag + "<br>";

		return Html.fromHtml(bookshelfHelpText);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void setupReaderButton() {
		// btn_gotit belongs to the activity layout, not to a page. For the reader it records the
		// reader help as displayed and then closes the overlay.
		Button button = (Button) findViewById(R.id.btn_gotit);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.setHelpOverlayDisplayed(UserInstructionOverlay.this,
						true);
				finish();
			}
		});
		// Called after setupPager has run in inflateReaderOverlay, because createPageDots reads
		// pagerAdapter.
		createPageDots();

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void setupBookshelfButton() {
		// Same as the reader button, but it sets the bookshelf overlay flag instead of the reader
		// one.
		Button button = (Button) findViewById(R.id.btn_gotit);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.setBookshelfHelpOverlayDisplayed(
						UserInstructionOverlay.this, true);
				finish();
			}
		});
		createPageDots();

	}

	/*
	 * To support both LTR and RTL layout
	 */

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void createPageDots() {
		// Builds one white bullet per page. Left-to-right direction is forced on each dot and on
		// the row, so dot i stays at the same place as pager position i even in RTL locales.
		dotsLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);
		dotCount = pagerAdapter.getCount();
		dots = new TextView[dotCount];

		for (int i = 0; i < dotCount; i++) {
			dots[i] = new TextView(this);
			dots[i].setText(Html.fromHtml("&#8226;"));
			dots[i].setTextSize(getResources().getDimension(
					R.dimen.dots_size));
			dots[i].setTextColor(getResources().getColor(android.R.color.white));
			dots[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			dots[i].setGravity(Gravity.CENTER_VERTICAL);
			dots[i].setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			dotsLayout.addView(dots[i]);
			dotsLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}
		// In RTL the pager starts on its last position, so the focused dot follows it. For
		// example, with three reader pages in RTL, position 2 and dots[2] are active first.
		if (isRtl) {
			dots[dotCount - 1].setTextColor(getResources().getColor(
					R.color.overlay_dot_focus));
		} else {
			dots[0].setTextColor(getResources().getColor(
					R.color.overlay_dot_focus));
		}
	}

	/*
	 * Display dots for smartphone screen
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void createSmartphoneDots() {
		// Same as createPageDots, but sized with the phone bookshelf dimension. Only
		// inflateSmartphoneBookshelf calls it.
		dotsLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);
		dotCount = pagerAdapter.getCount();
		dots = new TextView[dotCount];

		for (int i = 0; i < dotCount; i++) {
			dots[i] = new TextView(this);
			dots[i].setText(Html.fromHtml("&#8226;"));
			dots[i].setTextSize(getResources().getDimension(R.dimen.smartphone_bookshelf_dots_size));
			dots[i].setTextColor(getResources().getColor(android.R.color.white));
			dots[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			dots[i].setGravity(Gravity.CENTER_VERTICAL);
			dots[i].setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			dotsLayout.addView(dots[i]);
			dotsLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}
		if (isRtl) {
			dots[dotCount - 1].setTextColor(getResources().getColor(
					R.color.overlay_dot_focus));
		} else {
			dots[0].setTextColor(getResources().getColor(
					R.color.overlay_dot_focus));
		}
	}

	/**
	 * Only page selection is handled; the scroll callbacks stay empty.
	 */
	OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Change the current page indicator
			for (int i = 0; i < dotCount; i++) {
				dots[i].setTextColor(getResources().getColor(
						android.R.color.white));
			}
			dots[position].setTextColor(getResources().getColor(
					R.color.overlay_dot_focus));
		}

	};
	/**
	 * Pager sets up the layouts into viewPagers
	 */
	private void setupPager() {
		// Builds a new adapter over the list from the init method. The starting item is set before
		// this listener is attached, so that first jump triggers no selection callback here, even
		// though the dots do not exist yet.
		pagerAdapter = new OverlayPagerAdapter(layoutIds);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(isRtl ? pagerAdapter.getCount() - 1 : 0);
		viewPager.setOnPageChangeListener(pageChangeListener);
	}

	/**
	 * The tablet bookshelf has two pages. In RTL they are swapped, so the first logical page sits
	 * at the last position, where the pager starts.
	 */
	private void initBookshelfPager() {
		viewPager = (ViewPager) findViewById(R.id.viewPager_bookshelf);
		layoutIds = new ArrayList<Integer>();

		if (!isRtl) {
			layoutIds
					.add(Integer.valueOf(R.layout.tablet_bookshelf_overlay1));
			layoutIds
					.add(Integer.valueOf(R.layout.tablet_bookshelf_overlay2));
		} else {
			layoutIds
					.add(Integer.valueOf(R.layout.tablet_bookshelf_overlay2));
			layoutIds
					.add(Integer.valueOf(R.layout.tablet_bookshelf_overlay1));
		}

	}

	/**
	 * Three reader pages, reversed in RTL. Position 0 then holds tablet_reader_overlay3, which the
	 * adapter binds with bindThirdPage.
	 */
	private void initReaderPager() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		layoutIds = new ArrayList<Integer>();

		if (!isRtl) {
			layoutIds.add(Integer.valueOf(R.layout.tablet_reader_overlay1));
			layoutIds.add(Integer.valueOf(R.layout.tablet_reader_overlay2));
			layoutIds.add(Integer.valueOf(R.layout.tablet_reader_overlay3));
		} else {
			layoutIds.add(Integer.valueOf(R.layout.tablet_reader_overlay3));
			layoutIds.add(Integer.valueOf(R.layout.tablet_reader_overlay2));
			layoutIds.add(Integer.valueOf(R.layout.tablet_reader_overlay1));
		}

	}

	/**
	 * Three phone bookshelf pages, reversed the same way in RTL so that logical page one sits
	 * where the pager starts.
	 */
	private void initSmartphonePager() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		layoutIds = new ArrayList<Integer>();

		if (!isRtl) {
			layoutIds.add(Integer
					.valueOf(R.layout.smartphone_bookshelf_overlay1));
			layoutIds.add(Integer
					.valueOf(R.layout.smartphone_bookshelf_overlay2));
			layoutIds.add(Integer
					.valueOf(R.layout.smartphone_bookshelf_overlay3));
		} else {
			layoutIds.add(Integer
					.valueOf(R.layout.smartphone_bookshelf_overlay3));
			layoutIds.add(Integer
					.valueOf(R.layout.smartphone_bookshelf_overlay2));
			layoutIds.add(Integer
					.valueOf(R.layout.smartphone_bookshelf_overlay1));
		}

	}

	/**
	 * Second logical page of the tablet bookshelf. It only styles the pull-down hint, because
	 * setupBookshelfButton has already wired the got-it button.
	 */
	private void bindPullDownText(View view) {
		pullDownText = (TextView) view.findViewById(R.id.pullDown_text);

		pullDownText.setTypeface(typeface);
		pullDownText.setText(Html.fromHtml(getResources().getString(
				R.string.BOOKSHELF_HELP_PULL_DOWN_TXT)));

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void bindBookshelfTabletViews(View view) {
		// First logical page of the tablet bookshelf. It stores its views in the shared fields, so
		// the hide checks at the end act on this page's views.
		Button button = (Button) findViewById(R.id.btn_gotit);
		ImageView redeemarrowImage;

		redeemarrowImage = (ImageView) view.findViewById(R.id.arrow_redeem_points);
		overviewArrowImage = (ImageView) view.findViewById(R.id.arrow_view_obverview);
		quickLinksText = (TextView) view.findViewById(R.id.text_view_your_quick_links);
		overviewText = (TextView) view.findViewById(R.id.text_view_obverview);
		searchBooksText = (TextView) view.findViewById(R.id.text_search_books);
		searchBooksArrowImage = (ImageView) view.findViewById(R.id.arrow_search_books);
		redeemPointsText = (TextView) view.findViewById(R.id.text_redeem_points);
		arrowToggleText = (TextView) view.findViewById(R.id.text_arrow_toggle);
		pullDownText = (TextView) view.findViewById(R.id.pullDown_text);

		quickLinksText.setTypeface(typeface);
		overviewText.setTypeface(typeface);
		searchBooksText.setTypeface(typeface);
		redeemPointsText.setTypeface(typeface);
		arrowToggleText.setTypeface(typeface);

		// The redeem arrow and the redeem hint follow the showRedeemAccessCode resource flag
		// together.
		if (getResources().getBoolean(R.bool.showRedeemAccessCode)) {
			redeemarrowImage.setVisibility(View.VISIBLE);
			redeemPointsText.setVisibility(View.VISIBLE);
		} else {
			redeemarrowImage.setVisibility(View.GONE);
			redeemPointsText.setVisibility(View.GONE);
		}

		quickLinksText.setText(buildBookshelfHelpText());
		// Highlighted words are wrapped in openFontTag and the connecting words keep the default
		// color. The two <br> tags split the hint into three lines.
		overviewText.setText(Html.fromHtml(getResources().getString(
				R.string.COMMON_VIEW) + " " + openFontTag

				+ getResources().getString(
						R.string.BOOKSHELF_HELP_BOOK_OVERVIEW)
				+ closeFontTag + "<br>" + openFontTag

				+ getResources().getString(R.string.BOOKSHELF_HELP_DOWNLOAD)
				+ closeFontTag + " "

				+ getResources().getString(R.string.BOOKSHELF_HELP_BOOK)
				+ "<br>"

				+ getResources().getString(R.string.BOOKSHELF_HELP_OR) + " "
				+ openFontTag

				+ getResources().getString(R.string.BOOKSHELF_HELP_UPDATE)
				+ closeFontTag + " "

				+ getResources()
						.getString(R.string.BOOKSHELF_HELP_NEW_REVISION)));

		searchBooksText.setText(Html
				.fromHtml(openFontTag
						+ getResources().getString(R.string.COMMON_SEARCH)
						+ closeFontTag + " "

						+ getResources().getString(R.string.BOOKSHELF_HELP_BOOKS)
						+ "<br>"

						+ getResources().getString(
								R.string.BOOKSHELF_HELP_IN_BOOKSHELF)));

		redeemPointsText
				.setText(Html.fromHtml(openFontTag
						+ getResources().getString(R.string.BOOKSHELF_HELP_REDEEM)
						+ closeFontTag + " "

						+ getResources().getString(R.string.BOOKSHELF_HELP_YOUR)
						+ "<br>"

						+ getResources().getString(
								R.string.BOOKSHELF_HELP_ACCESSCODE)));

		arrowToggleText.setText(Html.fromHtml(getResources().getString(
				R.string.BOOKSHELF_HELP_TOGGLE)
				+ " " 
				+ openFontTag
						+ getResources().getString(
								R.string.BOOKSHELF_HELP_LIST_VIEW)
						+ "<br>"
						+ closeFontTag

						+ getResources().getString(R.string.BOOKSHELF_HELP_AND)
						+ " " + openFontTag

						+ getResources().getString(
								R.string.BOOKSHELF_HELP_THUMBNAIL_VIEW)
						+ closeFontTag));

		// Registers the bookshelf listener on the shared button again each time this page is
		// inflated; this replaces the listener set earlier.
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.setBookshelfHelpOverlayDisplayed(
						UserInstructionOverlay.this, true);
				finish();
			}
		});
		// When launched from the reader, new RelativeLayout params replace the ones from the
		// layout. The arrow gets left/start and top margins, and the text sits below the arrow
		// with its own start margin. Both setMargins and setMarginStart are applied, so absolute
		// and direction-aware layout give the same offset.
		if (launchedFromReader) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			layoutParams.setMargins(
					(int) getResources().getDimension(
							R.dimen.arrow_view_obverview_leftmargin),
					(int) getResources().getDimension(
							R.dimen.arrow_view_obverview_topmargin), 0, 0);
			layoutParams.setMarginStart((int) getResources().getDimension(
					R.dimen.arrow_view_obverview_leftmargin));

			overviewArrowImage.setLayoutParams(layoutParams);

			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(
					(int) getResources().getDimension(
							R.dimen.txt_overviewDownload_leftmargin), 0,
					0, 0);
			layoutParams.setMarginStart((int) getResources().getDimension(
					R.dimen.txt_overviewDownload_leftmargin));
			layoutParams.addRule(RelativeLayout.BELOW, overviewArrowImage.getId());
			overviewText.setLayoutParams(layoutParams);
		}
		// Runs after binding, so the shared fields point at this page's views when the empty-shelf
		// rule is applied.
		hideSearchIfEmpty();
		hideOverviewIfEmpty();
	}

	/**
	 * Last logical page of the phone bookshelf. It styles the pull-down hint and wires the
	 * bookshelf got-it listener.
	 */
	private void bindPullDownOnly(View view) {
		Button button = (Button) findViewById(R.id.btn_gotit);
		pullDownText = (TextView) view.findViewById(R.id.pullDown_text);
		pullDownText.setTypeface(typeface);
		pullDownText.setText(Html.fromHtml(getResources().getString(
				R.string.BOOKSHELF_HELP_PULL_DOWN_TXT)));

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.setBookshelfHelpOverlayDisplayed(
						UserInstructionOverlay.this, true);
				finish();
			}
		});

	}

	@SuppressWarnings("deprecation")
	private void bindSmartphoneSearchViews(View view) {
		// First logical page of the phone bookshelf: search, redeem and view-toggle hints. On
		// phones, the quick links and overview moved to the second page.
		Button button = (Button) findViewById(R.id.btn_gotit);
		ImageView redeemarrowImage;

		redeemarrowImage = (ImageView) view.findViewById(R.id.arrow_redeem_points);
		searchBooksText = (TextView) view.findViewById(R.id.text_search_books);
		searchBooksArrowImage = (ImageView) view.findViewById(R.id.arrow_search_books);
		redeemPointsText = (TextView) view.findViewById(R.id.text_redeem_points);
		arrowToggleText = (TextView) view.findViewById(R.id.text_arrow_toggle);

		searchBooksText.setTypeface(typeface);
		redeemPointsText.setTypeface(typeface);
		arrowToggleText.setTypeface(typeface);

		if (getResources().getBoolean(R.bool.showRedeemAccessCode)) {
			redeemarrowImage.setVisibility(View.VISIBLE);
			redeemPointsText.setVisibility(View.VISIBLE);
		} else {
			redeemarrowImage.setVisibility(View.GONE);
			redeemPointsText.setVisibility(View.GONE);
		}

		searchBooksText
				.setText(Html
						.fromHtml(openFontTag
								+ getResources()
										.getString(R.string.COMMON_SEARCH)
								+ closeFontTag + " "

								+ getResources().getString(
										R.string.BOOKSHELF_HELP_BOOKS)
								+ "<br>"

								+ getResources().getString(
										R.string.BOOKSHELF_HELP_IN_BOOKSHELF)));

		redeemPointsText
				.setText(Html.fromHtml(openFontTag
						+ getResources().getString(
								R.string.BOOKSHELF_HELP_REDEEM)
						+ closeFontTag + " "

						+ getResources().getString(
								R.string.BOOKSHELF_HELP_YOUR)
						+ "<br>"

						+ getResources().getString(
								R.string.BOOKSHELF_HELP_ACCESSCODE)));

		arrowToggleText
				.setText(Html.fromHtml(getResources().getString(
						R.string.BOOKSHELF_HELP_TOGGLE)
						+ " " + openFontTag
						+ getResources().getString(
								R.string.BOOKSHELF_HELP_LIST_VIEW)
						+ "<br>" + closeFontTag

						+ getResources().getString(R.string.BOOKSHELF_HELP_AND)
						+ " " + openFontTag

						+ getResources().getString(
								R.string.BOOKSHELF_HELP_THUMBNAIL_VIEW)
						+ closeFontTag));

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.setBookshelfHelpOverlayDisplayed(
						UserInstructionOverlay.this, true);
				finish();
			}
		});
		// Only the search hint is on this page, so only the search hint is hidden for an empty
		// shelf.
		hideSearchIfEmpty();
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void bindSmartphoneOverviewViews(View view) {

		// Second logical page of the phone bookshelf: quick links and the overview hint. Then, for
		// three of the four combinations of tabs shown and launched from reader, the overview
		// arrow and text are moved to new positions.
		overviewArrowImage = (ImageView) view.findViewById(R.id.arrow_view_obverview);
		quickLinksText = (TextView) view.findViewById(R.id.text_view_your_quick_links);
		overviewText = (TextView) view.findViewById(R.id.text_view_obverview);

		quickLinksText.setTypeface(typeface);
		overviewText.setTypeface(typeface);

		quickLinksText.setText(buildBookshelfHelpText());

		overviewText.setText(Html.fromHtml(getResources().getString(
				R.string.COMMON_VIEW) + " " + openFontTag

				+ getResources().getString(
						R.string.BOOKSHELF_HELP_BOOK_OVERVIEW)
				+ closeFontTag + "<br>" + openFontTag

				+ getResources().getString(R.string.BOOKSHELF_HELP_DOWNLOAD)
				+ closeFontTag + " "

				+ getResources().getString(R.string.BOOKSHELF_HELP_BOOK)
				+ "<br>"

				+ getResources().getString(R.string.BOOKSHELF_HELP_OR) + " "
				+ openFontTag

				+ getResources().getString(R.string.BOOKSHELF_HELP_UPDATE)
				+ closeFontTag + " "

				+ getResources()
						.getString(R.string.BOOKSHELF_HELP_NEW_REVISION)));


		// showTabs is true only when the resource flag is on and shouldShowBookshelfTabs agrees.
		// With the flag off, the user check is not made.
		Boolean useTabs = getResources().getBoolean(R.bool.showBookshelfTabs);
		boolean showTabs = useTabs?  shouldShowBookshelfTabs() : useTabs;


		/*
		 * The overview arrow and text positions depend on whether the
		 * bookshelf tabs are shown.
		 */

		if (showTabs) {
			// With tabs shown but not launched from the reader, nothing is assigned and the
			// positions from the layout stay.
			RelativeLayout.LayoutParams layoutParams = null;

			if (launchedFromReader) {
				layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The arrow is pinned to the parent's end and right edges with a top margin and an
				// end margin. Both end and right rules and margins are set, so direction-aware and
				// absolute layout place it the same way.
				layoutParams.setMargins(
						0,
						(int) getResources()
								.getDimension(
										R.dimen.smartphone_arrow_view_obverview_topmargin),
						(int) getResources()
								.getDimension(
										R.dimen.smartphone_arrow_obverview_rightmargin),
						0);
				layoutParams
						.setMarginEnd((int) getResources()
								.getDimension(
										R.dimen.smartphone_arrow_obverview_rightmargin));
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				overviewArrowImage.setLayoutParams(layoutParams);

				layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				// The text sits to the start and left of the arrow, with a top margin of its own.
				layoutParams
						.setMargins(0, (int) getResources()
								.getDimension(
										R.dimen.smartphone_textview_obverview_topmargin),
								0, 0);
				layoutParams.addRule(RelativeLayout.START_OF,
						overviewArrowImage.getId());
				layoutParams.addRule(RelativeLayout.LEFT_OF,
						overviewArrowImage.getId());
				overviewText.setLayoutParams(layoutParams);
			}

		} else {
			// Without tabs, the hc_ top margins apply. The from-reader case and the normal case
			// differ only in which hc_ dimensions give the arrow and text top margins.
			if (launchedFromReader) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams
						.setMargins(
								0,
								(int) getResources()
										.getDimension(
												R.dimen.hc_smartphone_arrow_view_obverview_topmargin),
								(int) getResources()
										.getDimension(
												R.dimen.smartphone_arrow_obverview_rightmargin),
								0);
				layoutParams
						.setMarginEnd((int) getResources()
								.getDimension(
										R.dimen.smartphone_arrow_obverview_rightmargin));
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				overviewArrowImage.setLayoutParams(layoutParams);

				layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams
						.setMargins(0, (int) getResources()
								.getDimension(
										R.dimen.hc_smartphone_textview_obverview_topmargin),
								0, 0);
				layoutParams.addRule(RelativeLayout.START_OF,
						overviewArrowImage.getId());
				layoutParams.addRule(RelativeLayout.LEFT_OF,
						overviewArrowImage.getId());
				overviewText.setLayoutParams(layoutParams);

			} else {

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams
						.setMargins(
								0,
								(int) getResources()
										.getDimension(
												R.dimen.hc_smartphone_arrow_obverview_topmargin), (int) getResources()
										.getDimension(R.dimen.smartphone_arrow_obverview_rightmargin), 0);
				layoutParams.setMarginEnd((int) getResources()
						.getDimension(R.dimen.smartphone_arrow_obverview_rightmargin));
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				overviewArrowImage.setLayoutParams(layoutParams);

				layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams
						.setMargins(
								0,
								(int) getResources()
										.getDimension(
												R.dimen.hc_smartphone_text_view_obverview_topmargin),
								0, 0);
				layoutParams.addRule(RelativeLayout.START_OF,
						overviewArrowImage.getId());
				layoutParams.addRule(RelativeLayout.LEFT_OF,
						overviewArrowImage.getId());
				overviewText.setLayoutParams(layoutParams);
			}
		}
		// Runs after positioning, so an empty shelf hides the overview hint whatever params were
		// just set.
		hideOverviewIfEmpty();
	}

	// Tabs are hidden for users whose user type is 2
	public boolean shouldShowBookshelfTabs() {

		// A missing proxy, or any exception while reading the proxy or the user info, falls
		// through to true. Tabs are therefore shown unless user type 2 is actually read.
		try {
			UserProxy userProxy = (UserProxy) OpenPageFacade.getInstance()
					.retrieveProxy("USER_PROXY");
			if (userProxy != null && userProxy.getUserInfo().getRapplesModelType() == 2) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	public void firstOverLayInitialise(View view) {
		// This listener marks the reader help as displayed, as setupReaderButton does.
		Button button = (Button) findViewById(R.id.btn_gotit);
		// First logical reader page: library, previous, contents, search, swipe, page slider and
		// jump-to hints. Every hint gets the typeface, but only the contents hint gets new text;
		// the others keep the text from the layout.
		libFirstText = (TextView) view.findViewById(R.id.text_lib_first);
		libSecondText = (TextView) view.findViewById(R.id.text_lib_second);

		previousFirstText = (TextView) view
				.findViewById(R.id.text_previous_first);
		previousSecondText = (TextView) view
				.findViewById(R.id.text_previous_second);
		previousThirdText = (TextView) view
				.findViewById(R.id.text_previous_third);

		contentsFirstText = (TextView) view
				.findViewById(R.id.text_contents_first);
		contentsSecondText = (TextView) view
				.findViewById(R.id.text_contents_second);

		searchFirstText = (TextView) view.findViewById(R.id.text_search_first);
		searchSecondText = (TextView) view
				.findViewById(R.id.text_search_second);
		swipeText = (TextView) view.findViewById(R.id.swipe_text);
		swipeText2 = (TextView) view.findViewById(R.id.swipe_text1);
	
		pageSliderText = (TextView) view.findViewById(R.id.page_slider_text);
		jumpToText = (TextView) view.findViewById(R.id.jump_to_text);

		rightHandImage = (ImageView) view.findViewById(R.id.right_hand);

		libFirstText.setTypeface(typeface);
		libSecondText.setTypeface(typeface);

		previousFirstText.setTypeface(typeface);
		previousSecondText.setTypeface(typeface);
		previousThirdText.setTypeface(typeface);

		contentsFirstText.setTypeface(typeface);
		contentsSecondText.setTypeface(typeface);

		searchFirstText.setTypeface(typeface);
		searchSecondText.setTypeface(typeface);
		swipeText.setTypeface(typeface);
		swipeText2.setTypeface(typeface);
		pageSliderText.setTypeface(typeface);
		jumpToText.setTypeface(typeface);

		contentsFirstText.setText(Html.fromHtml(getResources().getString(
				R.string.READER_HELP_INDEX_OF)
				+ " " + openFontTag
				+ getResources().getString(R.string.READER_HELP_CONTENTS)
				+ closeFontTag));

		LinearLayout jumpToLayout = (LinearLayout) view
				.findViewById(R.id.jump_to_layout);

		// When offline, the swipe hand uses its fixed-layout drawable.
		if (AppState.isOffline) {
			rightHandImage
					.setImageResource(R.drawable.ic_reader_hand_swipe_fixedlayout);
		} else {
			rightHandImage.setImageResource(R.drawable.ic_reader_hand_swipe);
		}
		// The jump-to hint is shown when offline or logged in and hidden otherwise.
		if (AppState.isOffline || AppState.isLoggedIn) {
			jumpToLayout.setVisibility(View.VISIBLE);
		} else {
			jumpToLayout.setVisibility(View.GONE);
		}

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.setHelpOverlayDisplayed(UserInstructionOverlay.this,
						true);
				finish();
			}
		});

	}

	protected void initAnnotationViews(View view) {
		// Third logical reader page: annotation hints. The file and voice-note groups follow
		// resource flags, and the hyperlink group is always shown. This page sets no button
		// listener.
		tapDoneText = (TextView) view.findViewById(R.id.ic_overlay_tapdonetxt);
		actionDoneText = (TextView) view
				.findViewById(R.id.overlay_actiondone);
		noteText = (TextView) view.findViewById(R.id.overlay_note);

		highlightText = (TextView) view
				.findViewById(R.id.overlay_highlight_txt);
		webLinkText = (TextView) view.findViewById(R.id.overlay_webliktxt);
		hyperlinkText = (TextView) view.findViewById(R.id.overlay_hyperlinktxt);
		voiceNoteText = (TextView) view
				.findViewById(R.id.overlay_voicenotetxt);

		filesArrowText = (TextView) view
				.findViewById(R.id.ic_files_arrowtxt);

		annotationText = (TextView) view.findViewById(R.id.annotataion_text);

		filesArrowImage = (ImageView) view.findViewById(R.id.ic_files_arrow);
		voiceArrowImage = (ImageView) view.findViewById(R.id.ic_voice_arrow);
		hyperlinkArrowImage = (ImageView) view
				.findViewById(R.id.ic_hyperlink_arrow);

		fileAnnotationWrapper = (LinearLayout) view
				.findViewById(R.id.file_annotationWraper);
		voiceNoteAnnotationWrapper = (LinearLayout) view
				.findViewById(R.id.voice_note_annotationWraper);
		hyperlinkAnnotationWrapper = (LinearLayout) view
				.findViewById(R.id.hyperlink_annotationWraper);

		filesArrowText.setTypeface(typeface);
		voiceNoteText.setTypeface(typeface);
		hyperlinkText.setTypeface(typeface);
		webLinkText.setTypeface(typeface);
		highlightText.setTypeface(typeface);
		noteText.setTypeface(typeface);
		annotationText.setTypeface(typeface);
		tapDoneText.setTypeface(typeface);

		setFileAnnotationVisibility(getResources().getBoolean(
				R.bool.fileAnnotation));
		setVoiceNoteVisibility(getResources().getBoolean(
				R.bool.voiceNoteAnnotation));
		setHyperlinkVisibility(true);
	}

	protected void bindBookmarkViews(View view) {
		// Second logical reader page: bookmark, settings, annotation and more-icon hints.
		bookmarkFirstText = (TextView) view
				.findViewById(R.id.text_bookmark_first);
		bookmarkSecondText = (TextView) view
				.findViewById(R.id.text_bookmark_second);
		bookmarkThirdText = (TextView) view
				.findViewById(R.id.text_bookmark_third);
		settingText = (TextView) view.findViewById(R.id.overlay_setting_txt);
		overlayAnnotationText = (TextView) view
				.findViewById(R.id.overlay_annotation_txt);
		moreIconText = (TextView) view.findViewById(R.id.overlay_moreicon_txt);
		moreIconBelowText = (TextView) view
				.findViewById(R.id.overlay_moreicon_belowtxt);
		// settingText first gets READER_HELP_VIEW_YOUR. If that string is blank for the current
		// resources, settingText shows the annotation and feeds text instead and
		// overlayAnnotationText is hidden. Otherwise the annotation text goes into its own visible
		// view.
		settingText.setText(getResources().getString(
				R.string.READER_HELP_VIEW_YOUR));
		if (settingText.getText().toString().trim().length() == 0) {
			settingText.setText(Html.fromHtml(getResources().getString(
					R.string.READER_HELP_SMALL_ANNOTATION)
					+ "<font color='#E8A046'>"
					+ getResources().getString(
							R.string.READER_HELP_FEEDS)
					+ "</font>"));

			overlayAnnotationText.setVisibility(View.GONE);

		} else {
			overlayAnnotationText.setVisibility(View.VISIBLE);
			overlayAnnotationText.setText(Html.fromHtml(getResources()
					.getString(R.string.READER_HELP_SMALL_ANNOTATION)
					+ "<font color='#E8A046'>"
					+ getResources().getString(
							R.string.READER_HELP_FEEDS)
					+ "</font>"));

		}
		overlayAnnotationText.setText(Html.fromHtml(getResources().getString(
				R.string.READER_HELP_SMALL_ANNOTATION)
				+ "<font color='#E8A046'>"
				+ getResources().getString(R.string.READER_HELP_FEEDS)
				+ "</font>"));
		// The glossary item appears only when both the resource flag and the showGlossary extra
		// allow it. The list is numbered 1 to 3 with the glossary and 1 to 2 without it.
		if (getResources().getBoolean(R.bool.showGlossary) && showGlossary) {
			moreIconBelowText
					.setText(Html.fromHtml("1. <font color='#E8A046'>"
							+ getResources().getString(
									R.string.READER_HELP_APPLICATION)
							+ "</font>"
							+ getResources().getString(
									R.string.READER_HELP_APPLICATION_SETTINGS)
							+ "<br>" + "2. <font color='#E8A046'>"
							+ getResources().getString(R.string.COMMON_GLOSSARY)
							+ "</font> "
							+ getResources().getString(
									R.string.READER_HELP_OF_IMPORTANT_WORDS)
							+ "<br>" + "3. <font color='#E8A046'>"
							+ getResources().getString(R.string.READER_HELP_SYNC)
							+ "</font> "
							+ getResources().getString(
									R.string.READER_HELP_BOOKMARK_ANNOTATION_CLOUD)));
		} else {
			moreIconBelowText
					.setText(Html.fromHtml("1. <font color='#E8A046'>"
							+ getResources().getString(
									R.string.READER_HELP_APPLICATION)
							+ "</font>"
							+ getResources().getString(
									R.string.READER_HELP_APPLICATION_SETTINGS)
							+ "<br>" + "2. <font color='#E8A046'>"
							+ getResources().getString(R.string.READER_HELP_SYNC)
							+ "</font> "
							+ getResources().getString(
									R.string.READER_HELP_BOOKMARK_ANNOTATION_CLOUD)));

		}
		// The typeface is applied after the texts are set; this order makes no difference because
		// the text and the typeface are set separately.
		bookmarkThirdText.setTypeface(typeface);
		bookmarkFirstText.setTypeface(typeface);
		bookmarkSecondText.setTypeface(typeface);

		settingText.setTypeface(typeface);
		overlayAnnotationText.setTypeface(typeface);
		moreIconText.setTypeface(typeface);
		moreIconBelowText.setTypeface(typeface);
	}

	/**
	 * Each of the three group setters changes arrow, wrapper and text together, so each group is
	 * either fully shown or fully gone.
	 */
	private void setFileAnnotationVisibility(boolean flag) {
		if (flag) {
			filesArrowImage.setVisibility(View.VISIBLE);
			fileAnnotationWrapper.setVisibility(View.VISIBLE);
			filesArrowText.setVisibility(View.VISIBLE);
		} else {
			filesArrowImage.setVisibility(View.GONE);
			fileAnnotationWrapper.setVisibility(View.GONE);
			filesArrowText.setVisibility(View.GONE);
		}
	}

	private void setHyperlinkVisibility(boolean flag) {
		if (flag) {
			hyperlinkArrowImage.setVisibility(View.VISIBLE);
			hyperlinkAnnotationWrapper.setVisibility(View.VISIBLE);
			hyperlinkText.setVisibility(View.VISIBLE);
		} else {
			hyperlinkArrowImage.setVisibility(View.GONE);
			hyperlinkAnnotationWrapper.setVisibility(View.GONE);
			hyperlinkText.setVisibility(View.GONE);
		}
	}

	private void setVoiceNoteVisibility(boolean flag) {
		if (flag) {
			voiceArrowImage.setVisibility(View.VISIBLE);
			voiceNoteAnnotationWrapper.setVisibility(View.VISIBLE);
			voiceNoteText.setVisibility(View.VISIBLE);
		} else {
			voiceArrowImage.setVisibility(View.GONE);
			voiceNoteAnnotationWrapper.setVisibility(View.GONE);
			voiceNoteText.setVisibility(View.GONE);
		}
	}

	// Back is ignored; the overlay is closed with its button
	@Override
	public void onBackPressed() {
	}

	/**
	 * Pages are plain views. instantiateItem returns the inflated view as the page key,
	 * isViewFromObject compares by identity, and destroyItem detaches it. A page that is inflated
	 * again after being destroyed is bound again, which points the shared view fields at the new
	 * views.
	 */
	public class OverlayPagerAdapter extends PagerAdapter {

		private ArrayList<Integer> layoutIds;
		private LayoutInflater inflater;

		public OverlayPagerAdapter(ArrayList<Integer> layoutIds) {
			this.layoutIds = layoutIds;

		}

		@Override
		public int getCount() {
			return layoutIds.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public Object instantiateItem(final ViewGroup container,
				final int position) {

			// Inflates from the activity's own layoutIds, which is the same list passed to this
			// adapter's constructor.
			inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(UserInstructionOverlay.this.layoutIds.get(position), container,
					false);
			// Maps the position back to the logical page. The tablet bookshelf has two pages, so
			// RTL position 0 is the second page. The phone bookshelf and the reader (isTablet
			// false) have three, so RTL position 0 is the third page and position 2 the first. For
			// example, in an RTL reader, position 0 inflates tablet_reader_overlay3 and calls
			// bindThirdPage, which runs initAnnotationViews.
			switch (position) {
			case 0:
				if (isTablet) {
					if (!isRtl)
						bindFirstPage(view);
					else
						bindSecondPage(view);
				} else {
					if (!isRtl)
						bindFirstPage(view);
					else
						bindThirdPage(view);

				}
				break;
			case 1:
				if (isTablet) {
					if (!isRtl)
						bindSecondPage(view);
					else
						bindFirstPage(view);
				} else {
					bindSecondPage(view);
				}
				break;
			case 2:
				if (!isRtl)
					bindThirdPage(view);
				else
					bindFirstPage(view);
				break;
			default:
				break;
			}
			((ViewPager) container).addView(view);
			return view;
		}

		/**
		 * The three page dispatchers pick the bookshelf tablet, bookshelf phone or reader bind
		 * method from the launch flags.
		 */
		private void bindFirstPage(final View view) {
			if (isBookshelfOverlay) {
				if (isTablet)
					bindBookshelfTabletViews(view);
				else
					bindSmartphoneSearchViews(view);
			} else {
				firstOverLayInitialise(view);
			}
		}

		private void bindSecondPage(final View view) {
			if (isBookshelfOverlay) {
				if (isTablet)
					bindPullDownText(view);
				else
					bindSmartphoneOverviewViews(view);
			} else {
				bindBookmarkViews(view);
			}
		}

		/**
		 * The tablet bookshelf has only two pages, so this is reached only for the phone bookshelf
		 * or the reader.
		 */
		private void bindThirdPage(final View view) {
			if (isBookshelfOverlay) {
				bindPullDownOnly(view);
			} else {
				initAnnotationViews(view);
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Detaches the view that instantiateItem returned as this page's key.
			View view = (View) object;
			((ViewPager) container).removeView(view);
		}

	}
}
