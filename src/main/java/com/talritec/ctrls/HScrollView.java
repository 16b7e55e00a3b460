/*
 * A HorizontalScrollView that passes each scroll-position change to one optional listener, after
 * the base class has handled it. The listener sits in a public field and can be set directly or
 * through setOnScrollChangedListener. A null listener just skips the callback.
 */
package com.talritec.ctrls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HScrollView extends HorizontalScrollView
{
	public interface OnScrollChangedListener
	{
		void onScroll(int l, int t, int oldl, int oldt);
	}
	
	public HScrollView(Context context) 
	{
		super(context);
	}

	public HScrollView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public HScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) 
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if(listener != null)
		{
			listener.onScroll(l, t, oldl, oldt);
		}
	}
	
	
	public void setOnScrollChangedListener(OnScrollChangedListener listener)
	{
		this.listener = listener;
	}

	public OnScrollChangedListener listener;
}
