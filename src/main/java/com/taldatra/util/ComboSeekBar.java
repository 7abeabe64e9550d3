/*
 * A SeekBar that snaps its circular thumb to a list of evenly spaced items. The same items list is
 * handed to the SeekBarTickDrawable that draws the bar. layoutItems sets each item's x on resize.
 * onDraw then places the thumb either on the item picked by setSelection or on the item nearest
 * the dragged thumb, notifying the listener when that item changes. A touch clears fromSelection,
 * which returns drawing to nearest-item snapping.
 */
package com.taldatra.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

public class ComboSeekBar extends SeekBar {
	private List<ComboItem> items = new ArrayList<ComboSeekBar.ComboItem>();
	private CircleDrawable thumb;
	private ComboItem selectedItem = null;
	/**
	 * True after setSelection until the next touch, so onDraw places the thumb on the selected
	 * item.
	 */
	private boolean fromSelection = false;
	private Integer position;
	private int color;
	private int barHeight;
	private boolean rounded;

	public ComboSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		thumb = new CircleDrawable(context,color);
		setThumb(thumb);
		setProgressDrawable(new SeekBarTickDrawable(getProgressDrawable(),this,thumb.getRadius(),items,color,barHeight,rounded));

		// Zero padding leaves the inset to layoutItems, which offsets every x by the thumb radius.
		setPadding(0, 0, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		fromSelection = false;
		return super.onTouchEvent(event);
	}

	public CircleDrawable getThumbInstance(){
		return this.thumb;
	}

	public void setColor(int color){
		this.color = color;
		thumb.setColor(color);
		// Rebuilds the tick drawable from the current one with the new color.
		setProgressDrawable(new SeekBarTickDrawable((SeekBarTickDrawable) getProgressDrawable(), this, thumb.getRadius(), items,color,barHeight, rounded));
	}

	/**
	 * Throws for an index outside the items. The item with that index is marked selected, without
	 * notifying the listener.
	 */
	public void setSelection(int index) {

		synchronized (this) {
			if (index < 0 || index >= items.size()) {
				throw new IllegalArgumentException("Position is out of bounds:" + index);
			}
			for (ComboItem comboItem : items) {
				if (comboItem.index == index) {
					comboItem.selected = true;
					setPosition(index);
				} else {
					comboItem.selected = false;
				}
			}
			fromSelection = true;
			invalidate();
		}

	}

	@Override
	public void setThumb(Drawable thumb) {
		// Keeps the thumb field in step when a CircleDrawable is set; other drawables leave the
		// field unchanged.
		if (thumb instanceof CircleDrawable) {
			this.thumb = (CircleDrawable) thumb;
		}
		super.setThumb(thumb);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		synchronized (this) {
			if (thumb != null && items.size() > 1) {
				if (fromSelection) {
					for (ComboItem comboItem : items) {
						if (comboItem.selected) {
							Rect rect = thumb.copyBounds();
							rect.right = comboItem.x;
							rect.left = comboItem.x;
							thumb.setBounds(rect);
							break;
						}
					}
				} else {
					// Snapping uses the item spacing. With items at 20, 135, 250, 365 and 480, the
					// spacing is 115, so a thumb centered at 300 is within 57 of 250 and lands
					// there. At 310 it lands on 365, and past 480 it goes to the last item.
					int itemWidth = items.get(1).x - items.get(0).x;
					Rect thumbRect = thumb.copyBounds();
					int lastItemCenter = items.get(items.size() - 1).x;
					int thumbCenterX = thumbRect.centerX();
					int centerDiff = lastItemCenter - thumbCenterX;
					if (centerDiff < 0) {
						thumbRect.right = items.get(items.size() - 1).x;
						thumbRect.left = items.get(items.size() - 1).x;
						thumb.setBounds(thumbRect);
						for (ComboItem comboItem : items) {
							comboItem.selected = false;
						}
						items.get(items.size() - 1).selected = true;
						updateSelection(items.get(items.size() - 1));
					} else {
						for (int i = 0; i < items.size(); i++) {
							if (Math.abs(items.get(i).x - thumbRect.centerX()) <= itemWidth / 2) {
								thumbRect.right = items.get(i).x;
								thumbRect.left = items.get(i).x;
								thumb.setBounds(thumbRect);
								items.get(i).selected = true;
								updateSelection(items.get(i));
							} else {
								items.get(i).selected = false;
							}
						}
					}

				}

			}
			super.onDraw(canvas);
		}

	}

	/**
	 * The listener fires only when the item's index differs from the previous one, since
	 * ComboItem.equals compares index alone. It receives a null parent, and both position and id
	 * are set to the index.
	 */
	private void updateSelection(ComboItem comboItem) {
		if (this.selectedItem == null || !this.selectedItem.equals(comboItem)) {
			if (itemClickListener != null) {
				itemClickListener.onItemClick(null, ComboSeekBar.this, comboItem.index, comboItem.index);
			}
			this.selectedItem = comboItem;
		}

		setPosition(comboItem.index);
	}


	public Integer getPosition() {
		return position;
	}

	private void setPosition(Integer position) {
		this.position = position;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The width is the bar's intrinsic width plus padding. The height is the larger of the
		// thumb and bar heights plus padding, each resolved against the measure spec.
		SeekBarTickDrawable barDrawable = (SeekBarTickDrawable) getProgressDrawable();
		int dw = 0;
		int dh = 0;

		int thumbHeight = this.thumb == null ? 0 : thumb.getIntrinsicHeight();

		if (barDrawable != null) {
			dw = barDrawable.getIntrinsicWidth();
			dh = Math.max(thumbHeight, barDrawable.getIntrinsicHeight());
		}

		dw += getPaddingLeft() + getPaddingRight();
		dh += getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh, heightMeasureSpec));

	}

	// spreads the items evenly over the given width, or the view's width when none is given
	private void layoutItems(Integer width) {
		int useWidth = width > 0 ? width : getWidth();

		// For example, a width of 500, radius 20 and 5 items gives a step of (500-40)/4 = 115, so
		// the x values are 20, 135, 250, 365 and 480.
		float sw = (useWidth - thumb.getRadius() * 2) / (float) (items.size() - 1);

		for (ComboItem item : items) {
			item.x = (int) (thumb.getRadius() + item.index * sw);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutItems(0);
	}

	private android.widget.AdapterView.OnItemClickListener itemClickListener;


	public void setOnItemClickListener(android.widget.AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public int getThumbHeight(){
		return  this.thumb == null ? 0 : thumb.getIntrinsicHeight();
	}

	public static class ComboItem {
		public int index;
		public int x;
		public String label;
		public boolean selected = false;

		/**
		 * Equal by index only; obj is cast without a type check.
		 */
		public boolean equals(Object obj) {
			ComboItem otherItem = (ComboItem) obj;
			return otherItem.index == index;
		}

	}
}
