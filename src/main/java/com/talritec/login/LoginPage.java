/*
 * Builds a login screen entirely in code: a title bar with a back button, a rounded white card
 * with account and password fields, a login button, and links to password reset and registration.
 * One shared click listener routes every tap. The login button validates the input, hides the
 * keyboard and passes the account plus an MD5 digest of the password to login. That method shows a
 * spinner, runs the network call on a background thread and posts the outcome back through
 * handler. There it reports errors, or saves the credentials, notifies the OnLoginListener and
 * starts a sync.
 */
package com.talritec.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talritec.ctrls.AlertDialog;
import com.talritec.ctrls.AlertPage;
import com.talritec.ctrls.ImageButton;
import com.talritec.desktopnotes.Configure;
import com.talritec.desktopnotes.Main;
import com.talritec.desktopnotes.R;
import com.talritec.desktopnotes.Sync;
import com.talritec.framework.BasePage;
import com.talritec.framework.IPage;
import com.talritec.netapi.LoginInfo;
import com.talritec.netapi.NetConfig;
import com.talritec.netapi.NetErrorCode;
import com.talritec.utils.Utils;

public class LoginPage extends BasePage {	
	private RelativeLayout titleBar;
	private ImageButton backButton;
	private TextView titleView;
	
	private LinearLayout formLayout;
	private EditText accountInput;
	private EditText passwordInput;
	private TextView loginButton;
	private TextView forgetPasswordView;
	private TextView registerView;

	/**
	 * Spinner for the login in progress; login dismisses any earlier one before showing a new one,
	 * and the posted result code clears it back to null.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Created when the page is constructed on the UI thread, so runnables posted from the login
	 * worker thread run on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * May stay null; every call on it is guarded by a null check.
	 */
	private OnLoginListener loginListener;
	
