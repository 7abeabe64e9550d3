/*
 * Lets the user pick books and their chapters in an expandable list, where every row is identified
 * by an id string. Picks are kept in selectedNames and copied into the FeedsState's recent tags
 * after each change. onCreateView binds the views, reads the model from the arguments, loads the
 * selection, builds the adapter from the host activity's groups and then expands the groups. The
 * select-all checkbox adds or removes every book id and chapter id, and the row callbacks keep
 * that checkbox in step with the rows. Taps on group headers are consumed, so the list only
 * changes through its checkboxes.
 */
package com.tordenex.reader.feeds.Filter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.adapter.ChapterTopicAdapter;
import com.tordenex.main.user.Book;
import com.tordenex.main.user.Book.Chapter;
import com.tordenex.reader.feeds.model.FeedsState;
import com.tordenex.tracking.Constants;

import java.util.ArrayList;

public class ChapterFilterFragment extends Fragment {

    private ExpandableListView chapterList;
    private TextView selectAllText;
    private CheckBox selectAllCheckBox;
    private ArrayList<String> selectedNames;
    /**
     * Static, so one value is shared by every instance in the process. It is assigned only in
     * selectAllChapters, as the selection size right after a select-all. It starts at 0, so
     * allSelected stays false until select-all has been used at least once.
     */
    private static int selectedCount;
    private FeedsState filterModel;
    private ArrayList<Book> groups;
    private ChapterTopicAdapter adapter;

