/*
 * Lists the current book's glossary resources as quizzes in an expandable list of chapters, each
 * holding topic groups. onCreateView fetches the book and filters the resources into
 * table-of-contents order. It then folds consecutive runs with the same chapter and topic into
 * nested maps in chapterQuizList and hands them to a QuizAdapter. Clicking a quiz builds a JSON
 * payload and passes it to the host through OverviewCallback. The expand-all and collapse-all
 * controls follow a running count of expanded groups kept by the group listeners. All groups
 * expand on the first resume and again when the fragment becomes visible after that.
 */
package com.tordenex.overview.enrichment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.adapter.QuizAdapter;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.main.user.Resource;
import com.tordenex.main.user.Book.Chapter;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.OverviewCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be an ActivityOverview that also implements OverviewCallback, because onCreateView
 * makes both casts.
 */
public class QuizFragment extends Fragment {

	/**
	 * One map per chapter, with keys chapName, chapterId, isSample and topicsQuiz. topicsQuiz is a
	 * list of maps with topicId, topicName and list_quiz, where list_quiz holds that topic's
	 * Resource list. This list is what the QuizAdapter receives.
	 */
	private ArrayList<HashMap<String, Object>> chapterQuizList;
	private ExpandableListView quizList;
	private QuizAdapter quizAdapter;
	private ActivityOverview activity;
	private OpenPageFacade appManager;
	private Book book;
	/**
	 * All glossary resources of the book. filteredQuizzes holds them reordered to follow the table
	 * of contents.
	 */
	private ArrayList<Resource> quizzes;
	private ArrayList<Resource> filteredQuizzes;
	private TextView bookTitleText;
	private TextView expandAllText;
	private TextView collapseAllText;
	/**
	 * Number of expanded groups as counted by the expand and collapse listeners, kept between zero
	 * and the group count. It drives the state of the expand-all and collapse-all controls.
	 */
	private int expandedGroupCount = 0;
	private String bookKey;
	private Boolean sampleBook;
	private Boolean fromReader;
	private OverviewCallback overviewListener;

	// sample flag of the chapter last looked up
	private Boolean chapterIsSample = true; 

