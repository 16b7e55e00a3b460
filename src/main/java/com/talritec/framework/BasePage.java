/*
 * Gives every page hook a do-nothing default, so subclasses override only what they need. The
 * boolean hooks return false, which tells the host the event was not handled.
 */
package com.talritec.framework;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.talritec.utils.Utils;

/**
 * A page: a RelativeLayout whose hooks do nothing by default.
 */
public class BasePage extends RelativeLayout implements IPage {

	public BasePage(Context context) {
		super(context);
	}

	public BasePage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BasePage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public Object callMethod(String name, Object... args) {
		// Delegates to Utils.callMethod with this page as the target.
		return Utils.callMethod(this, name, args);
	}

	@Override
	public boolean onBack() {
		// false lets PluginBase fall through to its own back handling.
		return false;
	}

	@Override
	public void onClose() {
	}

	@Override
	public void onRestore() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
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
