/*
 * Shows a bottom popup sheet for sharing one text string to WeChat friends or moments, Weibo, QQ,
 * SMS or any app that accepts plain-text ACTION_SEND. initViews builds the whole view tree: a
 * dimmed backdrop, a sideways-scrolling row of MenuButtons and a cancel bar. One click listener
 * then picks the action by comparing view references. WeChat and Weibo shares go through the
 * ShareCore singleton, which holds one send listener; that listener is replaced before each send,
 * cleared in onClose, and fed results through onActivityResult_2. setContent must be called before
 * any share button is tapped, because the handlers call content.length() directly.
 */
package com.talritec.share;

import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talritec.ctrls.AlertDialog;
import com.talritec.desktopnotes.MTAStat;
import com.talritec.desktopnotes.Main;
import com.talritec.desktopnotes.R;
import com.talritec.framework.BasePage;
import com.talritec.utils.Utils;

public class SharePage extends BasePage {

	/**
	 * Send-type codes for setSendType; only SENDTYPE_TEXT triggers the QQ activity lookup.
	 */
	public static final int SENDTYPE_TEXT = 1;
	public static final int SENDTYPE_IMAGE = 2;

	private LinearLayout container;
	private LinearLayout buttonRow;

	private MenuButton wechatFriendButton;
	private MenuButton wechatMomentsButton;
	private MenuButton qqButton;
	private MenuButton extraButton;

	private MenuButton sinaButton;
	private MenuButton moreButton;
	private MenuButton smsButton;

	private LinearLayout extraLayout;

	private TextView cancelButton;

	/**
	 * QQ's plain-text send activity found by getQQShare; while null, the QQ button stays hidden
	 * and a tap on it does nothing.
	 */
	private ActivityInfo qqShareInfo;

	/**
	 * Text to share; it is read when a button or dialog confirm is tapped, so a later setContent
	 * changes what gets sent.
	 */
	private String content;
	/**
	 * Starts as text, so the setSendType(sendType) call at the end of initViews runs the QQ lookup
	 * once at construction.
	 */
	private int sendType = SENDTYPE_TEXT;

