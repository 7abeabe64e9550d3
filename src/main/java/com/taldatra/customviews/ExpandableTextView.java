package com.taldatra.customviews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Text that shows its first lines, ending in an ellipsis, and opens to the whole text when tapped
 * (tapped again, it closes). Used for the book description on the overview (txt_desc) and the
 * note text of the feed rows (txt_content). New text always starts closed.
 */
public class ExpandableTextView extends TextView implements View.OnClickListener {

	private static final int COLLAPSED_LINES = 4;

	private boolean initialized;
	private boolean expanded;

	public ExpandableTextView(Context context) {
		super(context);
		init();
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setEllipsize(TextUtils.TruncateAt.END);
		setOnClickListener(this);
		initialized = true;
		applyState(false);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// TextView's own constructor sets the text before this class has initialized.
		if (initialized)
			applyState(false);
	}

	@Override
	public void onClick(View view) {
		applyState(!expanded);
	}

	private void applyState(boolean expand) {
		expanded = expand;
		setMaxLines(expand ? Integer.MAX_VALUE : COLLAPSED_LINES);
	}
}
