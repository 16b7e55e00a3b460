/*
 * Builds the full-screen edit page for one timeline note: a title bar with back, date, delete and
 * more buttons sits above a rich-text QEditor, with two floating MenuBar popups, a formatting
 * EditBar and a hidden LoadingView on top. The editor calls back through QEditor.OnEditorListener
 * to show the edit-mode menu (onShowSelMenu) or the read-only selection menu
 * (onShowReadOnlySelMenu) at a touch point. Every button in these menus and bars goes to one
 * clickListener, which finds the action by comparing the clicked view with stored view fields.
 * setInfo must be called before the page is used, because the date text and the date picker read
 * note. Changes go back to the owner through EditListener: the HTML when the page stops
 * (saveHtml), and the time when the date of an existing note is changed. Inserting an image starts
 * a gallery pick, and onActivityResult_2 finishes it by decoding, saving and inserting the
 * picture.
 */
package com.talritec.desktopnotes;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TimePicker;

import com.talritec.ctrls.AlertDialog;
import com.talritec.ctrls.ChoicePage;
import com.talritec.ctrls.ColorPage;
import com.talritec.ctrls.EditBar;
import com.talritec.ctrls.IconButton;
import com.talritec.ctrls.ImageButton;
import com.talritec.ctrls.LoadingView;
import com.talritec.ctrls.QEditor;
import com.talritec.framework.BasePage;
import com.talritec.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 点击时间轴便签后弹出的修改页面
 */

public class TimelineEditPage extends BasePage implements QEditor.OnEditorListener{
    private ImageButton backBtn;
    private TextView dateText;  //显示便签的时间，并可点击修改时间
    /**
     * The note being edited: either the caller's item or a fresh one made by setInfo. The date
     * picker, updateTimeText and saveHtml all read it.
     */
    private TimelineItem note;
    /**
     * Receives onUpdate and onDelete; it may be null, and every call site checks it before use.
     */
    private EditListener listener;
    private RelativeLayout titleBar;

    /**
     * Floating menu used in edit mode. Its items are rebuilt each time onShowSelMenu shows it, and
     * a delayed runnable places it with margins.
     */
    private MenuBar editMenu;
    /**
     * Floating menu for the read-only selection. onShowReadOnlySelMenu rebuilds it, and
     * onEditorScroll moves it while it is visible.
     */
    private MenuBar selectionMenu;
    private QEditor editor;
    private LinearLayout rightLayout;
    /**
     * Formatting panel filled by the more and ellipsis buttons; it sits under the title bar, and
     * each action in it hides it again.
     */
    private EditBar editBar;
    /**
     * The jump list last passed to onShowReadOnlySelMenu; the jump item opens it as a URL when it
     * is not null.
     */
    private String jumpTarget;
    private LoadingView loadingView;

    /**
     * True only when setInfo received a note. Date changes report onUpdate only in that case; a
     * new note just keeps its new time on the object.
     */
    private boolean isExistingNote = false;
    /**
     * Read by onStop to skip saving; it is set around the colour-picker popups in clickListener.
     */
    private boolean isPicking;

    private ImageButton deleteBtn;
    private ImageButton moreBtn;

    /**
     * Digit runs of 7 to 11 characters found in the last read-only selection;
     * onShowReadOnlySelMenu fills it and the call item reads it.
     */
    private ArrayList<String> phoneNumbers = new ArrayList<String>();
    /**
     * Choices for the text-colour picker; the first entry is black, and ColorPage gets it with -1
     * as the preselected index.
     */
    int[] textColors = new int[]{
            Color.BLACK,
            0xff993300,	0xff003366,	0xff000080,	0xff333399,	0xff333333,
            0xff800000,	0xffff6600,	0xff008080,	0xff008000,	0xff0000ff,
            0xff808080,	0xffff0000,	0xffff9c00,	0xff99cc00,	0xff339966,
            0xff3366ff,	0xff999999,	0xffff00ff,	0xffffcc00,	0xffffff00,
            0xff00ff00,	0xff00ccff,	0xffc0c0c0,	0xffff99cc,	0xffffcc99,
            0xffffff99,	0xffccffcc,	0xff99ccff,	0xffcc99ff,
    };
    /**
     * Same entries as textColors except the first, which is Color.TRANSPARENT instead of black;
     * used by the highlight picker.
     */
    int[] highlightColors = new int[]{
            Color.TRANSPARENT,
            0xff993300,	0xff003366,	0xff000080,	0xff333399,	0xff333333,
            0xff800000,	0xffff6600,	0xff008080,	0xff008000,	0xff0000ff,
            0xff808080,	0xffff0000,	0xffff9c00,	0xff99cc00,	0xff339966,
            0xff3366ff,	0xff999999,	0xffff00ff,	0xffffcc00,	0xffffff00,
            0xff00ff00,	0xff00ccff,	0xffc0c0c0,	0xffff99cc,	0xffffcc99,
            0xffffff99,	0xffccffcc,	0xff99ccff,	0xffcc99ff,
    };
    /**
     * All three constructors build the same view tree through initViews.
     */
    public TimelineEditPage(Context context)
    {
        super(context);
        initViews(context);
    }

