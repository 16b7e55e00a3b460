/*
 * Loads module classes by numeric id, from jar files downloaded under the sdcard path or from the
 * app's own class loader, and keeps two record lists: loadedJars, saved to plugins.xml, and
 * availableJars, the latest fetched list minus records already current. init restores the saved
 * list, dropping it when its app version differs, then on a background thread fetches the remote
 * XML list, removes saved records whose id is gone, and downloads each listed record not yet
 * current. getModule builds a fresh instance through the subclass's instantiateModule;
 * loadModuleAsync downloads one record on demand and reports on the main thread.
 */
package com.talritec.framework.module;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.talritec.utils.HttpExecutor;
import com.talritec.utils.Utils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * 这个类负责模块从本地、网络加载
 * 
 */
public abstract class ModuleLoader {

	/**
	 * One module record; the same object can sit in availableJars and, once registered, in
	 * loadedJars, so fields set by a download show in both. isLoading is volatile because waiting
	 * threads poll it while the downloading thread writes it.
	 */
	protected static class JarInfo {
		/** 模块id */
		public int mid;
		/** 模块文件更新时间 */
		public long time;
		/** jar包路径 */
		public String jarPath;
		/** jar包文件网络地址, 下载后可以为空 */
		public String jarUrl;
		/** 模块入口class name */
		public String className;

		/**
		 * 是否强制更新, 模块加载失败时显示可重试的加载页面
		 */
		public boolean canForceUpdate = false;

		/** 是否处于加载状态 */
		public volatile boolean isLoading = false;
	}

	/** 版本_已经加载好的模块存储列表 */
	private ArrayList<JarInfo> loadedJars = new ArrayList<ModuleLoader.JarInfo>();
	/** 最新模块列表, 查询存储在线模块 */
	private ArrayList<JarInfo> availableJars = new ArrayList<ModuleLoader.JarInfo>();
	/** 获取模块列表的地址, 需在子类中处理 */
	private String updateUrl;
	/** 版本号 */
	private String appVersion;

	public ModuleLoader(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	/**
	 * 创建一个子类中定义的 IModule 实例
	 */
	public abstract IModule instantiateModule(Class<?> clazz, Context context)
			throws IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException;

	public interface OnDownloadListener {
		void onFinish(boolean isLoaded);
	}

	/**
	 * Searches only loadedJars and builds a new instance on every call while holding the lock;
	 * null when the id is not loaded, its jar file is gone or instantiation fails.
	 */
	protected IModule getModule(int mid, Context context) {
		synchronized (loadedJars) {
			for (JarInfo jInfo : loadedJars) {
				if (jInfo.mid == mid) {
					return createModule(jInfo, context);
				}
			}
		}

		return null;
	}

	/**
	 * 在下载列表里查找页面信息
	 */
	protected JarInfo findJarInfo(int mid) {
		// Searches only availableJars, so an id whose saved jar already matches the fetched list
		// returns null here.
		synchronized (availableJars) {
			for (JarInfo jarInfo : availableJars) {
				if (jarInfo.mid == mid) {
					return jarInfo;
				}
			}
		}

		return null;
	}

	/*
	 * 创建一个模块而已 从本地或者从在线加载
	 */
	private IModule createModule(JarInfo jInfo, Context context) {
		IModule module = null;

		try {
			Class<?> clazz = null;
			// A non-empty path means a downloaded jar; if that file is missing the result is null,
			// with no fallback to the app's class loader.
			if (jInfo.jarPath != null && jInfo.jarPath.length() > 0) {
				File f = new File(jInfo.jarPath);
				if (!f.exists()) {
					return null;
				}

				File file = context.getDir("jar", 0);
				String dexPath = jInfo.jarPath;
				String dexOutputDir = file.getAbsolutePath();

				// A new loader per call; with this class's loader as parent, shared types such as
				// IModule resolve to the app's copies, so the instance can be cast to them.
				ClassLoader classLoader = new DexClassLoader(dexPath,
						dexOutputDir, null, getClass().getClassLoader());

				clazz = classLoader.loadClass(jInfo.className);
			} else {
				clazz = context.getClassLoader().loadClass(jInfo.className);
			}

			if (clazz != null) {
				module = instantiateModule(clazz, context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return module;
	}

	/**
	 * Acts only on ids present in availableJars; for any other id it returns at once, starting no
	 * thread and never calling the listener.
	 */
	protected void loadModuleAsync(int mid, Context context,
			OnDownloadListener listener) {
		JarInfo tmpInfo = null;
		synchronized (availableJars) {
			for (JarInfo jInfo : availableJars) {
				if (jInfo.mid == mid) {
					tmpInfo = jInfo;
					break;
				}
			}
		}

		if (tmpInfo != null) {
			final JarInfo target = tmpInfo;
			final OnDownloadListener listener2 = listener;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Another thread is already downloading this record, so wait instead of
					// downloading it twice.
					if (target.isLoading) {
						// 等待其他线程加载完成, 最多约60秒
						int waittime = 0;
						// Polls every 10 ms; waittime counts only the sleeps, so it gives up after
						// about 6000 rounds and the listener reports whatever isJarLoaded then
						// sees.
						for (;;) {
							if (!target.isLoading) {
								break;
							}

							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
							}
							waittime += 10;
							if (waittime > 60 * 1000) {
								break;
							}
						}
					} else {
						downloadAndLoadJar(target);
					}

					Handler handle = new Handler(Looper.getMainLooper());
					Runnable r = new Runnable() {
						@Override
						public void run() {
							if (listener2 != null) {
								listener2.onFinish(isJarLoaded(target));
							}
						}
					};
					handle.post(r);
				}
			}).start();
		}
	}

