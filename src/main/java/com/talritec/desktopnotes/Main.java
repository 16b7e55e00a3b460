/*
 * Hosts the note app's pages and runs its startup. The constructor checks storage permission:
 * without it, a toast is shown and the activity finishes after 3 seconds; with it, initApp loads
 * files, config, sync state and notes. initApp then handles the launch intent, starts either a
 * sync or a config download, and opens the notes page. When the config download finishes,
 * configListener checks for an app update and warns about account expiry. Back presses go to the
 * top popup first, then the active page, then page history, and last to a double-press exit
 * confirmation kept in exitPending and exitResetTask.
 */
package com.talritec.desktopnotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.evernote.client.android.EvernoteSession;
import com.talritec.ctrls.AlertPage;
import com.talritec.desktopnotes.widget.NotesWidget;
import com.talritec.dn.DnFile;
import com.talritec.framework.IPage;
import com.talritec.framework.PluginBase;
import com.talritec.framework.module.PageLoader;
import com.talritec.login.OnLoginListener;
import com.talritec.netapi.NetConfig;
import com.talritec.permissions.PermissionsHelper;
import com.talritec.services.appupdate.AppUpdateClient;
import com.talritec.share.ShareCore;
import com.talritec.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Main extends PluginBase {
  /**
   * Set only in initApp, so it stays null when the permission check fails; the anonymous listeners
   * and dialogs below reach the host through it.
   */
  private static Main instance = null;
  
  /**
   * True for 3 seconds after the first exit prompt; exitResetTask clears it.
   */
  private boolean exitPending = false;
 
  /**
   * Registered in syncOrDownloadConfig before the sync or download starts.
   */
  private NetConfig.DownloadConfigListener configListener = new NetConfig.DownloadConfigListener() {
    @Override
    public void onDownloadConfigComplete() {
      // Unregisters itself so the update check and expiry popup run once per registration.
      NetConfig.setDownloadConfigListener(null);

      if(NetConfig.netConfigInfo.appUpdateUrl != null && NetConfig.netConfigInfo.appUpdateVersion != null) {
        AppUpdateClient appUpdateClient = new AppUpdateClient(getContext());
        appUpdateClient.queryUpdate(NetConfig.netConfigInfo.appUpdateType, NetConfig.netConfigInfo.appUpdateUrl, 
            NetConfig.netConfigInfo.appUpdateMsg, NetConfig.netConfigInfo.appUpdateVersion);
      }

      if(NetConfig.loginInfo.loginOk) {
        // 离到期日小于14天时弹窗
        long left = (NetConfig.loginInfo.expiresDate - (System.currentTimeMillis() / 1000)) / 60 / 60 / 24;
        if(left < 14) {
          AlertPage alertPage = new AlertPage(Main.this.getContext());
          // Only a positive day count gets the "expires in N days" text; 0 or less falls to the
          // else branch, where code 1013 chooses the "already expired" wording.
          if(left > 0) {
            alertPage.setText("", "账号将于" + left + "天后到期");
            alertPage.setNegativeButton("下次提醒", new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Main.getInstance().closePopupPage((IPage) v);
              }
            });
          }
          else {
            if(NetConfig.loginInfo.code == 1013) {
              alertPage.setText("", "账号已到期，请续费");
            }
            else {
              alertPage.setText("", "账号即将到期，请续费");
            }
            alertPage.setNegativeButton("继续使用", new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Main.getInstance().closePopupPage((IPage) v);
              }
            });
          }
          // Both cases offer renewal, which closes the dialog and opens the renewal URL in a
          // browser.
          alertPage.setPositiveButton("立即续费", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Main.getInstance().closePopupPage((IPage) v);
              Main.getInstance().renewal();
            }
          });

          Main.getInstance().popupPage(alertPage);
        }
      }
    }
  };
  
  public Main(Context context) {
    super(context);
    
    // 未开启存储权限时提示并退出
    boolean granted = PermissionsHelper.checkPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    // Without storage permission initApp never runs, so instance stays null and the activity
    // finishes after 3000 ms.
    if (!granted) {
      Toast.makeText(getContext(), "未开启应用所需权限，请先开启权限后重试", Toast.LENGTH_LONG).show();
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          ((Activity)getContext()).finish();
        }
      }, 3000);
    } 
    else {
      initApp(context);
    }
  }
  
  private void initApp(Context context) {
    instance = this;
    
    Activity activity = (Activity)context;
    // Sets the hardware acceleration flag through reflection; any failure is swallowed and startup
    // continues without it.
    try {
      // 设置硬件加速
      Field fieldHardwareAccelerated = WindowManager.LayoutParams.class.getField("FLAG_HARDWARE_ACCELERATED");
      if(fieldHardwareAccelerated != null) {
        int FLAG_HARDWARE_ACCELERATED = fieldHardwareAccelerated.getInt(null);
        Method method = Window.class.getMethod("setFlags", int.class, int.class);
        if(method != null) {
          method.invoke(activity.getWindow(), FLAG_HARDWARE_ACCELERATED, FLAG_HARDWARE_ACCELERATED);
        }
      }
    }
    catch(Exception e) {}
    
    Utils.init(activity);
    
    // 初始化图片缓存路径
    DnFile.setDefaultCachePath(Utils.getSdcardPath() + "/DesktopNotes/appdata/images");
    // 500 MB, i.e. 524,288,000 bytes.
    DnFile.setDefaultCacheSize(500 * 1024 * 1024);
    
    Evernote.getInstance().initialize(context);
    
    // A failed config read is only printed; startup continues with whatever Configure already
    // holds.
    try {
      Configure.readConfig(getContext());
    } catch(Exception e) {
      e.printStackTrace();
    }
    
    MTAStat.initStat(context);
    
    try {
      Sync.readSyncInfo();
    } catch(Exception e) {
      e.printStackTrace();
    }
    
    // Notes are loaded before handleIntent, because the intent may create a note or look up a
    // widget's note.
    NotesManager.read();

    handleIntent(activity.getIntent());

    // Runs before the notes page opens; the network work happens asynchronously.
    syncOrDownloadConfig();

    openNotesPage();
  }
  
  private void handleIntent(Intent intent) {
    if(intent != null) {
      String action = intent.getAction();
      // Text shared into the app becomes a new note; a share with no text extra is ignored.
      if(action != null && action.equals(Intent.ACTION_SEND)) {
        // 分享到app的文本新建为便签
        String content = intent.getStringExtra(Intent.EXTRA_TEXT);
        if(content != null) {
          NotesManager.newNote(null, content);
          Event.sendEvent(EventId.NEWNOTE);
        }
      }
      else if("com.talritec.desktopnotes.WIDGET_CHANGE_NOTE".equals(action)) {
        // A missing "wid" extra yields -1.
        selectWidgetNote(intent.getIntExtra("wid", -1));
      }
      else if("com.talritec.desktopnotes.WIDGET_EDITCONTENT".equals(action)) {
        // 编辑桌面小部件显示的便签，结束后刷新小部件；还未绑定便签时先选择便签
        final int wid = intent.getIntExtra("wid", -1);
        AppSettings.prepareWidgetData(getContext());
        // If the widget has no bound note or the note was deleted, getNote returns null and the
        // user picks a note instead.
        NotesLocalInfo note = NotesManager.getNote(AppSettings.getWidgetNoteId(wid));
        if(note != null) {
          editNote(note, new NotesEditPage.OnEditListener() {
            @Override
            public void onEditFinish(NotesLocalInfo notes) {
              NotesWidget.updateWidget(getContext(), wid);
            }
          });
        }
        else {
          selectWidgetNote(wid);
        }
      }
    }
  }

  // 为桌面小部件选择要显示的便签
  private void selectWidgetNote(final int wid) {
    final NotesSelPage page = new NotesSelPage(getContext());
    page.setOnNoteSelectedListener(new NotesSelPage.NoteSelectListener() {
      @Override
      public void onNoteSelected(long noteId) {
        // Widget data is prepared before binding, then saved and the widget redrawn so the choice
        // persists.
        AppSettings.prepareWidgetData(getContext());
        AppSettings.bindWidgetNote(wid, noteId);
        AppSettings.saveSettings(getContext());
        NotesWidget.updateWidget(getContext(), wid);
      }
      @Override
      public void onCancel() {
        closePopupPage(page);
      }
    });
    popupPage(page, true);
  }
  
  private void syncOrDownloadConfig() {
    // 已登录则同步便签，未登录则直接下载配置
    NetConfig.setDownloadConfigListener(configListener);
    // When logged in, Sync.sync(true) runs; otherwise the config is downloaded on a new thread to
    // keep network work off the UI thread.
    if(Configure.isLogin()) {
      Sync.sync(true);
    }
    else {
      new Thread(new Runnable() {
        @Override
        public void run() {
          NetConfig.downloadConfig();
        }
      }).start();
    }
  }

  public static Main getInstance() {
    return instance;
  }
  
  @Override
  protected IPage createPage(int pageId) {
    return PageLoader.loadPage(pageId, getContext());
  }
  
  @Override
  protected IPage openPage(int pageId, Object[] args) {
    return setActivePage(pageId, args);
  }
  
  @Override
  public Object callMethod(String method, Object... args) {
    return Utils.callMethod(this, method, args);
  }
  
  /**
   * The first call shows a toast and arms exitPending for 3 seconds; a second call within that
   * window exits.
   */
  public void confirmExit() {
    if(!exitPending) {
      Toast.makeText(getContext(), "再按一次返回键将退出应用", Toast.LENGTH_SHORT).show();
      exitPending = true;
      new Handler().postDelayed(exitResetTask, 3000);
    }
    else {
      exit();
    }
  }

  /**
   * 删除便签
   * @param noteId
   * @param callback
   */
  public void deleteNotes(final long noteId, final Runnable callback) {
    final AlertPage alertPage = new AlertPage(getContext());
    alertPage.setText("确定要删除此条便签吗？", "");
    alertPage.setPositiveButton("删除", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        NotesManager.delNote(noteId);
        // The note is deleted locally and a delete is queued for the next sync; the callback runs
        // after the dialog closes.
        Sync.addSync(noteId, Sync.SyncInfo.SYNC_DELETE);
        getInstance().closePopupPage(alertPage);
        if(callback != null) {
          callback.run();
        }
      }
    });
    alertPage.setNegativeButton("取消", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getInstance().closePopupPage(alertPage);
      }
    });
    getInstance().popupPage(alertPage, false);
  }

  public void editNote(NotesLocalInfo record, NotesEditPage.OnEditListener onEditListener) {
    // A fresh editor page is loaded each time and configured through callMethod by method name.
    IPage notesEditPage = PageLoader.loadPage(PageLoader.PAGE_EDITOR, getContext());
    notesEditPage.callMethod("setNotes", record);
    notesEditPage.callMethod("setEditMode", true);
    notesEditPage.callMethod("setOnEditListener", onEditListener);
    getInstance().popupPage(notesEditPage, true);
  }
  
  public void exit() {
    Configure.saveConfig(getContext());
    ((Activity) getContext()).finish();
  }
  
  public void logout() {
    // An empty token marks the user logged out; it is saved at once so a restart keeps that state.
    Configure.setLoginToken("");
    Configure.saveConfig(getContext());
    Event.sendEvent(EventId.LOGOUT);
    closeAllPopupPage();
    
    // Resets the bottom bar and active page to the notes list after popups are closed.
    BottomNavigationBar.switchTo(BottomNavigationBar.NOTES);
    openNotesPage();
  }
  
  @Override
  public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
    // 印象笔记授权成功后再跳转到迁移页
    if(requestCode == EvernoteSession.REQUEST_CODE_LOGIN) {
        if(resultCode == Activity.RESULT_OK) {
        openEvernoteImportPage();
        } 
        else {
        Toast.makeText(getContext(), "印象笔记授权失败", Toast.LENGTH_SHORT).show();
        }
    }
    return super.onActivityResult_2(requestCode, resultCode, data);
  }
  
  @Override
  public boolean onBack() {
    // An open popup always takes the back press first.
    if(topPopupPage != null) {
      popPopupPage();
    }
    else if(activePage != null ? !activePage.onBack() : true) {
      int pageId = getCurrentPage();
      // On the notes and PC notes pages back goes straight to exit confirmation instead of
      // goBack.
      if(pageId != PageLoader.PAGE_NOTES && pageId != PageLoader.PAGE_PCNOTES) {
        if(!goBack()) {
          confirmExit();
        }
      }
      else {
        confirmExit();
      }
    }
    // Always reports the back press as consumed, so the activity never handles it itself.
    return true;
  }
  
  @Override
  public void onClose() {
    super.onClose();

    // Kills the process after the superclass cleanup so no static state survives into the next
    // launch.
    android.os.Process.killProcess(android.os.Process.myPid());
  }
  
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    
    handleIntent(intent);
    
    // Lets the share module handle Sina callback data arriving in the new intent.
    ShareCore.getInstance(getContext()).sinaResponseHandle(intent);
  }
  
  @Override
  public void onRelease() {
  }
  
  public void openEvernoteImportPage() {
    // Import is capped so the total stays at MAX_NOTES (200); with 150 notes the import page gets
    // a max of 50.
    int freeCount = Constant.MAX_NOTES - NotesManager.getCount();
    // Zero or negative free space shows a centred toast instead of the import page.
    if(freeCount > 0) {
      IPage evernoteImportPage = PageLoader.loadPage(PageLoader.PAGE_IMPORTEVERNOTE, getContext());
      evernoteImportPage.callMethod("setMax", freeCount);
      popupPage(evernoteImportPage);
    }
    else {
      Toast toast = Toast.makeText(getContext(), "便签总数不可超过200条，请先删除部分便签后重试", Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
    }
  }
 
  public void openLoginPage() {
    IPage loginPage = PageLoader.loadPage(PageLoader.PAGE_LOGIN, getContext());
    loginPage.callMethod("setOnLoginListener", new OnLoginListener() {
      @Override
      public void onCancel() {
      }
      @Override
      public void onLogin() {
        // Closing all popups also removes the login page itself before the login event is
        // broadcast.
        Main.getInstance().closeAllPopupPage();
        Event.sendEvent(EventId.LOGIN);
      }
    });
    getInstance().popupPage(loginPage, true);
  }

  public void openNotesPage() {
    setActivePage(PageLoader.PAGE_NOTES, null);
  }

  public void openPCNotesPage() {
    setActivePage(PageLoader.PAGE_PCNOTES, null);
  }
  
  public void openUrl(String url) {
      Uri uri = Uri.parse(url);
      if(uri.getScheme() == null) {
        uri = Uri.parse("http://" + url);
      }
      Intent intent = new  Intent( Intent.ACTION_VIEW , uri);
      try {
        getContext().startActivity(intent);
      } catch (Exception e) {
      }
  }
  
  public void register() {
    openUrl(Constant.URL_REGISTER);
  }
  
  public void renewal() {
    openUrl(Constant.URL_RENEWAL);
  }

  /**
   * Posted by confirmExit; it re-arms the two-press exit after the 3-second window.
   */
  private Runnable exitResetTask = new Runnable() {
      @Override
      public void run() {
          exitPending = false;
      }
  };
}
