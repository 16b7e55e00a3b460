/*
 * Base note view that turns raw touches into single- and double-click callbacks and holds the note
 * data that subclasses draw in refresh. With a double-click listener, a 300 ms timer restarted on
 * each press decides: a second release inside it fires onDoubleClick, otherwise the timer or a
 * later release fires onClick. Without one, each release fires onClick at once. Every event still
 * goes on to the normal dispatch.
 */
package com.talritec.notes;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.talritec.desktopnotes.NotesLocalInfo;
import com.talritec.desktopnotes.OnDoubleClickListener;

public abstract class BaseNotes extends FrameLayout {

    private View.OnClickListener clickListener;
    private OnDoubleClickListener doubleClickListener;

    private NotesLocalInfo notesLocalInfo;

    private Handler handler = new Handler();
    private int clickCount = 0;

    private boolean released = false;//手指从屏幕释放.
    private boolean clickFired = false;//是否已经调用onClick
    private boolean timeoutPassed = false;//双击等待时间已过.

    /**
     * Runs 300 ms after the last press with no second release: if the finger is already up this is
     * the single click, and if it is still down timeoutPassed lets the coming release fire it.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;

            timeoutPassed = true;

            if(released) {
                if (clickListener != null) {
                    clickListener.onClick(BaseNotes.this);
                }
                clickFired = true;
            }
        }
    };

    private Point downPoint = new Point();

    public BaseNotes(Context context, NotesLocalInfo notesLocalInfo) {
        super(context);
        this.notesLocalInfo = notesLocalInfo;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int x = (int)ev.getX();
        int y = (int)ev.getY();

        if(action == MotionEvent.ACTION_DOWN)
        {
            if(doubleClickListener != null) {
                handler.removeCallbacks(timeoutRunnable);
                // A tap pressed at 0 ms and released at 100 ms clicks at 300 ms; a second press at
                // 150 ms restarts the timer, and its release at 250 ms becomes a double click.
                handler.postDelayed(timeoutRunnable, 300);
            }else{
                clickCount = 0;
            }

            released = false;
            clickFired = false;//是否已经调用onClick
            timeoutPassed = doubleClickListener == null;//没有双击监听时无需等待

            downPoint.x = x;
            downPoint.y = y;
        }else if(action == MotionEvent.ACTION_MOVE){
            int cx = x - downPoint.x;
            int cy = y - downPoint.y;

            // Moving more than 20 pixels on either axis from the press drops the count, so a drag
            // cannot complete a double click.
            if(Math.abs(cx) > 20 || Math.abs(cy) > 20){
                clickCount = 0;
            }
        }else if(action == MotionEvent.ACTION_UP){
            ++clickCount;
            if(clickCount >= 2)
            {
                clickCount = 0;
                handler.removeCallbacks(timeoutRunnable);

                if (doubleClickListener != null) {
                    doubleClickListener.onDoubleClick(this);
                }
            }else if(!clickFired && timeoutPassed)
            {
                // Reached at once when there is no double-click listener, or after a press held
                // past the 300 ms window.
                clickCount = 0;
                handler.removeCallbacks(timeoutRunnable);

                if (clickListener != null) {
                    clickListener.onClick(this);
                }
            }
            released = true;
        }

        return super.dispatchTouchEvent(ev);
    }

    public abstract void refresh();

    public NotesLocalInfo getNotesInfo() {
        return notesLocalInfo;
    }

    /**
     * Keeps the listener here instead of passing it to View, so clicks come only from the touch
     * handling above.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener doubleClickListener) {
        this.doubleClickListener = doubleClickListener;
    }
}
