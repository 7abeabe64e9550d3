/*
 * Binds a flat list of AnnotationRecords to ListView rows and sends row taps to handler methods.
 * The constructor sets up the shared FeedPopulator, which getView then uses for the row body, the
 * avatar, the leading icon, the enabled state and audio playback. Rows are recycled through a
 * FeedPopulator.ViewHolder kept in the view tag, so every bind resets each visibility it touches.
 * Taps reach onClick, which picks a branch by view id and calls one of the public handler methods;
 * their bodies are empty here, so taps act only where a subclass overrides them.
 */
package com.tordenex.reader.feeds.adapter;

import android.app.Activity;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.AppState;
import com.tordenex.reader.annotation.model.AnnotationRecord;
import com.tordenex.reader.feeds.adapter.FeedPopulator.ViewHolder;

import java.util.ArrayList;

/**
 * The adapter provides a binding from {@link com.tordenex.reader.annotation.model.AnnotationRecord} to
 * views that are displayed within a {@link android.widget.ListView}.
 * (dynamically populated ListView)
 *
 */

public class FeedsTimeAdapter extends BaseAdapter implements OnClickListener {

	private final Activity activity;
	private ArrayList<AnnotationRecord> annotations;
	/**
	 * Shared FeedPopulator, used for row layout and for playback control in onClick, refresh and
	 * destroy.
	 */
	private FeedPopulator controller;
	private ArrayList<Group> bookshelfItems;
	private String bookId;

	public FeedsTimeAdapter(Activity activity,
			ArrayList<AnnotationRecord> annotations,
			ArrayList<Group> bookshelfinfo, String bId) {

		// create runs before getInstance, so the shared instance exists before it is read.
		FeedPopulator.create(activity, bookshelfinfo, bId);
		controller = FeedPopulator.getInstance();

		this.activity = activity;
		this.annotations = annotations;
		bookshelfItems = bookshelfinfo;
		this.bookId = bId;
	}

	/**
	 * Gets the {@link com.tordenex.reader.annotation.model.AnnotationRecord} associated with the specified position in the
	 * list.
	 */
	@Override
	public Object getItem(int position) {
		return getAnnotation(position);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		// No null check on the list: the ListView only asks for positions below getCount, which is
		// 0 when the list is null.
		final AnnotationRecord annotation = annotations.get(position);
		final String passAnnoId = annotation.getId();

		String typeString = annotation.getType();
		final String syncToken = annotation.getSyncToken();
		final String noteString = annotation.getNote();

		final String timeAgo = AppUtils.getTimeAgo(
				annotation.getLastModifiedTime(), activity);

		ViewHolder holder;
		// Views are looked up once per inflated row; recycled rows reuse the holder stored in the
		// tag.
		if (view == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.adapter_feeds_time, null);
			holder.container = (LinearLayout) view
					.findViewById(R.id.annotation_container);
			holder.footerLayout = (RelativeLayout) view
					.findViewById(R.id.common_elements_container);
			holder.typeIcon = (ImageView) view.findViewById(R.id.img_user);
			holder.dateLabel = (TextView) view.findViewById(R.id.user);
			holder.sourceLabel = (TextView) view
					.findViewById(R.id.txt_time_updated);
			holder.typeLabel = (TextView) view
					.findViewById(R.id.txt_groups_count);
			holder.pageLabel = (TextView) view.findViewById(R.id.txt_chapter);
			holder.noteLabel = (TextView) view.findViewById(R.id.txt_topic);
			holder.authorLabel = (TextView) view
					.findViewById(R.id.txt_time_updated);
			holder.avatarImage = (ImageView) view.findViewById(R.id.img_jumpto);
			holder.shareIcon = (ImageView) view
					.findViewById(R.id.img_edit_annotation);
			holder.actionLayout = (RelativeLayout) view
					.findViewById(R.id.highlight_container);
			holder.menuIcon = (ImageView) view
					.findViewById(R.id.img_delete_annotation);
			holder.deleteIcon = (ImageView) view
					.findViewById(R.id.img_share_annotation);
			holder.highlightColorView = (ImageView) view
					.findViewById(R.id.img_highlight_color);

			view.setTag(holder);
		}

		// Read back from the tag for both new and recycled rows, so the code below treats both
		// cases alike.
		holder = (ViewHolder) view.getTag();

		holder.setAnnotation(annotation);

		// Runs before any label is filled, because it lays out the item for this annotation's
		// type.
		controller.inflateItemLayout(holder, typeString, annotation);

		// One less than the length of getGroups(); for example, a length of 3 shows "2" plus the
		// group word, and a length of 1 gives 0, which leaves the label hidden.
		int memberCount = annotation.getGroups().length() - 1;

		Spanned csb = controller.buildFeedHtml(annotation.getSessionId(),
				typeString);

		applyAvatarLayout(holder);
		controller.applyAvatarLayout(holder, annotation);

