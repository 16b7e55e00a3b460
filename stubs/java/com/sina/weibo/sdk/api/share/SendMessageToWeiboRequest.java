// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which is not served: a request to share one piece of content.
package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest extends BaseRequest {
	public WeiboMessage message;

	@Override
	void toBundle(Bundle b) {
		if (message != null && message.mediaObject != null) {
			message.mediaObject.toBundle(b, "_weibo_message_media_");
		}
	}
}