	// flag for onResume() to expand all groups
	private boolean shouldExpandOnResume = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_quiz,
				container, false);
		activity = (ActivityOverview) getActivity();

		// bindViews runs first because it also loads the book that the following lines read.
		bindViews(rootView);

		chapterQuizList = new ArrayList<HashMap<String, Object>>();
		filteredQuizzes = new ArrayList<Resource>();
		quizzes = book.getGlossary();
		sampleBook = book.hasPortalSubscription();

		// Order matters: loadQuizzes fills filteredQuizzes, buildChapterGroups folds it into
		// chapterQuizList, and only then is the adapter built over that list.
		loadQuizzes();
		buildChapterGroups();
		setupQuizAdapter();
		// The listener is read only when a quiz is clicked, so setting it after the adapter is
		// created is enough.
		setOverviewListener((OverviewCallback) getActivity());

		// flag for onResume() to expand all groups
		shouldExpandOnResume = true;

		return rootView;
	}

	public void setOverviewListener(OverviewCallback listener) {
		this.overviewListener = listener;
	}

	private void bindViews(View rootView) {

		appManager = OpenPageFacade.getInstance();
		BookshelfPresenter libManager = (BookshelfPresenter) OpenPageFacade
				.getInstance().retrieveProxy("LIBRARY_PROXY");
		book = libManager.getCurrentBook();

		bookKey = book.getId();
		fromReader = getArguments().getBoolean("fromReader");

		quizList = (ExpandableListView) rootView
				.findViewById(R.id.list_quiz);

        expandAllText = (TextView) rootView.findViewById(R.id.txt_expand);
        collapseAllText = (TextView) rootView.findViewById(R.id.txt_collapse);
        bookTitleText = (TextView) rootView.findViewById(R.id.txtBookTitle);

		setupListeners();

	}

	private void setupListeners(){

		// The title view is optional in the layout; the expand and collapse texts and the list are
		// assumed present.
		if(bookTitleText!=null)
			bookTitleText.setText(activity.getBookTitle());

        expandAllText.setOnClickListener( clickListener );
        collapseAllText.setOnClickListener( clickListener );

        quizList.setOnGroupExpandListener( groupExpandListener );
        quizList.setOnGroupCollapseListener( groupCollapseListener );

	}
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();

			switch ( id ) {

			case R.id.txt_expand:

				expandAllGroups();
				break;

			case R.id.txt_collapse:

				collapseAllGroups();
				break;

			}
			
		}

	};

	ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener(){

		@Override
		public void onGroupExpand(int groupPosition) {

			// Expansions past the group count are not counted, so the counter never exceeds total.
			// With 3 groups, the third counted expansion disables expand-all.
			int total = quizAdapter.getGroupCount();

			if ( expandedGroupCount < total ) {

				expandedGroupCount++;

				if ( expandedGroupCount == total ) {

					showAllExpanded();

				} else {

					showMixedState();

				}

			} else {

				showAllExpanded();

			}

		}

	};
	/**
	 * Expands all groups in the list that have children
	 */
	private void expandAllGroups(){		

		// Groups with no children are skipped. If any group is empty, expandedGroupCount stays
		// below the group count and the controls remain in the mixed state.
		int total = quizAdapter.getGroupCount();

		for ( int i=0; i<total; i++ ) {

			if ( quizAdapter.getChildrenCount( i ) > 0 )
				quizList.expandGroup( i );

		}

	}

	/**
	 * Sets the clickable buttons at the top to be highlighted if all groups are collapsed
	 */
	private void showAllCollapsed() {

		// Expand-all becomes the only active control, and collapse-all is disabled and drawn with
		// the light background.
		expandAllText.setEnabled( true );
		collapseAllText.setEnabled( false );
		
		expandAllText.setBackgroundResource( R.drawable.expand_all_selector );
		collapseAllText.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));

	}

	/**
	 * Sets the clickable buttons at the top to be highlighted if all groups are expanded
	 */
	private void showAllExpanded() {

		expandAllText.setEnabled( false );
		collapseAllText.setEnabled( true );

		expandAllText.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
		collapseAllText.setBackgroundResource( R.drawable.expand_all_selector );

	}
	/**
	 * Sets the clickable buttons at the top to be highlighted if some groups are expanded and some are not
	 */
	private void showMixedState() {

		expandAllText.setEnabled( true );
		collapseAllText.setEnabled( true );

		expandAllText.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
		collapseAllText.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));

	}

	/**
	 * OnGroupCollapseListener that responds to a collapse of a group in the list
	 * Decrements the count of expanded groups
	 */
	ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener(){

		@Override
		public void onGroupCollapse(int groupPosition) {
			// The counter stops at zero, so a collapse callback with no counted expansion still
			// shows the all-collapsed state.
			if ( expandedGroupCount > 0 ) {

				expandedGroupCount--;

				if ( expandedGroupCount == 0 ) {

					showAllCollapsed();

				} else {

					showMixedState();

				}

			} else {

				showAllCollapsed();
				
			}

		}

	};

	/**
	 * Collects the quizzes in table-of-contents order, each chapter's own quizzes before its topics' quizzes
	 */
	private void loadQuizzes() {

		// Resources whose chapter and topic match no entry are left out of filteredQuizzes.
		ArrayList<com.tordenex.main.user.Book> allChapters = book.getTocEntries();

		for (int i = 0; i < allChapters.size(); i++) {

			String chapId = allChapters.get(i).getId();

			collectChapterQuizzes(chapId);

			ArrayList<Chapter> topicList = allChapters.get(i)
					.getChapters();

			if (topicList.size() > 0) {

				for (int j = 0; j < topicList.size(); j++) {

					String topicId = topicList.get(j).getId();

					collectTopicQuizzes(chapId, topicId);

				}

			}

		}

	}

	private void collectTopicQuizzes(String chapId, String topicId) {

		for (int k = 0; k < quizzes.size(); k++) {

			Resource quizResource = quizzes.get(k);

			// With an empty topicId, this matches the same chapter-level resources as
			// collectChapterQuizzes; otherwise both ids must match. getChapterId and getTopicId
			// must be non-null.
			if( topicId.equals("") && quizResource.getChapterId().equals(chapId)
					&& quizResource.getTopicId().equals(""))

				filteredQuizzes.add(quizResource);

			else if ( !topicId.equals("") && quizResource.getChapterId().equals(chapId)
					&& quizResource.getTopicId().equals(topicId))

				filteredQuizzes.add(quizResource);

		}

	}

	private void collectChapterQuizzes(String chapId) {

		for (int k = 0; k < quizzes.size(); k++) {

			Resource quizResource = quizzes.get(k);

			// Chapter-level quizzes are those whose topic id is the empty string.
			if (quizResource.getChapterId().equals(chapId)
					&& quizResource.getTopicId().equals(""))
			{

				filteredQuizzes.add(quizResource);

			}

		}

	}

	/**
	 * Folds filteredQuizzes into chapterQuizList by runs. Consecutive resources with the same
	 * chapter and topic form a topic group, and a change of chapter closes the current topic and
	 * chapter groups. Example: A(c1,""), B(c1,""), C(c1,t1), D(c2,"") give chapter c1 with topics
	 * "" [A,B] and t1 [C], then chapter c2 with topic "" [D]. An empty input leaves
	 * chapterQuizList empty.
	 */
	private void buildChapterGroups() {

		ArrayList<Resource> topicsQuizzes = null;
		HashMap<String, Object> topicsData = null;
		ArrayList<HashMap<String,Object>> finalQuizList = null;
		String previousChapId = null;
		String previousTopicId = null;
		HashMap<String, Object> tocEntriesContent = null;

		for (int index = 0; index < filteredQuizzes.size(); index++) {

			// Only the first resource takes this branch, which starts the first chapter and topic
			// containers.
			if (previousChapId == null && previousTopicId == null ) {

				previousChapId = filteredQuizzes.get(index).getChapterId();
				previousTopicId = filteredQuizzes.get(index).getTopicId();
				topicsQuizzes = new ArrayList<Resource>();
				topicsData = new HashMap<String, Object>();
				finalQuizList = new ArrayList<HashMap<String,Object>>();

				tocEntriesContent = new HashMap<String, Object>();
			}

			if (filteredQuizzes.get(index).getChapterId().equals(previousChapId)
					&& filteredQuizzes.get(index).getTopicId()
					.equals(previousTopicId))

				// putting all quizzes in same level with respect topicID
				topicsQuizzes.add(filteredQuizzes.get(index));

			else if (filteredQuizzes.get(index).getChapterId()
					.equals(previousChapId)
					&& !filteredQuizzes.get(index).getTopicId()
					.equals(previousTopicId)) {

				//adding quizzes to same topic
				addTopicGroup(topicsData, previousChapId, previousTopicId, topicsQuizzes, finalQuizList);

				// if new topicID found for the same chapID

				topicsData = new HashMap<String, Object>();
				topicsQuizzes = new ArrayList<Resource>();

				previousTopicId = filteredQuizzes.get(index).getTopicId();
				topicsQuizzes.add(filteredQuizzes.get(index));

			} else {

				// A chapter change closes the open topic group first, then the chapter group, and
				// starts fresh containers so the closed ones are not modified further.
				addTopicGroup(topicsData, previousChapId, previousTopicId, topicsQuizzes, finalQuizList);

				//adding quizzes to same chap id
				
				addChapterGroup(previousChapId, previousTopicId, finalQuizList, tocEntriesContent);
				
				tocEntriesContent = new HashMap<String, Object>();
				topicsData = new HashMap<String, Object>();
				finalQuizList = new ArrayList<HashMap<String, Object>>();
				topicsQuizzes = new ArrayList<Resource>();

				// if new chapter ID found

				previousChapId = filteredQuizzes.get(index).getChapterId();
				previousTopicId = filteredQuizzes.get(index).getTopicId();

				topicsQuizzes.add( filteredQuizzes.get(index) );

			}

			// The last resource also flushes its still-open topic and chapter, since no later
			// change of ids would do it.
			if (index == filteredQuizzes.size() - 1) {

				addTopicGroup(topicsData, previousChapId, previousTopicId, topicsQuizzes, finalQuizList);
				
				addChapterGroup(previousChapId, previousTopicId, finalQuizList, tocEntriesContent);

			}

		}

	}

	/**
	 * The lookup runs here so that lookupChapterAndTopic sets chapterIsSample for this chapter
	 * before addOrMergeChapter reads it.
	 */
	private void addChapterGroup(String chapId, String topicId, ArrayList<HashMap<String,Object>> finalQuizList, HashMap<String,Object> tocEntriesContent ) {
		
		String chapterTitle;
		String topicTitle;
		String[] title = lookupChapterAndTopic( chapId, topicId );
		
		chapterTitle = title[0]; 
		topicTitle = title[1];
		
		addOrMergeChapter(
				chapterTitle, 
				chapId, 
				finalQuizList, 
				tocEntriesContent);
		
	}

	/**
	 * If chapterQuizList already holds this chapterId, its topicsQuiz is replaced with the new
	 * list and no second entry is added; otherwise tocEntriesContent is filled and appended.
	 * Without a portal subscription, isSample is always true. With one, it takes chapterIsSample
	 * from the latest lookup, which keeps its previous value when the chapter id is not in the
	 * contents.
	 */
	private void addOrMergeChapter(String chapterTitle, String chapId, ArrayList<HashMap<String, Object>> finalQuizList, HashMap<String, Object> tocEntriesContent) {

		boolean chapterFound = false;

		for( int i = 0; i < chapterQuizList.size(); i++ ) {

			HashMap<String, Object> _chapter = chapterQuizList.get(i);

			if ( _chapter.get("chapterId").equals( chapId )) {

				_chapter.put("topicsQuiz", finalQuizList );

				chapterFound = true;
				break;

			}

		}

		if ( !chapterFound ) {

			tocEntriesContent.put("chapName", chapterTitle);
			tocEntriesContent.put("chapterId", chapId);
			tocEntriesContent.put("topicsQuiz", finalQuizList);

			if (sampleBook)
				tocEntriesContent.put("isSample", chapterIsSample);
			else
				tocEntriesContent.put("isSample", true);
			
			chapterQuizList.add(tocEntriesContent);

		}

	}

	private void addTopicGroup(HashMap<String, Object> topicsData, String chapId, String topicId, ArrayList<Resource> topicsQuizzes, ArrayList<HashMap<String, Object>> finalQuizList ) {
		
		// The topic name is the second lookup result, and a topic id not matched in that chapter
		// yields an empty name.
		String topicName = lookupChapterAndTopic( chapId, topicId )[1];

		if ( topicName == null )
			topicName = "";
		
		topicsData.put( "topicId", topicId);
		topicsData.put("topicName", topicName );
		topicsData.put("list_quiz", topicsQuizzes);

		finalQuizList.add(topicsData);

	}

	public void setupQuizAdapter() {
		// canLaunchQuiz comes from the arguments and is passed to the adapter; a missing argument
		// reads as false.
		Boolean canLaunchQuiz = getArguments().getBoolean("canLaunchQuiz");
		quizAdapter = new QuizAdapter(getActivity(),
				chapterQuizList, canLaunchQuiz){
			@Override
			public void onQuizClicked(String href, String idRef) {
				// Quiz launch payload: book key, href, idref and readerLaunchOrigin 4. If a put
				// fails, the partly filled object is still sent.
				JSONObject data = new JSONObject();
				try {
					data.put("key",bookKey);
					data.put("href",href);
					data.put("idref", idRef);
					data.put("readerLaunchOrigin", 4);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				overviewListener.onResultReady(data);
				
			}

			@Override
			public void onQuizDataClicked(String resource) {
				JSONObject data = new JSONObject();
				try {
					// If resource is not valid JSON, the constructor throws before assignment, so
					// the empty object above is sent without readerLaunchOrigin.
					data = new JSONObject(resource);
					data.put("readerLaunchOrigin", 4);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				overviewListener.onResultReady(data);
				
			}

		};
		quizList.setAdapter(quizAdapter);
	}

	/**
	 * Scans the contents for the chapter and, inside it, for the topic. Returns {chapterTitle,
	 * topicTitle}, with null for any not found. A matched chapter also sets chapterIsSample as a
	 * side effect.
	 */
	private String[] lookupChapterAndTopic( String chapterId, String topicId) {
		
		String topicTitle = null;
		ArrayList<com.tordenex.main.user.Book> allChapters = book.getTocEntries();

		String chapterTitle = null;
	
		for (int i = 0; i < allChapters.size(); i++) {
			if ( allChapters.get(i).getId().equals(chapterId)) {
				chapterTitle = allChapters.get(i).getTitle();
				chapterIsSample = allChapters.get(i).isForSample();
				
				ArrayList<Chapter> topicList = allChapters.get(i).getChapters();
				for (int j = 0; j < topicList.size(); j++) {
					if ( topicId.equals(topicList.get(j).getId())) {
						topicTitle = topicList.get(j).getTitle();
						break;
					}
				}
				break;
			}
		}
		String[] output = new String[]{chapterTitle, topicTitle};
		return output;
	}

	/**
	 * Collapses all groups in the list
	 */
	private void collapseAllGroups(){
		
		// Guarded because the adapter is created only in onCreateView. Only groups with children
		// are collapsed, mirroring expandAllGroups.
		if ( quizAdapter != null ) {
		
			int total = quizAdapter.getGroupCount();
			
			for ( int i=0; i<total; i++ ) {
				
				if ( quizAdapter.getChildrenCount( i ) > 0 )
					quizList.collapseGroup( i );
								
			}
			
		}
		
	}

	/**
	 * Expands all of the quiz chapter groups once while the flag is set
	 */
	@Override
	public void onResume() {
		
		super.onResume();

		// The flag is cleared before expanding, so later resumes do not expand again unless
		// setUserVisibleHint re-arms it.
		if ( shouldExpandOnResume ) {
			shouldExpandOnResume = false;			
			expandAllGroups();
		}
		
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if( isVisibleToUser && !shouldExpandOnResume ) ///Fragment visible to user.
		{
			// Re-arms the flag and runs onResume() directly, so the groups expand again each time this
			// becomes visible after the first expansion.
			shouldExpandOnResume=true;
			onResume();
		}
	}

}
