/*
 * Builds the settings page entirely in code. A header bar holds a centred title and a back button,
 * and below it a scroll view holds a vertical column of card rows and a logout text button. Which
 * rows exist or are visible depends on Configure.isLogin() when the page is built, and the account
 * and expiry rows are filled from Configure and NetConfig.loginInfo. One shared click listener
 * handles taps on the back button, every row and the logout button by comparing the clicked view
 * with the stored fields, then opens pages through Main, saves the auto-index option, or shows a
 * logout confirmation popup.
 */
package com.talritec.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talritec.ctrls.AlertPage;
import com.talritec.ctrls.ImageButton;
import com.talritec.desktopnotes.Configure;
import com.talritec.desktopnotes.Main;
import com.talritec.desktopnotes.R;
import com.talritec.framework.BasePage;
import com.talritec.login.OnLoginListener;
import com.talritec.login.ResetPasswordPage;
import com.talritec.netapi.NetConfig;
import com.talritec.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingPage extends BasePage {
	public static final String PID_SETTINGPAGE="1250011";//设置页

	public static final String MID_SETTINGPAGE="122LT08003";
	
	private RelativeLayout headerLayout;
	private ImageButton backButton;

	private ScrollView scrollView;
	private LinearLayout contentLayout;
	private CardItem accountItem;
	private CardItem expiryItem;
	private CardItem autoIndexItem;
	private CardItem aboutItem;
	/**
	 * Created only when a user is logged in; otherwise it stays null, so its branch in
	 * clickListener can never match a clicked view.
	 */
	private CardItem praiseItem;
	private CardItem passwordItem;
	
	
	private TextView logoutButton;
	
	private SwitchView.OnSwitchListener switchListener = new SwitchView.OnSwitchListener(){

		@Override
		public void onSwitch(SwitchView switchView, boolean on) {
			
		}
	};
	
	/**
	 * Field initializers, including clickListener, run after super(context) and before this body,
	 * so buildLayout can attach the listener even though the field is declared further down.
	 */
	public SettingPage(Context context) {
		super(context);
		buildLayout(context);
	}

	private void buildLayout(Context context){
		setBackgroundColor(0xffebebeb);
		
		RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,Utils.getRealPixel2(90));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		headerLayout=new RelativeLayout(context);
		// The header needs an id so the scroll view's BELOW rule can refer to it.
		headerLayout.setId(Utils.generateViewId());
		
		RelativeLayout.LayoutParams layoutParams_header=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,Utils.getRealPixel2(90));
		
		View headBg=new View(context);
		headBg.setBackgroundColor(0xFFFFD05E);
		headerLayout.addView(headBg, layoutParams_header);
		this.addView(headerLayout, layoutParams_header);
				
		//设置
		RelativeLayout.LayoutParams layoutParams_more=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		layoutParams_more.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		final TextView textSetting=new TextView(getContext());
		textSetting.setText("设置");
		textSetting.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		textSetting.setTextColor(Color.BLACK);
		headerLayout.addView(textSetting, layoutParams_more);



		//返回按钮
		RelativeLayout.LayoutParams layoutParams_backButton=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		layoutParams_backButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams_backButton.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams_backButton.leftMargin=Utils.getRealPixel2(13);
		backButton=new ImageButton(getContext());
		backButton.setButtonImage(R.drawable.framework_back_normal,R.drawable.framework_back_press);
		// The same clickListener serves every clickable view on the page and tells them apart by
		// reference comparison.
		backButton.setOnClickListener(clickListener);
		headerLayout.addView(backButton, layoutParams_backButton);
		
		RelativeLayout.LayoutParams layoutParams_scrollView=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		layoutParams_scrollView.addRule(RelativeLayout.BELOW, headerLayout.getId());
		
		scrollView=new ScrollView(context);
		this.addView(scrollView,layoutParams_scrollView);
		
		FrameLayout.LayoutParams layoutParams_container=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The top margin leaves a gap between the header and the first card.
		layoutParams_container.topMargin=Utils.getRealPixel2(30);
		
		contentLayout=new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(contentLayout, layoutParams_container);
		
		
		//当前账号
		LinearLayout.LayoutParams linearLayoutParams_account=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		accountItem=new CardItem(context);
		accountItem.setTitle("当前账号");
		accountItem.setOnClickListener(clickListener);
		contentLayout.addView(accountItem,linearLayoutParams_account);
		
		accountItem.setMessage(Configure.getLoginUid());
		
		//账号有效期
		LinearLayout.LayoutParams linearLayoutParams_expiry=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		expiryItem=new CardItem(context);
		expiryItem.setTitle("账号有效期");
		expiryItem.setOnClickListener(clickListener);
		contentLayout.addView(expiryItem,linearLayoutParams_expiry);
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
		// Date takes milliseconds, so the stored seconds are multiplied by 1000. The L suffix
		// makes the product a long, so 3,000,000 seconds becomes exactly 3,000,000,000 ms, above
		// the int limit of 2,147,483,647.
		expiryItem.setMessage(format.format(new Date(NetConfig.loginInfo.expiresDate*1000L)));
		
		//修改密码
		LinearLayout.LayoutParams linearLayoutParams_password=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		passwordItem=new CardItem(context);
		passwordItem.setTitle("修改密码");
		passwordItem.setOnClickListener(clickListener);
		contentLayout.addView(passwordItem,linearLayoutParams_password);
		

		//换行时自动添加索引
		LinearLayout.LayoutParams linearLayoutParams_autoIndex=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		// This top margin starts a new group; the account, expiry and password rows above it sit
		// flush against each other.
		linearLayoutParams_autoIndex.topMargin=Utils.getRealPixel2(30);
		autoIndexItem=new CardItem(context);
		autoIndexItem.setTitle("换行时自动添加索引");
		autoIndexItem.showSwitch(true);
		autoIndexItem.setOnClickListener(clickListener);
		contentLayout.addView(autoIndexItem,linearLayoutParams_autoIndex);

		// The initial switch state comes from the saved config, and the click handler writes the
		// same field back when this row is tapped.
		autoIndexItem.setSwitch(Configure.getConfigInfo().boolAutoIndex);
		
		
		//关于小孩便签
		LinearLayout.LayoutParams linearLayoutParams_about=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,Utils.getRealPixel2(100));
		linearLayoutParams_about.topMargin=Utils.getRealPixel2(30);
		aboutItem=new CardItem(context);
		aboutItem.setTitle("关于小孩便签");
		aboutItem.setOnClickListener(clickListener);
		contentLayout.addView(aboutItem, linearLayoutParams_about);
		
		//给软件点个赞
		if(Configure.isLogin()){
			LinearLayout.LayoutParams linearLayoutParams_praise=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,Utils.getRealPixel2(100));
			praiseItem=new CardItem(context);
			praiseItem.setTitle("给软件点个赞");
			praiseItem.setOnClickListener(clickListener);
			contentLayout.addView(praiseItem,linearLayoutParams_praise);
		}
		
		//退出当前账号按钮
		LinearLayout.LayoutParams linearLayoutParams_logout=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,Utils.getRealPixel2(100));
		linearLayoutParams_logout.topMargin=Utils.getRealPixel2(30);
		logoutButton=new TextView(context);
		logoutButton.setText("退出当前账号");
		logoutButton.setGravity(Gravity.CENTER);
		logoutButton.setTextColor(0xFFFE4A49);
		logoutButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		Drawable releaseDrawable=new ColorDrawable(0xFFFFFFFF);
		Drawable pressDrawable=new ColorDrawable(0xfffafafa);
		// Utils.newSelector pairs a released and a pressed background so the text button shows
		// touch feedback.
		logoutButton.setBackgroundDrawable(Utils.newSelector(context,releaseDrawable, pressDrawable));
		logoutButton.setOnClickListener(clickListener);
		contentLayout.addView(logoutButton,linearLayoutParams_logout);
		
		
		//未登录用户不显示退出按钮
		if(!Configure.isLogin()){
			logoutButton.setVisibility(View.GONE);
			passwordItem.setVisibility(View.GONE);
			
			expiryItem.setVisibility(View.GONE);
			accountItem.setVisibility(View.GONE);
		}
	}
	
	private View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v==backButton){
				((Activity)getContext()).onBackPressed();
			}else if(v==logoutButton){
				showLogoutConfirm();
			}else if(v==praiseItem){
				Utils.openApplicationMarket(getContext(),getContext().getPackageName());
			}else if(v==expiryItem){
				Main.getInstance().renewal();
			}else if(v==accountItem){
				Main.getInstance().openLoginPage();
			}else if (v==aboutItem){
				AboutPage about=new AboutPage(getContext());
				Main.getInstance().popupPage(about,true);
			}else if(v==autoIndexItem){
				// Copies the row's current switch state into the config object and saves it, so
				// the next SettingPage reads the same value in buildLayout.
				Configure.getConfigInfo(false).boolAutoIndex=autoIndexItem.getSwitch();
				Configure.saveConfig(getContext());
			}else if(v==passwordItem){
				// Declared final so the anonymous listener below can close this same page.
				final ResetPasswordPage resetPage=new ResetPasswordPage(getContext());
				resetPage.setOnLoginListener(new OnLoginListener() {
					@Override
					public void onLogin() {
						// After a successful reset the page closes itself; onCancel leaves it
						// open.
						Main.getInstance().closePopupPage(resetPage);
					}

					@Override
					public void onCancel() {
					}
				});
				Main.getInstance().popupPage(resetPage, true);
			}
		}
	};
	
	private ProgressDialog progressDialog;
	

	
	//显示退出当前账号确认框
	private void showLogoutConfirm(){
		// Final so both button handlers can close this same popup.
		final AlertPage alertPage=new AlertPage(getContext());
		alertPage.setText("","\n是否退出当前账号!\n");
		alertPage.setPositiveButton("确定", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup is closed first, then logout runs, then a toast confirms it.
				Main.getInstance().closePopupPage(alertPage);
				Main.getInstance().logout();
				Toast.makeText(getContext(),"已退出当前账号", Toast.LENGTH_SHORT).show();
			}
		});
		alertPage.setNegativeButton("取消", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Main.getInstance().closePopupPage(alertPage);
			}
		});
		
		Main.getInstance().popupPage(alertPage,false);
	}
	
	
	
	@Override
	public void onRestore() {
	}

	@Override
	public void onClose() {
	}

	@Override
	public boolean onBack() {
		// Dismisses the progress dialog only if one exists and is showing; the method returns
		// false in every case.
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		return false;
	}

	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onActivityKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
}
