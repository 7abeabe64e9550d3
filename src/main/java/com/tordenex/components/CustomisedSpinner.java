/*
 * Replaces the spinner's own dropdown with a new SpinnerDialog on each click, with this spinner as
 * the dialog's selection listener. Picking a row calls onClick, which stores the index through
 * setSelection and dismisses the dialog, and the stored index is passed to the next dialog so it
 * opens at the current choice. The adapter is shared: the dialog switches it to its typed layout
 * on gaining focus. When focus returns here while the spinner is open, the adapter is switched
 * back and the listener hears onClosed.
 */
package com.tordenex.components;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.adapter.HyperlinkTopicAdapter;

public class CustomisedSpinner extends Spinner implements DialogInterface.OnClickListener {

	private boolean opened = false;
	private SpinnerEventsListener listener;
	private HyperlinkTopicAdapter adapter;
	public Context context;
	private SpinnerDialog dialog;
	private int selectedIndex = 0;
	private int spinnerType;
	
	public interface SpinnerEventsListener {
		void onClosed();
		void onOpened();
	}	
	
	public CustomisedSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public boolean performClick() {
		opened = true;
		if (listener != null)
			listener.onOpened();
		
		dialog = new SpinnerDialog(context, adapter, CustomisedSpinner.this, selectedIndex, spinnerType);
		if (!context.getResources().getBoolean(R.bool.isTablet)) {
			dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		} 
		if(dialog!=null)
			dialog.show();
		return true;
	}

	public void setSpinnerEventsListener(
			SpinnerEventsListener onSpinnerEventsListener) {
		listener = onSpinnerEventsListener;
	}

	
	public void closeSpinner() {
		opened = false;
		if (listener != null)
			listener.onClosed();
	}

	public boolean isOpened() {
		return opened;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (isOpened() && hasFocus) {
			if (adapter!=null) {
			adapter.setTypedLayout(false);
			adapter.notifyDataSetChanged();
			closeSpinner();
			}
		}
	}

	public void setCustomAdapter(HyperlinkTopicAdapter adapter) {
		this.adapter = adapter;
	}

	public void setSpinnerType(int spinnerType) {
		this.spinnerType = spinnerType;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		setSelection(which);
		dialog.dismiss();
	}
	
	@Override
	public void setSelection(int which) {
		// selectedIndex is updated here for every selection, including ones made from code rather
		// than from the dialog.
		selectedIndex = which;
		super.setSelection(which);
	}
}