	public SharePage(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * Installs on the ShareCore singleton a listener that toasts any error, toasts a QQ success
	 * text on success, and goes through onShareFinished, which closes the page only when success
	 * is true.
	 */
	private void registerSendListener() {
		ShareCore.getInstance(getContext()).setOnSendListener(new ShareCore.OnSendListener() {

			@Override
			public void onSend(int type, boolean success, String errMessage) {
				String message = errMessage;

				if (errMessage != null) {
					Toast.makeText(getContext(), errMessage, Toast.LENGTH_LONG).show();
				}

				if (success) {
					message = "分享到QQ成功！";
					Toast.makeText(getContext(), "分享到QQ成功！", Toast.LENGTH_LONG).show();
				}

				onShareFinished(success, message, "sina");
			}

		});
	}

	private void initViews(Context context) {

		// ARGB 0x66000000 is black at about 40% opacity (0x66 = 102 of 255), dimming whatever is
		// behind the page.
		setBackgroundColor(0x66000000);
		// A tap on the dimmed area closes the page.
		setOnClickListener(clickListener);

		RelativeLayout.LayoutParams lp;
		LinearLayout.LayoutParams llp;

		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Aligning to the parent bottom pins the sheet to the bottom edge of the full-screen page.
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		{
			container = new LinearLayout(context);
			// A tap inside the sheet's blank area matches no branch of clickListener, so it does
			// nothing instead of reaching the backdrop and closing the page.
			container.setOnClickListener(clickListener);
			addView(container, lp);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setBackgroundColor(0xfff7f7f9);
		}

		{
			llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llp.topMargin = Utils.getRealPixel2(60);
			llp.bottomMargin = Utils.getRealPixel2(60);

			llp.gravity = Gravity.CENTER_HORIZONTAL;

			HorizontalScrollView scroller = new HorizontalScrollView(context);
			// No fading edge and no scrollbar, so the row scrolls with no visual hint.
			scroller.setFadingEdgeLength(0);
			scroller.setHorizontalScrollBarEnabled(false);
			container.addView(scroller, llp);

			llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			buttonRow = new LinearLayout(context);
			scroller.addView(buttonRow, llp);
		}

		{
			// Each button gets a left gap of 35 converted by Utils.getRealPixel2; only the last
			// one, moreButton, also gets a right gap, so the row ends with the same spacing it
			// starts with.
			llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llp.leftMargin = Utils.getRealPixel2(35);
			wechatFriendButton = new MenuButton(context);
			wechatFriendButton.setOrientation(LinearLayout.VERTICAL);
			wechatFriendButton.setTextMarginTop(Utils.getRealPixel2(15));
			wechatFriendButton.setText("微信好友");
			wechatFriendButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			wechatFriendButton.setTextColor(0xff333333);
			wechatFriendButton.setOnClickListener(clickListener);
			wechatFriendButton.setButtonImage(R.drawable.share_page_mm_normal, R.drawable.share_page_mm_hover);
			buttonRow.addView(wechatFriendButton, llp);
		}

		{
			llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llp.leftMargin = Utils.getRealPixel2(35);
			wechatMomentsButton = new MenuButton(context);
			wechatMomentsButton.setOrientation(LinearLayout.VERTICAL);
			wechatMomentsButton.setTextMarginTop(Utils.getRealPixel2(15));
			wechatMomentsButton.setText("微信朋友圈");
			wechatMomentsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			wechatMomentsButton.setTextColor(0xff333333);
			wechatMomentsButton.setOnClickListener(clickListener);
			wechatMomentsButton.setButtonImage(R.drawable.share_page_mmfriend_normal, R.drawable.share_page_mmfriend_hover);
			buttonRow.addView(wechatMomentsButton, llp);
		}

		{
			llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llp.leftMargin = Utils.getRealPixel2(35);
			qqButton = new MenuButton(context);
			qqButton.setOrientation(LinearLayout.VERTICAL);
			qqButton.setTextMarginTop(Utils.getRealPixel2(15));
			qqButton.setText("QQ");
			qqButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			qqButton.setTextColor(0xff333333);
			qqButton.setOnClickListener(clickListener);
			qqButton.setButtonImage(R.drawable.share_page_qq_normal, R.drawable.share_page_qq_hover);
			buttonRow.addView(qqButton, llp);
			// Added to the row but hidden; setSendType shows it once a QQ send activity is found.
			qqButton.setVisibility(View.GONE);
		}

		{
			llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llp.leftMargin = Utils.getRealPixel2(35);
			sinaButton = new MenuButton(context);
			sinaButton.setOrientation(LinearLayout.VERTICAL);
			sinaButton.setTextMarginTop(Utils.getRealPixel2(15));
			sinaButton.setText("新浪微博");
			sinaButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			sinaButton.setTextColor(0xff333333);
			sinaButton.setOnClickListener(clickListener);
			sinaButton.setButtonImage(R.drawable.share_page_sina_normal, R.drawable.share_page_sina_hover);
			buttonRow.addView(sinaButton, llp);
		}

		{
			llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llp.leftMargin = Utils.getRealPixel2(35);
			smsButton = new MenuButton(context);
			smsButton.setOrientation(LinearLayout.VERTICAL);
			smsButton.setTextMarginTop(Utils.getRealPixel2(15));
			smsButton.setText("短信");
			smsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			smsButton.setTextColor(0xff333333);
			smsButton.setOnClickListener(clickListener);
			smsButton.setButtonImage(R.drawable.share_page_app_msg_normal, R.drawable.share_page_app_msg_press);
			buttonRow.addView(smsButton, llp);
		}

		{
			llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llp.leftMargin = Utils.getRealPixel2(35);
			llp.rightMargin = Utils.getRealPixel2(35);
			moreButton = new MenuButton(context);
			moreButton.setOrientation(LinearLayout.VERTICAL);
			moreButton.setTextMarginTop(Utils.getRealPixel2(15));
			moreButton.setText("更多");
			moreButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			moreButton.setTextColor(0xff333333);
			moreButton.setOnClickListener(clickListener);
			moreButton.setButtonImage(R.drawable.share_page_more_normal, R.drawable.share_page_more_hover);
			buttonRow.addView(moreButton, llp);
		}

		{
			// Full-width cancel bar, 100 units high, drawn with a selector built from two
			// near-white colours.
			llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
			cancelButton = new TextView(context);
			cancelButton.setGravity(Gravity.CENTER);
			cancelButton.setText("取消");
			cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			cancelButton.setTextColor(Color.rgb(51, 51, 51));
			cancelButton.setBackgroundDrawable(Utils.newSelector(context, new ColorDrawable(0xffffffff), new ColorDrawable(0xfffafafa)));
			cancelButton.setOnClickListener(clickListener);
			container.addView(cancelButton, llp);
		}

		// Must run after qqButton exists, because setSendType may change its visibility.
		setSendType(sendType);

	}

	/**
	 * Replaces the single ShareCore listener with a Weibo one before sending, so the result of
	 * this share reaches this page. If core.shareToSina returns false, the failure toast is shown
	 * at once and no callback is relied on.
	 */
	private void shareToSina(String message) {
		ShareCore core = ShareCore.getInstance(getContext());

		core.setOnSendListener(new ShareCore.OnSendListener() {

			@Override
			public void onSend(int type, boolean success, String errMessage) {
				String message = errMessage;

				if (errMessage != null) {
					Toast.makeText(getContext(), errMessage, Toast.LENGTH_LONG).show();
				}

				if (success) {
					message = "分享到微博成功！";
					Toast.makeText(getContext(), "分享到微博成功！", Toast.LENGTH_LONG).show();
				}

				onShareFinished(success, message, "sina");
			}

		});

		if (!core.shareToSina(message)) {
			Toast.makeText(getContext(), "分享到微博失败！", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * toSession true sends to a WeChat chat and reports scene "wxsession"; false sends to the
	 * timeline and reports "wxtimeline". If core.shareToWx returns false, a failure toast appears
	 * at once.
	 */
	private void shareToWx(boolean toSession, String message) {
		ShareCore core = ShareCore.getInstance(getContext());

		core.setOnSendListener(new ShareCore.OnSendListener() {

			@Override
			public void onSend(int type, boolean success, String errMessage) {
				String message = errMessage;

				if (errMessage != null) {
					Toast.makeText(getContext(), errMessage, Toast.LENGTH_LONG).show();
				}

				if (success) {
					message = "分享到微信成功！";
					Toast.makeText(getContext(), "分享到微信成功！", Toast.LENGTH_LONG).show();
				}

				String scene = null;

				if (toSession) {
					scene = "wxsession";
				} else {
					scene = "wxtimeline";
				}

				onShareFinished(success, message, scene);
			}

		});

		if (!core.shareToWx(toSession, message)) {
			Toast.makeText(getContext(), "分享到微信失败！", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Closes the popup only on success; on failure the sheet stays open so the user can try again.
	 * message and platform are not used here.
	 */
	private void onShareFinished(boolean success, String message, String platform) {
		if (success) {
			Main.getInstance().closePopupPage(this);
		}

	}

	@Override
	public void onRestore() {

	}

	@Override
	public boolean onActivityResult_2(int reqCode, int resultCode, Intent intent) {
		// Passes every activity result to ShareCore, which delivers it to the listener set last;
		// the method always returns false.
		ShareCore core = ShareCore.getInstance(getContext());

		core.onActivityResult(reqCode, resultCode, intent);

		return false;
	}

	// Looks for QQ's "send to friend" activity among the plain-text share targets.
	private ActivityInfo getQQShare() {
		// Returns the first plain-text share target whose package starts with the QQ prefix and
		// whose activity class name or label matches, or null if none matches.
		PackageManager packageManager = getContext().getPackageManager();

		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.setType("text/plain");
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

		for (ResolveInfo info : list) {
			// Entries with a null package name are skipped before the startsWith test.
			if (info.activityInfo.packageName != null) {
				if (info.activityInfo.packageName.startsWith("com.tencent.mobileqq")) {
					String label = info.loadLabel(packageManager).toString();
					if (info.activityInfo.name.equals("com.tencent.mobileqq.activity.JumpActivity") || label.equals("发送给好友")) {
						return info.activityInfo;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Shared by every button, the sheet and the page itself; the branch is chosen by reference
	 * equality with the clicked view.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == cancelButton) {
				// The page must be built with an Activity context, or this cast throws
				// ClassCastException.
				Activity activity = (Activity) getContext();
				activity.onBackPressed();
			} else if (v == sinaButton) {
				MTAStat.onEvent(getContext(), "share_sina", "");

				// Weibo posts are limited to 140 characters; offer to share a truncated text
				if (content.length() > ShareCore.MAXCHAR_WEIBO) {
					// Example: with MAXCHAR_WEIBO of 140 and a 200-character note, the dialog
					// appears and "继续分享" sends only the first 140 characters; shorter text is sent
					// unchanged.
					final AlertDialog dlg = new AlertDialog(getContext());
					dlg.setText("内容过长", 18, "微博最长不可超过140个字，内容已自动截断，是否继续分享？", 14);
					dlg.setPositiveButton("继续分享", new OnClickListener() {

						@Override
						public void onClick(View v) {
							shareToSina(content.substring(0, ShareCore.MAXCHAR_WEIBO));
						}

					});
					dlg.setNegativeButton("取消", null);

					dlg.show();
				} else {
					shareToSina(content);
				}
			} else if (v == moreButton) {
				MTAStat.onEvent(getContext(), "share_more", "");
				// Sends the text to whichever app handles plain-text ACTION_SEND, with no chooser
				// built by this code.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, content);
				intent.setType("text/plain");
				getContext().startActivity(intent);
			} else if (v == smsButton) {
				MTAStat.onEvent(getContext(), "share_sms", "");
				// Passes an empty recipient and the content as the message body.
				Utils.smsto(getContext(), "", content);
			} else if (v == qqButton) {
				MTAStat.onEvent(getContext(), "share_qq", "");
				// QQ is offered only for text; for any other send type, or when no QQ activity was
				// found, the tap logs the event and sends nothing.
				if (sendType == SENDTYPE_TEXT && qqShareInfo != null) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					// Setting the exact package and class sends the intent straight to that QQ
					// activity.
					intent.setClassName(qqShareInfo.packageName, qqShareInfo.name);
					intent.putExtra(Intent.EXTRA_TEXT, content);
					intent.setType("text/plain");
					getContext().startActivity(intent);
				}
			} else if (v == extraButton) {
				registerSendListener();
			} else if (v == wechatFriendButton) {
				MTAStat.onEvent(getContext(), "share_wx", "");

				// Same flow as Weibo but with MAXCHAR_WX: for example, an 800-character note with
				// a limit of 700 is cut to its first 700 characters after confirmation.
				if (content.length() > ShareCore.MAXCHAR_WX) {
					final AlertDialog dlg = new AlertDialog(getContext());
					dlg.setText("内容过长", 18, "微信分享文字最长不可超过700个字，内容已自动截断，是否继续分享？", 14);
					dlg.setPositiveButton("继续分享", new OnClickListener() {

						@Override
						public void onClick(View v) {
							shareToWx(true, content.substring(0, ShareCore.MAXCHAR_WX));
						}

					});
					dlg.setNegativeButton("取消", null);

					dlg.show();
				} else {
					shareToWx(true, content);
				}
			} else if (v == wechatMomentsButton) {
				MTAStat.onEvent(getContext(), "share_wxtimeline", "");

				if (content.length() > ShareCore.MAXCHAR_WX) {
					final AlertDialog dlg = new AlertDialog(getContext());
					dlg.setText("内容过长", 18, "微信分享文字最长不可超过700个字，内容已自动截断，是否继续分享？", 14);
					dlg.setPositiveButton("继续分享", new OnClickListener() {

						@Override
						public void onClick(View v) {
							shareToWx(false, content.substring(0, ShareCore.MAXCHAR_WX));
						}

					});
					dlg.setNegativeButton("取消", null);

					dlg.show();
				} else {
					shareToWx(false, content);
				}
			} else if (v == SharePage.this) {
				Main.getInstance().closePopupPage(SharePage.this);
			}
		}

	};

	/**
	 * Clears the singleton's listener so a late share result cannot call back into this closed
	 * page.
	 */
	@Override
	public void onClose() {
		super.onClose();

		ShareCore core = ShareCore.getInstance(getContext());
		core.setOnSendListener(null);
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Each call with SENDTYPE_TEXT queries PackageManager again and can only show the QQ button.
	 * Switching to another type leaves the button's visibility as it is, but the click check on
	 * sendType then blocks the QQ share.
	 */
	public void setSendType(int type) {
		this.sendType = type;

		if (this.sendType == SENDTYPE_TEXT) {
			qqShareInfo = getQQShare();
			if (qqShareInfo != null) {
				qqButton.setVisibility(View.VISIBLE);
			}
		}
	}
}
