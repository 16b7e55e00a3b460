/*
 * Hosts desktop note views inside a RelativeLayout, placing each from its stored data and letting
 * the user select, move, resize, edit, hide or delete one. noteInfos holds the data, and a view is
 * created for an entry only once the container has a nonzero size; onSizeChanged retries any
 * entries still without a view. Selecting a note shows three icons beside it. A touch-down on the
 * move or resize icon sets a flag. dispatchTouchEvent then keeps the rest of the gesture from the
 * children, applies each move to the note's layout and data, and on up or cancel saves through
 * NotesManager.update and queues a Sync entry.
 */
package com.talritec.desktopnotes;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talritec.ctrls.ChoicePage;
import com.talritec.notes.BaseNotes;
import com.talritec.notes.Win7Notes;
import com.talritec.utils.Utils;

import java.util.ArrayList;

public class NotesContainer extends RelativeLayout {
    /**
     * Gets onChanged after a note view is added or a delete runs, and onNoteChanged each time the
     * selection is set.
     */
    private NoteChangeListener listener;
    /**
     * isMoving and isResizing are set on a touch-down on an icon and cleared on up or cancel.
     * While either is set and a note is selected, dispatchTouchEvent applies the gesture itself
     * instead of passing it to the children.
     */
    private boolean isMoving = false;
    private boolean isResizing = false;

    // 当前选择的便签
    private BaseNotes curNotes = null;

    /**
     * Set from every event passed on normally, so it holds the down point that started a drag:
     * that down reaches the icon, and sets the flag, inside super.dispatchTouchEvent after being
     * recorded here.
     */
    private Point touchDownPoint = new Point();

    // 当便签大小变化时保存原始大小
    private Point resizeStartSize = new Point();

    // 移动的时候保存原始位置
    private Point moveStartPos = new Point();

    // 保存所有的便签数据
    private ArrayList<NotesLocalInfo> noteInfos = new ArrayList<NotesLocalInfo>();

    // 系统事件侦听器
    private Event.OnEventListener eventListener = new Event.OnEventListener() {
        // Registered only while attached. params[0] must be a Long note id. Only the view and the
        // list entry are removed here; NotesManager is not touched.
        public void onEvent(EventId id, Object[] params) {
            if (id == EventId.DELNOTE) {
                long noteId = (Long) params[0];
                delNote(noteId);
            }
        }
    };

