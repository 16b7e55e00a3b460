/*
 * Measures its one child at the child's own size, then keeps the child's offset in this view's
 * scroll position, limited to between 0 and child size minus view size on each axis. One
 * OverScroller drives both smooth scrolls and flings, and the same posted runnable advances each
 * by one frame at a time. Touch handling is split in two: the intercept path decides when a drag
 * begins, and onTouchEvent moves the content and flings on release; both share lastX, lastY and
 * dragging.
 */
package com.talritec.ctrls;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Holds one child larger than itself and scrolls it in both directions: drag, fling, and
 * scrollTo/smoothScrollTo clamped to the child's size. A drag is taken from the children only once
 * it passes the touch slop, so a child that asks for the touch keeps it.
 */
public class HVScrollView extends FrameLayout {
	private OverScroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int minFling;
	private float lastX, lastY;
	private boolean dragging;

	public HVScrollView(Context context) {
		super(context);
		scroller = new OverScroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity();
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		// Fixed sizes are kept exactly, while MATCH_PARENT or WRAP_CONTENT measure unbounded, so
		// the child may grow past this view on either axis.
		child.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	private int getMaxX() {
		// Zero with no child or when the child fits; e.g. a child 1500 wide in a view 1000 wide
		// gives 500.
		return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getWidth() - getWidth());
	}

	private int getMaxY() {
		return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getHeight() - getHeight());
	}

	@Override
	public void scrollTo(int x, int y) {
		// scrollBy and the animation frames both end up here, so the offset can never leave the
		// child's range.
		super.scrollTo(Math.max(0, Math.min(x, getMaxX())), Math.max(0, Math.min(y, getMaxY())));
	}

	public void smoothScrollTo(int x, int y) {
		x = Math.max(0, Math.min(x, getMaxX()));
		y = Math.max(0, Math.min(y, getMaxY()));
		// Stops any running scroll or fling so the new path starts from the current offset.
		scroller.forceFinished(true);
		scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
		postOnAnimation(animateStep);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Re-applies the limits after layout, in case the child shrank or this view grew.
		scrollTo(getScrollX(), getScrollY());
	}

	/** Moves one frame along the scroller's path; an unfinished path continues next frame. */
	private final Runnable animateStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), scroller.getCurrY());
				postOnAnimation(this);
			}
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			// A touch landing during a fling is taken at once, so the finger stops the motion and
			// can drag on from there.
			dragging = !scroller.isFinished();
			scroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving past the slop on either axis starts the drag. The last point is reset here,
			// so the first scroll step doesn't jump by the slop distance.
			if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
				dragging = true;
				lastX = ev.getX();
				lastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		// Once this returns true, the children get a cancel and the rest of the gesture goes to
		// onTouchEvent.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			scroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Content moves against the finger: dragging left by 20px raises the scroll X by 20,
			// within the limits.
			scrollBy((int) (lastX - ev.getX()), (int) (lastY - ev.getY()));
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			velocityTracker.computeCurrentVelocity(1000);
			int vx = (int) velocityTracker.getXVelocity();
			int vy = (int) velocityTracker.getYVelocity();
			// Velocity is in pixels per second. It is negated because scrolling runs opposite to
			// the finger, and only a release faster than the system minimum flings.
			if (Math.abs(vx) > minFling || Math.abs(vy) > minFling) {
				scroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, getMaxX(), 0, getMaxY());
				postOnAnimation(animateStep);
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			// The tracker lasts one gesture; the next touch obtains a fresh one.
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		// Returning true keeps the rest of the gesture coming here, even when no child took the
		// down.
		return true;
	}
}
