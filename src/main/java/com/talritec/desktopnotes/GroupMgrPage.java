/*
 * Builds a page for managing note groups: a title bar with back and add buttons sits above a
 * swipe-menu list, and each row shows a group's display name and note count. At construction the
 * list model `groups` is filled from NotesManager. Each add, rename or delete first calls
 * NotesManager, then edits the GroupInfo objects in `groups`, then calls
 * adapter.notifyDataSetChanged so GroupAdapter rebinds the rows. Delete is reached by swiping a
 * row or from the long-press choice popup; rename and add use InputPage popups shown through Main.
 * The group with an empty name is the default group, which the page refuses to delete or rename.
 */
package com.talritec.desktopnotes;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talritec.ctrls.AlertDialog;
import com.talritec.ctrls.ChoicePage;
import com.talritec.ctrls.ImageButton;
import com.talritec.ctrls.InputPage;
import com.talritec.ctrls.SwipeMenuAdapter;
import com.talritec.ctrls.SwipeMenuListView;
import com.talritec.framework.BasePage;
import com.talritec.utils.Utils;

import java.util.ArrayList;

public class GroupMgrPage extends BasePage
{
	private RelativeLayout titleBar;
	private ImageButton backButton;
	private ImageButton addButton;

	private SwipeMenuListView listView;
	private GroupAdapter adapter;

	/**
	 * Row model shared by the adapter, the swipe-delete listener (which indexes it by row
	 * position) and the popup callbacks; every change to it here is followed by
	 * adapter.notifyDataSetChanged.
	 */
	private ArrayList<GroupInfo> groups = new ArrayList<>();
	/**
	 * Group of the row last long-pressed. The choice and rename callbacks read this field when
	 * they are clicked, not a captured copy, so they act on its value at that moment.
	 */
	private GroupInfo selectedGroup = null;

	public GroupMgrPage(Context context)
	{
		super(context);
		initView(context);
	}

	private void initView(Context context)
	{
		setBackgroundColor(0xfff0f0f0);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleBar = new RelativeLayout(context);
		// The generated id lets the list's layout params place the list below the title bar with
		// RelativeLayout.BELOW.
		titleBar.setId(Utils.generateViewId());
		titleBar.setBackgroundColor(0xffffd05e);
		addView(titleBar, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView titleText = new TextView(getContext());
		titleText.setText("分组管理");
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleText.setTextColor(0xff000000);
		titleBar.addView(titleText, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.leftMargin = Utils.getRealPixel2(13);
		backButton = new ImageButton(getContext());
		backButton.setButtonImage(R.drawable.framework_back_normal, R.drawable.framework_back_press);
		backButton.setOnClickListener(buttonClickListener);
		titleBar.addView(backButton, lp);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.rightMargin = Utils.getRealPixel2(20);
		addButton = new ImageButton(context);
		titleBar.addView(addButton, lp);
		addButton.setButtonImage(R.drawable.framework_add_btn_normal, R.drawable.framework_add_btn_press);
		addButton.setOnClickListener(buttonClickListener);

		// Created before the list so it can be wrapped in SwipeMenuAdapter below; it reads
		// `groups` directly.
		adapter = new GroupAdapter();

		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, titleBar.getId());
		lp.topMargin = Utils.getRealPixel2(30);
		lp.rightMargin = Utils.getRealPixel2(10);
		listView = new SwipeMenuListView(getContext());
		addView(listView, lp);
		listView.setVerticalScrollBarEnabled(false);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setDividerHeight(0);
		listView.setSelector(new ColorDrawable(0));
		listView.setAdapter(new SwipeMenuAdapter(context, adapter));

		// Each row gets one red delete item. Its bottom margin of 20 matches the gap between a
		// row's 120 minimum height and its 100-high white content, so the item lines up with the
		// visible strip.
		listView.setMenuCreator(new SwipeMenuListView.SwipeMenuCreator()
		{
			@Override
			public void create(SwipeMenuListView.SwipeMenu menu)
			{
				SwipeMenuListView.SwipeMenuItem item = new SwipeMenuListView.SwipeMenuItem(getContext());
				item.setBottomMargin(Utils.getRealPixel2(20));
				item.setBackground(new ColorDrawable(0xffff5959));
				item.setWidth(Utils.getRealPixel2(90));
				item.setIcon(R.drawable.editor_del_normal);
				menu.addMenuItem(item);
			}
		});

		// The row position equals the index in `groups` because GroupAdapter maps positions
		// directly; there is one menu item, so index is not checked.
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(int position, SwipeMenuListView.SwipeMenu menu, int index)
			{
				deleteGroup(groups.get(position));
				return false;
			}
		});

