/*
 * Lists the adapter's rows in a dialog and reports the tapped position to selectionListener,
 * leaving dismissal to that listener, while Cancel dismisses without reporting. Phones get a
 * no-action-bar theme plus the layout's own title, divider and Cancel button. Tablets hide those
 * and set the dialog window title instead. The initial selectedIndex is applied to the list in the
 * constructor and again by a handler runnable 10 ms later, and gaining focus switches the shared
 * adapter to its typed layout.
 */
package com.tordenex.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.adapter.HyperlinkTopicAdapter;

public class SpinnerDialog extends Dialog implements android.view.View.OnClickListener, AdapterView.OnItemClickListener {

	public Context context;
	Button cancelButton;
	TextView titleText;
	String title;
	private boolean isTablet = false; 
	View divider;	
	public DialogInterface.OnClickListener selectionListener;
	private HyperlinkTopicAdapter adapter;
	private ListView listView;
	private int selectedIndex = 0;
	private Handler handler = new Handler(); 
	
    Runnable scrollRunnable = new Runnable() {
    	public void run() { 
	          refreshSelection();
	    } 
	};
	
	public SpinnerDialog(Context context, HyperlinkTopicAdapter adapter, DialogInterface.OnClickListener selectionListener, int selectedIndex, 
			int spinnerType) {
		super(context);
		this.adapter = adapter;

		if (context.getResources().getBoolean(R.bool.isTablet)){
			isTablet = true;
		}else{ 
			/*Setting the theme for the spinner dialog with no action bar*/
			getContext().setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);

			isTablet = false;
		}
		// The phone theme is set before setContentView, so the inflated layout picks it up.
		setContentView(R.layout.custom_spinner);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		titleText = (TextView) findViewById(R.id.titleText);
		
		divider =  findViewById(R.id.divider);
		
		cancelButton.setOnClickListener(this);
		this.selectionListener = selectionListener;
		// context has to be assigned before applyTitle runs, because applyTitle reads it.
		this.context = context;
		
		applyTitle(spinnerType);
		if(isTablet) {
		setTitle(title);
		    setTitleVisibility(View.GONE);
		    setCancelVisibility(View.GONE);
	    }
		else{
			setTitleVisibility(View.VISIBLE);	    
			setCancelVisibility(View.VISIBLE);
		}
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setSelection(selectedIndex);
		listView.setOnItemClickListener(this); 
		this.selectedIndex = selectedIndex;
		handler.postDelayed(scrollRunnable, 10);
	}

	public void applyTitle(int spinnerType) {
		
		// Any spinnerType other than 1 or 2 leaves title null, so the title shows no text.
		if(spinnerType == 1)
			title = context.getResources().getString(R.string.ANNOTATION_HYPERLINK_SELECT_BOOK);
		else if(spinnerType == 2)
			title = context.getResources().getString(R.string.COMMON_CHAPTER_HEADER);
	}

	/**
	 * Run by scrollRunnable to repeat the selection made in the constructor.
	 */
	public void refreshSelection() {
		listView.setSelection(selectedIndex);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (adapter!=null) {
				adapter.setTypedLayout(true);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnCancel) {
			this.dismiss();
		} else {
			if (selectionListener!=null) 
				selectionListener.onClick(this, -1);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position goes to the listener unchanged; the spinner uses it for setSelection and
		// then dismisses this dialog.
		if (selectionListener!=null) 
			selectionListener.onClick(this, position);
	}
	
	private void setTitleVisibility(int visibility) {
		if(titleText != null) {
			titleText.setVisibility(visibility);
			// The divider follows the title's visibility, and the title text is set at the same
			// time.
			divider.setVisibility(visibility);
			titleText.setText(title);
		}
	}		
	
	private void setCancelVisibility(int visibility) {
		if(cancelButton != null) {
			cancelButton.setVisibility(visibility);
		}
	}	
}
