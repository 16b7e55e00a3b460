/*
 * Forwards WebView load events to one optional listener, and does nothing while none is set.
 */
package com.talritec.webpage;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tells a PageLoadListener when pages start, finish or fail to load in a BrowserView.
 */
public class BrowserClient extends WebViewClient {
	private PageLoadListener listener;

	public void setPageLoadListener(PageLoadListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
		if (listener != null) {
			listener.onPageStarted(url);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (listener != null) {
			listener.onPageFinished(url);
		}
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		// Only main-frame errors are passed on, so a failed image or script inside a page does not
		// report the page as failed.
		if (listener != null && request.isForMainFrame()) {
			listener.onLoadError(request.getUrl().toString());
		}
	}

	/**
	 * This class calls three of the four methods; titles reach the listener from BrowserView's
	 * chrome client.
	 */
	public interface PageLoadListener {
		void onLoadError(String url);
		void onPageFinished(String url);
		void onPageStarted(String url);
		void onTitleReceived(String title);
	}
}
