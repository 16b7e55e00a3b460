/*
 * Builds the main notes screen: a sliding-menu host whose content area holds a title bar (group
 * selector plus menu, refresh and add buttons), a rounded search field, the note list, and sync
 * status widgets. Notes for currentGroup come from NotesManager into allItems, and the search text
 * narrows them into filteredItems, which NotesAdapter renders through recycled NoteItemView rows.
 * Sync results and app events (login, logout, note and group changes) trigger reloads, relabels
 * and button visibility changes. initViews registers the Sync and Event listeners, and onClose
 * removes them. Row taps and long-press menus open the editor or change a note's visibility, group
 * or existence, and each change then queues a sync.
 */
package com.talritec.desktopnotes;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talritec.ctrls.AlertDialog;
import com.talritec.ctrls.ChoicePage;
import com.talritec.ctrls.ImageButton;
import com.talritec.ctrls.InputPage;
import com.talritec.ctrls.StatusBar;
import com.talritec.ctrls.StatusTips;
import com.talritec.framework.BasePage;
import com.talritec.framework.IPage;
import com.talritec.framework.module.PageLoader;
import com.talritec.netapi.NetErrorCode;
import com.talritec.netapi.NetResultInfo;
import com.talritec.utils.HtmlParser;
import com.talritec.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class NotesPage extends BasePage
{
	/**
	 * All three constructors call the matching superclass constructor and then build the same view
	 * tree through initViews. Java runs the field initializers (clickListener, searchWatcher,
	 * syncListener, allItems and the rest) after super() returns and before initViews, so those
	 * fields are already non-null when initViews uses them.
	 */
	public NotesPage(Context context)
	{
		super(context);
		initViews(context);
	}
	
	public NotesPage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}
	
	public NotesPage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	/**
	 * The arrow hints that tapping the title switches groups, so it shows only with two or more
	 * groups. A null list, or a list with zero or one group, hides it.
	 */
	private void updateArrowVisibility()
	{
		ArrayList<String> groups = NotesManager.getGroups();
		if(groups != null && groups.size() > 1)
		{
		    arrowIcon.setVisibility(View.VISIBLE);
		}
		else
		{
		    arrowIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Order matters here: titleBar, bottomBar and searchBar receive generated ids before later
	 * views use those ids in BELOW and ABOVE rules. The initial group is chosen and the listeners
	 * are registered only after every view they touch exists.
	 */
	private void initViews(Context context)
	{
		this.setBackgroundResource(R.drawable.framework_menu_bg);
		
		RelativeLayout.LayoutParams layoutParams;
		
		// Sliding menu
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The sliding menu fills the whole page, and contentLayout becomes its content. Every
		// other view below is added to contentLayout, not to the page itself.
		slidingMenu = new AppSlidingMenu(context);
		addView(slidingMenu, layoutParams);
		
		contentLayout = new RelativeLayout(context);
		slidingMenu.setContent(contentLayout);
		contentLayout.setBackgroundColor(0xFFF0F0F0);
		
		// Title bar
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel(90));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleBar = new RelativeLayout(context);
		// The id lets searchBar and statusBar be placed BELOW the title bar.
		titleBar.setId(Utils.generateViewId());
		titleBar.setBackgroundColor(0xFFFFD05E);
		contentLayout.addView(titleBar, layoutParams);
		
		// Bottom bar
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel(100));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomBar = new BottomNavigationBar(context);
		// The id lets notesList and the divider be placed ABOVE the bottom bar.
		bottomBar.setId(Utils.generateViewId());
		contentLayout.addView(bottomBar, layoutParams);
		

		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The selector is centered in the title bar and shares the page clickListener, where a tap
		// opens the group chooser.
		groupSelector = new LinearLayout(context);
		titleBar.addView(groupSelector, layoutParams);
		groupSelector.setOnClickListener(clickListener);
		

		LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		groupLabel = new TextView(context);
		groupLabel.setSingleLine();
		groupLabel.setTextColor(0xFF000000);
		groupLabel.setTextSize(16);
		groupLabel.setText("我的便签");
		groupLabel.setGravity(Gravity.CENTER);
		groupSelector.addView(groupLabel, labelLayoutParams);
		
		LinearLayout.LayoutParams arrowLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		arrowLayoutParams.gravity= Gravity.CENTER_VERTICAL;
		arrowLayoutParams.leftMargin = Utils.getRealPixel2(5);
		arrowLayoutParams.topMargin = Utils.getRealPixel2(3);
		arrowIcon = new ImageView(context);
		arrowIcon.setImageResource(R.drawable.framework_drop_arrow);
		groupSelector.addView(arrowIcon, arrowLayoutParams);
		// The arrow starts hidden. updateArrowVisibility at the end of initViews, and again on
		// NEWGROUP and DELGROUP, sets its real state.
		arrowIcon.setVisibility(View.GONE);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		layoutParams.rightMargin = Utils.getRealPixel2(20);
		addButton = new ImageButton(context);
		titleBar.addView(addButton, layoutParams);
		addButton.setButtonImage(R.drawable.framework_add_btn_normal, R.drawable.framework_add_btn_press);
		addButton.setOnClickListener(clickListener);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		// Both buttons are right-aligned, and the 120 margin versus the add button's 20 places
		// refresh to the left of add.
		layoutParams.rightMargin = Utils.getRealPixel2(120);
		refreshButton = new ImageButton(context);
		titleBar.addView(refreshButton, layoutParams);
		refreshButton.setButtonImage(R.drawable.framework_refresh_btn_normal, R.drawable.framework_refresh_btn_press);
		refreshButton.setOnClickListener(clickListener);
		// Sync can be triggered by hand only when logged in. The LOGIN and LOGOUT events later
		// show or hide this button.
		if(!Configure.isLogin())
		{
		    refreshButton.setVisibility(View.GONE);
		}
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);	
		layoutParams.leftMargin = Utils.getRealPixel2(20);
		menuButton = new ImageButton(context);
		titleBar.addView(menuButton, layoutParams);
		menuButton.setButtonImage(R.drawable.framework_menubtn_normal, R.drawable.framework_menubtn_press);
		menuButton.setOnClickListener(clickListener);
		
		titleBar.setFocusableInTouchMode(true);
		// Giving the title bar focus means the page opens with focus on it instead of on the
		// search EditText.
		titleBar.requestFocus();

		// Search bar
		layoutParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(600), Utils.getRealPixel2(46));
		layoutParams.topMargin = Utils.getRealPixel2(20);
		layoutParams.addRule(RelativeLayout.BELOW, titleBar.getId());
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		searchBar = new RelativeLayout(context);
		contentLayout.addView(searchBar, layoutParams);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(0xFFFFFFFF);
		// A corner radius equal to the bar's 46 height gives the bar fully rounded ends.
		drawable.setCornerRadius(Utils.getRealPixel2(46));
		drawable.setStroke(1, 0xFFDDDDDD);
		searchBar.setBackground(drawable);
		searchBar.setOnClickListener(clickListener);
		searchBar.setId(Utils.generateViewId());
		
		RelativeLayout.LayoutParams searchInputLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		searchInputLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		searchInput = new EditText(context);
		searchInput.setHint("请输入搜索关键字");
		searchInput.setHintTextColor(0xFFCCCCCC);
		searchInput.setTextColor(0xFF000000);
		searchInput.setSingleLine();
		// This only sets the keyboard's action key. Filtering happens live in searchWatcher on
		// every text change.
		searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchInput.setPadding(Utils.getRealPixel2(10), 0, Utils.getRealPixel2(14), 0);
		searchInput.setGravity(Gravity.CENTER_VERTICAL);
		searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
		searchInput.setBackground(null);
		searchInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.framework_searchbar_icon, 0, 0, 0);
		searchBar.addView(searchInput, searchInputLayoutParams);
		searchInput.setOnClickListener(clickListener);
		searchInput.addTextChangedListener(searchWatcher);
		
		RelativeLayout.LayoutParams clearLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		clearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		clearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		clearButton = new ImageButton(context);
		clearButton.setPadding(Utils.getRealPixel2(15), Utils.getRealPixel2(5), Utils.getRealPixel2(10), Utils.getRealPixel2(5));
		clearButton.setButtonImage(R.drawable.framework_searchbar_clear_normal, R.drawable.framework_searchbar_clear_press);
		searchBar.addView(clearButton, clearLayoutParams);
		clearButton.setOnClickListener(clickListener);
		// The clear button stays hidden until searchWatcher sees non-empty text.
		clearButton.setVisibility(View.GONE);
		
		// List view
		adapter = new NotesAdapter();
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.BELOW, searchBar.getId());
		// The list stretches between the search bar and the bottom bar, with a 1-pixel divider
		// drawn just above the bottom bar.
		layoutParams.addRule(RelativeLayout.ABOVE, bottomBar.getId());
		layoutParams.topMargin = Utils.getRealPixel2(20);
		notesList = new ListView(context);
		contentLayout.addView(notesList, layoutParams);
		notesList.setAdapter(adapter);
		notesList.setFadingEdgeLength(0);
		
		notesList.setDividerHeight(0);
		notesList.setCacheColorHint(0);
		
		notesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				
			}
		});
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		layoutParams.addRule(RelativeLayout.ABOVE, bottomBar.getId());
		
		View divider = new View(context);
		divider.setBackgroundColor(0xFFDDDDDD);
		contentLayout.addView(divider, layoutParams);
		
		// Status bar
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel(80));
		layoutParams.addRule(RelativeLayout.BELOW, titleBar.getId());
		// The negative top margin tucks the status bar 5 real pixels up under the title bar's
		// bottom edge.
		layoutParams.topMargin = -Utils.getRealPixel(5);
		statusBar = new StatusBar(context);
		contentLayout.addView(statusBar, layoutParams);
		// Hidden until a sync starts. onSyncStart shows it, and a successful result hides it
		// again.
		statusBar.setVisibility(View.GONE);
		statusBar.setOnRetryListener(new StatusBar.OnRetryListener()
		{
			@Override
			public void onRetry()
			{
				Sync.sync(true);
			}
		});

		// Tips
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusTips = new StatusTips(context);
		contentLayout.addView(statusTips, layoutParams);
		statusTips.setVisibility(View.GONE);
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener()
		{
			@Override
			public void onVisibleChanged(boolean visible)
			{
				// The tips and the list are never shown together: tips appearing hides the list,
				// and tips hiding brings it back.
				notesList.setVisibility(visible ? View.GONE : View.VISIBLE);
			}
		});
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener()
		{
			@Override
			public void onRetry()
			{
				Sync.sync(true);
			}
		});
	
		// Restores the group chosen last time. A missing value falls back to the string "all", the
		// same value the group chooser saves for the all-notes entry.
		currentGroup = Configure.getConfigInfo().strDefaultGroup;
		if(currentGroup == null)
		{
			currentGroup = "all";
		}
		
		ArrayList<NotesLocalInfo> notes = NotesManager.getNotes(currentGroup);
		// An empty or null result switches to null, which the label and the chooser present as the
		// all-notes view.
		if(notes == null || notes.size() == 0)
			currentGroup = null;

		
		updateArrowVisibility();
		updateGroupLabel();
		loadNotes(currentGroup);
		// The sync listener is registered before Sync.sync(false) so this page can receive the
		// start and result callbacks of that first sync.
		Sync.addSyncListener(syncListener);
		Sync.sync(false);
		
		Event.addListener(eventListener);
	}
	
	private StatusBar statusBar;
	private RelativeLayout titleBar;
	private RelativeLayout contentLayout;
	private ImageButton refreshButton;
	private ImageButton menuButton;
	private ImageButton addButton;
	private ListView notesList;
	private ImageView arrowIcon;
	private LinearLayout groupSelector;
	private TextView groupLabel;
	private BottomNavigationBar bottomBar;
	/**
	 * Every note of the current group, already converted to plain-text previews, in display order.
	 * filterNotes rebuilds filteredItems from this list.
	 */
	private ArrayList<NoteItem> allItems = new ArrayList<NoteItem>();
	/**
	 * null stands for the all-notes view. An empty string is a real group, shown with the
	 * default-group label.
	 */
	private String currentGroup = null;
	
	/**
	 * Reacts to app-wide events. Note additions and deletions reload the list, group changes
	 * refresh the arrow and label, and login state toggles the refresh button and updates the
	 * sliding menu.
	 */
	private Event.OnEventListener eventListener = new Event.OnEventListener()
	{
		@Override
		public void onEvent(EventId eventId, Object[] params)
		{
			if(eventId == EventId.LOGOUT)
			{
				updateGroupLabel();
				slidingMenu.update();
				refreshButton.setVisibility(View.GONE);
			}
			else if(eventId == EventId.DELNOTE)
			{
				loadNotes(currentGroup);
			}
			else if(eventId == EventId.LOGIN)
			{
				updateGroupLabel();
				refreshButton.setVisibility(View.VISIBLE);
			    slidingMenu.update();
			}
			else if(eventId == EventId.NEWGROUP)
			{
				updateArrowVisibility();
			}
			else if(eventId == EventId.NEWNOTE)
			{
				loadNotes(currentGroup);
			}
			else if(eventId == EventId.RENAMEGROUP)
			{
				// params[0] holds the old group name and params[1] the new one. Only the label
				// follows the rename; the list is not reloaded here.
				String oldGroup = (String)params[0];
				String newGroup = (String)params[1];
				
				// Calling equals on oldGroup keeps a null currentGroup (all notes) safe; in that
				// case the label is left as it is.
				if(oldGroup.equals(currentGroup))
				{
					currentGroup = newGroup;
					updateGroupLabel();
				}
			}
			else if(eventId == EventId.DELGROUP)
			{
				// If the viewed group was the one deleted, the page falls back to the all-notes
				// view before relabelling and reloading.
				if(!NotesManager.isGroupExists(currentGroup))
				{
					currentGroup = null;
				}
				updateArrowVisibility();
				updateGroupLabel();
				loadNotes(currentGroup);
			}
		}
	};
	
	// Blocks opening a second editor until this page is started again
	private boolean openingEditor = false;
	
	/**
	 * Maps currentGroup to the title text. For example, null gives the all-notes label, "" gives
	 * the default-group label, and "work" stays "work".
	 */
	private void updateGroupLabel()
	{
		String strGroupLabel;

		strGroupLabel = currentGroup;
		if(currentGroup == null)
			strGroupLabel = "全部便签";
		// The null case must be handled first, because after it strGroupLabel is never null and
		// length() cannot throw.
		if(strGroupLabel.length() == 0)
			strGroupLabel = "默认分组";
		
		groupLabel.setText(strGroupLabel);
	}
	
	private TextWatcher searchWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			String text = s.toString();

			filterNotes(text);
			
			if(text.length() > 0)
			{
				clearButton.setVisibility(View.VISIBLE);
			}
			else
			{
				clearButton.setVisibility(View.GONE);
			}
		}
	};
	
	private Sync.SyncListener syncListener = new Sync.SyncListener()
	{
		@Override
		public void onSyncStart()
		{
			// The status bar becomes visible here with the syncing text and stays until
			// onSyncResult replaces or hides it.
			statusBar.showText("同步中...");
		}
		
		// ERROR_NO is success. Only ERROR_ACCESS, no result and unknown codes offer a retry, 1013
		// offers renewal, and the other known codes only show text. A non-empty server message is also
		// shown as a toast after either outcome.
		@Override
		public void onSyncResult(NetResultInfo result)
		{
			if(result == null || result.code != NetErrorCode.ERROR_NO)
			{
				if(result == null)
				{
					statusBar.showRetry("同步失败，请检查网络后重试");
				}
				else if(result.code == NetErrorCode.ERROR_ACCOUNT)
				{
					statusBar.showText("同步失败，该账号不存在");
				}
				else if(result.code == NetErrorCode.ERROR_PASSWORD)
				{
					statusBar.showText("同步失败，密码错误");
				}
				else if(result.code == NetErrorCode.ERROR_NOACTIVATED)
				{
					statusBar.showText("同步失败，该账号还未激活，请先激活账号");
				}
				else if(result.code == 1013)
				{
					statusBar.showRenewal("同步失败，账号已过期，请先续费");
				}
				else if(result.code == NetErrorCode.ERROR_ACCESS)
				{
					statusBar.showRetry("同步失败，请检查网络后重试");
				}
				else
				{
					statusBar.showRetry("同步失败， 请重试");
				}
			}
			else
			{
				// On success the page reloads from NotesManager so the list reflects what the sync
				// changed.
				statusBar.setVisibility(View.GONE);
				loadNotes(currentGroup);
				if(filteredItems.size() == 0)
				{
					statusTips.showNoContent("未添加便签", "点击右上角按钮添加便签");
				}
			}
			if(result != null && result.msg != null && result.msg.length() > 0)
			{
				Toast.makeText(getContext(), result.msg, Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * Rebuilds filteredItems from allItems, so allItems must already be filled, as loadNotes does
	 * before calling this. Matching is a case-sensitive substring test on the plain-text preview,
	 * and order is kept. For example, with previews "buy milk" and "Milk tea", the filter "milk"
	 * keeps only "buy milk". Items with null text are dropped whenever the filter is non-empty.
	 */
	private void filterNotes(String filterText)
	{
		filteredItems.clear();
		
		
		if(filterText == null || filterText.length() == 0)
		{
			filteredItems.addAll(allItems);
		}
		else
		{
			final int count = allItems.size();
			
			for(int i = 0; i < count; i++)
			{
				NoteItem item = allItems.get(i);
				
				if(item.text != null && item.text.contains(filterText))
				{
					filteredItems.add(item);
				}
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Reads the group's notes and walks them from last to first, so the last note in
	 * NotesManager's list is shown at the top.
	 */
	private void loadNotes(String group)
	{
		filteredItems.clear();
		ArrayList<NotesLocalInfo> notes = NotesManager.getNotes(group);
		if(notes != null)
		{
			for(int i = notes.size() - 1; i >= 0; i--)
			{
				NotesLocalInfo info = notes.get(i);
				
				NoteItem item = new NoteItem();
				item.info = info;
				
				HtmlParser parser = new HtmlParser();
				// HtmlParser reduces the stored markup to plain text for the preview.
				parser.parse(info.text);
				item.text = parser.getText();
				// CRLF is replaced before a lone LF so each Windows line break becomes one space.
				// With the reverse order, "a\r\nb" would become "a\r b".
				item.text = item.text.replace("\r\n", " ");
				item.text = item.text.replace("\n", " ");
				filteredItems.add(item);
			}
		}
		
		allItems.clear();
		// filteredItems was used as the build buffer. Copying it here makes allItems the
		// unfiltered master for later searches.
		allItems.addAll(filteredItems);
		
		// An active search is reapplied, so reloading while a query is typed keeps only matching
		// notes.
		if(searchInput.getText().length() > 0)
		{
			filterNotes(searchInput.getText().toString());
		}
		
		// The count checked is the filtered one, so a search that matches nothing also shows the
		// no-content tip and hides the list.
		if(filteredItems.size() == 0)
		{
			statusTips.showNoContent("未添加便签", "点击右上角按钮添加便签");
		}
		else
		{
			statusTips.hide();
		}
		
		adapter.notifyDataSetChanged();
	}
	
	private ArrayList<NoteItem> filteredItems = new ArrayList<NoteItem>();
	
	/**
	 * Pairs a stored note with its one-line plain-text preview. The preview is what the row shows
	 * and what filterNotes searches.
	 */
	private static class NoteItem
	{
		public NotesLocalInfo info;
		public String text;
	}
	
	/**
	 * One list row: a white card with a preview of at most four lines, the modification time
	 * bottom-left, and a visibility icon bottom-right. The adapter recycles these rows.
	 */
	private class NoteItemView extends RelativeLayout
	{
		public NoteItemView(Context context)
		{
			super(context);
			initViews(context);
		}
		
		public NoteItemView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			initViews(context);
		}
		
		public NoteItemView(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
			initViews(context);
		}
		
		private RelativeLayout container;
		private TextView textView;
		private ImageView visibleIcon;
		private TextView timeView;
		private NoteItem item;
		
		/**
		 * Chooses the time format by comparing the note's time with now in the device's default
		 * time zone. The same day gives "今天 HH:mm", the previous day of the same month gives "昨天
		 * HH:mm", the same year gives month and day, and other years keep the full date with a
		 * 12-hour clock. For example, with today the 15th, a note from the 14th of the same month
		 * shows as 昨天.
		 */
		private void refreshItemView()
		{
			textView.setText(item.text);
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 a hh:mm", Locale.CHINA); 
			Calendar now = Calendar.getInstance();
			Calendar then = Calendar.getInstance();
			// modifyTime is in seconds.
			then.setTimeInMillis(item.info.modifyTime * 1000);
			int today = now.get(Calendar.DAY_OF_MONTH);
			int day = then.get(Calendar.DAY_OF_MONTH);
			if(now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.MONTH) == then.get(Calendar.MONTH)
				&& today == day)
			{
				format = new SimpleDateFormat("今天 HH:mm", Locale.CHINA);
			}
			else if(now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
					&& now.get(Calendar.MONTH) == then.get(Calendar.MONTH)
					&& today - 1 == day)
			{
				format = new SimpleDateFormat("昨天 HH:mm", Locale.CHINA);
			}
			else if(now.get(Calendar.YEAR) == then.get(Calendar.YEAR))
			{
				format = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
			}

			// The icon marks notes whose visible flag is set, the flag that the long-press menu's
			// show-on-desktop option turns on.
			if(item.info.visible)
			{
				visibleIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				visibleIcon.setVisibility(View.GONE);
			}
			
			timeView.setText(format.format(then.getTime()));
		}
		
		/**
		 * The card has a fixed height with 20 margins, and its text is clipped to four lines with
		 * an ellipsis. Click and long-click listeners are attached to the whole row, and both are
		 * NoteItemView fields that are already initialized here.
		 */
		public void initViews(Context context)
		{
			LayoutParams layoutParams;
			
			layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel(150));
			layoutParams.leftMargin = Utils.getRealPixel2(20);
			layoutParams.rightMargin = Utils.getRealPixel2(20);
			layoutParams.topMargin = Utils.getRealPixel2(20);
			container = new RelativeLayout(context);
			addView(container, layoutParams);
			container.setBackgroundColor(0xFFFFFFFF);
			
			layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel(100));
			layoutParams.topMargin = Utils.getRealPixel2(10);
			layoutParams.leftMargin = Utils.getRealPixel2(15);
			layoutParams.rightMargin = Utils.getRealPixel2(15);
			textView = new TextView(context);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			textView.setMaxLines(4);
			textView.setTextColor(0xFF444444);
			textView.setEllipsize(TextUtils.TruncateAt.END);
			container.addView(textView, layoutParams);
			
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.leftMargin = Utils.getRealPixel2(15);
			layoutParams.bottomMargin = Utils.getRealPixel2(5);
			timeView = new TextView(context);
			timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			timeView.setTextColor(0xFFCCCCCC);
			container.addView(timeView, layoutParams);
			
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.rightMargin = Utils.getRealPixel2(19);
			layoutParams.bottomMargin = Utils.getRealPixel2(8);
			visibleIcon = new ImageView(context);
			visibleIcon.setImageResource(R.drawable.notes_visible_icon);
			container.addView(visibleIcon, layoutParams);
			visibleIcon.setVisibility(View.GONE);
			
			setOnClickListener(clickListener);
			setOnLongClickListener(longClickListener);
		}
		
		/**
		 * Skips the redraw only when the same NoteItem object is set again. loadNotes always
		 * creates new NoteItem objects, so a reload redraws every row, while in-place edits call
		 * refreshItemView directly.
		 */
		public void setItem(NoteItem item)
		{
			if(item != this.item)
			{
				this.item = item;
				refreshItemView();
			}
		}
		
		/**
		 * Must run on every bind, because a recycled row may have been first before. The first
		 * card drops its top margin since the list itself already sits 20 below the search bar.
		 */
		public void setFirstItem(boolean first)
		{
			LayoutParams layoutParams = (LayoutParams)container.getLayoutParams();
			
			if(!first)
			{
				layoutParams.topMargin = Utils.getRealPixel2(20);
			}
			else
			{
				layoutParams.topMargin = 0;
			}
			
			container.setLayoutParams(layoutParams);
		}
		
		/**
		 * Options are stored as (id, label) pairs so the tapped index maps to a fixed action even
		 * when some options are left out. For example, for an already visible note with one group,
		 * the options are [0 edit, 3 delete], so which = 1 selects id 3 and deletes.
		 */
		public OnLongClickListener longClickListener = new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				final ChoicePage page = new ChoicePage(getContext());
				final ArrayList<Pair<Integer, String>> options = new ArrayList<Pair<Integer, String>>();
				
				options.add(new Pair<Integer, String>(0, "编辑"));
				if(item.info.visible == false)
					options.add(new Pair<Integer, String>(1, "显示到PC桌面"));
				
				ArrayList<String> groups = NotesManager.getGroups();
				if(groups != null && groups.size() > 1)
					options.add(new Pair<Integer, String>(2, "移动到"));
				options.add(new Pair<Integer, String>(3, "删除便签"));
				
				String[] itemArray = new String[options.size()];
				
				for(int i = 0; i < itemArray.length; i++)
				{
					itemArray[i] = options.get(i).second;
				}
				
				page.setTitle("请选择操作类型");
				page.setSingleChoiceItems(itemArray, -1, new ChoicePage.OnChoiceClickListener()
				{
					@Override
					public void onClick(View view, int which)
					{
						int selectID = options.get(which).first;
						
						if(selectID == 0)
						{
							// Editing from the menu opens the editor in edit mode, whereas a plain
							// row tap opens it without calling setEditMode.
							IPage module = PageLoader.loadPage(PageLoader.PAGE_EDITOR, getContext());
							module.callMethod("setNotes", item.info);
							module.callMethod("setEditMode", true);
							module.callMethod("setOnEditListener", editListener);
							Main.getInstance().popupPage(module, true);
						}
						else if(selectID == 1)
						{
							// This option is offered only while the flag is false, so it only
							// turns visibility on. The note is saved, a modification sync is
							// queued, and the row redraws to show the icon.
							item.info.visible = true;
							NotesManager.update(item.info.id);
							Sync.addSync(item.info.id, Sync.SyncInfo.SYNC_MOD);
							refreshItemView();
						}
						else if(selectID == 2)
						{
							showGroupChooser(item);
						}
						else if(selectID == 3)
						{
							Main.getInstance().deleteNotes(item.info.id, null);
						}
						// The choice page is closed after every choice, including after another
						// page was opened on top of it.
						Main.getInstance().closePopupPage(page);
					}
				});
				Main.getInstance().popupPage(page, false);
				
				return true;
			}
		};
		
		/**
		 * The note's own group is removed from the choices, and a new-group entry is added last.
		 * For example, with groups "", "work" and "home" and a note in "work", the labels are
		 * 默认分组, home and 新建分组, and which = 2 opens the new-group dialog.
		 */
		private void showGroupChooser(final NoteItem item)
		{
			final ChoicePage page = new ChoicePage(getContext());
			
			final ArrayList<String> groups = NotesManager.getGroups();
			if(groups != null && groups.size() > 0)
			{
				groups.remove(item.info.group);
			}
			
			String[] groupArray = new String[groups.size() + 1];
			
			for(int i = 0; i < groups.size(); i++)
			{
				groupArray[i] = groups.get(i);
				if(groupArray[i].length() == 0)
				{
					groupArray[i] = "默认分组";
				}
			}
			groupArray[groupArray.length - 1] = "新建分组";
			
			page.setTitle("请选择分组");
			page.setSingleChoiceItems(groupArray, -1, new ChoicePage.OnChoiceClickListener()
			{
				@Override
				public void onClick(View view, int which)
				{
					// The labels were built from groups in the same order, so any index below
					// groups.size() is an existing group at that position.
					if(which < groups.size())
					{
						String group = groups.get(which);
						item.info.group = group;
						
						NotesManager.update(item.info.id);
						// The list is reloaded because a note moved out of the viewed group must
						// disappear from it.
						loadNotes(currentGroup);
						
						Sync.addSync(item.info.id, Sync.SyncInfo.SYNC_MOD);
					}
					else
					{
						showNewGroupDialog(item);
					}
					
					Main.getInstance().closePopupPage(page);
				}
			});
			Main.getInstance().popupPage(page, false);
		}
		
		/**
		 * Asks for one group name and moves the note into it. The positive listener receives the
		 * InputPage itself as v, which the cast relies on.
		 */
		private void showNewGroupDialog(final NoteItem item)
		{
			final InputPage page = new InputPage(getContext());
			
			page.setTitle("新建分组");
			page.setItems(new String[] { "" }, new String[] {"请输入分组名称"}, new String[] {""});
			page.setPositiveButton("确定", new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					InputPage inputPage = (InputPage) v;
					String group = inputPage.getItemText(0);
					// An empty name only shows a toast. The dialog still closes below, and the
					// note stays where it was.
					if(group != null && group.length() > 0)
					{
						item.info.group = group;
						NotesManager.update(item.info.id);
						loadNotes(currentGroup);
						
						Sync.addSync(item.info.id, Sync.SyncInfo.SYNC_MOD);
					}
					else
					{
						Toast.makeText(getContext(), "请输入分组名", Toast.LENGTH_SHORT).show();
					}
					Main.getInstance().closePopupPage(inputPage);
				}
			});
			page.setNegativeButton("取消", new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Main.getInstance().closePopupPage((IPage) v);
				}
			});
			Main.getInstance().popupPage(page, false);
		}
		
		/**
		 * After editing, the preview is rebuilt from item.info.text, the object handed to the
		 * editor through setNotes, with the same HTML and line-break cleanup as loadNotes. Only
		 * this row is redrawn; the list is not reloaded.
		 */
		private NotesEditPage.OnEditListener editListener = new NotesEditPage.OnEditListener()
		{
			@Override
			public void onEditFinish(NotesLocalInfo info)
			{
				HtmlParser parser = new HtmlParser();
				parser.parse(item.info.text);
				item.text = parser.getText();
				item.text = item.text.replace("\r\n", " ");
				item.text = item.text.replace("\n", " ");
				refreshItemView();
			}
		};
		
		public OnClickListener clickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// openingEditor is set before the editor page is loaded, so further taps are
				// ignored until onStart clears the flag.
				if(openingEditor)
					return;
				openingEditor = true;
				
				IPage module = PageLoader.loadPage(PageLoader.PAGE_EDITOR, getContext());
				module.callMethod("setNotes", item.info);
				module.callMethod("setOnEditListener", editListener);
				Main.getInstance().popupPage(module, true);
			}
		};
	}
	
	/**
	 * Serves filteredItems to the list. getView reuses convertView only when it is a NoteItemView;
	 * otherwise it builds a new row, and then binds the item and the first-row spacing.
	 */
	class NotesAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return filteredItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			NoteItem item = null;
			View returnView = null;
			
			if(convertView != null)
			{
				if(convertView instanceof NoteItemView)
				{
					returnView = convertView;
				}
			}
			
			if(returnView == null)
			{
				NoteItemView itemView = new NoteItemView(getContext());
				returnView = itemView;
			}
			
			NoteItemView view = (NoteItemView)returnView;
			item = filteredItems.get(position);
			view.setItem(item);
			view.setFirstItem(position == 0);
			
			return returnView;
		}
	};
	
	/**
	 * Handles the title-bar buttons, the clear button, the group selector and the add button.
	 * Clicks from the search bar and the search field match no branch and do nothing here.
	 */
	private OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(v == menuButton)
			{
				slidingMenu.toggle();
			}
			else if(v == refreshButton)
			{
				Sync.sync(true);
			}
			else if(v == clearButton)
			{
				// Clearing the text fires searchWatcher, which restores the full list and hides
				// this button.
				searchInput.setText("");
			}
			else if(v == groupSelector)
			{
				final ArrayList<String> groups = NotesManager.getGroups();
				// A null placed at index 0 becomes the all-notes entry, so each index of
				// groupArray matches the same index of groups. For example, groups "" and "work"
				// give 全部便签, 默认分组 and work, and which = 0 sets currentGroup to null.
				groups.add(0, null);
				String[] groupArray = groups.toArray(new String[groups.size()]);
				
				for(int i = 0; i < groupArray.length; i++)
				{
					if(groupArray[i] == null)
					{
						groupArray[i] = "全部便签";
					}
					else if(groupArray[i].length() == 0)
					{
						groupArray[i] = "默认分组";
					}
				}
				
				final ChoicePage page = new ChoicePage(getContext());
				
				page.setTitle("请选择便签分组");
				page.setItems(groupArray, new ChoicePage.OnChoiceClickListener()
				{
					@Override
					public void onClick(View view, int which)
					{
						currentGroup = groups.get(which);
						loadNotes(currentGroup);
						updateGroupLabel();
						
						if(currentGroup == null)
						{
							// The choice is saved so initViews restores it on the next launch. The
							// all-notes view is stored as "all", not as null.
							Configure.getConfigInfo(false).strDefaultGroup = "all";
						}
						else
						{
							Configure.getConfigInfo(false).strDefaultGroup = currentGroup;
						}
						Configure.saveConfig(getContext());
						
						Main.getInstance().closePopupPage((IPage)view);
					}
				});
				
				Main.getInstance().popupPage(page);
			}
			else if(v == addButton)
			{
				// The total note count is capped at MAX_NOTES (200). The help flag is cleared
				// before the dialog shows, so the tip appears only the first time.
				if(NotesManager.getCount() < Constant.MAX_NOTES)
				{
					if(Configure.queryHelpFlag("notes_addnote_helptips"))
					{
						Configure.clearHelpFlag("notes_addnote_helptips");
						AlertDialog dlg = new AlertDialog(NotesPage.this.getContext());
						dlg.setText("", "新建的便签默认为隐藏状态，如需显示在PC桌面，请长按便签，弹出菜单后选择“显示到PC桌面”");
						dlg.setPositiveButton("OK，已了解", null);
						dlg.show();
					}
					
	        		// A new note for the current group is created first and opened in edit mode.
	        		// When editing finishes, the list reloads so the note appears.
	        		IPage page = PageLoader.loadPage(PageLoader.PAGE_EDITOR, NotesPage.this.getContext());
	        		page.callMethod("setNotes", NotesManager.newNote(currentGroup));
	        		page.callMethod("setEditMode", true);
	        		page.callMethod("setOnEditListener", new NotesEditPage.OnEditListener()
	        		{
						@Override
						public void onEditFinish(NotesLocalInfo info)
						{
							loadNotes(currentGroup);
						}
	        		});
	        		Main.getInstance().popupPage(page, true);
				}
				else
				{
					Toast toast = Toast.makeText(getContext(), "便签总数不可超过200条", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		}
	};
	
	private AppSlidingMenu slidingMenu;
	private EditText searchInput;
	private RelativeLayout searchBar;
	private ImageButton clearButton;
	private StatusTips statusTips;
	private NotesAdapter adapter;
	
	@Override
	public void onClose()
	{
		super.onClose();
		// These listeners were registered in initViews. Removing them stops Sync and Event from
		// calling back into a closed page.
		Event.removeListener(eventListener);
		Sync.removeSyncListener(syncListener);
	}

	@Override
	public void onStart()
	{
		// Clearing the flag here allows the next row tap to open the editor again after returning
		// to this page.
		openingEditor = false;
		super.onStart();
	}

	@Override
	public void onStop()
	{
		// Hides the soft keyboard on leaving so it does not stay over the next page. Main's
		// context must be an Activity for this cast.
		Utils.hideInput((Activity) Main.getInstance().getContext());
		super.onStop();
	}
}
