package com.talritec.framework;

import android.content.Intent;
import android.view.KeyEvent;

import com.talritec.framework.module.IModule;

/**
 * A page of the app. Every implementation is an android.view.View.
 */
public interface IPage extends IModule {
	/** true: back is consumed and the page stays; false: the host closes or leaves it. */
	public boolean onBack();
	public void onClose();
	public void onRestore();
	public void onStart();
	public void onStop();
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data);
	public boolean onActivityKeyDown(int keyCode, KeyEvent event);
	public boolean onActivityKeyUp(int keyCode, KeyEvent event);
}
