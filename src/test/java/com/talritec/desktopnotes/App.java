package com.talritec.desktopnotes;

import android.Manifest;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user does: storage granted in the system settings, then the launcher. */
public class App {
	public static ActivityController<DesktopNotes> start(Intent intent) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ActivityController<DesktopNotes> controller = intent == null
				? Robolectric.buildActivity(DesktopNotes.class) : Robolectric.buildActivity(DesktopNotes.class, intent);
		return controller.setup();
	}

	/** Lets worker threads post their results, then runs them on the main looper. */
	public static void settle(int millis) {
		for (int waited = 0; waited < millis; waited += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			ShadowLooper.idleMainLooper();
		}
	}
}
