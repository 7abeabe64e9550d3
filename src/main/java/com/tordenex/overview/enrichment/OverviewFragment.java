package com.tordenex.overview.enrichment;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.customviews.ExpandableTextView;
import com.taldatra.customviews.ProgressButton;
import com.taldatra.util.AppUtils;
import com.tordenex.adapter.EnrichmentAdapter2;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.main.user.DownloadItem;
import com.tordenex.main.user.Resource;
import com.tordenex.overview.ActivityOverview;

import java.util.ArrayList;

/**
 * Must be attached to an ActivityOverview, because onCreateView casts the host and several helpers
 * call into it.
 */
public class OverviewFragment extends Fragment {

	private ImageView coverImage;
	private Button readButton;
	private Book book;
	private ExpandableTextView descriptionView;
	private TextView publisherText;
	private TextView copyrightText;
	private TextView isbnText;
	private TextView pagesText;
	private TextView pagesTitleText;
	private TextView copyrightTitleText;
	private TextView authorText;
	private TextView bookStatusText;
	private TextView cancelText;
	/**
	 * Starts empty and is replaced in onCreateView from the "bookStatus" argument. bindViews
	 * compares it with "revokedBook", "expired" and "outdated".
	 */
	private String bookStatus = "";
	private GridView enrichmentGrid;
	private ProgressButton progressButton;
	private RelativeLayout progressLayout;
	private RelativeLayout detailLayout;
	/**
	 * Labels made of a count and a type name. A new list is built on every loadEnrichmentList
	 * call, so labels are never appended twice.
	 */
	private ArrayList<String> enrichmentItems;
	private ActivityOverview activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The book comes from the shared library proxy, not from the arguments, so whichever book
		// the presenter holds as current is the one shown.
		BookshelfPresenter libManager = (BookshelfPresenter) OpenPageFacade
				.getInstance().retrieveProxy("LIBRARY_PROXY");
		book = libManager.getCurrentBook();
		// The "bookStatus" argument must be present, because bindViews calls equals on this value.
		bookStatus = (String) getArguments().getSerializable(
				"bookStatus");

		View rootView = inflater.inflate(
				R.layout.fragment_overview, container, false);
		// The host is captured before bindViews, because bindViews asks it to load the cover and
		// the click listener forwards to it.
		activity = (ActivityOverview) getActivity();

		bindViews(rootView);
		populateBookInfo();
		loadEnrichmentList();
		
		// The initial button state comes from the book; later changes arrive through
		// updateButtonState.
		int downloadStatus  = book.getDownloadStatus();
		int progress = book.getBookDetailStatus();
		updateButtonState(downloadStatus, progress);
		
