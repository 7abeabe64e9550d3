package com.tordenex.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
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
public class QuizAdapter extends OverviewTopicAdapter<Resource> {

	private boolean canLaunchQuiz;

	public QuizAdapter(Activity activity, ArrayList<HashMap<String, Object>> groups, Boolean canLaunchQuiz) {
		super(activity, groups, "topicsQuiz", "list_quiz");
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

	@Override
	boolean canOpen(int groupPosition) {
		return canLaunchQuiz && isSample(groupPosition);
	}

	@Override
	void openItem(Resource quiz) {
		if ("HDLReports".equals(quiz.getType()))
			onQuizDataClicked(quiz.toJson());
		else
			onQuizClicked(quiz.getUrl(), quiz.getSpineId());
	}

	@Override
	void bindItem(View row, Resource quiz, boolean launchable) {
		((ImageView) row.findViewById(R.id.img_enrich_type)).setImageResource(R.drawable.ic_quiz_icon);
		((TextView) row.findViewById(R.id.txt_content)).setText(quiz.getTitle());
		// Quizzes have nothing to download.
		row.findViewById(R.id.progress_download).setVisibility(View.GONE);
		row.findViewById(R.id.txt_file_size).setVisibility(View.GONE);
		row.findViewById(R.id.img_download_action).setVisibility(View.GONE);
	}
}
