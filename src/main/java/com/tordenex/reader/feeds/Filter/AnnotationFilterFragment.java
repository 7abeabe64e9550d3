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
import com.tordenex.adapter.CheckableAnnotationAdapter;
import com.tordenex.reader.feeds.model.FeedsState;
import com.tordenex.tracking.Constants;

import java.util.ArrayList;

/**
 * Annotation-type tab. It edits a working copy of the selection, stores it as the starredTags
 * draft, and treats hiddenTags as the committed list.
 */
public class AnnotationFilterFragment extends Fragment {

    private ListView annotationList;
    private TextView selectAllText;
    private CheckBox selectAllCheckBox;
    private CheckableAnnotationAdapter adapter;
    private TextView headerText;
    private ArrayList<String> selectedItems;
    private ArrayList<String> allItems;
    private Typeface typeface;
    private FeedsState filterModel;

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

        View view = inflater.inflate(R.layout.fragment_filter_annotation, container, false);
        // The typeface must be loaded before bindViews, which applies it to the header.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Bold_A.ttf");
        bindViews(view);
        // filterModel must be read before loadSelection and setupAdapter, which both use it.
        filterModel = (FeedsState) getArguments().getSerializable(Constants.feedsModelKey);
        loadSelection();
        setupAdapter();
        return view;
    }

    /**
     * Instantiates an Annotation filter adapter obj and sets it to Anotation List view
     */

    private void setupAdapter() {
        adapter = new CheckableAnnotationAdapter(getActivity(), allItems, selectedItems) {
            @Override
            public void onItemChecked(String item) {
                // The contains check keeps the list free of duplicates.
                if (!selectedItems.contains(item))
                    selectedItems.add(item);

                filterModel.setStarredTags(selectedItems);

                if (allSelected(allItems, selectedItems)) {
                    checkSelectAll();
                }
            }

            @Override
            public void onItemUnchecked(String item) {

                if (selectedItems.contains(item))
                    selectedItems.remove(item);

                filterModel.setStarredTags(selectedItems);
                // Unchecking any single item also clears select-all.
                if (selectAllCheckBox.isChecked())
                    selectAllCheckBox.setChecked(false);
            }
        };

        adapter.setSelectedItems(selectedItems);
        adapter.setSortByDateFlag(filterModel.isSortByDateFlag());
        annotationList.setAdapter(adapter);
    }

    /**
     * @param allItems
     * @param selectedItems
     * @return true if the list is not empty and every list item is selected
     */

    private boolean allSelected(ArrayList<String> allItems, ArrayList<String> selectedItems) {
        // Returns true only when the list has items and each of them is in the selection.
        return !allItems.isEmpty() && selectedItems.containsAll(allItems);
    }

    /**
     * Sets updated item selection data to Annotation List view
     */

    private void refreshAdapter() {
        adapter.setSelectedItems(selectedItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * @param view
     * instantiates all fragment ui props using view object
     */

    private void bindViews(View view) {
        annotationList = (ListView) view.findViewById(R.id.listAnnotation);
        selectAllText = (TextView) view.findViewById(R.id.txtSelectAllAnnotation);
        selectAllCheckBox = (CheckBox) view.findViewById(R.id.chkbox_select_all);
        headerText = (TextView) view.findViewById(R.id.txtAnnotationHeader);
        headerText.setTypeface(typeface);
        selectAllCheckBox.setOnClickListener(selectAllListener);
    }

    /**
     * @param view
     * is called when select all checkbox is clicked
     * for selecting all Annotation list item checkbox
     */

    private void onSelectAllClicked(View view) {
        if (((CheckBox) view).isChecked()) {
            selectAll();
        } else {
            deselectAll();
        }
    }

    /**
     * Unchecks all selected list item
     */

    private void deselectAll() {

        int size = allItems.size();
        // Only types present in allItems are removed; any other entry in the selection is kept.
        for (int i = 0; i < size; i++) {
            String feedType = allItems.get(i);
            if (selectedItems.contains(feedType)) {
                selectedItems.remove(feedType);
            }
        }
        filterModel.setStarredTags(selectedItems);
        refreshAdapter();
    }

    /**
     * Checks all annotation items from Annotation list item
     */

    private void selectAll() {

        int size = allItems.size();

        for (int i = 0; i < size; i++) {
            String feedType = allItems.get(i);
            if (!selectedItems.contains(feedType)) {
                selectedItems.add(feedType);
            }

        }
        filterModel.setStarredTags(selectedItems);
        refreshAdapter();
    }

    /**
     * checks the select all check box
     */

    public void checkSelectAll() {
        if (selectAllCheckBox != null)
            selectAllCheckBox.setChecked(true);
    }

    /**
     * Prepares allItems nd selectedItems using list item from activity container and previous state
     */

    private void loadSelection() {
        // The cast throws ClassCastException unless getActivity() returns a FeedsFilterActivity.
        allItems = ((FeedsFilterActivity) getActivity()).getSelectedAnnotations();
        // An unapplied draft takes precedence over the committed list. Either one is copied, so
        // later edits do not change the source list until Apply.
        if (filterModel.getStarredTags() != null) {
            selectedItems = new ArrayList<>(filterModel.getStarredTags());
        } else {
            selectedItems = new ArrayList<>(filterModel.getHiddenTags());
        }
    }

    /**
     * Sets the select all check box to checked if all items are
     * selected in annotation list
     */
    @Override
    public void onResume() {
        super.onResume();
        // Brings the select-all box in line with a selection restored from the draft or the
        // committed list.
        if (allSelected(allItems, selectedItems)) {
            checkSelectAll();
        }
    }

}
