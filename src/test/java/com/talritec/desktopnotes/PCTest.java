/*
 * Robolectric tests of the PC desktop page. Each test runs against a local memo server that has an
 * account, seeds notes through NotesManager, opens the desktop tab and drives it with taps and
 * synthetic touch events. The helpers place visible notes at fractional positions, open the tab,
 * and find a view's centre from its layout margins. Assertions compare view margins, note fields,
 * the sync queue and the notes read back from the appdata directory under the sdcard path.
 */
package com.talritec.desktopnotes;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.talritec.ctrls.ChoicePage;
import com.talritec.ctrls.HVScrollView;
import com.talritec.login.LoginPage;
import com.talritec.notes.BaseNotes;
import com.talritec.notes.Win7Notes;
import com.talritec.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import memoserver.MemoServer;

import static com.talritec.desktopnotes.App.*;
import static org.junit.Assert.*;

@RunWith(AppRunner.class)
public class PCTest {
	/**
	 * Replaced in each Before method and stopped in the After method, so no server outlives its
	 * test.
	 */
	private MemoServer server;

	@Before
	public void startServer() throws Exception {
		server = serverWithAccount();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Creates a note, marks it visible and sets its position as fractions of the container size;
	 * NotesManager.update is called only after the fields are set, so it sees their final values.
	 */
	private static NotesLocalInfo visibleNote(String text, float x, float y) {
		NotesLocalInfo note = NotesManager.newNote(null, text);
		note.visible = true;
		note.notesX = x;
		note.notesY = y;
		NotesManager.update(note.id);
		return note;
	}

	/** Opens the PC desktop from its tab and lets it lay out. */
	private static PCNotesPage openPcTab() {
		App.tap(main().getChildAt(0), "PC桌面");
		App.settle(300);
		// Index 2 means the desktop is showing, with the page as child 0; any other page gives
		// null, which the not-logged-in test relies on.
		return main().getCurrentPage() == 2 ? (PCNotesPage) main().getChildAt(0) : null;
	}


	/**
	 * Uses layout margins rather than getLeft/getTop, so the point is in the parent container's
	 * coordinates; a 40×40 icon at margins (100, 60) gives (120, 80).
	 */
	private static Point centre(View v) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
		return new Point(lp.leftMargin + v.getWidth() / 2, lp.topMargin + v.getHeight() / 2);
	}

	@Test
	public void theVisibleNotesShowAtTheirStoredPlaces() {
		loggedInBefore();
		App.start(null);
		NotesLocalInfo a = visibleNote("left note", 0.1f, 0.2f);
		NotesLocalInfo b = visibleNote("right note", 0.6f, 0.5f);
		// Left invisible, so it gets no view: only two of the three notes appear.
		NotesManager.newNote(null, "hidden note");
		PCNotesPage page = openPcTab();
		NotesContainer container = App.field(page, "notesContainer");
		List<Win7Notes> shown = App.find(container, Win7Notes.class);
		assertEquals(2, shown.size());
		for (Win7Notes view : shown) {
			NotesLocalInfo info = view.getNotesInfo();
			assertTrue(info == a || info == b);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
			// Stored positions are fractions, so the margin is the fraction times the container
			// size, truncated by the int cast; 0.1 on a 1000-pixel width gives 100.
			assertEquals((int) (info.notesX * container.getWidth()), lp.leftMargin);
			assertEquals((int) (info.notesY * container.getHeight()), lp.topMargin);
		}
	}

