/*
 * Tests of note sync between this client and a memo server that holds one account. A second device
 * is simulated by posting to the upload URL with the same HttpExecutor. Results are checked in the
 * server's live note count and files, in NotesManager, and in the notes read back from storage.
 * Tests either log in through the UI and pick a sync choice, or start already logged in and let
 * queued changes, refresh or the editor's image loading drive the sync.
 */
package com.talritec.desktopnotes;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;

import com.talritec.ctrls.QEditor;
import com.talritec.ctrls.StatusBar;
import com.talritec.utils.HttpExecutor;
import com.talritec.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import memoserver.MemoServer;

import static com.talritec.desktopnotes.App.*;
import static org.junit.Assert.*;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncTest {
	private MemoServer server;

	@Before
	public void startServer() throws Exception {
		server = serverWithAccount();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Another device of the same account uploads a note and deletes ids, through the same client. */
	private static String otherDeviceSync(NotesLocalInfo note, String delids) {
		// Posts the user name, the md5 of the password as token, a comma-ended list of ids to
		// delete, an empty ntsi and an XML body holding at most one note; the server's reply comes
		// back as text for the caller to parse.
		ArrayList<Pair<String, String>> params = new ArrayList<>();
		params.add(new Pair<>("uname", USER));
		params.add(new Pair<>("token", Utils.md5sum(PASSWORD)));
		params.add(new Pair<>("delids", delids));
		params.add(new Pair<>("ntsi", ""));
		params.add(new Pair<>("note", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<notes>\r\n"
				+ (note == null ? "" : Utils.makeNotesInfoNode(note)) + "</notes>\r\n"));
		return new HttpExecutor().openUrl(Constant.URL_UPLOAD, "POST", params, null, null);
	}

	private static NotesLocalInfo note(long id, String text) {
		NotesLocalInfo n = new NotesLocalInfo();
		n.id = id;
		n.text = text;
		// Times are derived from the id, so id 1500000001 gives 1500000000 + 1 = 1500000001.
		n.createDate = n.modifyTime = 1500000000L + id % 1000;
		return n;
	}



	private static NotesPage notesPage() {
		return (NotesPage) main().getChildAt(0);
	}

	private static ArrayList<String> storedTexts() {
		// Cleared so that getNotes reads the stored notes; a null result gives an empty list, and
		// sorting makes the order independent of storage.
		NotesDb.sCacheEntries.clear();
		ArrayList<String> texts = new ArrayList<>();
		NotesLocalInfo[] stored = NotesDb.getNotes(Utils.getSdcardPath() + "/DesktopNotes/appdata");
		if (stored != null) {
			for (NotesLocalInfo n : stored) texts.add(n.text);
		}
		java.util.Collections.sort(texts);
		return texts;
	}

	private void logInWithUi(String choice) {
		logIn(USER, PASSWORD);
		// After login a dialog asks how to sync; the given label is tapped, and the sync then has
		// time to finish.
		Dialog choose = ShadowDialog.getLatestDialog();
		App.tap(choose.getWindow().getDecorView(), choice);
		App.settle(1500);
	}

	@Test
	public void uploadAndSyncAfterLoginMergesBothSides() {
		otherDeviceSync(note(1500000001L, "from the cloud"), "");
		App.start(null);
		// Characters that the form encoding, the XML and its CDATA section carry.
		NotesManager.newNote(null, "made here: 1+1 & 50% ]]>");
		// Both notes end up on the server and stored locally, with the local note's special
		// characters intact.
		logInWithUi("上传并同步");
		assertEquals(2, server.liveNoteCount(USER));
		assertEquals("[from the cloud, made here: 1+1 & 50% ]]>]", storedTexts().toString());
		String cloud = otherDeviceSync(null, "");
		ArrayList<String> texts = new ArrayList<>();
		// An upload with no note returns the account's notes between <notes> and </sync>, and only
		// that part is parsed.
		for (NotesLocalInfo n : Utils.parseXml(cloud.substring(cloud.indexOf("<notes>"), cloud.indexOf("</sync>")))) {
			texts.add(n.text);
		}
		assertTrue(cloud, texts.contains("made here: 1+1 & 50% ]]>"));
		assertNotNull(NotesManager.getNote(1500000001L));
		// The first note in NotesManager is no longer in the sync queue.
		assertFalse(Sync.contains(NotesManager.getNotes().get(0).id));
	}

	@Test
	public void syncFromTheCloudReplacesTheLocalCopy() {
		otherDeviceSync(note(1500000002L, "cloud text"), "");
		App.start(null);
		NotesLocalInfo local = note(1500000002L, "local edit");
		// The local copy has the same id and a later modify time, yet choosing sync from the cloud
		// makes the cloud text win in memory and in storage.
		local.modifyTime += 50;
		NotesManager.addNote(local);
		logInWithUi("从云端同步");
		assertEquals("cloud text", NotesManager.getNote(1500000002L).text);
		assertEquals("[cloud text]", storedTexts().toString());
	}

	@Test
	public void changesAreQueuedSavedAndSentAndDeletionsTravel() throws Exception {
		otherDeviceSync(note(1500000003L, "old note"), "");
		// An earlier run queued a deletion and was closed before it was sent.
		File syncDir = RuntimeEnvironment.getApplication().getDir("sync", 0);
		// One syncinfo entry of type 3 for the old note's id, in the queue file's own layout;
		// after start the server has no live notes left.
		Files.write(new File(syncDir, "sync.xml").toPath(),
				"<sync>\n\t<syncinfo>\n\t\t<nid><![CDATA[1500000003]]></nid>\n\t\t<type><![CDATA[3]]></type>\n\t</syncinfo>\n</sync>".getBytes());
		loggedInBefore();
		App.start(null);
		App.settle(1500);
		assertEquals(0, server.liveNoteCount(USER));

		// The new note is first queued in the same file as type 1; the longer settle then lets the
		// upload run and removes the note from the queue.
		NotesLocalInfo mine = NotesManager.newNote(null, "queued note");
		App.settle(200);
		String saved = new String(Files.readAllBytes(new File(syncDir, "sync.xml").toPath()));
		assertTrue(saved, saved.contains("<nid><![CDATA[" + mine.id + "]]></nid>") && saved.contains("<type><![CDATA[1]]></type>"));
		App.settle(2000);
		assertEquals(1, server.liveNoteCount(USER));
		assertFalse(Sync.contains(mine.id));

		// Another device deletes the note; this one learns it at its next sync.
		otherDeviceSync(null, mine.id + ",");
		// sync(true) starts a sync directly; the server reports the deletion, and the note leaves
		// memory and storage.
		Sync.sync(true);
		App.settle(1500);
		assertNull(NotesManager.getNote(mine.id));
		assertEquals("[]", storedTexts().toString());
	}

	@Test
	public void pictureFilesGoUpAndComeBackDown() throws Exception {
		loggedInBefore();
		App.start(null);
		App.settle(1000);
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
		// A 200×100 blue JPEG in the cache directory stands for a picture the user inserts.
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		NotesLocalInfo note = NotesManager.newNote(null, "");
		main().editNote(note, null);
		((NotesEditPage) top()).insertImage(picture.getPath());
		main().onBack();
		App.settle(2500);
		// The first pass stores the note and asks for its picture, which the client then uploads.
		File images = new File(Utils.getSdcardPath() + "/DesktopNotes/appdata/images");
		String full = null;
		for (String name : images.list()) {
			// The images directory holds the full picture and a copy with _640 in its name; the
			// name without _640, with .img changed to .jpg, is what the server is asked for.
			if (!name.contains("_640")) full = name.replace(".img", ".jpg");
		}
		assertNotNull(server.getFile(USER, full));

		// On a device without the picture, opening the note fetches it from the account's files.
		for (File f : images.listFiles()) f.delete();
		main().editNote(note, null);
		App.settle(1500);
		QEditor editor = App.field(top(), "editor");
		// Keeps the last image point among the editor's chars; its thumbnail is checked after the
		// editor has had time to fetch the picture again and store it under the .img name.
		QEditor.PointDraw image = null;
		for (QEditor.PointDraw p : editor.getChars()) {
			if (p.type == QEditor.PointDraw.TYPE_IMG) image = p;
		}
		assertNotNull(image.bmpThumb);
		assertTrue(new File(images, full.replace(".jpg", ".img")).exists());
	}

	@Test
	public void refreshShowsTheResultRenewalAndNetworkFailure() throws Exception {
		loggedInBefore();
		App.start(null);
		App.settle(1000);
		StatusBar bar = App.field(notesPage(), "statusBar");
		View refresh = App.field(notesPage(), "refreshButton");
		otherDeviceSync(note(1500000004L, "arrived"), "");
		// A note posted by the other device arrives on refresh, and the successful sync hides the
		// status bar.
		refresh.performClick();
		App.settle(1500);
		assertEquals(View.GONE, bar.getVisibility());
		assertNotNull(NotesManager.getNote(1500000004L));

		// An expiry one second in the past makes the next sync fail with the renewal message and
		// button.
		server.setExpiry(USER, System.currentTimeMillis() / 1000 - 1);
		refresh.performClick();
		App.settle(1500);
		assertNotNull(App.text(bar, "同步失败，账号已过期，请先续费"));
		assertNotNull(App.text(bar, "立即续费"));

		// With the server stopped, the refresh fails with the network message; a new server with
		// the account then lets the retry succeed.
		server.stop();
		refresh.performClick();
		App.settle(1500);
		assertNotNull(App.text(bar, "同步失败，请检查网络后重试"));
		// The network is back: retry syncs again.
		server = serverWithAccount();
		App.tap(bar, "重试");
		App.settle(1500);
		assertEquals(View.GONE, bar.getVisibility());
	}
}
