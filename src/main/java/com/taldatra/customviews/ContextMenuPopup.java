package com.taldatra.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is used to dynamically create a list of {@link PopupWindow} menu.
 * Contains static methods for obtaining the {@link PopupWindow} and needed calculations 
 * to setup the {@link PopupWindow}.
 */

public class ContextMenuPopup {

	/**
	 * These fields are static and shared by every popup; resources must be set by
	 * createPopupWindow before any adapter or padding code runs.
	 */
	private static Resources resources;
    private static int listHeight;
	private static int itemHeight;

	/**
	 * Creates and returns a {@link PopupWindow} that is populated with items
	 * from the {@link ArrayList} of {@link HashMap} passed in to it 
	 * 
	 * @param listData {@link ArrayList} of {@link HashMap} that is used to populate the PopupWindow
	 * @param context {@link Context}
	 * @param currentListView {@link ListView} that is used for packing the items from ArrayList
	 * @return {@link PopupWindow} for the respective {@link Context} and listData
	 */
	public static PopupWindow createPopupWindow(
			ArrayList<HashMap<String, Object>> listData, Context context,
			ListView currentListView) {

		// This is assigned first because the adapter's getView reaches getDimensionPixels, which
		// reads this field.
		resources = context.getResources();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_popup_window, null);

		// creates the popup window from the inflated layout
		PopupWindow popup = new PopupWindow(layout);
		
		// The background is set together with outside-touchable so touches outside the popup can
		// dismiss it.
		Drawable shadowDrawable = resources.getDrawable(R.drawable.context_menu_shadow);
		popup.setBackgroundDrawable(shadowDrawable);
		popup.setOutsideTouchable(true);
		popup.setAnimationStyle(android.R.style.Animation_Dialog);

		// attach adapter to listView and set size of the popup
		ListAdapter adapter = createAdapter(listData, context);
		currentListView.setAdapter(adapter);
		popup.setFocusable(true);

		int popupWidth = resources.getDimensionPixelSize(R.dimen.
                                    							bookshelf_context_menu_width);
		popup.setWidth(popupWidth);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// setting the appropriate properties to list view
		currentListView.setCacheColorHint(resources.getColor(R.color.transparent));
		currentListView.setHovered(false);
		currentListView.setDivider(new ColorDrawable(resources.
				    getColor(R.color.contextMenuDivider)));
		
		currentListView.setDividerHeight((int) (resources.getDimension(R.dimen.
				                                                 contextDivider)));
		// The list view replaces the inflated layout as the content, so the layout passed to the
		// constructor is not what is shown.
		popup.setContentView(currentListView);

		return popup;
	}

	/**
	 * Getting the labels from the list of HashMaps 
	 * for creating the adapter
	 * 
	 * @param list
	 * @return String[]
	 */
	private static String[] getLabels(ArrayList<HashMap<String, Object>> list) {

		int length = list.size();
		String[] labels = new String[length];
		for (int i = 0; i < length; i++) {

			HashMap<String, Object> singleMap = list.get(i);
			// Every map must hold a non-null "label", or toString throws; an empty list gives an
			// empty array.
			labels[i] = singleMap.get("label").toString();
		}
		return labels;
	}

	/**
	 * Creation and binding of adapter for given item list
	 * 
	 * @param listData
	 * @param context
	 * @return adapter showing the labels of listData
	 */
	@SuppressWarnings("deprecation")
	private static ArrayAdapter<String> createAdapter(
			final ArrayList<HashMap<String, Object>> listData,
			final Context context) {

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                  		       android.R.layout.simple_list_item_1, getLabels(listData))
		{

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				HashMap<String, Object> hmap = listData.get(position);
				String label = hmap.get("label").toString();
				// A new TextView is built on every call and convertView is ignored; the tag
				// carries the entry's "id" value.
				TextView item = new TextView(context);
				item.setText(label);
				item.setTag(hmap.get("id"));
				item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				applyItemPadding(item);
			
				item.setTextColor(context.getResources().
						               getColor(R.color.popupTextColor));

				item.setBackgroundResource((R.drawable.list_item_selector));
				
				return item;
			}
		};

		// The item height is worked out here from the same padding and text size that getView
		// gives each item, so it is known before any item has been drawn. For example, top and
		// bottom padding of 8 px and a 32 px text size give 10 + 8 + 8 + 32 = 58.
		setItemHeight((int) (10 + getDimensionPixels(R.dimen.contextMenuPaddingTop)
				+ getDimensionPixels(R.dimen.contextMenuPaddingBottom)
				+ TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
						resources.getDisplayMetrics())));
		listHeight = (getItemHeight() * adapter.getCount());
		adapter.notifyDataSetChanged();

		return adapter;
	}

	/**
	 * apply padding to each item of the list 
	 * @param target
	 */
	private static void applyItemPadding(TextView target)
	{
		int leftPadding = getDimensionPixels(R.dimen.
				                                contextMenuPaddingLeft);
		int rightPadding = getDimensionPixels(R.dimen.
				                                contextMenuPaddingRight);
	
		int topPadding = getDimensionPixels(R.dimen.
				                               contextMenuPaddingTop);
		
		int bottomPadding = getDimensionPixels(R.dimen.
				                                contextMenuPaddingBottom);
	
		
		 target.setPadding(leftPadding, topPadding, rightPadding, 
				                  bottomPadding);
	}
	
	/**
	 * Convenience method for getting the dimension in pixels for padding
	 * @param dimenConstant
	 * @return dimension in pixels of the given constant
	 */
	private static int getDimensionPixels(int dimenConstant)
	{
		return resources.getDimensionPixelSize(dimenConstant);
	}
	/**
	 * Get the height of the popup list that contains the items 
	 * @return height of popup list
	 */
	public static int getListHeight() {

		// This holds the value from the most recent createAdapter call.
		return listHeight;
	}

	/**
	 * Set the height of each item in the popup 
	 * @param height
	 */
	private static void setItemHeight(int height)
	{
		itemHeight = height;
	}
	/**
	 * Get the height of each item in popup
	 * @return height of each item
	 */
	private static int getItemHeight()
	{
		return itemHeight;
	}

}
