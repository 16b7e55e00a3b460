/*
 * Drives login, logout, password reset and account expiry through the real screens, against a
 * MemoServer that each test starts on port 80 and stops afterwards. Each test creates the accounts
 * it needs, may store a login as if from an earlier run, starts the activity, and waits with
 * App.settle so network threads and the main looper catch up before asserting. Results are read
 * from Configure, the latest toast, the top page and texts found on screen. Expiry times are
 * seconds since the epoch, the unit now() returns.
 */
package com.talritec.desktopnotes;

import android.view.View;
import android.widget.EditText;

import com.talritec.ctrls.AlertPage;
import com.talritec.framework.module.PageLoader;
import com.talritec.login.LoginPage;
import com.talritec.login.ResetPasswordPage;
import com.talritec.netapi.NetConfig;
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
public class AccountTest {
	/**
	 * Seconds in a day, to add to now().
	 */
	private static final long DAY = 86400;
	private MemoServer server;

	@Before
	public void startServer() throws Exception {
		server = new MemoServer(80);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}


	@Test
	public void logInStoresTheAccountAndClosesTheLoginPage() {
		// The '+' reaches the server as it was typed.
		server.createAccount("kim+notes@mail.example", "secret1", true);
		server.setExpiry("kim+notes@mail.example", now() + 100 * DAY);
		App.start(null);
		// Gives the start-up work time to finish before the login page is opened.
		App.settle(500);
		logIn("kim+notes@mail.example", "secret1");
		assertTrue(Configure.isLogin());
		assertEquals("kim+notes@mail.example", Configure.getLoginUid());
		// The stored token is the md5sum of the password, not the password itself.
		assertEquals(Utils.md5sum("secret1"), Configure.getConfigInfo().strToken);
		// find returns only shown views, so an empty list means no login page remains on screen.
		assertTrue(App.find(main(), LoginPage.class).isEmpty());
		// The notes page heard LOGIN: its menu shows the account.
		assertNotNull(App.text(main(), "kim+notes@mail.example"));
	}

	@Test
	public void aFailedLogInStartsNoSync() {
		server.createAccount(USER, PASSWORD, true);
		server.setExpiry(USER, now() + 100 * DAY);
		// Starts as already logged in; the listener is added only after the wait, so it counts
		// just the syncs started after the wrong password.
		loggedInBefore();
		App.start(null);
		NotesManager.newNote(null, "synced");
		App.settle(2500);
		// A one-element array, so the anonymous listener can change the count.
		final int[] starts = {0};
		Sync.addSyncListener(new Sync.SyncListener() {
			public void onSyncStart() {
				starts[0]++;
			}

			public void onSyncResult(com.talritec.netapi.NetResultInfo info) {
			}
		});
		logIn(USER, "wrong");
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(0, starts[0]);
	}

