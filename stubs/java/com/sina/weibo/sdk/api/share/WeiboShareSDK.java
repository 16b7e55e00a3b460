// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which is not served: makes the share API, which sends each request to the Weibo app as an intent; the app's answer
// comes back to the calling activity as a new intent with the extra _weibo_resp_errcode.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class WeiboShareSDK {
	public static final String WEIBO_PACKAGE = "com.sina.weibo";
	public static final String ACTION_SHARE = "com.sina.weibo.action.SHARE";

	public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
		return new IWeiboShareAPI() {
			private boolean registered;

			@Override
			public boolean isWeiboAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean isWeiboAppSupportAPI() {
				Intent intent = new Intent(ACTION_SHARE).setPackage(WEIBO_PACKAGE);
				return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
			}

			@Override
			public boolean registerApp() {
				registered = isWeiboAppInstalled();
				return registered;
			}

			@Override
			public boolean sendRequest(Activity activity, BaseRequest request) {
				if (!registered || !isWeiboAppSupportAPI()) {
					return false;
				}
				Bundle b = new Bundle();
				request.toBundle(b);
				Intent intent = new Intent(ACTION_SHARE).setPackage(WEIBO_PACKAGE).putExtras(b);
				intent.putExtra("_weibo_transaction", request.transaction);
				intent.putExtra("_weibo_appKey", appKey);
				intent.putExtra("_weibo_appPackage", activity.getPackageName());
				activity.startActivity(intent);
				return true;
			}
		};
	}
}
