// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which is not served: a shared web page with its thumbnail.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class WebpageObject extends BaseMediaObject {
	public byte[] thumbData;

	public void setThumbImage(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumbData = out.toByteArray();
	}

	@Override
	public void toBundle(Bundle b, String prefix) {
		super.toBundle(b, prefix);
		b.putByteArray(prefix + "thumbData", thumbData);
	}
}
