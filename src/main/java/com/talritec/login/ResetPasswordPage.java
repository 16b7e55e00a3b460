/*
 * Builds a password-reset screen in code and runs its two network steps: it requests a
 * verification code for the entered email, then submits that code with a new password. One shared
 * click listener handles the back, get-code and confirm buttons. It checks the inputs and then
 * starts a background thread. Each thread posts its NetResultInfo back through a Handler created
 * with the page, so views and toasts are updated on that thread. A successful code request starts
 * a 120-second CountDownTimer that, with the canRequestCode flag, blocks repeat requests. A
 * successful reset stores the account and hashed password in Configure and notifies the
 * OnLoginListener.
 */
package com.talritec.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talritec.ctrls.ImageButton;
import com.talritec.desktopnotes.Configure;
import com.talritec.desktopnotes.R;
import com.talritec.framework.BasePage;
import com.talritec.netapi.NetConfig;
import com.talritec.netapi.NetErrorCode;
import com.talritec.netapi.NetResultInfo;
import com.talritec.utils.Utils;

public class ResetPasswordPage extends BasePage{

	private EditText emailInput;
	private EditText verifyCodeInput;
	private EditText newPasswordInput;
	
	private TextView getCodeButton;
	private TextView confirmButton;
	
	
	private RelativeLayout titleBar;
	private ImageButton backButton;
	private LinearLayout contentLayout;
	
	private ProgressDialog progressDialog;
	/**
	 * A Handler built without a Looper argument binds to the Looper of the thread that constructs
	 * the page. That is normally the UI thread, and every network result is posted back to it.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Kept as fields so the password TextWatcher can rebuild the confirm button's selector on each
	 * text change. They are assigned near the end of initViews, after the watcher is attached.
	 */
	private GradientDrawable enabledBackground;
	private GradientDrawable disabledBackground;
	
	private OnLoginListener loginListener;
	
	/**
	 * Gates the get-code button. It turns false when a request starts, stays false through the
	 * countdown, and turns true again on failure or when the countdown ends.
	 */
	private boolean canRequestCode = true;
	/**
	 * Runs for 120000 ms and ticks every 1000 ms, so the label counts down the remaining seconds
	 * on the get-code button.
	 */
	private CountDownTimer countDownTimer = new CountDownTimer(120000,1000) {
		
		@Override
		public void onTick(long millisUntilFinished) {
			canRequestCode = false;
			// Integer division truncates, so 119600 ms remaining shows as 119 followed by the
			// seconds suffix.
			getCodeButton.setText(""+millisUntilFinished/1000+"秒");
		}
		
		@Override
		public void onFinish() {
			// Re-allows a request once the full countdown has elapsed, and switches the label to
			// the retry text.
			canRequestCode = true;
			getCodeButton.setText("重新获取");
		}
	};
	
	
	public ResetPasswordPage(Context context) {
		super(context);
		
		initViews(context);
	}
	
	/**
	 * Builds the whole view tree in code. Sizes pass through Utils.getRealPixel2, so the numbers
	 * below are in that helper's units rather than raw pixels.
	 */
	private void initViews(Context context) {
		
		setBackgroundColor(0xfff2f2f2);
		titleBar = new RelativeLayout(context);
		titleBar.setId(Utils.generateViewId());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT ,
				Utils.getRealPixel2(100));
		
