/*
 * Shows a full-screen overlay layout in a PopupWindow centered over an anchor view, and dismisses
 * it on request. Each show builds a new popup, and the dismiss listener clears the popup field, so
 * dismiss only acts while a popup is open.
 */
package com.tordenex.bookshelf;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.ascendlearning.ati.opereader.R;

public class OverlayPopup
{
	
	private Activity activity;
	private PopupWindow popup;
	private LayoutInflater inflater;
	private View anchor;
	private Resources resources;
	

	public OverlayPopup(Activity activity, View anchor)
	{
		super();
		this.activity = activity;
		this.anchor = anchor;
		this.resources = this.activity.getResources();
	}
	
	private void createPopup()
	{
		this.popup = new PopupWindow(this.activity);
		this.inflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
		this.popup.setOutsideTouchable(true);
		this.popup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
            @Override
            public void onDismiss()
            {
            	// Clearing the field here makes a later dismiss a no-op and lets show start from a
            	// fresh window.
            	popup = null;
            }
        });
		this.popup.setBackgroundDrawable(new BitmapDrawable());
	}
	
	public void show()
	{
		createPopup();
		this.popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		View layout = this.inflater.inflate(R.layout.full_screen_bookshelf_overlay, null);
		
		this.popup.setContentView(layout);
		// showAtLocation is posted to the anchor's queue, so it runs after the current UI pass
		// rather than inside show.
		anchor.post(new Runnable()
      	{
            @Override
            public void run()
            {	
                	popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
            }
		});
	}
	
	public void dismiss()
	{
		if(this.popup != null)
			this.popup.dismiss();
	}
}
