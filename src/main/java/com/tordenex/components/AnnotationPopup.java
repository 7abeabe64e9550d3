/*
 * Shows a menu-like popup whose rows are built from PopupItem objects and placed next to an anchor
 * view or a rectangle inside it. The constructor inflates the layout and makes it the content
 * view, addItem appends rows, and a show method then calls BasePopup's prepareWindow and places
 * the window. showAtRect and showAnchored measure the content, choose the side of the target with
 * more vertical room, and cap the scroller height when the rows do not fit. A row click reports
 * the row position and the item's own index to ItemClickListener, and a dismiss after such a click
 * does not notify DismissCallback.
 */
package com.tordenex.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup that looks like a menu.
 */
public class AnnotationPopup extends BasePopup implements PopupWindow.OnDismissListener {

	
	private LayoutInflater inflater;
	private ViewGroup tracks;
	private ScrollView scroller;
	private ImageView arrowDown;
	private ImageView arrowUp;
	private ItemClickListener itemClickListener;
	private DismissCallback dismissCallback;
	private int visibleCount;
	private int itemCount;
	/**
	 * Items and rows are appended together, so a row's position is also its index in this list;
	 * getItem depends on that.
	 */
	private List<PopupItem> items = new ArrayList<PopupItem>();
	private View view;
	private boolean itemSelected;
	/**
	 * insertIndex and itemCount both advance once per addItem call, so rows appear in the order
	 * they were added.
	 */
	private int insertIndex;
	/**
	 * Zero means not measured yet. The first show stores the measured width, and later shows reuse
	 * it even if items were added since.
	 */
	private int popupWidth = 0;
	private int type = 0;

	public interface DismissCallback {
		void onDismissed();
	}

	public interface ItemClickListener {
		void onItemClicked(AnnotationPopup source, int position, int index);
	}

	public AnnotationPopup(Context context) {
		// The one-argument constructor uses type 1.
		this(context, 1);
	}
	
	public AnnotationPopup(Context context, int type) {		
		super(context);
		this.type  = type;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflateContent(R.layout.annotation_menu_popup);
		visibleCount = 5;
		itemCount = 0;
	}
	
	public PopupItem getItem(int index) {
		return (PopupItem) items.get(index);
	}

	public void inflateContent(int resId) {
		// The inflated view is used for measuring and also becomes BasePopup's content view, which
		// keeps prepareWindow from throwing.
		view = (ViewGroup) inflater.inflate(resId, null);

		tracks = (ViewGroup) view.findViewById(R.id.tracks);
		arrowDown = (ImageView) view.findViewById(R.id.arrow_down);
		arrowUp = (ImageView) view.findViewById(R.id.arrow_up);
		scroller = (ScrollView) view.findViewById(R.id.scroller);
		
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(view);
	}

	public void setItemClickListener(ItemClickListener listener) {
		itemClickListener = listener;		
	}

