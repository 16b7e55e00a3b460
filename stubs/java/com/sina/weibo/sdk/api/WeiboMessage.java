// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which is not served: a message with one piece of content.
package com.sina.weibo.sdk.api;

public class WeiboMessage {
	public BaseMediaObject mediaObject;
}
