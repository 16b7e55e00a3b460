package com.talritec.desktopnotes;

import android.content.Context;

/**
 * Readies what the widget reads when no app screen has started: its bindings and the notes.
 */
public class AppInitializer {
	public static void initialize(Context context) {
		AppSettings.prepareWidgetData(context);
		if (NotesManager.getCount() == 0) {
			NotesManager.read();
		}
	}
}
