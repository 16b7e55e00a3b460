/*
 * Draws a pill-shaped on/off switch on a canvas and flips its state on each click. A click toggles
 * switchOn, requests a redraw and then notifies the listener. setSwitch only stores the value, and
 * onDraw reads it on the next draw. When on, the white knob sits at the right end; when off, it
 * sits at the left end with a grey outline and knob ring added.
 */
package com.talritec.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.view.View;

import com.talritec.utils.Utils;

public class SwitchView extends View {
	private boolean switchOn=false;
	
	public SwitchView(Context context) {
		super(context);
		
		this.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchOn=!switchOn;
				SwitchView.this.invalidate();
				if(listener!=null){
					listener.onSwitch(SwitchView.this, switchOn);
				}
			}
		});
	}

	public boolean getSwitch(){
		return switchOn;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Turns on anti-aliasing and bitmap filtering for all drawing on this canvas.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		
		int viewHeight=getHeight();
		int viewWidth=getWidth();
		int strokeWidth=Utils.getRealPixel2(4)/2;//描边
		int bigRadius=Utils.getRealPixel2(48)/2;//大圆
		int roundRadius=Utils.getRealPixel2(52)/2;//圆角半径
		
		int backgroundColor;
		int centerCircleX;
		if(switchOn){
			backgroundColor=0xFFFFD05E;
			// If getRealPixel2 returned its argument, strokeWidth would be 2 and bigRadius 24, so
			// a 100-pixel-wide view puts the knob centre at 74 when on and at 25 when off.
			centerCircleX=viewWidth-strokeWidth-bigRadius;
		}else{
			backgroundColor=0xFFFAFAFA;
			centerCircleX=strokeWidth+bigRadius-1;
		}

		//draw background
		RectF rectF=new RectF(0, 0, viewWidth, viewHeight);
		Paint paint=new Paint();
		paint.setAntiAlias(true);
		paint.setColor(backgroundColor);
		canvas.drawRoundRect(rectF, roundRadius, roundRadius, paint);
		
		if(!switchOn){
			//draw stroke,only when off status
			paint.reset();
			paint.setAntiAlias(true);
			paint.setColor(0xFFDDDDDD);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.0f);
			canvas.drawRoundRect(rectF, roundRadius, roundRadius, paint);
			
			//draw center circle stroke,only when off status
			paint.reset();
			paint.setAntiAlias(true);
			paint.setColor(0xFFDDDDDD);
			// Drawn one pixel larger and before the white knob, so a 1-pixel grey ring shows
			// around the knob.
			canvas.drawCircle(centerCircleX, viewHeight/2, bigRadius+1, paint);
		}
		
		//draw center circle
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(centerCircleX, viewHeight/2, bigRadius, paint);	
	}
	

	public void setSwitch(boolean switchOn){
		this.switchOn=switchOn;
	}
	public void setOnSwitchListener(OnSwitchListener listener){
		this.listener=listener;
	}
	OnSwitchListener listener;
	
	//开关试图状态改变响应的listener
	public interface OnSwitchListener{
		
		//非用户交互导致的开关改变不被调用
		public void onSwitch(SwitchView switchView,boolean on);
	}
}
