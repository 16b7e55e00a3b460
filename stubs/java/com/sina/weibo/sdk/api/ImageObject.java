// Stand-in for the Weibo SDK (com.sina.weibo.sdk), which is not served: a shared picture.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class ImageObject extends BaseMediaObject {
	public byte[] imageData;

	public void setImageObject(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		imageData = out.toByteArray();
	}

	@Override
	public void toBundle(Bundle b, String prefix) {
		super.toBundle(b, prefix);
		b.putByteArray(prefix + "imageData", imageData);
	}
}