		holder.dateLabel.setText(csb);

		controller.setLeadingIcon(holder, typeString);

		// An empty time-ago string is replaced by the FEEDS_0_SECONDS text, then " " and the
		// COMMON_AGO text are appended.
		String authorMeta = timeAgo;
		if (authorMeta.equals(""))
			authorMeta = activity.getResources().getString(
					R.string.FEEDS_0_SECONDS);

		authorMeta += " "
				+ activity.getResources().getString(R.string.COMMON_AGO);
		holder.authorLabel.setText(authorMeta);
		// Hidden first, then shown only when needed, so a recycled row never keeps the count from
		// an earlier annotation.
		holder.typeLabel.setVisibility(View.GONE);
		if (memberCount > 0) {
			holder.typeLabel.setVisibility(View.VISIBLE);
			holder.typeLabel.setText(memberCount
					+ " "
					+ activity.getResources().getString(R.string.COMMON_GROUP));
		}

		holder.pageLabel.setText(syncToken);
		holder.noteLabel.setVisibility(View.GONE);
		// The note line shows only when the note is non-null and non-empty.
		if (noteString != null && !noteString.equals("")) {
			holder.noteLabel.setVisibility(View.VISIBLE);
			holder.noteLabel.setText(noteString);
		}

		holder.avatarImage.setTag(annotation);
		holder.avatarImage.setOnClickListener(this);

		holder.shareIcon.setTag(annotation);
		holder.shareIcon.setOnClickListener(this);