	@Test
	public void notLoggedInTheTabAsksForLoginFirst() {
		App.start(null);
		// Without loggedInBefore the tap brings up LoginPage instead of switching pages, so the
		// helper returns null.
		assertNull(openPcTab());
		assertTrue(top() instanceof LoginPage);
		logIn(USER, PASSWORD);
		// After a successful login the app lands on page 2, the desktop.
		assertEquals(2, main().getCurrentPage());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theDesktopScrollsBothWaysWithinItsBounds() {
		loggedInBefore();
		App.start(null);
		visibleNote("a note", 0.5f, 0.5f);
		PCNotesPage page = openPcTab();
		HVScrollView scroll = App.field(page, "scrollView");
		View content = scroll.getChildAt(0);
		int maxX = content.getWidth() - scroll.getWidth(), maxY = content.getHeight() - scroll.getHeight();
		// The content must be larger than the viewport both ways, or the clamping checks below
		// would prove nothing.
		assertTrue(maxX > 0 && maxY > 0);
		// Out-of-range targets: -40 clamps to 0, and 1 << 20 clamps to maxY.
		scroll.scrollTo(-40, 1 << 20);
		assertEquals(0, scroll.getScrollX());
		assertEquals(maxY, scroll.getScrollY());
		scroll.smoothScrollTo(maxX / 2, maxY / 3);
		// smoothScrollTo animates, and settling lets it reach its target before the offsets are
		// read.
		App.settle(600);
		assertEquals(maxX / 2, scroll.getScrollX());
		assertEquals(maxY / 3, scroll.getScrollY());
		// The mini map's viewport origin must follow the scroll offsets exactly.
		Point viewport = App.field(App.field(page, "miniMap"), "viewportOrigin");
		assertEquals(new Point(maxX / 2, maxY / 3), viewport);

		// A drag on the empty desktop scrolls it.
		touch(scroll, MotionEvent.ACTION_DOWN, 200, 200);
		// The finger moves from (200,200) to (100,140), left by 100 and up by 60, so both scroll
		// offsets grow.
		touch(scroll, MotionEvent.ACTION_MOVE, 150, 170);
		touch(scroll, MotionEvent.ACTION_MOVE, 100, 140);
		touch(scroll, MotionEvent.ACTION_UP, 100, 140);
		assertTrue(scroll.getScrollX() > maxX / 2);
		assertTrue(scroll.getScrollY() > maxY / 3);
	}

	@Test
	public void aNoteIsMovedAndResizedWithItsHandles() {
		loggedInBefore();
		App.start(null);
		NotesLocalInfo note = visibleNote("drag me", 0.3f, 0.3f);
		PCNotesPage page = openPcTab();
		HVScrollView scroll = App.field(page, "scrollView");
		NotesContainer container = App.field(page, "notesContainer");
		BaseNotes view = App.find(container, Win7Notes.class).get(0);
		// Selecting the note brings up its move and resize icons; settling lets them lay out
		// before their centres are read.
		container.setCurSel(view);
		App.settle(100);
		// Emptied so the later check that the note's id is queued can only be met by the move.
		Sync.clearSync();
		int scrollX = scroll.getScrollX(), scrollY = scroll.getScrollY();

		Point move = centre(App.field(container, "moveIcon"));
		touch(container, MotionEvent.ACTION_DOWN, move.x, move.y);
		touch(container, MotionEvent.ACTION_MOVE, move.x + 100, move.y + 60);
		touch(container, MotionEvent.ACTION_UP, move.x + 100, move.y + 60);
		// A drag that starts on the move icon moves the note, not the desktop, so the scroll
		// offsets stay put.
		assertEquals(scrollX, scroll.getScrollX());
		assertEquals(scrollY, scroll.getScrollY());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		// notesX is kept as the new left margin divided by the container width.
		assertEquals((float) lp.leftMargin / container.getWidth(), note.notesX, 1e-6);
		assertTrue(note.notesX > 0.3f && note.notesY > 0.3f);
		assertTrue(Sync.contains(note.id));
		App.settle(100);

		int width = note.notesW;
		Point resize = centre(App.field(container, "resizeIcon"));
		touch(container, MotionEvent.ACTION_DOWN, resize.x, resize.y);
		touch(container, MotionEvent.ACTION_MOVE, resize.x + 80, resize.y + 40);
		touch(container, MotionEvent.ACTION_UP, resize.x + 80, resize.y + 40);
		assertTrue(note.notesW > width);
		// Cleared so that the values compared come from the stored notes, not earlier cached
		// entries.
		NotesDb.sCacheEntries.clear();
		NotesLocalInfo stored = NotesDb.getNotes(Utils.getSdcardPath() + "/DesktopNotes/appdata")[0];
		assertEquals(note.notesW, stored.notesW);
		// The stored x is compared with a looser tolerance than the in-memory check above.
		assertEquals(note.notesX, stored.notesX, 1e-3);
	}

	@Test
	public void notesAreCreatedEditedHiddenAndDeletedOnTheDesktop() {
		loggedInBefore();
		App.start(null);
		NotesLocalInfo keep = visibleNote("keep", 0.2f, 0.2f);
		PCNotesPage page = openPcTab();
		NotesContainer container = App.field(page, "notesContainer");

		// The add button opens the editor; going back after setting text leaves a second visible
		// note that becomes the container's current note.
		App.<View>field(page, "addButton").performClick();
		assertTrue(top() instanceof NotesEditPage);
		((NotesEditPage) top()).setText("made on the desktop");
		main().onBack();
		App.settle(100);
		assertEquals(2, App.find(container, Win7Notes.class).size());
		NotesLocalInfo made = container.getCurNotes().getNotesInfo();
		assertTrue(made.visible);

		// A double tap edits the note.
		BaseNotes keepView = App.find(container, Win7Notes.class).stream().filter(v -> v.getNotesInfo() == keep).findFirst().get();
		// Two down/up pairs with no time between them form a double tap at (10,10) in the note's
		// own coordinates.
		touch(keepView, MotionEvent.ACTION_DOWN, 10, 10);
		touch(keepView, MotionEvent.ACTION_UP, 10, 10);
		touch(keepView, MotionEvent.ACTION_DOWN, 10, 10);
		touch(keepView, MotionEvent.ACTION_UP, 10, 10);
		assertTrue(top() instanceof NotesEditPage);
		main().onBack();

		// Selecting the note exposes its close icon, whose click opens a ChoicePage.
		container.setCurSel(keepView);
		App.<View>field(container, "closeIcon").performClick();
		assertTrue(top() instanceof ChoicePage);
		App.tap(top(), "隐藏便签");
		// Hiding keeps the note: it stays in NotesManager and is stored with visible false, and
		// only its view leaves the desktop.
		assertFalse(keep.visible);
		NotesDb.sCacheEntries.clear();
		for (NotesLocalInfo stored : NotesDb.getNotes(Utils.getSdcardPath() + "/DesktopNotes/appdata")) {
			// Only the hidden note's stored record must be invisible; the other records are not
			// checked.
			assertTrue(stored.id != keep.id || !stored.visible);
		}
		assertNotNull(NotesManager.getNote(keep.id));
		assertEquals(1, App.find(container, Win7Notes.class).size());

		container.setCurSel(App.find(container, Win7Notes.class).get(0));
		App.<View>field(container, "closeIcon").performClick();
		App.tap(top(), "删除便签");
		// Unlike hiding, deleting removes the note itself, and no view is left.
		assertNull(NotesManager.getNote(made.id));
		assertEquals(0, App.find(container, Win7Notes.class).size());
	}
}