		return rootView;
	}

	/**
	 * Makes the enrichment section visible and rebuilds it. If the book has no enrichment or
	 * glossary items, loadEnrichmentList hides the section again.
	 */
	public void show() {
		detailLayout.setVisibility(View.VISIBLE);
		loadEnrichmentList();
	}

	private void loadEnrichmentList() {
		// get all enrichment and glossary resource list
		ArrayList<DownloadItem> enrichmentList = book.getEnrichmentData();
		ArrayList<Resource> glossaryList = book.getGlossary();

		//检查资源组是否存在，如果非空，构造
		if ((enrichmentList != null && enrichmentList.size() > 0)
				|| (glossaryList != null && glossaryList.size() > 0)) {

			// Allocated here, before buildEnrichmentSummary appends to it, so each reload starts
			// from an empty list.
			enrichmentItems = new ArrayList<String>();
			buildEnrichmentSummary(enrichmentList, glossaryList);

			EnrichmentAdapter2 adapter = new EnrichmentAdapter2( activity,
					R.layout.adapter_overview_enrichment, enrichmentItems );

			enrichmentGrid.setAdapter(adapter);

			// Grid height comes from a row estimate. Six items or fewer pass the item count
			// itself. Above six, the count is halved with int division and one is added: 9 items
			// give 9 / 2 = 4, then 5, and 7 items give 3, then 4.
			int count = adapter.getCount();

			if ( count > 6 )
			{
				int numColumns = 2;
				count = (int) Math.ceil(count / numColumns);
				count++;
			}

			AppUtils.getInstance().setGridViewHeight(enrichmentGrid, count);

			adapter.notifyDataSetChanged();
		} else {

			// When both lists are null or empty, the whole enrichment section is removed from the
			// layout instead of being shown empty.
			detailLayout.setVisibility(View.GONE);

		}
	}

	/**
	 * Tallies enrichment items by their type string and adds one label for each non-zero tally, in
	 * a fixed order that ignores the input order. Items whose type matches none of the checks are
	 * not counted. Each item's type must be non-null, since equals is called on it.
	 */
	private void buildEnrichmentSummary(ArrayList<DownloadItem> enrichmentList,
			ArrayList<Resource> glossaryList) {

		int imageCount = 0;//图片
		int audioCount = 0;//音频
		int videoCount = 0;//视频
		int galleryCount = 0;//画廊
		int tipCount = 0;//提示
		int quizCount = 0;//测验
		int html5PackageCount = 0;//html5包资源
		int html5WebLinks = 0;//Web链接资源
		int pdfCount = 0;//文件数量
		if (enrichmentList != null) {
			for (int i = 0; i < enrichmentList.size(); i++) {
				String type = enrichmentList.get(i).getType();//类别
				boolean downloadable = enrichmentList.get(i).getDownloadable();//是否可下载

				// An html item counts as a package when it is downloadable and as a web link
				// otherwise. Three html items, two of them downloadable, give a "2 ..." package
				// label and a "1 ..." web link label.
				if (type.equals("image"))//图片资源
					imageCount++;
				else if (type.equals("audio"))//音频资源
					audioCount++;
				else if (type.equals("video"))//视频
					videoCount++;
				else if (type.equals("gallery"))//画廊类别
					galleryCount++;
				else if (type.equals("tip"))//提示信息
					tipCount++;
				else if (type.equals("file"))//文件
					pdfCount++;
				else if (type.equals("html") && downloadable)//html也是网页，这里是可下载的网页
					html5PackageCount++;
				else if (type.equals("html") && !downloadable)
					html5WebLinks++;
			}
		}

		// The quiz count is just the glossary size; the glossary entries are not inspected.
		if (glossaryList != null)
			quizCount = glossaryList.size();

		// A label is the count, a space, then the localized type name; 4 images give "4 " followed
		// by the OVERVIEW_IMAGES string.
		if (imageCount > 0)
			enrichmentItems.add(imageCount + " "
					+ activity.getString(R.string.OVERVIEW_IMAGES));

		if (audioCount > 0)
			enrichmentItems.add(audioCount + " "
					+ activity.getString(R.string.OVERVIEW_AUDIOS));

		if (videoCount > 0)
			enrichmentItems.add(videoCount + " "
					+ activity.getString(R.string.OVERVIEW_VIDEOS));

		if (galleryCount > 0)
			enrichmentItems.add(galleryCount + " "
					+ activity.getString(R.string.OVERVIEW_GALLERIES));

		if (tipCount > 0)
			enrichmentItems.add(tipCount + " "
					+ activity.getString(R.string.OVERVIEW_TIPS));

		if (quizCount > 0)
			enrichmentItems.add(quizCount + " "
					+ activity.getString(R.string.OVERVIEW_QUIZZES));

		if (html5PackageCount > 0)
			enrichmentItems.add(html5PackageCount + " "
					+ activity.getString(R.string.OVERVIEW_HTML_PACKAGES));

		if (html5WebLinks > 0)
			enrichmentItems.add(html5WebLinks + " "
					+ activity.getString(R.string.OVERVIEW_HTML_WEBLINKS));

		if (pdfCount > 0)
			enrichmentItems.add(pdfCount + " "
					+ activity.getString(R.string.OVERVIEW_FILES));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only the column count changes here; the grid height set in loadEnrichmentList is not
		// recomputed.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)

			enrichmentGrid.setNumColumns(3);

		else
			enrichmentGrid.setNumColumns(2);
	}

	/**
	 * Needs book, bookStatus and activity to be set first. It finds the views, loads the cover
	 * through the host, wires the click listener and sets the status banner and sample tag.
	 */
	private void bindViews(View rootView) {
		coverImage = (ImageView) rootView
				.findViewById(R.id.img_book_cover);

		readButton = (Button) rootView.findViewById(R.id.btn_read);
		descriptionView = (ExpandableTextView) rootView
				.findViewById(R.id.txt_desc);
		publisherText = (TextView) rootView
				.findViewById(R.id.txt_publisher);
		copyrightText = (TextView) rootView
				.findViewById(R.id.txt_copyright);
		pagesText = (TextView) rootView.findViewById(R.id.txt_pages);
		pagesTitleText = (TextView) rootView
				.findViewById(R.id.txt_pages_title);
		isbnText = (TextView) rootView.findViewById(R.id.txt_isbn);
		authorText = (TextView) rootView.findViewById(R.id.txt_author);
		detailLayout = (RelativeLayout) rootView
				.findViewById(R.id.rl_enrichment_detail_overview);
		enrichmentGrid = (GridView) rootView
				.findViewById(R.id.gridViewEnrichment);
		progressButton = (ProgressButton) rootView
				.findViewById(R.id.progressBarOverview);
		progressLayout = (RelativeLayout) rootView.findViewById(R.id.progressBarLayout);
		cancelText = (TextView) rootView.findViewById(R.id.txtCancel);
		copyrightTitleText = (TextView) rootView.findViewById(R.id.txt_copyright_title);
		bookStatusText = (TextView) rootView.findViewById(R.id.txt_book_status);

		ImageView sampleBookTag = (ImageView) rootView.findViewById(R.id.sample_book_tag);

		activity.loadCover(coverImage);
		
		// The read and cancel views are optional in the layout, so listeners are attached only
		// when they are found.
		if (readButton != null)
			readButton.setOnClickListener(clickListener);

        if ( cancelText != null )
        	cancelText.setOnClickListener( clickListener );

        int updateRequiredType = book.getUpdateRequiredType();
        
        // At most one banner is applied, checked in this order. Any other status leaves the banner
        // at its layout default.
        if ( bookStatus.equals("revokedBook")) {

        	bookStatusText.setVisibility( View.VISIBLE );

        	String revokeMessage = book.getRevokeMessage();

        	// An empty revoke message leaves the banner's layout text in place. The message must
        	// be non-null.
        	if ( !revokeMessage.equals("")) bookStatusText.setText( revokeMessage );

        } else if ( bookStatus.equals("expired")) {

			bookStatusText.setVisibility( View.VISIBLE );
        	bookStatusText.setText(R.string.COMMON_EXPIRED_MSG);
			bookStatusText.setBackgroundColor(getResources().getColor(R.color.orange));

		} else if ( bookStatus.equals( "outdated" ) && updateRequiredType != -1 ) {
			
			// An outdated status shows its banner only when the update-required type is not -1.
			bookStatusText.setVisibility( View.VISIBLE );
        	bookStatusText.setText(R.string.COMMON_OUTDATED_VERSION_MSG);
			bookStatusText.setBackgroundColor(Color.rgb(187, 53, 106));
			
		}
        
        Boolean fromTrial = book.hasPortalSubscription();
        
        // The sample tag appears when the book reports a portal subscription.
        if ( sampleBookTag != null && fromTrial ) sampleBookTag.setVisibility( View.VISIBLE );

	}

	/**
	 * Null-checked because the host may call this before onCreateView has bound the views.
	 */
	public void setBookStatusVisibility( int visibility ) {
		
		if ( bookStatusText != null ) 
			bookStatusText.setVisibility( visibility );
		
	}

	private void populateBookInfo() {
		String description = book.getDescription();

		// A null, empty or whitespace-only description falls back to the stock text, and the shown
		// text is trimmed in every case.
		if (description == null || description.trim().isEmpty())
			description = getString(R.string.OVERVIEW_DESCRIPTION_TEXT);

		descriptionView.setText(description.trim());
		publisherText.setText(book.getPublisher());
		
		String copyrightInfo = book.getCopyright();
		
		if ( copyrightInfo != null && !copyrightInfo.equals("")) {

			setCopyrightVisibility(View.VISIBLE);
			copyrightText.setText(book.getCopyright());

		} else {

			setCopyrightVisibility(View.GONE);	

		}
		
		updatePagesInfo();
		isbnText.setText(book.getIsbn());
		authorText.setText(book.getAuthor());
	}

	private void setCopyrightVisibility(int visibility) {

		copyrightTitleText.setVisibility( visibility );
		copyrightText.setVisibility( visibility );
		
	}

	private void updatePagesInfo() {
		
        // The getTypeCode value is shown in the pages field. Zero or a negative value hides both
        // the value and its title.
        int _pages = book.getTypeCode();

        if ( _pages > 0 ) {
        	
			pagesText.setVisibility(View.VISIBLE);
			pagesTitleText.setVisibility(View.VISIBLE);
        	pagesText.setText(String.valueOf(_pages));
        	
        } else {
        	
        	pagesText.setVisibility(View.GONE);
			pagesTitleText.setVisibility(View.GONE);
        	
        }
        
	}

	/**
	 * Maps a download status code to the read button label and the progress bar. downloadStatus is
	 * unboxed by the switch, so it must not be null. Codes outside -1 to 4 change nothing.
	 */
	public void updateButtonState( Integer downloadStatus, int progress ) {
		
		switch (downloadStatus) {
		
		case -1:
		case 0:
		case 4:

			// setProgressValue first posts VISIBLE for the progress layout, then the next call
			// posts GONE. runOnUiThread keeps call order, so the layout ends hidden while the
			// progress value is still stored.
			setProgressValue( progress );
			setProgressLayoutVisibility( View.GONE );
			setReadButtonText( getResourceString(R.string.OVERVIEW_BTN_DOWNLOAD) );
			
			break;
			
		case 1:
	
			setProgressValue( progress );
			setProgressLayoutVisibility( View.GONE );
			setReadButtonText( getResourceString(R.string.OVERVIEW_BTN_READ_NOW) );

			break;
		
		case 2:
			
			// The bar is shown but its value is not changed here. Code 3 updates the value, and
			// setProgressValue shows the layout as well.
			setProgressLayoutVisibility( View.VISIBLE );
			setReadButtonText( getResourceString(R.string.OVERVIEW_BTN_DOWNLOADING) );

			break;

		case 3:

			setReadButtonText( getResourceString(R.string.OVERVIEW_BTN_DOWNLOADING) );
			setProgressValue( progress );

			break;

		default:
			break;

		}

	}

	/**
	 * Reads through the host activity's resources rather than the fragment's.
	 */
	private String getResourceString( int stringId ) {
	
		return activity.getResources().getString( stringId );
		
	}

	/**
	 * Always shows the progress layout before setting the value. A caller that wants the layout
	 * hidden must hide it afterwards, as updateButtonState does for codes -1, 0, 1 and 4.
	 */
	private void setProgressValue(Integer progress) {
	
		setProgressLayoutVisibility( View.VISIBLE );
		
		activity.runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
	
				if ( progressButton != null ) {
					
					progressButton.setProgress( progress );
					
				}
				
			}			
			
		});
		
	}

	private void setProgressLayoutVisibility(Integer visibility) {
	
		if ( progressLayout != null ) {
		
			// Visibility is read on the UI thread, and the change is applied only if the
			// requested value differs.
			
			activity.runOnUiThread( new Runnable(){
				
				@Override
				public void run() {
	
					if ( progressLayout.getVisibility() != visibility ) {
						
						progressLayout.setVisibility( visibility );
						
					}
					
				}
				
			});
			
		}
		
	}

	private void setReadButtonText(final String text) {
	
		// The current label is compared on the calling thread, and a runnable is posted only when
		// the text differs. Repeated updates with the same label therefore do nothing.
		if ( readButton != null && !readButton.getText().toString().equals(text) ) {
			
			activity.runOnUiThread( new Runnable (){
				
				@Override
				public void run() {
		
					readButton.setText( text );

				}
				
			});
			
		}
		
	}

	/**
	 * Shared by the read button and the cancel text; any other view id is ignored.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();

			switch (id) {

			case R.id.btn_read:
				
				activity.onReadClicked();
				break;
				
			case R.id.txtCancel:
				
                activity.onCancelClicked();
                break;
			}

		}
		
	};

}
