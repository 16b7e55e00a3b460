/*
 * Drives the notebook import through the app's screens against a local stub note store.
 * startNoteStore builds a temporary folder of note bodies and pictures, then starts the store on
 * it so that store.url() points at a running server; stopNoteStore shuts it down after each test.
 * A test taps the import menu entry, answers or skips the sign-in activity, taps through the
 * import page, and then checks the notes, sync marks and image files that result. The sign-in
 * activity has to be launched before signInAnswers runs, because that helper takes the next
 * started intent.
 */
package com.talritec.desktopnotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.EvernoteSignIn;
import com.evernote.client.android.login.EvernoteLoginActivity;
import com.talritec.utils.HtmlParser;
import com.talritec.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import evernotestub.EvernoteNoteStore;

import static com.talritec.desktopnotes.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EvernoteTest {
	private EvernoteNoteStore store;
	private File folder;

	@Before
	public void startNoteStore() throws Exception {
		// One file per note: the import test expects each imported text to start with its file's
		// base name, so "plain" and "trip" are how it tells the two notes apart.
		folder = Files.createTempDirectory("notebook").toFile();
		// The body mixes an escaped "<", bold text, a sized span, a plain span and a bare anchor,
		// so the import has to convert the styles it knows and still keep the text of the marks it
		// does not style.
		Files.write(new File(folder, "plain.enml").toPath(), ("<div>first line &lt; 2</div><div><b>bold</b> words"
				+ " <span style=\"font-size: 12pt;\">big</span> <span>plain</span> <a>anchor</a></div>").getBytes("UTF-8"));
		Files.write(new File(folder, "trip.enml").toPath(), "<div>seaside</div>".getBytes("UTF-8"));
		// A real 64x48 PNG beside trip.enml; the import is expected to store it as two image
		// files, one full size and one with the _640 suffix.
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(new File(folder, "trip.png"))) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// These bytes are not an image, yet the import test still expects both notes and one
		// picture in the trip note.
		Files.write(new File(folder, "trip-2.png").toPath(), "no picture".getBytes("UTF-8"));
		store = new EvernoteNoteStore(folder, 0);
		store.start();
	}

	@After
	public void stopNoteStore() {
		store.stop();
	}



	/**
	 * Opens the side menu found inside main()'s first child, then taps the entry whose text
	 * matches.
	 */
	private static void fromMenu(String entry) {
		AppSlidingMenu menu = App.find(main().getChildAt(0), AppSlidingMenu.class).get(0);
		menu.toggle();
		App.tap(menu, entry);
	}

	/** Sign-in answers the activity that started it. */
	private static void signInAnswers(DesktopNotes activity, int result) {
		// Takes the next activity started for a result, so the app must already have launched
		// sign-in; receiveResult then hands the result back to the activity.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(EvernoteLoginActivity.class.getName(), started.getComponent().getClassName());
		shadowOf(activity).receiveResult(started, result, null);
	}

	@Test
	public void notSignedInTheMenuStartsTheSignInAndAFailureIsTold() {
		DesktopNotes activity = App.start(null).get();
		fromMenu("导入印象笔记");
		Dialog explain = ShadowDialog.getLatestDialog();
		// The explanation dialog comes before sign-in, and sign-in only starts once it is
		// dismissed.
		App.tap(explain.getWindow().getDecorView(), "知道了");
		signInAnswers(activity, Activity.RESULT_CANCELED);
		assertEquals("印象笔记授权失败", ShadowToast.getTextOfLatestToast());
		// After a cancelled sign-in the import page is never pushed.
		assertFalse(top() instanceof EvernoteImportPage);
	}

	@Test
	public void signedInTheChosenNotesAreImportedWithTheirPictures() {
		DesktopNotes activity = App.start(null).get();
		fromMenu("导入印象笔记");
		App.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "知道了");
		// Stores the stub's URL and a token in the session before the OK result arrives, so that
		// the result is read as signed in.
		EvernoteSignIn.signIn(RuntimeEnvironment.getApplication(), store.url(), "token-1", 7);
		signInAnswers(activity, Activity.RESULT_OK);
		assertTrue(top() instanceof EvernoteImportPage);
		// Gives the background note listing time to finish before the list is read.
		App.settle(1500);
		ListView list = App.find(top(), ListView.class).get(0);
		// Footer rows are left out of the count, so 2 means one row per .enml file.
		assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
		App.tap(top(), "全选");
		// The button's label carries the selected count, which is 2 after select-all.
		App.tap(top(), "开始导入(2)");
		App.settle(1500);
		assertEquals("便签导入完毕！", ShadowToast.getTextOfLatestToast());
		assertEquals(2, NotesManager.getCount());
		String plain = null, trip = null;
		for (NotesLocalInfo n : NotesManager.getNotes()) {
			if (n.text.startsWith("plain")) plain = n.text;
			if (n.text.startsWith("trip")) trip = n.text;
			// Every imported note is queued for sync.
			assertTrue(Sync.contains(n.id));
		}
		assertTrue(plain, plain.contains("first line") && plain.contains("bold") && plain.contains("words"));
		// Every style opened is closed, and text in other units or marks is kept.
		assertEquals(plain, plain.split("<font", -1).length, plain.split("</font>", -1).length);
		assertEquals(plain, plain.split("<a", -1).length, plain.split("</a>", -1).length);
		HtmlParser parser = new HtmlParser();
		parser.parse(plain);
		// The parser decodes &lt; back to "<", and "big plain anchor" shows that the spaces
		// between the spans survive.
		assertTrue(parser.getText(), parser.getText().contains("first line < 2") && parser.getText().contains("big plain anchor"));
		assertTrue(trip, trip.contains("seaside") && trip.contains("<img src=\""));
		// Pulls the 32-hex-digit name that comes before "_640.png" out of the img src; (?s) lets
		// .* cross line breaks. With no match, the whole text comes back and the file checks below
		// fail.
		String hash = trip.replaceAll("(?s).*<img src=\"([0-9a-f]{32})_640\\.png.*", "$1");
		File images = new File(Utils.getSdcardPath() + "/DesktopNotes/appdata/images");
		assertTrue(new File(images, hash + ".img").exists());
		// Both the full-size and the 640 copy are saved with the .img extension.
		assertTrue(new File(images, hash + "_640.img").exists());
	}

	@Test
	public void theImportStopsAtTheFreeCountAndTheNotebookCanBeChanged() {
		DesktopNotes activity = App.start(null).get();
		// Signed in up front, so the menu entry opens the import page with no dialog and no
		// sign-in activity.
		EvernoteSignIn.signIn(RuntimeEnvironment.getApplication(), store.url(), "token-1", 7);
		// 199 existing notes plus 2 selected would exceed the 200-note cap.
		while (NotesManager.getCount() < 199) {
			NotesManager.newNote(null, "n");
		}
		fromMenu("导入印象笔记");
		assertTrue(top() instanceof EvernoteImportPage);
		App.settle(1500);
		App.tap(top(), "全选");
		App.tap(top(), "开始导入(2)");
		assertEquals("最多还能导入1条便签，便签总数不可超过200条", ShadowToast.getTextOfLatestToast());
		// A refused import adds nothing; the toast reports the 1 note still allowed.
		assertEquals(199, NotesManager.getCount());

		// Changing the notebook signs the session out, starts sign-in again and closes the import
		// page.
		App.tap(top(), "更换笔记本");
		App.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "知道了");
		assertFalse(EvernoteSession.getInstance().isLoggedIn());
		assertEquals(EvernoteLoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(top() instanceof EvernoteImportPage);
	}
}
