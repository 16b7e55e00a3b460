/*
 * Shows a web page inside the app beneath a toolbar holding a back button and a title. Each
 * constructor calls initViews once. initViews builds a vertical container holding the BrowserView,
 * offset below the toolbar, and registers pageListener so that loaded pages replace the title
 * text. Back presses follow two routes: the toolbar button asks the Activity to go back, while
 * onBack lets the browser consume the press first. onClose hides the keyboard, closes the page and
 * then releases the browser.
 */
package com.talritec.webpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talritec.ctrls.ImageButton;
import com.talritec.desktopnotes.R;
import com.talritec.framework.BasePage;
import com.talritec.utils.Utils;

public class WebViewPage extends BasePage
{
	private BrowserView		webView = null;
	private RelativeLayout  toolbar = null;
	private ImageButton	  	backButton = null;
	private TextView		titleText = null;
	private Handler			handler = new Handler();

	/**
	 * Sets the toolbar title from the page itself, either when its title arrives or once loading
	 * finishes; load errors and page starts change nothing.
	 */
	private BrowserClient.PageLoadListener	pageListener = new BrowserClient.PageLoadListener()
	{
		@Override
		public void onLoadError(String url)
		{
		}

		@Override
		public void onPageFinished(String url)
		{
			if (titleText != null)
				titleText.setText(webView.getTitle());
		}

		@Override
		public void onPageStarted(String url)
		{
		}

		@Override
		public void onTitleReceived(final String title)
		{	
			if (titleText != null)
				titleText.setText(title);
		}
	};
	
	private android.view.View.OnClickListener backClickListener	  = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The cast requires the page's context to be an Activity. The same holds in onClose.
			if (v == backButton)
				((Activity)getContext()).onBackPressed();
		}
	};
	
	public WebViewPage(Context context)
	{
		super(context);
		initViews(context);
	}
	
	public WebViewPage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}
	
	public WebViewPage(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initViews(context);
	}
	
	@SuppressLint("JavascriptInterface")
	private void	initViews(Context context)
	{
		RelativeLayout.LayoutParams params;
		
		// The container is added before the toolbar, so the toolbar is drawn on top of it.
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		// Starts below the toolbar, so no web content is hidden under it.
		params.topMargin = Utils.getRealPixel2(90);
		addView(layout, params);
		
		// The toolbar's height equals the container's top margin, which keeps the two edge to
		// edge.
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		toolbar = new RelativeLayout(context);
		toolbar.setId(Utils.generateViewId());
		toolbar.setBackgroundColor(0xffffd05e);
		addView(toolbar, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin = Utils.getRealPixel2(13);
		
		backButton = new ImageButton(getContext());
		backButton.setButtonImage(R.drawable.framework_back_normal, R.drawable.framework_back_press);	
		backButton.setOnClickListener(backClickListener);
		toolbar.addView(backButton, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleText = new TextView(context);
		titleText.setSingleLine();
		titleText.setTextColor(Color.BLACK);
		titleText.setTextSize(18);
		// This initial title stays until a page reports its own or setTitle replaces it.
		titleText.setText("登录");
		titleText.setGravity(Gravity.CENTER);
		
		toolbar.addView(titleText, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		BrowserView browser = new BrowserView(context);		
		this.webView = browser;
		layout.addView(browser, params);
		// Registered after titleText exists, because the listener writes to it.
		webView.setOnPageLoadListener(pageListener);
	}
	
	private void	release()
	{
	}
	@Override
	public void		onClose()
	{
		// Order matters: the keyboard is hidden, BasePage closes, and only then is the browser
		// released; release is skipped if no browser exists.
		Utils.hideInput((Activity) this.getContext());
		super.onClose();
		if (this.webView != null)
		{
			this.webView.release();
		}
	}
	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data)
	{
		// Returns the browser's answer, which tells the caller whether the result was handled.
		return webView.onActivityResult_2(requestCode, resultCode, data);
	}
	@Override
	public boolean	onBack()
	{
		return webView.handleBackPress();
	}
	
	public boolean	canGoBack()
	{
		// Returns false instead of throwing when no browser exists.
		return this.webView != null && this.webView.canGoBack();
	}
	
	public void setTitle(String title)
	{
		this.titleText.setText(title);
	}
	
	public void	loadUrl(String url)
	{
		if (this.webView != null)
		{
			this.webView.loadUrl(url);
		}
	}
}
