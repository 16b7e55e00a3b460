package com.talritec.ctrls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that shows one bitmap while pressed and another otherwise.
 */
public class ImageButton extends ImageView {	
	protected Bitmap releaseBitmap = null;
	protected Bitmap pressBitmap = null;
	
	/**
	 * Filled by the overridden setOnTouchListener, so the platform's own listener slot stays
	 * empty.
	 */
	View.OnTouchListener touchListener;
	
	public ImageButton(Context context) {
		super(context);
	}
	
	public ImageButton(Context context, int released, int pressed) {
		super(context);
		
		releaseBitmap = BitmapFactory.decodeResource(getResources(), released);
		pressBitmap = BitmapFactory.decodeResource(getResources(), pressed);
		
		setImageBitmap(releaseBitmap);
	}
	
	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
		int ea = event.getAction();

        // Until a button image is set both bitmaps are null, and the displayed image is kept.
        if (ea == MotionEvent.ACTION_DOWN && pressBitmap != null) {
        	setImageBitmap(pressBitmap);
        }

        if ((ea == MotionEvent.ACTION_UP || ea == MotionEvent.ACTION_POINTER_UP || ea == MotionEvent.ACTION_OUTSIDE
        		|| ea == MotionEvent.ACTION_CANCEL) && releaseBitmap != null) {
        	setImageBitmap(releaseBitmap);
        }
        
        // This view's own onTouchEvent always runs after the listener. The event counts as handled
        // when either of them takes it, so a listener that takes the down also gets the up.
        boolean handled = false;
        if (touchListener != null)
        	handled = touchListener.onTouch(this, event);

        return super.onTouchEvent(event) || handled;
    }

	public void setButtonImage(int released, int pressed) {
		this.setScaleType(ScaleType.CENTER_INSIDE);
		
		releaseBitmap = BitmapFactory.decodeResource(getResources(), released);
		pressBitmap = BitmapFactory.decodeResource(getResources(), pressed);
		
		setImageBitmap(releaseBitmap);
	}
	
	public void setButtonImage(Bitmap released, Bitmap pressed) {
		this.setScaleType(ScaleType.CENTER_INSIDE);
		
		releaseBitmap = released;
		pressBitmap = pressed;
		
		setImageBitmap(releaseBitmap);
	}
	
	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		touchListener = l;
	}
}
