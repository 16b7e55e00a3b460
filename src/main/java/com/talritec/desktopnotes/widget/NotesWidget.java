/*
 * Builds and refreshes the home-screen widgets that each show one note. onUpdate calls
 * updateWidget for every widget id. updateWidget looks up the note bound to that id in
 * AppSettings, sets the title, wires two click actions into DesktopNotes, and attaches
 * NotesWidgetService as the list adapter that renders the note body. onDeleted unbinds removed
 * widgets, and onDisabled resets the settings once no widget remains.
 */
package com.talritec.desktopnotes.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.talritec.desktopnotes.AppInitializer;
import com.talritec.desktopnotes.AppSettings;
import com.talritec.desktopnotes.DesktopNotes;
import com.talritec.desktopnotes.NotesLocalInfo;
import com.talritec.desktopnotes.NotesManager;
import com.talritec.desktopnotes.R;

public class NotesWidget extends AppWidgetProvider
{   
	public static void updateWidget(Context context, int wid) 
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		NotesLocalInfo note = null;
		RemoteViews views;
		
		views = new RemoteViews(context.getPackageName(), R.layout.notes_widget);
		
		// An id of -1 skips the lookup and leaves the title unset; the list factory then receives
		// -1 as well and shows its placeholder entry.
		if (wid != -1)
		{
			long noteId = AppSettings.getWidgetNoteId(wid);
			if (noteId != -1)
			{
				// Notes are read only when none are held yet, so that getNote has something to
				// search.
				if (NotesManager.getCount() == 0)
					NotesManager.read();
				
				note = NotesManager.getNote(noteId);
				if (note != null)
				{
					// The title is the first line of the note's text.
					views.setTextViewText(R.id.appwidget_title, NotesWidgetService.toSummary(note.text).split("\r?\n")[0]);
				}
			}
		}
		
		Intent iChange = new Intent(context, DesktopNotes.class);
		iChange.setAction("com.talritec.desktopnotes.WIDGET_CHANGE_NOTE");
		iChange.putExtra("wid", wid);
		// Using the widget id as the request code keeps each widget's PendingIntent separate, and
		// the distinct actions keep this one apart from the edit intent below; FLAG_UPDATE_CURRENT
		// refreshes the wid extra of an existing one.
		PendingIntent pendIntentChange = PendingIntent.getActivity(context, wid, iChange, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.appwidget_change_note, pendIntentChange);
		
		//RemoteViews service
		Intent intent = new Intent(context, NotesWidgetService.class);
		// Add the app widget ID to the intent extras.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		
		// Setting the intent's own URI as its data makes intents for different widget ids unequal,
		// because intent equality ignores extras; without it every widget would share one list
		// factory.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		views.setRemoteAdapter(R.id.appwidget_listview, intent);
		
		Intent iEdit = new Intent(context, DesktopNotes.class);
		iEdit.setAction("com.talritec.desktopnotes.WIDGET_EDITCONTENT");
		iEdit.putExtra("wid", wid);
		PendingIntent pendIntentEdit = PendingIntent.getActivity(context, wid, iEdit, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Items supply an empty fill-in intent in getViewAt, so a tap on the note body sends this
		// edit intent unchanged.
		views.setPendingIntentTemplate(R.id.appwidget_listview, pendIntentEdit);
		
        appWidgetManager.updateAppWidget(wid, views);
        // Makes the factory run onDataSetChanged again, so the body is rebuilt as well as the
        // title.
        appWidgetManager.notifyAppWidgetViewDataChanged(wid, R.id.appwidget_listview);
	}
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
    	Log.d("widget", "onUpdate");
    	
    	// Runs first because updateWidget reads AppSettings and NotesManager.
    	AppInitializer.initialize(context);
        
        // Perform this loop procedure for each App Widget
        // that belongs to this provider
        for (int wid : appWidgetIds) 
        {
        	updateWidget(context, wid);
        }
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	super.onReceive(context, intent);
    }
    
	@Override
	public void onEnabled(Context context)
	{
	}
	@Override
	public void onDisabled(Context context)
	{
		AppSettings.resetSettings();
		AppSettings.saveSettings(context);
	}
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
	{
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}
	@Override 
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		AppSettings.prepareWidgetData(context);
		for (int wid : appWidgetIds) 
		{
			// -1 is the value that updateWidget and the list factory treat as no bound note.
			AppSettings.bindWidgetNote(wid, -1L);
		}
		AppSettings.saveSettings(context);
		super.onDeleted(context, appWidgetIds);
	}
}
