/*
 * Wraps the MTA statistics StatService in static calls that do nothing until initStat has run and
 * that swallow every exception from the service, so reporting never interrupts the caller.
 * initStat must come first, with an Activity context: it sets the app key and install channel and
 * reports an onCreate event. The other methods forward custom events, page begin and end, and
 * pause and resume.
 */
package com.talritec.desktopnotes;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

public class MTAStat
{
	private static boolean enabled = false;

	public static void initStat(Context context)
	{	// 初始化腾讯MTA
		try
		{
			// Set before the configuration calls, so the later methods forward calls even if
			// configuration throws.
			enabled = true;
			StatConfig.setDebugEnable(false);
			StatConfig.setAppKey(context, "MTA_APP_KEY_PLACEHOLDER");
			String miniVer = ConfigIni.miniVer;
			// A missing or empty channel from ConfigIni falls back to a fixed channel name.
			if (miniVer == null || miniVer.length() == 0)
				miniVer = "nochannel";
			StatConfig.setInstallChannel(miniVer);
			// The cast needs an Activity context; a failed cast is caught like any other
			// exception.
			StatService.trackCustomEvent((Activity)context, "onCreate", "");
		}
		catch (Exception e) {}
	}

	/**
	 * @param name ：事件的名称
	 * @param props ：事件的属性描述
	 */
	public static void onEvent(Context context, String name, String props)
	{
		if (enabled)
		{
			try
			{
				StatService.trackCustomEvent(context, name, props);
			}
			catch (Exception e) {}
		}
	}

	/**
	 * 用于统计某些弹出页面的曝光量
	 */
	public static void onPage(final Context context, final String name)
	{
        // Records a short page view: it begins the page now and ends it 1000 ms later on the main
        // thread, so each reported stay lasts about one second. The end is still posted if the
        // begin call throws.
        if (MTAStat.enabled)
        {
			try
			{
				StatService.trackBeginPage(context, name);
			}
			catch (Exception e) {}

			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						StatService.trackEndPage(context, name);
					}
					catch (Exception e) {}
				}
			}, 1000);
		}
	}

	public static void onPageEnd(Context context, String name)
	{
		if (enabled)
		{
			try
			{
				StatService.trackEndPage(context, name);
			}
			catch (Exception e) {}
		}
	}

	public static void onPageStart(Context context, String name)
	{
		if (enabled)
		{
			try
			{
				StatService.trackBeginPage(context, name);
			}
			catch (Exception e) {}
		}
	}

	public static void onPause(Context context)
	{
		if (enabled)
		{
			try
			{
				StatService.onPause(context);
			}
			catch (Exception e) {}
		}
	}

	public static void onResume(Context context)
	{
		if (enabled)
		{
			try
			{
				StatService.onResume(context);
			}
			catch (Exception e) {}
		}
	}
}
