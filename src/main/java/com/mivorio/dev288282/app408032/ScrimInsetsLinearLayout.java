/*
 * Linear layout that paints a scrim drawable over the system-window inset strips around its edges,
 * while its children are laid out as usual. fitSystemWindows records the insets and turns drawing
 * on when a drawable exists; draw then fills the four edge strips. The drawable is read from the
 * same styleable set as the frame variant and acts as a callback only while the view is attached.
 */
package com.mivorio.dev288282.app408032;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
	private Drawable scrimDrawable;

	private Rect insets;
	private Rect tempBounds = new Rect();

	private OnInsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		// Index 0 of this styleable set holds the scrim drawable. The array is recycled as soon as
		// the drawable has been read.
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null)
		{
			return;
		}

		scrimDrawable =  a.getDrawable(0);

		a.recycle();

		// While this flag is set, the view's own drawing is skipped; fitSystemWindows clears it
		// once insets exist and there is a drawable.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if ((insets == null) || (scrimDrawable == null))
		{
			return;
		}

		// The full-width top and bottom strips take the corners, and the side strips run only
		// between them. For example, in a 720×1280 view with insets of top 50, bottom 0, left 0
		// and right 48, the right strip is (672,50,720,1280).
		int state = canvas.save();
		// Translating by the scroll offset pins the strips to the visible edges; restoreToCount
		// then removes the translation.
		canvas.translate(getScrollX(), getScrollY());

		// Top
		tempBounds.set(0, 0, width, insets.top);
		scrimDrawable.setBounds(tempBounds);
		scrimDrawable.draw(canvas);

		// Bottom
		tempBounds.set(0, height - insets.bottom, width, height);
		scrimDrawable.setBounds(tempBounds);
		scrimDrawable.draw(canvas);

		// Left
		tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
		scrimDrawable.setBounds(tempBounds);
		scrimDrawable.draw(canvas);

		// Right
		tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
		scrimDrawable.setBounds(tempBounds);
		scrimDrawable.draw(canvas);

		canvas.restoreToCount(state);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// A copy is kept, so later changes to the argument do not shift the strips.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		// Returning true marks the insets as consumed, so children do not receive them.
		return true;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if (scrimDrawable != null)
		{
			// Registered so the drawable's invalidations redraw this view, and removed on detach
			// so the drawable no longer refers to it.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		if (scrimDrawable != null)
		{
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback cb)
	{
		this.insetsCallback = cb;

	}

	public static interface OnInsetsCallback
	{

	}
}
