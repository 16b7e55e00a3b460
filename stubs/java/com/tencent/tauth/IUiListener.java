// Stand-in for the QQ SDK (com.tencent.tauth), which is not served: the answer to a share request.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);
	void onError(UiError error);
	void onCancel();
}