		// Groups load in NotesManager's order. An empty name is the default group and gets a fixed
		// label. noteCount is stored as ready-made text, so a count of 3 becomes "3个便签".
		ArrayList<String> groupNames = NotesManager.getGroups();
		for (int i = 0; i < groupNames.size(); i++)
		{
			String groupName = groupNames.get(i);

			GroupInfo groupInfo = new GroupInfo();
			String displayName = groupName;
			if (groupName.isEmpty())
				displayName = "默认分组";

			groupInfo.name = groupName;
			groupInfo.displayName = displayName;
			groupInfo.noteCount = NotesManager.getGroupNotesCount(groupName) + "个便签";

			groups.add(groupInfo);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Refuses the default group with a message. Otherwise it asks for confirmation, and only the
	 * positive button removes the group from NotesManager, removes the same object from `groups`
	 * (by identity, since GroupInfo does not override equals), refreshes the list and sends
	 * DELGROUP.
	 */
	private void deleteGroup(final GroupInfo group)
	{
		if (group.name.isEmpty())
		{
			Utils.msgBox(getContext(), "默认分组不可删除");
		}
		else
		{
			AlertDialog dialog = new AlertDialog(getContext());
			dialog.setText("", "删除分组后，分组下的便签不会被删除，将被移动至默认分组");
			dialog.setPositiveButton("删除分组", new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					NotesManager.delGroup(group.name);
					groups.remove(group);
					adapter.notifyDataSetChanged();
					Event.sendEvent(EventId.DELGROUP);
				}
			});
			dialog.setNegativeButton("取消", null);
			dialog.show();
		}
	}

	/**
	 * The old name goes to NotesManager and to the event before group.name is overwritten, since
	 * both need the old and the new name. The GroupInfo is edited in place, so its row rebinds
	 * with the new text. The shown callers check first that the name is non-empty and not already
	 * used.
	 */
	private void renameGroup(GroupInfo group, String newName)
	{
		NotesManager.renameGroup(group.name, newName);
		Event.sendEvent(EventId.RENAMEGROUP, group.name, newName);

		group.name = newName;
		group.displayName = newName;

		adapter.notifyDataSetChanged();
	}

	/**
	 * Row view: a white 100-high strip inside a view at least 120 high, with the name on the left
	 * and the count on the right. It keeps the bound GroupInfo so the long-press handler can tell
	 * which group was pressed.
	 */
	private class GroupItemView extends RelativeLayout
	{
        private RelativeLayout contentLayout;
        private TextView nameView;
        private TextView countView;

		private GroupInfo group;

		public GroupItemView(Context context)
		{
			super(context);
			setMinimumHeight(Utils.getRealPixel2(120));

			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
			lp.leftMargin = Utils.getRealPixel2(10);
            contentLayout = new RelativeLayout(context);
            contentLayout.setBackgroundColor(0xffffffff);
			addView(contentLayout, lp);

			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.leftMargin = Utils.getRealPixel2(20);
			nameView = new TextView(context);
			nameView.setTextColor(0xff000000);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			contentLayout.addView(nameView, lp);

			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.rightMargin = Utils.getRealPixel2(20);
			countView = new TextView(context);
			countView.setTextColor(0xff999999);
			countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			contentLayout.addView(countView, lp);

			// The listener sits on the row itself, so the view it receives is always this
			// GroupItemView, which its cast relies on.
			setOnLongClickListener(itemLongClickListener);
		}

		public GroupInfo getGroup()
		{
			return group;
		}

		/**
		 * Runs for new and recycled rows alike, so it resets both texts and the group reference on
		 * every call.
		 */
		public void bind(GroupInfo group)
		{
			nameView.setText(group.displayName);
			countView.setText(group.noteCount);

			this.group = group;
		}
	}

	/**
	 * Shows a two-option popup for the pressed row. Options are kept as (type, label) pairs, so
	 * the chosen index maps to an action through the pair's type and not through a fixed position.
	 */
	private View.OnLongClickListener itemLongClickListener = new OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			final GroupItemView groupItemView = (GroupItemView)v;
			selectedGroup = groupItemView.getGroup();

			final ChoicePage choicePage = new ChoicePage(getContext());
			ArrayList<Pair<Integer, String>> items = new ArrayList<>();
			final int TYPE_DELETE = 0;
			final int TYPE_RENAME = 1;
            items.add(new Pair<>(TYPE_DELETE, "删除分组"));
            items.add(new Pair<>(TYPE_RENAME, "重命名"));

            // ChoicePage takes plain labels, so the pairs are flattened in the same order; the
            // index `which` reported back therefore indexes both lists.
            String[] itemArray = new String[items.size()];
            for (int i = 0; i < itemArray.length; i++)
            {
                itemArray[i] = items.get(i).second;
            }

			choicePage.setTitle("请选择操作类型");
			choicePage.setSingleChoiceItems(itemArray, -1, new ChoicePage.OnChoiceClickListener()
			{
				@Override
				public void onClick(View v, int which)
				{
					// The choice popup is closed first, so the delete dialog or rename popup opens
					// on its own.
					Main.getInstance().closePopupPage(choicePage);

					int type = items.get(which).first;
					if (type == TYPE_DELETE)
					{
						deleteGroup(selectedGroup);
					}
					else if (type == TYPE_RENAME)
					{
						if (selectedGroup.name.isEmpty())
						{
							Utils.msgBox(getContext(), "默认分组不可重命名");
						}
						else
						{
							final InputPage inputPage = new InputPage(getContext());
							inputPage.setTitle("重命名分组");
							inputPage.setItems(new String[] {selectedGroup.name}, new String[]{"请输入分组名"}, new String[]{""});

							inputPage.setPositiveButton("确定", new OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									// Input is trimmed, so " work " is checked and saved as
									// "work". The duplicate check runs first and keeps the popup
									// open for another try; an empty name shows a message and
									// still closes it.
									String name = inputPage.getItemText(0).trim();
									if (NotesManager.isGroupExists(name))
									{
										Toast.makeText(getContext(), "分组名已存在", Toast.LENGTH_SHORT).show();
									}
									else
									{
										if (!name.isEmpty())
											renameGroup(selectedGroup, name);
										else
											Toast.makeText(getContext(), "分组名不能为空", Toast.LENGTH_SHORT).show();

										Main.getInstance().closePopupPage(inputPage);
									}
								}
							});
							inputPage.setNegativeButton("取消", new OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									Main.getInstance().closePopupPage(inputPage);
								}
							});

							Main.getInstance().popupPage(inputPage);
						}
					}
				}
			});

			Main.getInstance().popupPage(choicePage, false);

			return false;
		}
	};

	/**
	 * Shared by both title-bar buttons and dispatches on view identity. Back hands off to the
	 * Activity's back handling, which needs this page's context to be an Activity; add opens a
	 * popup for the new name.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v == backButton)
			{
				((Activity)getContext()).onBackPressed();
			}
			else if (v == addButton)
			{
				final InputPage inputPage = new InputPage(getContext());
				inputPage.setTitle("新建分组");
				inputPage.setItems(new String[] {""}, new String[]{"请输入分组名"}, new String[]{""});

				inputPage.setPositiveButton("确定", new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Same checks as rename: trimmed name, a duplicate keeps the popup open,
						// and an empty name closes it with a message.
						String name = inputPage.getItemText(0).trim();
						if (NotesManager.isGroupExists(name))
						{
							Toast.makeText(getContext(), "分组名已存在", Toast.LENGTH_SHORT).show();
						}
						else
						{
							if (!name.isEmpty())
							{
								// NotesManager is updated first, then a GroupInfo with a zero
								// count is appended, so the new group shows as the last row.
								NotesManager.addGroup(name);

								GroupInfo groupInfo = new GroupInfo();
								groupInfo.name = name;
								groupInfo.displayName = name;
								groupInfo.noteCount = "0个便签";
								groups.add(groupInfo);

								Event.sendEvent(EventId.NEWGROUP);

								adapter.notifyDataSetChanged();
							}
							else
								Toast.makeText(getContext(), "分组名不能为空", Toast.LENGTH_SHORT).show();

							Main.getInstance().closePopupPage(inputPage);
						}
					}
				});
				inputPage.setNegativeButton("取消", new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						Main.getInstance().closePopupPage(inputPage);
					}
				});

				Main.getInstance().popupPage(inputPage);
			}
		}
	};

	/**
	 * Exposes `groups` by position; getItem and getItemId return null and 0, so row data is
	 * reached through `groups`, not through the adapter.
	 */
	private class GroupAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return groups.size();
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
			View view = convertView;
			if (view == null)
			{
				view = new GroupItemView(getContext());
			}

			if (view instanceof GroupItemView)
			{
				((GroupItemView)view).bind(groups.get(position));
			}

			return view;
		}
	}

	/**
	 * name is the key used with NotesManager (empty for the default group), displayName is what
	 * the row shows, and noteCount is preformatted text.
	 */
	private class GroupInfo
	{
		public String name;
		public String displayName;
		public String noteCount;
	}
}