	/**
	 * A single listener serves the back, login, forget-password and register views, telling them
	 * apart by comparing the clicked view with the fields, so those fields must be assigned before
	 * any click arrives.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == backButton) {
				((Activity)getContext()).onBackPressed();
			} else if (v == loginButton) {
				String account = accountInput.getText().toString()
						.trim().replace(" ", "");
				if (account.length() == 0) {
					Toast t = Toast.makeText(getContext(), "请正确填写邮箱", Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					return;
				}
				
				// Unlike the account, the password is not trimmed; only an empty string is
				// rejected.
				String password = passwordInput.getText().toString();
				if (password.length() == 0) {
					Toast t = Toast.makeText(getContext(), "请填写密码", Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					return;
				}
				Utils.hideInput((Activity)getContext());
				
				// Only the digest is passed on, and it is also what gets stored as the login token
				// on success.
				login(account, Utils.md5sum(password));
			} else if (v == forgetPasswordView) {
				// Same normalisation as for login, so the reset page receives the cleaned account,
				// which may be empty.
				String account = accountInput.getText().toString()
						.trim().replace(" ", "");
				ResetPasswordPage resetPage = new ResetPasswordPage(getContext());
				// Forwards the current listener so a login finished from the reset page reaches
				// the same callback.
				resetPage.setOnLoginListener(loginListener);
				resetPage.setAccount(account);
				Main.getInstance().popupPage(resetPage, true);
			} else if (v == registerView) {
				Main.getInstance().register();
			} else if (v == backButton) {
				((Activity)getContext()).onBackPressed();
			}
		}
	};
	
	@Override
	public void onClose() {
		// Hides the soft keyboard so it does not stay open after the page closes.
		Utils.hideInput((Activity)getContext());
	}

	public LoginPage(Context context) {
		super(context);
		// Every view field is created here, so setters such as setPhoneNum are usable as soon as
		// construction returns.
		this.initViews(context);
	}

	private void initViews(Context context) {
		// These params accept addRule, so they are relative-layout params; the content frame fills
		// the whole page and the title bar is added over it afterwards.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		FrameLayout content = new FrameLayout(context);
		addView(content, params);
		this.setBackgroundColor(0xfff0f0f0);
		
		params = new LayoutParams(
				LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleBar = new RelativeLayout(context);
		titleBar.setId(Utils.generateViewId());
		titleBar.setBackgroundColor(0xffffd05e);
		addView(titleBar, params);
		
		// 返回按钮
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin = Utils.getRealPixel2(13);
		backButton = new ImageButton(getContext());
		backButton.setButtonImage(R.drawable.framework_back_normal, 
				R.drawable.framework_back_press);
		backButton.setOnClickListener(clickListener);
		titleBar.addView(backButton, params);
		
		// 标题
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView = new TextView(context);
		titleView.setSingleLine();
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(18);
		titleView.setText("登录");
		titleView.setGravity(Gravity.CENTER);
		titleBar.addView(titleView, params); 
		
		LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		formLayout = new LinearLayout(context);
		formLayout.setOrientation(LinearLayout.VERTICAL);
		// Added to the frame without params, so the frame's default layout params apply.
		content.addView(formLayout);
		formLayout.setId(Utils.generateViewId());
		
		pp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The 140 top margin places the card below the 90-high title bar, since the title bar and
		// the content frame overlap at the top of the page.
		pp.topMargin = Utils.getRealPixel2(140);
		pp.leftMargin = Utils.getRealPixel2(50);
		pp.rightMargin = Utils.getRealPixel2(50);
		RelativeLayout layout = new RelativeLayout(context);
		formLayout.addView(layout, pp);
		
		params = new LayoutParams(
				LayoutParams.MATCH_PARENT, Utils.getRealPixel2(180) + 1);
		View bkgView = new View(context);
		GradientDrawable gd = new GradientDrawable();
		gd.setCornerRadius(Utils.getRealPixel2(10));
		gd.setColor(Color.WHITE);
		bkgView.setBackgroundDrawable(gd);
		layout.addView(bkgView, params);
		
		params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		layout.addView(ll, params);
		
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		RelativeLayout rl = new RelativeLayout(context);
		ll.addView(rl, linearParams);
		
		LayoutParams edtParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		accountInput = new EditText(context);
		accountInput.setBackgroundDrawable(null);
		accountInput.setPadding(Utils.getRealPixel2(20), Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20));
		accountInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_account_icon, 0, 0, 0);
		accountInput.setCompoundDrawablePadding(Utils.getRealPixel2(30));
		accountInput.setHint("Email");
		accountInput.setHintTextColor(0xffaaaaaa);
		accountInput.setInputType(EditorInfo.TYPE_CLASS_TEXT);
		accountInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		accountInput.setSingleLine();
		// Pre-filled with the saved login uid, which login writes to Configure after a successful
		// sign-in.
		accountInput.setText(Configure.getLoginUid());
		rl.addView(accountInput, edtParams);
		
		linearParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		View view = new View(context);
		view.setBackgroundColor(0xffdddddd);
		ll.addView(view, linearParams);
		
		linearParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		passwordInput = new EditText(context);
		passwordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_password_icon, 0, 0, 0);
		passwordInput.setHint("密码");
		passwordInput.setPadding(Utils.getRealPixel2(20), Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20));
		passwordInput.setCompoundDrawablePadding(Utils.getRealPixel2(30));
		passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		passwordInput.setSingleLine();
		passwordInput.setHintTextColor(0xffaaaaaa);
		passwordInput.setInputType(
				EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		passwordInput.setBackgroundDrawable(null);
		ll.addView(passwordInput, linearParams);
		
		pp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		pp.topMargin = Utils.getRealPixel2(30);
		pp.leftMargin = Utils.getRealPixel2(50);
		pp.rightMargin = Utils.getRealPixel2(50);
		pp.gravity = Gravity.CENTER_HORIZONTAL;
		loginButton = new TextView(context);
		loginButton.setGravity(Gravity.CENTER);
		loginButton.setText("登录");
		loginButton.setTextColor(0xff333333);
		loginButton.setGravity(Gravity.CENTER); 
		loginButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		gd = new GradientDrawable();
		gd.setCornerRadius(Utils.getRealPixel2(10));
		gd.setColor(Color.WHITE);
		GradientDrawable gd2 = new GradientDrawable();
		gd2.setCornerRadius(Utils.getRealPixel2(10));
		gd2.setColor(0xfffafafa);
		loginButton.setBackgroundDrawable(Utils.newSelector(getContext(), gd, gd2));
		loginButton.setOnClickListener(clickListener);
		formLayout.addView(loginButton, pp);
		
		pp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pp.topMargin = Utils.getRealPixel2(45);
		pp.leftMargin = Utils.getRealPixel2(60);
		pp.rightMargin = Utils.getRealPixel2(60);
		pp.gravity = Gravity.CENTER_HORIZONTAL;
		RelativeLayout accountLayout = new RelativeLayout(context);
		formLayout.addView(accountLayout, pp);
		
		params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		forgetPasswordView = new TextView(context);
		forgetPasswordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		// Colour state list built from the two greys, used for both text links.
		forgetPasswordView.setTextColor(Utils.createColorStateList(0xff333333, 0xff666666));
		forgetPasswordView.setText("忘记密码？");
		forgetPasswordView.setOnClickListener(clickListener);
		accountLayout.addView(forgetPasswordView, params);
		
		params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The forget link keeps the default left position while the register link aligns right in
		// the same row.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		registerView = new TextView(context);
		registerView.setText("新用户注册");
		registerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		registerView.setOnClickListener(clickListener);
		registerView.setTextColor(Utils.createColorStateList(0xff333333, 0xff666666));
		accountLayout.addView(registerView, params);
	}
	
	/**
	 * Overwrites the account field, replacing the uid pre-filled from Configure.
	 */
	public void setPhoneNum(String phoneNum) {
		accountInput.setText(phoneNum);
	}
	
