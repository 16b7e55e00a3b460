/*
 * Shows update status as a single system notification. Every method posts or cancels under the
 * same id, so each new status replaces the previous one and clearNotify removes whichever is
 * showing. The progress, error and two completion variants differ only in their text and in
 * whether tapping does anything.
 */
package com.talritec.services.appupdate;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.talritec.desktopnotes.R;

import java.io.File;

public class AppUpdateNotify {
	/**
	 * One shared id is what makes each notify call replace the earlier notification instead of
	 * adding another.
	 */
	private static final int NOTIFY_ID = 0x1;

	/**
	 * Meant to be called repeatedly; each call rebuilds the notification with the new percentage
	 * and replaces the old one.
	 */
	public static void notifyProgress(Context context, int progress) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setTicker("开始下载更新");
		builder.setContentTitle("正在下载更新：");
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentText("已下载：" + progress + "%");
		builder.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFY_ID, builder.build());
	}

	/**
	 * Tapping opens the system installer on the given file through a PendingIntent with request
	 * code 0 and no flags.
	 */
	public static void notifyComplete(Context context, String apkFile) {
		Uri uri = Uri.fromFile(new File(apkFile));

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setTicker("更新下载完成");
		builder.setContentTitle("更新下载完成");
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentText("下载完成,点击安装。");
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFY_ID, builder.build());
	}

	public static void notifyError(Context context, String message) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setTicker("下载更新失败");
		builder.setContentTitle("下载更新失败");
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentText(message);
		builder.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFY_ID, builder.build());
	}

	/**
	 * Variant with no tap action whose text says the new version applies on the next launch.
	 */
	public static void notifyComplete(Context context) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setTicker("更新下载完成");
		builder.setContentTitle("更新下载完成");
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentText("下次启动将自动更新为新版本");
		builder.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFY_ID, builder.build());
	}

	/**
	 * Removes whichever of the notifications above is currently shown.
	 */
	public static void clearNotify(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFY_ID);
	}
}
