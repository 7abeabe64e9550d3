package com.tordenex.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ascendlearning.ati.opereader.R;

/**
 * Helper base class for various popups.
 * 
 */
public class BasePopup {

	protected Context context;
	protected PopupWindow popupWindow;
	protected WindowManager windowManager;
	protected View contentView;
	protected Drawable background = null;

	/**
	 * Constructor. Creates basic popup window.
	 * 
	 * @param context The view context for building popup.
	 */
	public BasePopup(Context context) {
		this.context = context;
		this.popupWindow = new PopupWindow(context);

		// An outside touch clears the share layout background and closes the popup. Returning
		// false leaves the event to the window.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					clearShareBackground();
					popupWindow.dismiss();
					return false;
				}

				return false;
			}
		});

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Clears the background color of the share layout
	 * when the popup is dismissed by an outside touch.
	 */
	private void clearShareBackground(){
		// context must be an Activity or this cast fails. Nothing happens when the layout has no
		// shareRelativeLayout.
		Activity activity = (Activity)context;
		RelativeLayout relativeLayout = (RelativeLayout)activity.findViewById(R.id.shareRelativeLayout);
		if(relativeLayout != null){
		   relativeLayout.setBackgroundColor(0);
		}
	}		
	
	/**
	 * Runs before every show. setContentView must have been called first, or IllegalStateException
	 * is thrown. The onPrepare hook runs before the window settings are applied.
	 */
	protected void prepareWindow() {
		
		if (contentView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}

		onPrepare();

		// With no background given, an empty BitmapDrawable is used, so the window always has one.
		if (background == null) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popupWindow.setBackgroundDrawable(background);
		}

		// Both sizes wrap content, so the content view's layout decides the window size.
		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		// Outside touches reach the interceptor above, which closes the popup.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(contentView);
		popupWindow.setFocusable(true);
	}

	/**
	 * Set a custom content view on the popup window.
	 * 
	 * @param contentView The content view.
	 */
	public void setContentView(View contentView) {
		this.contentView = contentView;
		popupWindow.setContentView(contentView);
		popupWindow.setFocusable(true);
	}

	/**
	 * Sets the content view on the popup window.
	 * 
	 * @param resId The resource identifier of the content view.
	 */
	public void setContentLayout(int resId) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(inflater.inflate(resId, null));
	}

	/**
	 * Sets listener on dismission of the popup window.
	 * 
	 * @param listener The listener called onDismiss.
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popupWindow.setOnDismissListener(listener);
	}

	/**
	 * Called directly before popup window is displayed.
	 */
	protected void onPrepare() {
	}

	/**
	 * Dismiss the popup window.
	 */
	public void dismiss() {
		popupWindow.dismiss();
	}

	protected void onDismiss() {
	}
}