		// downloadIcon, progressLayout, chapterTitle and weblinkUrl are not assigned in this
		// method; the null checks skip them unless they have been set on the holder elsewhere. The
		// download and progress tags are ids, which match the String casts in onClick.
		if (holder.downloadIcon != null) {
			holder.progressLayout.setTag(annotation.getId());
			holder.downloadIcon.setTag(annotation.getId());
			holder.progressLayout.setOnClickListener(this);
			holder.downloadIcon.setOnClickListener(this);
		}
		holder.deleteIcon.setVisibility(View.VISIBLE);
		if (holder.actionLayout != null && holder.shareIcon != null) {
			holder.actionLayout.setTag(passAnnoId);

			// Highlight rows show the colour-picker container instead of the share and delete
			// icons; every other type shows those icons and hides the container.
			if (typeString.equals("highlight")) {
				holder.actionLayout.setVisibility(View.VISIBLE);
				holder.shareIcon.setVisibility(View.GONE);
				holder.deleteIcon.setVisibility(View.GONE);
			} else {
				holder.deleteIcon.setVisibility(View.VISIBLE);
				holder.actionLayout.setVisibility(View.GONE);
				holder.shareIcon.setVisibility(View.VISIBLE);
			}

			holder.actionLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					pickHighlightColor(annotation, v);
				}
			});
		}
		if (holder.chapterTitle != null) {
			holder.chapterTitle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openDetails(annotation);
				}
			});
		}
		if (holder.weblinkUrl != null) {
			holder.weblinkUrl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openDetails(annotation);
				}
			});
		}

		// onClick's img_delete_annotation branch casts this tag back to AnnotationRecord, so it
		// must stay a record.
		holder.menuIcon.setTag(annotation);
		holder.menuIcon.setOnClickListener(this);

		// deleteIcon is the view with id img_share_annotation, so its taps go to the share branch
		// of onClick. It gets a listener and full opacity only when AppState.accessToken equals
		// "2", the canShareAnnotation flag is set and bookshelf items exist. With no bookshelf
		// items it is drawn at half opacity with no listener set here. If the token or flag check
		// fails, it and the group count are hidden.
		if (AppState.accessToken.equals("2")
				&& activity.getResources().getBoolean(
						R.bool.canShareAnnotation)) {
			if (bookshelfItems != null && bookshelfItems.size() > 0) {
				holder.deleteIcon.setAlpha((float) 1.0);
				holder.deleteIcon.setTag(annotation);
				holder.deleteIcon.setOnClickListener(this);
			} else {
				holder.deleteIcon.setAlpha((float) 0.5);
			}
		} else {
			holder.deleteIcon.setVisibility(View.GONE);
			holder.typeLabel.setVisibility(View.GONE);
		}

		// Both outcomes set the state explicitly, so a recycled row does not keep an earlier row's
		// disabled icons.
		boolean isValidRecord = controller.isUnlisted(annotation);
		if (isValidRecord) {
			controller.disableView(holder.menuIcon);
			controller.disableView(holder.shareIcon);
		} else {
			controller.enableView(holder.menuIcon);
			controller.enableView(holder.shareIcon);
		}
		return view;
	}

	private void applyAvatarLayout(ViewHolder holder) {
		// The showAnnotationAvatar resource flag decides whether the type icon shows or the footer
		// is moved to take its place.
		if (activity.getResources().getBoolean(R.bool.showAnnotationAvatar)) {
			if (holder.typeIcon != null) {
				holder.typeIcon.setVisibility(View.VISIBLE);
			}
		} else {
			// RelativeLayout params: the left and right margins both come from the right-margin
			// dimension, the top margin from the top dimension, and the bottom margin is 0.
			LayoutParams commonLayout = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			commonLayout
					.setMargins(
							(int) activity
									.getResources()
									.getDimension(
											R.dimen.common_elements_container_right_margin),
							(int) activity
									.getResources()
									.getDimension(
											R.dimen.common_elements_container_top_margin),
							(int) activity
									.getResources()
									.getDimension(
											R.dimen.common_elements_container_right_margin),
							0);

			if (holder.typeIcon != null) {
				holder.typeIcon.setVisibility(View.GONE);
			}
			if (holder.footerLayout != null) {
				holder.footerLayout.setLayoutParams(commonLayout);
			}
		}
	}

	/**
	 * Picks a branch by view id. The delete, share and jump-to branches call onPlaybackChanged
	 * with false and the edit branch with true; jump-to calls it after jumpToAnnotation, the other
	 * branches before their handler.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.img_delete_annotation: {
			AnnotationRecord annotation = (AnnotationRecord) view.getTag();
			controller.onPlaybackChanged(annotation, false);
			deleteAnnotation(annotation.getId());
			break;
		}
		case R.id.img_edit_annotation: {
			AnnotationRecord annotation = (AnnotationRecord) view.getTag();
			controller.onPlaybackChanged(annotation, true);
			editAnnotation(annotation);
			break;
		}
		case R.id.img_jumpto: {
			AnnotationRecord annotation = (AnnotationRecord) view.getTag();
			jumpToAnnotation(annotation);
			controller.onPlaybackChanged(annotation, false);
			break;
		}
		case R.id.img_share_annotation: {
			AnnotationRecord annotation = (AnnotationRecord) view.getTag();
			controller.onPlaybackChanged(annotation, false);
			shareAnnotation(annotation, view);
			break;
		}
		case R.id.progressBarLayout: {
			String id = (String) view.getTag();
			showProgress(id);
			break;
		}
		case R.id.img_voice_download: {
			String id = (String) view.getTag();
			downloadVoice(id);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Gets the Annotation associated with the specified position.
	 */
	public AnnotationRecord getAnnotation(int position) {
		return annotations.get(position);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, which keeps getView and getAnnotation from being called.
		return annotations == null ? 0 : annotations.size();
	}

	/**
	 * Get the row id associated with the specified position in the list.
	 */
	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change whenever the list changes.
		return position;
	}

	/**
	 * Update data with new data.
	 * 
	 * @param _feeds
	 */
	public void setAnnotations(ArrayList<AnnotationRecord> _feeds) {
		// Only the reference is replaced; the ListView shows the new data after
		// notifyDataSetChanged is called on this adapter.
		this.annotations = _feeds;
	}

	public void setBookshelfItems(ArrayList<Group> bookshelfItems) {
		this.bookshelfItems = bookshelfItems;
	}

	/**
	 * Destroy
	 */
	public void destroy() {
		Log.d("reader", "Time onDestroy");
		// Releases the shared player when the owner of this adapter is torn down.
		controller.releasePlayer();
	}

	/**
	 * Pauses the current playback.
	 */
	public void refresh() {
		// Unlike its name suggests, this only pauses current playback through the controller.
		controller.pausePlaybackNow();
	}

	/**
	 * Show Progress
	 * 
	 * @param id
	 */
	public void showProgress(String id) {
		// Do nothing
	}

	/**
	 * Jump to Annotation
	 * 
	 * @param annotation
	 */
	public void jumpToAnnotation(AnnotationRecord annotation) {
		// Do nothing
	}

	/**
	 * On Pick Highlight Color
	 * 
	 * @param annotation
	 * @param view
	 */
	public void pickHighlightColor(AnnotationRecord annotation, View view) {
		// Do nothing
	}

	/**
	 * Download Voice Annotation
	 * 
	 * @param id
	 */
	public void downloadVoice(String id) {
		// Do nothing
	}

	/**
	 * Edit Annotation
	 * 
	 * @param annotation
	 */
	public void editAnnotation(AnnotationRecord annotation) {
		// Do nothing
	}

	/**
	 * Delete Annotation
	 * 
	 * @param id
	 */
	public void deleteAnnotation(String id) {
		// Do nothing
	}

	/**
	 * Share Annotation
	 * 
	 * @param annotation
	 * @param view
	 */
	public void shareAnnotation(AnnotationRecord annotation, View view) {
		// Do nothing
	}

	/**
	 * Open Details
	 * 
	 * @param annotation
	 */
	public void openDetails(AnnotationRecord annotation) {
		// Do nothing
	}

}
