/*
 * Feeds a picker of chapters and topics built from JSON objects. Position 0 is never enabled, and
 * when it has no topicId it shows a dimmed prompt. With typedLayout off, every closed view shows
 * the title at selectedIndex. With it on, getView and getDropDownView both inflate a chapter or a
 * topic layout based on the isChapter flag. In those layouts the row at selectedIndex shows a
 * marker image, and the text view's id is set from the item's numeric bookId or topicId.
 */
package com.tordenex.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HyperlinkTopicAdapter extends BaseAdapter{

	private ArrayList<JSONObject> items = new ArrayList<JSONObject>();
	private Context context;
	private boolean typedLayout = false;
	/**
	 * Index of the chosen item; both setters write it, and it decides which title the closed view
	 * shows and which row gets the marker.
	 */
	int selectedIndex = 0;
	
	public HyperlinkTopicAdapter(Context context, ArrayList<JSONObject> items){
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (!typedLayout) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			View row = inflater.inflate(R.layout.adapter_textview, parent, false);
			
			TextView textView = (TextView) row.findViewById(R.id.custom_view);
			textView.setAlpha(1f);
			
			// This position's data is used only to decide on the prompt; otherwise the text comes
			// from selectedIndex, so the same title appears whatever position is asked for.
			if (position==0 && items.get(position).has("topicId")==false) {
				textView.setAlpha(0.5f);
				textView.setText(context.getResources().getString(R.string.ANNOTATION_HYPERLINK_PLEASE_SELECT));
			} else{
				try {
					
					if(items.get(selectedIndex).has("title"))
						textView.setText(items.get(selectedIndex).getString("title"));
					
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return row;
		}

		int type = getItemViewType(position);        
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View view = null;

		switch (type) {
		case 0:
			view = inflater.inflate(R.layout.adapter_textview_chpter, parent, false);
			break;
		case 1:
			view = inflater.inflate(R.layout.adapter_textview_topic, parent, false);
			break;
		default:
			break;
		}
		LinearLayout labelContainer = (LinearLayout) view.findViewById(R.id.chapter_topic_label_container);
		TextView textView = (TextView) view.findViewById(R.id.custom_view);
		ImageView imageView = (ImageView) view.findViewById(R.id.custom_view_image);
		imageView.setVisibility(View.INVISIBLE);

		try {

			textView.setAlpha(1f);
			if (position==0 && items.get(position).has("topicId")==false) {
				textView.setAlpha(0.5f);
				textView.setText(context.getResources().getString(R.string.ANNOTATION_HYPERLINK_PLEASE_SELECT));
				
			} else{

				if(items.get(position).has("title"))
					textView.setText(items.get(position).getString("title"));

				// Integer.valueOf later needs a decimal string; a value such as "12a" throws
				// NumberFormatException, which the generic catch logs, leaving the view's existing
				// id.
				String itemId;
				// bookId takes precedence over topicId. If neither key exists, getString throws
				// JSONException, the marker and id steps are skipped, and the error is only
				// logged.
				if(  items.get(position).has("bookId"))
					itemId = items.get(position).getString("bookId");
				else
					itemId = items.get(position).getString("topicId");

				if(position==selectedIndex) {
					imageView.setVisibility(View.VISIBLE);				
				}

				// use the item's id as the view id
				textView.setId(Integer.valueOf(itemId));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{

			// Runs even after a caught exception, so prompt rows still get their white parent
			// background.
			highlightPlaceholder(textView);
		}
		return view;
	}

	private void highlightPlaceholder(TextView textView) {

		// Matches on the displayed text rather than the position, and casts the parent to
		// RelativeLayout, so the text view's parent in the row layouts has to be one.
		if (textView.getText().equals(context.getResources().getString(R.string.ANNOTATION_HYPERLINK_PLEASE_SELECT))) {

			RelativeLayout parent = (RelativeLayout) textView.getParent();
			parent.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
	}
	
	public void setSelectedIndex(int selectedIndex){
		this.selectedIndex = selectedIndex;
	}
	
	public void setCurrentIndex(int selectedIndex){
		this.selectedIndex = selectedIndex;
	}

	public void setTypedLayout(boolean typed) {
		this.typedLayout = typed;
	}

	@Override
	public int getItemViewType(int position) {
		// isChapter true gives type 0 (chapter layout) and false gives 1 (topic layout); a missing
		// key or an unreadable value falls back to 0.
		try {
			if(items.get(position).has("isChapter"))
				return items.get(position).getBoolean("isChapter") ? 0 : 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {

		// Below API 21, two view types are declared to match the two values getItemViewType
		// returns; from 21 on, the base adapter's count is used.
		if (Build.VERSION.SDK_INT >= 21) {
			return super.getViewTypeCount();
		} else {
			return 2;
		}
	}
	
	@Override
	public View getDropDownView(final int position, View convertView, ViewGroup parent) {

		int type = getItemViewType(position);        
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View view = null;

		switch (type) {
		case 0:
			view = inflater.inflate(R.layout.adapter_textview_chpter, parent, false);
			break;
		case 1:
			view = inflater.inflate(R.layout.adapter_textview_topic, parent, false);
			break;
		default:
			break;
		}
		LinearLayout labelContainer = (LinearLayout) view.findViewById(R.id.chapter_topic_label_container);
		TextView textView = (TextView) view.findViewById(R.id.custom_view);
		ImageView imageView = (ImageView) view.findViewById(R.id.custom_view_image);
		imageView.setVisibility(View.INVISIBLE);
		
		try {
			textView.setAlpha(1f);
			if (position==0 && items.get(position).has("topicId")==false) {
				textView.setAlpha(0.5f);
				textView.setText(context.getResources().getString(R.string.ANNOTATION_HYPERLINK_PLEASE_SELECT));
			} else {

				// Unlike getView, this reads title without a has check, so an item lacking it
				// throws before the id and the marker are set.
				textView.setText(items.get(position).getString("title"));

				String itemId;
				if(  items.get(position).has("bookId"))
					itemId = items.get(position).getString("bookId");
				else
					itemId = items.get(position).getString("topicId");

				if(position==selectedIndex){
					imageView.setVisibility(View.VISIBLE);				
				}
				textView.setId(Integer.valueOf(itemId));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		// Position 0 is never selectable, which keeps the first row out of the user's choices.
		if (position == 0) {
			return false;
		}
		return super.isEnabled(position);
	}
	
	public void setItems(ArrayList<JSONObject> items){
		// The list held until now is emptied in place before the reference is switched, and any
		// other holder of that list will see it empty.
		this.items.clear();
		this.items = items;
	}
	
}
