package com.talritec.desktopnotes.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.talritec.desktopnotes.AppInitializer;
import com.talritec.desktopnotes.AppSettings;
import com.talritec.desktopnotes.Note;
import com.talritec.desktopnotes.NoteManager;
import com.talritec.desktopnotes.ResourceIds;
import com.talritec.desktopnotes.TimelineItem;
import com.talritec.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Supplies each widget's list: exactly one row, a holder containing every entry of the bound note.
 */
public class NotesWidgetService extends RemoteViewsService
{
	@Override
	public void onCreate()
	{
		// The service can start without any app screen open, so settings and notes are set up
		// first.
		AppInitializer.initialize(getApplicationContext());
		super.onCreate();
	}
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		// A missing extra gives -1, which makes the factory show the placeholder.
		int wid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		return new WidgetViewFactory(this.getApplicationContext(), intent, wid);
	}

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
			// Positions double as ids. With a single row, the only id is 0.
			return position;
		}

		public RemoteViews getLoadingView()
		{
			// Returning null keeps the default loading view.
			return null;
		}

		public RemoteViews getViewAt(int pos)
		{
			if (pos >= 0 && pos < getCount())
			{
				RemoteViews v = this.views.get(pos);
				Intent event = new Intent(); 
				// The fill-in intent is empty, so a tap sends the edit template from NotesWidget
				// unchanged.
				v.setOnClickFillInIntent(ResourceIds.Id.widget_item_holder, event);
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
			synchronized (this.views)
			{
				// Cleared first so the list always ends with exactly one holder.
				this.views.clear();
				Note 	note = null;

				if (this.wid != -1)
				{
					long noteId = AppSettings.getWidgetNoteId(this.wid);
					
					if (noteId != -1)
					{
						if (NoteManager.getNoteCount() == 0)
							NoteManager.loadNotes();
						
						note = NoteManager.findNoteById(noteId);
					}
				}
				
				RemoteViews holder = new RemoteViews(this.context.getPackageName(), ResourceIds.Layout.widget_layout);
				holder.removeAllViews(ResourceIds.Id.appwidget_normal_text);
				holder.removeAllViews(ResourceIds.Id.appwidget_timeline_status);
				holder.removeAllViews(ResourceIds.Id.appwidget_timeline_text);
				holder.removeAllViews(ResourceIds.Id.appwidget_timeline_date);
				
				if (note != null)
				{
					// type 8 is a timeline note
					if (note.category.type == 8)
					{
						ArrayList<TimelineItem> items = Utils.toTimelineItems(note.content);
						if (items != null && items.size() > 0)
						{
							// Uses a fixed pattern and Locale.CHINA, in the device's default time
							// zone.
							SimpleDateFormat sdf=new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);   
							
							Calendar now = Calendar.getInstance();
							// Deadlines are in seconds, so the current time is compared in seconds
							// too.
							long nowSeconds = now.getTimeInMillis() / 1000;
							
							for (int i = 0; i < items.size(); i++)
							{
								TimelineItem item = items.get(i);
								RemoteViews entry = new RemoteViews(this.context.getPackageName(), ResourceIds.Layout.widget_timeline_item);
								// Status 1 and 2 take priority over the deadline. Only other
								// statuses become overdue once the deadline has passed.
								if (item.status == 1)
								{
									RemoteViews status = new RemoteViews(this.context.getPackageName(), ResourceIds.Layout.widget_status_doing);
									entry.addView(ResourceIds.Id.appwidget_timeline_status, status);
								}
								else if (item.status == 2)
								{
									RemoteViews status = new RemoteViews(this.context.getPackageName(), ResourceIds.Layout.widget_status_finish);
									entry.addView(ResourceIds.Id.appwidget_timeline_status, status);
								}
								else if (item.deadline < nowSeconds)
								{
									RemoteViews status = new RemoteViews(this.context.getPackageName(), ResourceIds.Layout.widget_status_timeover);
									entry.addView(ResourceIds.Id.appwidget_timeline_status, status);
								}
								else
								{
									RemoteViews status = new RemoteViews(this.context.getPackageName(), ResourceIds.Layout.widget_status_normal);
									entry.addView(ResourceIds.Id.appwidget_timeline_status, status);
								}
								
								
								entry.setTextViewText(ResourceIds.Id.appwidget_timeline_text, Utils.toSummary(item.content));
								// 1000L keeps the conversion to milliseconds in long arithmetic
								// even if deadline is an int.
								entry.setTextViewText(ResourceIds.Id.appwidget_timeline_date, sdf.format(Long.valueOf(item.deadline * 1000L)));
								
								// The setting is a percentage of 16 sp, truncated: 100 gives 16,
								// 110 gives 17 (from 17.6), 150 gives 24.
								int textSize = AppSettings.getSettings().textSize * 16 / 100;
								entry.setTextViewTextSize(ResourceIds.Id.appwidget_timeline_text, TypedValue.COMPLEX_UNIT_SP, textSize);
								
								holder.addView(ResourceIds.Id.widget_item_holder, entry);
							}
						}
					}
					else 
					{
						RemoteViews entry = new RemoteViews(this.context.getPackageName(), ResourceIds.Layout.widget_normal_item);
						entry.setTextViewText(ResourceIds.Id.appwidget_normal_text, Utils.toSummary(note.content));
						int textSize = AppSettings.getSettings().textSize * 16 / 100;
						entry.setTextViewTextSize(ResourceIds.Id.appwidget_normal_text, TypedValue.COMPLEX_UNIT_SP, textSize);
						holder.addView(ResourceIds.Id.widget_item_holder, entry);
					}
				}
				else 
				{
					RemoteViews entry = new RemoteViews(this.context.getPackageName(), ResourceIds.Layout.widget_normal_item);
					// Opaque grey placeholder, used when there is no widget id, no binding, or the
					// note is not found.
					entry.setTextColor(ResourceIds.Id.appwidget_normal_text, 0xff666666);
					entry.setTextViewText(ResourceIds.Id.appwidget_normal_text, "未关联便签，请点击右上角按钮关联便签或点击此处编辑内容。长按可调整大小");
					holder.addView(ResourceIds.Id.widget_item_holder, entry);
				}
				
				// Added even when a timeline note has no items, leaving one empty row.
				this.views.add(holder);
			}
		}

		public void onDestroy()
		{
			this.views.clear();
		}
	}
}
