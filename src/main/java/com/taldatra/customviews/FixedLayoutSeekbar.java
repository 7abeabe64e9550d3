package com.taldatra.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The reader's page slider (seekBarPages in activity_reader). PageSlider reads the thumb to place
 * its page tooltip over it.
 */
public class FixedLayoutSeekbar extends SeekBar {

	public FixedLayoutSeekbar(Context context) {
		super(context);
	}

	public FixedLayoutSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedLayoutSeekbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** the thumb drawable, whose bounds follow the current progress */
	public Drawable getSeekBarThumb() {
		return getThumb();
	}
}