	public void addItem(final PopupItem item) {
		items.add(item);

		String title = item.getText();
		Drawable icon = item.getIcon();
		View container = inflater.inflate(R.layout.custom_popup_item, null);
		ImageView img = (ImageView) container.findViewById(R.id.annotation_icon);
		TextView text = (TextView) container.findViewById(R.id.annotation_name);
		// A null icon or a null title hides that view, so an item can be text-only or icon-only.
		if (icon != null) 
			img.setImageDrawable(icon);
		else
		 img.setVisibility(View.GONE);
			
		if (title != null) 
			text.setText(title);
		else
			text.setVisibility(View.GONE);	
		// Both values are captured per row: position is the row's place in this popup, and index
		// is whatever the caller stored in the item. Example: the third item added, with index 7,
		// reports position 2 and index 7.
		final int position = itemCount;
		final int index = item.getIndex();

		container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (itemClickListener!=null) {
					itemClickListener.onItemClicked(AnnotationPopup.this, position, index);
				}
				// For an unchecked item the click is marked as a selection before dismissing, so
				// onDismiss skips the callback; a checked item leaves the popup open.
				if (!getItem(position).isChecked()) {
					itemSelected = true;
					dismiss();
				}
			}
		});

		container.setOnTouchListener(new View.OnTouchListener() { 
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	
			        // Always returns false so the touch still reaches the click listener. Lifting,
			        // cancelling or touching outside resets the row background to transparent.
			        switch (event.getAction()) {
			        case MotionEvent.ACTION_DOWN:
			        	return false;

			        case MotionEvent.ACTION_OUTSIDE:
			        case MotionEvent.ACTION_UP:
			        case MotionEvent.ACTION_CANCEL:
			            v.setBackgroundResource(android.R.color.transparent);
			            break;
			    }
			    return false;
		    }
		});
		
		container.setFocusable(true);
		container.setClickable(true);
		
		if (this.type==0) {
		}
		tracks.addView(container, insertIndex);
		itemCount++;
		insertIndex++;
	}
		
	public void showAtRect(View anchor, Rect rect) {
		prepareWindow();
		
		itemSelected = false;
		
			// rect is relative to the anchor, and adding the anchor's screen position converts it
			// to screen coordinates. Example: an anchor at (100, 200) with rect (10, 20, 60, 40)
			// gives bounds (110, 220, 160, 240).
			int[] viewLocation = new int[2];
			anchor.getLocationOnScreen(viewLocation);
			
			Rect bounds = new Rect(
					rect.left + viewLocation[0], 
					rect.top + viewLocation[1],
					rect.left + viewLocation[0] + rect.width(),
					rect.top + viewLocation[1] + rect.height());
			
			int width = bounds.width();
			int height = bounds.height();
			int xPos = 0;
			int yPos = 0;
			
			int arrowPos = 0;
			
			boolean onTop = true;
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			measureContent();
			int rootHeight = view.getMeasuredHeight();
			
			if (popupWidth == 0) {
				popupWidth = view.getMeasuredWidth();
			}
			
			int screenWidth = windowManager.getDefaultDisplay().getWidth();
			int screenHeight = windowManager.getDefaultDisplay().getHeight();
			
	
			// Adjust X position
			if (bounds.left + popupWidth > screenWidth) {
				// When the popup would run past the right edge, its right edge is aligned with the
				// target's right edge, clamped at 0. Example: screen 1080, left 900, width 100 and
				// popup 300 give xPos 700, so the popup ends at 1000.
				xPos = bounds.left - (popupWidth - width);
				if (xPos < 0) 
					xPos = 0;
				
				arrowPos = bounds.centerX() - xPos;
			
		
			} else {
				// Otherwise the popup is centred over a target wider than itself, or left-aligned
				// with a narrower one.
				if (width > popupWidth)
					xPos = bounds.centerX() - (popupWidth/2);
				else
					xPos = bounds.left;
				
				arrowPos = bounds.centerX() - xPos;
			}

			int dyTop = bounds.top;
			int dyBottom = screenHeight - bounds.bottom;
	
			// The popup goes on whichever side of the target has more room, and a tie places it
			// below.
			onTop = dyTop > dyBottom;
	
			if (onTop) {
				// Above the target, content taller than the room puts the window at y 15 and
				// shrinks the scroller to dyTop minus the target height. Otherwise the popup's
				// bottom meets the target's top. Example: screen 1920, target 1500 to 1540 and
				// content 600 give yPos 900.
				if (rootHeight > dyTop) {
					yPos = 15;
					scroller.getLayoutParams().height = dyTop - height;
				}
				else
					yPos = bounds.top - rootHeight;
			} else {
				// Below the target, the window starts at the target's bottom edge and the scroller
				// is capped at the space left.
				yPos = bounds.bottom;
	
				if (rootHeight > dyBottom) 
					scroller.getLayoutParams().height = dyBottom;
			}
	
			// Both arrows stay hidden; this method does not position them.
			arrowUp.setVisibility(View.INVISIBLE);
			arrowDown.setVisibility(View.INVISIBLE);
			
			popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	public void showAnchored(View anchor) {
		prepareWindow();
		
		itemSelected = false;
		int[] viewLocation = new int[2];
		anchor.getLocationOnScreen(viewLocation);
		
		// Same placement as showAtRect, except that the target is the whole anchor in screen
		// coordinates.
		Rect bounds = new Rect(viewLocation[0], 
							   viewLocation[1], 
							   viewLocation[0] + anchor.getWidth(),
							   viewLocation[1] + anchor.getHeight());
		
		
		int width = anchor.getWidth();
		int height = anchor.getHeight();
		int xPos = 0;
		int yPos = 0;
		
		int arrowPos = 0;
		
		boolean onTop = true;
		measureContent();
		int rootHeight = view.getMeasuredHeight();
		
		if (popupWidth == 0) {
			popupWidth = view.getMeasuredWidth();
		}
		
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();
		

		// Adjust X position
		if (bounds.left + popupWidth > screenWidth) {
			xPos = bounds.left - (popupWidth - width);
			if (xPos < 0) 
				xPos = 0;
			
			arrowPos = bounds.centerX() - xPos;
		
	
		} else {
			if (width > popupWidth)
				xPos = bounds.centerX() - (popupWidth/2);
			else
				xPos = bounds.left;
			
			arrowPos = bounds.centerX() - xPos;
		}

		int dyTop = bounds.top;
		int dyBottom = screenHeight - bounds.bottom;

		onTop = dyTop > dyBottom;

		if (onTop) {
			if (rootHeight > dyTop) {
				yPos = 15;
				scroller.getLayoutParams().height = dyTop - height;
			}
			else
				yPos = bounds.top - rootHeight;
		} else {
			yPos = bounds.bottom;

			if (rootHeight > dyBottom) 
				scroller.getLayoutParams().height = dyBottom;
		}

		Context context = anchor.getContext();
		boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
		
		// On a non-tablet screen wider than 2000 pixels, the computed x is ignored. The popup is
		// pinned to the top end with the margin resource as its offset from that edge, and the
		// computed y is kept.
		if (!isTablet && screenWidth>2000) {
			Resources resources = context.getResources();
			int margin = resources.getDimensionPixelSize(R.dimen.highlight_popup_right_margin);
			popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.END, margin, yPos);
		}
		else {			
			popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
		}
		
	}

	/**
	 * These gravity-based show methods use the given offsets as they are. Unlike showAtRect and
	 * showAnchored, they do not reset itemSelected and do not measure or cap the content.
	 */
	public void showAtPosition(View parent, int x, int y) {
		prepareWindow();
		popupWindow.showAtLocation(parent, Gravity.TOP | Gravity.END, x, y);
	}
	
	public void showCentered(View parent, int x, int y) {
		prepareWindow();
		popupWindow.showAtLocation(parent, Gravity.CENTER, x, y);
	}
	
	public void showFilled(View parent, int x, int y) {
		prepareWindow();
		popupWindow.showAtLocation(parent, Gravity.FILL, x, y);
	}

	public void setDismissCallback(DismissCallback dismissCallback) {
		// Registering this object as the window's dismiss listener is what makes onDismiss run at
		// all.
		setOnDismissListener(this);
		this.dismissCallback = dismissCallback;
	}

	@Override
	public void onDismiss() {
		// A dismiss that follows an item click has itemSelected set and does not notify the
		// callback.
		if (!itemSelected && dismissCallback!=null)
			dismissCallback.onDismissed();
	}
	
	@Override
	public void setContentLayout(int resId) {
		super.setContentLayout(resId);
	}
	
	public View findContentView(int id) {
		// Looks the id up in the view the window currently shows, which is the inflated menu
		// unless setContentLayout replaced it.
		return popupWindow.getContentView().findViewById(id);
	}

	/**
	 * Measures the content at its full size: the scroller's height cap from an earlier show is
	 * lifted first.
	 */
	private void measureContent() {
		scroller.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
	}
}
