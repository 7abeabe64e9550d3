/*
 * Runs a dialog-style activity listing sort options from the sortby string array, with the option
 * named in the "sortData" extra preselected. Apply returns the checked option in a "sortData"
 * extra with RESULT_OK. Cancel, or Apply with nothing checked, finishes without setting a result.
 */
package com.tordenex.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.ascendlearning.ati.opereader.R;

import org.apache.commons.lang.ArrayUtils;

public class SortByView extends Activity
{
	private ListView sortList;
	private Button cancelButton;
	private Button applyButton;
	private String[] sortOptions;
	private boolean op1Support;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(!getResources().getBoolean(R.bool.isTablet))
			setTheme(R.style.BaseStyle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	
	    setContentView(R.layout.dialog_sortby);
    	bindViews();
    	
    	Intent intent = getIntent();
		// Both extras must be present: sortData is compared with equals below, and selectedTab is
		// too when op1Support is on.
		String sortData = intent.getStringExtra("sortData");
		String selectedTab = intent.getStringExtra("selectedTab");
    	sortOptions = getResources().getStringArray(R.array.sortby);
    	this.op1Support = getResources().getBoolean(R.bool.op1Support);
    	// hide Last Read & Recently Added options on the "eReader 1.0" tab if op1Support is enabled
    	if(this.op1Support && selectedTab.equals("eReader 1.0")){
    		// removeElement returns a copy without the first matching entry and keeps the String[]
    		// runtime type, so the cast holds; e.g. four options leave two on that tab if both
    		// labels are present.
    		sortOptions = (String[]) ArrayUtils.removeElement(sortOptions, getString(R.string.BOOKSHELF_LAST_READ));
    		sortOptions = (String[]) ArrayUtils.removeElement(sortOptions, getString(R.string.BOOKSHELF_RECENTLY_ADDED));
    	}
    	sortList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	sortList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, sortOptions));
    	
    	// The match check is needed because indexOfOption falls back to 0, which would otherwise
    	// check the first option for an unknown or removed value.
    	boolean matchFound = false;
    	for(int i=0; i<sortOptions.length; i++){
    		if(sortOptions[i].equals(sortData)){
    			matchFound = true;
    			break;
    		}
    	}
    	
    	if(!sortData.equals("") && matchFound)
    		sortList.setItemChecked(indexOfOption(sortData), true);
    	
    	cancelButton.setOnClickListener(clickListener);
    	applyButton.setOnClickListener(clickListener);
	}

	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId()){
			case R.id.btn_cancel:
				finish();
				break;

			case R.id.btn_apply:
				applySortOrder();
				break;
			}
		}
	};

	private void bindViews()
	{
		sortList = (ListView) findViewById(R.id.listView_language);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		applyButton  = (Button) findViewById(R.id.btn_apply);
	}

	private void applySortOrder()
	{
		// Nothing is checked when no saved option matched; position is then -1 and no result is
		// set.
		int position = sortList.getCheckedItemPosition();
		if (position >= 0){
			Intent resultIntent = new Intent();
			resultIntent.putExtra("sortData", sortOptions[position]);
			this.setResult(Activity.RESULT_OK, resultIntent);
		}
		finish();
	}
	
	/**
	 * Returns the index of the first exact match, or 0 when none matches.
	 */
	private int indexOfOption(String item)
    {
        String[] list = sortOptions;
        int length = list.length;
 
        if(list != null && length > 0){
	        for(int i=0; i<length; i++){
	            if(item.equals(sortOptions[i]))
	                return i;
	        }
	    }

        return 0;
    }
	
	
}
