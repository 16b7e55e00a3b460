/*
 * Receives WeChat's callbacks. The launch intent and any later intent are both handed to the
 * WeChat API. A response's error code goes to SendWXAPI's listeners. The activity finishes after
 * every outcome, so it never stays on screen.
 */
package com.talritec.desktopnotes.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talritec.desktopnotes.Constant;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat starts this activity with its answer to a share request; the answer goes to SendWXAPI's
 * listeners.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, Constant.APPID_WX, false);
		handle(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see it rather than the first launch
		// intent.
		setIntent(intent);
		handle(intent);
	}

	private void handle(Intent intent) {
		// handleIntent returns false when the API takes nothing from the intent, so the empty
		// activity closes at once.
		if (!api.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		SendWXAPI.onCallFinish(resp.errCode);
		finish();
	}
}
