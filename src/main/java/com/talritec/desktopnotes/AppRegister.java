/*
 * A broadcast receiver that ignores the intent's contents and, on each broadcast, creates a WeChat
 * SDK API object and registers the app ID with it.
 */
package com.talritec.desktopnotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		IWXAPI api = WXAPIFactory.createWXAPI(context, null, false);
		api.registerApp("YOUR_WECHAT_APP_ID");
	}

}
