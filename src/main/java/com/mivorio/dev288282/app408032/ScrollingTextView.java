/*
 * Text view that always reports itself as focused, so behaviour that runs only while focused, such
 * as marquee scrolling, keeps going without real focus.
 */
package com.mivorio.dev288282.app408032;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView(Context context)
	{
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused()
	{
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		// Only focus gains reach the base class, so a loss of focus never stops that behaviour.
		if (focused)
		{
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused)
	{
		// Window focus losses are dropped in the same way, and only gains are passed on.
		if (focused)
		{
			super.onWindowFocusChanged(focused);
		}
	}
}
