// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which is not served: a message with text and a picture.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
}
