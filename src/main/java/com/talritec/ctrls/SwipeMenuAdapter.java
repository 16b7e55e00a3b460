/*
 * getView builds a fresh SwipeMenu for each row, lets createMenu fill it by view type, and wraps
 * the wrapped adapter's row together with a SwipeMenuView inside a SwipeMenuLayout. Every other
 * ListAdapter call goes straight to the wrapped adapter. createMenu and onItemClick are empty
 * here, so a subclass supplies the menu items and handles taps on them. The row hands sideways
 * drags to a SwipeMenuListView parent, and its onSwipe moves the menu by those events, with
 * opening and closing animated on two OverScrollers.
 */
package com.talritec.ctrls;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.OverScroller;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * Wraps a list adapter so that each row can be dragged left to show the menu that createMenu
 * fills for it.
 */
public class SwipeMenuAdapter implements WrapperListAdapter {
	private Context context;
	private ListAdapter adapter;

	public SwipeMenuAdapter(Context context, ListAdapter adapter) {
		this.context = context;
		this.adapter = adapter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new menu and row are built on every call: convertView is ignored and the wrapped
		// adapter gets null, so rows are never reused.
		SwipeMenuListView.SwipeMenu menu = new SwipeMenuListView.SwipeMenu(context);
		// Passing the view type lets createMenu give different kinds of row different menus.
		menu.setViewType(getItemViewType(position));
		createMenu(menu);
		SwipeMenuView menuView = new SwipeMenuView(menu, this, position);
		Interpolator open = null, close = null;
		// The interpolators come only from a SwipeMenuListView parent; otherwise both stay null.
		if (parent instanceof SwipeMenuListView) {
			open = ((SwipeMenuListView) parent).getOpenInterpolator();
			close = ((SwipeMenuListView) parent).getCloseInterpolator();
		}
		return new SwipeMenuLayout(adapter.getView(position, null, parent), menuView, open, close);
	}

	/**
	 * An empty hook: a menu left empty has zero width, so onSwipe's limits keep the row from
	 * opening.
	 */
	public void createMenu(SwipeMenuListView.SwipeMenu menu) {
	}

	/**
	 * index is the tapped item within the menu; the row's list position comes from
	 * view.getPosition().
	 */
	public void onItemClick(SwipeMenuView view, SwipeMenuListView.SwipeMenu menu, int index) {
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return adapter;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return adapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return adapter.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return adapter.isEmpty();
	}

	/**
	 * A row: the wrapped row view over its menu, which lies off the right edge until the row is
	 * dragged left.
	 */
	public static class SwipeMenuLayout extends FrameLayout {
		private View contentView;
		private SwipeMenuView menuView;
		private OverScroller openScroller;
		private OverScroller closeScroller;
		private float downX;
		private boolean open;
		private float touchX, touchY;
		private int touchSlop;

		public SwipeMenuLayout(View contentView, SwipeMenuView menuView, Interpolator openInterpolator, Interpolator closeInterpolator) {
			super(contentView.getContext());
			this.contentView = contentView;
			this.menuView = menuView;
			openScroller = new OverScroller(getContext(), openInterpolator);
			closeScroller = new OverScroller(getContext(), closeInterpolator);
			addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// The menu is added after the content, so it draws on top; onLayout then places it
			// past the right edge.
			addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			touchSlop = android.view.ViewConfiguration.get(getContext()).getScaledTouchSlop();
		}

