/*
 * Tests of how plugin pages load at start-up. A memo server on port 80 serves the plugin list and
 * jar downloads, while plugins.xml and the jars under the appdata plugin directory record what is
 * installed. Each test may seed an earlier install, then publishes list entries, starts the app
 * and waits. It then checks the jar bytes and the plugins.xml text, or opens a menu item to see
 * which page class appears.
 */
package com.talritec.desktopnotes;

import android.view.View;

import com.talritec.ctrls.StatusTips;
import com.talritec.framework.BasePage;
import com.talritec.setting.SettingPage;
import com.talritec.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;

import memoserver.MemoServer;

import static com.talritec.desktopnotes.App.*;
import static org.junit.Assert.*;

@RunWith(AppRunner.class)
public class PluginTest {
	private static final String JAR_URL = "http://www.plugin-host.example/xhzmbq/plugins/jars/settings.jar";
	/**
	 * One list entry for plugin id 8, with can_force_update 0 and the same time as the seeded
	 * install.
	 */
	private static final String ENTRY = "<jar><pid>8</pid><url>" + JAR_URL + "</url><time>1700000000</time>"
			+ "<cname>com.example.SettingsPage</cname><can_force_update>0</can_force_update></jar>";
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

	private static File pluginDir() {
		// The directory under the sdcard path where the assertions read jars and plugins.xml.
		return new File(Utils.getSdcardPath() + "/DesktopNotes/appdata/plugin");
	}

	private static String read(File f) throws Exception {
		// Decodes with the platform default charset; the contents checked are ASCII.
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** What an earlier run left: the settings page's jar, registered in plugins.xml. */
	private static void installedBefore() throws Exception {
		pluginDir().mkdirs();
		File jar = new File(pluginDir(), "settings.jar");
		// The marker bytes LOCAL tell this copy apart from the server's SERVER bytes in later
		// assertions.
		Files.write(jar.toPath(), "LOCAL".getBytes());
		// Registers id 8 with the jar's absolute path and class name in CDATA, the same time as
		// ENTRY, and app version 1.1.0, matching the published list.
		Files.write(new File(pluginDir(), "plugins.xml").toPath(), ("<config><appver>1.1.0</appver><jar><pid>8</pid><path><![CDATA["
				+ jar.getPath() + "]]></path><cname><![CDATA[com.example.SettingsPage]]></cname><time>1700000000</time></jar></config>").getBytes());
	}


	@Test
	public void aPublishedPageIsDownloadedAndRegistered() throws Exception {
		server.publishPlugins("1.1.0", ENTRY);
		// The download path equals the path part of JAR_URL.
		server.putDownload("/xhzmbq/plugins/jars/settings.jar", "SERVER".getBytes());
		App.start(null);
		App.settle(1500);
		assertEquals("SERVER", read(new File(pluginDir(), "settings.jar")));
		String config = read(new File(pluginDir(), "plugins.xml"));
		// The message argument prints the whole file if any of the three checks fails.
		assertTrue(config, config.contains("<pid>8</pid>") && config.contains("settings.jar") && config.contains("com.example.SettingsPage"));
		// This jar holds no page the runtime can load, so the built-in page opens.
		App.find(Main.getInstance().getChildAt(0), AppSlidingMenu.class).get(0).toggle();
		// The sliding menu is toggled before its options item is tapped.
		App.tap(Main.getInstance().getChildAt(0), "选项");
		assertTrue(top() instanceof SettingPage);
	}

	@Test
	public void theNextStartKeepsARegisteredPage() throws Exception {
		installedBefore();
		server.publishPlugins("1.1.0", ENTRY);
		server.putDownload("/xhzmbq/plugins/jars/settings.jar", "SERVER".getBytes());
		App.start(null);
		App.settle(1500);
		// The listed time equals the registered one, so the server copy is not fetched and LOCAL
		// stays.
		assertEquals("LOCAL", read(new File(pluginDir(), "settings.jar")));
	}

	@Test
	public void aFailedUpdateKeepsTheRegisteredPage() throws Exception {
		installedBefore();
		// A newer version of the page is listed, but its download fails.
		server.publishPlugins("1.1.0", ENTRY.replace("1700000000", "1800000000"));
		// No download is put for the jar, so the newer listing cannot be fetched.
		App.start(null);
		App.settle(1500);
		assertEquals("LOCAL", read(new File(pluginDir(), "settings.jar")));
		assertTrue(read(new File(pluginDir(), "plugins.xml")).contains("<pid>8</pid>"));
	}

	@Test
	public void aListThatBreaksOffRemovesNothing() throws Exception {
		installedBefore();
		// The first entry has no url or cname and a time that is not a number; the valid entry 8
		// after it must keep its install.
		server.publishPlugins("1.1.0", "<jar><pid>6</pid><time>soon</time></jar>" + ENTRY);
		App.start(null);
		App.settle(1500);
		assertEquals("LOCAL", read(new File(pluginDir(), "settings.jar")));
		assertTrue(read(new File(pluginDir(), "plugins.xml")).contains("<pid>8</pid>"));
	}

	@Test
	public void aListWithoutThePageRemovesIt() throws Exception {
		installedBefore();
		// publishPlugins is not called here, and at start the registered page is removed along
		// with its jar and every jar element in plugins.xml.
		App.start(null);
		App.settle(1500);
		assertFalse(new File(pluginDir(), "settings.jar").exists());
		assertFalse(read(new File(pluginDir(), "plugins.xml")).contains("<jar>"));
	}

	@Test
	public void aForcedPageThatCannotLoadOffersARetry() {
		// Plugin 7 is listed with can_force_update 1, but no download is put for it.
		server.publishPlugins("1.1.0", "<jar><pid>7</pid><url>http://www.plugin-host.example/xhzmbq/plugins/jars/groups.jar</url>"
				+ "<time>1700000000</time><cname>com.example.GroupsPage</cname><can_force_update>1</can_force_update></jar>");
		App.start(null);
		App.settle(1500);
		App.find(Main.getInstance().getChildAt(0), AppSlidingMenu.class).get(0).toggle();
		App.tap(Main.getInstance().getChildAt(0), "分组管理");
		// A generic BasePage opens in place of GroupMgrPage because the jar cannot be loaded.
		assertFalse(top() instanceof GroupMgrPage);
		assertTrue(top() instanceof BasePage);
		App.settle(1000);
		StatusTips tips = App.find(top(), StatusTips.class).get(0);
		// Clicking the retry prompt switches the tips to the loading text; after the load fails
		// again, the retry prompt returns.
		assertNotNull(App.text(tips, "点击此处重试"));
		tips.performClick();
		assertNotNull(App.text(tips, "正在加载，请稍后..."));
		App.settle(1000);
		assertNotNull(App.text(tips, "点击此处重试"));

		// After closing the menu and going back, the options item still opens the built-in
		// SettingPage.
		App.find(Main.getInstance().getChildAt(0), AppSlidingMenu.class).get(0).toggle();
		Main.getInstance().onBack();
		App.tap(Main.getInstance().getChildAt(0), "选项");
		assertTrue(top() instanceof SettingPage);
	}
}
