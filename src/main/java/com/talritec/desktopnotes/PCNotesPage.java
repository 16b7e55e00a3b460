/*
 * Builds a page with a title bar, a bottom navigation bar and a two-way scroll view holding a
 * NotesContainer sized from the logged-in screen dimensions. A mini map overlay mirrors note
 * positions and the visible viewport. initViews assembles the view tree, then calls layoutNotes to
 * create the container and mini map and add the visible notes from NotesManager, then registers
 * for sync events and starts a sync. A successful sync reruns layoutNotes. Scrolling moves the
 * mini map's viewport frame, and touching the mini map scrolls the view back. onClose removes the
 * sync listener that initViews added.
 */
package com.talritec.desktopnotes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talritec.ctrls.HVScrollView;
import com.talritec.ctrls.ImageButton;
import com.talritec.ctrls.StatusBar;
import com.talritec.ctrls.StatusTips;
import com.talritec.framework.BasePage;
import com.talritec.netapi.NetConfig;
import com.talritec.netapi.NetErrorCode;
import com.talritec.netapi.NetResultInfo;
import com.talritec.notes.BaseNotes;
import com.talritec.utils.Utils;

import java.util.ArrayList;

public class PCNotesPage extends BasePage {
    private AppSlidingMenu slidingMenu;
	private RelativeLayout contentLayout;
	private RelativeLayout titleBar;
	private BottomNavigationBar bottomBar;
	private HVScrollView scrollView;
	private FrameLayout contentFrame;
	private NotesContainer notesContainer;
	private ImageButton addButton;
	private ImageButton menuButton;
	private MiniMapView miniMap;
	private TextView titleText;
	/**
	 * Shared by the add and menu buttons, which it tells apart by identity. For the add button,
	 * the Runnable passed to newNote centres the container's last child in the page with an
	 * animated scroll. It uses the same arithmetic as scrollToLastNote.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(v == addButton){
                if (notesContainer != null){
                    // The cap counts every note NotesManager holds, not only those placed in the
                    // container; the toast says the total may not exceed MAX_NOTES (200).
                    if(NotesManager.getCount() >= Constant.MAX_NOTES){
                        Toast toast = Toast.makeText(getContext(), "便签总数不可超过200条", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        notesContainer.newNote(new Runnable(){
                            @Override
                            public void run() {
                                int count = notesContainer.getChildCount();
                                if (count > 0){
                                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) notesContainer.getChildAt(count - 1).getLayoutParams();
                                    // Centres the child in the page: with leftMargin 1000,
                                    // lp.width 300 and a page 1080 wide, x = 1000 - (1080 - 300) /
                                    // 2 = 610. The page's own size is used, not the scroll view's.
                                    int x = lp.leftMargin - (getWidth() - lp.width) / 2;
                                    int y = lp.topMargin - (getHeight() - lp.height) / 2;
                                    scrollView.smoothScrollTo(x, y);
                                }
                            }
                        });
                    }
                }
            } else if (v == menuButton){
                slidingMenu.toggle();
            }
        }
    };
	private Sync.SyncListener syncListener = new Sync.SyncListener(){
		@Override
		public void onSyncStart() {
			statusBar.showText("同步中...");
		}

		@Override
		public void onSyncResult(NetResultInfo result) {
			// ERROR_NO is success: hide the bar and rerun layoutNotes so synced notes get placed.
			// 1013 offers renewal, ERROR_ACCESS, no result and unlisted codes offer retry, and the
			// rest only show text.
			if (result != null && result.code == NetErrorCode.ERROR_NO){
				statusBar.setVisibility(View.GONE);
				layoutNotes();
			} else if (result == null){
				statusBar.showRetry("同步失败，请检查网络后重试");
			} else if (result.code == NetErrorCode.ERROR_ACCOUNT){
				statusBar.showText("同步失败，该账号不存在");
			} else if (result.code == NetErrorCode.ERROR_PASSWORD){
				statusBar.showText("同步失败，密码错误");
			} else if (result.code == NetErrorCode.ERROR_NOACTIVATED){
				statusBar.showText("同步失败，该账号还未激活，请先激活账号");
			} else if (result.code == 1013){
				statusBar.showRenewal("同步失败，账号已过期，请先续费");
			} else if (result.code == NetErrorCode.ERROR_ACCESS){
				statusBar.showRetry("同步失败，请检查网络后重试");
			} else {
				statusBar.showRetry("同步失败， 请重试");
			}
			// Any non-empty server message is also toasted, on success as well as failure.
			if (result != null && result.msg != null && result.msg.length() > 0){
				Toast.makeText(getContext(), result.msg, Toast.LENGTH_LONG).show();
			}
		}
	};
	/**
	 * The null checks on miniMap cover the gap in layoutNotes, where this listener is registered
	 * on the container before the mini map is created.
	 */
	private NoteChangeListener notesListener = new NoteChangeListener(){
		@Override
        public void onChanged() {
			// The mini map's list is replaced only when the counts differ, so changes that keep
			// the count leave the list as it is.
			if (miniMap != null && miniMap.getViewCount() != notesContainer.getNoteCount()){
				miniMap.setNoteViews(notesContainer.getNotes());
			}
		}

		@Override
		public void onNoteChanged(BaseNotes notes) {
			if (miniMap != null){
				miniMap.setSelectedView(notes);
			}
		}
	};
    /**
     * Set only once scrollToLastNote has actually scrolled, so later size changes don't jump the
     * view again.
     */
    private boolean initialScrollDone = false;
	private StatusBar statusBar;
	private StatusTips statusTips;
	public PCNotesPage(Context context) {
		super(context);
		initViews(context);
	}

