/*
 * Runs a dialog-style activity that lets the user pick one language from the language string-array
 * resource. The current choice arrives in the "language" intent extra and is checked on open.
 * Apply returns the checked entry in a "language" extra with RESULT_OK, while Cancel finishes with
 * no result set.
 */
package com.tordenex.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;

public class LanguageSetting extends Activity
{
	private ListView languageList;
	private Button cancelButton;
	private Button applyButton;
	private String[] languages;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The theme is chosen before setContentView so it applies to this layout; tablets keep the
		// activity's declared theme.
		if(!getResources().getBoolean(R.bool.isTablet))
			setTheme(R.style.BaseStyle);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_language);
    	bindViews();
    	Intent intent = getIntent();
		String selectedLanguage = intent.getStringExtra("language");
      	languages = prepareLanguages(getResources().getStringArray(R.array.language));
    	languageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	 ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, languages){
             @Override
             public View getView(int position, View convertView, ViewGroup parent) {
                 View view = super.getView(position, convertView, parent);
                 // the list item layout's root is a TextView
                 TextView textView = (TextView) view;
                 textView.setPadding((int)getResources().getDimension(R.dimen.languageLeftPadding), 0, 0, 0);
                 textView.setPaddingRelative((int)getResources().getDimension(R.dimen.languageLeftPadding), 0, 0, 0);
                 // getDimension returns pixels, so the text size is given in COMPLEX_UNIT_PX to
                 // avoid scaling the value a second time.
                 textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.TextSizeMicro));
                 textView.setTextColor(getResources().getColor(R.color.orange));
                 return view;
             }
         };
    	languageList.setAdapter(adapter);
    	// The "language" extra must be present, since indexOfLanguage calls equals on it; a value
    	// not in the list checks the first entry, index 0.
    	languageList.setItemChecked(indexOfLanguage(selectedLanguage), true);
    	cancelButton.setOnClickListener(clickListener);
    	applyButton.setOnClickListener(clickListener);
        adapter.notifyDataSetChanged();
	}

	private String[] prepareLanguages(String[] languages)
	{
		// the shortened array is not used; the list is returned unchanged
		String[] newLanguageList = new String[languages.length - 1];
		return languages;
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
				applyLanguage();
				break;
			}
		}
	};

	private void bindViews()
	{
		languageList = (ListView) findViewById(R.id.listView_language);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		applyButton  = (Button) findViewById(R.id.btn_apply);
	}

	private void applyLanguage()
	{
		// onCreate always checks an entry, so this position indexes languages directly.
		int position = languageList.getCheckedItemPosition();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("language", languages[position]);
		this.setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	
	/**
	 * Linear, exact and case-sensitive match; e.g. a value equal to the third entry gives 2, and
	 * no match gives 0.
	 */
	private int indexOfLanguage(String item)
    {
        String[] list = languages;
        int length = list.length;
 
        if(list != null && length > 0){
	        for(int i=0; i<length; i++){
	            if(item.equals(languages[i]))
	                return i;
	        }
	    }

        return 0;
    }

}
