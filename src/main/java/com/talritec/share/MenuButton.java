/*
 * Lays out an icon and a text label inside an inner LinearLayout that sits in the outer one, and
 * passes styling calls on to those two children. setOrientation is overridden to change the inner
 * container, so the icon and text can be stacked or placed side by side. The constructor builds
 * the children, and the image, margin, spacing and text setters then act on them.
 */
package com.talritec.share;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talritec.utils.Utils;

public class MenuButton extends LinearLayout {
	LinearLayout container;
	ImageView icon;
	TextView textView;
	public MenuButton(Context context){
		super(context);
		buildLayout(context);
	}
	
	private void buildLayout(Context context){
		LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity=Gravity.CENTER;
		container=new LinearLayout(context);
		container.setOrientation(HORIZONTAL);
		addView(container,layoutParams);
		
		LinearLayout.LayoutParams layoutParams_icon=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams_icon.gravity=Gravity.CENTER;
		icon=new ImageView(context);
		container.addView(icon, layoutParams_icon);
		icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		LinearLayout.LayoutParams layoutParams_text=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams_text.gravity=Gravity.CENTER;
		textView=new TextView(context);
		container.addView(textView, layoutParams_text);
	}
	
	public void setButtonImage(int release,int press){
		if(icon!=null){
			// The selector goes on the icon's background, not its image source. It is stretched to
			// the icon's bounds, and the CENTER_INSIDE scale type does not apply to it.
			icon.setBackgroundDrawable(Utils.newSelector(getContext(),release,press));
		}
	}
	
	//设置图标左边距
	public void setIconMarginLeft(int margin){
		// The cast holds because the icon was added to the container with LinearLayout params. The
		// new margin takes effect through setLayoutParams.
		LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)icon.getLayoutParams();
		layoutParams.leftMargin=margin;
		icon.setLayoutParams(layoutParams);
		icon.invalidate();
	}
	
	@Override
	public void setOrientation(int orientation){
		// Only the inner container changes orientation, so this controls whether the icon and text
		// sit in a row or a column.
		container.setOrientation(orientation);
	}
	
	//设置图片与文本间的空隙
	public void setSpace(int space){
		// Replaces the icon's params with new ones, which drops the CENTER gravity and any left
		// margin set earlier. Call setIconMarginLeft after this to keep both settings.
		LinearLayout.LayoutParams iconParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		iconParams.rightMargin=space;
		icon.setLayoutParams(iconParams);
	}	
	
	//--- text
	public void setText(String text){
		textView.setText(text);
	}
	
	//设置文本颜色
	public void setTextColor(int color){
		textView.setTextColor(color);
	}
	
	//设置文本颜色
	public void setTextColor(ColorStateList colorStateList){
		textView.setTextColor(colorStateList);
	}
	
	//android.view.Gravity.CENTER
	public void setTextGravity(int gravity){
		textView.setGravity(gravity);
	}
	
	//文本左边距
	public void setTextMarginLeft(int margin){
		// The cast holds for the same reason as in setIconMarginLeft: the text view sits in the
		// container with LinearLayout params.
		LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)textView.getLayoutParams();
		layoutParams.leftMargin=margin;
		textView.setLayoutParams(layoutParams);
		textView.invalidate();
	}
	
	//文本上边距
	public void setTextMarginTop(int margin){
		if(textView!=null){
			LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)textView.getLayoutParams();
			layoutParams.topMargin=margin;
			textView.setLayoutParams(layoutParams);
			textView.invalidate();
		}
	}
	
	public void setTextSize(int size){
		// TextView.setTextSize(float) reads the value as sp.
		textView.setTextSize(size);
	}
	
	/**@param unit
	 * TypedValue.COMPLEX_UNIT_PX
	 * TypedValue.COMPLEX_UNIT_DIP
	 * TypedValue.COMPLEX_UNIT_SP
	 * TypedValue.COMPLEX_UNIT_PT
	 * TypedValue.COMPLEX_UNIT_IN
	 * TypedValue.COMPLEX_UNIT_MM
	 * */
	public void setTextSize(int unit,int size){
		// The int size is widened to float and read in the given unit, so
		// setTextSize(COMPLEX_UNIT_PX, 20) means 20 raw pixels whatever the screen density.
		textView.setTextSize(unit,size);
	}
	
}
