/*
 * Drives page navigation from a seek bar whose progress is a zero-based page index. setPages sets
 * the range and installs the change listener. A touch drag calls onPageSelected, which shows a
 * title tooltip above the thumb and sends the listener a JSON string with the one-based page
 * number and noCallback true. setCurrentPage moves the bar from code without reporting a page, and
 * the dragging and skipTooltip flags are shared between the listener and showTooltip.
 */
package com.tordenex.reader.pagination;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.customviews.FixedLayoutSeekbar;
import com.tordenex.main.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

import org.a.a.a.b.d;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *   PageSlider.java
 *   Allows the user to quickly navigate to the different pages in the content via slider
 *
 */

@SuppressLint("NewApi")
public class PageSlider extends Observable {

    private FixedLayoutSeekbar seekBar;
    private FrameLayout sliderContainer;
    private LinearLayout tooltip;
    private TextView tooltipText;
     private ArrayList<HashMap<String, String>> pageTitles ;
    private Activity activity;
    private GoToPageListener pageListener;
    private int viewHeight;
    private int tooltipOffset;
    private ImageButton backButton;
    private TextView bookTitle;
    private Boolean dragging = false;
    Integer progress = 0;
    private Boolean skipTooltip = false;


    public PageSlider(Activity activity, View slider, Boolean verticalSlider)
    {
        this.activity = activity;
        seekBar = (FixedLayoutSeekbar) slider.findViewById(R.id.seekBarPages);
        sliderContainer = (FrameLayout) slider.findViewById(R.id.paginationSlider);
        sliderContainer.setVisibility(View.VISIBLE);
        tooltip = (LinearLayout) slider.findViewById(R.id.sliderTooltip);
        tooltipText = (TextView) tooltip.findViewById(R.id.sliderInfo);
        backButton=(ImageButton)slider.findViewById(R.id.hyperlink_back);
        bookTitle=(TextView)slider.findViewById(R.id.txtBookTitle);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    seekBar.setVisibility(View.VISIBLE);
                    tooltip.setVisibility(View.INVISIBLE);
                }
            });

        // The height and tooltip offset are read once here and not refreshed; a View reports 0 for
        // its size before it is laid out.
        viewHeight = slider.getHeight();
        // Offset by the back button width plus its padding
        int buttonPadding = (int) activity.getResources().getDimension(R.dimen.reader_overview_padding);
        tooltipOffset = backButton.getWidth()+buttonPadding;


    }
    public void setPages(Integer total, ArrayList<HashMap<String, String>> pageList)
    {
        pageTitles = pageList;
        // Progress runs from 0 to total - 1, so for 10 pages the max is 9.
        seekBar.setMax(total - 1);
        // Each call installs a new listener, replacing the one set earlier.
        bindSeekBar(seekBar);
    }



    @SuppressLint("NewApi")
    protected void bindSeekBar(SeekBar seekBar)
    {
    	
       seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
               @SuppressLint("NewApi")
            @Override
               public void onProgressChanged(SeekBar s, int pg, boolean fromTouch) {
            	   // A setProgress call from code reports fromTouch false, which clears dragging
            	   // and sends nothing to the listener.
            	   dragging=fromTouch;
                   if (dragging)
                   {
                       progress = pg;
                       onPageSelected(progress);
                   }

               }

               @Override
               public void onStartTrackingTouch(SeekBar s) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar s) {
                   hideTooltip();
                   // Makes the next showTooltip call skip showing and reset the flag, so the first
                   // progress change of a later drag shows no tooltip.
                   skipTooltip = true;

               }
       });
    }

     protected void onPageSelected(Integer pageIndex)
     {
         String selPage="";
	     String title = null;
         if (pageTitles != null && pageTitles.size() > 0)
	     {
	         title = getPageTitle(pageIndex);
	         showTooltip(title);
	     }
         // Converts the zero-based index to a one-based page: index 4 becomes "5", sent as
         // {"pageNumber":"5","noCallBAck":true}.
         int selectedPage=Integer.valueOf(pageIndex);
         selectedPage=selectedPage+ 1;
         selPage = Integer.toString(selectedPage);
         JSONObject json=null;
         try {
             json = new JSONObject();
             json.put("pageNumber", selPage);
             json.put("noCallBAck", true);
         } catch (JSONException e) {
             e.printStackTrace();
         }
         // pageListener must already be set through setCallback before any drag, or this call
         // fails.
         pageListener.onPageEntered(json.toString(), true);
     }
  
     
    private String getPageTitle(Integer index)
    {
    	// Each list entry is a map keyed by its own index as text, so index 3 reads
    	// pageTitles.get(3).get("3"). An index past the end of the list gives "", and a missing
    	// key gives null.
    	String pgIndex = Integer.toString(index);
         HashMap<String,String> pgV=new HashMap<String,String>();

         String pageTitle = "";
		 if (index<pageTitles.size()){
			 pgV = pageTitles.get(index);
	         pageTitle = pgV.get(pgIndex);
		 }
         
        return pageTitle;
    }

    
    protected void showTooltip(String titleText)
    {
        // Hidden first, so a skipped call leaves no stale tooltip.
        tooltip.setVisibility(View.INVISIBLE);
        if (dragging && !skipTooltip)
        {
            tooltipText.setText(titleText);
            Rect thumbRect = seekBar.getSeekBarThumb().getBounds();
            Integer tooltipMiddle = tooltipText.getWidth() / 2;

            // Centers the tooltip on the thumb, shifted by the back-button offset and minus 5:
            // thumb center 200, offset 60 and text width 80 give 200 - 5 + 60 - 40 = 215.
            Integer l =  thumbRect.centerX()-5 + tooltipOffset - tooltipMiddle;

            tooltip.setX(l);
            tooltip.setVisibility(View.VISIBLE);
        }
        else
        {
            skipTooltip = false;
        }
    }

    private void hideTooltip()
    {
        tooltip.setVisibility(View.INVISIBLE);
    }

    public void setCurrentPage(Integer pageNumber)
    {
        dragging = false;
        if(AppState.isOffline) {
            seekBar.setProgress(pageNumber);
        }else{
            seekBar.setProgress(pageNumber);
        }
    }

    public void setCallback(d callback) {
        // A callback that is not a GoToPageListener throws ClassCastException here.
        this.pageListener = (GoToPageListener) callback;
    }


}