	/**
	 * 初始化 从配置文件中获取页面信息
	 */
	public void init(Context context) {
		// appVersion must be set first because loadConfig compares it and saveConfig writes it;
		// loadConfig finishes before the fetch thread starts, so the fetch sees the saved records.
		appVersion = Utils.getAppVersionNoSuffix(context);
		loadConfig();
		startUpdateCheck();
	}

	/*
	 * 启动目录更新检查
	 */
	private void startUpdateCheck() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchUpdateList();
			}
		}).start();
	}

	/*
	 * 下载文件并加载
	 */
	private void downloadAndLoadJar(JarInfo jInfo) {
		// With no URL nothing is downloaded: the record is registered with its path as it stands,
		// which for fetched records is null, so createModule will use the app's class loader.
		if (jInfo.jarUrl == null || jInfo.jarUrl.length() <= 0) {
			registerJar(jInfo);
			saveConfig();
			return;
		}

		int pos = jInfo.jarUrl.lastIndexOf("/");
		if (pos == -1) {
			return;
		}

		// Set before the slow download so loadModuleAsync callers wait and the fetch loop skips
		// this record.
		jInfo.isLoading = true;

		// The name keeps its leading slash: a URL ending in "/x.jar" gives "/x.jar", appended to
		// the plugin directory; records whose URLs end in the same name share one file.
		String fileName = jInfo.jarUrl.substring(pos);

		String storePath = Utils.getSdcardPath() + "/DesktopNotes/appdata/"
				+ "plugin";
		File sdpath = new File(storePath);
		if (!sdpath.exists()) {
			sdpath.mkdirs();
		}

		storePath += fileName;
		boolean isDownload = downloadFile(jInfo.jarUrl, storePath);
		// Only a successful download records the path and enters the config; on failure the record
		// stays unregistered and a later fetch tries again.
		if (isDownload) {
			jInfo.jarPath = storePath;
			registerJar(jInfo);
			saveConfig();
		}
		
		jInfo.isLoading = false;
	}

	/*
	 * 尝试删除已经过期的模块配置
	 */
	private void removeObsoleteJars(ArrayList<JarInfo> newJars) {
		// Matches by mid only, so an empty list removes every saved record; called only after a
		// successful parse.
		boolean isChanges = false;
		synchronized (loadedJars) {
			for (int i = 0; i < loadedJars.size(); i++) {
				JarInfo jInfo = loadedJars.get(i);
				boolean remain = false;
				for (int j = 0; j < newJars.size(); j++) {
					JarInfo newInfo = newJars.get(j);
					if (newInfo != null && jInfo.mid == newInfo.mid) {
						remain = true;
						break;
					}
				}

				if (!remain) {
					// 如果没有了
					loadedJars.remove(i);
					i -= 1;
					isChanges = true;

					if (jInfo.jarPath != null && jInfo.jarPath.length() > 0) {
						// 如果已经没有配置使用它, 可以把它删除
						boolean noUse = true;
						// The file is deleted only when no remaining record, including ones this
						// loop has not checked yet, points to the same path.
						for (int j = 0; j < loadedJars.size(); j++) {
							JarInfo tmpInfo = loadedJars.get(j);
							if (tmpInfo != null
									&& jInfo.jarPath
											.equals(tmpInfo.jarPath)) {
								noUse = false;
								break;
							}
						}

						if (noUse) {
							File tmp = new File(jInfo.jarPath);
							tmp.delete();
						}
					}
				}
			}
		}

		// 变更就需要保存
		if (isChanges) {
			saveConfig();
		}
	}

	/*
	 * 下载文件到本地路径
	 */
	private boolean downloadFile(String urlstr, String path) {
		// Returns true when path ends up holding a complete copy, including when an existing file
		// already matches.
		if (urlstr == null || path == null) {
			return false;
		}

		File file = new File(path);
		boolean existed = false;
		long filesize = 0;
		if (file.exists()) {
			filesize = file.length();
			existed = true;
		}

		boolean success = false;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlstr);
			System.out.println(urlstr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(20 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setInstanceFollowRedirects(true);
			conn.setDoInput(true);

			// Only status 200 counts; any other code prints the message and fails.
			if (conn.getResponseCode() == 200) {
				// 已经存在的相同文件不必下载
				int contentLength = conn.getContentLength();
				// getContentLength is -1 when the server sends no length, so the skip needs a
				// known length: an existing 4096-byte file with Content-Length 4096 is kept
				// without reading the body.
				if (existed && filesize == contentLength) {
					success = true;
				} else {
					InputStream is = conn.getInputStream();
					byte[] data = new byte[1024 * 2];
					int total = 0;
					int len;

					// The temp name cuts the whole path at its first '.', so "/sd/plugin/x.jar"
					// gives "/sd/plugin/x.tmp"; writing there keeps any older jar at path until
					// the body is complete.
					String tmpName = path.substring(0, path.indexOf('.'))
							+ ".tmp";
					FileOutputStream fs = new FileOutputStream(tmpName);

					while ((len = is.read(data, 0, data.length)) != -1) {
						total += len;
						fs.write(data, 0, len);
					}

					fs.close();

					// The temp file replaces path only when the byte count matches Content-Length
					// or no length was given; a short body leaves the temp file and returns false.
					if (total == contentLength || contentLength <= 0) {
						File newFile = new File(path);
						new File(tmpName).renameTo(newFile);
						System.out.println("ok");
						success = true;
					}

					is.close();
				}
			} else {
				System.out.println(conn.getResponseMessage());
			}

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		// A jar that was there before the download stays when the new one fails.
		File file2 = new File(path);
		if (!success && !existed && file2.exists()) {
			file2.delete();
		}

		if (conn != null) {
			conn.disconnect();
		}

		return success;
	}

	/*
	 * 获取网络列表
	 */
	private void fetchUpdateList() {
		HttpExecutor httpExecutor = new HttpExecutor();
		ArrayList<JarInfo> newList = new ArrayList<ModuleLoader.JarInfo>();

		// 获取更新列表
		String targeturl = updateUrl;
		// A fresh random parameter makes every fetch use a different URL, joined with '&' when the
		// URL already has a query.
		if (updateUrl.contains("?")) {
			targeturl += "&random=" + Math.random();
		} else {
			targeturl += "?random=" + Math.random();
		}

		String response = httpExecutor.openUrl(targeturl, "GET", null, null,
				null);

		boolean isSuccess = true;
		// A null response counts as failure, leaving both lists and all jar files untouched.
		if (response != null) {
			XmlPullParser pullparser = null;
			int eventType = 0;
			try {
				StringReader sr = new StringReader(response);
				pullparser = Xml.newPullParser();
				pullparser.setInput(sr);
				eventType = pullparser.getEventType();
			} catch (Exception e) {
				isSuccess = false;
			}

			if (isSuccess) {
				// 解析中途出错时视为获取失败, 不删除任何已有模块
				try {
					// A field tag before the first jar tag meets a null jInfo and throws, as does
					// a non-numeric pid or time.
					JarInfo jInfo = null;
					String value = null;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						// nextText leaves the parser on the element's own end tag, which next()
						// then passes, so END_TAG here sees the closing jar tag and tags not read
						// by nextText.
						switch (pullparser.getEventType()) {
						case XmlPullParser.START_TAG:
							value = pullparser.getName();
							if (value.equals("jar")) {
								jInfo = new JarInfo();
							} else if (value.equals("pid")) {
								jInfo.mid = Integer.parseInt(pullparser.nextText());
							} else if (value.equals("url")) {
								jInfo.jarUrl = pullparser.nextText();
							} else if (value.equals("time")) {
								jInfo.time = Long.parseLong(pullparser.nextText());
							} else if (value.equals("cname")) {
								jInfo.className = pullparser.nextText();
							} else if (value.equals("can_force_update")) {
								String tmp = pullparser.nextText();
								if (tmp != null) {
									jInfo.canForceUpdate = tmp.equals("1"); // 有2中可能
																			// 得到的
																			// 一个1
																			// 一个0
								}
							}
							break;
						case XmlPullParser.END_TAG:
							value = pullparser.getName();
							if (value.equals("jar") && isJarValid(jInfo)) {
								newList.add(jInfo);
							}
							break;
						}
						eventType = pullparser.next();
					}
				} catch (Exception e) {
					isSuccess = false;
				}
			}
		} else {
			isSuccess = false;
		}

		if (isSuccess) {
			// 尝试删除需要过期的模块
			removeObsoleteJars(newList);

			if (newList.size() > 0) {
				ArrayList<JarInfo> tmpList = new ArrayList<ModuleLoader.JarInfo>();
				for (int i = 0; i < newList.size(); i++) {
					JarInfo newjInfo = newList.get(i);
					// Records whose id and time match a saved jar that still exists are left out,
					// so they are neither downloaded nor found by findJarInfo.
					if (!isJarLoaded(newjInfo)) {
						tmpList.add(newjInfo);
					}
				}

				newList = tmpList;
			}

			synchronized (availableJars) {
				// Replaced wholesale, so ids absent from the latest fetch are no longer found by
				// findJarInfo or loadModuleAsync.
				availableJars.clear();
				availableJars.addAll(newList);
			}

			for (int i = 0; i < newList.size(); i++) {
				JarInfo newjInfo = newList.get(i);
				// Skips records a loadModuleAsync thread is already downloading.
				if (newjInfo.isLoading) {
					continue;
				}
				downloadAndLoadJar(newjInfo);
			}
		}
	}

	/*
	 * 记录已经存在的模块
	 */
	private void registerJar(JarInfo jInfo) {
		synchronized (loadedJars) {
			// Same checks as isJarValid; an invalid record is ignored without error.
			if (jInfo.mid <= 0 || jInfo.className == null
					|| jInfo.className.length() <= 0 || jInfo.time <= 0) {
				return;
			}

			for (int i = 0; i < loadedJars.size(); i++) {
				JarInfo tmpInfo = loadedJars.get(i);
				// Keeps one record per mid: an existing one takes the new time, path and class
				// name but keeps its own URL and canForceUpdate.
				if (tmpInfo != null && tmpInfo.mid == jInfo.mid) {
					tmpInfo.time = jInfo.time;
					tmpInfo.jarPath = jInfo.jarPath;
					tmpInfo.className = jInfo.className;
					return;
				}
			}

			loadedJars.add(jInfo);
		}
	}

	/*
	 * 保存已经加载的模块配置文件
	 */
	private boolean saveConfig() {
		// Builds the XML that loadConfig reads: appver, then per record pid, path (left out when
		// null), cname and time; URL and canForceUpdate are not written.
		StringBuffer sb = new StringBuffer();
		sb.append("<config>");

		// application version, 加载配置时校验
		sb.append("<appver>" + appVersion + "</appver>");

		synchronized (loadedJars) {
			for (int i = 0; i < loadedJars.size(); i++) {
				JarInfo jInfo = loadedJars.get(i);

				if (jInfo == null) {
					continue;
				}

				sb.append("<jar>");

				// id
				sb.append("<pid>" + jInfo.mid + "</pid>");

				// path
				if (jInfo.jarPath != null) {
					sb.append("<path><![CDATA[" + jInfo.jarPath
							+ "]]></path>");
				}

				// cname
				sb.append("<cname><![CDATA[" + jInfo.className + "]]></cname>");

				// time
				sb.append("<time>" + jInfo.time + "</time>");

				sb.append("</jar>");
			}
		}

		sb.append("</config>");

		// 保存
		byte[] buf = sb.toString().getBytes();
		String storePath = Utils.getSdcardPath() + "/DesktopNotes/appdata/"
				+ "plugin";
		File sdpath = new File(storePath);
		if (!sdpath.exists()) {
			sdpath.mkdirs();
		}
		storePath += "/plugins.xml";

		boolean success = false;
		try {
			FileOutputStream configFile = new FileOutputStream(storePath);
			configFile.write(buf);
			configFile.flush();
			configFile.close();
			success = true;
		} catch (Exception e) {
		}

		return success;
	}

	/*
	 * 检测模块jar文件是否存在，是否最近
	 */
	private boolean isJarLoaded(JarInfo jInfo) {
		// A record counts only with equal mid and time, a non-null path and an existing file, so
		// records registered without a jar path are never reported loaded.
		synchronized (loadedJars) {
			for (int i = 0; i < loadedJars.size(); i++) {
				JarInfo tmp = loadedJars.get(i);
				if (tmp != null && jInfo.mid == tmp.mid
						&& jInfo.time == tmp.time && tmp.jarPath != null) {
					File f = new File(tmp.jarPath);
					if (f.exists()) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/*
	 * 加载本地配置文件
	 */
	@SuppressWarnings("resource")
	private void loadConfig() {
		InputStreamReader isr = null;

		String loadpath = Utils.getSdcardPath() + "/DesktopNotes/appdata/" + "plugin";
		File file = new File(loadpath, "plugins.xml");
		String appversion = null;
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				isr = new InputStreamReader(fis);
				XmlPullParser pullparser = Xml.newPullParser();
				pullparser.setInput(isr);
				int eventType = pullparser.getEventType();
				JarInfo jInfo = null;
				String newValue = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (pullparser.getEventType()) {
					case XmlPullParser.START_TAG:
						newValue = pullparser.getName();
						if (newValue.equals("appver")) {
							appversion = pullparser.nextText();
						} else if (newValue.equals("jar")) {
							jInfo = new JarInfo();
						} else if (newValue.equals("pid")) {
							jInfo.mid = Integer.parseInt(pullparser.nextText());
						} else if (newValue.equals("path")) {
							jInfo.jarPath = pullparser.nextText();
						} else if (newValue.equals("time")) {
							jInfo.time = Long.parseLong(pullparser.nextText());
						} else if (newValue.equals("cname")) {
							jInfo.className = pullparser.nextText();
						}
						break;
					case XmlPullParser.END_TAG:
						if (pullparser.getName().equals("jar")
								&& isJarValid(jInfo)) {
							synchronized (loadedJars) {
								loadedJars.add(jInfo);
							}
						}
						break;
					}
					eventType = pullparser.next();
				}
			} catch (Exception e) {
				// Any parse or number error discards every record read so far, not just the broken
				// one.
				synchronized (loadedJars) {
					loadedJars.clear();
				}
			}

			// A missing appver or one unlike the running version clears all records; their jar
			// files stay on disk, and the next saveConfig writes the current version.
			if (appversion == null || !appversion.equals(appVersion)) {
				// 版本不匹配就清除下
				synchronized (loadedJars) {
					loadedJars.clear();
				}
			}

			try {
				if (isr != null) {
					isr.close();
				}

				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/*
	 * 检测jar是否有效
	 */
	private boolean isJarValid(JarInfo jInfo) {
		return jInfo.mid > 0 && jInfo.className != null
				&& jInfo.className.length() > 0 && jInfo.time > 0;
	}
}
