/*
 * Checks the activity's start-up, its exit when storage permission is missing, and back-key
 * handling. Back closes the newest popup first and only then reaches the double-press exit
 * confirmation. App.start places Main.getInstance() as the content view's first child; popups are
 * pushed onto it with popupPage and removed with closePopupPage or back. The last two tests cover
 * Main.callMethod, which calls a method by its name, and two custom button controls.
 */
package com.talritec.desktopnotes;

import android.content.Intent;
import android.view.View;

import com.talritec.ctrls.AlertPage;
import com.talritec.ctrls.InputPage;
import com.talritec.framework.IPage;
import com.talritec.framework.module.PageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.*;

@RunWith(AppRunner.class)
public class MainTest {

	@Test
	public void startOpensTheNotesList() {
		DesktopNotes activity = App.start(null).get();
		Main main = Main.getInstance();
		assertSame(main, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// Page 3 is the notes list.
		assertEquals(3, main.getCurrentPage());
		assertTrue(main.getChildAt(0) instanceof NotesPage);
		// No server runs here: the start-up config download fails as a network failure.
		App.settle(1000);
		assertEquals(1, com.talritec.netapi.NetConfig.loginInfo.code);
	}

	@Test
	public void startWithoutStoragePermissionExits() {
		// Built with Robolectric directly rather than through App.start, so the activity starts
		// without the storage permission; the test then waits three seconds for it to finish after
		// the toast.
		DesktopNotes activity = org.robolectric.Robolectric.buildActivity(DesktopNotes.class).setup().get();
		assertEquals("未开启应用所需权限，请先开启权限后重试", ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAsksTheTopPopupThenClosesIt() {
		DesktopNotes activity = App.start(null).get();
		Main main = Main.getInstance();
		InputPage input = new InputPage(activity);
		final boolean[] cancelled = {false};
		input.setOnCancelListener(new InputPage.OnCancelListener() {
			@Override
			public void onCancel(View page) {
				cancelled[0] = true;
			}
		});
		main.popupPage(input, false);
		activity.onBackPressed();
		// Back fires the top popup's cancel listener, removes it, and leaves the current page and
		// the activity as they were.
		assertTrue(cancelled[0]);
		assertNull(input.getParent());
		assertEquals(3, main.getCurrentPage());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backTwiceOnTheNotesListExitsWithinThreeSeconds() {
		DesktopNotes activity = App.start(null).get();
		activity.onBackPressed();
		assertEquals("再按一次返回键将退出应用", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// After three seconds the first press no longer counts.
		ShadowLooper.idleMainLooper(3100, java.util.concurrent.TimeUnit.MILLISECONDS);
		// Clearing the toasts ensures the next check sees a toast shown by the second press, not
		// the first.
		ShadowToast.reset();
		activity.onBackPressed();
		assertEquals("再按一次返回键将退出应用", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		// A second press inside the three-second window finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closingAPopupUnderANewerOneKeepsTheNewerOnTop() {
		DesktopNotes activity = App.start(null).get();
		Main main = Main.getInstance();
		AlertPage under = new AlertPage(activity);
		AlertPage top = new AlertPage(activity);
		main.popupPage(under);
		main.popupPage(top, false);
		// Closing the older popup removes only that one.
		main.closePopupPage(under);
		assertNull(under.getParent());
		assertSame(main, top.getParent());
		// Back now reaches the remaining popup, and then the notes page again.
		activity.onBackPressed();
		assertNull(top.getParent());
		activity.onBackPressed();
		// With no popups left, back reaches the exit confirmation.
		assertEquals("再按一次返回键将退出应用", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void callMethodReachesPageMethodsWithBoxedAndSubclassArguments() {
		DesktopNotes activity = App.start(null).get();
		NotesLocalInfo note = NotesManager.newNote(null, "hello from a test");
		final NotesLocalInfo[] finished = {null};
		// editNote hands the note, Boolean true and an anonymous listener to the editor by name.
		Main.getInstance().editNote(note, new NotesEditPage.OnEditListener() {
			@Override
			public void onEditFinish(NotesLocalInfo notes) {
				finished[0] = notes;
			}
		});
		Main main = Main.getInstance();
		// The editor is pushed as main's last child.
		assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof NotesEditPage);
		activity.onBackPressed();
		// Back closes the editor and reports the same note object to the listener.
		assertSame(note, finished[0]);

		// Called with no arguments, it reaches the exit confirmation by its name.
		main.callMethod("confirmExit");
		assertEquals("再按一次返回键将退出应用", ShadowToast.getTextOfLatestToast());
		try {
			// No method named confirmExit takes an int, so the call must throw.
			main.callMethod("confirmExit", 1);
			fail("a call that matches no method must not pass silently");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void theButtonControlsTakeLayoutAttributesAndWholeTouches() {
		DesktopNotes activity = App.start(null).get();
		// No assertion follows: building from an attribute set that carries android:orientation
		// and then setting the orientation must simply not throw.
		com.talritec.ctrls.IconButton icon = new com.talritec.ctrls.IconButton(activity,
				org.robolectric.Robolectric.buildAttributeSet().addAttribute(android.R.attr.orientation, "vertical").build());
		icon.setOrientation(android.widget.LinearLayout.VERTICAL);

		com.talritec.ctrls.ImageButton image = new com.talritec.ctrls.ImageButton(activity);
		final java.util.List<Integer> seen = new java.util.ArrayList<>();
		image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, android.view.MotionEvent event) {
				seen.add(event.getAction());
				return true;
			}
		});
		android.widget.FrameLayout parent = new android.widget.FrameLayout(activity);
		parent.addView(image, 100, 100);
		// Measuring and laying out give the button 100x100 bounds, so a touch at (50, 50) lands
		// inside it.
		parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 100, 100);
		long t = android.os.SystemClock.uptimeMillis();
		parent.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
		parent.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 50, 50, 0));
		// 0 and 1 are ACTION_DOWN and ACTION_UP, so the listener saw the whole gesture.
		assertEquals("[0, 1]", seen.toString());
	}
}