    public TimelineEditPage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public TimelineEditPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }
    /**
     * Builds the whole view tree. In a RelativeLayout later children are drawn over earlier ones,
     * so the menus, edit bar and loading view, added after the editor, cover it. All four start
     * GONE and are shown on demand.
     */
    private void initViews(Context context)
    {
        this.setBackgroundColor(0xffffffff);
        LayoutParams titlebarLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                Utils.getRealPixel2(90));    //标题栏的位置和尺寸
        titlebarLayoutParams.addRule(ALIGN_PARENT_TOP);
        titleBar = new RelativeLayout(context);
        // The generated id is needed for the RelativeLayout.BELOW rules that place the editor and
        // the edit bar under the title bar.
        titleBar.setId(Utils.generateViewId());
        titleBar.setBackgroundColor(0xffffd05e);
        this.addView(titleBar, titlebarLayoutParams);   //将titlebar加入TimelineEditPage界面

        LayoutParams backLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        backLayoutParams.addRule(ALIGN_PARENT_LEFT);
        backLayoutParams.addRule(CENTER_VERTICAL);
        backLayoutParams.leftMargin = Utils.getRealPixel2(13);
        backBtn = new ImageButton(getContext());
        backBtn.setButtonImage(R.drawable.framework_back_normal,
                R.drawable.framework_back_press);
        // clickListener is assigned by an instance field initializer, which runs before any
        // constructor body, so it is already set when initViews uses it here.
        backBtn.setOnClickListener(clickListener);
        titleBar.addView(backBtn, backLayoutParams);    //将返回键加入到titleBar中

        LayoutParams timeTextViewParam = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        // The date text starts 100 scaled units from the left, to the right of the back button,
        // which has a 13-unit margin.
        timeTextViewParam.leftMargin = Utils.getRealPixel2(100);
        timeTextViewParam.addRule(CENTER_VERTICAL);
        dateText = new TextView(context);   //显示便签时间
        dateText.setSingleLine();
        dateText.setTextColor(0xff333333);
        dateText.setTextSize(17);
        dateText.setText("");
        dateText.setEllipsize(TextUtils.TruncateAt.END);
        dateText.setGravity(Gravity.CENTER);
        // Tapping the date opens the date picker and then the time picker in clickListener.
        dateText.setOnClickListener(clickListener);
        titleBar.addView(dateText, timeTextViewParam);  //将显示便签时间加入titleBar

        LayoutParams rightLayoutParam = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        rightLayoutParam.addRule(ALIGN_PARENT_RIGHT);
        rightLayoutParam.addRule(CENTER_VERTICAL);
        // Horizontal row on the right of the title bar holding the delete and more buttons, each
        // with a 20-unit right margin.
        rightLayout = new LinearLayout(context);
        titleBar.addView(rightLayout, rightLayoutParam);    //将右侧的删除和更多按键的layout加入titleBar

        LinearLayout.LayoutParams deleteBtnParam = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        deleteBtnParam.rightMargin = Utils.getRealPixel2(20);
        deleteBtn = new ImageButton(context);
        deleteBtn.setButtonImage(R.drawable.editor_del_normal,
                R.drawable.editor_del_press);
        deleteBtn.setOnClickListener(clickListener);
        rightLayout.addView(deleteBtn, deleteBtnParam);

        LinearLayout.LayoutParams moreBtnParam = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        moreBtnParam.rightMargin = Utils.getRealPixel2(20);
        moreBtn = new ImageButton(context);
        moreBtn.setButtonImage(R.drawable.editor_more_normal,
                R.drawable.editor_more_press);
        moreBtn.setOnClickListener(clickListener);
        rightLayout.addView(moreBtn, moreBtnParam);

        // The editor fills everything under the title bar.
        LayoutParams editorLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        editorLayoutParam.addRule(RelativeLayout.BELOW, titleBar.getId());
        editor = new QEditor(getContext());
        editor.setPadding(Utils.getRealPixel2(35), Utils.getRealPixel2(20), Utils.getRealPixel2(35), Utils.getRealPixel2(20));
        this.addView(editor, editorLayoutParam);    //加入一个可编辑框
        // The page receives the editor's selection-menu and scroll callbacks through the
        // OnEditorListener methods below.
        editor.setOnEditorListener(this);

        editor.setReadOnly(false);
        editor.setOpenImgInEditMode(true);
        // Auto-indexing follows the stored configuration value at the time the page is built.
        editor.setAutoIndex(Configure.getConfigInfo().boolAutoIndex);

        LayoutParams editMenuLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        // Added with no position rules, so it starts at the top left; onShowSelMenu later sets its
        // leftMargin and topMargin.
        editMenu = new MenuBar(context);
        addView(editMenu, editMenuLayoutParams);
        editMenu.setVisibility(GONE);

        LayoutParams selectionMenuLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        selectionMenu = new MenuBar(context);
        addView(selectionMenu, selectionMenuLayoutParams);
        selectionMenu.setVisibility(GONE);

        // The edit bar covers the whole area under the title bar, the same area the editor fills.
        LayoutParams editBarParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        editBarParam.addRule(RelativeLayout.BELOW, titleBar.getId());
        editBar = new EditBar(context);
        addView(editBar, editBarParam);
        editBar.setVisibility(GONE);

        LayoutParams loadingLayoutParams = new LayoutParams(
                Utils.getRealPixel2(160), Utils.getRealPixel2(160)
        );
        loadingLayoutParams.addRule(CENTER_IN_PARENT);
        loadingView = new LoadingView(context);
        this.addView(loadingView, loadingLayoutParams);
        loadingView.setText("同步中...");
        loadingView.setVisibility(GONE);

    }

    private void saveHtml()
    {
        // Does nothing before setInfo has set note. note.html must not be null here, because
        // equals is called on it.
        if (null != note)
        {
            String html = editor.getHtmlText();
            // Reports onUpdate only when the editor HTML differs from the stored HTML, so a stop
            // with no edits sends nothing.
            if (!note.html.equals(html))
            {
                note.html = html;
                if (null != listener)
                    listener.onUpdate(note);
            }
        }//if
    }//saveHtml();

    //用于显示和隐藏editMenu
    @Override
    public void onShowSelMenu(boolean show, final int p1x, final int p1y) {
        // The editor passes show and the touch point p1x, p1y; the title bar height is added to
        // p1y below to place the menu in page coordinates. A hide request returns right away,
        // after setting the menu to GONE.
        if (editMenu == null)
        {
            return;
        }
        if (show)
        {
            editMenu.setVisibility(VISIBLE);
        } else
        {
            editMenu.setVisibility(GONE);
            return;
        }

        // The clipboard is checked so that paste is offered only when it holds a primary clip.
        ClipboardManager clip = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);


        // Items depend on state: select only with no selection, select all always, paste only with
        // clipboard content, copy and cut only with a selection, and the ellipsis item last, which
        // opens the edit bar.
        editMenu.clearItems();
        if (!editor.isSel())
        {
            selectBtn = editMenu.addItem("选择");
            selectBtn.setOnClickListener(clickListener);
        }//if
        editSelectAllBtn = editMenu.addItem("全选");
        editSelectAllBtn.setOnClickListener(clickListener);
        if (clip.hasPrimaryClip())
        {
            pasteBtn = editMenu.addItem("粘贴");
            pasteBtn.setOnClickListener(clickListener);
        }
        if (editor.isSel())
        {
            editCopyBtn = editMenu.addItem("复制");
            editCopyBtn.setOnClickListener(clickListener);

            cutBtn = editMenu.addItem("剪切");
            cutBtn.setOnClickListener(clickListener);
        }
        ellipsisBtn = editMenu.addItem(ellipsisText);
        ellipsisBtn.setOnClickListener(clickListener);


        // Set to INVISIBLE rather than GONE so the new items are measured and laid out; after 100
        // ms the runnable reads the real width and height to place the menu.
        editMenu.setVisibility(INVISIBLE);
        postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                editMenu.setVisibility(VISIBLE);
                LayoutParams params = (LayoutParams) editMenu.getLayoutParams();

                int menuW = editMenu.getWidth();
                // Centres the menu on the touch point. Example: p1x 300 and a menu width of 200
                // give a leftMargin of 200.
                params.leftMargin = p1x - menuW / 2;

                // First tries above the touch point. Example: p1y 400, menu height 86 and title
                // bar 90 give a topMargin of 404.
                params.topMargin = p1y - editMenu.getHeight() + titleBar.getHeight();
                // With no room above, the menu goes 10 scaled units below the touch point.
                if (params.topMargin < 0)
                    params.topMargin = p1y + titleBar.getHeight() + Utils.getRealPixel2(10);
                // If it still falls outside the page height, the edit menu is hidden; unlike the
                // selection menu, it is never centred as a fallback.
                if (params.topMargin < 0
                        || params.topMargin > getHeight() - editMenu.getHeight())
                {
                    editMenu.setVisibility(GONE);
                    return;
                }

                // Clamps the menu inside the page width, first on the left edge and then on the
                // right.
                if (params.leftMargin < 0)
                {
                    params.leftMargin = 0;
                }
                if (params.leftMargin + editMenu.getWidth() > getWidth())
                {
                    params.leftMargin = getWidth() - editMenu.getWidth();
                }
                editMenu.setLayoutParams(params);
            }
        }, 100);
    }

    @Override
    public void onEditorScroll(int y) {
        // Only the selection menu follows scrolling. It shifts by the change in y since the last
        // call, and then scrollY takes the new value. Example: scrollY 100 and y 130 add 30 to
        // topMargin.
        if (selectionMenu.getVisibility() == VISIBLE)
        {
            LayoutParams params = (LayoutParams) selectionMenu.getLayoutParams();
            params.topMargin += y - this.scrollY;
            this.scrollY = y;
            selectionMenu.setLayoutParams(params);
        }
    }
    /**
     * One handler for every button on the page, in the title bar, both menus and the edit bar. It
     * tells them apart by comparing v with the stored view fields, so each menu rebuild must
     * reassign the field of any view it gives this listener. Fields of items not yet created stay
     * null and never match a view.
     */
    private View.OnClickListener clickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (backBtn == v)
            {
                // return to NotesListPage
                ((Activity) getContext()).onBackPressed();//back
            } else if (deleteBtn == v)
            {
                // Asks in a dialog that cannot be cancelled by back or outside taps. Only the
                // delete button reports onDelete and then closes this page as a popup.
                AlertDialog dialog = new AlertDialog(getContext());
                dialog.setCancelable(false);
                dialog.setText("", "确定要删除该任务吗？");
                dialog.setPositiveButton("删除", new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null) listener.onDelete(note);
                        Main.getInstance().closePopupPage(TimelineEditPage.this);
                    }
                });
                dialog.setNegativeButton("取消", null);
                dialog.show();
            } else if (ellipsisBtn == v || moreBtn == v)
            {
                // The edit bar is rebuilt on each open. With a selection it offers strikethrough
                // and underline; without one it offers undo and redo, each coloured by whether the
                // editor can undo or redo. Bold, size, highlight, colour and insert image always
                // follow, and only the last item gets true as the final argument.
                editBar.clear();
                if (editor.isSel())
                {
                    strikeBtn = editBar.addItem("删除线",
                            Color.BLACK, clickListener, false);
                    underlineBtn = editBar.addItem("下划线",
                            Color.BLACK, clickListener, false);
                } else
                {
                    undoBtn = editBar.addItem("撤销",
                            editor.canUndo() ? Color.BLACK : 0xff999999,
                            clickListener, false);
                    redoBtn = editBar.addItem("重做",
                            editor.canRedo() ? Color.BLACK : 0xff999999,
                            clickListener, false);
                }
                boldBtn = editBar.addItem("加粗", Color.BLACK,
                        clickListener, false);
                fontSizeBtn = editBar.addItem("字号", Color.BLACK,
                        clickListener, false);
                highlightBtn = editBar.addItem("高亮",
                        Color.BLACK,
                        clickListener, false);
                colorBtn = editBar.addItem("颜色",
                        Color.BLACK,
                        clickListener, false);
                insertImageBtn = editBar.addItem("插入图片",
                        Color.BLACK,
                        clickListener, true);

                editBar.show();
                // The edit menu is hidden when the edit bar opens, so only one of them shows.
                editMenu.setVisibility(GONE);
            } else if (v == callBtn)
            {
                // An empty list does nothing. One number opens its actions directly; several
                // numbers open a chooser first, and the chosen caption goes to showPhoneActions.
                if (phoneNumbers.size() > 0)
                {
                    if (phoneNumbers.size() > 1)
                    {
                        final ChoicePage choice = new ChoicePage(getContext());
                        choice.setTitle("选择号码");
                        choice.setSingleChoiceItems(phoneNumbers.toArray(new String[phoneNumbers.size()]), -1,
                                new ChoicePage.OnChoiceClickListener() {
                                    @Override
                                    public void onClick(View view, int index) {
                                        String num = choice.getItemText(index);
                                        showPhoneActions(num);
                                        Main.getInstance().closePopupPage(choice);
                                    }
                                });
                        Main.getInstance().popupPage(choice, false);

                    } else
                    {
                        showPhoneActions(phoneNumbers.get(0));
                    }
                }
            } else if (v == selectBtn)
            {
                // Selects one character next to the caret: the one before it when pos is above 0,
                // otherwise the first. Example: pos 5 selects 4 to 5; pos 0 or -1 selects 0 to 1.
                int pos = editor.getCurPos();
                if (pos == -1) pos = 0;
                int pos2 = pos + 1;
                if (pos > 0)
                {
                    pos2 = pos;
                    pos--;
                }
                editor.setSel(pos, pos2);
                editor.refreshSelection();
            } else if (v == colorBtn)
            {
                // Opens the colour grid with no preselected entry; choosing a colour sets it as
                // the foreground of the selection and closes the picker.
                final ColorPage colorPage = new ColorPage(getContext());
                colorPage.setTitle("请选择文字颜色");
                colorPage.setItems(textColors,
                        -1,
                        new ColorPage.OnChooseColorListener() {

                            @Override
                            public void onChoose(int color) {
                                editor.setSelFgColor(color);
                                Main.getInstance().closePopupPage(colorPage);
                            }
                        });
                // isPicking is true only while popupPage runs. onStop skips saving if it is called
                // during that window.
                isPicking = true;
                Main.getInstance().popupPage(colorPage, false);
                isPicking = false;
                editBar.setVisibility(GONE);
            } else if (v == highlightBtn)
            {
                // Same flow as the text colour, but it sets the background colour of the selection
                // and redraws the editor before closing.
                final ColorPage colorPage = new ColorPage(getContext());
                colorPage.setTitle("请选择高亮颜色");
                colorPage.setItems(highlightColors,
                        -1,
                        new ColorPage.OnChooseColorListener() {

                            @Override
                            public void onChoose(int color) {
                                editor.setSelBgColor(color);
                                editor.invalidate();
                                Main.getInstance().closePopupPage(colorPage);
                            }
                        });
                isPicking = true;
                Main.getInstance().popupPage(colorPage, false);
                isPicking = false;
                editBar.setVisibility(GONE);
            } else if (v == fontSizeBtn)
            {
                // The size is parsed back from the chosen caption. With no selected characters
                // editor.setTextSize is used; otherwise only the selection changes through
                // setSelTextSize.
                final ChoicePage choice = new ChoicePage(getContext());
                String[] sizes = new String[]{"8", "9", "10", "11", "12",
                        "14", "16", "18", "20", "22", "24", "26", "28",
                        "36", "48", "72"};
                choice.setTitle("请选择字号");
                choice.setSingleChoiceItems(sizes, -1, new ChoicePage.OnChoiceClickListener() {
                    @Override
                    public void onClick(View view, int index) {
                        int size = Integer.parseInt(choice.getItemText(index));
                        ArrayList<QEditor.PointDraw> chars = editor.getSelChars();
                        if (chars == null || chars.size() == 0)
                        {
                            editor.setTextSize(size);
                        } else
                        {
                            editor.setSelTextSize(size);
                        }
                        Main.getInstance().closePopupPage(choice);
                    }

                });
                Main.getInstance().popupPage(choice, false);
                editBar.setVisibility(GONE);
            } else if (v == underlineBtn)
            {
                // Underline and bold toggle through the editor and then hide the edit bar.
                editor.toggleUnderline();
                editBar.setVisibility(GONE);
            } else if (v == boldBtn)
            {
                editor.toggleBold();
                editBar.setVisibility(GONE);
            } else if (v == deleteLineBtn)
            {
                // Acts on the selected characters, or on every character when nothing is selected.
                // If any character other than CR or LF lacks strikeout, all of them get it; only
                // when all already have it are they cleared. A mixed selection therefore ends
                // fully struck through.
                ArrayList<QEditor.PointDraw> chars = editor.getSelChars();
                if (chars == null || chars.size() == 0)
                {
                    chars = editor.getChars();
                }
                boolean delete = false;
                if (chars != null)
                {
                    for (QEditor.PointDraw c : chars)
                    {
                        if (c.strikeOut == false
                                && c.c != '\r'
                                && c.c != '\n')
                        {
                            delete = true;
                            break;
                        }
                    }
                }
                for (QEditor.PointDraw c : chars)
                {
                    c.strikeOut = delete;
                }
                // After the manual change the editor is redrawn, the selection is cleared, and
                // both the edit bar and the selection menu close.
                editor.invalidate();
                editor.setSel(-1, -1);
                editBar.setVisibility(GONE);
                selectionMenu.setVisibility(GONE);
            } else if (v == strikeBtn)
            {
                // The edit-bar strikethrough uses the editor's own toggle instead of the loop
                // above.
                editor.toggleStrikethrough();
                editBar.setVisibility(GONE);
                selectionMenu.setVisibility(GONE);
            } else if (selectionCopyBtn == v
                    || editCopyBtn == v)
            {
                // Shared by the read-only and edit-mode copy items. It copies, clears the
                // selection and hides every menu and the edit bar.
                editor.copy();
                editor.setSel(-1, -1);
                selectionMenu.setVisibility(GONE);
                editBar.setVisibility(GONE);
                editMenu.setVisibility(GONE);
            } else if (cutBtn == v)
            {
                // Cut copies first and then deletes the selection; only the edit menu is hidden.
                editor.copy();
                editor.delSel();
                editMenu.setVisibility(GONE);
            } else if (undoBtn == v)
            {
                editor.undo();
                editBar.setVisibility(GONE);
            } else if (redoBtn == v)
            {
                editor.redo();
                editBar.setVisibility(GONE);
            } else if (insertImageBtn == v)
            {
                editBar.setVisibility(GONE);

                // At the image limit it shows a toast and returns before any picker is started.
                if (editor.getImageCount() >= Constant.MAX_IMAGE)
                {
                    Toast.makeText(getContext(),
                            "最多只能添加15张图片",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // The request code 1111 here must match the check in onActivityResult_2, or the
                // picked image is never imported.
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                ((Activity) getContext()).startActivityForResult(intent, 1111);

            } else if (v == dateText)
            {
                // Hides the keyboard, then loads note.time into a Calendar; note.time is in
                // seconds, so it is multiplied by 1000. The date dialog writes year, month and day
                // into that Calendar and opens a 24-hour time dialog. Only setting the time stores
                // the result, so cancelling the second dialog leaves note.time unchanged.
                Utils.hideInput((Activity) getContext());
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(note.time * 1000));
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        getContext(),
                        android.R.style.Theme_Material_Light_Dialog_Alert,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view,
                                                  int year, int month, int dayOfMonth) {
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, month);
                                calendar.set(Calendar.DATE, dayOfMonth);

                                TimePickerDialog td =
                                        new TimePickerDialog(getContext(),
                                                android.R.style.Theme_Material_Light_Dialog_Alert,
                                                new TimePickerDialog.OnTimeSetListener() {
                                                    @Override
                                                    public void onTimeSet(TimePicker view,
                                                                          int hour, int minute) {
                                                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                                                        calendar.set(Calendar.MINUTE, minute);
                                                        // Seconds and milliseconds from the old time carry
                                                        // over, because only year, month, day, hour and
                                                        // minute were set; dividing by 1000 drops the
                                                        // milliseconds.
                                                        note.time = calendar.getTimeInMillis() / 1000;
                                                        // A new note is not reported here; its new time
                                                        // stays on the object, and updateTimeText still
                                                        // shows it.
                                                        if (listener != null && isExistingNote)
                                                            listener.onUpdate(note);
                                                        updateTimeText();
                                                    }
                                                },
                                                calendar.get(Calendar.HOUR_OF_DAY),
                                                calendar.get(Calendar.MINUTE),
                                                true
                                        );
                                td.show();
                            }
                        }, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            } else if (v == editSelectAllBtn || v == selectionSelectAllBtn)
            {
                // Select all for both menus; -1 is passed as the end position.
                editor.setSel(0, -1);
            } else if (v == pasteBtn)
            {
                editor.paste();
                editMenu.setVisibility(GONE);
            } else if (v == jumpBtn)
            {
                // The jump item opens the stored jump list only when it is not null.
                if (null != jumpTarget)
                    Main.getInstance().openUrl(jumpTarget);
            }
        }
    };

    //选中号码后的操作：拨号、发短信、加入联系人
    private void showPhoneActions(final String number)
    {
        // Offers four actions for one number, in list order: Utils.call, smsto with an empty body,
        // addContacts and updateContacts. The chooser closes after any choice.
        final ChoicePage choice = new ChoicePage(getContext());
        choice.setTitle("操作");
        choice.setSingleChoiceItems(new String[]{"拨号", "发送信息", "添加到联系人", "添加到现有联系人"}, -1,
                new ChoicePage.OnChoiceClickListener() {
                    @Override
                    public void onClick(View view, int index) {
                        if (index == 0)
                        {
                            Utils.call(getContext(), number);
                        } else if (index == 1)
                        {
                            Utils.smsto(getContext(), number, "");
                        } else if (index == 2)
                        {
                            Utils.addContacts(getContext(), number);
                        } else if (index == 3)
                        {
                            Utils.updateContacts(getContext(), number);
                        }
                        Main.getInstance().closePopupPage(choice);
                    }
                });
        Main.getInstance().popupPage(choice, false);
    }

    /**
     * Editor scroll offset when the selection menu was last shown or moved; onEditorScroll works
     * from its difference with the new value.
     */
    private int scrollY;
    @Override
    public void onShowReadOnlySelMenu(boolean show, final int p1x, final int p1y, final String jumpList) {

        // The jump list is stored before any check, so it holds the latest value even when the
        // menu is hidden or missing.
        this.jumpTarget = jumpList;
        if (selectionMenu == null)
        {
            return;
        }
        if (show)
        {
            // Records the editor scroll at the moment the menu is shown. onEditorScroll
            // measures later scrolling against this value.
            scrollY = editor.getYScroll();
            selectionMenu.setVisibility(VISIBLE);
        } else
        {
            selectionMenu.setVisibility(GONE);
            return;
        }

        // A non-empty jump list gives select all, copy and jump. Otherwise the menu holds select
        // all, copy and strikethrough, plus call when the selection contains a phone-like number.
        if (jumpList != null && jumpList.length() > 0)
        {
            selectionMenu.clearItems();
            selectionSelectAllBtn = selectionMenu.addItem("全选");
            selectionSelectAllBtn.setOnClickListener(clickListener);

            selectionCopyBtn = selectionMenu.addItem("复制");
            selectionCopyBtn.setOnClickListener(clickListener);

            jumpBtn = selectionMenu.addItem("跳转");
            jumpBtn.setOnClickListener(clickListener);
        } else
        {

            selectionMenu.clearItems();
            selectionSelectAllBtn = selectionMenu.addItem("全选");
            selectionSelectAllBtn.setOnClickListener(clickListener);

            selectionCopyBtn = selectionMenu.addItem("复制");
            selectionCopyBtn.setOnClickListener(clickListener);

            deleteLineBtn = selectionMenu.addItem("删除线");
            deleteLineBtn.setOnClickListener(clickListener);

            String selection = editor.getSelText();

            // Collects runs of consecutive ASCII digits and keeps those 7 to 11 digits long; any
            // other character ends a run. Example: "a1234567b89" gives "1234567", and "89" is too
            // short. A number that repeats is added once for each time it appears.
            phoneNumbers.clear();
            StringBuffer sb = new StringBuffer();
            int len = selection.length();
            for (int i = 0; i < len; i++)
            {
                char ch = selection.charAt(i);
                if (ch >= '0' && ch <= '9')
                {
                    sb.append(ch);
                    continue;
                }
                if (sb.length() >= 7 && sb.length() <= 11)
                {
                    phoneNumbers.add(sb.toString());
                }
                sb.setLength(0);
            }
            // A run that reaches the end of the text is not closed by a non-digit inside the loop,
            // so it is checked here.
            if (sb.length() >= 7 && sb.length() <= 11)
            {
                phoneNumbers.add(sb.toString());
            }

            if (phoneNumbers.size() > 0)
            {
                callBtn = selectionMenu.addItem("电话");
                callBtn.setOnClickListener(clickListener);
            }
        }

        // Same delayed measuring as the edit menu: INVISIBLE keeps it in layout, so the runnable
        // sees its real size.
        selectionMenu.setVisibility(INVISIBLE);
        postDelayed(new Runnable() {

            @Override
            public void run() {
                selectionMenu.setVisibility(VISIBLE);
                LayoutParams params = (LayoutParams) selectionMenu.getLayoutParams();

                int menuW = selectionMenu.getWidth();
                params.leftMargin = p1x - menuW / 2;

                // First tries above the touch point, offset by the title bar height, in the same
                // way as the edit menu.
                params.topMargin = p1y - selectionMenu.getHeight() + titleBar.getHeight();
                // If there is no room above, the menu goes 10 scaled units below the first point.
                // If that runs past the bottom, it is centred vertically in the area under the
                // title bar.
                if (params.topMargin < 0) {
                    params.topMargin = p1y + titleBar.getHeight() + Utils.getRealPixel2(10);
                    if (params.topMargin > getHeight() - selectionMenu.getHeight()) {
                        params.topMargin = titleBar.getHeight() + (getHeight() - titleBar.getHeight() - selectionMenu.getHeight()) / 2;
                    }
                }

                // Anything still outside the page height hides the menu instead of drawing it
                // partly off-screen.
                if (params.topMargin < 0
                        || params.topMargin > getHeight() - selectionMenu.getHeight()) {
                    selectionMenu.setVisibility(GONE);
                    return;
                }

                // Clamps the menu inside the page width on both sides.
                if (params.leftMargin < 0) {
                    params.leftMargin = 0;
                }
                if (params.leftMargin + selectionMenu.getWidth() > getWidth()) {
                    params.leftMargin = getWidth() - selectionMenu.getWidth();
                }
                selectionMenu.setLayoutParams(params);
            }
        }, 100);
    }

    public void insertImage(Bitmap bitmap, String thumbImageName,
                            int thumbWidth, int thumbHeight, String fullImgName, int nInsertPos) {
        // Passes everything to the editor unchanged: the caller gives the bitmap, both file names,
        // the display size and the insert position.
        editor.insertImage(bitmap, thumbImageName,
                thumbWidth, thumbHeight, fullImgName, nInsertPos);
    }

    public void importImage(String imgPath)
    {
        // Utils.decodeFile gets a bound of 1920; if either side of the result is still above 1920,
        // it is scaled again with the same bound. A null result imports nothing.
        Bitmap bitmap = Utils.decodeFile(imgPath, 1920);
        if (bitmap != null)
        {
            if (bitmap.getWidth() > 1920 || bitmap.getHeight() > 1920)
            {
                bitmap = Utils.scaleBitmap(bitmap, 1920);
            }
            //按时间 + 随机数组成唯一 id
            String imageId8 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date())
                    + String.format(Locale.CHINA,"%d", ((int) (Math.random() * 10000) % 10000));
            // Both files share the same id, the current time to the second followed by a number
            // from 0 to 9999 with no padding; the thumbnail adds the _640 suffix.
            String thumbImageName = imageId8 + "_640.img";
            String fullImageName = imageId8 + ".img";
            // Both files go into the app's private images directory from getDir, created if
            // missing, with mode 0.
            String fullImagePath = getContext().getDir("images", 0).getAbsolutePath() + "/" + fullImageName;
            String thumbImagePath = getContext().getDir("images", 0).getAbsolutePath() + "/" + thumbImageName;

            // The full image is saved first. Only if that succeeds is the bitmap scaled with 640
            // and saved as the thumbnail, and only if that also succeeds is it inserted, so the
            // editor receives the thumbnail bitmap.
            if (Utils.saveImage(bitmap, fullImagePath, 100))
            {
                bitmap = Utils.scaleBitmap(bitmap, 640);
                if (Utils.saveImage(bitmap, thumbImagePath, 100))
                {
                    int width, height;
                    // The longer side is shown at 150 times the density, and the other side keeps
                    // the ratio. Example: 640 by 480 at density 2 gives 300 by 225; 480 by 640
                    // gives 225 by 300.
                    if (bitmap.getWidth() > bitmap.getHeight())
                    {
                        width = (int) (150 * Utils.sDensity);
                        height = width * bitmap.getHeight() / bitmap.getWidth();
                    } else
                    {
                        height = (int) (150 * Utils.sDensity);
                        width = height * bitmap.getWidth() / bitmap.getHeight();
                    }
                    // The image goes in at the editor's current caret position.
                    editor.insertImage(bitmap, thumbImageName, width, height, fullImageName, editor.getCurPos());
                }
            }
        }
    }

    @Override
    public boolean onActivityResult_2(int requestCode,
                                    int resultCode, Intent data) {
        boolean isHandled = false;
        // Matches the request code used by the insert-image item. Any OK result with data on that
        // request returns true, even when no path could be read; other results return false.
        if (requestCode == 1111 && resultCode == Activity.RESULT_OK
                && data != null)
        {
            Uri uri = data.getData();
            // The file path comes from the MediaStore DATA column of the returned content URI.
            String[] proj = {MediaStore.Images.Media.DATA};
            // A provider with no cursor, no row or no path column gives nothing to import.
            Cursor actualimagecursor = getContext().getContentResolver().query(uri, proj, null, null, null);
            if (actualimagecursor != null) {
                int column = actualimagecursor.getColumnIndex(proj[0]);
                if (actualimagecursor.moveToFirst() && column != -1) {
                    String img_path = actualimagecursor.getString(column);
                    importImage(img_path);
                }
                // The cursor is closed whether or not a row and column were found.
                actualimagecursor.close();
            }
            isHandled = true;
        }
        return isHandled;
    }

    @Override
    public void onStop() {
        // Hides the keyboard, then saves through saveHtml, so each stop outside a picker commits
        // editor changes to the note and the listener.
        super.onStop();
        Utils.hideInput((Activity)getContext());

        if (!isPicking)
        {
            saveHtml();
        }//if
    }

    /**
     * Owner callbacks. onUpdate receives the same note object after its HTML or time has changed;
     * onDelete runs after the user confirms deletion.
     */
    public interface EditListener
    {
        public void onUpdate(TimelineItem note);
        public void onDelete(TimelineItem note);
    }// EditListener

    public void setInfo(TimelineItem note)
    {
        // Line spacing is set on each call, before any HTML is loaded.
        editor.setLineSpace(Utils.getRealPixel2(3));
        if (note != null)
        {
            // A given note is edited in place, and its HTML is loaded into the editor.
            isExistingNote = true;
            this.note = note;
            editor.setHtmlText(note.html);
        } else
        {
            // With null, a new item is made with a fresh id, dated today at 18:00; the seconds of
            // the current time remain, and the division by 1000 drops the milliseconds. The editor
            // text is left as it is.
            isExistingNote = false;
            this.note = new TimelineItem();
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 18);
            c.set(Calendar.MINUTE, 0);
            this.note.time = c.getTimeInMillis() / 1000;
            this.note.id = Utils.createId();
        }
        updateTimeText();
    }//setInfo

    public void setOnEditListener(EditListener l)
    {
        this.listener = l;
    }
    private void updateTimeText() {
        // Formats note.time (seconds times 1000) with a fixed Chinese date pattern, independent of
        // the device locale.
        String text = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA)
                .format(Long.valueOf(note.time * 1000));
        dateText.setText(text);
        // Puts the edit icon to the right of the date text on each update.
        dateText.setCompoundDrawablePadding(Utils.getRealPixel2(10));
        dateText.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.timeline_timeedit, 0);
    }

    public void setText(String text) {
        // Replaces the editor content without touching note; the next saveHtml compares the new
        // content with note.html.
        editor.setHtmlText(text);
    }

    private class MenuBar extends FrameLayout
    {
        /**
         * Appends a caption as a TextView. Each item after the first is preceded by a 1-pixel
         * light-grey divider, stored in that item's tag as a one-element View array. The TextView
         * is returned so the caller can attach clickListener.
         */
        public View addItem(String caption)
        {
            View newItem;
            if (this.items.size() > 0)
            {
                // The divider is 84 real pixels tall, while the items are 80, both centred
                // vertically in the row.
                LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(
                        1,
                        Utils.getRealPixel(84));
                lineParam.gravity = Gravity.CENTER_VERTICAL;
                IconButton line = new IconButton(getContext());
                line.setBackgroundColor(Color.LTGRAY);
                itemsLayout.addView(line, lineParam);

                LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        Utils.getRealPixel(80));
                itemParam.gravity = Gravity.CENTER_VERTICAL;
                TextView btn = new TextView(getContext());
                btn.setPadding(Utils.getRealPixel2(24), 0, Utils.getRealPixel2(24), 0);
                itemsLayout.addView(btn, itemParam);
                btn.setGravity(Gravity.CENTER);
                btn.setText(caption);
                btn.setSingleLine();
                btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        14);
                btn.setTextColor(0xff333333);
                btn.setTag(new View[]{line});
                newItem = btn;
            } else
            {
                LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        Utils.getRealPixel(80));
                itemParam.gravity = Gravity.CENTER_VERTICAL;
                TextView btn = new TextView(getContext());
                btn.setPadding(Utils.getRealPixel2(24), 0, Utils.getRealPixel2(24), 0);
                itemsLayout.addView(btn, itemParam);
                btn.setGravity(Gravity.CENTER);
                btn.setText(caption);
                btn.setSingleLine();
                btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        14);
                btn.setTextColor(0xff333333);
                newItem = btn;
            }
            items.add(newItem);
            return newItem;
        }

        public MenuBar(Context context)
        {
            super(context);
            initLayout(context);
        }

        /**
         * Sets the background drawable, then a wrapper 86 scaled units tall that centres a
         * horizontal row of items. setClickable makes the bar take taps on its gaps instead of
         * passing them to the views beneath.
         */
        public void initLayout(Context context)
        {
            this.setBackgroundResource(R.drawable.framework_editbar_bg);

            LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    Utils.getRealPixel2(86));

            wrapper = new FrameLayout(context);
            this.addView(wrapper, layoutParams);
            FrameLayout.LayoutParams layoutParams2 = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams2.gravity = Gravity.CENTER;

            itemsLayout = new LinearLayout(context);
            wrapper.addView(itemsLayout, layoutParams2);

            setClickable(true);

        }// initLayout

        /**
         * Removes dividers and items together, so the next addItem starts again with no leading
         * divider.
         */
        public void clearItems()
        {
            itemsLayout.removeAllViews();
            items.clear();
        }

        private FrameLayout wrapper;
        private LinearLayout itemsLayout;
        /**
         * Items added since the last clearItems; only its size is read, to decide whether a
         * divider is needed.
         */
        private ArrayList<View> items = new ArrayList<View>();
    }

    /**
     * Views of the current menu and edit-bar items, reassigned each time those menus are rebuilt;
     * clickListener compares each click with them.
     */
    private View boldBtn;
    private View highlightBtn;
    private View fontSizeBtn;
    private View underlineBtn;
    private View strikeBtn;
    private View deleteLineBtn;
    private View editCopyBtn;
    private View cutBtn;
    private View selectBtn;
    private View editSelectAllBtn;
    private View pasteBtn;
    private View redoBtn;
    private View undoBtn;
    private View insertImageBtn;
    /**
     * Caption of the last edit-menu item, which opens the edit bar in the same way as the more
     * button.
     */
    private String ellipsisText = "•••";
    private View ellipsisBtn;
    private View jumpBtn;
    private View selectionCopyBtn;
    private View selectionSelectAllBtn;
    private View colorBtn;
    private View callBtn;
}// class TimelineEditPage
