// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which is not served: a piece of shared content.
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public abstract class BaseMediaObject {
	public String identify;
	public String title;
	public String description;
	public String actionUrl;

	/** Writes this object into the request sent to the Weibo app under the given key prefix. */
	public void toBundle(Bundle b, String prefix) {
		b.putString(prefix + "identify", identify);
		b.putString(prefix + "title", title);
		b.putString(prefix + "description", description);
		b.putString(prefix + "actionUrl", actionUrl);
	}
}
