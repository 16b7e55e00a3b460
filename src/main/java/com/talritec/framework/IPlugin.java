/*
 * The boolean hooks return true when the event is consumed, which stops the activity's default
 * handling.
 */
package com.talritec.framework;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * What PluginActivity forwards to its root view.
 */
public interface IPlugin {
	public boolean onBack();
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data);
	public boolean onActivityKeyDown(int keyCode, KeyEvent event);
	public boolean onActivityKeyUp(int keyCode, KeyEvent event);
	public void onNewIntent(Intent intent);
	public void onStart();
	public void onStop();
	public void onClose();
	/**
	 * Called in onDestroy just before onClose.
	 */
	public void onRelease();
}
