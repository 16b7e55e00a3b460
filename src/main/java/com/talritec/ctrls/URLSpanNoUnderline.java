/*
 * A link span styled like URLSpan, except that underlining is switched off after the base styling
 * is applied.
 */
package com.talritec.ctrls;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class URLSpanNoUnderline extends URLSpan
{

	public URLSpanNoUnderline(String url) 
	{
		super(url);
	}
	
    @Override
    public void updateDrawState(TextPaint ds) 
	{
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}

}
