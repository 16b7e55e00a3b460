/*
 * Supplies the list content of each note widget. onGetViewFactory reads the widget id from the
 * intent built in NotesWidget.updateWidget and creates a WidgetViewFactory for it. The factory's
 * onDataSetChanged rebuilds a single-row list holding either the bound note's plain text or a
 * placeholder, and getViewAt hands that row to the widget host.
 */
package com.talritec.desktopnotes.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.talritec.desktopnotes.AppInitializer;
import com.talritec.desktopnotes.AppSettings;
import com.talritec.desktopnotes.NotesLocalInfo;
import com.talritec.desktopnotes.NotesManager;
import com.talritec.desktopnotes.R;
import com.talritec.utils.HtmlParser;

import java.util.ArrayList;

public class NotesWidgetService extends RemoteViewsService
{
	@Override
	public void onCreate()
	{
		AppInitializer.initialize(getApplicationContext());
		super.onCreate();
	}
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		// Defaults to -1 when the extra is missing, which the factory handles like a widget with
		// no bound note.
		int wid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		return new WidgetViewFactory(this.getApplicationContext(), intent, wid);
	}

	/** A note's plain text, as the notes list shows it. */
	static String toSummary(String html)
	{
		HtmlParser parser = new HtmlParser();
		parser.parse(html);
		return parser.getText();
	}

	/**
	 * Keeps its rows in views; getCount is 0 until the first onDataSetChanged and exactly 1 after
	 * it.
	 */
	public static class WidgetViewFactory implements RemoteViewsFactory
	{
		private Context context;
		private int wid;
		private ArrayList<RemoteViews> views = new ArrayList<RemoteViews>();
		public WidgetViewFactory(Context context, Intent intent, int wid)
		{
			this.context = context;
			this.wid = wid;
		}
		

		@Override
		public int getCount()
		{
			return views.size();
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		public RemoteViews getLoadingView()
		{
			// Returning null lets the host use its default loading view.
			return null;
		}

		public RemoteViews getViewAt(int pos)
		{
			if (pos >= 0 && pos < getCount())
			{
				RemoteViews v = this.views.get(pos);
				Intent event = new Intent(); 
				// The empty fill-in leaves the widget's edit template intent as it is, so a tap
				// opens the editor for this widget.
				v.setOnClickFillInIntent(R.id.widget_item_holder, event);
				return v;
			}
			
			return null;
		}

		public int getViewTypeCount()
		{
			return 1;
		}

		public boolean hasStableIds()
		{
			return true;
		}

		public void onCreate()
		{
		}

		public void onDataSetChanged()
		{
			// Rebuilds the rows under the list's lock, looking up the note the same way
			// NotesWidget.updateWidget does.
			synchronized (this.views)
			{
				this.views.clear();
				NotesLocalInfo 	note = null;

				if (this.wid != -1)
				{
					long noteId = AppSettings.getWidgetNoteId(this.wid);
					
					if (noteId != -1)
					{
						if (NotesManager.getCount() == 0)
							NotesManager.read();
						
						note = NotesManager.getNote(noteId);
					}
				}
				
				RemoteViews holder = new RemoteViews(this.context.getPackageName(), R.layout.widget_layout);
				holder.removeAllViews(R.id.appwidget_normal_text);
				
				if (note != null)
				{
					RemoteViews entry = new RemoteViews(this.context.getPackageName(), R.layout.widget_normal_item);
					entry.setTextViewText(R.id.appwidget_normal_text, toSummary(note.text));
					// Treats the stored size as a percentage of 16sp, using integer division: 100
					// gives 16, 125 gives 20, and 110 gives 17.
					int textSize = AppSettings.getSettings().textSize * 16 / 100;
					entry.setTextViewTextSize(R.id.appwidget_normal_text, TypedValue.COMPLEX_UNIT_SP, textSize);
					holder.addView(R.id.widget_item_holder, entry);
				}
				else 
				{
					// Reached when the id is -1, no note is bound, or the bound note is no longer
					// found; the placeholder text is greyed.
					RemoteViews entry = new RemoteViews(this.context.getPackageName(), R.layout.widget_normal_item);
					entry.setTextColor(R.id.appwidget_normal_text, 0xff666666);
					entry.setTextViewText(R.id.appwidget_normal_text, "未关联便签，请点击右上角按钮关联便签或点击此处编辑内容。长按可调整大小");
					holder.addView(R.id.widget_item_holder, entry);
				}
				
				this.views.add(holder);
			}
		}

		public void onDestroy()
		{
			this.views.clear();
		}
	}
}
