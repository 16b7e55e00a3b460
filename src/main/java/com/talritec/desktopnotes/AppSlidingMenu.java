/*
 * Builds the side menu: a SlidingMenu that fills this layout and holds a vertical pane. The pane
 * shows the account name, an expiry or usage line with an optional renewal link, and rows for
 * settings, groups, Evernote import and account login. One shared click listener serves each row's
 * container and the icon button inside it, and maps the clicked view to a Main singleton action or
 * a page load. update() rereads login state, first-use time and the login expiry from Configure
 * and NetConfig and rewrites the labels. It runs at the end of construction and again on every
 * toggle; the content view is supplied later through setContent.
 */
package com.talritec.desktopnotes;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evernote.client.android.EvernoteSession;
import com.talritec.ctrls.AlertDialog;
import com.talritec.ctrls.IconButton;
import com.talritec.ctrls.SlidingMenu;
import com.talritec.framework.IPage;
import com.talritec.framework.module.PageLoader;
import com.talritec.netapi.NetConfig;
import com.talritec.utils.Utils;

public class AppSlidingMenu extends RelativeLayout {

	private SlidingMenu slidingMenu;

	private IconButton accountButton;
	private FrameLayout accountContainer;
	/**
	 * accountText shows the login uid or a not-logged-in label. expiryText shows either the days
	 * left before expiry or the days of use so far.
	 */
	private TextView expiryText, accountText;
	
	private IconButton importButton;
	private FrameLayout importContainer;
	private IconButton groupButton;
	private FrameLayout groupContainer;
	private IconButton settingsButton;
	private FrameLayout settingsContainer;
	
	/**
	 * A TextView used as a link. It starts hidden, and update shows it only when a logged-in
	 * account has under 60 days of validity left.
	 */
	private TextView renewButton;
	
