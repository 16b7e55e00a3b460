// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which is not served: the share API.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

public interface IWeiboShareAPI {
	boolean isWeiboAppInstalled();
	boolean isWeiboAppSupportAPI();
	boolean registerApp();
	boolean sendRequest(Activity activity, BaseRequest request);
}
