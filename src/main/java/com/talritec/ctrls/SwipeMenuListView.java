/*
 * A ListView whose rows can slide sideways to reveal a menu of buttons, and which reports scroll
 * activity to an optional busy listener. setAdapter wraps the caller's adapter in a
 * SwipeMenuAdapter whose menus are filled by the menu creator. onTouchEvent classifies each
 * gesture as a vertical scroll or a horizontal swipe and forwards swipe events to the row layout
 * under the finger. The list keeps one engaged row layout and its position between gestures, so a
 * touch on another row first closes the open menu. It registers itself as its own scroll listener
 * and relays events to any listener the caller sets.
 */
package com.talritec.ctrls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenuListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * swipeState moves from IDLE to SWIPING or SCROLLING on the first move that passes a
	 * threshold, and returns to IDLE on each ACTION_DOWN.
	 */
	private final static int STATE_IDLE = 0;
	private final static int STATE_SWIPING = 1;
	private final static int STATE_SCROLLING = 2;

	/**
	 * Adapter position under the last ACTION_DOWN. The next down compares against it to tell
	 * whether the touch hits the row with the open menu; it is set to -1 when a swipe ends with
	 * the menu closed.
	 */
	private int touchedPosition;
	private float downX, downY;
	/**
	 * Both thresholds start in dp and are converted to pixels once in init; at density 2.0, 5 dp
	 * becomes 10 px and 3 dp becomes 6 px.
	 */
	private int scrollThreshold = 5;
	private int swipeThreshold = 3;
	private int swipeState;
	/**
	 * The row layout being swiped or holding an open menu; null when no row is engaged.
	 */
	private SwipeMenuAdapter.SwipeMenuLayout swipeLayout;

	private Interpolator openInterpolator;
	private Interpolator closeInterpolator;
	private SwipeMenuCreator menuCreator;
	private OnSwipeListener swipeListener;
	private OnScrollListener scrollListener;
	private OnMenuItemClickListener menuItemClickListener;
	private OnBusyListener busyListener;
	
	private boolean busy;

	public SwipeMenuListView(Context context) {
		super(context);
		init();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The cast truncates toward zero, so 3 dp at density 0.75 gives 2 px.
	 */
	private int dpToPx(int dp) {
		Resources r = getContext().getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				r.getDisplayMetrics());
		return (int) px;
	}

	private void init() {
		swipeThreshold = dpToPx(swipeThreshold);
		scrollThreshold = dpToPx(scrollThreshold);
		swipeState = STATE_IDLE;

		// setOnScrollListener is overridden to only store the caller's listener, so registration
		// must go through super; without it onScroll and onScrollStateChanged would never fire.
		super.setOnScrollListener(this);
	}

	public Interpolator getCloseInterpolator() {
		return closeInterpolator;
	}

	public Interpolator getOpenInterpolator() {
		return openInterpolator;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fling and touch scroll both report busy as true, and idle reports false. The busy
		// listener is called on every state change, even when the value repeats, and before the
		// caller's scroll listener.
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:
			busy = true;
			if(busyListener != null){
				busyListener.onBusy(busy);
			}
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			busy = false;
			if(busyListener != null){
				busyListener.onBusy(busy);
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			busy = true;
			if(busyListener != null){
				busyListener.onBusy(busy);
			}
			break;

		default:
			break;
		}
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no engaged row, only ACTION_DOWN is handled here; every other event goes straight
		// to ListView.
		if (ev.getAction() != MotionEvent.ACTION_DOWN && swipeLayout == null) {
			return super.onTouchEvent(ev);
		}
		int action = MotionEventCompat.getActionMasked(ev);
		
		switch (action) {

		case MotionEvent.ACTION_DOWN:
			// The old position is saved before it is recomputed, so a second touch on the same
			// open row can be detected.
			int oldPos = touchedPosition;
			downX = ev.getX();
			downY = ev.getY();
			swipeState = STATE_IDLE;
			touchedPosition = pointToPosition((int) ev.getX(), (int) ev.getY());

			// A touch on the row whose menu is open starts a swipe at once, so the user can drag
			// the menu closed; ListView never sees this down.
			if (touchedPosition == oldPos && swipeLayout != null
					&& swipeLayout.isOpen()) {
				swipeState = STATE_SWIPING;
				swipeLayout.onSwipe(ev);
				return true;
			}

			View subView = getChildAt(touchedPosition
					- getFirstVisiblePosition());

			// A touch anywhere else while a menu is open closes that menu and drops the reference.
			// A cancel copy of the event is passed back through onTouchEvent; because swipeLayout
			// is now null, it goes straight to ListView. The down is consumed.
			if (swipeLayout != null && swipeLayout.isOpen()) {
				swipeLayout.smoothCloseMenu();
				swipeLayout = null;
				MotionEvent e = MotionEvent.obtain(ev);
				e.setAction(MotionEvent.ACTION_CANCEL);
				onTouchEvent(e);
				return true;
			}

			// getChildAt returns null for an index outside the visible children, such as the -1
			// from pointToPosition on empty space, so the instanceof test fails there.
			if (subView instanceof SwipeMenuAdapter.SwipeMenuLayout) {
				swipeLayout = (SwipeMenuAdapter.SwipeMenuLayout) subView;
			}
			if (swipeLayout != null) {
				swipeLayout.onSwipe(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
			// On release after a swipe, the layout receives the up event and isOpen is then
			// checked. If the menu ended closed, the row and position are forgotten, so onSwipeEnd
			// receives -1. The up is turned into a cancel before ListView sees it, so the swipe
			// does not count as a click.
			if (swipeState == STATE_SWIPING) {
			
				if (swipeLayout != null) {
					swipeLayout.onSwipe(ev);
					if (!swipeLayout.isOpen()) {
						touchedPosition = -1;
						swipeLayout = null;
					}
				}
				if (swipeListener != null) {
					swipeListener.onSwipeEnd(touchedPosition);
				}
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(ev);
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Both distances are measured from the down point, so the thresholds compare total
			// travel. Vertical travel is tested first: at density 2, dx=8 with dy=12 becomes
			// scrolling, and dx=8 with dy=4 becomes swiping. Once the gesture is scrolling, it
			// stays scrolling until the next down.
			float dy = Math.abs(ev.getY() - downY);
			float dx = Math.abs(ev.getX() - downX);
			if (swipeState == STATE_SWIPING) {
				if (swipeLayout != null) {
					swipeLayout.onSwipe(ev);
				}
				// While swiping, the selector is cleared and ListView receives a cancel, so no row
				// stays highlighted and the list does not scroll with the finger.
				getSelector().setState(new int[] { 0 });
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(ev);
				return true;
			} else if (swipeState == STATE_IDLE) {
				if (dy > scrollThreshold) {
					swipeState = STATE_SCROLLING;
				} else if (dx > swipeThreshold) {
					swipeState = STATE_SWIPING;
					if (swipeListener != null) {
						swipeListener.onSwipeStart(touchedPosition);
					}
				}
			}
			break;
		}

		return super.onTouchEvent(ev);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// A new wrapper is built on each call. createMenu and onItemClick read the fields at call
		// time, so listeners set after setAdapter still take effect.
		super.setAdapter(new SwipeMenuAdapter(getContext(), adapter) {

			@Override
			public void createMenu(SwipeMenu menu) {
				if(menuCreator != null){
					menuCreator.create(menu);
				}
			}

			@Override
			public void onItemClick(SwipeMenuAdapter.SwipeMenuView view, SwipeMenu menu,
					int index) {
				// The menu closes after an item click unless the listener returns true; with no
				// listener it always closes. What gets closed is the engaged row, swipeLayout.
				boolean keepOpen = false;
				if(menuItemClickListener != null){
					keepOpen = menuItemClickListener.onMenuItemClick(view.getPosition(), menu, index);
				}
				if (swipeLayout != null && !keepOpen) {
					swipeLayout.smoothCloseMenu();
				}
			}
		});
	}

	public void setCloseInterpolator(Interpolator interpolator) {
		closeInterpolator = interpolator;
	}
	
	public void setMenuCreator(SwipeMenuCreator creator){
		this.menuCreator = creator;
	}
	
	public void setOnBusyListener(OnBusyListener listener) {
		busyListener = listener;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener itemClickListener) {
		this.menuItemClickListener = itemClickListener;
	}
	

	@Override
	public void setOnScrollListener(OnScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	public void setOnSwipeListener(OnSwipeListener swipeListener) {
		this.swipeListener = swipeListener;
	}

	public void setOpenInterpolator(Interpolator interpolator) {
		openInterpolator = interpolator;
	}

	public void smoothOpenMenu(int position) {
		// Only a position currently on screen whose child is a swipe layout is handled; any other
		// position does nothing. An open menu on the engaged row is animated shut before the new
		// row becomes engaged and opens.
		if (position >= getFirstVisiblePosition()
				&& position <= getLastVisiblePosition()) {
			View subView = getChildAt(position - getFirstVisiblePosition());
			if (subView instanceof SwipeMenuAdapter.SwipeMenuLayout) {
				touchedPosition = position;
				if (swipeLayout != null && swipeLayout.isOpen()) {
					swipeLayout.smoothCloseMenu();
				}
				swipeLayout = (SwipeMenuAdapter.SwipeMenuLayout) subView;
				swipeLayout.smoothOpenMenu();
			}
		}
	}
	
	public interface OnBusyListener{		
		void onBusy(boolean busy);		
	}
	
	/**
	 * Holds the items of one row's menu. getMenuItems returns the live list, so changes made
	 * through it change the menu.
	 */
	public static class SwipeMenu {

		private Context context;
		private List<SwipeMenuItem> menuItems;
		private int viewType;

		public SwipeMenu(Context context) {
			this.context = context;
			menuItems = new ArrayList<SwipeMenuItem>();
		}

		public void addMenuItem(SwipeMenuItem item) {
			menuItems.add(item);
		}

		public Context getContext() {
			return context;
		}
		
		public SwipeMenuItem getMenuItem(int index){
			return menuItems.get(index);
		}
		
		public List<SwipeMenuItem> getMenuItems() {
			return menuItems;
		}

		public int getViewType() {
			return viewType;
		}

		public void removeMenuItem(SwipeMenuItem item) {
			menuItems.remove(item);
		}

		public void setViewType(int viewType) {
			this.viewType = viewType;
		}
	}

	/**
	 * Display settings for one menu button. The resId overloads resolve the resource through the
	 * stored context when they are called.
	 */
	public static class SwipeMenuItem {
		private Context context;
		private int itemId;
		private String title;
		private int titleSize;
		private int titleColor;
		private Drawable icon;
		private Drawable background;
		private int width;
		private int topMargin;
		private int bottomMargin;

		public SwipeMenuItem(Context context) {
			this.context = context;
		}
		
		public Drawable getBackground() {
			return background;
		}

		public int getBottomMargin() {
			return bottomMargin;
		}

		public Drawable getIcon() {
			return icon;
		}

		public int getId() {
			return itemId;
		}

		public String getTitle() {
			return title;
		}

		public int getTitleColor() {
			return titleColor;
		}

		public int getTitleSize() {
			return titleSize;
		}

		public int getTopMargin() {
			return topMargin;
		}

		public int getWidth() {
			return width;
		}

		public void setBackground(int resId) {
			this.background = context.getResources().getDrawable(resId);
		}

		public void setBackground(Drawable background) {
			this.background = background;
		}

		public void setBottomMargin(int bottomMargin) {
			this.bottomMargin = bottomMargin;
		}

		public void setIcon(int resId) {
			this.icon = context.getResources().getDrawable(resId);
		}

		public void setIcon(Drawable icon) {
			this.icon = icon;
		}

		public void setId(int id) {
			this.itemId = id;
		}
		
		public void setTitle(int resId) {
			setTitle(context.getString(resId));
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setTitleColor(int titleColor) {
			this.titleColor = titleColor;
		}

		public void setTitleSize(int titleSize) {
			this.titleSize = titleSize;
		}

		public void setTopMargin(int topMargin) {
			this.topMargin = topMargin;
		}

		public void setWidth(int width) {
			this.width = width;
		}
	}

	/**
	 * Returning true keeps the menu open after the click.
	 */
	public static interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu,
				int index);
	}

	/**
	 * onSwipeStart receives the position under the initial touch. onSwipeEnd receives -1 when the
	 * swipe left the menu closed.
	 */
	public static interface OnSwipeListener {
		void onSwipeEnd(int position);

		void onSwipeStart(int position);
	}

	public interface SwipeMenuCreator {
		void create(SwipeMenu menu);
	}

}
