package com.taldatra.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout of the note and weblink annotation screens (note_view, weblink_view). The window
 * resizes it when the soft keyboard opens or closes, so a drop in the height it is offered means
 * the keyboard was shown and a rise means it was hidden.
 */
public class CustomLayoutKeyboardListener extends RelativeLayout {

	public interface OnSoftKeyboardListener {
		void onShown();

		void onHidden();
	}

	private OnSoftKeyboardListener softKeyboardListener;

	public CustomLayoutKeyboardListener(Context context) {
		super(context);
	}

	public CustomLayoutKeyboardListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomLayoutKeyboardListener(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
		softKeyboardListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int offeredHeight = MeasureSpec.getSize(heightMeasureSpec);
		int currentHeight = getHeight();
		// Before the first layout there is no height to compare with.
		if (softKeyboardListener != null && currentHeight > 0) {
			if (offeredHeight < currentHeight) {
				softKeyboardListener.onShown();
			} else if (offeredHeight > currentHeight) {
				softKeyboardListener.onHidden();
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
