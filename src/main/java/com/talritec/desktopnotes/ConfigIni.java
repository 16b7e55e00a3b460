/*
 * Reads the MY_CHANNEL_VALUE manifest meta-data into miniVer and, for values containing _dev,
 * points Constant.URL_LOGIN at the debug config endpoint.
 */
package com.talritec.desktopnotes;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ConfigIni {
	public static String miniVer = "";

	public static String getMiniVer (){
		return miniVer;
	}
	
	public static boolean isDev(){
		return miniVer != null && miniVer.contains("_dev");
	}
	
	public static void readConfig(Context ctx) {
		try {
			ApplicationInfo appInfo = ctx.getPackageManager()
					.getApplicationInfo(ctx.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			if (null != bundle) {
				// A missing key yields an empty string; any exception is swallowed, leaving
				// miniVer and URL_LOGIN unchanged.
				miniVer = bundle.getString("MY_CHANNEL_VALUE", "");
			}
			if(isDev()){
				Constant.URL_LOGIN = "http://www.memo-service.example/appconfig/appconfig_mobile_debug.php";
			}
		} catch (Exception e) {
		}
	}
	
}
