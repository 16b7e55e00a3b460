/*
 * Lays out an icon and a single-line label in an inner container and swaps the image, background
 * and text color while a touch is down. The setters store a released and a pressed variant of
 * each. dispatchTouchEvent applies the pressed set on a down and the released set on an up or
 * cancel, then hands the event to the layout's own onTouchEvent. setIconPosition rebuilds the icon
 * and label in a chosen order, and setSpace and setOrientation act on that inner container.
 */
package com.talritec.ctrls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconButton extends LinearLayout {
	private ImageView icon;
	private TextView text;
	private LinearLayout container;
	
	private Bitmap releaseBitmap = null;
	private Bitmap pressBitmap = null;
	
	private Drawable releaseDrawable = null;
	private Drawable pressDrawable = null;
	
	/**
	 * WHITE marks these as unset: dispatchTouchEvent skips any value equal to WHITE, so white
	 * itself is never applied on press or release.
	 */
	private int pressBackgroundColor = Color.WHITE;
	private int releaseBackgroundColor = Color.WHITE;
	/**
	 * Likewise 0 means "leave the text color alone", so fully transparent text is never applied on
	 * touch.
	 */
	private int pressTextColor = 0;
	private int releaseTextColor = 0;
	
	public IconButton(Context context) {
		super(context);
		
		init(context);
	}
	
	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	private void init(Context context) {
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container, param);
		
		LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param1.gravity = Gravity.CENTER;
		icon = new ImageView(context);
		container.addView(icon, param1);
		icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		param1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param1.gravity = Gravity.CENTER;
		text = new TextView(context);
		container.addView(text, param1);
		text.setSingleLine();
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
		int ea = event.getAction();

        if (ea == MotionEvent.ACTION_DOWN) {
        	// If both bitmaps and drawables have been set, the bitmap is shown.
        	if (pressBitmap != null) {
        		icon.setImageBitmap(pressBitmap);
        	}
        	else if (pressDrawable != null) {
        		icon.setImageDrawable(pressDrawable);
        	}
        	
        	if (pressBackgroundColor != Color.WHITE)
        		this.setBackgroundColor(pressBackgroundColor);
        	if (pressTextColor != 0)
        		text.setTextColor(pressTextColor);
        }

        if (ea == MotionEvent.ACTION_UP || ea == MotionEvent.ACTION_CANCEL) {
        	if (releaseBitmap != null) {
        		icon.setImageBitmap(releaseBitmap);
        	}
        	else if (releaseDrawable != null) {
        		icon.setImageDrawable(releaseDrawable);
        	}

        	if (releaseBackgroundColor != Color.WHITE)
        		this.setBackgroundColor(releaseBackgroundColor);
        	if (releaseTextColor != 0)
        		text.setTextColor(releaseTextColor);
        }
        
        // Calling onTouchEvent directly, instead of the superclass dispatch, means the icon and
        // label never receive the event; this view's own touch handling decides the result.
        return super.onTouchEvent(event);
    }
	
	public String getText() {
		return text.getText().toString();
	}

	public void setButtonDrawable(Drawable released, Drawable pressed) {
		this.releaseDrawable = released;
		this.pressDrawable = pressed;
		
		icon.setImageDrawable(this.releaseDrawable);		
	}
	
	public void setButtonImage(int released, int pressed) {
		// decodeResource returns null for a resource it cannot decode; then a touch falls back to
		// the drawables, or leaves the image as it is.
		releaseBitmap = BitmapFactory.decodeResource(getResources(), released);
		pressBitmap = BitmapFactory.decodeResource(getResources(), pressed);
		
		icon.setImageBitmap(releaseBitmap);
	}
	
	public void setButtonImage(Bitmap released, Bitmap pressed) {
		this.releaseBitmap = released;
		this.pressBitmap = pressed;
		
		icon.setImageBitmap(releaseBitmap);
	}
	
	public void setIconMarginLeft(int margin) {
		LinearLayout.LayoutParams param = (LayoutParams)icon.getLayoutParams();
		param.leftMargin = margin;
		icon.setLayoutParams(param);
		icon.invalidate();
	}
	
	public void setIconPosition(boolean first) {
		// Both children are replaced with new views, so the image, text, text color, size and
		// margins set earlier are lost. Call this before the other setters.
		container.removeAllViews();
		
		if (first) {
			LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param1.gravity = Gravity.CENTER;
			icon = new ImageView(getContext());
			container.addView(icon, param1);
			icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			param1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param1.gravity = Gravity.CENTER;
			text = new TextView(getContext());
			container.addView(text, param1);
		}
		else {
			LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param1.gravity = Gravity.CENTER;
			text = new TextView(getContext());
			container.addView(text, param1);

			param1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param1.gravity = Gravity.CENTER;
			icon = new ImageView(getContext());
			container.addView(icon, param1);
			icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		
		text.setSingleLine();
	}
	
	/**
	 * The order here is pressed then released, the reverse of setOnTouchTextColor.
	 */
	public void setOnTouchColor(int pressed, int release) {
		this.pressBackgroundColor = pressed;
		this.releaseBackgroundColor = release;
	}
	
	public void setOnTouchTextColor(int release, int pressed) {
		// The released color is applied at once; the pressed one only takes effect on the next
		// down.
		text.setTextColor(release);
		this.pressTextColor = pressed;
		this.releaseTextColor = release;
	}
	
	/**
	 * LinearLayout's own constructor calls this for an orientation given in XML, before init has
	 * made the container; that call is ignored.
	 */
	@Override
	public void setOrientation(int orientation) {
		// Only the inner container turns; the outer layout keeps its default horizontal
		// orientation.
		if (container != null)
			container.setOrientation(orientation);
	}
	
	public void setSpace(int margin) {
		// Child 1 is whichever view comes second: the label by default, or the icon after
		// setIconPosition(false). The margin goes before it, on the left when the container is
		// horizontal and on the top when it is vertical; 8 gives an 8-pixel gap.
		View v = container.getChildAt(1);
		LinearLayout.LayoutParams param = (LayoutParams)v.getLayoutParams();
		
		if (container.getOrientation() == LinearLayout.HORIZONTAL)
			param.leftMargin = margin;
		else if (container.getOrientation() == LinearLayout.VERTICAL)
			param.topMargin = margin;
		
		v.setLayoutParams(param);
	}
	
	public void setText(String s) {
		text.setText(s);
	}
	
	public void setTextColor(int color) {
		text.setTextColor(color);
	}
	
	public void setTextColor(ColorStateList colors) {
		text.setTextColor(colors);
	}
	
	public void setTextGravity(int gravity) {
		text.setGravity(gravity);
	}
	
	public void setTextMarginLeft(int margin) {
		LinearLayout.LayoutParams param = (LayoutParams)text.getLayoutParams();
		param.leftMargin = margin;
		text.setLayoutParams(param);
		text.invalidate();
	}

	public void setTextSize(int size) {
		// The single-argument TextView.setTextSize reads the size in scaled pixels (sp).
		text.setTextSize(size);
	}
	
	public void setTextSize(int unit, int size) {
		text.setTextSize(unit, size);
	}

}
