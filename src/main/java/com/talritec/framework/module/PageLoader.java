/*
 * Turns page ids into page views, trying in order a loaded module, a placeholder that downloads a
 * force-updatable module and queues calls until it arrives, and a built-in class from a static id
 * map. One lazily created instance holds the loader state; its first use restores saved modules
 * and starts the update check. Each page gets its id as its view id so getPid can map it back.
 * Page classes must be Views implementing IPage with a public constructor taking a Context.
 */
package com.talritec.framework.module;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.talritec.ctrls.StatusTips;
import com.talritec.desktopnotes.EvernoteImportPage;
import com.talritec.desktopnotes.GroupMgrPage;
import com.talritec.desktopnotes.Main;
import com.talritec.desktopnotes.NotesEditPage;
import com.talritec.desktopnotes.NotesPage;
import com.talritec.desktopnotes.PCNotesPage;
import com.talritec.framework.BasePage;
import com.talritec.framework.IPage;
import com.talritec.login.LoginPage;
import com.talritec.setting.SettingPage;
import com.talritec.share.SharePage;
import com.talritec.utils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class PageLoader extends ModuleLoader {

	// 常量定义
	public final static int PAGE_MAIN = 1;
	public final static int PAGE_PCNOTES = 2;
	public final static int PAGE_NOTES = 3;
	public final static int PAGE_IMPORTEVERNOTE = 4;
	public final static int PAGE_EDITOR = 5;
	public final static int PAGE_SHARE = 6;
	public final static int PAGE_GROUPMGR = 7;
	public final static int PAGE_SETTING = 8;
	public final static int PAGE_LOGIN = 9;

	// 默认 pid 到内置页面类的映射, 在构造时填充
	private static SparseArray<Class<?>> pageClasses = new SparseArray<Class<?>>();

	private static PageLoader instance = null;

	/**
	 * getConstructor throws NoSuchMethodException when no public constructor takes a Context, and
	 * the new object must implement IModule or the cast throws.
	 */
	@Override
	public IModule instantiateModule(Class<?> clazz, Context context)
			throws IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException {
		// 页面的构造函数需要一个Contet参数
		Constructor<?> c = clazz.getConstructor(Context.class);
		if (c != null) {
			return (IModule) c.newInstance(context);
		}
		return null;
	}

	/**
	 * The map is static but filled here, so getPid's class lookup finds nothing until an instance
	 * exists.
	 */
	private PageLoader(String updateUrl) {
		super(updateUrl);
		pageClasses.put(PAGE_MAIN, Main.class);
		pageClasses.put(PAGE_PCNOTES, PCNotesPage.class);
		pageClasses.put(PAGE_NOTES, NotesPage.class);
		pageClasses.put(PAGE_IMPORTEVERNOTE, EvernoteImportPage.class);
		pageClasses.put(PAGE_EDITOR, NotesEditPage.class);
		pageClasses.put(PAGE_SHARE, SharePage.class);
		pageClasses.put(PAGE_GROUPMGR, GroupMgrPage.class);
		pageClasses.put(PAGE_SETTING, SettingPage.class);
		pageClasses.put(PAGE_LOGIN, LoginPage.class);
	}

	/**
	 * 返回一个page Object, 优先从模块加载, 失败时使用内置的页面
	 */
	private IPage createPage(int pageid, Context context) {
		IPage page = (IPage) getModule(pageid, context);

		// 如果jar读取失败（第一次加载失败） 给一个强制更新的页面
		if (page == null) {
			// findJarInfo only sees fetched ids not yet current, so the placeholder appears only
			// for such an id with canForceUpdate set.
			JarInfo tmpInfo = findJarInfo(pageid);
			if (tmpInfo != null && tmpInfo.canForceUpdate) {
				ForceUpdatePage tmpPage = new ForceUpdatePage(context);
				tmpPage.requestPage(pageid);
				page = tmpPage;
			}
		}

		// 如果模块失败 读取内置的页面
		if (page == null) {
			// Ids without a built-in class, outside 1 to 9, end with null.
			Class<?> clazz = pageClasses.get(pageid);
			if (clazz != null) {
				try {
					page = (IPage) instantiateModule(clazz, context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (page != null) {
			((View) page).setId(pageid); // 要保证page的id不为-1, getPid 依赖它
		}

		return page;
	}

	/**
	 * The update URL embeds the app version, so each version reads its own list; the first call
	 * also restores saved modules and starts the background fetch.
	 */
	public static PageLoader getInstance(Context context) {
		if (instance == null) {
			String updateUrl = "http://www.plugin-host.example/xhzmbq/plugins/"
					+ Utils.getAppVersionNoSuffix(context) + "/update.xml";
			instance = new PageLoader(updateUrl);
			instance.init(context);
		}

		return instance;
	}

	/**
	 * 得到一个模块的pid
	 */
	public static int getPid(IPage iPage) {
		if (iPage != null) {
			View page = (View) iPage;

			int mid = page.getId();
			// -1 is View.NO_ID, the value of a view whose id was never set.
			if (mid != -1) {
				return mid;
			}

			Class<?> clazz = page.getClass();

			// indexOfValue compares with ==, so only the exact built-in class matches, not a
			// subclass.
			int pos = pageClasses.indexOfValue(clazz);
			if (pos >= 0) {
				return pageClasses.keyAt(pos);
			}
		}

		return -1;
	}

	/**
	 * 加载一个页面
	 */
	public static IPage loadPage(int pid, Context context) {
		return PageLoader.getInstance(context).createPage(pid, context);
	}

	// 强制刷新的中间页, 加载完成前缓存对页面的调用
	private class ForceUpdatePage extends BasePage {
		private StatusTips statusTips;
		private IPage page;
		/**
		 * Calls arriving before the real page exists are queued with their arguments and replayed
		 * in order by showPage.
		 */
		private ArrayList<Pair<String, Object[]>> pendingCalls = new ArrayList<Pair<String, Object[]>>();
		private int pageId = -1;

		public ForceUpdatePage(Context context) {
			super(context);
			setupViews();
		}

		private void setupViews() {
			RelativeLayout.LayoutParams tmplp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			tmplp.addRule(RelativeLayout.CENTER_IN_PARENT);

			statusTips = new StatusTips(getContext());
			addView(statusTips, tmplp);

			statusTips.showLoading();
			statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {

				@Override
				public void onRetry() {
					reload();
				}
			});
		}

		/**
		 * Runs on the main thread from onFinish; on success the status view is removed and the
		 * page fills this one, otherwise the failure state is shown.
		 */
		private void showPage(IPage page) {
			this.page = page;

			if (this.page != null) {
				removeAllViews();
				RelativeLayout.LayoutParams tmplp = new RelativeLayout.LayoutParams(
						android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
						android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
				addView((View) this.page, tmplp);

				for (int i = 0; i < pendingCalls.size(); i++) {
					Pair<String, Object[]> pair = pendingCalls.get(i);
					this.page.callMethod(pair.first, pair.second);
				}

				pendingCalls.clear();
			} else {
				statusTips.showAccessFail();
			}
		}

		private void reload() {
			statusTips.showLoading();

			if (pageId != -1) {
				// The listener fires only while the id is still in availableJars; if a later fetch
				// dropped it, nothing is reported.
				loadModuleAsync(pageId, getContext(), new OnDownloadListener() {

					@Override
					public void onFinish(boolean isLoaded) {
						if (isLoaded) {
							// getModule builds a fresh instance from the registered jar and may
							// still return null, which shows the failure state.
							showPage((IPage) getModule(pageId, getContext()));
						} else {
							showPage(null);
						}
					}
				});
			}
		}

		public void requestPage(int mid) {
			pageId = mid;
			reload();
		}

		@Override
		public Object callMethod(String name, Object... args) {
			// While queued the caller gets null, not the page's return value.
			if (page != null) {
				return page.callMethod(name, args);
			} else {
				pendingCalls.add(new Pair<String, Object[]>(name, args));
			}

			return null;
		}
	}
}