    private ImageView resizeIcon;

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Choice 0 opens the editor, 1 hides and 2 deletes. Info is read before delNote
            // because delNote clears curNotes when it removes the selected view.
            if (v == closeIcon && curNotes != null) {
                final    ChoicePage page = new ChoicePage(getContext());
                page.setTitle("请选择操作类型");
                page.setSingleChoiceItems(new String[]{"编辑", "隐藏便签", "删除便签"}, -1,new ChoicePage.OnChoiceClickListener() {
                    @Override
                    public void onClick(View v, int which) {
                        // Delete removes the view and list entry first, then the stored note, then
                        // queues a delete sync for the captured id.
                        if (which == 2) {
                            NotesLocalInfo info = curNotes.getNotesInfo();
                            delNote(info.id);
                            NotesManager.delNote(info);
                            Sync.addSync(info.id, Sync.SyncInfo.SYNC_DELETE);
                        } else if (which == 1) {
                            NotesLocalInfo info = curNotes.getNotesInfo();
                            // Hiding removes the view from this container and stores the flag; the
                            // note stays in NotesManager.
                            info.visible = false;
                            delNote(info.id);
                            NotesManager.update(info.id);
                            Sync.addSync(info.id, Sync.SyncInfo.SYNC_MOD);
                        } else if (which == 0) {
                            Main.getInstance().editNote(curNotes.getNotesInfo(), editListener);
                        }
                        // Closes the page whichever choice was taken.
                        Main.getInstance().closePopupPage(page);
                    }
                });
                Main.getInstance().popupPage(page, false);
            }
        }
    };

    // 双击侦听器
    private OnDoubleClickListener doubleClickListener = new OnDoubleClickListener() {
        @Override
        public void onDoubleClick(View v) {
            // Opens the editor for the clicked note whether or not it is the current selection.
            Main.getInstance().editNote(((BaseNotes) v).getNotesInfo(), editListener);
        }
    };

    // 编辑完成后刷新对应的便签
    private NotesEditPage.OnEditListener editListener = new NotesEditPage.OnEditListener() {
        // Refreshes only the first view whose id matches. If that note has no view yet, nothing
        // happens.
        public void onEditFinish(NotesLocalInfo info) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof BaseNotes) {
                    BaseNotes notes = (BaseNotes) getChildAt(i);
                    if (notes.getNotesInfo().id == info.id) {
                        notes.refresh();
                        break;
                    }
                }
            }
        }
    };

    // 移动图标
    private ImageView moveIcon;

    private View.OnClickListener selectClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // A single tap selects the tapped note. This shows the icons and enables only that
            // note.
            setCurSel((BaseNotes) v);
        }
    };

    private View.OnLongClickListener selectLongClickListener = new View.OnLongClickListener() {
        // Returns false, so a long press is not consumed.
        public boolean onLongClick(View v) {
            return false;
        }
    };

    // 关闭图标
    private ImageView closeIcon;

    /**
     * The three 50-unit icons are children like the notes, so the loops elsewhere filter children
     * with instanceof BaseNotes. A tap on empty space clears the selection.
     */
    public NotesContainer(Context context) {
        super(context);

        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setCurSel(null);
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(50), Utils.getRealPixel2(50));
        resizeIcon = new ImageView(context);
        resizeIcon.setImageResource(R.drawable.framework_resizing_icon);
        addView(resizeIcon, lp);
        // The resize and move icons are driven by their touch listeners, not by clicks. Only the
        // close icon takes clicks, and it opens the action menu.
        resizeIcon.setClickable(false);
        resizeIcon.setOnTouchListener(new NotesContainer.ResizeIconTouchListener());
        resizeIcon.setVisibility(View.GONE);

        lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(50), Utils.getRealPixel2(50));
        moveIcon = new ImageView(context);
        moveIcon.setImageResource(R.drawable.framework_move_normal);
        addView(moveIcon, lp);
        moveIcon.setClickable(false);
        moveIcon.setOnTouchListener(new MoveIconTouchListener());
        moveIcon.setVisibility(View.GONE);

        lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(50), Utils.getRealPixel2(50));
        closeIcon = new ImageView(context);
        closeIcon.setImageResource(R.drawable.framework_close_normal);
        addView(closeIcon, lp);
        closeIcon.setOnClickListener(menuClickListener);
        closeIcon.setVisibility(View.GONE);
    }

    // 创建便签视图并添加到界面中，已存在则直接返回
    private BaseNotes createNoteView(NotesLocalInfo info) {
        // Returns null until the container has been laid out; onSizeChanged calls this again for
        // every entry. An existing view with the same id is returned unchanged, so repeat calls
        // create no duplicates.
        if (this.getWidth() > 0 && this.getHeight() > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View childView = getChildAt(i);
                if (childView instanceof BaseNotes) {
                    if (((BaseNotes) childView).getNotesInfo().id == info.id) {
                        return (BaseNotes) childView;
                    }
                }
            }

            // Size is stored units times density times 0.8. For example, notesW 200 at density 2
            // gives 320 px.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    (int) (info.notesW * Utils.sDensity * 0.8),
                    (int) (info.notesH * Utils.sDensity * 0.8)
            );
            // Position is stored as fractions of the container. For example, notesX 0.25 in a
            // 1080-px-wide container gives leftMargin 270.
            lp.topMargin = (int) ((info.notesY) * this.getHeight());
            lp.leftMargin = (int) ((info.notesX) * this.getWidth());
            Win7Notes notes = new Win7Notes(getContext(), info);

            // New views start read-only and disabled; setCurSel enables only the selected one.
            notes.setReadOnly(true);
            notes.setEnabled(false);
            notes.setTextIsSelectable(false);

            addView(notes, lp);

            PLog.out(info.notesX + "," + info.notesY);
            PLog.out(lp.leftMargin + "," + lp.topMargin + "," + getWidth() + "," + getHeight());

            notes.setOnClickListener(selectClickListener);
            notes.setOnLongClickListener(selectLongClickListener);
            notes.setOnDoubleClickListener(doubleClickListener);

            // onChanged fires only when a view is actually created, not when an existing one is
            // returned.
            if (listener != null) {
                listener.onChanged();
            }

            return notes;
        }
        // 主面板太小没准备好的时候先不进行创建
        else {
            return null;
        }
    }

    /**
     * Records the note's margins as the origin for drag offsets.
     * requestDisallowInterceptTouchEvent asks the parents not to take over the gesture.
     */
    private void startMove() {
        if (curNotes != null) {
            isMoving = true;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) curNotes.getLayoutParams();
            moveStartPos.x = lp.leftMargin;
            moveStartPos.y = lp.topMargin;
            requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * notesX and notesY were already updated on each move event, so this only saves and queues a
     * modify sync.
     */
    private void stopMove() {
        isMoving = false;
        if (curNotes != null) {
            NotesLocalInfo info = curNotes.getNotesInfo();
            Sync.addSync(info.id, Sync.SyncInfo.SYNC_MOD);
            NotesManager.update(info.id);
        }
    }

    /**
     * Uses the laid-out size as the base that drag offsets are added to.
     */
    private void startResize() {
        if (curNotes != null) {
            isResizing = true;
            resizeStartSize.x = curNotes.getWidth();
            resizeStartSize.y = curNotes.getHeight();
            requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * notesW and notesH were already written during the drag; this saves them and queues a modify
     * sync.
     */
    private void stopResize() {
        isResizing = false;
        if (curNotes != null) {
            NotesLocalInfo info = curNotes.getNotesInfo();
            Sync.addSync(info.id, Sync.SyncInfo.SYNC_MOD);
            NotesManager.update(info.id);
        }
    }

    // 根据便签数据添加便签，已存在则更新
    public BaseNotes addNote(NotesLocalInfo info) {
        // A duplicate id goes to updateNote, which relays out the existing view from the info held
        // by that view, not from the passed object. It returns null if that view does not exist
        // yet. A null info returns null.
        if (info != null) {
            boolean find = false;
            for (int i = 0; i < noteInfos.size(); i++) {
                if (noteInfos.get(i).id == info.id) {
                    find = true;
                    break;
                }
            }

            if (find) {
                return updateNote(info.id);
            } else {
                // The entry is kept even when no view can be created yet, so onSizeChanged can
                // create the view later.
                noteInfos.add(info);

                return createNoteView(info);
            }
        }
        return null;
    }

    // 删除便签
    public void delNote(long id) {
        // Removes the first matching view, drops its info from noteInfos by equals, and clears the
        // selection if that view was selected. If no view matches, noteInfos is unchanged, but
        // onChanged still fires.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BaseNotes) {
                BaseNotes notes = (BaseNotes) getChildAt(i);
                if (notes.getNotesInfo().id == id) {
                    removeView(notes);
                    noteInfos.remove(notes.getNotesInfo());

                    if (notes == curNotes) {
                        setCurSel(null);
                    }
                    break;
                }
            }
        }

        if (listener != null) {
            listener.onChanged();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        // 如果处理移动缩放过程中禁止便签内部程序相应事件
        if ((isMoving | isResizing) && curNotes != null) {
            requestDisallowInterceptTouchEvent(true);

            switch (ev.getAction()) {
                // 移动更新便签内容，并更改icon位置
                case MotionEvent.ACTION_MOVE: {
                    // Offsets are measured from the recorded down point. For example, a down at
                    // (100,200), a move to (130,260) and start margins (40,50) give margins
                    // (70,110).
                    int offsetX = x - touchDownPoint.x;
                    int offsetY = y - touchDownPoint.y;
                    if (isMoving) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) curNotes.getLayoutParams();
                        lp.leftMargin  = offsetX+ moveStartPos.x;
                        lp.topMargin = offsetY + moveStartPos.y;

                        // 计算操作图标的横坐标
                        int notesX = lp.leftMargin + curNotes.getWidth();
                        if (notesX + Utils.getRealPixel2(50) > this.getWidth()) {
                            notesX = this.getWidth() - Utils.getRealPixel2(50);
                        }

                        // 更改缩放按钮位置
                        RelativeLayout.LayoutParams iconLp = (RelativeLayout.LayoutParams) resizeIcon.getLayoutParams();
                        iconLp.leftMargin = notesX;
                        iconLp.topMargin = lp.topMargin + curNotes.getHeight();
                        resizeIcon.setLayoutParams(iconLp);

                        // 更改移动按钮位置
                        iconLp = (RelativeLayout.LayoutParams) moveIcon.getLayoutParams();
                        iconLp.leftMargin = notesX;
                        // Subtracting 25 units, half the icon, centers the move icon on the note's
                        // vertical middle.
                        iconLp.topMargin = lp.topMargin + curNotes.getHeight() / 2 - Utils.getRealPixel2(25);
                        moveIcon.setLayoutParams(iconLp);

                        iconLp = (RelativeLayout.LayoutParams) closeIcon.getLayoutParams();
                        iconLp.leftMargin = notesX;
                        // The close icon sits one icon height above the note's top edge.
                        iconLp.topMargin = lp.topMargin - Utils.getRealPixel2(50);
                        closeIcon.setLayoutParams(iconLp);

                        // 更新便签数据
                        NotesLocalInfo info = curNotes.getNotesInfo();
                        // Saved as fractions so the note keeps its relative place when the
                        // container size changes. For example, 270 / 1080 gives 0.25.
                        info.notesX = (float) lp.leftMargin / this.getWidth();
                        info.notesY = (float) lp.topMargin / this.getHeight();

                        curNotes.setLayoutParams(lp);
                    } else if (isResizing) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) curNotes.getLayoutParams();
                        lp.width = offsetX + resizeStartSize.x;
                        lp.height = offsetY + resizeStartSize.y;
                        // Minimum size is 120 by 80 units. At density 2 that is 192 by 128 px.
                        if (lp.width < Utils.sDensity * 120.0F * 0.8) {
                            lp.width = (int) (Utils.sDensity * 120.0F * 0.8);
                        }
                        if (lp.height < Utils.sDensity * 80.0F * 0.8) {
                            lp.height = (int) (Utils.sDensity * 80.0F * 0.8);
                        }

                        curNotes.setLayoutParams(lp);

                        // The icons follow the new size now; the view has it only after layout.
                        int notesX = lp.leftMargin + lp.width;
                        if (notesX + Utils.getRealPixel2(50) > this.getWidth()) {
                            notesX = this.getWidth() - Utils.getRealPixel2(50);
                        }

                        // 更改缩放按钮位置
                        RelativeLayout.LayoutParams iconLp = (RelativeLayout.LayoutParams) resizeIcon.getLayoutParams();
                        iconLp.leftMargin = notesX;
                        iconLp.topMargin = lp.topMargin + lp.height;
                        resizeIcon.setLayoutParams(iconLp);

                        // 更改移动按钮位置
                        iconLp = (RelativeLayout.LayoutParams) moveIcon.getLayoutParams();
                        iconLp.leftMargin = notesX;
                        iconLp.topMargin = lp.topMargin + lp.height / 2 - Utils.getRealPixel2(25);
                        moveIcon.setLayoutParams(iconLp);

                        iconLp = (RelativeLayout.LayoutParams) closeIcon.getLayoutParams();
                        iconLp.leftMargin = notesX;
                        iconLp.topMargin = lp.topMargin - Utils.getRealPixel2(50);
                        closeIcon.setLayoutParams(iconLp);

                        NotesLocalInfo info = curNotes.getNotesInfo();
                        // Inverse of the size formula in createNoteView: 320 / 2 / 0.8 gives 200.
                        // The int cast truncates, so a round trip can lose a unit.
                        info.notesW = (int) (lp.width / Utils.sDensity / 0.8);
                        info.notesH = (int) (lp.height / Utils.sDensity / 0.8);
                    }
                    break;
                }
                // 移动或缩放结束更新数据库中数据
                case MotionEvent.ACTION_CANCEL:
                // Up and cancel both end the gesture, so an interrupted drag is still saved.
                case MotionEvent.ACTION_UP: {
                    PLog.out("cancel:" + ev.getAction());
                    if (isMoving) {
                        stopMove();
                    }
                    if (isResizing) {
                        stopResize();
                    }
                    break;
                }
                default: {
                }
            }
        } else {
            // Every event outside a drag updates the down point, so the last down before an icon
            // press is the drag origin.
            touchDownPoint.x = x;
            touchDownPoint.y = y;
            result = super.dispatchTouchEvent(ev);
        }

        return result;
    }

    public BaseNotes getCurNotes() {
        return curNotes;
    }

    public int getNoteCount() {
        // Counts data entries, which can exceed the number of views when the container has not
        // been laid out.
        return noteInfos.size();
    }

    /**
     * Returns a new list of note views only; the three icons are left out.
     */
    public ArrayList<View> getNotes() {
        ArrayList<View> notesViews = new ArrayList<View>();

        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView instanceof BaseNotes) {
                notesViews.add(childView);
            }
        }

        return notesViews;
    }

    // 新建便签
    public void newNote(final Runnable callback) {
        // If NotesManager returns null, nothing happens and callback never runs. Otherwise the
        // note is added only after the editor finishes.
        NotesLocalInfo info = NotesManager.newNote(null);
        if (info != null) {
            // 正常新建便签都设置显示
            info.visible = true;
            // 创建后设置编辑页面
            Main.getInstance().editNote(info, new NotesEditPage.OnEditListener() {
                public void onEditFinish(final NotesLocalInfo data) {
                    final BaseNotes notes = addNote(data);

                    // 把便签加在面板最前面
                    if (notes != null) {
                        // Selection is posted so that it runs after this callback returns.
                        // setCurSel places the icons from the view's laid-out size, which is zero
                        // before the new view's first layout.
                        new Handler().post(new Runnable() {
                            public void run() {
                                setCurSel(notes);
                            }
                        });
                    }

                    // Runs right away, before the posted selection, and whether or not a view was
                    // created.
                    if (callback != null) {
                        callback.run();
                    }
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Paired with the removal on detach, so DELNOTE events reach this container only while it
        // is attached.
        Event.addListener(eventListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Event.removeListener(eventListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The layout request is posted so that it runs after the current size-change pass has
        // finished.
        new Handler().post(new Runnable() {
            public void run() {
                // 重新请求一次布局
                requestLayout();
            }
        });

        // 尺寸变化后创建尚未创建的便签视图
        for (int i = 0; i < noteInfos.size(); i++) {
            createNoteView(noteInfos.get(i));
        }
    }

    /**
     * The listener is told before curNotes changes and gets the new value, which may be null.
     */
    public void setCurSel(BaseNotes notes) {
        if (listener != null) {
            listener.onNoteChanged(notes);
        }

        curNotes = notes;

        if (notes == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof BaseNotes) {
                    ((BaseNotes) getChildAt(i)).setSelected(false);
                    ((BaseNotes) getChildAt(i)).setEnabled(false);
                }
            }

            resizeIcon.setVisibility(View.GONE);
            closeIcon.setVisibility(View.GONE);
            moveIcon.setVisibility(View.GONE);
        } else {
            // The note comes to the front first, and the icons after it, so the icons draw above
            // the note.
            bringChildToFront(notes);

            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof BaseNotes) {
                    BaseNotes tmp = (BaseNotes) getChildAt(i);
                    if (curNotes != tmp) {
                        tmp.setSelected(false);
                        tmp.setEnabled(false);
                    }
                }
            }

            // Only the selected note is enabled, so only it takes input beyond the container's own
            // handlers.
            curNotes.setEnabled(true);
            curNotes.setSelected(true);
            if (curNotes.isSelected()) {
                RelativeLayout.LayoutParams curLP = (RelativeLayout.LayoutParams) curNotes.getLayoutParams();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) resizeIcon.getLayoutParams();
                // Uses the note's laid-out width and height. These are zero before its first
                // layout, which would put the icons at its top-left corner.
                int notesX = curLP.leftMargin + curNotes.getWidth();
                if (notesX + Utils.getRealPixel2(50) > this.getWidth()) {
                    notesX = this.getWidth() - Utils.getRealPixel2(50);
                }
                lp.leftMargin = notesX;
                lp.topMargin = curLP.topMargin + curNotes.getHeight();
                resizeIcon.setLayoutParams(lp);

                resizeIcon.setVisibility(View.VISIBLE);
                bringChildToFront(resizeIcon);

                lp = (RelativeLayout.LayoutParams) moveIcon.getLayoutParams();
                lp.leftMargin = notesX;
                lp.topMargin = curLP.topMargin + curNotes.getHeight() / 2 - Utils.getRealPixel2(25);
                moveIcon.setLayoutParams(lp);

                moveIcon.setVisibility(View.VISIBLE);
                bringChildToFront(moveIcon);

                lp = (RelativeLayout.LayoutParams) closeIcon.getLayoutParams();
                lp.leftMargin = notesX;
                lp.topMargin = curLP.topMargin - Utils.getRealPixel2(50);
                closeIcon.setLayoutParams(lp);

                closeIcon.setVisibility(View.VISIBLE);
                bringChildToFront(closeIcon);
            } else {
                resizeIcon.setVisibility(View.GONE);
                closeIcon.setVisibility(View.GONE);
                moveIcon.setVisibility(View.GONE);

                curNotes = null;
            }
        }
    }

    public void setOnNotesContainerListener(NoteChangeListener listener) {
        this.listener = listener;
    }

    // 修改更新便签位置
    public BaseNotes updateNote(long id) {
        // Rebuilds the layout params from the view's own info with the same formulas as
        // createNoteView, then refreshes its content. Returns null when no view has that id. The
        // icons are not moved.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BaseNotes) {
                BaseNotes notes = (BaseNotes) getChildAt(i);
                NotesLocalInfo info = notes.getNotesInfo();

                if (info.id == id) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (info.notesW * Utils.sDensity * 0.8), (int) (info.notesH * Utils.sDensity * 0.8));
                    lp.topMargin = (int) (info.notesY * this.getHeight());
                    lp.leftMargin = (int) (info.notesX * this.getWidth());

                    notes.setLayoutParams(lp);
                    notes.refresh();
                    return notes;
                }
            }
        }

        return null;
    }

    /**
     * Handles only the down event, returning true so the icon becomes the touch target. Later
     * events in the gesture are applied by the container's dispatchTouchEvent once isMoving is
     * set.
     */
    private class MoveIconTouchListener implements View.OnTouchListener {

        public MoveIconTouchListener() {
        }

        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    NotesContainer.this.startMove();
                    result = true;
                    break;
                }
                default: {
                }
            }

            return result;
        }
    }

    /**
     * Same pattern as the move icon: the down event starts a resize, and the container applies the
     * later events.
     */
    private class ResizeIconTouchListener implements View.OnTouchListener {

        public ResizeIconTouchListener() {
        }

        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    NotesContainer.this.startResize();
                    result = true;
                    break;
                }
                default: {
                }
            }
            return result;
        }
    }
}
