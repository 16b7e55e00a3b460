/*
 * Tests of the share sheet opened from the note editor. Each test creates a note, opens the editor
 * and its share button, and taps a target. It then checks the toast shown when the target app is
 * missing, or the intent started for it. Other apps are simulated by registering a package,
 * activity and intent filter with Robolectric's package manager. Replies from WeChat and Weibo are
 * simulated by calling the entry activity's onResp and the main page's onNewIntent.
 */
package com.talritec.desktopnotes;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.talritec.desktopnotes.wxapi.SendWXAPI;
import com.talritec.desktopnotes.wxapi.WXEntryActivity;
import com.talritec.share.SharePage;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static com.talritec.desktopnotes.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class ShareTest {



	/** Opens a note and its share sheet from the editor's share button. */
	private static SharePage openShare(String text) {
		// editNote puts the editor on top, so after the click top() is the share page that the
		// cast expects.
		main().editNote(NotesManager.newNote(null, text), null);
		App.<View>field(top(), "shareButton").performClick();
		return (SharePage) top();
	}

	/** Another app on the phone that takes this action, as its package declares. */
	private static void install(String packageName, String activity, String action, String type) throws Exception {
		// Registers the package, its activity component and a default-category filter for the
		// action, with an optional MIME type, so that an intent of that action resolves to the
		// activity.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		pm.installPackage(info);
		ComponentName component = new ComponentName(packageName, activity);
		pm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (type != null) filter.addDataType(type);
		pm.addIntentFilterForActivity(component, filter);
	}

	private static Intent nextStarted() {
		// Each call takes the oldest started intent that has not yet been taken, so the calls must
		// follow the order of the taps.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void weChatSharesNeedTheWeChatAppAndItsAnswerReachesTheListeners() {
		App.start(null);
		SharePage page = openShare("text for friends");
		App.tap(page, "微信好友");
		// No WeChat package is installed in this test, so both WeChat targets only show a toast
		// and the sheet stays on top.
		App.settle(50);
		assertEquals("本机没有安装微信客户端，无法分享到微信", ShadowToast.getTextOfLatestToast());
		// Reset so the second assertion sees the toast from the second tap, not the first.
		ShadowToast.reset();
		App.tap(page, "微信朋友圈");
		App.settle(50);
		assertEquals("本机没有安装微信客户端，无法分享到微信", ShadowToast.getTextOfLatestToast());
		assertSame(page, top());

		// A long text is offered cut to 700 characters first.
		page.setContent(new String(new char[701]).replace('\0', 'x'));
		// 701 characters is one over the 700 limit, so this tap brings up a confirmation dialog.
		App.tap(page, "微信好友");
		Dialog cut = ShadowDialog.getLatestDialog();
		assertNotNull(App.text(cut.getWindow().getDecorView(), "微信分享文字最长不可超过700个字，内容已自动截断，是否继续分享？"));

		// WeChat's answer arrives at the entry activity, which hands it to the waiting listeners.
		final ArrayList<Integer> heard = new ArrayList<>();
		// The listener removes itself on its first call, so it records at most one answer.
		SendWXAPI.addListener(new SendWXAPI.WXCallListener() {
			@Override
			public void onCallFinish(int errCode) {
				heard.add(errCode);
				SendWXAPI.removeListener(this);
			}
		});
		ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class).create();
		SendMessageToWX.Resp cancelled = new SendMessageToWX.Resp();
		cancelled.errCode = -2;
		// Hands an answer with error code -2 to the entry activity, which passes it to the
		// listener and finishes.
		entry.get().onResp(cancelled);
		assertEquals("[-2]", heard.toString());
		assertTrue(entry.get().isFinishing());
		// A second answer reaches no listener, because the only one removed itself, so the list
		// stays [-2].
		entry.get().onResp(new SendMessageToWX.Resp());
		assertEquals("[-2]", heard.toString());
	}

	@Test
	public void weiboGetsTheTextAndItsAnswerClosesTheSheet() throws Exception {
		App.start(null);
		SharePage page = openShare("for weibo");
		App.tap(page, "新浪微博");
		App.settle(50);
		assertEquals("未安装微博客户端，请先安装微博客户端", ShadowToast.getTextOfLatestToast());

		// With the Weibo package and its share activity installed, the next tap starts an intent
		// to that package with the note text in an extra.
		install(WeiboShareSDK.WEIBO_PACKAGE, "com.sina.weibo.ShareActivity", WeiboShareSDK.ACTION_SHARE, null);
		App.tap(page, "新浪微博");
		Intent sent = nextStarted();
		assertEquals("com.sina.weibo", sent.getPackage());
		assertEquals("for weibo", sent.getStringExtra("_weibo_message_media_text"));
		// Weibo answers by starting this app again with its result.
		main().onNewIntent(new Intent().putExtra("_weibo_resp_errcode", 0));
		App.settle(50);
		// Error code 0 brings the success toast and closes the sheet.
		assertEquals("分享到微博成功！", ShadowToast.getTextOfLatestToast());
		assertNotSame(page, top());
	}

	@Test
	public void qqSmsAndTheSystemSheetGetTheText() throws Exception {
		// QQ is registered for ACTION_SEND of plain text, so the QQ target resolves to its
		// JumpActivity.
		install("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity", Intent.ACTION_SEND, "text/plain");
		App.start(null);
		SharePage page = openShare("shared words");
		App.tap(page, "QQ");
		Intent qq = nextStarted();
		assertEquals("com.tencent.mobileqq.activity.JumpActivity", qq.getComponent().getClassName());
		assertEquals("shared words", qq.getStringExtra(Intent.EXTRA_TEXT));

		App.tap(page, "短信");
		Intent sms = nextStarted();
		// SMS uses SENDTO with the text in sms_body, while the more target uses plain-text
		// ACTION_SEND with EXTRA_TEXT.
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("shared words", sms.getStringExtra("sms_body"));

		App.tap(page, "更多");
		Intent more = nextStarted();
		assertEquals(Intent.ACTION_SEND, more.getAction());
		assertEquals("text/plain", more.getType());
		assertEquals("shared words", more.getStringExtra(Intent.EXTRA_TEXT));

		// A tap on the dimmed area closes the sheet.
		page.performClick();
		// performClick on the page itself stands for a tap outside the sheet.
		assertNotSame(page, top());
	}
}
