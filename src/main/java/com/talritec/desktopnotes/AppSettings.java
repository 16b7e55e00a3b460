package com.talritec.desktopnotes;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The home-screen widgets' settings: which note each widget shows (-1 for none) and the text size
 * in percent. They are kept in their own preferences, apart from the login config.
 */
public class AppSettings {
	private static final String PREFS = "widget_settings";
	private static final String PREFIX = "wid_";
	private static HashMap<Integer, Long> widgetNotes = new HashMap<Integer, Long>();
	private static Settings settings = new Settings();

	public static class Settings {
		public int textSize = 100;
	}

	public static Settings getSettings() {
		return settings;
	}

	/** Reads the stored bindings, replacing those in memory. */
	public static synchronized void prepareWidgetData(Context context) {
		widgetNotes.clear();
		for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
			if (e.getKey().startsWith(PREFIX)) {
				widgetNotes.put(Integer.parseInt(e.getKey().substring(PREFIX.length())), (Long) e.getValue());
			}
		}
	}

	public static synchronized long getWidgetNoteId(int wid) {
		Long id = widgetNotes.get(wid);
		return id == null ? -1 : id;
	}

	/** A note id of -1 unbinds the widget. */
	public static synchronized void bindWidgetNote(int wid, long noteId) {
		if (noteId == -1) {
			widgetNotes.remove(wid);
		} else {
			widgetNotes.put(wid, noteId);
		}
	}

	public static synchronized void resetSettings() {
		widgetNotes.clear();
	}

	public static synchronized void saveSettings(Context context) {
		SharedPreferences.Editor editor = prefs(context).edit().clear();
		for (Map.Entry<Integer, Long> e : widgetNotes.entrySet()) {
			editor.putLong(PREFIX + e.getKey(), e.getValue());
		}
		editor.commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