	public PCNotesPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public PCNotesPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	/**
	 * Creates the container on first call, or resizes it later, and creates the mini map once. It
	 * then calls addNote for every visible note on each call. Size is the reported screen size
	 * times density times 0.8: 1920x1080 at density 2 gives 3072x1728.
	 */
	private void layoutNotes(){
		float density = Utils.sDensity;
		int width = NetConfig.loginInfo.screenCx;
		int height = NetConfig.loginInfo.screenCy;
		// An unset or non-positive screen size falls back to 1920x1080 before scaling.
		if (width <= 0 || height <= 0){
			width = 1920;
			height = 1080;
		}
		
		
		width = (int)(width * density * 0.8);
		height = (int)(height * density * 0.8);
		
		if (notesContainer == null){
			contentFrame.removeAllViews();
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, height);
			notesContainer = new NotesContainer(getContext());
			contentFrame.addView(notesContainer, flp);
			notesContainer.setBackgroundColor(0xfff4f4f4);
			notesContainer.setOnNotesContainerListener(notesListener);
		} else {
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) notesContainer.getLayoutParams();
			if (flp.width != width || flp.height != height){
				flp.width = width;
				flp.height = height;
				notesContainer.setLayoutParams(flp);
			}
		}
		if (miniMap == null){
			// Width is getRealPixel2(250), and the height keeps the container's aspect. If that
			// width is 250, a 3072x1728 container gives 250 * 1728 / 3072 = 140.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(250), Utils.getRealPixel2(250) * height / width);
			lp.addRule(RelativeLayout.BELOW, statusBar.getId());
			lp.topMargin = Utils.getRealPixel2(10);
			lp.leftMargin = Utils.getRealPixel2(10);
			miniMap = new MiniMapView(getContext());
			// On the first call contentLayout holds the scroll view, title bar, bottom bar,
			// divider, status bar and status tips. Index count - 2 therefore draws the map above
			// the scroll view but beneath the status bar and tips.
			contentLayout.addView(miniMap, contentLayout.getChildCount() - 2, lp);
			// These two sizes feed every scale factor in onDraw and onTouchEvent; the viewport is
			// the screen width by getRealPixel2(1086).
			miniMap.setSizes(new Size(width, height), new Size(Utils.getScreenW(), Utils.getRealPixel2(1086)));
			miniMap.setScrollListener(new ScrollRequestListener(){
				@Override
				public void requestScroll(int x, int y) {
					scrollView.smoothScrollTo(x, y);
				}
			});
		}
		// A count of zero means nothing was placed before this call, which is the only case where
		// the initial scroll to the last note is tried from here.
		int prevCount = notesContainer.getNoteCount();
		ArrayList<NotesLocalInfo> notes = NotesManager.getNotes();
		if (notes != null){
			for (int i = 0; i < notes.size(); i++){
				NotesLocalInfo note = notes.get(i);
				if (note.visible){
					notesContainer.addNote(note);
				}
			}
		}
		if (prevCount == 0){
			scrollToLastNote();
		}
	}
	/**
	 * Order matters: layoutNotes reads contentFrame, statusBar's id and contentLayout's child
	 * count, so it runs only after those exist. The sync listener is then added and
	 * Sync.sync(false) started; both retry paths call Sync.sync(true) instead.
	 */
	private void initViews(Context context){
		setBackgroundResource(R.drawable.framework_menu_bg);
		ImageView imgView = new ImageView(context);
		imgView.setScaleType(ScaleType.CENTER_CROP);
		imgView.setImageResource(R.drawable.framework_menu_bg);
		this.addView(imgView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		slidingMenu = new AppSlidingMenu(context);
		this.addView(slidingMenu, lp);
		contentLayout = new RelativeLayout(context);
		slidingMenu.setContent(contentLayout);
		RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel(90));
		lpTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleBar = new RelativeLayout(context);
		// Generated ids let the RelativeLayout rules below refer to the title bar, bottom bar and
		// status bar.
		titleBar.setId(Utils.generateViewId());
		contentLayout.addView(titleBar, lpTitle);
		titleBar.setBackgroundColor(0xffffd05e);
		RelativeLayout.LayoutParams lpBottom = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel(100));
		lpBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomBar = new BottomNavigationBar(context);
		bottomBar.setId(Utils.generateViewId());
		contentLayout.addView(bottomBar, lpBottom);
		// A 1-pixel divider directly above the bottom bar; lpTitle is reused as a plain variable
		// here.
		lpTitle = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		lpTitle.addRule(RelativeLayout.ABOVE, bottomBar.getId());
		View line = new View(context);
		line.setBackgroundColor(0xffdddddd);
		contentLayout.addView(line, lpTitle);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleText = new TextView(context);
		titleText.setSingleLine();
		titleText.setTextColor(0xff000000);
		titleText.setTextSize(16);
		titleText.setText("我的PC桌面");
		titleText.setGravity(Gravity.CENTER);
		titleBar.addView(titleText, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.rightMargin = Utils.getRealPixel2(20);
		addButton = new ImageButton(context);
		titleBar.addView(addButton, lp);
		addButton.setButtonImage(R.drawable.framework_add_btn_normal, R.drawable.framework_add_btn_normal);
		addButton.setOnClickListener(clickListener);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.leftMargin = Utils.getRealPixel2(20);
		menuButton = new ImageButton(context);
		titleBar.addView(menuButton, lp);
		menuButton.setButtonImage(R.drawable.framework_menubtn_normal, R.drawable.framework_menubtn_normal);
		menuButton.setOnClickListener(clickListener);
		
		lpTitle = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lpTitle.addRule(RelativeLayout.BELOW, titleBar.getId());
		lpTitle.addRule(RelativeLayout.ABOVE, bottomBar.getId());
		// Every scroll change moves the mini map's viewport frame. miniMap is assigned by
		// layoutNotes at the end of this method.
		scrollView = new HVScrollView(context){
            @Override
            protected void onScrollChanged(int x, int y, int prevx, int prevy) {
				super.onScrollChanged(x, y, prevx, prevy);
				miniMap.setViewportPosition(x, y);
			}
		};
		// Index 0 puts the scroll view first in drawing order, under the bars and status views
		// added around it.
		contentLayout.addView(scrollView, 0, lpTitle);
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel(80));
		lp.addRule(RelativeLayout.BELOW, titleBar.getId());
		// The negative top margin pulls the status bar up to overlap the bottom edge of the title
		// bar.
		lp.topMargin = -Utils.getRealPixel(5);
		statusBar = new StatusBar(context);
		contentLayout.addView(statusBar, lp);
		statusBar.setId(Utils.generateViewId());
		statusBar.setVisibility(View.GONE);
		statusBar.setOnRetryListener(new StatusBar.OnRetryListener(){
			@Override
            public void onRetry() {
				Sync.sync(true);
			}
		});
		contentFrame = new FrameLayout(context);
		scrollView.addView(contentFrame);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusTips = new StatusTips(context); 
		contentLayout.addView(statusTips, lp);
		statusTips.setVisibility(View.GONE);
		// While the tips are visible the notes area is hidden; it is shown again when they hide.
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener(){
			@Override
            public void onVisibleChanged(boolean visible) {
				scrollView.setVisibility(visible ? View.GONE : View.VISIBLE);
			}
		});
		statusTips.setOnRetryListener(
				new StatusTips.OnRetryListener(){
					@Override
					public void onRetry() {
						Sync.sync(true);
					}
				});
		layoutNotes();
		Sync.addSyncListener(syncListener);
		Sync.sync(false);
	}
    /**
     * Lets the mini map ask the page to scroll to a position in container coordinates.
     */
    interface ScrollRequestListener{
    	void requestScroll(int x, int y);
    }
	/**
	 * Draws a scaled picture of the container: each note as a filled rectangle, a dashed outer
	 * border, and a dashed frame for the viewport. Every scale is this view's size over
	 * contentSize, so setSizes must be called before it draws or handles a touch.
	 */
	private class MiniMapView extends View{
    	private Paint paint = new Paint();
		public MiniMapView(Context context) {
			super(context);
			initPaint(context);
		}

		/**
		 * Field initializers, dashEffect included, have already run when the constructor calls
		 * this. Being clickable makes super.onTouchEvent consume ACTION_DOWN, so MOVE events keep
		 * arriving.
		 */
		private void initPaint(Context context) {
			paint = new Paint();
			paint.setPathEffect(dashEffect);
			this.setClickable(true);
		}
    	
		// Draws dashes along the horizontal run at starty, then along the vertical run at startx
		private void drawDashedLine(Canvas canvas, int dotWidth, int spaceWidth,  int startx, int starty, int endx, int endy){
			if (startx < endx){
				for (int x = startx; x < endx; x += dotWidth + spaceWidth){
					canvas.drawLine(x, starty, Math.min(x + dotWidth, endx), starty, paint);
				}
			} else {
				for (int x = startx; x > endx; x -= dotWidth + spaceWidth){
					canvas.drawLine(Math.max(x - dotWidth, endx), starty, x, starty, paint);
				}
			}
			if (starty < endy){
				for (int y = starty; y < endy; y += dotWidth + spaceWidth){
					canvas.drawLine(startx, y, startx, Math.min(y + dotWidth, endy), paint);
				}
			} else {
				for (int y = starty; y > endy; y -= dotWidth + spaceWidth){
					canvas.drawLine(startx, Math.max(y - dotWidth, endy), startx, y, paint);
				}
			}
		}
		private ArrayList<View> noteViews;
		private Size contentSize;
		private Size viewportSize;
		private Point viewportOrigin = new Point();
    	private DashPathEffect dashEffect = new DashPathEffect(new float[] {Utils.getRealPixel2(3), Utils.getRealPixel2(3) }, 0);
    	private View selectedView;
    	private ScrollRequestListener scrollListener;
    	/**
    	 * Zero until setNoteViews supplies a list.
    	 */
    	public int getViewCount(){
    		if (noteViews != null){
    			return noteViews.size();
    		}
    		return 0;
    	}
    	public void setViewportPosition(int x, int y){
    		viewportOrigin.x = x;
    		viewportOrigin.y = y;
    		invalidate();
    	}
    	
    	public void setSelectedView(View view){
    		selectedView = view;
    		invalidate();
    	}
    	
    	public void setScrollListener(ScrollRequestListener listener){
    		scrollListener = listener;
    	}
		
		public void setSizes(Size containerSize, Size viewportSize){
			contentSize = containerSize;
			this.viewportSize = viewportSize;
		}
		public void setNoteViews(ArrayList<View> noteViews){
			this.noteViews = noteViews;
			invalidate();
		}
		/**
		 * Note rectangles come from each view's RelativeLayout params, scaled by map size over
		 * container size. A leftMargin of 1536 in a 3072-wide container on a 250-wide map lands at
		 * x = 125. The selected note is opaque; the others use alpha 0x80.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			int width = this.getWidth();
			int height = this.getHeight();
			paint.setStrokeWidth(1);
    		canvas.drawColor(Color.WHITE);
			if (noteViews != null && noteViews.size() > 0){
				for (View view : noteViews){
					RelativeLayout.LayoutParams nlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
					int w = nlp.width * width / contentSize.width;
					int h = nlp.height * height / contentSize.height;
					int x = nlp.leftMargin * width / contentSize.width;
					int y = nlp.topMargin * height / contentSize.height;
					if (selectedView == view){
						paint.setColor(0xffffd05e);
					} else {
						paint.setColor(0x80ffd05e);
					}
					canvas.drawRect(x, y, x + w, y + h, paint);
				}
			}
			paint.setColor(0xffAAAAAA);
			drawDashedLine(canvas, Utils.getRealPixel2(2), Utils.getRealPixel2(2), 0, 0, width - 1, 0);
			drawDashedLine(canvas, Utils.getRealPixel2(2), Utils.getRealPixel2(2), width - 1, 0, width - 1, height - 1);
			drawDashedLine(canvas, Utils.getRealPixel2(2), Utils.getRealPixel2(2), width - 1, height - 1, 0, height - 1);
			drawDashedLine(canvas, Utils.getRealPixel2(2), Utils.getRealPixel2(2), 0, height - 1, 0, 0);
			
			// The viewport frame uses the same scale, with its origin taken from the latest scroll
			// position.
			int w = viewportSize.width * width / contentSize.width;
			int h = viewportSize.height * height / contentSize.height;
			int x = viewportOrigin.x * width / contentSize.width;
			int y = viewportOrigin.y * height / contentSize.height;
			drawDashedLine(canvas, Utils.getRealPixel2(2), Utils.getRealPixel2(2), x, y, x + w - 1, y);
			drawDashedLine(canvas, Utils.getRealPixel2(2), Utils.getRealPixel2(2), x + w - 1, y, x + w - 1, y + h - 1);
			drawDashedLine(canvas, Utils.getRealPixel2(2), Utils.getRealPixel2(2), x + w - 1, y + h - 1, x, y + h - 1);
			drawDashedLine(canvas, Utils.getRealPixel2(2), Utils.getRealPixel2(2), x, y + h - 1, x, y);
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// DOWN and MOVE convert the touch to container coordinates and request a scroll that
			// centres the viewport there. Touching x = 125 on a 250-wide map of a 3072-wide
			// container gives conx 1536; with a 1080-wide viewport, sx = 996. The values are
			// clamped only below, at 0.
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
				float x = event.getX();
				float y = event.getY();
				int conx = (int)(x * contentSize.width / getWidth());
				int cony = (int)(y * contentSize.height / getHeight());
				int sx = conx - viewportSize.width / 2;
				int sy = cony - viewportSize.height / 2;
				if (sx < 0){
					sx = 0;
				}
				if (sy < 0){
					sy = 0;
				}
				if (scrollListener != null){
					scrollListener.requestScroll(sx, sy);
				}
			}
			return super.onTouchEvent(event);
		}
	}
	/**
	 * Works only once the page has a size, and only until one scroll succeeds. The scroll is
	 * posted, so it runs after the pending layout pass. onSizeChanged calls it too, which covers
	 * layoutNotes running before the page was measured.
	 */
	private void scrollToLastNote() {
		if (!initialScrollDone && this.getWidth() > 0 && this.getHeight() > 0){
			Handler handler = new Handler();
			handler.post(new Runnable(){
				@Override
				public void run() {
					int count = notesContainer.getChildCount();
					// The flag is set only when there is a note to scroll to, so an empty
					// container leaves later calls free to try again.
					if (count > 0 && notesContainer.getNoteCount() > 0){
						initialScrollDone = true;
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) notesContainer.getChildAt(count - 1).getLayoutParams();
						int x = lp.leftMargin - (getWidth() - lp.width) / 2;
						int y = lp.topMargin - (getHeight() - lp.height) / 2;
						// Same centring as the add-button path, but it jumps rather than
						// animating.
						scrollView.scrollTo(x, y);
					}
				}
			});
		}
	}

	@Override
    public void onClose() {
		super.onClose();
		// After this, sync results no longer reach this page.
		Sync.removeSyncListener(syncListener);
    }
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		scrollToLastNote();
	}
}
