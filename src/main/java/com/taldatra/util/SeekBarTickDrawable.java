/*
 * Draws a labelled, tick-marked track for ComboSeekBar: a thin gray line, a thicker colored
 * segment from the first tick up to the selected one, a dot at each tick, and each tick's label
 * above or below it. ComboSeekBar supplies the tick list with each item's x position, index, label
 * and selected flag, and draw reads them without changing them. The constructor measures text
 * height and converts dp sizes once; getIntrinsicHeight derives the drawable's height from those
 * values, and draw centers everything vertically on half of it.
 */
package com.taldatra.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.util.Iterator;
import java.util.List;

/**
 * The seek bar for ComboSeekBar is drawn here.
 */
public class SeekBarTickDrawable extends Drawable {

    /**
     * Supplies the context whose display metrics are used for dp conversion.
     */
    private final ComboSeekBar seekBar;

    private final Drawable track;
    private List<ComboSeekBar.ComboItem> ticks;

    private final Paint unselectedPaint;
    private Paint selectedPaint;
    private final Paint trackPaint;
    private Paint dotPaint;
    private Paint progressPaint;
    private float labelSpacing;

    private int textHeight;
    private float dotRadius;

    /**
     * Height of the bar track needs to be taken into account, because the
     * drawable extends beyond its own height;
     */
    private float baseHeight;
    
    /**
     * Whether labels are alternated or not.
     */
    private boolean alternateLabels=true;

    /**
     * Text size for label
     */
	private int textSize;

    /**
     * Measures label height once, using a capital M in the bold paint at twice textSize, and then
     * sets both label paints back to textSize. textHeight is therefore roughly double the M height
     * at label size, and the layout math below uses it.
     */
    public SeekBarTickDrawable(Drawable track, ComboSeekBar seekBar, float trackHeight, List<ComboSeekBar.ComboItem> ticks, int tickColor, int textSize, boolean alternateLabels) {
    	super();
    	this.alternateLabels = alternateLabels;
        this.seekBar = seekBar;
        this.track = track;
        this.ticks = ticks;
        this.textSize = textSize;
        unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unselectedPaint.setColor(Color.GRAY);
        unselectedPaint.setAlpha(255);

        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setTypeface(Typeface.DEFAULT_BOLD);
        selectedPaint.setColor(tickColor);
        selectedPaint.setAlpha(255);

        this.baseHeight = trackHeight;

        trackPaint = new Paint();
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStrokeWidth(dpToPx(1));

        progressPaint = new Paint();
        progressPaint.setColor(tickColor);
        progressPaint.setStrokeWidth(dpToPx(3));

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(Color.GRAY);

        Rect textBounds = new Rect();
        selectedPaint.setTextSize(this.textSize*2);
        selectedPaint.getTextBounds("M", 0, 1, textBounds);
        unselectedPaint.setTextSize(this.textSize);
        selectedPaint.setTextSize(this.textSize);
        textHeight = textBounds.height();

        dotRadius = dpToPx(3);
        labelSpacing = dpToPx(3);
    }

    private float dpToPx(int dp){
        // Converts dp to pixels with the seek bar's display metrics; for example, 3 dp becomes 6
        // px at density 2.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, seekBar.getContext().getResources().getDisplayMetrics());
    }

    @Override
    protected final void onBoundsChange(final Rect bounds) {
        // Keeps the wrapped track drawable sized to this drawable's bounds.
        track.setBounds(bounds);
    }

    @Override
    protected final boolean onStateChange(final int[] state) {
        // isStateful returns true, so state changes arrive here and trigger a redraw.
        invalidateSelf();
        return false;
    }

    @Override
    public final void draw(final Canvas canvas) {
        // Everything is centered on half the intrinsic height, not half the bounds.
        float centreY = getIntrinsicHeight()/2;
        // With no ticks, only a plain gray line across the bounds is drawn.
        if(ticks.size()==0){
            canvas.drawLine(0,centreY,getBounds().right,centreY, trackPaint);
            return;
        }
        Iterator<ComboSeekBar.ComboItem> iterator = ticks.iterator();
        while (iterator.hasNext()) {
            ComboSeekBar.ComboItem t = iterator.next();
            drawTickLabel(canvas, t, t.x,centreY);
            // For the selected tick, a thick colored line runs from the first tick to it, inset 4
            // px at each end, and a thin gray line continues to the last tick; with nothing
            // selected, no line is drawn.
            if (t.selected) {
            	float startX=ticks.get(0).x+4;
            	float endX=t.x-4;
            	canvas.drawLine(startX,centreY,endX,centreY, progressPaint);
                canvas.drawLine(t.x,centreY,ticks.get(ticks.size()-1).x,centreY, trackPaint);
            }
        }
        // Dots are drawn after every line so they sit on top.
        for (ComboSeekBar.ComboItem t :ticks) {
            canvas.drawCircle(t.x,centreY,dotRadius, dotPaint);
        }
    }

    @SuppressWarnings("deprecation")
	private void drawTickLabel(Canvas canvas, ComboSeekBar.ComboItem t, float x, float centreY) {
    	// The first tick's label starts at 0, the last one's ends at the right edge, and others
    	// are centered on x; width is always measured with the bold paint.
    	float allowance=0 ;
        Rect textBounds = new Rect();
        selectedPaint.getTextBounds(t.label, 0, t.label.length(), textBounds);
        if(t.index == ticks.size()-1) {
        	allowance=getBounds().width()-textBounds.width();
        }else if(t.index == 0) {
        	allowance=0;
        }else {
        	allowance= x - textBounds.width()/2;
        }
        float ay;
        // Alternating labels put even indices above the dot, with the baseline dotRadius plus
        // labelSpacing over the center, and odd ones below it with the baseline textHeight under
        // the center. Otherwise every baseline sits 2*dotRadius minus labelSpacing above the
        // center, which is 6 px at density 2.
        if(alternateLabels)
        	ay = t.index % 2 == 0 ? (centreY - labelSpacing-dotRadius) : centreY + textHeight;
        else
        	ay =  centreY - dotRadius*2 +labelSpacing;
        if (t.selected){
            canvas.drawText(t.label,allowance,ay, selectedPaint);
        }else{
            canvas.drawText(t.label,allowance,ay, unselectedPaint);
        }
    }

    @Override
    public final int getIntrinsicHeight() {
    	// With alternating labels the height is stroke width plus radius plus two text heights
    	// plus spacing, for example 6+6+2*20+6 = 58 px at density 2 with a 20 px textHeight.
    	// Otherwise the given track height replaces the stroke and only one text height counts.
    	if(alternateLabels)
    		return (int) (progressPaint.getStrokeWidth()+dotRadius + textHeight*2 + labelSpacing);
    	else
    		return (int) (baseHeight + labelSpacing + textHeight + dotRadius);
    }

    /**
     * Alpha and color filters are ignored; the paints keep their own settings.
     */
    @Override
    public void setAlpha(final int alpha) {

    }

    @Override
    public void setColorFilter(final ColorFilter cf) {

    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final boolean isStateful() {
        return true;
    }
}
