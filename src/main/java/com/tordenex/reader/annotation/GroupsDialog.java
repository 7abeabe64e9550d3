/*
 * Shows a popup of checkable groups for one item, with select-all, save and cancel controls, and
 * reports the saved selection through onGroupsSaved. showAt or show loads the content layout,
 * binds its views, positions the popup for tablet or phone and greys the share background; dismiss
 * removes that tint. The GroupFilterAdapter holds the selection, and each selection change
 * re-evaluates the select-all box by counting selected ids that match a book id. A selected id
 * that matches no book is remembered in pendingGroup and kept through select-all and deselect-all.
 */
package com.tordenex.reader.annotation;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ListView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.adapter.GroupFilterAdapter;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.components.AnnotationPopup;
import com.tordenex.components.BasePopup;

import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsDialog extends Observable implements View.OnClickListener {
	ListView groupsList;
	CheckBox selectAllBox;
	GroupFilterAdapter adapter;
    private Activity activity;
    ArrayList<Group> books;
	/**
	 * Snapshot of the group names taken at construction; save compares it as a JSON string to
	 * detect changes.
	 */
	JSONArray originalGroups;
	private JSONObject item;
	private AnnotationPopup dialogHelper;
	private Button cancelButton;
	private Button saveButton;
	private View anchorView;
	private boolean isTablet = true;
	private String pendingGroup = "";
	ArrayList<String> groupNames;

	public GroupsDialog(Activity a, View view, ArrayList<String> groupNames, ArrayList<Group> books) {
    	activity = a;
    	dialogHelper = new AnnotationPopup(a);
		anchorView = view;
		this.groupNames = groupNames;
        this.books = books;
        originalGroups = new JSONArray(groupNames);
        Resources res = activity.getResources();
        // Read from a boolean resource, so the popup style follows the device configuration.
        isTablet = res.getBoolean(R.bool.isTablet);
	}
	
	public void showAt(JSONObject item, int BottomValue) {
    	this.item = item;
        // The content must be set before bindViews, since findContentView searches that content.
        dialogHelper.setContentLayout(R.layout.dialog_groups);
        bindViews();
        positionDialog(BottomValue);
        setShareBackground(true);
	}

	public void show(JSONObject item) {
		this.item = item;
		dialogHelper.setContentLayout(R.layout.dialog_groups);
		bindViews();
		positionDialog(-1);
		setShareBackground(true);
	}

	/**
	 * On tablets, -1 centers the popup and any other value is a y offset from the anchor; phones
	 * always get the filled style, with the value passed through.
	 */
	private void positionDialog(int BottomValue) {
		if (isTablet) {
			if (BottomValue == -1)
				dialogHelper.showCentered(anchorView, 0, 0);
			else
				dialogHelper.showAtPosition(anchorView, 0, BottomValue);
		} else
			dialogHelper.showFilled(anchorView, 0, BottomValue);
	}

    private void setShareBackground(boolean flag) {

        // Looked up in the activity's layout; if that layout has no such view, nothing is tinted.
        RelativeLayout relShareBackground = (RelativeLayout)activity.findViewById(R.id.shareRelativeLayout);
        if (relShareBackground != null) {
            if (flag) {
                relShareBackground.setBackgroundColor(activity.getResources().getColor(R.color.light_grey));
            } else {
                relShareBackground.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
	
	private void bindViews() {
		cancelButton = (Button)dialogHelper.findContentView(R.id.cancelGroups);
		saveButton = (Button)dialogHelper.findContentView(R.id.saveGroups);
        groupsList = (ListView)dialogHelper.findContentView(R.id.listView_groups);
        selectAllBox = (CheckBox)dialogHelper.findContentView(R.id.chkBoxSelectAll);
        setup();
	}

    private void setup() {
    	setListeners();
    	createAdapter();
    }
        
    private void createAdapter() {
        // The adapter is built once and kept across later shows; only this first call attaches it
        // to the list and sets multiple choice.
        if (adapter == null) {
            adapter = new GroupFilterAdapter(activity, books, groupNames) {
                @Override
                public void onSelectionChanged() {
                        updateSelectAll();
                }
                
            };
            groupsList.setAdapter(adapter);
            groupsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
    }

    public void updateSelectAll() {
        JSONArray matchedGroups = matchGroups(adapter.toSelectedIdsJson());
        // Example: with books a, b and c and selected ids a, b, c and x, three ids match, so the
        // box is checked and x is kept as pendingGroup; with only a and b selected, the box is
        // unchecked.
        if (matchedGroups.length() == books.size()) {
            checkAll();
        } else {
            uncheckAll();
        }
    }
    
    public void checkAll() {
        if (selectAllBox != null) {
            selectAllBox.setChecked(true);
        }
    }
    public void uncheckAll() {
        if (selectAllBox != null) {
            selectAllBox.setChecked(false);
        }
    }
    
    private void setListeners() {
        // Only the cancel button may be absent from the layout; save and select-all are required.
        if (cancelButton != null)
            cancelButton.setOnClickListener(this);
    	saveButton.setOnClickListener(this);
        selectAllBox.setOnClickListener(this);
    }

	 private JSONArray matchGroups(JSONArray selectedIds) {
        JSONArray groupIds = new JSONArray();
        if (books == null) {
            return groupIds;
        }
        Boolean matched = false;
        String selectedGroupId = "";
        // For each selected id every book is scanned and each equal id is added. If none matched,
        // that id overwrites pendingGroup, so only the last unmatched id is kept.
        for (int i = 0; i < selectedIds.length(); i++) {
        	matched = false;
        	for (int j = 0; j < books.size(); j++) {
                String bookId = books.get(j).getId();
                try {
                    selectedGroupId = (String) selectedIds.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (bookId.equals(selectedGroupId)) {
                    groupIds.put(bookId);
                    matched = true;
                }
            }
            if (!matched) {
                pendingGroup = selectedGroupId;
            }
        }
        return groupIds;
    }

	 public void dismiss() {
		 setShareBackground(false);
		 dialogHelper.dismiss();
	 }
	 
	 public BasePopup getDialog() {
			return dialogHelper;
	 }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chkBoxSelectAll:
			onSelectAllToggled(v);
			break;
		case R.id.saveGroups:
			save();
			break;
		case R.id.cancelGroups:
			dismiss();
			break;
		}
	}

	private void onSelectAllToggled(View v) {
		boolean isChecked = ((CheckBox)v).isChecked();
		if (isChecked) {
			selectAllGroups();
		} else {
			deselectAll();
		}
	}

	private void selectAllGroups() {
		if (adapter != null) {
			ArrayList<String> bookIds = new ArrayList<String>();
			for (int i = 0; i < books.size(); i++) {
				try {
					bookIds.add(books.get(i).getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The unmatched id is added back so select-all does not drop it; for example, books a
			// and b with pendingGroup x give a, b and x.
			bookIds.add(pendingGroup);
			adapter.setSelectedIds(bookIds);
		}
	}

	private void deselectAll() {
		if (adapter != null) {
			ArrayList<String> bookIds = new ArrayList<String>();
			// Deselecting all still keeps the unmatched id, for example just x.
			bookIds.add(pendingGroup);
			adapter.setSelectedIds(bookIds);
		}
	}

	private void save() {
		JSONArray updatedGroups = adapter.toSelectedIdsJson();
		// The popup closes before the callback runs. The comparison is on string forms, so the
		// same ids in another order count as a change.
		dismiss();
		if (!originalGroups.toString().equals(updatedGroups.toString()))
			this.onGroupsSaved(updatedGroups);
	}

	/**
	 * Receives the new ids only when they differ from the snapshot; the base body does nothing.
	 */
	public void onGroupsSaved(JSONArray updatedGroups) {

	}
}
