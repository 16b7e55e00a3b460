// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which is not served: a request to share text and a picture.
package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {
	public WeiboMultiMessage multiMessage;

	@Override
	void toBundle(Bundle b) {
		if (multiMessage != null && multiMessage.textObject != null) {
			multiMessage.textObject.toBundle(b, "_weibo_message_text_");
		}
		if (multiMessage != null && multiMessage.imageObject != null) {
			multiMessage.imageObject.toBundle(b, "_weibo_message_image_");
		}
	}
}
