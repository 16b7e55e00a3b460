/*
 * Checks group management, the settings page and side-menu and tab navigation by tapping the real
 * views by their visible text, and reaches private fields by name through App.field. The settings
 * and navigation tests first start a MemoServer with an account and record an earlier login, using
 * helpers imported statically from App, before the activity starts. stopServer stops that server
 * after each test, and it skips the call when a test started none.
 */
package com.talritec.desktopnotes;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.talritec.ctrls.ChoicePage;
import com.talritec.ctrls.InputPage;
import com.talritec.ctrls.QEditor;
import com.talritec.ctrls.SwipeMenuAdapter;
import com.talritec.login.LoginPage;
import com.talritec.login.ResetPasswordPage;
import com.talritec.setting.AboutPage;
import com.talritec.setting.SettingPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import memoserver.MemoServer;

import static com.talritec.desktopnotes.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupsSettingsTest {
	/**
	 * Stays null for tests that need no server.
	 */
	private MemoServer server;

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	/**
	 * Looks up the sliding menu inside main()'s first child afresh on each call.
	 */
	private static AppSlidingMenu menu() {
		return App.find(main().getChildAt(0), AppSlidingMenu.class).get(0);
	}

	/** Opens the side menu and taps one of its entries. */
	private static void fromMenu(String entry) {
		menu().toggle();
		App.tap(menu(), entry);
	}


	/**
	 * Fills the first EditText on the top page and taps the confirm button; the add and rename
	 * input pages are both used this way.
	 */
	private static void typeAndConfirm(String text) {
		App.find(top(), EditText.class).get(0).setText(text);
		App.tap(top(), "确定");
	}

	@Test
	public void groupsAreAddedRenamedAndDeleted() {
		App.start(null);
		NotesLocalInfo note = NotesManager.newNote("work", "a work note");
		fromMenu("分组管理");
		assertTrue(top() instanceof GroupMgrPage);
		GroupMgrPage page = (GroupMgrPage) top();

		App.<View>field(page, "addButton").performClick();
		// An empty name is refused with a toast and no group is added, so the add button must be
		// clicked again before the next name.
		typeAndConfirm("");
		assertEquals("分组名不能为空", ShadowToast.getTextOfLatestToast());
		App.<View>field(page, "addButton").performClick();
		typeAndConfirm("home");
		assertTrue(NotesManager.getGroups().contains("home"));
		// Lets the list refresh so that the new row exists when it is looked up.
		App.settle(100);
		assertNotNull(App.text(page, "home"));

		// A long press on the work row renames it; its notes follow.
		ListView list = App.field(page, "listView");
		View workRow = null;
		// Only rows laid out on screen are searched, so the work row has to be among the list's
		// current children.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (App.text(list.getChildAt(i), "work") != null) workRow = list.getChildAt(i);
		}
		App.find(workRow, View.class).stream().filter(View::isLongClickable).findFirst().get().performLongClick();
		assertTrue(top() instanceof ChoicePage);
		App.tap(top(), "重命名");
		assertTrue(top() instanceof InputPage);
		typeAndConfirm("office");
		// Renaming moves the note's group in place and queues the note for sync.
		assertEquals("office", note.group);
		assertTrue(Sync.contains(note.id));
		App.settle(100);

		// Swiping the office row left shows its delete item; deleting moves its notes to the default group.
		int row = -1;
		for (int i = 0; i < list.getChildCount(); i++) {
			if (App.text(list.getChildAt(i), "office") != null) row = i;
		}
		View officeRow = list.getChildAt(row);
		// Aims at the vertical middle of the office row.
		int y = officeRow.getTop() + officeRow.getHeight() / 2;
		touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 20, y);
		// Eight moves (dx = 20, 60, ..., 300) drag from width-20 to width-320, and the up event
		// lands at that same x, which makes a 300 px leftward swipe.
		for (int dx = 20; dx <= 300; dx += 40) {
			touch(list, MotionEvent.ACTION_MOVE, list.getWidth() - 20 - dx, y);
		}
		touch(list, MotionEvent.ACTION_UP, list.getWidth() - 320, y);
		// Lets the swipe animation finish so that the layout reports open.
		App.settle(500);
		SwipeMenuAdapter.SwipeMenuLayout layout = (SwipeMenuAdapter.SwipeMenuLayout) officeRow;
		assertTrue(layout.isOpen());
		SwipeMenuAdapter.SwipeMenuView menuView = App.find(layout, SwipeMenuAdapter.SwipeMenuView.class).get(1);
		// The first child of the menu view is the delete item.
		menuView.getChildAt(0).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		App.tap(confirm.getWindow().getDecorView(), "删除分组");
		// Deleting the group moves its notes to the default group, whose name is the empty string.
		assertEquals("", note.group);
		assertFalse(NotesManager.getGroups().contains("office"));
	}

	@Test
	public void settingsSaveTheAutoIndexSwitchAndOpenTheirPages() throws Exception {
		server = serverWithAccount();
		loggedInBefore();
		App.start(null);
		fromMenu("选项");
		assertTrue(top() instanceof SettingPage);
		SettingPage settings = (SettingPage) top();
		// Auto-index is on by default, and one tap turns it off in the saved config.
		assertTrue(Configure.getConfigInfo().boolAutoIndex);
		App.tap(settings, "换行时自动添加索引");
		assertFalse(Configure.getConfigInfo().boolAutoIndex);
		// The next editor follows the setting.
		main().editNote(NotesManager.newNote(null, "x"), null);
		// The editor copies the setting into its private autoIndex flag when it opens.
		assertFalse(App.<Boolean>field(App.field(top(), "editor"), "autoIndex"));
		// Each onBack closes the page just opened and returns to the same settings page, so the
		// next tap lands there.
		main().onBack();

		App.tap(settings, "关于小孩便签");
		assertTrue(top() instanceof AboutPage);
		assertNotNull(App.text(top(), "DesktopNotes\n版本 1.1.0"));
		main().onBack();
		App.tap(settings, "修改密码");
		assertTrue(top() instanceof ResetPasswordPage);
		main().onBack();
		App.tap(settings, "账号有效期");
		// The account-validity item opens its renewal page in another app through a view intent
		// carrying this URL.
		assertEquals("http://www.memo-service.example/xhzmbq/renewal.php?device=mobile",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		App.tap(settings, "当前账号");
		assertTrue(top() instanceof LoginPage);
	}

	@Test
	public void theSideMenuAndTheTabsLeadToTheirPages() throws Exception {
		server = serverWithAccount();
		loggedInBefore();
		App.start(null);
		// The menu shows the logged-in account name from USER.
		assertNotNull(App.text(menu(), USER));
		assertNotNull(App.text(menu(), "更换登录账号"));
		com.talritec.ctrls.SlidingMenu sliding = App.field(menu(), "slidingMenu");
		// Each toggle flips the sliding menu's opened flag.
		menu().toggle();
		assertTrue(App.<Boolean>field(sliding, "opened"));
		menu().toggle();
		assertFalse(App.<Boolean>field(sliding, "opened"));
		fromMenu("更换登录账号");
		assertTrue(top() instanceof LoginPage);
		main().onBack();

		App.tap(main().getChildAt(0), "PC桌面");
		// The desktop tab is page 2, and the notes tab is page 3.
		assertEquals(2, main().getCurrentPage());
		App.tap(main().getChildAt(0), "我的便签");
		assertEquals(3, main().getCurrentPage());
	}
}