    View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.chkbox_select_all:
                    onSelectAllClicked(view);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feeds_filter, container, false);
        bindViews(view);
        filterModel = (FeedsState) getArguments().getSerializable(Constants.feedsModelKey);
        // loadSelection must run before loadGroups because createAdapter hands selectedNames to
        // the adapter. expandNonEmptyGroups needs the adapter that loadGroups creates.
        loadSelection();
        loadGroups();
        expandNonEmptyGroups();

        return view;
    }

    /*
	 * instantiates all fragment ui props using view object
	 */

    private void bindViews(View view) {


        chapterList = (ExpandableListView) view.findViewById(R.id.chapter_topic_list);
        selectAllText = (TextView) view.findViewById(R.id.txt_select_all);
        selectAllCheckBox = (CheckBox) view.findViewById(R.id.chkbox_select_all);
        selectAllCheckBox.setOnClickListener(selectAllListener);
        // Runs after chapterList is assigned, because it installs its listener on that list.
        disableGroupClick();

    }

    /**
     * Expands only groups that have children. For example, child counts of [3, 0, 2] expand groups
     * 0 and 2 and leave group 1 collapsed.
     */
    private void expandNonEmptyGroups() {
        int count = adapter.getGroupCount();
        for (int position = 0; position < count; position++)
            if (adapter.getChildrenCount(position) != 0)
                chapterList.expandGroup(position);
    }

    /**
     * Gets the all group items from activity containter and sets to the
     * Chapter list
     */

    private void loadGroups() {
        // The cast throws ClassCastException unless the host activity is a FeedsFilterActivity.
        groups = ((FeedsFilterActivity) getActivity()).getFeedGroups();
        createAdapter();
        chapterList.setAdapter(adapter);
    }

    /**
     * Instantiates an instance of Chapter Topic Adapter and attaches it to
     * Chapter List
     */
    private void createAdapter() {
        // The adapter receives the same selectedNames list that the callbacks below edit, and each
        // callback writes that list back to the model.
        adapter = new ChapterTopicAdapter(getActivity(), groups, selectedNames) {

            @Override
            public void onItemUnchecked(String rowId) {
                //removing the selected chapter id from the array
                selectedNames.remove(rowId);
                filterModel.setRecentTags(selectedNames);
                adapter.notifyDataSetChanged();

                // Any single uncheck means the set is no longer complete, so the select-all box is
                // cleared.
                if (selectAllCheckBox.isChecked())
                    selectAllCheckBox.setChecked(false);
            }

            @Override
            public void onItemChecked(String rowId) {
                selectedNames.add(rowId);
                filterModel.setRecentTags(selectedNames);
                adapter.notifyDataSetChanged();

                // The select-all box is only re-checked when the size matches the count recorded
                // at the last select-all.
                if (allSelected(selectedNames))
                    checkSelectAll();
            }
        };
    }

    /**
     * checks the select all check box
     */

    public void checkSelectAll() {
        if (selectAllCheckBox != null)
            selectAllCheckBox.setChecked(true);
    }

    /**
     * @param selectedNames
     * @return Returns true if arraylist size equals current selection size
     */

    private boolean allSelected(ArrayList<String> selectedNames) {
        // Compares sizes only, not contents. For example, two books with three chapters each give
        // 8 ids after select-all, so selectedCount is 8. Unchecking one row leaves 7, which
        // returns false; checking it again gives 8, which returns true.
        return (selectedNames.size() == selectedCount && selectedCount > 0);
    }

    private void disableGroupClick() {
        chapterList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView,
                                        View view, int i, long l) {
                // Returning true tells ExpandableListView the click was handled, so tapping a
                // header never collapses or expands the group.
                return true;
            }
        });
    }

    /**
     * @param view
     * is called when select all checkbox is clicked
     */

    private void onSelectAllClicked(View view) {
        if (((CheckBox) view).isChecked()) {
            selectAllChapters();
        } else {
            deselectAllChapters();
        }
    }

    /**
     * Selects all chapters and book object's id
     */
    private void selectAllChapters() {
        // Adds each book id and each of its chapter ids, skipping ids already present. This keeps
        // duplicates out, and ids that are not in groups stay in the list.
        for (int i = 0; i < groups.size(); i++) {
            String bookId = groups.get(i).getId();

            if (!selectedNames.contains(bookId))
                selectedNames.add(bookId);

            ArrayList<Chapter> subChapterList = groups.get(i).getChapters();

            int LEN = subChapterList.size();
            for (int j = 0; j < LEN; j++) {
                String subChapterId = subChapterList.get(j).getId();

                if (!selectedNames.contains(subChapterId))
                    selectedNames.add(subChapterId);
            }
        }

        // The count includes any extra ids that were already selected, and allSelected compares
        // against this number.
        selectedCount = selectedNames.size();
        filterModel.setRecentTags(selectedNames);
        adapter.setSelectedItems(selectedNames);
    }

    /**
     * deselects all chapters and Book.id object
     */

    private void deselectAllChapters() {
        // Removes only the ids of the listed books and chapters. selectedCount is left unchanged,
        // so it still holds the size from the last select-all.
        for (int i = 0; i < groups.size(); i++) {
            String bookId = groups.get(i).getId();
            if (selectedNames.contains(bookId))
                selectedNames.remove(groups.get(i).getId());

            ArrayList<Chapter> subChapterList = groups.get(i).getChapters();
            int LEN = subChapterList.size();

            for (int j = 0; j < LEN; j++) {
                String subChapterId = subChapterList.get(j).getId();
                if (selectedNames.contains(subChapterId))
                    selectedNames.remove(subChapterList.get(j).getId());
            }
        }

        filterModel.setRecentTags(selectedNames);
        adapter.setSelectedItems(selectedNames);
    }

    /**
     * Pending recent tags take priority over the committed pinned tags. Either list is copied, so
     * edits reach the model only through setRecentTags.
     */
    private void loadSelection() {
        // load selected names
        if (filterModel.getRecentTags() != null) {
            selectedNames = new ArrayList<>(filterModel.getRecentTags());
        } else {
            selectedNames = new ArrayList<>(filterModel.getPinnedTags());
        }
    }

    /**
     * Sets the select all check box to checked if all items are
     * selected in chapter list
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the select-all box when the fragment comes back and the selection still
        // matches the recorded count.
        if (allSelected(selectedNames))
            checkSelectAll();
    }
}
