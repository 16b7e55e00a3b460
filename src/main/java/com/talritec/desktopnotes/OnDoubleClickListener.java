/*
 * Callback interface for receiving a double-click on a view.
 */
package com.talritec.desktopnotes;

import android.view.View;

public interface OnDoubleClickListener {
    /***
     * 当活动组件上有双击时，会触发该方法的回调
     *
     * @param v
     *            发生双击的组件
     */
    public void onDoubleClick(View v);
}