	/**
	 * 按钮点击事件的监听器
	 */
	
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each row registers both its container and its IconButton, so each test accepts
			// either view; a tap on the icon or on the row's blank area does the same thing.
			if (v == accountContainer || v == accountButton) {
				Main.getInstance().openLoginPage();
			} else if (v == importContainer || v == importButton) {
				// Without an Evernote session, a dialog explains how to pick a notebook, and
				// authentication starts only when its button is pressed. getContext() is cast to
				// Activity here. With a session, the import page opens directly.
				if (EvernoteSession.getInstance().isLoggedIn() == false) {
					AlertDialog dialog = new AlertDialog(getContext());
					dialog.setText("","在授权页面输入完账号密码后并登录后，有一个笔记本选项，请在那里选择你要导入的笔记本");
					dialog.setPositiveButton("知道了", new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Evernote.getInstance().authenticate((Activity) getContext());
						}
					});
					dialog.show();
				} else {
					Main.getInstance().openEvernoteImportPage();
				}
			} else if (v == groupContainer || v == groupButton) {
				// The group and settings pages are loaded fresh on every click and shown through
				// popupPage.
				IPage page = PageLoader.loadPage(PageLoader.PAGE_GROUPMGR, getContext());
				Main.getInstance().popupPage(page, true);
			} else if (v == settingsContainer || v == settingsButton) {
				IPage page = PageLoader.loadPage(PageLoader.PAGE_SETTING, getContext());
				Main.getInstance().popupPage(page, true);
			} else if(v == renewButton) {
				Main.getInstance().renewal();
			}
		}
		
	};
	
	public AppSlidingMenu(Context context) {
		super(context);

		buildLayout(context);
	}
	
	/**
	 * The pane is filled top to bottom: the account name row, then the expiry row. Below them come
	 * settings, groups, import and account rows, each 90 scaled px tall. Only the settings row
	 * carries a top margin, which separates the rows from the header.
	 */
	private void buildLayout(Context context) {
		RelativeLayout.LayoutParams rparams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		slidingMenu = new com.talritec.ctrls.SlidingMenu(context);
		this.addView(slidingMenu, rparams);
		
		LinearLayout menuc = new LinearLayout(context);
		menuc.setOrientation(LinearLayout.VERTICAL);		
		slidingMenu.setMenu(menuc);
		slidingMenu.setSlidingForOpen(false);
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		lparams.leftMargin = Utils.getRealPixel2(40);
		lparams.topMargin = Utils.getRealPixel2(50);
		
		LinearLayout lay = new LinearLayout(context);
		menuc.addView(lay, lparams);
		
		lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lparams.gravity = Gravity.CENTER_VERTICAL;
		
		accountText = new TextView(context);		
		lay.addView(accountText, lparams);
		
		accountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		accountText.setTextColor(0xff000000);
		
		lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lparams.leftMargin = Utils.getRealPixel2(40);
		lparams.topMargin = Utils.getRealPixel2(20);
		
		// A RelativeLayout lets the expiry text sit at the left while the renewal link is pinned
		// to the right edge, both vertically centred.
		RelativeLayout lay2 = new RelativeLayout(context);
		
		menuc.addView(lay2, lparams);
		
		/**
		 * 到期时间
		 */
		RelativeLayout.LayoutParams llparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llparams.addRule(RelativeLayout.CENTER_VERTICAL);
		expiryText = new TextView(context);
		lay2.addView(expiryText, llparams);
		
		expiryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		expiryText.setTextColor(0xff000000);
		/**
		 * 续费
		 */
		llparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llparams.addRule(RelativeLayout.CENTER_VERTICAL);
		llparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);		
		llparams.rightMargin = Utils.getRealPixel(30);
		renewButton = new TextView(context);
		lay2.addView(renewButton, llparams);
		
		renewButton.setText("立即续费");	
		// setTextSize without a unit uses sp, unlike the dip sizes on accountText and expiryText.
		renewButton.setTextSize(12);
		renewButton.setTextColor(0xffff0000);
		renewButton.setVisibility(View.GONE);
		renewButton.setOnClickListener(clickListener);
		
		lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		lparams.topMargin = Utils.getRealPixel2(90);
		settingsContainer = new FrameLayout(context);
		menuc.addView(settingsContainer, lparams);
		
		FrameLayout.LayoutParams flayparam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		flayparam.gravity = Gravity.CENTER_VERTICAL;
		flayparam.leftMargin =  Utils.getRealPixel2(40);
		settingsButton = new IconButton(context);
		settingsContainer.addView(settingsButton, flayparam);
		
		settingsButton.setButtonImage(R.drawable.menu_setting_btn_normal, R.drawable.menu_setting_btn_press);
		settingsButton.setText("选项");
		settingsButton.setTextSize(14);
		settingsButton.setSpace(Utils.getRealPixel2(30));
		settingsButton.setOnTouchTextColor(0xff000000, 0xff444444);
		settingsButton.setOnClickListener(clickListener);
		settingsContainer.setOnClickListener(clickListener);
		
		flayparam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		flayparam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		flayparam.rightMargin = Utils.getRealPixel2(30);
		// This ImageView variable is reused for each row's right-hand arrow.
		ImageView loginImage = new ImageView(context);
		
		settingsContainer.addView(loginImage, flayparam);
		loginImage.setImageResource(R.drawable.menu_arrow);

		lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		groupContainer = new FrameLayout(context);
		menuc.addView(groupContainer, lparams);
		
		flayparam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		flayparam.leftMargin =  Utils.getRealPixel2(40);
		flayparam.gravity = Gravity.CENTER_VERTICAL;
		groupButton = new IconButton(context);
		groupContainer.addView(groupButton, flayparam);
		
		groupButton.setButtonImage(R.drawable.menu_groupmgr_btn_normal, R.drawable.menu_groupmgr_btn_press);
		groupButton.setText("分组管理");
		groupButton.setSpace(Utils.getRealPixel2(30));
		groupButton.setTextSize(14);
		groupButton.setOnTouchTextColor(0xff000000, 0xff444444);
		
		groupContainer.setOnClickListener(clickListener);
		groupButton.setOnClickListener(clickListener);
		
		flayparam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		flayparam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		flayparam.rightMargin = Utils.getRealPixel2(30);
		loginImage = new ImageView(context);
		
		groupContainer.addView(loginImage, flayparam);
		loginImage.setImageResource(R.drawable.menu_arrow);

		lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		importContainer = new FrameLayout(context);
		menuc.addView(importContainer, lparams);
		
		flayparam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		flayparam.leftMargin =  Utils.getRealPixel2(40);
		flayparam.gravity = Gravity.CENTER_VERTICAL;
		importButton = new IconButton(context);
		importContainer.addView(importButton, flayparam);
		
		importButton.setButtonImage(R.drawable.menu_evernote_btn_normal, R.drawable.menu_evernote_btn_press);
		importButton.setText("导入印象笔记");
		importButton.setSpace(Utils.getRealPixel2(30));
		importButton.setTextSize(14);
		importButton.setOnTouchTextColor(0xff000000, 0xff444444);
		
		importContainer.setOnClickListener(clickListener);
		importButton.setOnClickListener(clickListener);
		
		flayparam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		flayparam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		flayparam.rightMargin = Utils.getRealPixel2(30);
		loginImage = new ImageView(context);
		
		importContainer.addView(loginImage, flayparam);
		loginImage.setImageResource(R.drawable.menu_arrow);
		
		lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		accountContainer = new FrameLayout(context);
		menuc.addView(accountContainer, lparams);
		
		flayparam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		flayparam.leftMargin =  Utils.getRealPixel2(40);
		flayparam.gravity = Gravity.CENTER_VERTICAL;
		accountButton = new IconButton(context);
		accountContainer.addView(accountButton, flayparam);
		
		accountButton.setButtonImage(R.drawable.menu_account_btn_normal, R.drawable.menu_account_btn_press);
		// update() at the end of construction rewrites this label again from the same login check.
		if (Configure.isLogin() == false) {
			accountButton.setText("登录同步账号");
		} else {
			accountButton.setText("更换登录账号");
		}
		
		accountButton.setSpace(Utils.getRealPixel2(30));
		accountButton.setTextSize(14);
		accountButton.setOnTouchTextColor(0xff000000, 0xff444444);
		
		accountContainer.setOnClickListener(clickListener);
		accountButton.setOnClickListener(clickListener);
		
		flayparam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		flayparam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		flayparam.rightMargin = Utils.getRealPixel2(30);
		loginImage = new ImageView(context);
		
		accountContainer.addView(loginImage, flayparam);
		loginImage.setImageResource(R.drawable.menu_arrow);
		
		// update() runs last because it writes into accountText, accountButton, expiryText and
		// renewButton, which must already exist.
		update();
	}
	
	public void setContent(ViewGroup cont) {
		slidingMenu.setContent(cont);
	}
	
	/**
	 * 开启或关闭SlidingMenu
	 */
	
	public void toggle() {
		slidingMenu.toggle();	
		
		// Calling update on each toggle keeps the labels in step with login or expiry changes made
		// while the menu was shut.
		update();
	}
	
	public void update() {
		long ct;
		// Times are compared in whole seconds, so Configure.getFirstUseTime and
		// loginInfo.expiresDate must also be in seconds for the day counts to be right.
		ct = System.currentTimeMillis() / 1000;
		/**
		 * 首次使用时间与当前时间的差值（秒），即已使用的时长
		 */
		long diferu = ct - Configure.getFirstUseTime();
		long d2 = NetConfig.loginInfo.expiresDate - System.currentTimeMillis() / 1000;
		/**
		 * 剩余有效期（秒），不小于0
		 */
		if (d2 < 0) {
			d2 = 0;
		}
		/**
		 * 设置SlidingMenu的账号栏
		 * 如果已登录显示已登录状态，并显示更换登录按钮
		 */
		if (Configure.isLogin() == false) {
			accountText.setText("未登录");
			accountButton.setText("登录同步账号");
		} else {
			
			 accountText.setText(Configure.getLoginUid());
			 accountButton.setText("更换登录账号");
		}
		
		// This branch needs a login, a positive expiresDate, and fewer than 5,184,000 seconds (60
		// days) remaining. A zero or negative expiresDate always falls to the else branch.
		if (Configure.isLogin() && NetConfig.loginInfo.expiresDate > 0 && d2 < 3600 * 24 * 60) {
		
			renewButton.setVisibility(View.VISIBLE);
			renewButton.setText("立即续费");
			/**
			 * 设置续费状态栏，如果剩余有效期小于60天且至少一天，显示还有多少天到期
			 * 如果剩余有效期不足一天，显示已到期请续费
			 * 否则隐藏续费按钮，显示已使用本产品的天数
			 */
			d2 /= 60;			
			d2 /= 60;
			d2 /= 24;
			// The three integer divisions round down to whole days: 200,000 s gives 3,333 min,
			// then 55 h, then 2 days; 80,000 s gives 0 days.
			if (d2 > 0) {
				expiryText.setText("账号将于" + d2 + "天后到期");	
			} else {
				expiryText.setText("账号已到期，请续费");
			}			
		} else {
			// Reached when not logged in, when expiresDate is zero or negative, or when 60 or more
			// days remain.
			renewButton.setVisibility(View.GONE);
			if (Configure.isLogin()) {
				// Same round-down conversion as above: 90,000 s of use gives 1,500 min, then 25 h,
				// then 1 day.
				diferu /= 60;
				diferu /= 60;
				diferu /= 24;
				expiryText.setText("您已累计使用了" + diferu +"天");	
			} else {
				expiryText.setText("开通云同步功能，随时随地查看你的便签");
			}
		}
	}
}
