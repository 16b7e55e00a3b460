// Stand-in for the QQ SDK (com.tencent.tauth), which is not served: sends a share request to the QQ
// app as an intent and turns the activity result into the listener's answer.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	public static final int REQUEST_QQ_SHARE = 701;
	public static final int REQUEST_QZONE_SHARE = 702;

	private String appId;
	private IUiListener pending;
	private int pendingRequest;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, listener, REQUEST_QQ_SHARE, "shareToQQ");
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, listener, REQUEST_QZONE_SHARE, "shareToQzone");
	}

	private void share(Activity activity, Bundle params, IUiListener listener, int requestCode, String action) {
		Intent intent = new Intent("com.tencent.mobileqq.action." + action);
		intent.setPackage(QQ_PACKAGE);
		intent.putExtras(params);
		intent.putExtra("appId", appId);
		try {
			activity.startActivityForResult(intent, requestCode);
			pending = listener;
			pendingRequest = requestCode;
		} catch (Exception e) {
			listener.onError(new UiError(-1, "QQ is not installed"));
		}
	}

	/** Hands the QQ app's answer to the listener of the request it belongs to. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (pending == null || requestCode != pendingRequest) {
			return false;
		}
		IUiListener listener = pending;
		pending = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
		} else if (resultCode == Activity.RESULT_OK) {
			JSONObject response = new JSONObject();
			try {
				response.put("ret", data != null ? data.getIntExtra("ret", 0) : 0);
			} catch (JSONException e) {
				listener.onError(new UiError(-1, e.getMessage()));
				return true;
			}
			listener.onComplete(response);
		} else {
			listener.onError(new UiError(resultCode, data != null ? data.getStringExtra("errorMessage") : null));
		}
		return true;
	}
}
