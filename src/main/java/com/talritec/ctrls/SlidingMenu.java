/*
 * Provides a horizontally scrolling drawer: an inner LinearLayout holds the menu on the left and
 * the content on the right, and the scroll position alone decides which one shows. updateWidths
 * sizes both from the screen width, during measure until the first layout and afterwards whenever
 * setMenu or setContent adds a view. Touch handling records where each gesture starts and snaps to
 * open or closed on release. onScrollChanged scales and fades both views from the current
 * position, and the opened flag takes its new value as soon as a scroll starts.
 */
package com.talritec.ctrls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.talritec.utils.Utils;

/**
 * The container lays out menu then content. scrollX 0 shows the menu open, and scrollX =
 * openOffset shows it closed. The menu is screenWidth - contentPeek wide, so that much of the
 * content still shows beside the open menu. For example, a 1080 screen with contentPeek 150 gives a
 * 930 menu and a 465 threshold.
 */
public class SlidingMenu extends HorizontalScrollView {
	/**
	 * Scroll position and time at finger down, used on release to measure fling speed.
	 */
	private int downScrollX = 0;
	private long downTime = 0;
	private boolean slidingEnabled = true;
	private boolean opened;
	private ViewGroup menuView, contentView;
	private boolean laidOut;
	private int openOffset;
	/**
	 * Release threshold: a scroll position at or below this halfway point snaps open.
	 */
	private int halfOffset;
	private int screenWidth, contentPeek;
	private LinearLayout container;

	public SlidingMenu(Context context) {
		this(context, null, 0);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		screenWidth = Utils.getScreenW();
		contentPeek = Utils.getRealPixel2(200);
		container = new LinearLayout(context);
		addView(container);
	}

	private void updateWidths() {
		openOffset = screenWidth - contentPeek;
		halfOffset = openOffset / 2;
		if (menuView != null) {
			menuView.getLayoutParams().width = openOffset;
		}
		if (contentView != null) {
			contentView.getLayoutParams().width = screenWidth;
		}
	}
	
	public void closeMenu() {
		if (opened) {
			smoothScrollTo(openOffset, 0);
			opened = false;
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    	downTime = System.currentTimeMillis();
			downScrollX = getScrollX();
			break;
		}
		if (!opened && !slidingEnabled) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Every size change jumps to the closed position, and the menu counts as closed.
		if (changed) {
			this.scrollTo(openOffset, 0);
			opened = false;
			laidOut = true;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!laidOut) {
			updateWidths();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The ratio runs from 0 when open to 1 when closed. At 0.5 the menu is scaled to 0.85,
		// faded to alpha 0.8 and shifted by 0.35 of its width, and the content is scaled to 0.9
		// about its left edge. Both views must be set before any scroll.
		float percentOpen = l * 1.f / openOffset;
	    float scale = 1 - percentOpen * 0.3f;
		float scale2 = 0.8f + percentOpen * 0.2f;
		menuView.setScaleX(scale);
		menuView.setScaleY(scale);
		menuView.setAlpha(0.6f + 0.4f * (1 - percentOpen));
		menuView.setTranslationX(percentOpen * openOffset * 0.7f);
		contentView.setPivotX(0);
		contentView.setPivotY(contentView.getHeight() / 2);
		contentView.setScaleX(scale2);
		contentView.setScaleY(scale2);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = true;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downTime = System.currentTimeMillis();
			downScrollX = getScrollX();
		case MotionEvent.ACTION_MOVE:
		default:
			result = super.onTouchEvent(ev);
			break;
		// The release event is not passed to the superclass, so the view snaps to one end instead
		// of flinging freely.
		case MotionEvent.ACTION_UP:
			int sx = getScrollX();
			boolean open = sx <= halfOffset;
			if (opened == open) {
				// no side change: a fast fling still toggles the menu
				int duration = (int) (System.currentTimeMillis() - downTime);
				// Speed is in px per ms, and a positive value means moving toward closed. Example:
				// 200 px in 300 ms gives about 0.67, which closes an open menu.
				float speed = (sx - downScrollX) * 1.0f / duration;
				System.out.println(speed);
				if (speed > 0.5f && opened) {
					open = false;
				} else if (speed < -0.5f && !opened) {
					open = true;
				}
			}
			opened = open;
			if (!opened) {
				smoothScrollTo(openOffset, 0);
			} else {
				smoothScrollTo(0, 0);
			}
			break;
		}
		return result;
	}
	
	public void openMenu() {
		if (!opened) {
			smoothScrollTo(0, 0);
			opened = true;
		}
	}
	
	public void setContent(ViewGroup contentView) {
		this.contentView = contentView;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		container.addView(this.contentView, container.getChildCount(), lp);
		if (laidOut) {
			updateWidths();
		}
	}
	
	public void setMenu(ViewGroup menuView) {
		this.menuView = menuView;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Index 0 keeps the menu left of the content whichever setter runs first.
		container.addView(this.menuView, 0, lp);
		if (laidOut) {
			updateWidths();
		}
	}
	
	public void setSlidingForOpen(boolean sliding) {
		this.slidingEnabled = sliding;
	}
	
	public void toggle() {
		if (opened) {
			closeMenu();
		} else {
			openMenu();
		}
	}
}
