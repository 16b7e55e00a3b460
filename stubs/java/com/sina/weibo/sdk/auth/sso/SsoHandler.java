// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which is not served: the sign-in handler. No
// Weibo sign-in runs here, so a result handed to it has nothing to finish.
package com.sina.weibo.sdk.auth.sso;

import android.content.Intent;

public class SsoHandler {
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
