/*
 * Exercises the notes list, the editor and note storage through the UI. It covers filtering the
 * list by group and by search, the new-note tip and the 200-note cap, opening a note read-only and
 * saving it on close, keyboard input and undo in QEditor, formatting, pictures, the phone-number
 * and link menus, the long-press actions, and text shared from another app. The list helpers build
 * every row through the adapter and read private fields by name with App.field. Some tests clear
 * NotesDb.sCacheEntries before reading, so that they see what was written to disk. Sync.clearSync
 * empties the sync marks so that a later Sync.contains shows that the step under test queued the
 * note.
 */
package com.talritec.desktopnotes;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.talritec.ctrls.AlertPage;
import com.talritec.ctrls.ChoicePage;
import com.talritec.ctrls.ColorPage;
import com.talritec.ctrls.InputPage;
import com.talritec.ctrls.QEditor;
import com.talritec.photopicker.ImageBrowser;
import com.talritec.photopicker.PhotoPickerPage;
import com.talritec.utils.HtmlParser;
import com.talritec.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static com.talritec.desktopnotes.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesTest {



	private static NotesPage notesPage() {
		return (NotesPage) main().getChildAt(0);
	}

	/** The previews the list shows, top to bottom. */
	private static ArrayList<String> shownNotes() {
		ListView list = App.field(notesPage(), "notesList");
		ArrayList<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built with getView and no convertView, so every adapter position counts,
			// not only the rows laid out on screen.
			View row = list.getAdapter().getView(i, null, list);
			texts.add(App.<android.widget.TextView>field(row, "textView").getText().toString());
		}
		return texts;
	}

	/**
	 * Builds a fresh row for the position, the same way shownNotes does, instead of taking a child
	 * of the list.
	 */
	private static View row(int position) {
		ListView list = App.field(notesPage(), "notesList");
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Reduces stored HTML to visible text with entities decoded, so the checks compare what the
	 * user typed.
	 */
	private static String plain(String html) {
		HtmlParser parser = new HtmlParser();
		parser.parse(html);
		return parser.getText();
	}

	/**
	 * The folder NotesDb reads and writes under the sdcard path.
	 */
	private static String notesDir() {
		return Utils.getSdcardPath() + "/DesktopNotes/appdata";
	}

	/** Reopens the list as the notes page does after a change elsewhere. */
	private static void reopenList() {
		main().openNotesPage();
	}

	@Test
	public void theListShowsTheChosenGroupAndFiltersBySearch() throws Exception {
		App.start(null);
		// One note sits in a group whose name contains "&", and the other in the default group "".
		NotesManager.newNote("R&D", "alpha plan");
		NotesManager.newNote("", "beta list");
		reopenList();
		assertEquals(2, shownNotes().size());

		((View) App.field(notesPage(), "groupSelector")).performClick();
		assertTrue(top() instanceof ChoicePage);
		App.tap(top(), "R&D");
		assertEquals("[alpha plan]", shownNotes().toString());
		// The chosen group is saved as the default group.
		assertEquals("R&D", Configure.getConfigInfo().strDefaultGroup);
		// The next start reads the saved config and opens the same group.
		Configure.getConfigInfo(false).strDefaultGroup = "all";
		// The in-memory value was just set to "all", so seeing R&D again proves that readConfig
		// took it from the saved file.
		Configure.readConfig(RuntimeEnvironment.getApplication());
		reopenList();
		assertEquals("[alpha plan]", shownNotes().toString());

		((View) App.field(notesPage(), "groupSelector")).performClick();
		App.tap(top(), "全部便签");
		EditText search = App.field(notesPage(), "searchInput");
		// Setting the search text filters the list straight away, matching on the note's text.
		search.setText("beta");
		assertEquals("[beta list]", shownNotes().toString());
		((View) App.field(notesPage(), "clearButton")).performClick();
		assertEquals(2, shownNotes().size());
	}

	@Test
	public void plusShowsTheTipOnceThenOpensANewNoteInTheEditor() {
		App.start(null);
		View add = App.field(notesPage(), "addButton");
		add.performClick();
		Dialog tip = ShadowDialog.getLatestDialog();
		assertNotNull(App.text(tip.getWindow().getDecorView(), "新建的便签默认为隐藏状态，如需显示在PC桌面，请长按便签，弹出菜单后选择“显示到PC桌面”"));
		App.tap(tip.getWindow().getDecorView(), "OK，已了解");
		// Confirming the tip closes it and opens a new, editable note in the editor, and that note
		// already counts.
		assertFalse(tip.isShowing());
		assertTrue(top() instanceof NotesEditPage);
		assertFalse(App.<QEditor>field(top(), "editor").isReadOnly());
		assertEquals(1, NotesManager.getCount());
		main().onBack();

		add.performClick();
		// The latest dialog is still the first one, so the second click showed no tip.
		assertSame(tip, ShadowDialog.getLatestDialog());
		main().onBack();

		while (NotesManager.getCount() < 200) {
			NotesManager.newNote(null, "n");
		}
		ShadowToast.reset();
		add.performClick();
		// At 200 notes the plus button is refused and the count does not change.
		assertEquals("便签总数不可超过200条", ShadowToast.getTextOfLatestToast());
		assertEquals(200, NotesManager.getCount());
	}

	@Test
	public void aTappedNoteOpensReadOnlyAndItsEditIsSavedOnClose() {
		App.start(null);
		NotesLocalInfo note = NotesManager.newNote(null, "first words");
		// Backdating by 100 ms makes the save's new time strictly greater even within the same
		// millisecond.
		note.modifyTime -= 100;
		long before = note.modifyTime;
		// Empties the sync marks, so that Sync.contains below proves the save queued the note.
		Sync.clearSync();
		reopenList();
		row(0).performClick();
		NotesEditPage editor = (NotesEditPage) top();
		QEditor qeditor = App.field(editor, "editor");
		assertTrue(qeditor.isReadOnly());
		((View) App.field(editor, "fastEditButton")).performClick();
		assertFalse(qeditor.isReadOnly());
		// Typed '<', '>' and '&' stay text.
		qeditor.insertString(" and a<b or c>d & more", qeditor.getChars().size());
		// Closing the editor is what saves the text, the new modifyTime and the sync mark.
		App.<View>field(editor, "backButton").performClick();

		assertNotSame(editor, top());
		assertEquals("first words and a<b or c>d & more", plain(NotesManager.getNote(note.id).text));
		assertTrue(note.modifyTime > before);
		// Clearing the cache forces getNotes to read the file from disk.
		NotesDb.sCacheEntries.clear();
		NotesLocalInfo[] stored = NotesDb.getNotes(notesDir());
		assertEquals("first words and a<b or c>d & more", plain(stored[0].text));
		assertTrue(Sync.contains(note.id));
		assertEquals("[first words and a<b or c>d & more]", shownNotes().toString());
	}

	private static String typed(QEditor editor) {
		StringBuilder text = new StringBuilder();
		for (QEditor.PointDraw p : editor.getChars()) {
			// One character per PointDraw, with '#' for a picture; a picture followed by "ab"
			// gives "#ab".
			text.append(p.type == QEditor.PointDraw.TYPE_IMG ? '#' : p.c);
		}
		return text.toString();
	}

	@Test
	public void theKeyboardComposesDeletesAndUndoes() {
		App.start(null);
		main().editNote(NotesManager.newNote(null, ""), null);
		App.settle(100);
		QEditor qeditor = App.field(top(), "editor");
		// The line break is stored as two characters, \r and \n, so the text is 6 long.
		qeditor.insertString("ab\r\ncd", 0);
		android.view.inputmethod.InputConnection input = qeditor.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
		// A composition that grows is replaced whole by what is committed.
		input.setComposingText("n", 1);
		input.setComposingText("ni", 1);
		input.setComposingText("nih", 1);
		// The growing composition "n", "ni", "nih" is replaced whole by the committed "你" at the
		// cursor, which is at the end.
		input.commitText("你", 1);
		assertEquals("ab\r\ncd你", typed(qeditor));
		// Removes one character before the cursor.
		input.deleteSurroundingText(1, 0);
		assertEquals("ab\r\ncd", typed(qeditor));

		// A line break deleted with backspace comes back with undo.
		for (int i = 0; i < 3; i++) {
			// From "ab\r\ncd", three presses remove d, then c, then \r\n as a single step, which
			// leaves "ab".
			input.sendKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DEL));
		}
		assertEquals("ab", typed(qeditor));
		qeditor.undo();
		// Undo restores only the last deletion, the line break.
		assertEquals("ab\r\n", typed(qeditor));

		// A cancelled composition takes nothing of the text with it.
		qeditor.insertString("-", 0);
		input.setComposingText("x", 1);
		input.setComposingText("", 1);
		input.commitText("!", 1);
		// The commit lands right after the "-" just inserted, and the cancelled "x" leaves no
		// trace.
		assertEquals("-!ab\r\n", typed(qeditor));

		// A deleted selection that starts with a picture comes back whole.
		qeditor.insertImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), null, 10, 10, "p.img", 0);
		// The selection covers the picture, "-" and "!", which are the first 3 of the 7 characters
		// "#-!ab\r\n".
		qeditor.setSel(0, 3);
		qeditor.delSel();
		assertEquals("ab\r\n", typed(qeditor));
		qeditor.undo();
		assertEquals("#-!ab\r\n", typed(qeditor));
	}

	@Test
	public void theFormatMenuStylesTheSelectedText() {
		App.start(null);
		NotesLocalInfo note = NotesManager.newNote(null, "styled");
		main().editNote(note, null);
		NotesEditPage editor = (NotesEditPage) top();
		QEditor qeditor = App.field(editor, "editor");
		// Selects all six characters of "styled" before any format is applied.
		qeditor.setSel(0, 6);
		for (String item : new String[] {"加粗", "下划线", "删除线"}) {
			// The more menu is opened again before each item is tapped.
			App.<View>field(editor, "moreButton").performClick();
			App.tap(editor, item);
		}
		App.<View>field(editor, "moreButton").performClick();
		App.tap(editor, "字号");
		App.tap(top(), "24");
		App.<View>field(editor, "moreButton").performClick();
		App.tap(editor, "文字颜色");
		assertTrue(top() instanceof ColorPage);
		int[] colors = App.field(editor, "colors");
		// Skips the first clickable view other than the page itself and clicks the next one, which
		// the assertion below matches to colors[1].
		App.find(top(), View.class).stream().filter(v -> v.hasOnClickListeners() && v != top()).skip(1).findFirst().get().performClick();
		// Going back closes the editor, which saves the styled HTML.
		main().onBack();

		String html = NotesManager.getNote(note.id).text;
		assertTrue(html, html.contains("bold=\"1\""));
		assertTrue(html, html.contains("underline=\"1\""));
		assertTrue(html, html.contains("strikeout=\"1\""));
		assertTrue(html, html.contains("size=\"24\""));
		// The color is written as six lowercase hex digits with alpha masked off; for example,
		// 0xFFFF0000 becomes "#ff0000".
		assertTrue(html, html.contains(String.format("color=\"#%06x\"", colors[1] & 0xffffff)));
	}

	@Test
	public void aPickedPictureIsInsertedAndOpensFullScreen() throws Exception {
		// Storage reads as mounted, so the picker lists the camera folder.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		App.start(null);
		File camera = new File(Configure.getDefaultSavePath());
		camera.mkdirs();
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		// The only picture in the default save path, so the picker's grid holds exactly one item.
		try (FileOutputStream out = new FileOutputStream(new File(camera, "IMG_0001.jpg"))) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		NotesLocalInfo note = NotesManager.newNote(null, "with a picture");
		main().editNote(note, null);
		NotesEditPage editor = (NotesEditPage) top();
		App.<View>field(editor, "moreButton").performClick();
		App.tap(editor, "插入图片");
		assertTrue(top() instanceof PhotoPickerPage);
		GridView grid = App.find(top(), GridView.class).get(0);
		assertEquals(1, grid.getAdapter().getCount());
		// Picking a picture inserts it and returns to the editor.
		grid.getAdapter().getView(0, null, grid).performClick();
		assertSame(editor, top());
		QEditor qeditor = App.field(editor, "editor");
		assertEquals(1, qeditor.getImageCount());
		// A new text size leaves the picture's size.
		QEditor.PointDraw picked = qeditor.getChars().stream().filter(p -> p.type == QEditor.PointDraw.TYPE_IMG).findFirst().get();
		// The width is taken before the text size changes, so the two can be compared.
		int pickedWidth = picked.w;
		App.<View>field(editor, "moreButton").performClick();
		App.tap(editor, "字号");
		App.tap(top(), "24");
		assertEquals(pickedWidth, picked.w);
		// Fifteen pictures is the cap.
		for (int i = 1; i < 15; i++) {
			editor.insertImage(new File(camera, "IMG_0001.jpg").getPath());
		}
		App.<View>field(editor, "moreButton").performClick();
		App.tap(editor, "插入图片");
		// The sixteenth insert is refused with a toast, and the editor stays on top.
		assertEquals("最多只能添加15张图片", ShadowToast.getTextOfLatestToast());
		assertSame(editor, top());
		main().onBack();
		// The saved HTML now holds the inserted pictures.
		assertTrue(NotesManager.getNote(note.id).text.contains("<img"));
		// A picture with no link beside it stays out of the way.
		note.text += "<img src=\"plain_640.jpg\" width=\"20\" height=\"20\"/>";

		// In read mode a tap on the picture shows it full screen.
		reopenList();
		// Opening from the list starts in read mode.
		row(0).performClick();
		App.settle(100);
		editor = (NotesEditPage) top();
		qeditor = App.field(editor, "editor");
		QEditor.PointDraw image = null;
		for (QEditor.PointDraw p : qeditor.getChars()) {
			if (p.type == QEditor.PointDraw.TYPE_IMG && image == null) image = p;
		}
		// Aims at the middle of the first picture, with the editor's vertical scroll added to y.
		int x = image.x + image.w / 2, y = image.y + image.h / 2 + qeditor.getYScroll();
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart count as a tap.
		qeditor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		qeditor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(top() instanceof ImageBrowser);
		assertNotNull(((ImageBrowser) top()).getCurBitmap());
	}

	@Test
	public void aSelectedPhoneNumberCanBeDialledAndALinkOpened() {
		App.start(null);
		NotesLocalInfo note = NotesManager.newNote(null, "call 13812345678 now");
		reopenList();
		row(0).performClick();
		NotesEditPage editor = (NotesEditPage) top();
		QEditor qeditor = App.field(editor, "editor");
		// Selects the whole text, which contains the number.
		qeditor.setSel(0, qeditor.getChars().size());
		editor.onShowReadOnlySelMenu(true, 0, 0, null);
		App.tap(editor, "电话");
		App.tap(top(), "拨号");
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		// Only the digits of the selection go into the tel: URI.
		assertEquals("tel:13812345678", dial.getDataString());
		assertSame(editor, top());
		// With no contacts app the user is told so.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (String item : new String[] {"添加到联系人", "添加到现有联系人"}) {
			// Resetting for each item ensures each toast comes from that item.
			ShadowToast.reset();
			editor.onShowReadOnlySelMenu(true, 0, 0, null);
			App.tap(editor, "电话");
			App.tap(top(), item);
			assertEquals("无法调用系统添加联系人功能", ShadowToast.getTextOfLatestToast());
		}
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// A link found by its "www." prefix opens as http.
		editor.onShowReadOnlySelMenu(true, 0, 0, "www.memo-service.example/help");
		App.tap(editor, "跳转");
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.memo-service.example/help", view.getDataString());
		// The bar's white item texts sit on a dark background.
		int bar = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.framework_editbar_bg).getPixel(0, 0);
		// The sum of red, green and blue at pixel (0, 0) must stay below 300, so the average
		// channel is under 100 of 255.
		assertTrue(Color.red(bar) + Color.green(bar) + Color.blue(bar) < 3 * 100);
	}

	@Test
	public void theLongPressMenuShowsMovesAndDeletesANote() {
		App.start(null);
		NotesManager.newNote("work", "other");
		NotesLocalInfo note = NotesManager.newNote("", "mine");
		// The list puts "mine", the newer note, at row 0, while storage keeps it at index 1.
		reopenList();
		// Lets the list lay out its children before getChildAt is called.
		App.settle(100);

		ListView list = App.field(notesPage(), "notesList");
		View card = list.getChildAt(0);
		card.performLongClick();
		App.tap(top(), "显示到PC桌面");
		assertTrue(note.visible);
		// The card on screen updates its visible icon at once.
		assertEquals(View.VISIBLE, App.<View>field(card, "visibleIcon").getVisibility());
		NotesDb.sCacheEntries.clear();
		// Read from disk with the cache cleared, the flag was saved.
		assertTrue(NotesDb.getNotes(notesDir())[1].visible);

		row(0).performLongClick();
		App.tap(top(), "移动到");
		App.tap(top(), "新建分组");
		assertTrue(top() instanceof InputPage);
		App.find(top(), EditText.class).get(0).setText("trips");
		// The new group is created and the note is moved into it in one step.
		App.tap(top(), "确定");
		assertEquals("trips", note.group);
		assertTrue(NotesManager.getGroups().contains("trips"));

		// Empties the sync marks so the deletion's own mark can be checked.
		Sync.clearSync();
		row(0).performLongClick();
		App.tap(top(), "删除便签");
		assertTrue(top() instanceof AlertPage);
		App.tap(top(), "删除");
		assertNull(NotesManager.getNote(note.id));
		assertEquals(1, NotesDb.getNotes(notesDir()).length);
		// The deleted note stays queued for sync, and the notes page is back on top.
		assertTrue(Sync.contains(note.id));
		assertSame(notesPage(), top());
		NotesDb.clear(notesDir());
		// After clear, getNotes returns null rather than an empty array.
		assertNull(NotesDb.getNotes(notesDir()));
	}

	@Test
	public void textSharedFromAnotherAppBecomesANote() {
		Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "from the browser").setType("text/plain");
		ActivityController<DesktopNotes> controller = App.start(share);
		// Starting with a SEND intent turns its extra text into a note as is.
		assertEquals("from the browser", NotesManager.getNotes().get(0).text);
		// A text may end in a bare "<".
		controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "second share <").setType("text/plain"));
		assertEquals(2, NotesManager.getCount());
		assertEquals("second share <", NotesManager.getNotes().get(1).text);
		App.settle(100);
		// The list preview shows the bare "<" as text.
		assertTrue(shownNotes().contains("second share <"));
		// A share that carries no text makes no note.
		controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
		App.settle(100);
		// Without EXTRA_TEXT the share adds nothing, and the count stays at 2.
		assertEquals(2, NotesManager.getCount());
	}
}
