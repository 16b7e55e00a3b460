package com.talritec.desktopnotes;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talritec.login.LoginPage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import memoserver.MemoServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user does: storage granted in the system settings, then the launcher. */
public class App {
	public static final String USER = "kim@mail.example", PASSWORD = "secret1";

	/** The replacement server on this machine, with USER's account created and paid for 100 days by the test. */
	public static MemoServer serverWithAccount() throws Exception {
		MemoServer server = new MemoServer(80);
		server.start();
		server.createAccount(USER, PASSWORD, true);
		server.setExpiry(USER, System.currentTimeMillis() / 1000 + 100 * 86400);
		return server;
	}

	/** Fills the login page, opened from the side menu's account entry unless it shows, and submits it. */
	public static void logIn(String name, String password) {
		if (!(top() instanceof LoginPage)) {
			main().openLoginPage();
		}
		List<EditText> fields = find(top(), EditText.class);
		fields.get(0).setText(name);
		fields.get(1).setText(password);
		tap(top(), "登录");
		settle(1500);
	}

	public static ActivityController<DesktopNotes> start(Intent intent) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ActivityController<DesktopNotes> controller = intent == null
				? Robolectric.buildActivity(DesktopNotes.class) : Robolectric.buildActivity(DesktopNotes.class, intent);
		return controller.setup();
	}

	/** Lets time pass: worker threads run, and the main looper runs what falls due meanwhile. */
	public static void settle(int millis) {
		for (int waited = 0; waited < millis; waited += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
	}

	/** The shown views of a type under root, in drawing order. */
	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(root, type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	/** The last shown text view under root whose text is exactly text, or null. */
	public static TextView text(View root, String text) {
		TextView match = null;
		for (TextView v : find(root, TextView.class)) {
			if (v.getText().toString().equals(text)) {
				match = v;
			}
		}
		return match;
	}

	/** Taps the shown view with this text, or the row holding it, as a user does. */
	public static void tap(View root, String text) {
		View target = null;
		for (TextView v : find(root, TextView.class)) {
			if (v.getText().toString().equals(text)) {
				for (View c = v; c != null && c != root.getParent(); c = c.getParent() instanceof View ? (View) c.getParent() : null) {
					if (c.hasOnClickListeners()) {
						target = c;
						break;
					}
				}
			}
		}
		if (target == null) {
			throw new AssertionError("nothing to tap shows " + text);
		}
		target.performClick();
	}

	/** A private field of the app's own code, as the screen holds it. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	public static Main main() {
		return Main.getInstance();
	}

	/** The page on top: the newest popup, else the active page. */
	public static View top() {
		return main().getChildAt(main().getChildCount() - 1);
	}

	/** Logged in as USER on an earlier run of the app: what that login stored. */
	public static void loggedInBefore() {
		Configure.setLoginUid(USER);
		Configure.setLoginToken(com.talritec.utils.Utils.md5sum(PASSWORD));
		Configure.saveConfig(RuntimeEnvironment.getApplication());
	}

	public static void touch(View view, int action, int x, int y) {
		long t = android.os.SystemClock.uptimeMillis();
		android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}
}
