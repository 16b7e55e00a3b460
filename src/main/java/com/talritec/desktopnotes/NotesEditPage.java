/*
 * Builds and runs a note page with these parts: a yellow top bar, a QEditor filling the rest, a
 * floating quick-edit button, and three overlays. The overlays are an edit-mode selection bar, a
 * read-only selection bar and a drop-down format menu. The editor reports selection and scroll
 * events through the OnEditorListener callbacks, which rebuild and place the bars. One shared
 * click listener then routes every button and menu item, by view identity, to editor calls or
 * popup pages. setNotes binds a NotesLocalInfo and loads its HTML; onClose writes changed HTML
 * back, queues it for sync and tells the OnEditListener.
 */
package com.talritec.desktopnotes;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talritec.ctrls.ChoicePage;
import com.talritec.ctrls.ColorPage;
import com.talritec.ctrls.IconButton;
import com.talritec.ctrls.ImageButton;
import com.talritec.ctrls.QEditor;
import com.talritec.framework.BasePage;
import com.talritec.framework.IPage;
import com.talritec.framework.module.PageLoader;
import com.talritec.photopicker.PhotoPickerPage;
import com.talritec.utils.HtmlParser;
import com.talritec.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NotesEditPage extends BasePage implements QEditor.OnEditorListener {

    /**
     * Rich-text editor holding the note; each formatting action below reads or mutates its
     * character list and then invalidates it so the change is drawn.
     */
    private QEditor editor;
    private RelativeLayout topBar;
    private TextView titleView;
    private ImageButton backButton;

    /**
     * These two bars share one spot at the right of the top bar; setEditMode shows one and hides
     * the other together with the editor's read-only flag.
     */
    private LinearLayout viewModeBar, editModeBar;

    private ImageButton shareButton;
    private ImageButton deleteButton;
    private ImageButton editButton;
    private ImageButton moreButton;

    private ImageButton fastEditButton;

    /**
     * Selection bar for edit mode; it is rebuilt on every onShowSelMenu call, so the item fields
     * it fills are replaced each time.
     */
    private SelectionBar selMenu;
    /**
     * Selection bar for read-only mode; rebuilt in onShowReadOnlySelMenu, with an item set that
     * depends on whether the editor reported a URL.
     */
    private SelectionBar readOnlyMenu;
    private FormatMenu formatMenu;

    /**
     * Format menu items; FormatMenu.show swaps undo and redo against underline and strike-through
     * depending on whether the editor has a selection.
     */
    private TextView undoView, redoView, underlineView, boldView;
    private TextView fontSizeView, colorView;

    private TextView insertImageView;

    private TextView strikeThroughView;


    /**
     * Label of the last edit-bar item, which opens the format menu; addItem counts it as one
     * character shorter than its length, giving it a narrower slot.
     */
    private String ellipsisText = "•••";

    private NotesLocalInfo notes;

    /**
     * Each field points at an item of the latest bar build; the click listener compares by
     * identity, so a view from an earlier build no longer matches any branch.
     */
    private View selectView, selectAllView, pasteView, moreTextView, cutView, copyView;
    private View selectAllReadOnlyView, copyReadOnlyView;
    private View callView, jumpView, deleteLineView;

    /**
     * URL passed with the last read-only selection event, or null; the jump item opens it.
     */
    private String jumpUrl;
    /**
     * Digit runs of 7 to 11 characters found in the current read-only selection; cleared and
     * refilled on each read-only build that has no URL.
     */
    private ArrayList<String> phoneNumbers = new ArrayList<String>();


    /**
     * Called from onClose with the bound note, whether or not its text changed.
     */
    private OnEditListener editListener;

    /**
     * Every constructor builds the whole view tree at once, so all view fields are set as soon as
     * construction returns.
     */
    public NotesEditPage(Context context) {
        super(context);
        initViews(context);
    }

    public NotesEditPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public NotesEditPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }




    /**
     * Children are added in this order: top bar, editor, quick-edit button, then the three
     * overlays. Later children draw above earlier ones, so the overlays float over the editor.
     */
    private void initViews(Context context) {

        setBackgroundColor(0xffffffff);

        // The top bar gets a generated id so the editor and the format menu can be anchored BELOW
        // it.
        RelativeLayout.LayoutParams topBarLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        topBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topBar = new RelativeLayout(context);
        topBar.setId(Utils.generateViewId());
        topBar.setBackgroundColor(0xffffd05e);
        addView(topBar, topBarLayoutParams);


        //back
        RelativeLayout.LayoutParams backButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        backButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backButtonLayoutParams.leftMargin = Utils.getRealPixel2(13);
        // Back is sent to the hosting Activity's onBackPressed, so this page's context must be an
        // Activity.
        backButton = new ImageButton(getContext());
        backButton.setButtonImage(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        topBar.addView(backButton, backButtonLayoutParams);


        //title
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView = new TextView(context);
        titleView.setSingleLine();
        topBar.addView(titleView, titleLayoutParams);
        titleView.setTextColor(0xff333333);
        titleView.setTextSize(18);
        titleView.setText("");
        titleView.setGravity(Gravity.CENTER);


        //viewModeBar
        RelativeLayout.LayoutParams viewModeBarLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        viewModeBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        viewModeBarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Right-aligned bar of view-mode actions; editModeBar sits in the same place and starts
        // GONE.
        viewModeBar = new LinearLayout(context);
        topBar.addView(viewModeBar, viewModeBarLayoutParams);


        // Each button gets its own LayoutParams with a right margin, spacing the buttons from each
        // other and from the bar's edge.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        linearLayoutParams.rightMargin = Utils.getRealPixel2(20);
        shareButton = new ImageButton(context);
        shareButton.setButtonImage(R.drawable.editor_share_normal, R.drawable.editor_share_press);
        viewModeBar.addView(shareButton, linearLayoutParams);
        shareButton.setOnClickListener(clickListener);
        shareButton.setId(Utils.generateViewId());


        linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        linearLayoutParams.rightMargin = Utils.getRealPixel2(20);
        deleteButton = new ImageButton(context);
        deleteButton.setButtonImage(R.drawable.editor_del_normal, R.drawable.editor_del_press);
        viewModeBar.addView(deleteButton, linearLayoutParams);
        deleteButton.setOnClickListener(clickListener);
        deleteButton.setId(Utils.generateViewId());


        //editModeBar
        RelativeLayout.LayoutParams editModeBarLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        editModeBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        editModeBarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        editModeBar = new LinearLayout(context);
        topBar.addView(editModeBar, editModeBarLayoutParams);
        // Hidden at first because the page opens read-only; setEditMode(true) shows it.
        editModeBar.setVisibility(View.GONE);




        linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        linearLayoutParams.rightMargin = Utils.getRealPixel2(20);
        moreButton = new ImageButton(context);
        moreButton.setButtonImage(R.drawable.editor_more_normal, R.drawable.editor_more_press);
        editModeBar.addView(moreButton, linearLayoutParams);
        moreButton.setOnClickListener(clickListener);

        RelativeLayout.LayoutParams editorLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        editorLayoutParams.addRule(RelativeLayout.BELOW, topBar.getId());
        editor = new QEditor(getContext());
        addView(editor, editorLayoutParams);
        editor.setOnEditorListener(this);
        // Starts read-only to match the view-mode bar shown above; setEditMode(true) lifts this.
        editor.setReadOnly(true);
        // The auto-index setting is read once here from the global configuration.
        editor.setAutoIndex(Configure.getConfigInfo().boolAutoIndex);


        RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnLayoutParams.topMargin = Utils.getRealPixel2(200);
        btnLayoutParams.rightMargin = Utils.getRealPixel2(20);
        // Floats at the right over the editor; entering edit mode hides it.
        fastEditButton = new ImageButton(context);
        fastEditButton.setButtonImage(R.drawable.editor_fasteditbtn_normal, R.drawable.editor_fasteditbtn_press);
        addView(fastEditButton, btnLayoutParams);
        fastEditButton.setOnClickListener(clickListener);

        { //menu 1

            // WRAP_CONTENT is only the start value: the bar's own addItem and clearItems overwrite
            // the width, and onShowSelMenu overwrites the margins.
            RelativeLayout.LayoutParams selMenuLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            selMenu = new SelectionBar(context);
            addView(selMenu, selMenuLayoutParams);
            selMenu.setVisibility(View.GONE);

        }

        { //menu 2

            RelativeLayout.LayoutParams selMenuLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            readOnlyMenu = new SelectionBar(context);
            addView(readOnlyMenu, selMenuLayoutParams);
            readOnlyMenu.setVisibility(View.GONE);

        }

        { //format menu
            // The menu overlay covers the whole area below the top bar, so a tap outside its panel
            // lands on the overlay and hides it.
            RelativeLayout.LayoutParams formatMenuLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            formatMenuLayoutParams.addRule(RelativeLayout.BELOW, topBar.getId());
            formatMenu = new FormatMenu(context);
            addView(formatMenu, formatMenuLayoutParams);
            formatMenu.setVisibility(View.GONE);
        }

    }



    /**
     * Horizontal bar of text items whose width is computed by hand, not measured. totalWidth
     * starts at twice the padding, and each addItem adds an estimate from the label length. That
     * total is written into both the bar's and the background's LayoutParams. Callers clear it
     * before each new build, and it must already be attached, because getLayoutParams is
     * dereferenced.
     */
    private class SelectionBar extends FrameLayout {

        private LinearLayout container;
        private FrameLayout background;

        /**
         * Holds only the text items, not the dividers; its size decides whether a divider goes
         * before the next item.
         */
        private ArrayList<View> itemViews = new ArrayList<View>();

        private int baseWidth = Utils.getRealPixel2(70);
        private int padding = Utils.getRealPixel2(10);

        /**
         * Running width in pixels, both paddings included; the show callbacks read it through
         * LayoutParams.width to centre the bar.
         */
        private int totalWidth = 0;

        public SelectionBar(Context context) {
            super(context);
            initBar(context);
        }

        public View addItem(String itemtext) {


            // Width estimate: the base slot minus a 48-unit allowance, plus 24 units per
            // character. If getRealPixel2 returned its argument unchanged, a two-character label
            // would get 22 + 48 = 70 px, and so would the three-dot label, counted as 2.
            int wordCount = itemtext.length();

            if(itemtext.equals(ellipsisText)) {
                wordCount--;
            }

            int itemBaseWidth = baseWidth - Utils.getRealPixel2(48);

            int width = itemBaseWidth + wordCount * Utils.getRealPixel2(24);

            // Only the item width is added; the 1-pixel dividers are not counted in the total.
            totalWidth += width;

            {
                // Needs LayoutParams to exist already, which holds once initViews has added the
                // bar to the page.
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = totalWidth;
                setLayoutParams(params);
            }

            {
                ViewGroup.LayoutParams params = background.getLayoutParams();
                params.width = totalWidth;
                background.setLayoutParams(params);
            }


            // A divider goes before every item except the first, so n items get n - 1 dividers.
            View line = null;
            if(itemViews.size() > 0) {
                LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(1, Utils.getRealPixel(35));
                lineLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                line = new IconButton(getContext());
                line.setBackgroundColor(0x80ffffff);
                container.addView(line, lineLayoutParams);
            }

            // Fixed-width slot from the estimate above, centred vertically in the container row.
            LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(width, Utils.getRealPixel(54));
            itemLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            TextView item = new TextView(getContext());
            container.addView(item, itemLayoutParams);
            item.setGravity(Gravity.CENTER);
            item.setText(itemtext);
            item.setSingleLine();
            item.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 12);
            item.setTextColor(0xffffffff);

            itemViews.add(item);


            // After the add, this is the same condition as the divider check: every item but the
            // first carries its preceding divider in its tag, as a one-element array.
            if(itemViews.size() > 1) {
                item.setTag(new View[]{line});
            }

            return item;
        }

        /**
         * Resets to the empty width of the two paddings alone; only the item row is emptied, and
         * the background's drawable view stays.
         */
        public void clearItems() {
            container.removeAllViews();
            itemViews.clear();
            totalWidth = padding * 2;
            {
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = totalWidth;
                setLayoutParams(params);
            }

            {
                ViewGroup.LayoutParams params = background.getLayoutParams();
                params.width = totalWidth;
                background.setLayoutParams(params);
            }
        }

        /**
         * The item row sits inside the background frame, so the width given to the background in
         * addItem also bounds the row. The drawable view fills the frame behind it.
         */
        public void initBar(Context context) {
            totalWidth = padding * 2;
            LayoutParams layoutParams = new FrameLayout.LayoutParams(totalWidth, Utils.getRealPixel2(70));
            background = new FrameLayout(context);
            addView(background, layoutParams);

            {
                FrameLayout.LayoutParams pLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                View pView = new View(context);
                pView.setBackgroundResource(R.drawable.framework_editbar_bg);
                background.addView(pView, pLayoutParams);
            }

            {
                LayoutParams linearLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(57));
                linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                container = new LinearLayout(context);
                background.addView(container, linearLayoutParams);
            }

            // Clickable so taps on gaps between items are consumed by the bar and do not reach the
            // editor underneath.
            this.setClickable(true);

        }

    }


    /**
     * Full-area overlay with a right-aligned vertical panel of format actions; tapping the overlay
     * outside the panel hides it. Its item views are stored in the page's fields so the shared
     * click listener can tell them apart.
     */
    private class FormatMenu extends FrameLayout {


        private LinearLayout menuLayout;

        /**
         * Four dividers whose visibility follows the items they separate; show switches them. The
         * other dividers are not stored and stay visible.
         */
        private View dividerAfterUndo, dividerAfterRedo, dividerAfterDelete, dividerAfterUnderline;


        public FormatMenu(Context context) {
            super(context);
            initMenu(context);
        }

        private void initMenu(Context context) {
            // The panel is clickable (set below), so only taps outside it reach this listener.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    hide();
                }
            });

            {
                // The panel has a fixed width of 200 scaled units and hugs the right edge; its
                // height wraps the visible items.
                LayoutParams layoutParams = new FrameLayout.LayoutParams(Utils.getRealPixel2(200), LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.RIGHT;

                menuLayout = new LinearLayout(context);
                menuLayout.setBackgroundResource(R.drawable.popupmenu_bg);
                menuLayout.setOrientation(LinearLayout.VERTICAL);
                menuLayout.setClickable(true);
                addView(menuLayout, layoutParams);
            }

            { //undo

                // Each item is a full-width white row with centred black text and 20 units of
                // vertical padding, wired to the shared click listener.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL;

                undoView = new TextView(context);
                undoView.setText("撤销");

                undoView.setBackgroundColor(0xffffffff);
                undoView.setGravity(Gravity.CENTER_HORIZONTAL);

                undoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                undoView.setTextColor(0xff000000);
                undoView.setPadding(0, Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20));

                menuLayout.addView(undoView, params);
                undoView.setOnClickListener(clickListener);
            }


            {



                // One-pixel-high divider between items.
                LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
                dividerAfterUndo = new IconButton(context);
                dividerAfterUndo.setBackgroundColor(0xffe0e0e0);
                menuLayout.addView(dividerAfterUndo, lineLayoutParams);

            }

            { //redo

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL;

                redoView = new TextView(context);

                redoView.setBackgroundColor(0xffffffff);
                redoView.setText("重做");
                redoView.setGravity(Gravity.CENTER_HORIZONTAL);

                redoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                redoView.setTextColor(0xff000000);
                redoView.setPadding(0, Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20));

                menuLayout.addView(redoView, params);
                redoView.setOnClickListener(clickListener);
            }


            {



                LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
                dividerAfterRedo = new IconButton(context);
                dividerAfterRedo.setBackgroundColor(0xffe0e0e0);
                menuLayout.addView(dividerAfterRedo, lineLayoutParams);

            }

            {
                // Shown only when the editor has a selection; it is handled by the
                // strikeThroughView branch, which uses the same toggle rule as the read-only
                // strike item.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL;

                strikeThroughView = new TextView(context);

                strikeThroughView.setBackgroundColor(0xffffffff);
                strikeThroughView.setText("删除线");
                strikeThroughView.setGravity(Gravity.CENTER_HORIZONTAL);
                strikeThroughView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                strikeThroughView.setTextColor(0xff000000);
                strikeThroughView.setPadding(0, Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20));

                menuLayout.addView(strikeThroughView, params);
                strikeThroughView.setOnClickListener(clickListener);
            }

            {


                LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
                dividerAfterDelete = new IconButton(context);
                dividerAfterDelete.setBackgroundColor(0xffe0e0e0);
                menuLayout.addView(dividerAfterDelete, lineLayoutParams);

            }

            {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL;

                underlineView = new TextView(context);

                underlineView.setBackgroundColor(0xffffffff);
                underlineView.setText("下划线");
                underlineView.setGravity(Gravity.CENTER_HORIZONTAL);
                underlineView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                underlineView.setTextColor(0xff000000);
                underlineView.setPadding(0, Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20));

                menuLayout.addView(underlineView, params);
                underlineView.setOnClickListener(clickListener);
            }

            {



                LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
                dividerAfterUnderline = new IconButton(context);
                dividerAfterUnderline.setBackgroundColor(0xffe0e0e0);
                menuLayout.addView(dividerAfterUnderline, lineLayoutParams);

            }

            { //bold

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL;

                boldView = new TextView(context);

                boldView.setText("加粗");

                boldView.setBackgroundColor(0xffffffff);
                boldView.setGravity(Gravity.CENTER_HORIZONTAL);

                boldView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                boldView.setTextColor(0xff000000);
                boldView.setPadding(0, Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20));

                menuLayout.addView(boldView, params);
                boldView.setOnClickListener(clickListener);
            }



            {



                // This divider is not stored, so it stays visible whether or not there is a
                // selection.
                LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
                View divider = new View(context);
                divider.setBackgroundColor(0xffe0e0e0);
                menuLayout.addView(divider, lineLayoutParams);

            }

            { //font size

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL;

                fontSizeView = new TextView(context);

                fontSizeView.setText("字号");
                fontSizeView.setBackgroundColor(0xffffffff);
                fontSizeView.setGravity(Gravity.CENTER_HORIZONTAL);
                fontSizeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                fontSizeView.setTextColor(0xff000000);
                fontSizeView.setPadding(0, Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20));

                menuLayout.addView(fontSizeView, params);
                fontSizeView.setOnClickListener(clickListener);
            }



            {



                LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
                View divider = new View(context);
                divider.setBackgroundColor(0xffe0e0e0);
                menuLayout.addView(divider, lineLayoutParams);

            }

            { //font color

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL;

                colorView = new TextView(context);

                colorView.setText("文字颜色");
                colorView.setBackgroundColor(0xffffffff);
                colorView.setGravity(Gravity.CENTER_HORIZONTAL);
                colorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                colorView.setTextColor(0xff000000);
                colorView.setPadding(0, Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20));

                menuLayout.addView(colorView, params);
                colorView.setOnClickListener(clickListener);
            }



            {



                LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
                View divider = new IconButton(context);
                divider.setBackgroundColor(0xffe0e0e0);
                menuLayout.addView(divider, lineLayoutParams);

            }

            {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL;

                insertImageView = new TextView(context);

                insertImageView.setText("插入图片");
                insertImageView.setBackgroundColor(0xffffffff);
                insertImageView.setGravity(Gravity.CENTER_HORIZONTAL);
                insertImageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                insertImageView.setTextColor(0xff000000);
                insertImageView.setPadding(0, Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20));

                menuLayout.addView(insertImageView, params);
                insertImageView.setOnClickListener(clickListener);
            }

        }

        /**
         * Works as a toggle: a call while the menu is visible starts the hide animation instead of
         * showing it again.
         */
        public void show() {

            if(getVisibility() == View.VISIBLE) {
                hide();
                return;
            }

            {


                // With a selection, undo and redo are hidden and underline and strike-through are
                // shown; without one it is the reverse. Bold, size, colour and insert image always
                // show.
                boolean hasSel = editor.isSel();

                undoView.setVisibility(hasSel ? View.GONE : View.VISIBLE);
                redoView.setVisibility(hasSel ? View.GONE : View.VISIBLE);


                underlineView.setVisibility(hasSel ? View.VISIBLE : View.GONE);
                strikeThroughView.setVisibility(hasSel ? View.VISIBLE : View.GONE);

            }

            {


                // The tracked dividers follow the same rule, so no divider is left hanging next to
                // a hidden item.
                boolean hasSel = editor.isSel();

                dividerAfterUndo.setVisibility(hasSel ? View.GONE : View.VISIBLE);
                dividerAfterRedo.setVisibility(hasSel ? View.GONE : View.VISIBLE);
                dividerAfterUnderline.setVisibility(hasSel ? View.VISIBLE : View.GONE);
                dividerAfterDelete.setVisibility(hasSel ? View.VISIBLE : View.GONE);

            }

            // Made visible before animating so the slide can be drawn. The panel moves from one
            // panel height above its place (-1.0 relative to itself) down to it over 300 ms, and
            // fillAfter keeps the end position.
            setVisibility(View.VISIBLE);
            AnimationSet animationSet = new AnimationSet(true);
            Animation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setInterpolator(new AccelerateInterpolator());
            animationSet.addAnimation(animation);
            animationSet.setDuration(300);
            animationSet.setFillAfter(true);
            menuLayout.startAnimation(animationSet);
        }

        /**
         * Does nothing when already hidden. The panel slides up by its own height over 200 ms, and
         * the overlay becomes GONE only in onAnimationEnd, so it still catches taps while sliding.
         */
        public void hide() {
            if(getVisibility() == View.VISIBLE) {
                AnimationSet animationSet = new AnimationSet(true);
                Animation animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                animation.setDuration(200);
                animation.setInterpolator(new AccelerateInterpolator());
                animationSet.setFillAfter(true);
                animationSet.addAnimation(animation);
                menuLayout.startAnimation(animationSet);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        FormatMenu.this.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }


        }

    }

    /**
     * true shows the edit bar, makes the editor writable and hides the quick-edit button; false
     * restores view mode. The selection bars and format menu are left as they are.
     */
    public void setEditMode(boolean mode) {
        viewModeBar.setVisibility(mode ? View.GONE : View.VISIBLE);
        editModeBar.setVisibility(mode ? View.VISIBLE : View.GONE);
        editor.setReadOnly(!mode);
        fastEditButton.setVisibility(mode ? View.GONE : View.VISIBLE);
    }

    /**
     * Thirty opaque ARGB colours offered by the text-colour picker in this order; the chosen int
     * is written straight into each targeted character's fgClr.
     */
    int[] colors = new int[] {

            0xff000000, 0xff993300, 0xff003366, 0xff000080,
            0xff333399, 0xff333333, 0xff800000, 0xffff6600,
            0xff008080, 0xff008000, 0xff0000ff, 0xff808080,
            0xffff0000, 0xffff9c00, 0xff99cc00, 0xff339966,
            0xff3366ff, 0xff999999, 0xffff00ff, 0xffffcc00,
            0xffffff00, 0xff00ff00, 0xff00ccff, 0xffc0c0c0,
            0xffff99cc, 0xffffcc99, 0xffffff99, 0xffccffcc,
            0xff99ccff, 0xffcc99ff
    };

    /**
     * Offers four actions for one number, mapped by index in order: dial, SMS with an empty body,
     * add as a new contact, add to an existing contact. After any choice the menu closes itself.
     */
    private void showContactMenu(final String phone) {

        final ChoicePage menu = new ChoicePage(getContext());
        menu.setTitle("操作");
        menu.setSingleChoiceItems(new String[] {
                "拨号",
                "发送信息",
                "添加到联系人",
                "添加到现有联系人"
        }, -1, new ChoicePage.OnChoiceClickListener() {
            @Override
            public void onClick(View v, int which) {
                switch (which) {
                    case 0:
                        Utils.call(getContext(), phone);
                        break;
                    case 1:
                        Utils.smsto(getContext(), phone, "");
                        break;
                    case 2:
                        Utils.addContacts(getContext(), phone);
                        break;
                    case 3:
                        Utils.updateContacts(getContext(), phone);
                        break;
                }


                Main.getInstance().closePopupPage(menu);

            }
        });


        Main.getInstance().popupPage(menu, false);

    }

    /**
     * Passes an already prepared bitmap and its file names straight to the editor at the given
     * position.
     */
    public void insertImage(Bitmap bitmap, String filename, int width, int height, String thumbName, int pos) {
        editor.insertImage(bitmap, filename, width, height, thumbName, pos);
    }

    /**
     * Decodes the file, stores two copies in the app's images folder on external storage, and
     * inserts the scaled copy at the cursor. Nothing is inserted if decoding returns null or
     * either save fails.
     */
    public void insertImage(String filename) {

        Bitmap bitmap = Utils.decodeFile(filename, Utils.getMaxOutputPhotoSize());
        if(bitmap != null) {

            // The id is a 14-digit local timestamp followed by a random 0 to 9999 without zero
            // padding, so its length varies. Both file names share it and differ only by the _640
            // suffix.
            String id = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
            int rand = (int) (Math.random() * 10000) % 10000;
            id = id + String.format(Locale.CHINA, "%d", rand);

            String largeFileName = id + "_640.img";
            String smallFileName = id + ".img";

            String smallImageFileName = Utils.getSdcardPath() + "/DesktopNotes/appdata/images/" + smallFileName;
            String imageFileName = Utils.getSdcardPath() + "/DesktopNotes/appdata/images/" + largeFileName;

            // The first file holds the bitmap as decoded; the second holds it after
            // scaleBitmap(..., 640), and that scaled bitmap is what the editor receives.
            if (Utils.saveImage(bitmap, smallImageFileName, 100)) {
                bitmap = Utils.scaleBitmap(bitmap, 640);
                if (Utils.saveImage(bitmap, imageFileName, 100)) {
                    int dw, dh;
                    // The longer side is shown at 150 density-scaled pixels, and the other side
                    // keeps the aspect ratio with integer division. A 640x480 bitmap at density 2
                    // gives dw 300 and dh 480*300/640 = 225. A 480x640 bitmap gives dh 300 and dw
                    // 225.
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        dw = (int) (Utils.sDensity * 150.0F);
                        dh = bitmap.getHeight() * dw / bitmap.getWidth();
                    } else {
                        dh = (int) (Utils.sDensity * 150.0F);
                        dw = bitmap.getWidth() * dh / bitmap.getHeight();
                    }
                    // The editor gets the name of the _640 file as its main file name and the
                    // unsuffixed file as the thumb name.
                    editor.insertImage(bitmap,
                            largeFileName, dw, dh, smallFileName, editor.getCurPos());
                }
            }
        }
    }

    /**
     * One listener serves every button and menu item. Branches compare the clicked view by
     * identity against the fields, in order, so a view is handled by the first branch that names
     * it.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Compared by identity, like every branch below.
            if(backButton == view) {
                ((Activity) getContext()).onBackPressed();
            } else if(view == moreTextView || view == moreButton) {

                // Opening the format menu hides the edit selection bar so the two do not overlap.
                formatMenu.show();

                selMenu.setVisibility(View.GONE);
            } else if(view == callView) {
                // With several numbers the user first picks one from a list and then gets the
                // contact menu; with one number it goes straight there; with none nothing happens.
                if(phoneNumbers.size() > 0) {
                    if(phoneNumbers.size() > 1) {
                        final ChoicePage choicePage = new ChoicePage(getContext());
                        choicePage.setTitle("选择号码");
                        choicePage.setSingleChoiceItems(phoneNumbers.toArray(new String[phoneNumbers.size()]), -1, new ChoicePage.OnChoiceClickListener() {
                            @Override
                            public void onClick(View v, int which) {

                                showContactMenu(choicePage.getItemText(which));

                                Main.getInstance().closePopupPage(choicePage);
                            }
                        });

                        Main.getInstance().popupPage(choicePage, false);
                    } else {
                        showContactMenu(phoneNumbers.get(0));
                    }
                }


            } else if(view == selectView) {

                // A position of -1 from the editor is treated as 0. With the cursor at 5 this
                // selects 4..5; at 0 it selects 0..1.
                int curPos = editor.getCurPos();
                if(curPos == -1) {
                    curPos = 0;
                }

                // select the character before the cursor, or the one after it at the start
                int startPos;
                int endPos;

                if(curPos > 0) {
                    startPos = curPos - 1;
                    endPos = curPos;
                } else {
                    startPos = curPos;
                    endPos = curPos + 1;
                }

                editor.setSel(startPos, endPos);

            } else if(view == shareButton) {
                // The share page is loaded through PageLoader and given plain text: the editor's
                // HTML is run through HtmlParser, and the text is passed to setContent by name.
                IPage page = PageLoader.loadPage(PageLoader.PAGE_SHARE, getContext());
                String text = editor.getHtmlText();

                HtmlParser parser = new HtmlParser();
                parser.parse(text);

                page.callMethod("setContent", parser.getText());

                Main.getInstance().popupPage(page);

            } else if(view == colorView) {

                // With no selection the chosen colour goes to every character. The editor is
                // redrawn because the change is a direct field write.
                final ColorPage colorPage = new ColorPage(getContext());

                colorPage.setTitle("请选择文字颜色");

                colorPage.setItems(colors, -1, new ColorPage.OnChooseColorListener() {
                    @Override
                    public void onChoose(int col) {

                        ArrayList<QEditor.PointDraw> sels = editor.getSelChars();

                        if (sels == null || sels.size() == 0) {
                            sels = editor.getChars();
                        }

                        for (QEditor.PointDraw ch : sels) {
                            ch.fgClr = col;
                        }

                        editor.invalidate();


                        Main.getInstance().closePopupPage(colorPage);

                    }
                });

                Main.getInstance().popupPage(colorPage, false);

                // The format menu is hidden at once here, skipping its hide animation; the other
                // branches do the same.
                formatMenu.setVisibility(View.GONE);
            } else if(view == fontSizeView) {

                // The size is parsed back from the chosen label, so every label must be an
                // integer. With no selection the whole editor's size changes through setTextSize;
                // with a selection setSelTextSize is used.
                final ChoicePage choicePage = new ChoicePage(getContext());

                String[] sizes = new String[]{"8", "9", "10", "11", "12", "14", "16", "18"
                                            , "20", "22", "24", "26", "28", "36", "48", "72"};

                choicePage.setTitle("请选择字号");

                choicePage.setSingleChoiceItems(sizes, -1, new ChoicePage.OnChoiceClickListener() {
                    @Override
                    public void onClick(View v, int which) {

                        int size = Integer.parseInt(choicePage.getItemText(which));

                        ArrayList<QEditor.PointDraw> sels = editor.getSelChars();

                        if (sels == null || sels.size() == 0) {
                            editor.setTextSize(size);
                        } else {
                            editor.setSelTextSize(size);
                        }

                        Main.getInstance().closePopupPage(choicePage);
                    }
                });

                Main.getInstance().popupPage(choicePage, false);

                formatMenu.setVisibility(View.GONE);

            } else if(view == underlineView) {

                // The target is the selection, or every character when nothing is selected.
                ArrayList<QEditor.PointDraw> sels = editor.getSelChars();

                if (sels == null || sels.size() == 0) {
                    sels = editor.getChars();
                }

                boolean anyWithoutUnderline = false;

                if(sels != null) {
                    // Toggle rule: if any targeted character lacks underline, all become
                    // underlined. Only when every one already has it are they all cleared. With
                    // three characters of which two are underlined, all three end up underlined.
                    for(QEditor.PointDraw ch : sels) {
                        if(!ch.underLine) {
                            anyWithoutUnderline = true;
                            break;
                        }
                    }
                }

                for(QEditor.PointDraw ch : sels) {
                    ch.underLine = anyWithoutUnderline;
                }

                editor.invalidate();

                formatMenu.setVisibility(View.GONE);

            } else if(view == boldView) {

                // Same toggle rule as underline. If any target is not bold, all become bold; if
                // all are already bold, all are cleared. With two characters, one of them bold,
                // both end up bold.
                ArrayList<QEditor.PointDraw> sels = editor.getSelChars();

                if (sels == null || sels.size() == 0) {
                    sels = editor.getChars();
                }

                boolean anyNotBold = false;

                if(sels != null) {
                    for(QEditor.PointDraw ch : sels) {
                        if(!ch.bold) {
                            anyNotBold = true;
                            break;
                        }
                    }
                }

                for(QEditor.PointDraw ch : sels) {
                    ch.bold = anyNotBold;
                }

                editor.invalidate();

                formatMenu.setVisibility(View.GONE);

            } else if(view == deleteLineView) {

                // The read-only bar's strike item toggles like the format menu's strike-through.
                // It then drops the selection with (-1, -1) and hides both menus.
                ArrayList<QEditor.PointDraw> sels = editor.getSelChars();

                if (sels == null || sels.size() == 0) {
                    sels = editor.getChars();
                }

                boolean anyWithoutStrikeOut = false;

                if(sels != null) {
                    for(QEditor.PointDraw ch : sels) {
                        if(!ch.strikeOut) {
                            anyWithoutStrikeOut = true;
                            break;
                        }
                    }
                }

                for(QEditor.PointDraw ch : sels) {
                    ch.strikeOut = anyWithoutStrikeOut;
                }

                editor.invalidate();

                editor.setSel(-1, -1);

                formatMenu.setVisibility(View.GONE);
                readOnlyMenu.setVisibility(View.GONE);

            } else if(view == strikeThroughView) {

                // The format menu's strike-through item; unlike the read-only variant it keeps the
                // selection.
                ArrayList<QEditor.PointDraw> sels = editor.getSelChars();

                if (sels == null || sels.size() == 0) {
                    sels = editor.getChars();
                }

                boolean anyWithoutStrikeOut = false;

                if(sels != null) {
                    for(QEditor.PointDraw ch : sels) {
                        if(!ch.strikeOut) {
                            anyWithoutStrikeOut = true;
                            break;
                        }
                    }
                }

                for(QEditor.PointDraw ch : sels) {
                    ch.strikeOut = anyWithoutStrikeOut;
                }

                editor.invalidate();

                formatMenu.setVisibility(View.GONE);
                readOnlyMenu.setVisibility(View.GONE);

            } else if(view == copyReadOnlyView || view == copyView) {

                // Copy works from either bar; afterwards the selection is dropped with (-1, -1)
                // and all three overlays are hidden.
                editor.copy();
                editor.setSel(-1, -1);
                readOnlyMenu.setVisibility(View.GONE);
                formatMenu.setVisibility(View.GONE);
                selMenu.setVisibility(View.GONE);

            } else if(view == cutView) {

                // Cut is a copy followed by deleting the selection; only the edit selection bar
                // offers it.
                editor.copy();
                editor.delSel();
                selMenu.setVisibility(View.GONE);

            } else if(view == undoView) {
                // Undo and redo are offered only when nothing is selected, as set in
                // FormatMenu.show.
                editor.undo();
                formatMenu.setVisibility(View.GONE);
            } else if(view == redoView) {
                editor.redo();
                formatMenu.setVisibility(View.GONE);
            } else if(view == insertImageView) {

                // The menu is hidden first so it closes even when the limit check refuses. The
                // images already in the editor count against Constant.MAX_IMAGE.
                formatMenu.setVisibility(View.GONE);

                if(editor.getImageCount() >= Constant.MAX_IMAGE) {
                    Toast.makeText(getContext(), "最多只能添加15张图片", Toast.LENGTH_SHORT).show();
                    return;
                }

                final PhotoPickerPage photoPicker = new PhotoPickerPage(getContext());
                // Picker mode 0. Only the first returned path is inserted, and the picker closes
                // whether or not a path came back.
                photoPicker.setMode(0);
                photoPicker.setOnChooseListener(new PhotoPickerPage.OnChooseImageListener() {
                    @Override
                    public void onChoose(String[] paths) {
                        if(paths.length > 0) {
                            insertImage(paths[0]);
                        }
                        Main.getInstance().closePopupPage(photoPicker);
                    }
                });

                Main.getInstance().popupPage(photoPicker, false);

            } else if(view == deleteButton) {

                // Reads notes.id, so a note must be bound. The page closes itself only when the
                // deletion reports back through the Runnable.
                Main.getInstance().deleteNotes(notes.id, new Runnable() {
                    @Override
                    public void run() {
                        Main.getInstance().closePopupPage(NotesEditPage.this);
                    }
                });

                formatMenu.setVisibility(View.GONE);

            } else if(view == editButton || view == fastEditButton) {
                // clearAnimation stops any animation on the quick-edit button so that GONE takes
                // effect at once; setEditMode has already asked for it to be hidden.
                setEditMode(true);
                fastEditButton.clearAnimation();
                fastEditButton.setVisibility(GONE);
            } else if(view == selectAllView || view == selectAllReadOnlyView) {
                // Both bars' select-all items make the same (0, -1) call.
                editor.setSel(0, -1);
            } else if(view == pasteView) {
                editor.paste();
                selMenu.setVisibility(View.GONE);
            } else if(view == jumpView) {
                // jumpUrl holds the URL from the latest read-only event, so null means no link was
                // reported.
                if(jumpUrl != null) {
                    Main.getInstance().openUrl(jumpUrl);
                }
            }
        }
    };

    /**
     * Loads HTML without binding a note, so onClose saves nothing for text set this way.
     */
    public void setText(String text) {
        editor.setHtmlText(text);
    }

    /**
     * A null note leaves the editor content untouched and makes onClose skip saving and the
     * listener.
     */
    public void setNotes(NotesLocalInfo notes) {
        this.notes = notes;
        if(this.notes != null) {
            editor.setHtmlText(notes.text);
        }
    }

    public void setOnEditListener(OnEditListener listener) {
        editListener = listener;
    }

    @Override
    public void onClose() {
        super.onClose();

        // The keyboard is hidden first. Then, only when the editor's HTML differs from the stored
        // text, the note is updated, time-stamped, saved through NotesManager and queued for sync
        // as a modification.
        Utils.hideInput((Activity) getContext());

        if(notes != null) {

            String htmlText = editor.getHtmlText();

            NotesLocalInfo info = notes;

            if (!info.text.equals(htmlText)) {
                info.text = htmlText;
                // Seconds since the epoch: milliseconds divided by 1000, with the remainder
                // dropped.
                info.modifyTime = Calendar.getInstance().getTimeInMillis() / 1000;

                NotesManager.update(info.id);
                Sync.addSync(info.id, Sync.SyncInfo.SYNC_MOD);
            }

            // Fires for any bound note, changed or not.
            if(editListener != null) {
                editListener.onEditFinish(notes);
            }
        }
    }

    /**
     * Editor scroll offset at the read-only bar's last placement or move; onEditorScroll uses the
     * difference to keep the bar with the text.
     */
    private int lastScrollY;

    @Override
    public void onEditorScroll(int scrollY) {
        // Only the read-only bar follows scrolling. Its top margin shifts by the scroll delta:
        // going from 100 to 130 adds 30, and 130 becomes the base for the next event.
        if(readOnlyMenu.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) readOnlyMenu.getLayoutParams();
            layoutParams.topMargin += (scrollY - lastScrollY);
            lastScrollY = scrollY;
            readOnlyMenu.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onShowReadOnlySelMenu(boolean show, int x, int top, String url) {

        // Stored even when hiding, so the jump branch always sees the URL from the latest event.
        jumpUrl = url;

        if(show) {

            // A negative top is clamped to 0 so the bar stays inside the page.
            if(top < 0) {
                top = 0;
            }

            // Sets the scroll base that onEditorScroll measures from.
            lastScrollY = editor.getYScroll();

            readOnlyMenu.setVisibility(View.VISIBLE);

            // With a link the bar offers select-all, copy and jump. Otherwise it offers
            // select-all, copy, strike-through and, when numbers are found, call.
            if(url != null && url.length() > 0) {
                readOnlyMenu.clearItems();
                selectAllReadOnlyView = readOnlyMenu.addItem("全选");
                selectAllReadOnlyView.setOnClickListener(clickListener);
                copyReadOnlyView = readOnlyMenu.addItem("复制");
                copyReadOnlyView.setOnClickListener(clickListener);
                jumpView = readOnlyMenu.addItem("跳转");
                jumpView.setOnClickListener(clickListener);
            } else {
                readOnlyMenu.clearItems();
                selectAllReadOnlyView = readOnlyMenu.addItem("全选");
                selectAllReadOnlyView.setOnClickListener(clickListener);
                copyReadOnlyView = readOnlyMenu.addItem("复制");
                copyReadOnlyView.setOnClickListener(clickListener);
                deleteLineView = readOnlyMenu.addItem("删除线");
                deleteLineView.setOnClickListener(clickListener);

                // Collects each run of 7 to 11 consecutive ASCII digits; any other character ends
                // a run. For "call 1234567 or 89", 1234567 is kept at the space after it, and 89,
                // only 2 digits, is dropped at the end. A 12-digit run is dropped whole.
                String selText = editor.getSelText();

                phoneNumbers.clear();

                StringBuffer phone = new StringBuffer();

                for(int i = 0; i < selText.length(); i++) {
                    char c = selText.charAt(i);
                    if(c >= '0' && c <= '9') {
                        phone.append(c);
                    } else {
                        if(phone.length() >= 7 && phone.length() <= 11) {
                            phoneNumbers.add(phone.toString());
                        }
                        phone.setLength(0);
                    }
                }

                // The loop checks a run only when a non-digit follows it, so a run at the very end
                // of the text is checked here.
                if(phone.length() >= 7 && phone.length() <= 11) {
                    phoneNumbers.add(phone.toString());
                }

                // The call item is added last, and only when at least one number was found.
                if(phoneNumbers.size() > 0) {
                    callView = readOnlyMenu.addItem("电话");
                    callView.setOnClickListener(clickListener);
                }



            }

            // Centres the bar on x using the width built up by addItem, then clamps it to the
            // page. With width 300 and x 100, the margin of -50 becomes 0. With page width 720 and
            // x 700, the margin is 550, and 550 + 300 > 720 moves it to 420.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) readOnlyMenu.getLayoutParams();
            layoutParams.leftMargin = x - layoutParams.width/2;
            layoutParams.topMargin = top;

            if(layoutParams.leftMargin < 0) {
                layoutParams.leftMargin = 0;
            }

            if(layoutParams.leftMargin + layoutParams.width > getWidth()) {
                layoutParams.leftMargin = getWidth() - layoutParams.width;
            }

            readOnlyMenu.setLayoutParams(layoutParams);


        } else {
            readOnlyMenu.setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds the edit bar on each call in a fixed order. Select appears only without a selection
     * and select-all always. Paste appears only when the clipboard has a primary clip. Copy and
     * cut appear only with a selection. The three-dot item comes last.
     */
    @Override
    public void onShowSelMenu(boolean show, int selX, int top) {

        if(show) {

            if(top < 0) {
                top = 0;
            }

            selMenu.setVisibility(View.VISIBLE);

            // The framework clipboard service is queried only to decide whether paste is offered.
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

            selMenu.clearItems();

            if(!editor.isSel()) {
                selectView = selMenu.addItem("选择");
                selectView.setOnClickListener(clickListener);
            }

            selectAllView = selMenu.addItem("全选");
            selectAllView.setOnClickListener(clickListener);

            if (clipboard.hasPrimaryClip()) {
                pasteView = selMenu.addItem("粘贴");
                pasteView.setOnClickListener(clickListener);
            }

            if(editor.isSel()) {
                copyView = selMenu.addItem("复制");
                copyView.setOnClickListener(clickListener);

                cutView = selMenu.addItem("剪切");
                cutView.setOnClickListener(clickListener);
            }

            moreTextView = selMenu.addItem(ellipsisText);
            moreTextView.setOnClickListener(clickListener);



            // Placement and clamping follow the same rules as the read-only bar, centred on selX.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selMenu.getLayoutParams();
            layoutParams.leftMargin = selX - layoutParams.width/2;
            layoutParams.topMargin = top;

            if(layoutParams.leftMargin < 0) {
                layoutParams.leftMargin = 0;
            }

            if(layoutParams.leftMargin + layoutParams.width > getWidth()) {
                layoutParams.leftMargin = getWidth() - layoutParams.width;
            }

            selMenu.setLayoutParams(layoutParams);

        } else {
            selMenu.setVisibility(View.GONE);
        }

    }

    /**
     * Callback that onClose uses to report the bound note.
     */
    public interface OnEditListener {
        void onEditFinish(NotesLocalInfo notes);
    }


}
