package com.talritec.webpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebView that runs scripts, reports page loads and titles, goes back through its history, and
 * lets pages pick a file through the system's chooser.
 */
public class BrowserView extends WebView {
	private static final int REQUEST_FILE = 0x4b01;
	private BrowserClient client = new BrowserClient();
	private BrowserClient.PageLoadListener listener;
	private ValueCallback<Uri[]> fileCallback;

	public BrowserView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		setWebViewClient(client);
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (listener != null) {
					listener.onTitleReceived(title);
				}
			}

			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
				fileCallback = callback;
				((Activity) getContext()).startActivityForResult(params.createIntent(), REQUEST_FILE);
				return true;
			}
		});
	}

	public void setOnPageLoadListener(BrowserClient.PageLoadListener listener) {
		this.listener = listener;
		client.setPageLoadListener(listener);
	}

	/** Hands a picked file to the page that asked for it; other results are not this view's. */
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_FILE || fileCallback == null) {
			return false;
		}
		fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
		fileCallback = null;
		return true;
	}

	/** Goes back a page when the history allows; false when there is nowhere to go back to. */
	public boolean handleBackPress() {
		if (canGoBack()) {
			goBack();
			return true;
		}
		return false;
	}

	public void release() {
		stopLoading();
		destroy();
	}
}