		View titleBackground = new View(context);
		titleBackground.setBackgroundColor(0xffffd05e);
		titleBar.addView(titleBackground, lp);
		// The same lp is used for the title background and the titleBar itself, so both are full
		// width and 100 units high.
		this.addView(titleBar,lp);
		
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		TextView titleText = new TextView(getContext());
		titleText.setTextColor(0xff000000);
		titleText.setTextSize(18);
		titleText.setText("重置登录密码");
		titleBar.addView(titleText, titleParams);
		
		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT ,
				RelativeLayout.LayoutParams.WRAP_CONTENT );
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.leftMargin = Utils.getRealPixel2(13);
		backButton = new ImageButton(getContext());
		backButton.setButtonImage(R.drawable.framework_back_normal, R.drawable.framework_back_hover);
		backButton.setOnClickListener(clickListener);
		titleBar.addView(backButton ,lp );
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Places the content below the title bar by its generated id, which is why titleBar is
		// given an id with Utils.generateViewId.
		lp.addRule(RelativeLayout.BELOW, titleBar.getId());
		lp.topMargin = Utils.getRealPixel2(50);
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		addView(contentLayout,lp);
		
		LinearLayout.LayoutParams lpLinear = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpLinear.leftMargin = Utils.getRealPixel2(50);
		lpLinear.rightMargin = Utils.getRealPixel2(50);
		
		RelativeLayout groupView = new RelativeLayout(context);
		contentLayout.addView(groupView, lpLinear);
		
		// The white card height of 300 + 2 covers three 100-unit rows plus the two 1-pixel
		// dividers between them.
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,Utils.getRealPixel2(300)+2);
		View backgroundView = new View(context);
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setCornerRadius(Utils.getRealPixel2(10));
		gradientDrawable.setColor(0xffffffff);
		backgroundView.setBackgroundDrawable(gradientDrawable);
		groupView.addView(backgroundView, lp);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		groupView.addView(linearLayout,lp);
		
		lpLinear = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,Utils.getRealPixel2(100));
		RelativeLayout emailLayout = new RelativeLayout(context);
		linearLayout.addView(emailLayout, lpLinear);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		emailInput = new EditText(context);
		emailInput.setBackgroundDrawable(null);
		emailInput.setHint("Email账号");
		emailInput.setGravity(Gravity.CENTER_VERTICAL);
		emailInput.setInputType(InputType.TYPE_CLASS_TEXT);
		emailInput.setTextSize(14);
		emailInput.setSingleLine();
		emailInput.setPadding(Utils.getRealPixel2(40), Utils.getRealPixel2(25), 0, Utils.getRealPixel2(25));
		emailInput.setHintTextColor(0xffaaaaaa);
		// Prefilled with the stored login uid; setAccount can replace it later.
		emailInput.setText(Configure.getLoginUid());
		emailLayout.addView(emailInput, lp);
		
		lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(160),Utils.getRealPixel2(60));
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.rightMargin = Utils.getRealPixel2(15);
		getCodeButton = new TextView(context);
		getCodeButton.setGravity(Gravity.CENTER);
		getCodeButton.setText("获取验证码");
		getCodeButton.setTextColor(0xffffffff);
		getCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		GradientDrawable gdEnabled = new GradientDrawable();
		gdEnabled.setCornerRadius(Utils.getRealPixel2(10));
		gdEnabled.setColor(0xff555555);
		GradientDrawable gdDisabled = new GradientDrawable();
		gdDisabled.setCornerRadius(Utils.getRealPixel2(10));
		gdDisabled.setColor(0xffaaaaaa);
		StateListDrawable bgDrawable = Utils.newSelector(context, gdEnabled, gdDisabled);
		getCodeButton.setBackgroundDrawable(bgDrawable);
		getCodeButton.setOnClickListener(clickListener);
		emailLayout.addView(getCodeButton, lp);
		
		lpLinear = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,1);
		View divider = new View(context);
		divider.setBackgroundColor(0xffeeeeee);
		linearLayout.addView(divider, lpLinear);
		
		lpLinear = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,Utils.getRealPixel2(100));
		verifyCodeInput = new EditText(context);
		verifyCodeInput.setHint("验证码");
		verifyCodeInput.setPadding(Utils.getRealPixel2(40), Utils.getRealPixel2(25), 0, Utils.getRealPixel2(25));
		verifyCodeInput.setGravity(Gravity.CENTER_VERTICAL);
		verifyCodeInput.setHintTextColor(0xffaaaaaa);
		verifyCodeInput.setCompoundDrawablePadding(Utils.getRealPixel2(40));
		verifyCodeInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		verifyCodeInput.setSingleLine();
		verifyCodeInput.setBackgroundDrawable(null);
		linearLayout.addView(verifyCodeInput,lpLinear);
		
		lpLinear = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,1);
		divider = new View(context);
		divider.setBackgroundColor(0xffeeeeee);
		linearLayout.addView(divider, lpLinear);
		
		lpLinear = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,Utils.getRealPixel2(100));
		newPasswordInput = new EditText(context);
		newPasswordInput.setHint("请输入新密码");
		newPasswordInput.setPadding(Utils.getRealPixel2(40), Utils.getRealPixel2(25), 0, Utils.getRealPixel2(25));
		// Caps typing at 22 characters, which matches the upper bound checked when confirm is
		// tapped.
		newPasswordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
		newPasswordInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		newPasswordInput.setSingleLine();
		newPasswordInput.setGravity(Gravity.CENTER_VERTICAL);
		newPasswordInput.setCompoundDrawablePadding(Utils.getRealPixel2(40));
		newPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newPasswordInput.setBackgroundDrawable(null);
		newPasswordInput.setHintTextColor(0xffaaaaaa);
		linearLayout.addView(newPasswordInput,lpLinear);
		newPasswordInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// confirmButton is only assigned after this watcher is attached, so this check
				// covers any text change that arrives before then.
				if (null != confirmButton) {
					// The button is enabled whenever any text is present. The 6 to 22 length rule
					// is only enforced on click. With no text, the selector is built from the grey
					// shape alone.
					if (newPasswordInput.getText().toString().length() > 0) {
						confirmButton.setEnabled(true);
						confirmButton.setBackgroundDrawable(Utils.newSelector(getContext(), enabledBackground, disabledBackground));
					}else {
						confirmButton.setEnabled(false);
						confirmButton.setBackgroundDrawable(Utils.newSelector(getContext(), disabledBackground, disabledBackground));
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		
		lpLinear = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,Utils.getRealPixel2(90));
		lpLinear.topMargin = Utils.getRealPixel2(30);
		lpLinear.leftMargin = Utils.getRealPixel2(50);
		lpLinear.rightMargin = Utils.getRealPixel2(50);
		lpLinear.gravity = Gravity.CENTER_HORIZONTAL;
		confirmButton = new TextView(context);
		confirmButton.setGravity(Gravity.CENTER);
		confirmButton.setText("确认修改");
		confirmButton.setTextColor(Color.rgb(0xff, 0xff, 0xff));
		confirmButton.setTextSize(16);
		// Starts disabled, with the same disabled-only selector the watcher applies when the field
		// is empty.
		confirmButton.setEnabled(false);
		enabledBackground = new GradientDrawable();
		enabledBackground.setCornerRadius(Utils.getRealPixel2(10));
		enabledBackground.setColor(0xff555555);
		disabledBackground = new GradientDrawable();
		disabledBackground.setCornerRadius(Utils.getRealPixel2(10));
		disabledBackground.setColor(0xffaaaaaa);
		StateListDrawable confirmBackground = Utils.newSelector(getContext(), disabledBackground,disabledBackground);
		confirmButton.setBackgroundDrawable(confirmBackground);
		confirmButton.setOnClickListener(clickListener);
		contentLayout.addView(confirmButton, lpLinear);
	}
	
	/**
	 * Single listener for all three buttons; it dispatches by comparing the clicked view with each
	 * field.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == backButton) {
				// The cast requires the page to be created with an Activity as its context; any
				// other context type throws ClassCastException here.
				Activity activity = (Activity) getContext();
				activity.onBackPressed();
				return;
			}
			
			if (v == getCodeButton) {
				// Ignores taps while a request is in flight or the countdown is running.
				if (canRequestCode == false) {
					return;
				}
				String account = emailInput.getText().toString().trim().replace(" ", "");
				if (account.length() == 0) {
					Toast toast = Toast.makeText(getContext(), "请正确填写注册邮箱", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0);
					toast.show();
					return;
				}
				// Set before the thread starts, so a second tap before the response arrives
				// returns early above.
				canRequestCode = false;
				requestVerifyCode(account);
				return;
			}
			
			if (v == confirmButton) {
				String account = emailInput.getText().toString().trim().replace(" ", "");
				if (account.length() == 0) {
					Toast toast = Toast.makeText(getContext(), "请正确填写注册邮箱", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0);
					toast.show();
					return;
				}
				String pass = newPasswordInput.getText().toString();
				// Accepts 6 to 22 characters inclusive: a 5-character password is rejected and a
				// 6-character one passes.
				if (pass.length() < 6 || pass.length() > 22) {
					Toast toast = Toast.makeText(getContext(), "请正确填写密码,长度为6-22", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0);
					toast.show();
					return;
				}
				String verifyCode = verifyCodeInput.getText().toString();
				if (verifyCode.length() == 0) {
					Toast toast = Toast.makeText(getContext(), "请填写验证码", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0);
					toast.show();
					return;
				}
				
				// The password is hashed with Utils.md5sum. That hash is what gets sent and, on
				// success, stored as the login token.
				String md5Password = Utils.md5sum(pass);
				resetPassword(account, verifyCode, md5Password);
			}
		}
	};
	
	/**
	 * Shows an in-progress label, runs the blocking NetConfig call on a new thread, and posts all
	 * UI updates through handler.
	 */
	private void requestVerifyCode(final String account){
		getCodeButton.setText("正在获取...");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final NetResultInfo resultInfo = NetConfig.getResetPassVCode(account);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (resultInfo != null) {
							String message = "获取验证码失败";
							// On success the default message is used unless the server supplied a
							// non-empty msg. On failure a non-empty server msg likewise replaces
							// the default.
							if (resultInfo.code == NetErrorCode.ERROR_NO) {
								message = "获取验证码成功";
								if (resultInfo.msg != null && resultInfo.msg.length() > 0) {
									message = resultInfo.msg;
								}
							}else {
								if(resultInfo.msg != null && resultInfo.msg.length() > 0){
									message = resultInfo.msg;
								}
							}
							
							Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0);
							toast.show();
							
						}else {
							Toast toast = Toast.makeText(getContext(), "获取验证码失败，请检查网络后重试", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0);
							toast.show();
						}
						
						// Only a successful response starts the countdown, and onTick keeps the
						// flag false. Any other outcome, including a null result, restores the
						// label and flag so the user can retry at once.
						if (resultInfo != null && resultInfo.code == NetErrorCode.ERROR_NO) {
							countDownTimer.start();
						}else {
							getCodeButton.setText("重新获取");
							canRequestCode = true;
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Dismisses any existing dialog first, so the field only ever refers to the spinner currently
	 * shown.
	 */
	private void resetPassword(final String account,final String verifyCode,final String password){
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = ProgressDialog.show(getContext(), "", "加载中..");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final NetResultInfo resultInfo = NetConfig.modifyPassByVCode(account, verifyCode, password);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// The dialog is closed before the result is examined, whatever the
						// outcome.
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						// ERROR_ACCESS is treated as a network failure
						if (resultInfo != null && resultInfo.code != NetErrorCode.ERROR_ACCESS) {
							// Any non-null result other than ERROR_ACCESS lands here. Only
							// ERROR_NO counts as success; other codes show the server msg when it
							// is non-empty.
							String message = "重置密码失败";
							if (resultInfo.code == NetErrorCode.ERROR_NO) {
								message = "重置密码成功";
								// Saves the account and the hashed password before calling
								// onLogin, so the listener can read the new credentials from
								// Configure.
								Configure.setLoginUid(account);
								Configure.setLoginToken(password);
								if (loginListener != null) {
									loginListener.onLogin();
								}
							}else {
								if(resultInfo.msg != null && resultInfo.msg.length() > 0){
									message = resultInfo.msg;
								}
							}
							
							Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0);
							toast.show();
							
						}else {
							Toast toast = Toast.makeText(getContext(), "密码修改失败，请检查网络后重试", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0);
							toast.show();
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * This page handles no activity results or key events and reports each as unhandled by
	 * returning false.
	 */
	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	@Override
	public boolean onActivityKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	
	@Override
	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	public boolean onBack() {
		// Going back tells the listener the reset was abandoned, through onCancel.
		if (loginListener != null) {
			loginListener.onCancel();
		}
		return false;
	}
	
	/**
	 * Overrides the uid prefilled from Configure in initViews; it must be called after
	 * construction, once emailInput exists.
	 */
	public void setAccount(String account) {
		emailInput.setText(account);
	}
	
	@Override
	public void onClose() {
		Utils.hideInput((Activity) getContext());
		// Cancelling stops further ticks from updating getCodeButton after the page closes.
		// canRequestCode is left as it was.
		countDownTimer.cancel();
	}

	@Override
	public void onRestore() {
		
	}
	
	/**
	 * The listener may stay null; every call site checks for null before using it.
	 */
	public void setOnLoginListener(OnLoginListener listener){
		this.loginListener = listener;
	}
}