	/**
	 * 登录
	 */
	private void login(final String loginName, final String password) {
		// Dismisses a leftover spinner so repeated logins do not stack dialogs.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		progressDialog = ProgressDialog.show(getContext(), "", "正在登录...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		
		// The network call runs off the UI thread; its result is read afterwards from the static
		// NetConfig.loginInfo, not from a return value.
		new Thread(new Runnable() {
			@Override
			public void run() {
				NetConfig.downloadConfig(loginName, password);
				// Posting back keeps the dialogs, toasts and Configure writes on the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						
						LoginInfo loginInfo = NetConfig.loginInfo;
						// Each known error code gets its own toast, while the 1013 code opens a
						// page offering renewal instead; every failure returns before any sync
						// starts.
						if (loginInfo.loginOk == false) {
							// 登录失败
							if (loginInfo.code == NetErrorCode.ERROR_ACCOUNT) {
								// 该账号不存在
								Toast.makeText(getContext(), "该账号不存在", Toast.LENGTH_SHORT).show();
							} else if (loginInfo.code == NetErrorCode.ERROR_PASSWORD) {
								// 密码错误
								Toast.makeText(getContext(), "密码错误", Toast.LENGTH_SHORT).show();
							} else if (loginInfo.code == NetErrorCode.ERROR_NOACTIVATED) {
								// 该账号还未激活，请先激活账号！
								Toast.makeText(getContext(), "该账号还未激活，请先激活账号", Toast.LENGTH_SHORT).show();
							} else if (loginInfo.code == 1013) {
								// 账号已过期，请先续费
								AlertPage ap = new AlertPage(getContext());
								ap.setText("", "账号已过期，请先续费");
								// Renewal closes the popup and then calls Main.renewal; cancel
								// only closes it.
								ap.setPositiveButton("续费", new OnClickListener() {
									@Override
									public void onClick(View v) {
										Main.getInstance().closePopupPage((IPage) v);
										Main.getInstance().renewal();
									}
								});
								ap.setNegativeButton("取消", new OnClickListener() {
									@Override
									public void onClick(View v) {
										Main.getInstance().closePopupPage((IPage) v);
									}
								});
								Main.getInstance().popupPage(ap);
							} else {
								// 其他错误，未知
								Toast.makeText(getContext(), "登录失败", Toast.LENGTH_SHORT).show();
							}
							// 登录失败时不同步
							return;
						} else {
							// Stores the uid and hashed password and persists them before
							// notifying the listener, so the listener already sees the saved
							// credentials.
							Configure.setLoginUid(loginName);
							Configure.setLoginToken(password);
							Configure.saveConfig(getContext());

							if (loginListener != null) {
								loginListener.onLogin();
							}
						}
						
						// When modCount is above zero the user chooses: cloud sync clears the sync
						// state and then forces a sync, while upload-and-sync forces a sync
						// without clearing.
						if (loginInfo.modCount > 0) {
							AlertDialog ad = new AlertDialog(getContext());
							ad.setText("恭喜你，已登录成功！",
									"你可以选择“上传并同步”(上传现有便签并且从云端下载本地没有的便签)或“从云端同步”(现有便签将被云端便签覆盖，可能导致现有便签丢失！)");
							ad.setNegativeButton("从云端同步", new OnClickListener() {
								@Override
								public void onClick(View v) {
									Sync.clearSync();
									Sync.sync(true);
								}
							});
							ad.setPositiveButton("上传并同步", new OnClickListener() {
								@Override
								public void onClick(View v) {
									Sync.sync(true);
								}
							});
							ad.show();
						} else {
							// Otherwise a forced sync happens only when the server's modifyTime
							// differs from the locally stored lastModifyTime; equal times give
							// sync(false).
							boolean force = loginInfo.modifyTime != Configure.getConfigInfo().lastModifyTime;
							Sync.sync(force);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public boolean onBack() {
		// Going back counts as a cancelled login; returning false leaves the back handling itself
		// to the caller.
		if (loginListener != null) {
			loginListener.onCancel();
		}
		
		return false;
	}
	
	/**
	 * These overrides handle nothing here and return false for every input.
	 */
	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	@Override
	public void onRestore() {
	}

	@Override
	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onActivityKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
	
	/**
	 * 设置登录监听器
	 */
	public void setOnLoginListener(OnLoginListener listener) {
		// Passing null turns the callbacks off; the value in place when the forget link is tapped
		// is the one passed to the reset page.
		loginListener = listener;
	}
}
