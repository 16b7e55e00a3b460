/*
 * Shows a page for picking one note: a title bar with a group chooser and back button, a search
 * bar, and a list of note cards for the current group. refreshNotes loads the group's notes from
 * NotesManager into allNotes and filteredNotes, filterNotes narrows filteredNotes by the search
 * text, and NotesAdapter draws filteredNotes through NoteItemView cards. Each card builds its
 * plain-text preview on a three-thread executor and posts the result back to the UI thread. Event
 * and Sync listeners registered at the end of init reload or relabel the page, and onClose removes
 * them and stops the executor. Tapping a card reports its note id to the NoteSelectListener and
 * backs out of the activity, while the back button and onBack report a cancel.
 */
package com.talritec.desktopnotes;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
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

import com.talritec.ctrls.ChoicePage;
import com.talritec.ctrls.ImageButton;
import com.talritec.ctrls.StatusBar;
import com.talritec.ctrls.StatusTips;
import com.talritec.framework.BasePage;
import com.talritec.framework.IPage;
import com.talritec.utils.HtmlParser;
import com.talritec.netapi.NetErrorCode;
import com.talritec.netapi.NetResultInfo;
import com.talritec.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NotesSelPage extends BasePage {

	/**
	 * onNoteSelected receives the id of the tapped card's note; onCancel is called from the back
	 * button and from onBack.
	 */
	public interface NoteSelectListener {
		public void onNoteSelected(long note_id);
		public void onCancel();
	}
	
	/**
	 * title records which note text the current preview was built for.
	 */
	private static class NoteItem {
		/**
		 * The note this list entry shows; its text is the preview source and its modifyTime the
		 * card's date.
		 */
		public NotesLocalInfo note;
		/**
		 * Null until fillPreview runs. Written on an executor thread and read on the UI thread,
		 * hence volatile.
		 */
		public volatile CharSequence preview;
		/**
		 * Starts empty, so a new item differs from its note's text on first bind and gets its
		 * preview queued.
		 */
		public String title = "";
	}
	
	/**
	 * Every item of the current group, in display order; filteredNotes holds the subset the list
	 * shows.
	 */
	private ArrayList<NoteItem> allNotes = new ArrayList<NoteItem>();
	private NotesAdapter adapter;
	private RelativeLayout titleBar;
	private ListView listView;
	private LinearLayout groupSelector;
	private TextView groupLabel;
	private ImageView dropArrow;
	private ImageButton backButton;
	private RelativeLayout searchBar;
	private EditText searchInput;
	private ImageButton clearButton;
	private RelativeLayout contentLayout;
	private AppSlidingMenu contentPage;
	/**
	 * Null means all notes. An empty string is the group labelled as the default group.
	 */
	private String currentGroup = null;
	private NoteSelectListener noteSelectListener;
	/**
	 * Set by a card tap and cleared in onStart.
	 */
	private boolean selecting = false;
	private ExecutorService executor = null;
	private StatusBar statusBar;
	private StatusTips statusTips;
	
	/**
	 * Dispatches on the event id. Only RENAMEGROUP reads params: the old name first, then the new
	 * one.
	 */
	private Event.OnEventListener eventListener = new Event.OnEventListener() {
		@Override
		public void onEvent(EventId event, Object[] params) {
			if (event==EventId.LOGOUT) {
				updateGroupLabel();
				// Login and logout also refresh the sliding menu that hosts the content.
				contentPage.update();
			} else if (event==EventId.DELNOTE) {
				refreshNotes(currentGroup);
			} else if (event==EventId.LOGIN) {
				updateGroupLabel();
				contentPage.update();
			} else if (event==EventId.NEWGROUP) {
				updateArrowVisibility();
			} else if (event==EventId.NEWNOTE) {
				refreshNotes(currentGroup);
			} else if (event==EventId.RENAMEGROUP) {
				String oldname = (String)params[0];
				String newname = (String)params[1];
				// When all notes are shown currentGroup is null, equals returns false, and the
				// label stays as it is.
				if (oldname.equals(currentGroup)) {
					currentGroup = newname;
					updateGroupLabel();
				}
			} else if (event==EventId.DELGROUP) {
				// 当前分组已不存在时，切换为全部便签
				if (!NotesManager.isGroupExists(currentGroup)) {
					currentGroup = null;
				}
				updateArrowVisibility();
				updateGroupLabel();
				refreshNotes(currentGroup);
			}
		}
	};
	
	/**
	 * Each text change refilters from allNotes. The clear button appears only while there is text,
	 * and clearing it through that button runs this watcher again and restores the full list.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String text = s.toString();
			
			filterNotes(text);
			if (text.length()>0) {
				clearButton.setVisibility(View.VISIBLE);
			} else {
				clearButton.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	public NotesSelPage(Context context) {
		super(context);
		init(context);
	}
	
	public NotesSelPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public NotesSelPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * The views are built before updateGroupLabel and refreshNotes run, because those methods use
	 * groupLabel, searchInput, statusTips and the adapter. The sync listener is added before
	 * Sync.sync(false) starts, so its callbacks reach this page.
	 */
	private void init(Context context) {
		
		if (executor==null) {
			// Up to three previews are built at once. The pool is shut down in onClose.
			executor = Executors.newFixedThreadPool(3);
		}
		
		setBackgroundResource(R.drawable.framework_menu_bg);
		RelativeLayout.LayoutParams param;
		LinearLayout.LayoutParams linearParam;
		
		// Title Bar
		param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The sliding menu fills the page, and all other views live in contentLayout, which it
		// hosts.
		addView(contentPage = new AppSlidingMenu(context), param);
		contentLayout = new RelativeLayout(context);
		contentPage.setContent(contentLayout);
		contentLayout.setBackgroundColor(0xfff0f0f0);
		
		param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel(90));
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleBar = new RelativeLayout(context);
		titleBar.setId(Utils.generateViewId());
		titleBar.setBackgroundColor(0xffffd05e);
		contentLayout.addView(titleBar, param);
		
		// 分组选择器
		param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		groupSelector = new LinearLayout(context);
		titleBar.addView(groupSelector, param);
		groupSelector.setOnClickListener(clickListener);
		
		linearParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linearParam.gravity = Gravity.CENTER_VERTICAL;
		
		groupLabel = new TextView(context);
		groupLabel.setSingleLine();
		groupLabel.setTextColor(0xff000000);
		groupLabel.setTextSize(16);
		groupLabel.setText("选择便签");
		groupLabel.setGravity(Gravity.CENTER);
		groupSelector.addView(groupLabel, linearParam);
		
		linearParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linearParam.gravity = Gravity.CENTER_VERTICAL;
		linearParam.leftMargin = Utils.getRealPixel2(5);
		linearParam.topMargin = Utils.getRealPixel2(3);
		
		dropArrow = new ImageView(context);
		dropArrow.setImageResource(R.drawable.framework_drop_arrow);
		groupSelector.addView(dropArrow, linearParam);
		dropArrow.setVisibility(View.GONE);
		
		// 返回按钮
		param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_VERTICAL);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.leftMargin = Utils.getRealPixel2(20);
		backButton = new ImageButton(context);
		titleBar.addView(backButton, param);
		backButton.setButtonImage(R.drawable.framework_back_normal, 
				R.drawable.framework_back_press);
		backButton.setOnClickListener(clickListener);
		
		// Giving the focusable title bar the focus keeps the search field from starting focused.
		titleBar.setFocusableInTouchMode(true);
		titleBar.requestFocus();
		
		param = new RelativeLayout.LayoutParams(Utils.getRealPixel2(600), Utils.getRealPixel2(46));
		param.topMargin = Utils.getRealPixel2(20);
		param.addRule(RelativeLayout.BELOW, titleBar.getId());
		param.addRule(RelativeLayout.CENTER_HORIZONTAL);
		searchBar = new RelativeLayout(context);
		contentLayout.addView(searchBar, param);
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(0xffffffff);
		shape.setCornerRadius(Utils.getRealPixel2(46));
		shape.setStroke(1, 0xffdddddd);
		searchBar.setBackground(shape);
		
		searchBar.setOnClickListener(clickListener);
		
		searchBar.setId(Utils.generateViewId());
		
		param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_VERTICAL);
		searchInput = new EditText(context);
		searchInput.setHint("请输入搜索关键字");
		searchInput.setHintTextColor(0xffcccccc);
		searchInput.setTextColor(0xff000000);
		searchInput.setSingleLine();
		searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchInput.setPadding(Utils.getRealPixel2(10), 0, Utils.getRealPixel2(14), 0);
		searchInput.setGravity(Gravity.CENTER_VERTICAL);
		searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		searchInput.setBackground(null);
		
		searchInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.framework_searchbar_icon, 0, 0, 0);
		searchBar.addView(searchInput, param);

		searchInput.setOnClickListener(clickListener);
		
		searchInput.addTextChangedListener(searchWatcher);
		
		param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		param.addRule(RelativeLayout.CENTER_VERTICAL);
		clearButton = new ImageButton(context);
		clearButton.setPadding(Utils.getRealPixel2(15), Utils.getRealPixel2(5), Utils.getRealPixel2(10), Utils.getRealPixel2(5));
		clearButton.setButtonImage(R.drawable.framework_searchbar_clear_normal, R.drawable.framework_searchbar_clear_press);
		searchBar.addView(clearButton, param);
		clearButton.setOnClickListener(clickListener);
		
		clearButton.setVisibility(View.GONE);		
		
		adapter = new NotesAdapter();
		
		param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		param.addRule(RelativeLayout.BELOW, searchBar.getId());
		param.topMargin = Utils.getRealPixel2(20);
		listView = new ListView(context);
		contentLayout.addView(listView, param);
		listView.setAdapter(adapter);
		listView.setFadingEdgeLength(0);
		
		ColorDrawable dw = new ColorDrawable();
		dw.setAlpha(0);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(0);
		// This listener does nothing; taps are handled by each NoteItemView's own click listener.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
			
		});
		
		// The sync status strip sits under the title bar with a small negative margin so it
		// overlaps it slightly, and its retry forces a sync.
		param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel(80));
		param.addRule(RelativeLayout.BELOW, titleBar.getId());
		param.topMargin = -Utils.getRealPixel(5);
		statusBar = new StatusBar(context);
		contentLayout.addView(statusBar, param);
		statusBar.setVisibility(View.GONE);
		statusBar.setOnRetryListener(new StatusBar.OnRetryListener() {
			@Override
			public void onRetry() {
				Sync.sync(true);
			}
		});
		
		param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusTips = new StatusTips(context);
		contentLayout.addView(statusTips, param);
		statusTips.setVisibility(View.GONE);
		// The list is hidden while a status tip is shown and shown again when the tip hides.
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
			@Override
			public void onVisibleChanged(boolean visible) {
				listView.setVisibility(visible ? View.GONE : View.VISIBLE);
			}
		});
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
			@Override
			public void onRetry() {
				Sync.sync(true);
			}
		});
		// A missing value or the saved value "all" is looked up like a group name. If that lookup
		// gives null or no notes, currentGroup falls back to null, meaning all notes, and the same
		// happens for a real group that is empty.
		currentGroup = Configure.getConfigInfo().strDefaultGroup;
		if (currentGroup==null) {
			currentGroup = "all";
		}
		
		ArrayList<NotesLocalInfo> notes = NotesManager.getNotes(currentGroup);
		if (notes==null||notes.size()==0) {
			// 没有该分组，切换为全部
			currentGroup = null;
		}
		
		updateArrowVisibility();
		updateGroupLabel();
		refreshNotes(currentGroup);
		Sync.addSyncListener(syncCallback);
		Sync.sync(false);
		Event.addListener(eventListener);
	}
	
	/**
	 * Called on an executor thread from loadRunnable, and on the UI thread by filterNotes.
	 */
	private void fillPreview(NoteItem nitem, NotesLocalInfo note) {
		CharSequence preview = null;

		HtmlParser parser = new HtmlParser();
		parser.parse(note.text);
		String text = parser.getText().replace("\r\n", " ").replace("\n", " ");
		preview = text.length() > 200 ? text.substring(0, 200) : text;
		
		nitem.preview = preview;
	}
	
	/**
	 * The index applies to the list after removal: moving A to 2 in [A,B,C,D] gives [B,C,A,D].
	 */
	private void moveItem(NoteItem nitem, int idx) {
		filteredNotes.remove(nitem);
		filteredNotes.add(idx, nitem);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds filteredNotes from allNotes, keeping their order. A null or empty key shows every
	 * item.
	 */
	private void filterNotes(String key) {
		filteredNotes.clear();
		if (key==null||key.length()==0) {
			filteredNotes.addAll(allNotes);
		} else {
			int i;
			
			for (i=0;i<allNotes.size();i++) {
				NoteItem nitem = allNotes.get(i);
				
				// Matches only the preview text, case-sensitively. An item whose preview has not
				// loaded yet gets it built here first.
				if (nitem.preview==null) {
					fillPreview(nitem, nitem.note);
				}
				// For example, the key "abc" does not match a preview containing "ABC".
				if (nitem.preview.toString().contains(key)) {
					filteredNotes.add(nitem);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * The arrow shows only when NotesManager returns more than one group. A null list or a single
	 * group hides it.
	 */
	private void updateArrowVisibility() {
		ArrayList<String> groups = NotesManager.getGroups();
		if (groups!=null&&groups.size()>1) {
			dropArrow.setVisibility(View.VISIBLE);
		} else {
			dropArrow.setVisibility(View.GONE);
		}
	}

	private ArrayList<NoteItem> filteredNotes = new ArrayList<NoteItem>();
	
	/**
	 * getItem returns null and getItemId returns 0; rows read filteredNotes directly by position.
	 */
	class NotesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return filteredNotes.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NoteItemView nview;
			
			// A recycled view of any other type is replaced with a new card.
			if (convertView==null||!NoteItemView.class.isInstance(convertView)) {
				convertView = nview = new NoteItemView(getContext());
			} else {
				nview = NoteItemView.class.cast(convertView);
			}
			
			nview.bind(filteredNotes.get(position));
			// The first card gets no top margin, and every other card gets 20.
			nview.setFirstItem(position==0);
			
			return convertView;
		}
		
	}
	
	/**
	 * Creates fresh NoteItems, so every preview is built again. allNotes is copied from the new
	 * list before the search filter is applied again.
	 */
	private void refreshNotes(String group) {
		filteredNotes.clear();
		
		ArrayList<NotesLocalInfo> notes = NotesManager.getNotes(group);	
		if (notes!=null) {
			// Walks the list backwards, so the last note returned by NotesManager is shown first.
			for (int i=notes.size()-1;i>=0;i--) {
				NotesLocalInfo note = notes.get(i);
				NoteItem nitem = new NoteItem();
				
				nitem.note = note;
				filteredNotes.add(nitem);
			}
		}
		allNotes.clear();
		allNotes.addAll(filteredNotes);
		// A search is still active. filterNotes builds any missing previews right here on the UI
		// thread so it can match them.
		if (searchInput.getText().length()>0) {
			filterNotes(searchInput.getText().toString());
		}
		
		// Checked after filtering, so a search with no match also shows the no-notes tip.
		if (filteredNotes.size()==0) {
			statusTips.showNoContent("未添加便签", 
					"点击右上角按钮添加便签");
		} else {
			statusTips.hide();
		}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * null is shown as "全部便签" (all notes) and "" as "默认分组" (the default group); any other name is
	 * shown as it is.
	 */
	private void updateGroupLabel() {
		String group = currentGroup;
		if (group==null) {
			group = "全部便签";
		}
		if (group.length()==0) {
			group = "默认分组";
		}
		groupLabel.setText(group);
	}
	
	/**
	 * The search bar and search field also send clicks here but match no branch.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v==backButton) {
				if (noteSelectListener!=null) {
					noteSelectListener.onCancel();
				}
				((Activity)getContext()).onBackPressed();
			} else if (v==clearButton) {
				searchInput.setText("");
			} else if (v==groupSelector) {
				ArrayList<String> groups = NotesManager.getGroups();
				// A leading null stands for all notes, so each position in the chooser maps back
				// through groups.get(which), with 0 giving null.
				groups.add(0, null);
				
				String[] array = new String[groups.size()];
				array = groups.toArray(array);
				
				// Only the display copy gets readable names; groups keeps null and "" for the
				// lookup.
				for (int i=0;i<array.length;i++) {
					String item = array[i];
					
					if (item==null) {
						array[i] = "全部便签";
					} else if (item.length()==0) {
						array[i] = "默认分组";
					}
				}
				
				ChoicePage choice = new ChoicePage(getContext());
				choice.setTitle("请选择便签分组");
				choice.setItems(array, new ChoicePage.OnChoiceClickListener() {
					@Override
					public void onClick(View sender, int which) {
						// Indexes groups, not array, so the real key (null or "") comes back
						// rather than its label.
						currentGroup = groups.get(which);
						refreshNotes(currentGroup);
						updateGroupLabel();
						// All notes is saved as "all", which init looks up and turns back into
						// null.
						if (currentGroup==null) {
							Configure.getConfigInfo(false).strDefaultGroup = "all";
						} else {
							Configure.getConfigInfo(false).strDefaultGroup = currentGroup;
						}
						Configure.saveConfig(getContext());
						Main.getInstance().closePopupPage((IPage)sender);
					}
				});
				Main.getInstance().popupPage(choice);
			}
		}
	};

	/**
	 * One card with a preview of up to four ellipsized lines and a modification date.
	 */
	private class NoteItemView extends RelativeLayout {
		private RelativeLayout container;
		private TextView titleView;
		private TextView dateView;
		private NoteItem item;
		
		/**
		 * Reads item when it runs, not when it was queued, so a card rebound in the meantime
		 * builds its newer item. updateView is posted because views may only be touched on the UI
		 * thread.
		 */
		private Runnable loadRunnable = new Runnable() {
			@Override
			public void run() {
				getOuter().fillPreview(item, item.note);
				post(new Runnable() {
					@Override
					public void run() {
						updateView();
					}
				});
			}
		};

		public NoteItemView(Context context) {
			super(context);
			initLayout(context);
		}
		
		public NoteItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initLayout(context);
		}
		
		public NoteItemView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initLayout(context);
		}
		
		final NotesSelPage getOuter() {
			return NotesSelPage.this;
		}
		
		/**
		 * Picks the date format: today and yesterday within the same month show only the time,
		 * other dates in the current year show month and day, and older ones show the full date
		 * with a 12-hour clock. On the first day of a month, yesterday's note gets the month-day
		 * format, or the full format if the year changed.
		 */
		private void updateView() {
			titleView.setText(item.preview);
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 a hh:mm", Locale.CHINA);
			Calendar now = Calendar.getInstance();
			Calendar cdate = Calendar.getInstance();
			
			// modifyTime is in seconds. The L suffix keeps the multiplication in long arithmetic,
			// since seconds near 1.7 billion times 1000 would overflow an int.
			cdate.setTimeInMillis(item.note.modifyTime*1000L);
			
			int dayNow = now.get(Calendar.DAY_OF_MONTH);
			int dayTarget = cdate.get(Calendar.DAY_OF_MONTH);
			
			if (now.get(Calendar.YEAR)==cdate.get(Calendar.YEAR)&&now.get(Calendar.MONTH)==cdate.get(Calendar.MONTH)&&dayNow==dayTarget) {
				format = new SimpleDateFormat("今天 HH:mm", Locale.CHINA);
			} else if (now.get(Calendar.YEAR)==cdate.get(Calendar.YEAR)&&now.get(Calendar.MONTH)==cdate.get(Calendar.MONTH)&&dayNow-1==dayTarget) {
				format = new SimpleDateFormat("昨天 HH:mm", Locale.CHINA);				
			} else if (now.get(Calendar.YEAR)==cdate.get(Calendar.YEAR)) {
				format = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);				
			}
			
			dateView.setText(format.format(cdate.getTime()));
		}
		
		/**
		 * The white card is inset by 20 on the left, right and top. setFirstItem later changes its
		 * top margin.
		 */
		public void initLayout(Context context) {
			LayoutParams param;
			
			param = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel(150));
			param.leftMargin = Utils.getRealPixel2(20);
			param.rightMargin = Utils.getRealPixel2(20);
			param.topMargin = Utils.getRealPixel2(20);
			addView(container = new RelativeLayout(context), param);
			container.setBackgroundColor(0xffffffff);
			
			param = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel(100));
			param.topMargin = Utils.getRealPixel2(10);
			param.leftMargin = Utils.getRealPixel2(15);
			param.rightMargin = Utils.getRealPixel2(15);
			titleView = new TextView(context);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			titleView.setMaxLines(4);
			titleView.setTextColor(0xff444444);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			container.addView(titleView, param);
			
			param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			param.leftMargin = Utils.getRealPixel2(15);
			param.bottomMargin = Utils.getRealPixel2(5);
			dateView = new TextView(context);
			dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			dateView.setTextColor(0xffcccccc);
			container.addView(dateView, param);

			setOnClickListener(clickHandler);
		}
		
		private OnClickListener clickHandler = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards against a second tap selecting again before the page closes. onStart
				// clears it.
				if (!selecting) {
					selecting = true;
					if (noteSelectListener!=null) {
						// The tap reports the note and then leaves through the activity's back
						// handling.
						noteSelectListener.onNoteSelected(item.note.id);
					}
					((Activity)getContext()).onBackPressed();
				}
			}
		};
		
		/**
		 * Changes only the inner container's margin, so recycled cards must call this on every
		 * bind, as getView does.
		 */
		public void setFirstItem(boolean isFirst) {
			LayoutParams lp = (LayoutParams)container.getLayoutParams();
			
			if (!isFirst) {
				lp.topMargin = Utils.getRealPixel2(20);
			} else {
				lp.topMargin = 0;
			}
			
			container.setLayoutParams(lp);
		}

		/**
		 * Rebinding the same item is skipped, so a recycled view keeps its content. A fresh
		 * NoteItem has an empty title, so its preview is built on the executor the first time it
		 * differs from the note's text; otherwise the view is drawn from the existing preview.
		 */
		public void bind(NoteItem item) {
			if (item!=this.item) {
				// The queued load builds the preview of the item bound when it runs, so an item
				// left before its preview was built is built again when it is bound next.
				if (this.item!=null&&this.item.preview==null) {
					this.item.title = "";
				}
				this.item = item;
				// 标题变化时在后台重新生成预览
				if (!item.title.equals(item.note.text)) {
					item.title = item.note.text;
					
					executor.submit(loadRunnable);
				} else {
					updateView();
				}
			}
		}
	}

	@Override
	public void onClose() {
		// Queued preview builds are dropped, running ones are interrupted, and the field is
		// cleared.
		super.onClose();
		
		if (executor!=null) {
			executor.shutdown();
			executor.shutdownNow();
			executor = null;
		}
		
		// Both listeners are removed so events and sync results no longer reach a closed page.
		Event.removeListener(eventListener);
		Sync.removeSyncListener(syncCallback);
	}

	@Override
	public void onStart() {
		// Clearing the flag lets a reopened page accept a card tap again.
		selecting = false;		
		super.onStart();
	}

	@Override
	public boolean onBack() {
		// With a listener set, the cancel is reported and true is returned, which skips the base
		// back handling.
		if (noteSelectListener!=null) {
			noteSelectListener.onCancel();
			return true;
		}
		return super.onBack();
	}

	public void setOnNoteSelectedListener(NoteSelectListener small) {
		this.noteSelectListener = small;
	}

	@Override
	public void onStop() {
		// Hides the soft keyboard that the search field may have opened.
		Utils.hideInput((Activity)Main.getInstance().getContext());
		super.onStop();
	}
	
	/**
	 * Shows progress and results of a sync in the status strip.
	 */
	private Sync.SyncListener syncCallback = new Sync.SyncListener() {
		@Override
		public void onSyncStart() {
			statusBar.showText("同步中...");
		}
		@Override
		public void onSyncResult(NetResultInfo result) {
			// ERROR_NO is success. The list is reloaded because the sync may have changed notes.
			if (result!=null&&result.code==NetErrorCode.ERROR_NO) {
				statusBar.setVisibility(View.GONE);
				// A successful sync reloads the list, which rebuilds every preview.
				refreshNotes(currentGroup);
				if (filteredNotes.size()==0) {
					statusTips.showNoContent("未添加便签", 
							"点击右上角按钮添加便签");
				}
			} else {
				// Known failure codes get their own messages. Code 1013 shows the renewal prompt,
				// and ERROR_ACCESS and unknown codes offer a retry. No result counts as a network
				// failure.
				if (result==null) {
					statusBar.showRetry("同步失败，请检查网络后重试");
				} else if (result.code==NetErrorCode.ERROR_ACCOUNT) {
					statusBar.showText("同步失败，该账号不存在");
				} else if (result.code==NetErrorCode.ERROR_PASSWORD) {
					statusBar.showText("同步失败，密码错误");
				} else if (result.code==NetErrorCode.ERROR_NOACTIVATED) {
					statusBar.showText("同步失败，该账号还未激活，请先激活账号");
				} else if (result.code==1013) {
					statusBar.showRenewal("同步失败，账号已过期，请先续费");
				} else if (result.code==NetErrorCode.ERROR_ACCESS) {
					statusBar.showRetry("同步失败，请检查网络后重试");
				} else {
					statusBar.showRetry("同步失败， 请重试");
				}
			}
			// Any message from the server is shown as a toast, whether the sync succeeded or
			// failed.
			if (result!=null&&result.msg!=null&&result.msg.length()>0) {
				Toast.makeText(getContext(), result.msg, Toast.LENGTH_LONG).show();
			}
		}
	};
}
