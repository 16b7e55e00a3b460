/*
 * Runs the client side of the in-app update flow. queryUpdate records the update mode and, one
 * second later, asks the service whether it is already busy. If a download already sits at the
 * derived path, it goes straight to install; otherwise it prompts or downloads according to the
 * mode. Downloads and installs are requested from the service by name, and the service's replies
 * come back through onCallback, which forwards them to the main thread for handleServiceCallback.
 * The fields downloadUrl, apkFilePath, updateMode and progressDialog are state shared by prompts,
 * retry buttons and callbacks.
 */
package com.talritec.services.appupdate;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.talritec.ctrls.AlertPage;
import com.talritec.desktopnotes.Main;
import com.talritec.desktopnotes.PLog;
import com.talritec.desktopnotes.R;
import com.talritec.framework.IPage;
import com.talritec.framework.PluginManager;
import com.talritec.framework.service.BaseClient;
import com.talritec.utils.Utils;

import java.io.File;

public class AppUpdateClient extends BaseClient {

	
	/**
	 * Local path for the downloaded APK, set by handleUpdateFound and reused by every download
	 * button and retry; null when the URL has no '/'.
	 */
	private String apkFilePath;
	/**
	 * Holds one of the constants below, or 0. With 0, queryUpdate schedules nothing and
	 * showDownloadResult ignores results, while FORCE and SILENTFORCE make startDownload open a
	 * progress dialog.
	 */
	private int updateMode;
	private String downloadUrl;
	/**
	 * At most one dialog is kept: each method that creates one dismisses the previous one first,
	 * and download and install results dismiss it and clear the field.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Update modes passed to queryUpdate. handleUpdateFound, showInstallDialog and
	 * showDownloadResult each switch on them to decide whether the user is asked, can decline, or
	 * must exit the app.
	 */
	public static final int ADVISE = 1;
	public static final int FORCE = 2;
	public static final int SILENTADVISE = 3;
	public static final int SILENTFORCE = 4;
	public static final int SILENTWIFI = 5;
	public static final int SILENT = 6;
	private Context context;
	public interface OnCheckUpdateListener {
		void onCheckFinish(boolean updateAvailable, boolean forceUpdate);
	}

	
	/**
	 * The mode starts at 0, so no prompt or result dialog appears until queryUpdate sets a nonzero
	 * mode.
	 */
	public AppUpdateClient(Context context) {
		super(context, AppUpdateService.class);
		updateMode = 0;
		this.context = context;
	}

	/**
	 * Prefixes the URL's last path segment with the version stripped of dots. For example, version
	 * "2.1.0" and a URL ending in "/files/app.apk" give the update dir plus "/210_app.apk".
	 * Returns null if either argument is null or the URL contains no '/'.
	 */
	private String buildApkFilePath(String versionName, String downloadUrl) {
		String apkFile = null;
		if (downloadUrl != null && versionName != null) {
			int index = downloadUrl.lastIndexOf('/');
			if (index != -1) {
				apkFile = downloadUrl.substring(index + 1);
			}
			if (apkFile != null) {
				apkFile = getUpdateDir() + "/" + versionName.replace(".", "")
						+ "_" + apkFile;
			}
		}
		return apkFile;
	}

