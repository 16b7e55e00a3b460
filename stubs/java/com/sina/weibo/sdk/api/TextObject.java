// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which is not served: shared text.
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class TextObject extends BaseMediaObject {
	public String text;

	@Override
	public void toBundle(Bundle b, String prefix) {
		super.toBundle(b, prefix);
		b.putString(prefix + "text", text);
	}
}
