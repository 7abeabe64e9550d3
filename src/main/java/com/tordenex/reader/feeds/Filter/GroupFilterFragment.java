/*
 * Lets the user pick bookshelf groups from a checkbox list, tracking the chosen group ids in
 * selectedNames. Each change is copied into the FeedsState's pending all-tags list. onCreateView
 * binds the views, reads the model from the arguments, loads the groups and the starting
 * selection, then builds the adapter. The select-all checkbox adds or removes every listed group
 * id, and the row callbacks clear or set that checkbox as the selection changes.
 */
package com.tordenex.reader.feeds.Filter;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.adapter.AnnotationFilterAdapter;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.reader.feeds.model.FeedsState;
import com.tordenex.tracking.Constants;

import java.util.ArrayList;

public class GroupFilterFragment extends Fragment {

    private ListView groupList;
    private CheckBox selectAllCheckBox;
    private TextView selectAllText;
    private AnnotationFilterAdapter adapter;
    private TextView headerText;
    ArrayList<String> selectedNames;
    private Typeface typeface;
    ArrayList<Group> groupItems;
    private FeedsState filterModel;
    View.OnClickListener selectAllListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.chkbox_select_all:
                    onSelectAllClicked(v);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_groups, container, false);
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Bold_A.ttf");
        bindViews(view);

        filterModel = (FeedsState) getArguments().getSerializable(Constants.feedsModelKey);
        loadSelection();
        setupAdapter();

        return view;
    }

    private void bindViews(View view) {
        groupList = (ListView) view.findViewById(R.id.listGroups);

        // This empty list is replaced in loadSelection with the host activity's groups.
        groupItems = new ArrayList<Group>();

        selectAllText = (TextView) view.findViewById(R.id.txtSelectAllGroups);
        selectAllCheckBox = (CheckBox) view.findViewById(R.id.chkbox_select_all);
        headerText = (TextView) view.findViewById(R.id.txtGroupsHeader);
        headerText.setTypeface(typeface);
        selectAllCheckBox.setOnClickListener(selectAllListener);
    }

    /**
     * @param view
     * is called when select all checkbox is clicked
     */

    private void onSelectAllClicked(View view) {
        if (((CheckBox) view).isChecked()) {
            selectAll();
        } else {
            deselectAll();
        }
    }

    /**
     * Checks all group list items
     */

    private void selectAll() {
        // Adds each listed group id that is not already present, so repeated select-alls leave no
        // duplicates. Ids from outside the list are kept.
        int size = groupItems.size();

        for (int i = 0; i < size; i++) {
            String groupId = groupItems.get(i).getId();
            if (!selectedNames.contains(groupId)) {
                selectedNames.add(groupId);
            }
        }

        filterModel.setAllTags(selectedNames);
        adapter.notifyDataSetChanged();
    }

    private void deselectAll() {
        int size = groupItems.size();

        for (int i = 0; i < size; i++) {
            String groupId = groupItems.get(i).getId();
            if (selectedNames.contains(groupId)) {
                selectedNames.remove(groupId);
            }

            // The model write happens once per group inside the loop, so with an empty group list
            // it does not run.
            filterModel.setAllTags(selectedNames);
        }

        adapter.notifyDataSetChanged();
    }

    private void loadSelection() {
        // The cast throws ClassCastException unless getActivity() returns a FeedsFilterActivity.
        groupItems = ((FeedsFilterActivity) getActivity()).getBookshelfItems();
        // load selected names
        if (filterModel.getAllTags() != null) {
            // Pending all-tags take priority over the committed selected tags, and the chosen list
            // is copied.
            selectedNames = new ArrayList<String>(filterModel.getAllTags());
        } else {
            selectedNames = new ArrayList<String>(filterModel.getSelectedTags());
        }
    }

    /**
     * Instantiates adapter object and sets it to Group List
     */

    private void setupAdapter() {
        // The adapter gets the live groupItems and selectedNames lists that the callbacks below
        // change.
        adapter = new AnnotationFilterAdapter(getActivity(),
                groupItems, selectedNames) {

            @Override
            public void onItemChecked(String groupId) {
                selectedNames.add(groupId);
                filterModel.setAllTags(selectedNames);

                // The box is checked once every listed group is in the selection.
                if (allSelected(groupItems, selectedNames)) {
                    checkSelectAll();
                }
            }

            @Override
            public void onItemUnchecked(String groupId) {
                // A String argument calls remove(Object), which drops the first matching id if
                // there is one.
                selectedNames.remove(groupId);
                filterModel.setAllTags(selectedNames);

                if (selectAllCheckBox.isChecked())
                    selectAllCheckBox.setChecked(false);
            }
        };

        groupList.setAdapter(adapter);
    }

    /**
     * @return true if the group list is not empty and every group in it is selected
     */

    private boolean allSelected(ArrayList<Group> groupItems2,
                                ArrayList<String> selectedNames2) {
        // True only when at least one group is listed and every listed group is selected.
        if (groupItems2.isEmpty())
            return false;
        // Checks membership for every group, so extra ids are ignored. For example, groups A and B
        // with selection [A] return false, and with [A, B, X] return true.
        for (Group group : groupItems2) {
            if (!selectedNames2.contains(group.getId()))
                return false;
        }
        return true;

    }

    public void checkSelectAll() {
        if (selectAllCheckBox != null)
            selectAllCheckBox.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the select-all box when the fragment resumes and every listed group is still
        // selected.
        if (allSelected(groupItems, selectedNames))
            checkSelectAll();
    }

}
