/*
 * Shows a four-colour highlight picker anchored to a view and reports the chosen colour to a
 * ReaderViewMediator. show() puts the layout into the AnnotationPopup, looks up the four buttons
 * and makes this object their click handler. onClick maps the clicked button id to a highlight
 * name and passes it to setSelectedText.
 */
package com.tordenex.reader.annotation.highlight;

import android.app.Activity;
import android.view.View;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.components.AnnotationPopup;
import com.tordenex.reader.mediator.ReaderViewMediator;

public class HighlightPopup implements View.OnClickListener
{
	private Activity activity;
	private AnnotationPopup popup;
	private ReaderViewMediator listener;
	private View anchorView;
	/**
	 * These stay null until show() binds them from the popup's layout, so attachListeners can only
	 * run after bindButtons.
	 */
	private View yellowButton,greenButton,pinkButton,blueButton;


	public HighlightPopup(Activity context, View anchor)
	{
		activity = context;	
		popup = new AnnotationPopup(context);
		anchorView=anchor;
	
	}
	

	public void show()
	{

		popup.setContentLayout(R.layout.highlight_popup);
		bindButtons();
		popup.showAnchored(anchorView);
		attachListeners();
	}
	

	/**
	 * Maps btnColor1 to btnColor4 to the yellow, green, pink and blue highlight names.
	 */
	public void onClick(final View view)
	{
		String highLightValue="";
		
		switch(view.getId())
		{
			case R.id.btnColor1:
				highLightValue="op_highlightYellow";
				break;
			case R.id.btnColor2:
				highLightValue="op_highlightGreen";
				break;
			case R.id.btnColor3:
				highLightValue="op_highlightPink";
				break;						
			case R.id.btnColor4:
				highLightValue="op_highlightBlue";
				break;
		
		}	
		// Reads the field once into a local, so the null check and the call use the same
		// reference.
		ReaderViewMediator plugin = this.listener;

		if(plugin != null)
		{
			plugin.setSelectedText(highLightValue);

		}

	}

	/**
	 * Can be called before or after show(); clicks made while no listener is set are ignored.
	 */
	public void setListener(ReaderViewMediator list)
	{
		listener = list;
	}

	private void bindButtons()
	{

		yellowButton = popup.findContentView(R.id.btnColor1);
		greenButton=popup.findContentView(R.id.btnColor2);
		pinkButton=popup.findContentView(R.id.btnColor3);
		blueButton=popup.findContentView(R.id.btnColor4);
		
	
		onButtonsBound();
		attachListeners();
	}

	private void onButtonsBound()
	{


	}

	private void attachListeners()
	{
		yellowButton.setOnClickListener(this);
		greenButton.setOnClickListener(this);
		pinkButton.setOnClickListener(this);
		blueButton.setOnClickListener(this);
		
		
	}
	public void dismissPopup() 
	{
		// Posted to the UI thread so dismissPopup can be called from any thread; the dismissal
		// happens later, not before this method returns.
		activity.runOnUiThread(new Runnable() {


			public void run() {
				if (popup != null)
				{
					popup.dismiss();
				}
			}
		});
	}
}