	private String getUpdateDir() {
		return Utils.getSdcardPath() + "/DesktopNotes/appdata/update";
	}

 
	/**
	 * Declinable prompt: accepting shows a toast that the download continues in the background and
	 * starts it with the current Wi-Fi state, while declining only closes the page.
	 */
	private void showUpdatePrompt(String description) {
		final AlertPage alertPage = new AlertPage(context);

		alertPage.setText(
				"更新提示",
				18,
				Gravity.CENTER_HORIZONTAL,
				description, 14, Gravity.LEFT);
		alertPage.setPositiveButton("立刻更新",  new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context,
						"已切换至后台下载，下载完成后将通知你安装",
						Toast.LENGTH_SHORT).show();
				startDownload(downloadUrl, apkFilePath, Utils.isWifi(context));
                Main.getInstance().closePopupPage(alertPage);
			}
		});
		alertPage.setNegativeButton("下次再说", new View.OnClickListener() {

			public void onClick(View v) {
                Main.getInstance().closePopupPage(alertPage);
			}
		});
        Main.getInstance().popupPage(alertPage);
	}

	/**
	 * Declining or cancelling exits the app, so the user cannot continue without updating; because
	 * the mode is FORCE, startDownload also opens the progress dialog.
	 */
	private void showForceUpdatePrompt(String description) {
		final AlertPage alertPage = new AlertPage(context);

		alertPage.setText(
				"更新提示",
				18,
				Gravity.CENTER_HORIZONTAL,
				description,
				14, Gravity.LEFT);
        alertPage.setPositiveButton("立刻更新", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownload(downloadUrl,
						apkFilePath, Utils.isWifi(context));
                Main.getInstance().closePopupPage(alertPage);
			}
		});
        alertPage.setNegativeButton("退出", new View.OnClickListener() {

			public void onClick(View v) {
				Main.getInstance().exit();
			}
		});
        alertPage.setOnCancelListener(new AlertPage.OnCancelListener() {
            @Override
            public void onCancel(View v) {
                Main.getInstance().exit();
            }
        });
		Main.getInstance().popupPage(alertPage);
	}
	/**
	 * Same buttons as the forced prompt, used for SILENTFORCE; declining or cancelling exits the
	 * app.
	 */
	private void showExitUpdatePrompt(String description) {
		final AlertPage alertPage = new AlertPage(context);

		alertPage.setText(
				"更新提示",
				18,
				Gravity.CENTER_HORIZONTAL,
				description, 14, Gravity.LEFT);
		alertPage.setPositiveButton("立刻更新",  new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownload(downloadUrl,
						apkFilePath, Utils.isWifi(context));
                Main.getInstance().closePopupPage(alertPage);
			}
		});
        alertPage.setNegativeButton("退出", new View.OnClickListener() {

			public void onClick(View v) {
				Main.getInstance().exit();
			}
		});
        alertPage.setOnCancelListener(new AlertPage.OnCancelListener() {
            @Override
            public void onCancel(View v) {
                Main.getInstance().exit();
            }
        });
		Main.getInstance().popupPage(alertPage);
	}
	/**
	 * Outside touches are ignored, but a cancel (for example the back key) shows a toast that the
	 * download continues in the background and then exits the app.
	 */
	private void showDownloadProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在下载更新,已下载0%...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Toast.makeText(
						context,
						context.getResources().getString(R.string.app_name) + "正在后台下载",
						Toast.LENGTH_SHORT).show();
				Main.getInstance().exit();
			}
		});
		progressDialog.show();
	}
	/**
	 * On Wi-Fi the download starts without asking; otherwise the user is asked first and the
	 * download is flagged as not on Wi-Fi.
	 */
	private void showAdvisePrompt(final String description) {
		if(Utils.isWifi(context)){
			startDownload(downloadUrl,
					apkFilePath, true);
		}else{
			final AlertPage alertPage = new AlertPage(context);

			alertPage.setText(
					"更新提示",
					18,
					Gravity.CENTER_HORIZONTAL,
					description, 14, Gravity.LEFT);
			alertPage.setPositiveButton("立刻更新",  new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(context,
							"已切换至后台下载，下载完成后将通知你安装",
							Toast.LENGTH_SHORT).show();
					startDownload(downloadUrl, apkFilePath, false);
					Main.getInstance().closePopupPage(alertPage);
				}
			});
			alertPage.setNegativeButton("下次再说", new View.OnClickListener() {
				public void onClick(View v) {
					Main.getInstance().closePopupPage(alertPage);
				}
			});
            Main.getInstance().popupPage(alertPage);
		}
	}
	/**
	 * The service is started on every call, even with incomplete arguments, before the mode is
	 * stored. handleUpdateFound is posted one second later only when the mode is nonzero and both
	 * url and version are non-empty.
	 */
	public void queryUpdate(final int mode,final String url,final String desc,final String version) {
		startService(null);
		updateMode = mode;
		if (mode != 0 && url != null && url.length() != 0 && version != null && version.length() != 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					handleUpdateFound(url, desc, version);
				}
			}, 1000);
		}
	}
	/**
	 * The archive counts as valid only if the package manager parses it and finds at least one
	 * activity. Otherwise the file is deleted, so handleUpdateFound will not take it for a
	 * finished download next time.
	 */
	private boolean isValidApk(String apkFile) {
		boolean ret = false;
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkFile,
				PackageManager.GET_ACTIVITIES);

		if (info != null && info.activities != null && info.activities.length > 0) {
			ret = true;
		} else {
			File file = new File(apkFile);
			file.delete();
		}
		return ret;
	}


	private void handleUpdateFound(String url, String desc, String version) {
		// Checking the service first keeps a repeated query from starting a second download or
		// install or stacking another prompt.
		if (isInstalling() || isDownloading()) {
            PLog.out("hwq","isInstalling or isDownloading");
			return;
		}
		boolean installApkExist = false;
		String apkFile = buildApkFilePath(version, url);
		if (apkFile != null) {
			installApkExist = new File(apkFile).exists();
		}
		
		if (desc == null || desc.length() == 0) {
			desc = "发现新版本，是否立即更新？";
		}
		// Stored before branching because the prompt buttons and retry handlers read these fields
		// rather than taking arguments.
		downloadUrl = url;
		apkFilePath = apkFile;
		// A file already present at the derived path is treated as a finished download and skips
		// straight to the install step.
		if (installApkExist) {
			showInstallDialog(apkFile, Utils.isWifi(context));
		} else {
			switch (updateMode) {
			case ADVISE:
				showUpdatePrompt(desc);
				break;
			case FORCE:
				showForceUpdatePrompt(desc);
				break;
			case SILENTADVISE:
				showAdvisePrompt(desc);
				break;
			case SILENTFORCE:
				showExitUpdatePrompt(desc);
				break;
			// SILENTWIFI downloads only when on Wi-Fi and otherwise does nothing; SILENT downloads
			// on any network, passing the current Wi-Fi state along.
			case SILENTWIFI:
				if (Utils.isWifi(context)) {
					startDownload(downloadUrl,
						apkFilePath, true);
				}
				break;
			case SILENT:
				startDownload(downloadUrl,
						apkFilePath, Utils.isWifi(context));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads false when the service returns no bundle, so a missing reply never blocks an update.
	 */
	private boolean isInstalling() {
		boolean installing = false;

		Bundle bundle = callService("isInstalling", null);
		if (bundle != null) {
			installing = bundle.getBoolean("isInstalling");
		}
		return installing;
	}

	private boolean isDownloading() {
		boolean downloading = false;

		Bundle bundle = callService("isDownloading", null);
		if (bundle != null) {
			downloading = bundle.getBoolean("isDownloading");
		}
		return downloading;
	}


	/**
	 * The mode travels to the service as "type", and the outcome returns later as an
	 * "onFinishDownload" callback handled by showDownloadResult.
	 */
	private void startDownload(String url, String localFile, boolean wifiAvailable) {
		if (updateMode == FORCE || updateMode == SILENTFORCE) {
			showDownloadProgress();
		}
		Bundle params = new Bundle();
		params.putString("apkUrl", url);
		params.putString("apkFile", localFile);
		params.putBoolean("updateWithWifi", wifiAvailable);
		params.putInt("type", updateMode);
		callService("downloadApk", params);
	}

	/**
	 * Clears the update notification first. A valid archive is opened in the system package
	 * installer as a new task; an invalid one has already been deleted by isValidApk, and a toast
	 * is shown instead.
	 */
	private void openInstaller(String apkFile) {
		AppUpdateNotify.clearNotify(context);
		if (isValidApk(apkFile)) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);

			String type = "application/vnd.android.package-archive";
			intent.setDataAndType(Uri.fromFile(new File(apkFile)), type);

			context.startActivity(intent);
		} else {
			Toast.makeText(context, "无效的安装文件！", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * With updateShow, a non-cancelable dialog stays up until showInstallResult dismisses it. When
	 * the service is connected the install runs there and reports back as "onInstallComplete";
	 * otherwise PluginManager installs directly and reports through the listener, and both paths
	 * end in showInstallResult.
	 */
	private void installApk(final String apkFile, final boolean updateShow) {
		AppUpdateNotify.clearNotify(context);
		if (updateShow) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("正在安装更新...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		if (isServiceConnected()) {
			Bundle params = new Bundle();
			params.putString("apkFile", apkFile);
			params.putBoolean("updateShow", updateShow);
			callService("installPlugin", params);
		} else {
			PluginManager.installPlugin(context, apkFile, updateShow,
					new PluginManager.PluginInstallStatusListener() {
						@Override
						public void onInstallComplete(PluginManager.ErrorInfo info) {
							showInstallResult(apkFile, updateShow,
									info.errorCode);
						}
					});
		}
	}
	/**
	 * ADVISE asks and then opens the system installer, FORCE opens the installer and then exits
	 * the app, SILENT and SILENTWIFI install quietly, and SILENTFORCE installs with the progress
	 * dialog.
	 */
	private void showInstallDialog(final String apkFile, final boolean updateWithWifi) {
		final AlertPage alertPage = new AlertPage(context);
		switch (updateMode) {
		case ADVISE:
			alertPage.setText(
					"更新提示",
					18,
					Gravity.CENTER_HORIZONTAL,
					"更新已下载完毕，是否立即安装？",
					14, Gravity.LEFT);
			alertPage.setPositiveButton("安装",  new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    Main.getInstance().closePopupPage(alertPage);
					openInstaller(apkFile);
				}
			});
			alertPage.setNegativeButton("取消",  new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Main.getInstance().closePopupPage(alertPage);
                }
            });
            Main.getInstance().popupPage(alertPage);
			break;
		case FORCE:
			alertPage.setText(
					"更新提示",
					18,
					Gravity.CENTER_HORIZONTAL,
					"更新已下载完毕，是否立即安装？",
					14, Gravity.LEFT);
			alertPage.setPositiveButton("安装",  new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openInstaller(apkFile);
					Main.getInstance().exit();
				}
			});
			alertPage.setNegativeButton("退出", new View.OnClickListener() {

				public void onClick(View v) {
					Main.getInstance().exit();
				}
			});
            alertPage.setOnCancelListener(new AlertPage.OnCancelListener() {
                @Override
                public void onCancel(View v) {
                    Main.getInstance().exit();
                }
            });
            Main.getInstance().popupPage(alertPage);
			break;
		case SILENT:
			installApk(apkFile, false);
			break;
		case SILENTWIFI:
			installApk(apkFile, false);
			break;
		case SILENTADVISE:
			// SILENTADVISE installs quietly when the download ran on Wi-Fi. Otherwise it asks, and
			// declining or cancelling still installs, only without the progress dialog.
			if (updateWithWifi){
				installApk(apkFile, false);
			}else{
				alertPage.setText(
						"更新提示",
						18,
						Gravity.CENTER_HORIZONTAL,
						"更新已下载完成，是否立即更新？",
						14, Gravity.LEFT);
				alertPage.setPositiveButton("立即更新", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Main.getInstance().closePopupPage(alertPage);
						installApk(apkFile, true);
					}
				});
				alertPage.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Main.getInstance().closePopupPage(alertPage);
						installApk(apkFile, false);
					}
				});
                alertPage.setOnCancelListener(new AlertPage.OnCancelListener() {
                    @Override
                    public void onCancel(View v) {
                        Main.getInstance().closePopupPage(alertPage);
                        installApk(apkFile, false);
                    }
                });
                Main.getInstance().popupPage(alertPage);
            }
			break;
		case SILENTFORCE:
			installApk(apkFile, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing while the mode is 0. On success it moves to the install step; on failure a
	 * retry prompt restarts the download with the stored URL and path.
	 */
	private void showDownloadResult(final String apkFile, boolean result, final boolean updateWithWifi) {
		if (updateMode != 0) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (result) {
				showInstallDialog(apkFile, updateWithWifi);
			} else {
				final AlertPage alertPage = new AlertPage(context);
				alertPage.setText(
						"",
						"更新下载失败，是否重试？");
				alertPage.setPositiveButton("重试", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        Main.getInstance().closePopupPage((IPage)v);
						startDownload(downloadUrl,
								apkFilePath, Utils.isWifi(context));
					}
				});
				switch(updateMode){
				case ADVISE:
                    alertPage.setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Main.getInstance().closePopupPage((IPage)v);
                        }
                    });
                    Main.getInstance().popupPage(alertPage);
					break;
				// Forced modes offer only retry or exit, and cancelling the prompt also exits.
				case FORCE:
				case SILENTFORCE:
					alertPage.setNegativeButton("退出", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Main.getInstance().exit();
						}
					});
					alertPage.setOnCancelListener(new AlertPage.OnCancelListener() {
						@Override
						public void onCancel(View v) {
							Main.getInstance().exit();
						}
					});
                    Main.getInstance().popupPage(alertPage);
					break;
				// When the failed download ran on Wi-Fi, no prompt is shown at all.
				case SILENTADVISE://静默升级
					if(!updateWithWifi){
						alertPage.setNegativeButton("取消", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
                                Main.getInstance().closePopupPage((IPage)v);
							}
						});
                        Main.getInstance().popupPage(alertPage);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Order matters. After success, any failure with updateShow other than ERROR_NOT_NEWER falls
	 * back to the system installer, so the specific storage and package messages below are reached
	 * only for installs without updateShow.
	 */
	private void showInstallResult(String apkFile, boolean updateShow, int errorCode) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (errorCode == PluginManager.SUCCESS) {
			if (updateShow) {
				Toast.makeText(context, "更新安装成功", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "更新安装成功,下次启动将应用更新",
						Toast.LENGTH_LONG).show();
			}
		} else if (updateShow && errorCode != PluginManager.ERROR_NOT_NEWER) {
			Toast.makeText(context, "自动安装更新失败，请尝试手动安装",
					Toast.LENGTH_LONG).show();
			openInstaller(apkFile);
		} else if (errorCode == PluginManager.ERROR_STORAGE) {
			Toast.makeText(context, "更新安装失败，手机内部存储空间不足，请清理手机内部存储空间！",
					Toast.LENGTH_LONG).show();
		} else if (errorCode == PluginManager.ERROR_INVALID_PACKAGE) {
			Toast.makeText(context, "更新安装失败，无效的安装文件！",
					Toast.LENGTH_LONG).show();
		} else if (errorCode == 6) {
			Toast.makeText(context, "更新安装失败，未安装SD卡！",
					Toast.LENGTH_LONG).show();
		} else if (errorCode == 5) {
			Toast.makeText(context, "更新安装失败，SD卡存储空间不足！",
					Toast.LENGTH_LONG).show();
		} else if (errorCode == PluginManager.ERROR_NOT_NEWER) {
			Toast.makeText(context, "更新安装失败，已经是最新版了",
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, "更新安装失败！", Toast.LENGTH_LONG).show();
		}
	}
	private void handleServiceCallback(String action, Bundle bundle) {
		if (action != null) {
			// This handler creates the progress dialog if none is open, so progress becomes
			// visible in any mode once the service reports it.
			if (action.equals("setProgress")) {
				if (progressDialog == null) {
					showDownloadProgress();
				}
				if (progressDialog != null) {
					// A missing "progress" value reads as 0.
					int progress = bundle.getInt("progress");
					

					progressDialog.setMessage("正在下载更新,已下载 " + progress + "%...");
				}
			} else if (action.equals("onFinishDownload")) {
				// Missing booleans read as false, so a reply without "success" is handled as a
				// failed download.
				final boolean updateWithWifi = bundle.getBoolean("updateWithWifi");
				final boolean result = bundle.getBoolean("success");
				final String apkFile = bundle.getString("apkFile");
				showDownloadResult(apkFile, result,updateWithWifi);
			} else if (action.equals("onInstallComplete")) {
				String apkFile = bundle.getString("apkFile");
				boolean updateShow = bundle.getBoolean("updateShow");
				int errorCode = bundle.getInt("errorCode");

				// Install results without a file path are dropped.
				if (apkFile != null) {
					showInstallResult(apkFile, updateShow, errorCode);
				}
			}
		}
	}

	@Override
	protected Bundle onCallback(final String action, final Bundle bundle) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                handleServiceCallback(action, bundle);
            }
        });

		return null;
	}

	@Override
	protected void onServiceConnected() {
		PLog.out("onServiceConnected");
	}

	@Override
	protected void onServiceDisconnected() {
		PLog.out("onServiceDisconnected");
	}

}
