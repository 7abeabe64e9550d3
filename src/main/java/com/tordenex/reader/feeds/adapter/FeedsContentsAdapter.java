package com.tordenex.reader.feeds.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.AppState;
import com.tordenex.reader.annotation.model.AnnotationRecord;
import com.tordenex.reader.feeds.adapter.FeedPopulator.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *  This adapter provides a binding from {@link com.tordenex.reader.annotation.model.AnnotationRecord} annotations to
 * views that can be displayed within a {@link android.widget.ExpandableListView}(dynamically populated Contents View).
 *
 */

public class FeedsContentsAdapter extends BaseExpandableListAdapter implements OnClickListener {

	/**
	 * The controller is the FeedPopulator instance read at construction. The constructor creates
	 * one only when none exists, so an existing instance keeps the bookshelf info and book id it
	 * was created with.
	 */
	private FeedPopulator controller = FeedPopulator.getInstance();
	private ArrayList<Group> bookshelfItems;
	private Activity activity;
	private String bookId;
	private ArrayList<HashMap<String, Object>> groups;
	/**
	 * @param activity:Activity
	 * @param groups
	 **/

	public FeedsContentsAdapter(Activity activity,
								ArrayList<HashMap<String, Object>> groups,
								ArrayList<Group> bookshelfinfo, String bId) {
		// FeedPopulator.create runs only when no instance exists yet. Otherwise bookshelfinfo and
		// bId reach this adapter's fields but not the controller.
		if (controller == null) {
			FeedPopulator.create(activity, bookshelfinfo, bId);
			controller = FeedPopulator.getInstance();
		}
		this.activity = activity;
		this.groups = groups;
		this.bookshelfItems = bookshelfinfo;
		this.bookId = bId;
	}

	/**
	 * Gets the AnnotationRecord at the position specified.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		// Each group map must hold its children list under "feedsItem". getChildrenCount reads the
		// same key, so both must change together. A missing key yields null, which throws here.
		String key = "feedsItem";
		@SuppressWarnings("unchecked")
		// Do not perform and type check here as we are pretty sure that it is
		// ArrayList containing Object
		ArrayList<AnnotationRecord> annotations = (ArrayList<AnnotationRecord>) groups
				.get(groupPosition).get(key);
		return annotations.get(childPosition);
	}

	/**
	 * Gets the AnnotationRecord type.
	 *
	 * @param annotation
	 * @return
     */
	private int getAnnotationType(AnnotationRecord annotation) {
		// unknown types share the note view type
		int viewType = 0;
		
		// The result is a view-type index from 0 to 5 and must stay below getChildTypeCount.
		// "note" and any unrecognised type both map to 0. A null type throws at equals.
		String typeString = annotation.getType();
		if (typeString.equals("file"))
			viewType = 5;
		if (typeString.equals("note"))
			viewType = 0;
		if (typeString.equals("highlight"))
			viewType = 1;
		if (typeString.equals("hyperlink"))
			viewType = 3;
		if (typeString.equals("weblink"))
			viewType = 2;
		if (typeString.equals("voice"))
			viewType = 4;
		return viewType;
	}

	/**
	 * Returns the type of the view that will be created by getView() at position
	 *
	 * @param groupPosition
	 * @param childPosition
	 * @return
	 */
	public int getChildType(int groupPosition, int childPosition) {
		// The list recycles a view only into a child of the same type, so a row built for one
		// annotation type is rebound only to that type.
		AnnotationRecord annotation = (AnnotationRecord)getChild(groupPosition, childPosition);
		return getAnnotationType(annotation);
	}

	/**
	 * Get the row id for an AnnotationRecord
	 *
	 * @param groupPosition
	 * @param childPosition
     * @return
     */
	public long getChildId(int groupPosition, int childPosition) {
		return groupPosition * childPosition;
	}

