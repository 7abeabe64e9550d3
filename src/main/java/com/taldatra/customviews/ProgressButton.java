/*
 * Draws a round progress indicator as a light grey ring with a blue arc over it, both stroked 3 dp
 * wide. setProgress clamps the value and calls invalidate, and onDraw fits the largest square into
 * the padded area, centres it, and draws the ring and the arc in that square.
 */
package com.taldatra.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round download progress indicator (progressBarEnrichment in the file annotation rows,
 * progressBarOverview on the book overview, progressBarListView in the voice feed rows): a grey
 * ring with an arc clockwise from the top for the percentage downloaded.
 */
public class ProgressButton extends View {

	private static final int MAX_PROGRESS = 100;

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int progress = 0;

	public ProgressButton(Context context) {
		super(context);
		init();
	}

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The stroke is 3 dp converted to pixels; at density 2.0 it is 6 px wide.
		float strokeWidth = 3 * getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(strokeWidth);
		ringPaint.setColor(Color.LTGRAY);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(strokeWidth);
		progressPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
	}

	/** percent downloaded, 0 to 100; values outside are clamped */
	public void setProgress(int progress) {
		// Clamping keeps the sweep between 0 and 360 degrees; 150 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A stroke is centred on the oval's edge, so the oval is inset by half the stroke width to
		// keep the whole line inside the square.
		float inset = ringPaint.getStrokeWidth() / 2;
		// The square is the smaller padded side; a 100 by 60 content area gives a 60 px square
		// with 20 px to spare on each side of it.
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
		canvas.drawOval(bounds, ringPaint);
		// Zero degrees is three o'clock, so -90 starts at the top; progress 25 sweeps 90 degrees,
		// and useCenter false draws only the arc, not a wedge.
		canvas.drawArc(bounds, -90, 360f * progress / MAX_PROGRESS, false, progressPaint);
	}
}
