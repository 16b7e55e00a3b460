/*
 * A vertical android.widget.ScrollView subclass that shares that class's simple name and hands
 * each onScrollChanged to an optional listener, after the base handling runs. Listeners must
 * implement this nested interface, which is a separate type from HScrollView's.
 */
package com.talritec.ctrls;

import android.content.Context;
import android.util.AttributeSet;

public class ScrollView extends android.widget.ScrollView
{
	public interface OnScrollChangedListener
	{
		void onScroll(int l, int t, int oldl, int oldt);
	}
	
	public ScrollView(Context context) 
	{
		super(context);
	}

	public ScrollView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public ScrollView(Context context, AttributeSet attrs, int defStyle)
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
