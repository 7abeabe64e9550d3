package com.tordenex.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.taldatra.util.AppUtils;
import com.tordenex.main.user.DownloadItem;
import com.tordenex.overview.OverviewCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Enrichments tab of the overview. Groups are chapter maps with "chapName", "chapterId",
 * "isSample" and "topics"; each topic map holds "topicId", "topicName" and "list_enrichment" (the
 * topic's DownloadItems), and each child row shows one topic with a nested list of its items.
 * Tapping an item opens it (onChapterClick with its url and spine id); a downloadable item also
 * has a button that downloads it (action 4), cancels its download (5) or removes the downloaded
 * file (6), reported to the activity as an OverviewCallback. Items of chapters that are not part
 * of a sample are shown dimmed and do nothing.
 */
public class ChapterListAdapter extends OverviewTopicAdapter<DownloadItem> implements Observer {

	/** last download percentage reported per item id */
	private Map<String, Integer> progressById = Collections.synchronizedMap(new HashMap<String, Integer>());

	public ChapterListAdapter(Activity activity, ArrayList<HashMap<String, Object>> groups) {
		super(activity, groups, "topics", "list_enrichment");
		// The items report download status and progress changes, which redraw their rows.
		for (int i = 0; i < groups.size(); i++) {
			ArrayList<HashMap<String, Object>> topics = getTopics(i);
			for (int j = 0; j < topics.size(); j++) {
				ArrayList<DownloadItem> items = getItems(topics.get(j));
				for (int k = 0; k < items.size(); k++)
					items.get(k).addObserver(this);
			}
		}
	}

	/**
	 * Called when an item is tapped, with the item's url and spine id.
	 */
	public void onChapterClick(String href, String idref) {
	}

	@Override
	boolean canOpen(int groupPosition) {
		return isSample(groupPosition);
	}

	@Override
	void openItem(DownloadItem item) {
		onChapterClick(item.getUrl(), item.getSpineId());
	}

	/**
	 * Status 0 is not downloaded, 1 queued, 2 downloading, 3 downloaded.
	 */
	private void onDownloadButtonClick(DownloadItem item) {
		if (!(activity instanceof OverviewCallback))
			return;
		int status = item.getDownloadStatus();
		int actionId;
		if (status == 0)
			actionId = 4;
		else if (status == 3)
			actionId = 6;
		else
			actionId = 5;
		((OverviewCallback) activity).onAssetAction(actionId, item);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (!(observable instanceof DownloadItem) || !(data instanceof DataEvent))
			return;
		DataEvent event = (DataEvent) data;
		DownloadItem item = (DownloadItem) observable;
		if ("assetDownloadProgressChanged".equals(event.name) && event.data instanceof Integer) {
			progressById.put(item.getId(), (Integer) event.data);
		} else if ("assetDownloadStatusChanged".equals(event.name)) {
			progressById.remove(item.getId());
		} else {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	private int iconFor(DownloadItem item) {
		String type = item.getType();
		if (type == null)
			return R.drawable.ic_file_other;
		if (type.equals("image"))
			return R.drawable.ic_image_icon;
		if (type.equals("audio"))
			return R.drawable.ic_audio_icon;
		if (type.equals("video"))
			return R.drawable.ic_file_video;
		if (type.equals("gallery"))
			return R.drawable.ic_ppt_icon;
		if (type.equals("tip"))
			return R.drawable.ic_tips_icon;
		if (type.equals("file"))
			return R.drawable.ic_file_icon;
		if (type.equals("html"))
			return item.getDownloadable() ? R.drawable.ic_html_package : R.drawable.ic_html_weblink;
		return R.drawable.ic_file_other;
	}

	@Override
	void bindItem(View row, final DownloadItem item, boolean unlocked) {
		ImageView icon = (ImageView) row.findViewById(R.id.img_enrich_type);
		TextView title = (TextView) row.findViewById(R.id.txt_content);
		ProgressBar progress = (ProgressBar) row.findViewById(R.id.progress_download);
		TextView size = (TextView) row.findViewById(R.id.txt_file_size);
		ImageView action = (ImageView) row.findViewById(R.id.img_download_action);

		icon.setImageResource(iconFor(item));
		title.setText(item.getTitle());

		if (!item.getDownloadable()) {
			progress.setVisibility(View.GONE);
			size.setVisibility(View.GONE);
			action.setVisibility(View.GONE);
			return;
		}
		int status = item.getDownloadStatus();
		size.setText(AppUtils.getInstance().formatFileSize(item.getFileSize(), activity));
		size.setVisibility(View.VISIBLE);
		if (status == 1 || status == 2) {
			Integer percent = progressById.get(item.getId());
			progress.setProgress(percent == null ? 0 : percent.intValue());
			progress.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.GONE);
		}
		if (status == 0)
			action.setImageResource(R.drawable.ic_enrich_download);
		else if (status == 3)
			action.setImageResource(R.drawable.ic_trash);
		else
			action.setImageResource(R.drawable.annotation_btn_cancel_download);
		action.setVisibility(unlocked ? View.VISIBLE : View.GONE);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDownloadButtonClick(item);
			}
		});
	}
}
