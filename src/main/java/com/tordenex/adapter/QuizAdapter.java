package com.tordenex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.main.user.Resource;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Quizzes tab of the overview. Groups are chapter maps with "chapName", "chapterId", "isSample"
 * and "topicsQuiz"; each topic map holds "topicId", "topicName" and "list_quiz" (the topic's
 * quiz Resources), and each child row shows one topic with a nested list of its quizzes. A tapped
 * quiz opens through onQuizClicked with its url and spine id; a report ("HDLReports") is handed
 * over whole, as its JSON, through onQuizDataClicked. Quizzes can't be opened when the screen
 * doesn't allow it (canLaunchQuiz false) or their chapter is not part of a sample; they are
 * shown dimmed then.
 */
public class QuizAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, Object>> groups;
	private boolean canLaunchQuiz;

	public QuizAdapter(Activity activity, ArrayList<HashMap<String, Object>> groups, Boolean canLaunchQuiz) {
		this.activity = activity;
		this.groups = groups;
		this.canLaunchQuiz = canLaunchQuiz != null && canLaunchQuiz.booleanValue();
	}

	/**
	 * Called when a quiz is tapped, with its url and spine id.
	 */
	public void onQuizClicked(String href, String idRef) {
	}

	/**
	 * Called when a report is tapped, with the report's JSON.
	 */
	public void onQuizDataClicked(String resource) {
	}

	@SuppressWarnings("unchecked")
	private ArrayList<HashMap<String, Object>> getTopics(int groupPosition) {
		return (ArrayList<HashMap<String, Object>>) groups.get(groupPosition).get("topicsQuiz");
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Resource> getQuizzes(HashMap<String, Object> topic) {
		return (ArrayList<Resource>) topic.get("list_quiz");
	}

	private boolean isSample(int groupPosition) {
		Object flag = groups.get(groupPosition).get("isSample");
		return flag == null || Boolean.TRUE.equals(flag);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getTopics(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition).get("chapName");
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getTopics(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_header_content, null);
		}
		TextView chapterName = (TextView) convertView.findViewById(R.id.txt_chapter_name);
		ImageView arrow = (ImageView) convertView.findViewById(R.id.img_arrow);
		Object name = getGroup(groupPosition);
		chapterName.setText(name == null ? "" : name.toString());
		chapterName.setTextColor(activity.getResources().getColor(R.color.dark_grey));
		if (isExpanded) {
			convertView.setBackgroundColor(activity.getResources().getColor(R.color.overviewListSelected));
			arrow.setBackgroundResource(R.drawable.ic_list_expanded);
		} else {
			convertView.setBackgroundResource(R.drawable.list_enrichment_selector);
			arrow.setBackgroundResource(R.drawable.ic_list_collapse_blue);
		}
		convertView.setAlpha(isSample(groupPosition) ? 1.0f : 0.5f);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_enrichment_row, null);
		}
		HashMap<String, Object> topic = getTopics(groupPosition).get(childPosition);
		final ArrayList<Resource> quizzes = getQuizzes(topic);
		final boolean launchable = canLaunchQuiz && isSample(groupPosition);

		TextView topicName = (TextView) convertView.findViewById(R.id.txt_content);
		View divider = convertView.findViewById(R.id.header_divider);
		ListView list = (ListView) convertView.findViewById(R.id.listview_);

		// Quizzes of the chapter itself have no topic name; the title and divider are hidden then.
		String name = (String) topic.get("topicName");
		if (name == null || name.equals("")) {
			topicName.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		} else {
			topicName.setText(name);
			topicName.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
		}

		// The nested list gets a fixed height so every quiz shows without inner scrolling.
		int itemSize = activity.getResources().getDimensionPixelSize(R.dimen.enrichmentListviewItemSize);
		int height = itemSize * quizzes.size()
				+ activity.getResources().getDimensionPixelSize(R.dimen.paddingEnrichmentContentForMobile);
		list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		list.setAdapter(new QuizListAdapter(quizzes, launchable));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!launchable)
					return;
				Resource quiz = quizzes.get(position);
				if ("HDLReports".equals(quiz.getType()))
					onQuizDataClicked(quiz.toJson());
				else
					onQuizClicked(quiz.getUrl(), quiz.getSpineId());
			}
		});
		return convertView;
	}

	/**
	 * The quizzes of one topic.
	 */
	private class QuizListAdapter extends BaseAdapter {

		private final ArrayList<Resource> quizzes;
		private final boolean launchable;

		QuizListAdapter(ArrayList<Resource> quizzes, boolean launchable) {
			this.quizzes = quizzes;
			this.launchable = launchable;
		}

		@Override
		public int getCount() {
			return quizzes.size();
		}

		@Override
		public Object getItem(int position) {
			return quizzes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			if (row == null)
				row = activity.getLayoutInflater().inflate(R.layout.adapter_enrichment_item, parent, false);
			Resource quiz = quizzes.get(position);
			((ImageView) row.findViewById(R.id.img_enrich_type)).setImageResource(R.drawable.ic_quiz_icon);
			((TextView) row.findViewById(R.id.txt_content)).setText(quiz.getTitle());
			// Quizzes have nothing to download.
			row.findViewById(R.id.progress_download).setVisibility(View.GONE);
			row.findViewById(R.id.txt_file_size).setVisibility(View.GONE);
			row.findViewById(R.id.img_download_action).setVisibility(View.GONE);
			row.setAlpha(launchable ? 1.0f : 0.5f);
			return row;
		}
	}
}
