/*
 * Binds a list of Book objects to an AdapterView, one recycled ItemView row per book, and keeps
 * each row in step with its Book by observing it. Each row reacts to "coverImageDownloaded",
 * "downloadStatusChanged" and "READ_STATUS_CHANGED" events by reloading the cover, updating the
 * download controls and refreshing its badges. A book whose id is "0" is drawn as a grey dotted
 * "borrow" tile instead of book details. The source string picks which subscription type drives
 * expiry text and badges. Clicks and status changes go to empty hook methods that a subclass
 * overrides, and the context must be an Activity because rows post their view changes through
 * runOnUiThread.
 */
package com.tordenex.adapter;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.taldatra.util.AppUtils;
import com.taldatra.util.DebugLog;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Subscription;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.tracking.Analytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class BookshelfAdapter extends BaseAdapter {
	private AppUtils utils;
	private Context context;
	private int layoutRes;
	private ArrayList<Book> items;
	/**
	 * Subscription type used for expiry and badge lookups; it is also compared with "portal",
	 * "library", "organization" and "eReader 1.0" to switch row behaviour.
	 */
	private String source = "";
	/**
	 * Key for the keyed tag on each inflated row that holds its ItemView, so a recycled row can
	 * find its holder again.
	 */
	private int tagKey = -1;
	/**
	 * The context is later cast to Activity by every row, so passing any other Context fails when
	 * a row first updates. items may be null, in which case getCount reports 0.
	 */
	public BookshelfAdapter(Context context, int itemlayout, ArrayList<Book> items,String source) {
		this.layoutRes = itemlayout;
		this.context = context;
		this.items = items;
		this.utils = AppUtils.getInstance();
		this.source = source;
	}

	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		}

		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Replaces the backing list without calling notifyDataSetChanged, so the caller must trigger
	 * the refresh.
	 */
	public void setItems(ArrayList<Book> items) {
		this.items = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vw = convertView;
		Book book = items.get(position);
		String bookId = book.getId();

		ItemView itemView = null;
		if (vw == null) {
			// The anonymous subclass sends row-level status changes on to the adapter's own
			// onStatusChanged hook.
			itemView = new ItemView(context) {
				@Override
				public void onStatusChanged(Integer status) {
					BookshelfAdapter.this.onStatusChanged(status);
				}
			};
			LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is inflated into itemView as its root, so the returned view is itemView
			// itself, and findViews can only run after this inflation.
			vw = inf.inflate(layoutRes, itemView);
			itemView.findViews();
			vw.setTag(tagKey, itemView);
		} else {
			// On a recycled row, unbind must run first so the old book stops notifying this row;
			// clearBorrowState then looks at the old book, not the new one, to decide whether
			// placeholder styling needs undoing.
			itemView = (ItemView) vw.getTag(tagKey);
			itemView.unbind();
			itemView.clearBorrowState();
			itemView.progressLayout.setVisibility(View.GONE);
			itemView.coverImage.setImageResource(R.drawable.loader_img);
			itemView.loaderProgressBar.setVisibility(View.GONE);
		}

		// Binding happens on both paths, after any reset, so every row reflects the book now at
		// this position.
		itemView.bind(book);

		// Placeholder books have no download state, so only real books get their progress and
		// buttons set from the current status.
		if (!bookId.equals("0")) {
			itemView.onDownloadStatusChanged(book.getDownloadStatus());
		}
		
		itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onItemClick(arg0);
			}
		});
		
		return vw;
	}
	
	public void onStatusChanged(Integer status) {
	}

	public void onItemClick(View view) {
		
	}
	
	public void onIdSelected(String id) {
	}

	public void onButtonClick(View view) {
	}
	
	/**
	 * One listener shared by the more, cancel, download and borrow controls; each control's tag,
	 * such as "downloadBtn_<id>" or the book id, tells onButtonClick which book and action was
	 * clicked.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {
			onButtonClick(view);
		}
	};

	/**
	 * Row holder view that owns the child views of one item and observes the Book currently bound
	 * to it.
	 */
	class ItemView extends RelativeLayout implements Observer {
		private RelativeLayout progressLayout;
		private ProgressBar listProgressBar;
		private ProgressBar loaderProgressBar;
		private ImageView downloadButton;
		private ImageButton cancelButton;
		private View backgroundView;
		private ImageView moreButton;
		private ImageView tagImage;
		private ImageView subscriptionTag;
		private ImageView sampleTag;
		private TextView nameText;
		private TextView authorText;
		private TextView expiryDateText;
		private RelativeLayout pendingInvitesLayout;
		private TextView pendingInvitesListText;
		private TextView pendingInvitesGridText;
		private TextView gridBookIdText;
		private ImageView coverImage;
		private RelativeLayout listLayout;
		private RelativeLayout gridLayout;
		private TextView borrowBooksText;
		private FrameLayout coverLayout = null;
		private RelativeLayout morePopupLayout = null;
		/**
		 * Snapshot of the original backgrounds of coverLayout, morePopupLayout, listLayout and
		 * gridLayout, in that order; clearBorrowState restores them by the same index.
		 */
		private Drawable.ConstantState[] defaultBackgrounds;
		
		public ItemView(Context context) {
			super(context);

			listLayout = null;
			gridLayout = null;
		}

		private Book book;
		


		public void onStatusChanged(Integer status) {
		}
		
		/**
		 * Tags the row with the book id, and the more, cancel and download buttons with prefixed
		 * ids, so shared click handlers can tell rows apart.
		 */
		public void bind(Book book) {
			this.book = book;

			final String id = book.getId();
			this.setTag(id);

			if( moreButton!=null ){
				moreButton.setTag("moreBtn_" + id);
			}
			cancelButton.setTag("cancelBtn_" + id);
			downloadButton.setTag("downloadBtn_" + id);
			
			// A real book gets an observer, its details, hidden progress, its cover and badges; id
			// "0" switches the row into the borrow placeholder.
			if (!id.equals("0")) {
				if( this.book!=null ){
					this.book.deleteObserver(this);
				}
				this.book.addObserver(this);

				bindDetails(this.book);

				setDownloadState(View.GONE, 0);
				loadCover();
				refreshBadges();
			} else {
				showBorrowState();
			}
		}
		
		/**
		 * Looks up every child view once per inflated row; the bringToFront calls keep the
		 * progress layout, download button and badge images drawn above the cover image.
		 */
		private void findViews() {
			coverImage = (ImageView) findViewById(R.id.item_image);
			coverImage.setImageResource(R.drawable.loader_img);
			coverImage.setBackgroundColor((context.getResources().getColor(R.color.transparent)));
			coverImage.setAlpha(0.2f);
			nameText = (TextView) findViewById(R.id.txtbookname);
			authorText = (TextView) findViewById(R.id.txtbookauthor);
			expiryDateText = (TextView) findViewById(R.id.txtExpiryDate);
			pendingInvitesLayout = (RelativeLayout) findViewById(R.id.pendingInvitesLayout);
			pendingInvitesListText = (TextView) findViewById(R.id.txtPendingInvitesInListView);
			pendingInvitesGridText = (TextView) findViewById(R.id.txtPendingInvitesInGridView);
			moreButton = (ImageView) findViewById(R.id.img_popupwindow);

			gridBookIdText = (TextView) findViewById(R.id.txt_grid_bookid);
			listProgressBar = (ProgressBar) findViewById(R.id.progressBarListView);
			listProgressBar.bringToFront();
			loaderProgressBar = (ProgressBar) findViewById(R.id.progressBarLoader);
			progressLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);
			progressLayout.bringToFront();
			downloadButton = (ImageView) findViewById(R.id.imgStartDownload);
			downloadButton.bringToFront();
			backgroundView = (View) findViewById(R.id.viewBackground);
			cancelButton = (ImageButton) findViewById(R.id.imgBtnCancel);
			tagImage = (ImageView) findViewById(R.id.img_tag);
			tagImage.bringToFront();
			sampleTag = (ImageView) findViewById(R.id.sample_book_tag);
			subscriptionTag = (ImageView) findViewById(R.id.subscription_tag);
			subscriptionTag.bringToFront();
			borrowBooksText = (TextView) findViewById(R.id.txtBorrowBooks);

			coverLayout = (FrameLayout) findViewById(R.id.item_image_layout);
			morePopupLayout = (RelativeLayout) findViewById(R.id.layout_more_popup);
			listLayout = (RelativeLayout)findViewById(R.id.rl_list_adapter);
			gridLayout = (RelativeLayout)findViewById(R.id.grid_layout);
			// Backgrounds are captured here, before showBorrowState can recolour these containers,
			// so a later clearBorrowState can put the originals back.
			defaultBackgrounds = new Drawable.ConstantState[] { backgroundState(coverLayout),
					backgroundState(morePopupLayout), backgroundState(listLayout), backgroundState(gridLayout) };
			context.getResources();

			sampleTag.setVisibility(View.GONE);
			progressLayout.bringToFront();
			applyRtlLayout();
		}
		
		// Mirrors the item layouts for RTL languages on API 19 and below
		@TargetApi(17)
		private void applyRtlLayout(){
			// Only on SDK 19 and below with an RTL layout, each container is set to RTL direction
			// and mirrored by a 180 degree Y rotation.
			if(android.os.Build.VERSION.SDK_INT <= 19) {
				if(utils.isRtlLayout(context)){
					if(listLayout != null){
						listLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
						listLayout.setRotationY(180.0f);
						
					}
					
					if(gridLayout != null){
						gridLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
						gridLayout.setRotationY(180.0f);
						
					}
					DebugLog.debug("layoutSupportRTLinLowerVersion in adapter",""+android.os.Build.VERSION.SDK_INT);
				}
			}
		}
		
		/**
		 * Hides every book detail, progress and badge view and shows only the borrow text, which
		 * uses the shared click listener and carries the book id as its tag.
		 */
		private void showBorrowState() {
			((Activity) context).runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if( coverImage!=null ){
						coverImage.setVisibility(View.GONE);
					}
					
					if( pendingInvitesLayout!=null ){
						pendingInvitesLayout.setVisibility(View.GONE);
					}
					
					if( authorText!=null ){
						authorText.setVisibility(View.GONE);
					}
					
					if( expiryDateText!=null ){
						expiryDateText.setVisibility(View.INVISIBLE);
					}
					
					if( moreButton!=null ){
						moreButton.setVisibility(View.INVISIBLE);
					}
					
					if( listProgressBar!=null ){
						listProgressBar.setVisibility(View.GONE);
					}
					
					if( loaderProgressBar!=null ){
						loaderProgressBar.setVisibility(View.GONE);
					}
					
					if( subscriptionTag!=null ){
						subscriptionTag.setVisibility(View.GONE);
					}
					
					if( progressLayout!=null){
						progressLayout.setVisibility(View.GONE);
					}
					
					if( cancelButton!=null ){
						cancelButton.setVisibility(View.GONE);
					}
					
					if( tagImage!=null ){
						tagImage.setVisibility(View.GONE);
					}
					
					if( nameText!=null ){
						nameText.setVisibility(View.GONE);
					}
					
					borrowBooksText.setVisibility(View.VISIBLE);
					borrowBooksText.setOnClickListener(clickListener);
					borrowBooksText.setTag(book.getId());
					borrowBooksText.setTextColor(Color.rgb(126, 126, 127));
					// Containers get a light grey fill, and the list and grid layouts then get the
					// dotted border resource, which replaces that fill on those two views.
					if( coverLayout!=null && morePopupLayout!=null ){
						coverLayout.setBackgroundColor(Color.rgb(234, 234, 234));
						morePopupLayout.setBackgroundColor(Color.rgb(234, 234, 234));
						gridLayout.setBackgroundColor(Color.rgb(234, 234, 234));
					}
					RelativeLayout more = morePopupLayout;
					
					if(listLayout != null){
						listLayout.setBackgroundColor(Color.rgb(234, 234, 234));
						listLayout.setBackgroundResource(R.drawable.dotted_border);
					}
					
					if( gridLayout != null ){
						gridLayout.setBackgroundResource(R.drawable.dotted_border);
					}
				}
				
			});
		}
		
		/**
		 * Returns the background's ConstantState so a fresh Drawable can be built at each restore;
		 * null when the view or its background is absent.
		 */
		private Drawable.ConstantState backgroundState(View view) {
			return (view == null || view.getBackground() == null) ? null : view.getBackground().getConstantState();
		}

		/**
		 * Does nothing unless the row was last showing a placeholder book; it restores the detail
		 * views' visibility and the saved backgrounds, setting a null background where none was
		 * saved.
		 */
		private void clearBorrowState() {
			if( book==null || !book.getId().equals("0") ){
				return;
			}
			coverImage.setVisibility(View.VISIBLE);
			if( nameText!=null ){
				nameText.setVisibility(View.VISIBLE);
			}
			if( authorText!=null ){
				authorText.setVisibility(View.VISIBLE);
			}
			if( subscriptionTag!=null ){
				subscriptionTag.setVisibility(View.VISIBLE);
			}
			if( tagImage!=null ){
				tagImage.setVisibility(View.VISIBLE);
			}
			if( borrowBooksText!=null ){
				borrowBooksText.setVisibility(View.GONE);
			}
			View[] views = { coverLayout, morePopupLayout, listLayout, gridLayout };
			for (int i=0;i<views.length;i++) {
				if( views[i]!=null ){
					Drawable.ConstantState state = defaultBackgrounds[i];
					views[i].setBackgroundDrawable(state==null ? null : state.newDrawable());
				}
			}
		}

		/**
		 * Clears the tag image on the UI thread and then recomputes the status badge and sample
		 * tag.
		 */
		private void refreshBadges() {
			Integer book_state = book.getDownloadStatus();
			context.getResources();

			if( book_state!=0 && book_state!=4 ){
				book_state.intValue();
			}

			((Activity) context).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					tagImage.setImageDrawable(null);
				}
			});

			showBadge();
		}

		/**
		 * Maps the book status to a badge: revoked and expired hide the download button, outdated
		 * shows it, and any other status leaves it as it was and clears the badge.
		 */
		private void showBadge() {
			String bookStatus = getBookStatus();
			Resources resources = context.getResources();
			
			Drawable drawable = null;
			if( bookStatus.equals("revokedBook")){
				drawable = resources.getDrawable(R.drawable.revoked_badge);
				downloadButton.setVisibility(View.GONE);
			} else if( bookStatus.equals("expired")){
				drawable = resources.getDrawable(R.drawable.expired_badge);
				downloadButton.setVisibility(View.GONE);
			} else if( bookStatus.equals("outdated") ){
				drawable = resources.getDrawable(R.drawable.outdated_badge);
				downloadButton.setVisibility(View.VISIBLE);
			}
			final Drawable badge = drawable;
			
			((Activity) context).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					subscriptionTag.setImageDrawable(badge);
					// A badge dims the cover to 0.2 alpha and shows the background overlay; no
					// badge leaves the overlay as it was.
					if( badge!=null ){
						backgroundView.setVisibility(View.VISIBLE);
						coverImage.setAlpha(0.2f);
					}
				}
			});

			// The sample tag appears only when the adapter source is "portal" and the book has a
			// portal subscription.
			if( source.equals("portal") && book.hasPortalSubscription() ){
				sampleTag.setVisibility(View.VISIBLE);

				final Drawable sampleBadge = resources.getDrawable(R.drawable.badge_sample);
				((Activity) context).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						sampleTag.setImageDrawable(sampleBadge);
					}
				});
			} else {
				sampleTag.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Returns the expiry of the first subscription whose type equals source, or "" when the
		 * list is null or has no match.
		 */
		private String getExpiryDate() {
			ArrayList<Subscription> subscriptions = book.getSubscriptions();
			if( subscriptions==null ){
				return "";
			}
			for (int i=0;i<subscriptions.size();i++) {
				Subscription current = subscriptions.get(i);
				if( current.getType().equals(source)) {
					return current.getExpiry();
				}
			}
			
			return "";
		}
		
		/**
		 * Checks in a fixed order: book status 3 gives "revokedBook", an expired subscription of
		 * this source gives "expired", update type 1 or 2 gives "outdated". A null subscription
		 * list returns "" before the outdated check is reached.
		 */
		private String getBookStatus() {
			if( book.getBookStatus() == 3 ){
				return "revokedBook";
			}
			
			ArrayList<Subscription> subscriptions = book.getSubscriptions();
			if( subscriptions==null ){
				return "";
			}
			
			for (int i=0;i<subscriptions.size();i++) {
				Subscription current = subscriptions.get(i);
				if( current.getType().equals(source) && current.getStatus().equals("expired")) {
					return "expired";
				}
			}

			int flag = book.getUpdateRequiredType();
			if (flag == 1 ||
					flag == 2) {
				return "outdated";
			}

			return "";
		}
		
		private void bindDetails(final Book book) {
			final String id = book.getId();
			final String title = book.getTitle();
			final String author = book.getAuthor();
			int pending_cnt = book.getPendingInvites();
			int yr=0;
			// The subscription's start year is read with Date.getYear, which counts from 1900;
			// without a subscription for this source the value stays 0.
			Subscription subs = book.findSubscription(source);
			
			if(subs != null){
				String strDate=subs.getStartDate();
				Date dt=AppUtils.getInstance().parseDate(strDate);
				yr=dt.getYear();
			}
			final int x=yr;
			
			((Activity) context).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if( moreButton!=null ){
						moreButton.setVisibility(View.VISIBLE);
					}
					if (nameText != null) {
						nameText.setText(title);
					}

					if( pendingInvitesLayout!=null ){
						pendingInvitesLayout.setVisibility(View.GONE);
					}

					if (authorText != null) {
						authorText.setText(author);
					}


					if (expiryDateText != null && !(source.equals("library"))) {
						String date = getExpiryDate();
						if (!date.equals("")) {
							Date expiryDate = AppUtils.getInstance().parseDate(date);
							String mExpString=formatExpiry(expiryDate);
							int yr1=expiryDate.getYear();
							// For organization and eReader 1.0 sources, an expiry more than 50
							// years after the start is hidden; for example year values 100 and 160
							// differ by 60, so the text is gone.
							if( yr1 - x > 50 && (source.equals("organization") || source.equals("eReader 1.0")) ){
								expiryDateText.setVisibility(View.GONE);

					        }else{
					        	// Any formatted expiry containing "2599" is hidden as well.
					        	if(!mExpString.contains("2599")){
						        	expiryDateText.setVisibility(View.VISIBLE);
									expiryDateText.setText(mExpString);
						        }else{
						        	expiryDateText.setVisibility(View.GONE);
						        }
					        }

						}
					}

					// eReader 1.0 rows never show the more button or the tag image, even though
					// they were shown just above.
					if (source.equals("eReader 1.0")){ // hide more button and tag for eReader 1.0 subscriptions
						if( moreButton!=null ){
							moreButton.setVisibility(View.INVISIBLE);
						}
						tagImage.setVisibility(View.GONE);
	    	         }

					if (gridBookIdText != null) {

						gridBookIdText.setText(title);
					}
				}
			});

				
				// Listeners and the cover tag are set right away on the calling thread, while the
				// text changes above wait for the posted runnable.
				if( moreButton!=null ){
					moreButton.setOnClickListener(clickListener);
				}
		        cancelButton.setOnClickListener(clickListener);
		    	downloadButton.setOnClickListener(clickListener);

				coverImage.setTag(id);
			
		}
		
		/**
		 * Picks the "expires on" or "expired on" string by comparing with the current time and
		 * appends the date as "dd MMM yyyy", using English month names under an RTL layout and the
		 * default locale otherwise.
		 */
		private String formatExpiry(Date date) {
			Resources resources = getResources();
			String expStr;

			Boolean isNotExp = !date.before(new Date());
			if(isNotExp){
				expStr=resources.getString(R.string.BOOKSHELF_EXPIRES_ON);
			}else{
				expStr=resources.getString(R.string.BOOKSHELF_EXPIRED_ON);
			}
		
			String width = "";
			
			if( date != null) {
				Locale localeToUse ; 
				if (utils.isRtlLayout(context) ) {
					localeToUse = Locale.ENGLISH;
				}else{
					localeToUse = Locale.getDefault();
				}
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", localeToUse);
				width = sdf.format(date);
				width = expStr + " " + width;
			}
			
			return width;
		}
		

		/**
		 * Sets the progress layout visibility and then the button state together on the UI thread,
		 * so they change as one step.
		 */
		private void setDownloadState(final Integer visibility, final Integer state) {
			
			Integer old_state = progressLayout.getVisibility();

			((Activity) context).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					progressLayout.setVisibility(visibility);
					updateDownloadButtons(state);
				}
			});
	    }

		/**
		 * State 3 shows the list progress bar and cancel button, state 2 shows only the loader
		 * spinner, and -1, 0, 1 and 4 hide all three; any other value leaves them untouched.
		 */
		private void updateDownloadButtons(int state) {
			switch(state) {
			case -1:
			case 0:
			case 1:
			case 4:
				listProgressBar.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				loaderProgressBar.setVisibility(View.GONE);				
				break;
			case 2:
				listProgressBar.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				loaderProgressBar.setVisibility(View.VISIBLE);				
				break;
			case 3:
				listProgressBar.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				loaderProgressBar.setVisibility(View.GONE);				
				break;			
			}
		}
		
		@Override
		public void update(Observable observable, Object data) {
			// The event payload is cast to DataEvent, and for download status changes its data to
			// Integer.
			DataEvent mydata = (DataEvent)data;
			
			final String type = mydata.type;

			if (type.equals("coverImageDownloaded")) {
				loadCover();
			} else if (type.equals("downloadStatusChanged")) {
				final Integer statVal = (Integer)mydata.data;
				((Activity) context).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						onDownloadStatusChanged(statVal);
					}
				});
				// The status hook runs at once on the notifying thread, while the view update is
				// posted to the UI thread.
				onStatusChanged(statVal);
			} else if (type.equals("READ_STATUS_CHANGED")) {
				refreshBadges();
			}
		}
		
		/**
		 * Shows the progress layout in state 3 and then animates the bar's progress to the given
		 * value over 1000 ms, slowing towards the end.
		 */
		private void animateProgress(final Integer progress) {
			setDownloadState(View.VISIBLE,3);
	    	((Activity) context).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					ObjectAnimator animation = ObjectAnimator.ofInt(listProgressBar, "progress", progress);
					animation.setDuration(1000);
        			animation.setInterpolator(new DecelerateInterpolator());
        			animation.start();
	    		}
	    	});
		}
		
		/**
		 * Status 1 records a "Book Download Success" analytics event and hides the download
		 * button; -1, 0 and 4 show it. In those cases the GONE setDownloadState is issued after
		 * animateProgress, so in call order it replaces the visible progress layout that
		 * animateProgress set.
		 */
		private void onDownloadStatusChanged(Integer status) {
			switch(status) {
			case -1:
			case 0:
			case 4:
				downloadButton.setVisibility(View.VISIBLE);
				animateProgress(book.getBookDetailStatus());
				setDownloadState(View.GONE,0);
				updateOverlay();
				refreshBadges();
				break;
			case 3:
				downloadButton.setVisibility(View.GONE);
				animateProgress(book.getBookDetailStatus());
				updateOverlay();
				break;
			case 2:
				animateProgress(book.getBookDetailStatus());
	    		setDownloadState(View.VISIBLE, 2);
	    		updateOverlay();
	    		refreshBadges();
				downloadButton.setVisibility(View.GONE);
				break;
			case 1:
				downloadButton.setVisibility(View.GONE);
				OpenPageApplication pageApplication = (OpenPageApplication) ((Activity) context).getApplication();
				Analytics.trackEventDetailed(pageApplication, "Bookshelf", "Book Download Success", book.getId());
	    		animateProgress(book.getBookDetailStatus());
	    		setDownloadState(View.GONE,1);
	    		updateOverlay();
				refreshBadges();
				break;
			}
		}
		
		/**
		 * Full opacity and no overlay only when download status is 1 and getBookStatus finds no
		 * revoked, expired or outdated status; every other case dims the cover to 0.2.
		 */
		private void updateOverlay() {
			if( book.getDownloadStatus()==1 ){
				String bookStatus = getBookStatus();
				
				if (bookStatus.equals("revokedBook") || 
						bookStatus.equals("expired") || 
						bookStatus.equals("outdated") ){
					backgroundView.setVisibility(View.VISIBLE);
					coverImage.setAlpha(0.2f);
				} else {
					backgroundView.setVisibility(View.GONE);
					coverImage.setAlpha(1.0f);
				}
			 } else {
				 backgroundView.setVisibility(View.VISIBLE);
				 coverImage.setAlpha(0.2f);
			 }
		}

		public void loadCover() {
			String url = getCoverUrl();
			if( url.indexOf("http://")==-1 && url.indexOf("https://")==-1 ){
				int width = context.getResources().getDimensionPixelSize( R.dimen.library_grid_width );
				int height = context.getResources().getDimensionPixelSize( R.dimen.library_grid_height );
				final Bitmap bitmap = utils.loadScaledBitmap(url, context, R.drawable.no_cover, width, height);
				((Activity) context).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						coverImage.setImageBitmap(bitmap);
					}
				});
			} else {
				onIdSelected(book.getId());
			}
		}
		
		private String getCoverUrl() {
			String url = book.getCover();

			return url;
		}			

		/**
		 * Detaches this row from its book so a recycled row no longer reacts to the old book's
		 * events.
		 */
		public void unbind() {
			if( book!=null ){
				book.deleteObserver(this);
			}
		}
	}
};