	@Test
	public void logInRefusalsShowTheirReason() {
		server.createAccount("kim@mail.example", "secret1", true);
		server.createAccount("new@mail.example", "secret1", false);
		App.start(null);
		App.settle(500);
		// Each case logs in, checks the toast and that no login was stored, then closes popups so
		// the next logIn reopens the login page.
		String[][] cases = {
				{"nobody@mail.example", "secret1", "该账号不存在"},
				{"kim@mail.example", "wrong", "密码错误"},
				{"new@mail.example", "secret1", "该账号还未激活，请先激活账号"}};
		for (String[] c : cases) {
			logIn(c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertFalse(Configure.isLogin());
			main().closeAllPopupPage();
		}
		// An account the server has not been paid for is expired from its creation.
		logIn("kim@mail.example", "secret1");
		assertFalse(Configure.isLogin());
		assertTrue(top() instanceof AlertPage);
		assertNotNull(App.text(top(), "账号已过期，请先续费"));
		// The renewal button starts an activity, whose data string is checked next.
		App.tap(top(), "续费");
		assertEquals("http://www.memo-service.example/xhzmbq/renewal.php?device=mobile",
				org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		main().closeAllPopupPage();

		// An empty password is refused before any request.
		ShadowToast.reset();
		main().openLoginPage();
		// Only the name field is filled; the password field stays empty.
		App.find(top(), EditText.class).get(0).setText("kim@mail.example");
		App.tap(top(), "登录");
		assertEquals("请填写密码", ShadowToast.getTextOfLatestToast());
		// A focused link keeps its normal colour.
		assertEquals(0xff333333, App.text(top(), "新用户注册").getTextColors().getColorForState(
				new int[] {android.R.attr.state_enabled, android.R.attr.state_focused}, 0));
		App.tap(top(), "新用户注册");
		assertEquals("http://www.memo-service.example/xhzmbq/reg.php?device=mobile",
				org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void logOutFromSettingsClearsTheTokenAndShowsTheNotes() {
		server.createAccount("kim@mail.example", "secret1", true);
		server.setExpiry("kim@mail.example", now() + 100 * DAY);
		App.start(null);
		App.settle(500);
		logIn("kim@mail.example", "secret1");
		// Switches to another tab first, so the check below shows that logout moves the bar back.
		App.tap(main().getChildAt(0), "PC桌面");
		App.settle(300);
		main().popupPage(PageLoader.loadPage(PageLoader.PAGE_SETTING, main().getContext()), true);
		App.tap(top(), "退出当前账号");
		App.tap(top(), "确定");
		// The bar follows to the notes tab.
		assertEquals(0xFFFFD05E, App.text(main().getChildAt(0), "我的便签").getCurrentTextColor());
		assertFalse(Configure.isLogin());
		// Logout keeps the stored user id; only the login state is cleared.
		assertEquals("kim@mail.example", Configure.getLoginUid());
		assertEquals(3, main().getCurrentPage());
		assertSame(main().getChildAt(0), top());
		assertNotNull(App.text(main(), "登录同步账号"));
	}

	@Test
	public void aSoonExpiringAccountIsToldAtStartAndInTheMenu() {
		server.createAccount("kim@mail.example", "secret1", true);
		// Five days and an hour ahead, so the seconds the start-up takes still leave the count at
		// 5 days.
		server.setExpiry("kim@mail.example", now() + 5 * DAY + 3600);
		loggedInBefore();
		App.start(null);
		App.settle(1500);
		assertTrue(top() instanceof AlertPage);
		assertNotNull(App.text(top(), "账号将于5天后到期"));
		App.tap(top(), "下次提醒");
		assertFalse(top() instanceof AlertPage);
		AppSlidingMenu menu = App.find(main(), AppSlidingMenu.class).get(0);
		// Refreshes the menu before its expiry texts are looked up.
		menu.update();
		assertNotNull(App.text(menu, "账号将于5天后到期"));
		assertNotNull(App.text(menu, "立即续费"));
	}

	@Test
	public void aResetCodeChangesThePassword() {
		server.createAccount("kim@mail.example", "secret1", true);
		server.setExpiry("kim@mail.example", now() + 100 * DAY);
		App.start(null);
		App.settle(500);
		main().openLoginPage();
		App.find(top(), EditText.class).get(0).setText("kim@mail.example");
		App.tap(top(), "忘记密码？");
		assertTrue(top() instanceof ResetPasswordPage);
		App.tap(top(), "获取验证码");
		App.settle(1000);
		assertEquals("验证码已发送至邮箱", ShadowToast.getTextOfLatestToast());
		String code = server.getResetCode("kim@mail.example");
		List<EditText> fields = App.find(top(), EditText.class);
		// Picks a code sure to differ from the real one, so the first attempt must fail.
		fields.get(1).setText("000000".equals(code) ? "111111" : "000000");
		fields.get(2).setText("newpass9");
		App.tap(top(), "确认修改");
		App.settle(1000);
		assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());

		fields.get(1).setText(code);
		App.tap(top(), "确认修改");
		App.settle(1000);
		assertEquals("重置密码成功", ShadowToast.getTextOfLatestToast());
		// Checks the change on the server itself: the new password's hash logs in, and the old one
		// gets a different code.
		NetConfig.downloadConfig("kim@mail.example", Utils.md5sum("newpass9"));
		assertTrue(NetConfig.loginInfo.loginOk);
		NetConfig.downloadConfig("kim@mail.example", Utils.md5sum("secret1"));
		assertEquals(1003, NetConfig.loginInfo.code);
	}

	@Test
	public void theStartDownloadsTheConfigWhenNotLoggedIn() {
		App.start(null);
		App.settle(1000);
		// The server answered the empty login: a refusal, not a network failure.
		assertEquals(1002, NetConfig.loginInfo.code);
	}
}
