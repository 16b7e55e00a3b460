/*
 * Callbacks fired when a login succeeds or the user backs out of it.
 */
package com.talritec.login;

public interface OnLoginListener {
	public void onLogin();
	public void onCancel();
}
