package com.talritec.desktopnotes;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Runs every test in a new sandbox, so each test starts like a new app process, with the app's
 * static state (config, notes, sync queue, login) fresh.
 */
public class AppRunner extends RobolectricTestRunner {
	private static List<AndroidSandbox> retired = new ArrayList<>();

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected AndroidSandbox getSandbox(FrameworkMethod method) {
		try {
			Field managerField = RobolectricTestRunner.class.getDeclaredField("sandboxManager");
			managerField.setAccessible(true);
			Object manager = managerField.get(this);
			Field cacheField = manager.getClass().getDeclaredField("sandboxesByKey");
			cacheField.setAccessible(true);
			Map<?, ?> cache = (Map<?, ?>) cacheField.get(manager);
			synchronized (manager) {
				// The last test's sandbox may still be finishing; the ones before it are done. Only
				// their threads are stopped: closing a sandbox's class loader would also close the
				// jar files that the new sandbox shares with it.
				Field executorField = Sandbox.class.getDeclaredField("executorService");
				executorField.setAccessible(true);
				for (AndroidSandbox old : retired) {
					((ExecutorService) executorField.get(old)).shutdown();
				}
				retired = new ArrayList<>();
				for (Object sandbox : cache.values()) {
					retired.add((AndroidSandbox) sandbox);
				}
				cache.clear();
			}
			Thread.currentThread().setContextClassLoader(AppRunner.class.getClassLoader());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return super.getSandbox(method);
	}
}
