/*
 * Keeps one active page at the back of the view hierarchy and popup pages stacked above it. Only
 * the topmost page is started, and each page that gets covered is stopped. A history of page ids
 * lets back return to earlier pages. Back, keys, lifecycle and activity results all go to the
 * topmost page first.
 */
package com.talritec.framework;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The root view of the app: one active page at the bottom, switched by id, and a stack of popup
 * pages above it.
 */
public abstract class PluginBase extends BasePage implements IPlugin {
	protected IPage activePage;
	/**
	 * The last entry of popups, or null when none is open; getTopPage relies on this.
	 */
	protected IPage topPopupPage;

	private int currentPageId = -1;
	/**
	 * Ids of the shown active pages in order; goBack pops from its end.
	 */
	private ArrayList<Integer> history = new ArrayList<Integer>();
	private ArrayList<IPage> popups = new ArrayList<IPage>();

	public PluginBase(Context context) {
		super(context);
	}

	protected abstract IPage createPage(int pageId);

	protected IPage openPage(int pageId, Object[] args) {
		return setActivePage(pageId, args);
	}

	public IPage setActivePage(int pageId, Object[] args) {
		IPage page = showActivePage(pageId);
		if (page != null) {
			history.add(pageId);
		}
		return page;
	}

	private IPage showActivePage(int pageId) {
		IPage page = createPage(pageId);
		if (page == null) {
			return null;
		}
		if (activePage != null) {
			activePage.onStop();
			activePage.onClose();
			removeView((View) activePage);
		}
		// Index 0 places the page beneath every open popup.
		addView((View) page, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		activePage = page;
		currentPageId = pageId;
		// A page under a popup stays stopped until the popups close.
		if (topPopupPage == null) {
			page.onStart();
		}
		return page;
	}

	public int getCurrentPage() {
		// Returns -1 until a page has been shown, and again after onClose.
		return activePage != null ? currentPageId : -1;
	}

	public boolean goBack() {
		// Needs a previous entry: with history [1, 2, 3] the 3 is dropped and page 2 is rebuilt by
		// createPage, without adding to history again.
		if (history.size() < 2) {
			return false;
		}
		history.remove(history.size() - 1);
		return showActivePage(history.get(history.size() - 1)) != null;
	}

	public void popupPage(IPage page) {
		popupPage(page, false);
	}

	public void popupPage(IPage page, boolean fullScreen) {
		IPage covered = getTopPage();
		View view = (View) page;
		// A clickable view consumes touches, so they don't reach the pages below.
		view.setClickable(true);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		popups.add(page);
		topPopupPage = page;
		if (covered != null) {
			covered.onStop();
		}
		page.onStart();
	}

	public void closePopupPage(IPage page) {
		int index = popups.indexOf(page);
		if (index < 0) {
			return;
		}
		// Only the top popup is started; lower ones were stopped when covered, so only closing the
		// top restarts the page now exposed.
		boolean wasTop = index == popups.size() - 1;
		if (wasTop) {
			page.onStop();
		}
		popups.remove(index);
		page.onClose();
		removeView((View) page);
		topPopupPage = popups.isEmpty() ? null : popups.get(popups.size() - 1);
		if (wasTop && getTopPage() != null) {
			getTopPage().onStart();
		}
	}

	public void closeAllPopupPage() {
		while (!popups.isEmpty()) {
			IPage page = popups.remove(popups.size() - 1);
			page.onStop();
			page.onClose();
			removeView((View) page);
		}
		topPopupPage = null;
		if (activePage != null) {
			activePage.onStart();
		}
	}

	public void popPopupPage() {
		IPage page = topPopupPage;
		if (page != null && !page.onBack()) {
			closePopupPage(page);
		}
	}

	private IPage getTopPage() {
		return topPopupPage != null ? topPopupPage : activePage;
	}

	@Override
	public boolean onBack() {
		if (topPopupPage != null) {
			popPopupPage();
			return true;
		}
		if (activePage != null && activePage.onBack()) {
			return true;
		}
		return goBack();
	}

	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		// Tries the topmost popup first, then the active page; the first true ends the search.
		for (int i = popups.size() - 1; i >= 0; i--) {
			if (popups.get(i).onActivityResult_2(requestCode, resultCode, data)) {
				return true;
			}
		}
		return activePage != null && activePage.onActivityResult_2(requestCode, resultCode, data);
	}

	@Override
	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		IPage page = getTopPage();
		return page != null && page.onActivityKeyDown(keyCode, event);
	}

	@Override
	public boolean onActivityKeyUp(int keyCode, KeyEvent event) {
		IPage page = getTopPage();
		return page != null && page.onActivityKeyUp(keyCode, event);
	}

	@Override
	public void onStart() {
		IPage page = getTopPage();
		if (page != null) {
			page.onStart();
		}
	}

	@Override
	public void onStop() {
		IPage page = getTopPage();
		if (page != null) {
			page.onStop();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onClose() {
		// Pages are closed and removed without onStop.
		while (!popups.isEmpty()) {
			IPage page = popups.remove(popups.size() - 1);
			page.onClose();
			removeView((View) page);
		}
		topPopupPage = null;
		if (activePage != null) {
			activePage.onClose();
			removeView((View) activePage);
			activePage = null;
		}
	}

	@Override
	public void onRelease() {
	}
}
