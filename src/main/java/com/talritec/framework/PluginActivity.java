/*
 * Builds its content from getMain once in onCreate and shows it full screen without a title. Each
 * activity callback is relayed to that view only when it exists. For back and key events, the
 * view's true result suppresses the default behaviour.
 */
package com.talritec.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * The activity that hosts one IPlugin view and forwards back, keys, results, new intents and the
 * lifecycle to it.
 */
public abstract class PluginActivity extends Activity {
	private IPlugin plugin;

	public abstract IPlugin getMain();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		plugin = getMain();
		// getMain must return an IPlugin that is also a View, or this cast fails.
		View view = (View) plugin;
		view.setFitsSystemWindows(true);
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onBackPressed() {
		if (plugin == null || !plugin.onBack()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (plugin != null) {
			// The returned flag is ignored; the base call above has already run.
			plugin.onActivityResult_2(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent current for the plugin.
		setIntent(intent);
		if (plugin != null) {
			plugin.onNewIntent(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (plugin != null && plugin.onActivityKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (plugin != null && plugin.onActivityKeyUp(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (plugin != null) {
			plugin.onStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (plugin != null) {
			plugin.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (plugin != null) {
			// onRelease comes first, then onClose, after the activity's own teardown.
			plugin.onRelease();
			plugin.onClose();
		}
	}
}