		/**
		 * A row that handles taps itself would keep a sideways drag from the list, so once a drag
		 * turns sideways the row takes it and hands it, from its start, to the list that swipes.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// Outside a SwipeMenuListView, the row never takes the touch and behaves like a plain
			// FrameLayout.
			if (!(getParent() instanceof SwipeMenuListView)) {
				return false;
			}
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				touchX = ev.getX();
				touchY = ev.getY();
			} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
				float dx = Math.abs(ev.getX() - touchX), dy = Math.abs(ev.getY() - touchY);
				// Only a mostly sideways move past the slop counts. With a slop of 8, dx 20 and dy
				// 5 takes the drag, while dx 20 and dy 30 leaves it to the list's scrolling.
				if (dx > touchSlop && dx > dy) {
					// The list never saw the down, because the row's children got it. A made-up
					// down at the recorded start point is sent first, so the list gets the drag
					// from its beginning.
					MotionEvent down = MotionEvent.obtain(ev.getDownTime(), ev.getDownTime(), MotionEvent.ACTION_DOWN, touchX, touchY, 0);
					toList(down);
					down.recycle();
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			if (!(getParent() instanceof SwipeMenuListView)) {
				return super.onTouchEvent(ev);
			}
			toList(ev);
			return true;
		}

		private void toList(MotionEvent ev) {
			MotionEvent e = MotionEvent.obtain(ev);
			// Offsetting by the row's position turns row coordinates into the list's coordinates.
			e.offsetLocation(getLeft(), getTop());
			((View) getParent()).onTouchEvent(e);
			e.recycle();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// The menu is measured at its natural width and at exactly the row's height.
			menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			// Placed just past the right edge; scrolling the row by the menu's width brings the
			// menu into view.
			menuView.layout(getWidth(), 0, getWidth() + menuView.getMeasuredWidth(), getHeight());
		}

		public boolean isOpen() {
			return open;
		}

		public boolean onSwipe(MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// An open row is already scrolled by the menu width, so adding it keeps the first
				// move from snapping shut. With a 200-wide menu and a down at 300, downX is 500;
				// moving to 250 gives 250, held at 200, and moving to 400 gives 100.
				downX = event.getX() + (open ? menuView.getWidth() : 0);
				break;
			case MotionEvent.ACTION_MOVE:
				scrollTo(Math.max(0, Math.min((int) (downX - event.getX()), menuView.getWidth())), 0);
				break;
			case MotionEvent.ACTION_UP:
				// Released past half the menu width, the row snaps open; otherwise it closes. With
				// a 200-wide menu, 101 opens and 100 closes.
				if (getScrollX() > menuView.getWidth() / 2) {
					smoothOpenMenu();
				} else {
					smoothCloseMenu();
				}
				break;
			}
			return true;
		}

		public void smoothOpenMenu() {
			// open is set before posting, so animateStep picks the open scroller; stopping the
			// close scroller ends any closing in progress.
			open = true;
			closeScroller.forceFinished(true);
			openScroller.startScroll(getScrollX(), 0, menuView.getWidth() - getScrollX(), 0, 300);
			postOnAnimation(animateStep);
		}

		public void smoothCloseMenu() {
			open = false;
			openScroller.forceFinished(true);
			closeScroller.startScroll(getScrollX(), 0, -getScrollX(), 0, 300);
			postOnAnimation(animateStep);
		}

		/** Moves one frame towards open or closed; an unfinished move continues next frame. */
		private final Runnable animateStep = new Runnable() {
			@Override
			public void run() {
				// The open flag picks which of the two scrollers drives this frame.
				OverScroller s = open ? openScroller : closeScroller;
				if (s.computeScrollOffset()) {
					scrollTo(s.getCurrX(), 0);
					postOnAnimation(this);
				}
			}
		};
	}

	/**
	 * The menu of one row: its items side by side; a tapped item goes to the adapter's
	 * onItemClick.
	 */
	public static class SwipeMenuView extends LinearLayout {
		private int position;

		public SwipeMenuView(final SwipeMenuListView.SwipeMenu menu, final SwipeMenuAdapter adapter, int position) {
			super(menu.getContext());
			this.position = position;
			// Each item becomes a vertical cell at the item's width, with its icon above its title
			// when either is present.
			for (int i = 0; i < menu.getMenuItems().size(); i++) {
				final int index = i;
				SwipeMenuListView.SwipeMenuItem item = menu.getMenuItem(i);
				LinearLayout itemView = new LinearLayout(getContext());
				itemView.setOrientation(VERTICAL);
				itemView.setGravity(Gravity.CENTER);
				itemView.setBackgroundDrawable(item.getBackground());
				LayoutParams lp = new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT);
				lp.topMargin = item.getTopMargin();
				lp.bottomMargin = item.getBottomMargin();
				addView(itemView, lp);
				if (item.getIcon() != null) {
					ImageView icon = new ImageView(getContext());
					icon.setImageDrawable(item.getIcon());
					itemView.addView(icon);
				}
				if (item.getTitle() != null) {
					TextView title = new TextView(getContext());
					title.setText(item.getTitle());
					title.setTextSize(item.getTitleSize());
					title.setTextColor(item.getTitleColor());
					itemView.addView(title);
				}
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The adapter gets this view, so it can read the row position through
						// getPosition.
						adapter.onItemClick(SwipeMenuView.this, menu, index);
					}
				});
			}
		}

		public int getPosition() {
			return position;
		}
	}
}
