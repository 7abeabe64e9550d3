/*
 * Shows annotation actions in a PopupWindow placed at a point given in JSON, and forwards the
 * chosen item to an AnnotationActionListener. The popup is built once in the constructor. Each
 * call to show inflates new content, picks a width, fills an AnnotationListAdapter with the JSON
 * items and positions the popup. Item tags are split into action and parameters by dispatchAction,
 * while highlight actions go straight to onActionWithData. Dismissal sets the popup field to null,
 * and the null checks later in the class depend on that.
 */
package com.tordenex.reader.annotation2;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.adapter.AnnotationListAdapter;
import com.tordenex.reader.feeds.FeedsActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationMenu {

	/**
	 * Called without a null check on every click, so setListener must run before the menu is used.
	 */
	private AnnotationActionListener listener;
	/**
	 * Becomes null once the popup is dismissed.
	 */
	private PopupWindow popupWindow;
	private Activity activity;
	private Resources resources;
	private View anchorView;
	private LayoutInflater inflater;

	public AnnotationMenu(Activity activity, View anchorView) {
		this.activity = activity;
		this.anchorView = anchorView;
		resources = activity.getResources();
		initPopup();
	}

	private void initPopup() {
		popupWindow = new PopupWindow(activity);

		popupWindow.setWidth(resources.getDimensionPixelSize(R.dimen.annotation_menu_width));
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

		// Together with the transparent background and focusable flag, this lets a touch outside
		// the popup close it.
		popupWindow.setOutsideTouchable(true);

		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				popupWindow = null;
			}
		});

		popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		popupWindow.setFocusable(true);

	}

	public void show(ArrayList<JSONObject> list, JSONObject position, float zoomLevel, boolean translate, boolean isHighlight) {
		View view = inflater.inflate(R.layout.annotation_menu_popupwindow, null);
		// The right and bottom padding both come from the contextMenuPaddingRight dimension.
		view.setPadding(0, 0, activity.getResources().getDimensionPixelSize(R.dimen.contextMenuPaddingRight), activity.getResources()
				.getDimensionPixelSize(R.dimen.contextMenuPaddingRight));
		popupWindow.setContentView(view);

		// our adapter instance
		ListView listView = (ListView) popupWindow.getContentView().findViewById(R.id.listViewPopupWindow);
		final ImageView arrow = (ImageView) popupWindow.getContentView().findViewById(R.id.arrow);
		arrow.setVisibility(View.GONE);
		AnnotationListAdapter adapter = new AnnotationListAdapter(activity, R.layout.annotation_menu_item, list) {

			@Override
			public void onAnnotationClick(View v) {
				String type = (String) v.getTag();
				// Tags take the form action_params, for example color_yellow gives color. A delete
				// tag leaves the menu open, and any other tag closes it before dispatching.
				String typeName = type.split("_")[0];
				// verify if it's a delete action or not
				if (!typeName.equals("delete"))
					popupWindow.dismiss();
				dispatchAction(type);
			}

			@Override
			public void onHighlightAction(String annoType, String bookmarkId, String highlightId) {
				popupWindow.dismiss();
				listener.onActionWithData(annoType, bookmarkId, highlightId);
			}

		};

		// Width rules are applied in order and the last match wins. In FeedsActivity the width is
		// annotation_menu_width minus cut_annotation_menu_width, even when isHighlight is true.
		if (isHighlight) {
			popupWindow.setWidth(resources.getDimensionPixelSize(R.dimen.highlight_annotation_width));
		}

		// if we're in the feeds page then hide cut menu and add arrow
		if (activity instanceof FeedsActivity) {
			popupWindow.setWidth(resources.getDimensionPixelSize(R.dimen.annotation_menu_width)
					- resources.getDimensionPixelSize(R.dimen.cut_annotation_menu_width));
			adapter.setEditable(false);
			arrow.setVisibility(View.VISIBLE);
		}

		listView.setAdapter(adapter);
		positionPopup(position, zoomLevel, translate);
	}

	private void dispatchAction(String actionTag) {
		String action = actionTag.split("_")[0];
		// replace removes every occurrence of action plus underscore, not only the prefix. A tag
		// without an underscore yields params equal to the whole tag, for example copy gives
		// onAction("copy", "copy").
		String params = actionTag.replace(action + "_", "");
		listener.onAction(action, params);
	}

	/**
	 * With translate set, fixed offsets are subtracted; otherwise both coordinates are scaled by
	 * zoomLevel. Compound assignment truncates to int, so x=101 at zoom 1.5 gives 151. If x or y
	 * is missing, the JSONException skips all adjustment and any coordinate not yet read stays 0.
	 */
	private void positionPopup(JSONObject pos, float zoomLevel, boolean translate) {

		int x = 0;
		int y = 0;
		try {
			x = pos.getInt("x");
			y = pos.getInt("y");
			if (translate){
				x -= resources.getDimensionPixelSize(R.dimen.offset_value_width);
				y -= resources.getDimensionPixelSize(R.dimen.offset_value_height);

			}
			else {
				y *= zoomLevel;
				x *= zoomLevel;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Skipped once a dismissal has nulled the popup, so showing after dismissal does nothing
		// here.
		if (popupWindow != null && anchorView != null) {
			popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);

		}
	}

	public void setListener(AnnotationActionListener listener) {
		this.listener = listener;
	}

	public void dismissPopup() {
		// PopupWindow must be touched on the UI thread, so the dismissal is posted there and this
		// method can be called from other threads.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}

			}
		});

	}

}