	/**
	 * Return the view for an annotation record
	 *
	 * @param groupPosition
	 * @param childPosition
	 * @param isLastChild
	 * @param view
	 * @param viewGroup
	 * @return
     */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup viewGroup) {
		// TODO Putting long code in Adapter getView()
		// is an anti-pattern because it can make ListView scrolling slow or
		// janky.
		final AnnotationRecord annotation = (AnnotationRecord) getChild(
				groupPosition, childPosition);

		String passAnnID = annotation.getId();
		String typeString = annotation.getType();

		// The layout is inflated with a null parent. The holder caches every findViewById result
		// so later binds skip the lookups.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.adapter_feeds_contents_child, null);

			ViewHolder holder = new ViewHolder();
			holder.container = (LinearLayout) view
					.findViewById(R.id.annotation_container);
			holder.dateLabel = (TextView) view.findViewById(R.id.user);
			holder.typeIcon = (ImageView) view.findViewById(R.id.img_user);
			holder.headerLayout = (RelativeLayout) view
					.findViewById(R.id.common_elements_container_parent);
			// The leading icon is set only on inflation, using the first annotation bound to this
			// view. Rebinds rely on the view type to keep it matching.
			if (controller != null) {
				controller.setLeadingIcon(holder, typeString);
			}
			holder.typeLabel = (TextView) view
					.findViewById(R.id.txt_groups_count);
			holder.authorLabel = (TextView) view
					.findViewById(R.id.txt_time_updated);
			holder.avatarImage = (ImageView) view.findViewById(R.id.img_jumpto);
			holder.shareIcon = (ImageView) view
					.findViewById(R.id.img_edit_annotation);
			holder.menuIcon = (ImageView) view
					.findViewById(R.id.img_delete_annotation);
			holder.deleteIcon = (ImageView) view
					.findViewById(R.id.img_share_annotation);
			holder.actionLayout = (RelativeLayout) view
					.findViewById(R.id.highlight_container);
			holder.divider = view.findViewById(R.id.filter_border);
			holder.highlightColorView = (ImageView) view
					.findViewById(R.id.img_highlight_color);
			view.setTag(holder);
		} else
			view.getTag();

		Boolean isValidRecord = controller.isUnlisted(annotation);

		Spanned csb = controller.buildFeedHtml(annotation.getSessionId(),
				typeString);

		String timeAgo = AppUtils.getTimeAgo(
				annotation.getLastModifiedTime(), activity);

		// This is the length of getGroups() minus one. A length of 3 shows "2" followed by
		// COMMON_GROUP, and a length of 1 or less keeps the label hidden.
		int memberCount = annotation.getGroups().length() - 1;
		ViewHolder holder = (ViewHolder) view.getTag();

		holder.setAnnotation(annotation);
		applyAvatarLayout(holder);

		controller.applyAvatarLayout(holder, annotation);
		controller.inflateItemLayout(holder, typeString, annotation);
		holder.dateLabel.setText(csb);

		// An empty time string is replaced by FEEDS_0_SECONDS before " " and COMMON_AGO are
		// appended, so the label never shows the suffix alone.
		if (timeAgo.equals(""))
			timeAgo = activity.getResources().getString(
					R.string.FEEDS_0_SECONDS);
		timeAgo += " " + activity.getResources().getString(R.string.COMMON_AGO);
		holder.authorLabel.setText(timeAgo);
		// Every visibility is reset before it is set, because a recycled view still carries the
		// previous row's state.
		holder.typeLabel.setVisibility(View.GONE);
		if (memberCount > 0) {
			holder.typeLabel.setVisibility(View.VISIBLE);
			holder.typeLabel.setText(memberCount
					+ " "
					+ activity.getResources().getString(R.string.COMMON_GROUP));
		}

		holder.menuIcon.setTag(annotation.getId());
		holder.menuIcon.setOnClickListener(this);
		holder.avatarImage.setTag(annotation);
		holder.avatarImage.setOnClickListener(this);

		holder.shareIcon.setTag(annotation);
		holder.shareIcon.setOnClickListener(this);

		// When downloadIcon is non-null, progressLayout must be non-null too. Both carry the id
		// string that the String casts in onClick expect.
		if (holder.downloadIcon != null) {
			holder.progressLayout.setTag(annotation.getId());
			holder.downloadIcon.setTag(annotation.getId());
			holder.progressLayout.setOnClickListener(this);
			holder.downloadIcon.setOnClickListener(this);
		}
		holder.deleteIcon.setVisibility(View.VISIBLE);
		if (holder.actionLayout != null && holder.shareIcon != null) {
			holder.actionLayout.setTag(passAnnID);

			// Highlight rows show actionLayout and hide the share and delete icons; every other
			// type does the reverse.
			if (typeString.equals("highlight")) {
				holder.actionLayout.setVisibility(View.VISIBLE);
				holder.shareIcon.setVisibility(View.GONE);
				holder.deleteIcon.setVisibility(View.GONE);
			} else {
				holder.actionLayout.setVisibility(View.GONE);
				holder.shareIcon.setVisibility(View.VISIBLE);
				holder.deleteIcon.setVisibility(View.VISIBLE);
			}
		}

		// A new listener is set on every bind so the click uses this row's annotation, not one
		// captured when the view was bound before. highlightColorView is read at click time.
		holder.actionLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView imageView = holder.highlightColorView;
				pickHighlightColor(annotation, imageView);
			}
		});
		// chapterTitle and weblinkUrl stay null unless the holder's item layout supplies them.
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
		// When isUnlisted reports true, the menu and share icons are disabled. Otherwise they are
		// enabled again, since a recycled view may have been disabled.
		if (isValidRecord) {
			controller.disableView(holder.menuIcon);
			controller.disableView(holder.shareIcon);
		} else {
			controller.enableView(holder.menuIcon);
			controller.enableView(holder.shareIcon);
		}
		// onClick's img_delete_annotation case casts this tag to String, so menuIcon must carry
		// the id and not the record.
		holder.menuIcon.setTag(passAnnID);
		holder.menuIcon.setOnClickListener(this);

		// Group sharing needs accessToken "2" and canShareAnnotation. With a null or empty
		// bookshelf list, the delete icon is dimmed to half alpha and given no listener here.
		// Without sharing, it and the group count are hidden.
		if (AppState.accessToken.equals("2")

				&& activity.getResources().getBoolean(R.bool.canShareAnnotation)) {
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
		holder.divider.setVisibility(View.VISIBLE);

			// INVISIBLE keeps the divider's space on the last child while hiding the line.
			if (isLastChild) {
				holder.divider.setVisibility(View.INVISIBLE);
			}

		return view;
	}

	/**
	 * With avatars off, typeIcon is hidden and headerLayout gets LinearLayout params with the left
	 * and top margins from dimens. headerLayout's parent must be a LinearLayout for these params
	 * to apply.
	 */
	private void applyAvatarLayout(ViewHolder holder) {
		if (activity.getResources().getBoolean(R.bool.showAnnotationAvatar)) {
			if (holder.typeIcon != null) {
				holder.typeIcon.setVisibility(View.VISIBLE);
			}
		} else {
			LinearLayout.LayoutParams commonLayout = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			commonLayout
					.setMargins(
							(int) activity
									.getResources()
									.getDimension(
											R.dimen.content_common_elements_left_margin),
							(int) activity
									.getResources()
									.getDimension(
											R.dimen.content_common_elements_without_avataar_top_margin),
							0, 0);
			if (holder.typeIcon != null) {
				holder.typeIcon.setVisibility(View.GONE);
			}
			holder.headerLayout.setLayoutParams(commonLayout);
		}
	}

	@Override
	public void onClick(View view) {

		// Tag types per id: String for img_delete_annotation, progressBarLayout and
		// img_voice_download; AnnotationRecord for img_edit_annotation, img_share_annotation and
		// img_jumpto. Unlisted ids are ignored.
		switch (view.getId()) {
		case R.id.img_delete_annotation: {
			String id = (String) view.getTag();
			deleteAnnotation(id);
			break;
		}
		case R.id.img_edit_annotation: {
			AnnotationRecord annotation = (AnnotationRecord) view.getTag();
			// The controller is told of the edit with true before editAnnotation runs.
			controller.onPlaybackChanged(annotation, true);
			editAnnotation(annotation);
			break;
		}
		case R.id.img_share_annotation: {
			AnnotationRecord annotation = (AnnotationRecord) view.getTag();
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
		case R.id.img_jumpto: {
			AnnotationRecord annotation = (AnnotationRecord) view.getTag();
			jumpToAnnotation(annotation);
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Gets the view type count
	 *
	 * @return
     */
	public int getChildTypeCount() {
		// This must exceed the largest value getAnnotationType returns, which is 5.
		return 6;
	}

	/**
	 * Gets the number of {@link com.tordenex.reader.annotation.model.AnnotationRecord} in a group.
	 */
	public int getChildrenCount(int groupPosition) {
		String key = "feedsItem";
		@SuppressWarnings("unchecked")
		ArrayList<AnnotationRecord> annotations = (ArrayList<AnnotationRecord>) groups
				.get(groupPosition).get(key);
		return annotations.size();
	}

	/**
	 * Gets the data for the group at the specified position.
	 */
	public Object getGroup(int groupPosition) {
		// The list's own map is returned, so changes to it show up in the adapter.
		return (HashMap<String, Object>) groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	/**
	 * Gets the row ID for the group at the specified position.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;// means same as position
	}

	/**
	 * Gets a View that displays the given group.
	 *
	 * @param groupPosition
	 * @param isExpanded
	 * @param view
	 * @param viewGroup
     * @return
     */
	public View getGroupView(int groupPosition, boolean isExpanded, View view,
			ViewGroup viewGroup) {

		HashMap<String, Object> groupData = (HashMap<String, Object>) getGroup(groupPosition);
		// The group map supplies "topicName" and "chapName". The topic label is shown only when
		// topicName is non-null.
		String topicName = (String) groupData.get("topicName");
		String chapterName = (String) groupData.get("chapName");

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.adapter_feeds_contents_group,
					null);
		}

		TextView chapterNameLabel = (TextView) view.findViewById(R.id.txt_chapter);
		TextView topicNameLabel = (TextView) view.findViewById(R.id.txt_topic);
		ImageView arrowIndicator = (ImageView) view
				.findViewById(R.id.img_arrow);
		
		chapterNameLabel.setTypeface(null, Typeface.BOLD);
		chapterNameLabel.setText(chapterName);

		topicNameLabel.setVisibility(View.GONE);
		if (topicName != null) {
			topicNameLabel.setVisibility(View.VISIBLE);
			topicNameLabel.setText(topicName);
		}

		// Expanded groups with children get the selected colour and the expanded arrow; collapsed
		// ones get the selector and the collapse arrow. Empty groups get the selector and hide the
		// arrow.
		if (isExpanded && getChildrenCount(groupPosition) != 0) {
			view.setBackgroundColor(activity.getResources().getColor(R.color.overviewListSelected));
			arrowIndicator.setVisibility(View.VISIBLE);
			arrowIndicator.setBackgroundResource(R.drawable.ic_list_expanded);
			chapterNameLabel.setTextColor(activity.getResources().getColor(R.color.dark_grey));
			topicNameLabel.setTextColor(activity.getResources().getColor(R.color.dark_grey));
		} else if (!isExpanded && getChildrenCount(groupPosition) != 0) {
			view.setBackgroundResource(R.drawable.list_enrichment_selector);
			arrowIndicator.setVisibility(View.VISIBLE);
			arrowIndicator.setBackgroundResource(R.drawable.ic_list_collapse_blue);

			chapterNameLabel.setTextColor(activity.getResources().getColor(R.color.dark_grey));
			topicNameLabel.setTextColor(activity.getResources().getColor(R.color.dark_grey));
		} else {
			view.setBackgroundResource(R.drawable.list_enrichment_selector);
			arrowIndicator.setVisibility(View.GONE);
			chapterNameLabel.setTextColor(activity.getResources().getColor(R.color.dark_grey));
			topicNameLabel.setTextColor(activity.getResources().getColor(R.color.dark_grey));
		}

		return view;
	}

	/**
	 * Indicates whether the child and group IDs are stable across changes to the
	 * underlying data.
	 */
	public boolean hasStableIds() {
		// false tells the list not to rely on group or child ids across data changes.
		return false;
	}

	/**
	 * Whether the child at the specified position is selectable.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Update data with new data.
	 *
	 * @param groups
	 */
	public void setGroups(ArrayList<HashMap<String, Object>> groups) {
		// Only the reference is replaced. The caller must call notifyDataSetChanged for the list
		// to redraw.
		this.groups = groups;
	}

	public void setBookshelfItems(ArrayList<Group> bookshelfinfo) {
		this.bookshelfItems = bookshelfinfo;
	}

	/**
	 * Destroy
	 */
	public void destroy() {
		Log.d("reader", "Content onDestroy");
		// Releases the player held by the controller.
		controller.releasePlayer();
	}

	/**
	 * Share Annotation
	 *
	 * @param annotation
	 * @param view
     */
	public void shareAnnotation(AnnotationRecord annotation, View view) {

	}

	/**
	 * Show Progress
	 *
	 * @param annotationId
     */
	public void showProgress(String annotationId) {

	}

	/**
	 * Download Voice Annotation
	 *
	 * @param annotationId
     */
	public void downloadVoice(String annotationId) {

	}

	/**
	 * Delete Annotation
	 *
	 * @param annotationId
     */
	public void deleteAnnotation(String annotationId) {

	}

	/**
	 * Edit Annotation
	 *
	 * @param annotation
     */
	public void editAnnotation(AnnotationRecord annotation) {

	}

	/**
	 * Jump to Annotation
	 *
	 * @param annotation
     */
	public void jumpToAnnotation(AnnotationRecord annotation) {
	}

	/**
	 * On Pick Highlight Color
	 *
	 * @param annotation
	 * @param view
     */
	public void pickHighlightColor(AnnotationRecord annotation,
			View view) {
	}

	/**
	 * Open Details
	 *
	 * @param annotation
     */
	public void openDetails(AnnotationRecord annotation) {
	}
}
