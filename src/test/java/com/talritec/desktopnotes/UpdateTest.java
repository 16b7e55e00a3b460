/*
 * Tests of the app update flow. A memo server on port 80 offers an update with a kind, URL,
 * version and release text, and serves APK bytes built for the tests. The update service's binder
 * is registered with Robolectric, so the app reaches it when it binds. Tests start the app, wait,
 * and then tap the alert page or inspect toasts, started intents and package installer sessions.
 */
package com.talritec.desktopnotes;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.talritec.ctrls.AlertPage;
import com.talritec.services.appupdate.AppUpdateService;
import com.talritec.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import memoserver.MemoServer;

import static com.talritec.desktopnotes.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class UpdateTest {
	private static final String APK_URL = "http://www.memo-service.example/download/desktopnotes.apk";
	private MemoServer server;

	@Before
	public void startServer() throws Exception {
		server = new MemoServer(80);
		server.start();
		// The update is a build of this app: the package aapt made for the tests.
		server.putDownload("/download/desktopnotes.apk", Files.readAllBytes(Paths.get("target/resources.ap_")));
		// The system binds the update service to the client that starts it.
		ComponentName service = new ComponentName(RuntimeEnvironment.getApplication(), AppUpdateService.class);
		// Any bindService for AppUpdateService returns the binder of this service instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service,
				Robolectric.setupService(AppUpdateService.class).onBind(new Intent()));
	}

	@After
	public void stopServer() {
		server.stop();
	}


	@Test
	public void anAdvisedUpdateIsDownloadedAndHandedToTheInstaller() {
		// With kind 1 an alert shows the release text; tapping update downloads the file as
		// 120_desktopnotes.apk, named from version 1.2.0, and install then starts a VIEW intent of
		// the APK MIME type for that path.
		server.setUpdateOffer(1, APK_URL, "1.2.0", "修复了一些问题");
		App.start(null);
		App.settle(2000);
		assertTrue(top() instanceof AlertPage);
		assertNotNull(App.text(top(), "修复了一些问题"));
		App.tap(top(), "立刻更新");
		App.settle(2000);
		File apk = new File(Utils.getSdcardPath() + "/DesktopNotes/appdata/update/120_desktopnotes.apk");
		assertTrue(apk.exists());
		App.tap(top(), "安装");
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
	}

	@Test
	public void aSilentUpdateOfANewerPackageIsInstalled() throws Exception {
		// The pom's aapt made the same app with version code 3, newer than the running 2.
		server.putDownload("/download/newer.apk", Files.readAllBytes(Paths.get("target/update.apk")));
		// With kind 6 no alert is expected: exactly one installer session is created, and marking
		// it successful brings up the success toast.
		server.setUpdateOffer(6, "http://www.memo-service.example/download/newer.apk", "1.2.0", "");
		App.start(null);
		App.settle(3000);
		PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
		List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
		assertEquals(1, sessions.size());
		// The system confirms the committed session and installs it.
		shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
		App.settle(100);
		assertEquals("更新安装成功,下次启动将应用更新", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSilentUpdateThatIsNotNewerIsRefused() {
		// The served package is not newer than the running app, so kind 6 refuses it with a toast
		// and opens no session.
		server.setUpdateOffer(6, APK_URL, "1.2.0", "");
		App.start(null);
		App.settle(3000);
		assertEquals("更新安装失败，已经是最新版了", ShadowToast.getTextOfLatestToast());
		assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
	}

	@Test
	public void anAdvisedUpdateCanWait() {
		server.setUpdateOffer(1, APK_URL, "1.2.0", "");
		App.start(null);
		App.settle(2000);
		assertNotNull(App.text(top(), "发现新版本，是否立即更新？"));
		// Choosing later closes the alert and leaves the app running.
		App.tap(top(), "下次再说");
		assertFalse(top() instanceof AlertPage);
	}

	@Test
	public void refusingAForcedUpdateExits() {
		server.setUpdateOffer(2, APK_URL, "1.2.0", "必须更新");
		// With kind 2 the exit choice finishes the activity.
		DesktopNotes activity = App.start(null).get();
		App.settle(2000);
		App.tap(top(), "退出");
		assertTrue(activity.isFinishing());
	}
}
