// Stand-in for Evernote's sign-in, which can't be had here: leaves in the SDK what a finished
// sign-in leaves, its stored authentication result (token and note-store URL) and the live
// session's result. A test or try calls it, then delivers the sign-in's RESULT_OK to the activity.
package com.evernote.client.android;

import android.content.Context;

public class EvernoteSignIn {
	public static void signIn(Context context, String noteStoreUrl, String authToken, int userId) {
		AuthenticationResult result = new AuthenticationResult(authToken, noteStoreUrl,
				noteStoreUrl.replaceFirst("/notestore$", "/"), "localhost", userId, false);
		result.persist();
		EvernoteSession.getInstance().setAuthenticationResult(result);
	}
}
