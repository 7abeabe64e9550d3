/*
 * Draws an anti-aliased, semi-transparent filled circle with a 10 dp radius in a chosen color. The
 * constructor sets the radius from the display density and builds the paint through setColor. draw
 * and the intrinsic size both read that shared radius.
 */
package com.taldatra.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class CircleDrawable extends Drawable {
    private Paint paint;
    private float radius;
    private Context context;

    public CircleDrawable(Context context, int color){
        super();
        // context must be assigned before dpToPixels runs, because that method reads the display
        // metrics through it.
        this.context = context;
        // At a density of 2.0, 10 dp becomes 20 px, so the intrinsic width and height are 40 px.
        this.radius = dpToPixels(10);

        setColor(color);
    }

    public void setColor(int color){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Only the RGB bits of the argument are kept, and the alpha is forced to 0xa0 (160 of
        // 255). For example, 0xFF336699 becomes 0xA0336699, so any alpha the caller passes is
        // ignored.
        paint.setColor((color & 0x00FFFFFF) | 0xa0000000);

        invalidateSelf();
    }

    public float getRadius(){
        return radius;
    }

    @Override
    protected final boolean onStateChange(int [] stateSet){
        invalidateSelf();
        // Every state change triggers a redraw, but the method reports that the appearance did not
        // change.
        return false;
    }

    @Override
    public final void draw(Canvas c){
        float centerY = (float) getBounds().centerY();
        float centerX = getBounds().centerX();
        c.drawCircle(centerX+radius, centerY, radius, paint);
    }

    @Override
    public void setAlpha(int alpha){
    }

    @Override
    public void setColorFilter(ColorFilter cf){
    }

    @Override
    public final int getOpacity(){
        // Translucent matches the fixed 0xa0 alpha set in setColor.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final boolean isStateful(){
        return true;
    }

    @Override
    public int getIntrinsicHeight(){
        return (int) (radius*2);
    }
    @Override
    public int getIntrinsicWidth() {
        return (int) (radius * 2);
    }

    private float dpToPixels(int dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
