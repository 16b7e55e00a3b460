/*
 * Tests the home-screen widget end to end under AppRunner: each test starts the app, creates a
 * widget through Robolectric's ShadowAppWidgetManager, and binds a note to it through app intents
 * or AppSettings. Each test then reads back what a launcher would show. title() reads the
 * RemoteViews that the shadow host applied. body() builds the list row by running
 * NotesWidgetService's factory directly, as a launcher asks for it.
 */
package com.talritec.desktopnotes;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talritec.desktopnotes.widget.NotesWidget;
import com.talritec.desktopnotes.widget.NotesWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static com.talritec.desktopnotes.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class WidgetTest {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ShadowAppWidgetManager host() {
		return shadowOf(AppWidgetManager.getInstance(app()));
	}

	/** The widget's title, as the home screen shows it. */
	private static String title(int wid) {
		return ((TextView) host().getViewFor(wid).findViewById(R.id.appwidget_title)).getText().toString();
	}

	/** The text of the widget's list, built by its service as the home screen asks for it. */
	private static String body(int wid) {
		Intent intent = new Intent(app(), NotesWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
		NotesWidgetService.WidgetViewFactory factory = new NotesWidgetService.WidgetViewFactory(app(), intent, wid);
		// The factory is told to load its data before any row is asked for, as a launcher does;
		// only row 0 is read.
		factory.onDataSetChanged();
		View row = factory.getViewAt(0).apply(app(), new FrameLayout(app()));
		return ((TextView) row.findViewById(R.id.appwidget_normal_text)).getText().toString();
	}

	private static Intent widgetIntent(String action, int wid) {
		return new Intent(app(), DesktopNotes.class).setAction(action).putExtra("wid", wid);
	}


	@Test
	public void aNewWidgetIsUnboundUntilANoteIsChosenForIt() {
		ActivityController<DesktopNotes> controller = App.start(null);
		NotesManager.newNote(null, "shopping list\nmilk and bread");
		int wid = host().createWidget(NotesWidget.class, R.layout.notes_widget);
		// An unbound widget shows an empty title and a placeholder text in its list.
		assertEquals("", title(wid));
		assertTrue(body(wid).startsWith("未关联便签"));

		// A tap on the placeholder text chooses a note first.
		controller.newIntent(widgetIntent("com.talritec.desktopnotes.WIDGET_EDITCONTENT", wid));
		assertTrue(top() instanceof NotesSelPage);
		// The selection page is closed so that the next intent is tested from the plain main page.
		main().closeAllPopupPage();

		controller.newIntent(widgetIntent("com.talritec.desktopnotes.WIDGET_CHANGE_NOTE", wid));
		assertTrue(top() instanceof NotesSelPage);
		App.settle(300);
		android.widget.ListView list = App.find(top(), android.widget.ListView.class).get(0);
		// A search stays applied to a note that arrives meanwhile, here one shared from another app.
		App.<android.widget.EditText>field(top(), "searchInput").setText("milk");
		controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "milk tea").setType("text/plain"));
		// Two notes match "milk": the shopping list and the shared "milk tea". The shared note
		// joined the filtered list rather than resetting the search. Row 1 is the shopping list,
		// as the title check below confirms.
		assertEquals(2, list.getAdapter().getCount());
		list.getAdapter().getView(1, null, list).performClick();
		assertFalse(top() instanceof NotesSelPage);
		assertEquals("shopping list", title(wid));
		assertTrue(body(wid), body(wid).contains("milk and bread"));
	}

	@Test
	public void tappingTheTextEditsTheNoteAndTheWidgetFollows() {
		ActivityController<DesktopNotes> controller = App.start(null);
		NotesLocalInfo note = NotesManager.newNote(null, "old words");
		int wid = host().createWidget(NotesWidget.class, R.layout.notes_widget);
		// The binding is saved to preferences because the widget's provider and service read it
		// from there, not from this test's memory.
		AppSettings.bindWidgetNote(wid, note.id);
		AppSettings.saveSettings(app());

		controller.newIntent(widgetIntent("com.talritec.desktopnotes.WIDGET_EDITCONTENT", wid));
		assertTrue(top() instanceof NotesEditPage);
		((NotesEditPage) top()).setText("new words");
		// Backing out of the editor saves the note and refreshes the widget, so both title and
		// body show the single line.
		Main.getInstance().onBack();
		assertEquals("new words", title(wid));
		assertEquals("new words", body(wid));
	}

	@Test
	public void deletingTheWidgetClearsItsBinding() {
		App.start(null);
		NotesLocalInfo note = NotesManager.newNote(null, "kept");
		int wid = host().createWidget(NotesWidget.class, R.layout.notes_widget);
		AppSettings.bindWidgetNote(wid, note.id);
		AppSettings.saveSettings(app());
		// The home screen tells the provider when the user removes the widget.
		new NotesWidget().onDeleted(app(), new int[] {wid});
		// Reloading from preferences shows the binding was removed from storage, not only from
		// memory.
		AppSettings.prepareWidgetData(app());
		assertEquals(-1, AppSettings.getWidgetNoteId(wid));
		assertTrue(body(wid).startsWith("未关联便签"));
	}
}
