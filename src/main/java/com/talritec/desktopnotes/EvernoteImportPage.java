/*
 * Shows a popup page that lists notes fetched page by page through the Evernote SDK, lets the user
 * tick them, and imports the chosen ones as local notes. loadData fetches the first page on a
 * background thread. showNotes then turns each Note into an ImportItem, parsing its XML content
 * with NoteContentHandler into an HTML string to store and a plain string to show in the row.
 * Scrolling calls loadMore for later pages, with offset, hasMore and loading tracking the paging.
 * The import button either stores text-only selections at once or, when any selected note has
 * resources, hands them to exportNotes, which downloads images on a worker thread through
 * downNoteRes first; either path queues sync entries, sends NEWNOTE and closes the page.
 */
package com.talritec.desktopnotes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;
import com.talritec.ctrls.AlertDialog;
import com.talritec.ctrls.ImageButton;
import com.talritec.ctrls.StatusTips;
import com.talritec.framework.BasePage;
import com.talritec.utils.HtmlParser;
import com.talritec.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Laid out as a title bar on top, an action bar at the bottom, the list between them and a status
 * view centred over the list; the status view hides the list while it is visible.
 */
public class EvernoteImportPage extends BasePage {
    private RelativeLayout titleBar;
    private ImageButton backButton;
    private TextView selectAllButton;
    private LinearLayout bottomBar;
    private TextView switchNotebookButton;
    private TextView importButton;
    private ListView listView;
    private RelativeLayout footerLoading;
    /**
     * Shows the loading, empty and failure states; its visibility listener keeps the list in the
     * opposite state.
     */
    private StatusTips statusTips;
    private View divider;

    /**
     * One list row. info is the local note that will be stored, with HTML text and timestamps in
     * seconds. note is the fetched Note, kept for its resources and guid. text is the title plus
     * plain content shown in the row. selected is the tick state shared by the row view, select
     * all and import.
     */
    private static class ImportItem {
        public NotesLocalInfo info;
        public boolean selected = false;
        public Note note;
        public String text;
    }

    /**
     * Notes requested per fetch; a page shorter than this ends paging by clearing hasMore.
     */
    private final int pageSize = 20;
    /**
     * Count of notes received so far, passed as the start of the next request; loadData resets it
     * to 0 and showNotes adds each page's size.
     */
    private int offset = 0;
    private boolean hasMore;
    /**
     * Guards against overlapping fetches; it is set on the UI thread before a fetch thread starts
     * and cleared on the UI thread after the result arrives.
     */
    private boolean loading;
    /**
     * How many notes may still be imported, Constant.MAX_NOTES unless setMax replaces it; a larger
     * selection is refused with a toast.
     */
    private int maxImport = Constant.MAX_NOTES;
    /**
     * Stops exportNotes from starting a second download thread while one runs; the worker clears
     * it when its loop ends.
     */
    private boolean importing;

    /**
     * One listener is shared by the back, select-all, switch-notebook and import buttons, which it
     * tells apart by comparing the clicked view.
     */
    private View.OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                ((Activity)getContext()).onBackPressed();
            } else if (v == selectAllButton) {
                // The label doubles as the state: while it reads the select-all text, every item
                // gets ticked; otherwise every item is unticked. refreshButtons then sets the
                // matching label.
                boolean checked = selectAllButton.getText().toString().equals("全选");
                for (ImportItem item : items) {
                    item.selected = checked;
                }
                // Redraws the rows so their icons show the new ticks.
                adapter.notifyDataSetChanged();
                refreshButtons();
            } else if (v == switchNotebookButton) {
                AlertDialog dlg = new AlertDialog(getContext());
                dlg.setText("", "在授权页面输入完账号密码后并登录后，有一个笔记本选项，请在那里选择你要导入的笔记本");
                dlg.setPositiveButton("知道了", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logging out before authenticate forces a fresh authorization, where
                        // another notebook can be picked; the page closes because its list came
                        // from the old session.
                        EvernoteSession.getInstance().logOut();
                        Evernote.getInstance().authenticate((Activity) getContext());
                        Main.getInstance().closePopupPage(EvernoteImportPage.this);
                    }
                });
                dlg.show();
            } else if (v == importButton) {
                // Both lists hold the selected items in reverse list order, because each one is
                // inserted at index 0; with rows A, B and C selected, infos becomes C, B, A.
                // txtOnly stays true only if no selected note has resources.
                ArrayList<NotesLocalInfo> infos = new ArrayList<>();
                ArrayList<ImportItem> items = new ArrayList<>();
                boolean txtOnly = true;
                for (ImportItem item : EvernoteImportPage.this.items) {
                    if (item.selected) {
                        List<Resource> resources = item.note.getResources();
                        if (resources != null && resources.size() > 0) {
                            txtOnly = false;
                        }
                        infos.add(0, item.info);
                        items.add(0, item);
                    }
                }
                // With nothing selected, the click does nothing.
                if (infos.size() == 0) {
                    ;
                } else if (infos.size() > maxImport) {
                    Toast toast = Toast.makeText(getContext(), "最多还能导入" + maxImport + "条便签，便签总数不可超过200条", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (txtOnly) {
                    NotesManager.addNotes(infos.toArray(new NotesLocalInfo[infos.size()]));
                    for (NotesLocalInfo info : infos) {
                        // Each new note is queued for sync as a modification.
                        Sync.addSync(info.id, Sync.SyncInfo.SYNC_MOD);
                    }
                    Event.sendEvent(EventId.NEWNOTE);
                    Main.getInstance().closePopupPage(EvernoteImportPage.this);
                    Toast toast = Toast.makeText(getContext(), "便签导入完毕！", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Notes with resources go through the download path, which stores them only
                    // after every image download succeeds.
                    exportNotes(items);
                }
            }
        }
    };

    /**
     * Every fetched note in the order received; adapter positions index straight into it.
     */
    private ArrayList<ImportItem> items = new ArrayList<>();
    private NoteAdapter adapter;

    public EvernoteImportPage(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Fetches the next page from offset unless a fetch is running or hasMore is false. The network
     * call runs on a new thread, and post hands the result back to the UI thread.
     */
    private void loadMore() {
        if (loading) {
            return;
        }
        if (hasMore) {
            loading = true;
            // The footer row with the spinner shows while the page loads.
            footerLoading.setVisibility(VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<Note> notes = Evernote.getInstance().getNotes(offset, pageSize);
                    loading = true;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            footerLoading.setVisibility(GONE);
                            // loading stays set for another 100 ms after the footer hides, so any
                            // onScroll call in that window returns early from loadMore.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loading = false;
                                }
                            }, 100);
                            // A null page counts as a failed request: only a toast, with offset
                            // and hasMore unchanged, so the next scroll asks for the same page
                            // again.
                            if (notes == null) {
                                Toast toast = Toast.makeText(getContext(), "加载失败", Toast.LENGTH_LONG);
                                toast.show();
                            } else {
                                showNotes(notes);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Builds the whole page in code and ends by calling loadData, so the first fetch starts during
     * construction.
     */
    private void initViews(final Context context) {
        setBackgroundColor(0xfff0f0f0);

        RelativeLayout.LayoutParams rlp;

        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleBar = new RelativeLayout(context);
        // Generated ids let the list and divider be placed relative to the bars with BELOW and
        // ABOVE rules.
        titleBar.setId(Utils.generateViewId());
        titleBar.setBackgroundColor(0xffffd05e);
        addView(titleBar, rlp);

        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView tv = new TextView(getContext());
        tv.setText("导入印象笔记");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        tv.setTextColor(0xff333333);
        titleBar.addView(tv, rlp);

        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.leftMargin = Utils.getRealPixel2(13);
        backButton = new ImageButton(getContext());
        backButton.setButtonImage(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        backButton.setOnClickListener(onClickListener);
        titleBar.addView(backButton, rlp);

        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        selectAllButton = new TextView(context);
        selectAllButton.setTextColor(Utils.createColorStateList(0xff333333, 0xff555555));
        selectAllButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        selectAllButton.setText("全选");
        titleBar.addView(selectAllButton, rlp);
        selectAllButton.setPadding(
                Utils.getRealPixel2(30),
                Utils.getRealPixel2(20),
                Utils.getRealPixel2(30),
                Utils.getRealPixel2(20)
        );
        selectAllButton.setOnClickListener(onClickListener);

        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar = new LinearLayout(context);
        bottomBar.setBackgroundColor(0xffffffff);
        addView(bottomBar, rlp);
        // Stays hidden until showNotes receives a non-null page.
        bottomBar.setVisibility(View.GONE);

        LinearLayout.LayoutParams llp;

        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        // Both buttons take weight 1, so they split the bar evenly around the thin separator.
        llp.weight = 1;
        switchNotebookButton = new TextView(context);
        switchNotebookButton.setBackground(Utils.newSelector(getContext(),
                new ColorDrawable(0xffffffff),
                new ColorDrawable(0xfff6f6f6)
        ));
        switchNotebookButton.setTextColor(0xff333333);
        switchNotebookButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        switchNotebookButton.setGravity(Gravity.CENTER);
        switchNotebookButton.setSingleLine();
        switchNotebookButton.setText("更换笔记本");
        bottomBar.addView(switchNotebookButton, llp);
        switchNotebookButton.setId(Utils.generateViewId());
        switchNotebookButton.setOnClickListener(onClickListener);

        llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(1), Utils.getRealPixel2(40));
        llp.gravity = Gravity.CENTER_VERTICAL;
        View sep = new View(getContext());
        sep.setBackgroundColor(0xffdddddd);
        bottomBar.addView(sep, llp);
        // The bar's id must exist before the list and divider below add ABOVE rules that reference
        // it.
        bottomBar.setId(Utils.generateViewId());

        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        llp.weight = 1;
        importButton = new TextView(context);
        importButton.setBackground(Utils.newSelector(getContext(),
                new ColorDrawable(0xffffffff),
                new ColorDrawable(0xfff6f6f6)
        ));
        importButton.setTextColor(0xff333333);
        importButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        importButton.setGravity(Gravity.CENTER);
        importButton.setSingleLine();
        importButton.setText("开始导入");
        bottomBar.addView(importButton, llp);
        importButton.setId(Utils.generateViewId());
        importButton.setOnClickListener(onClickListener);

        adapter = new NoteAdapter();

        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.BELOW, titleBar.getId());
        rlp.addRule(RelativeLayout.ABOVE, bottomBar.getId());
        rlp.topMargin = Utils.getRealPixel2(20);
        listView = new ListView(context);
        addView(listView, rlp);
        listView.setAdapter(adapter);
        listView.setFadingEdgeLength(0);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);

        footerLoading = new RelativeLayout(context);
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = Utils.getRealPixel2(10);
        rlp.bottomMargin = Utils.getRealPixel2(10);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        LinearLayout footerWidget = new LinearLayout(context);
        footerLoading.setBackgroundColor(0xffffffff);
        footerLoading.addView(footerWidget, rlp);
        llp = new LinearLayout.LayoutParams(Utils.getRealPixel(50), Utils.getRealPixel(50));
        ProgressBar progressBar = new ProgressBar(context);
        footerWidget.addView(progressBar, llp);
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_VERTICAL;
        tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tv.setTextColor(0xff000000);
        tv.setText("正在加载...");
        footerWidget.addView(tv, llp);
        // The footer is added once and then toggled by visibility rather than removed, so its
        // parent stays non-null.
        listView.addFooterView(footerLoading);
        footerLoading.setVisibility(View.GONE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Any scroll callback with at least one row present asks for more, not only one
                // near the end; the loading and hasMore checks in loadMore keep this from piling
                // up requests.
                if (footerLoading.getParent() != null) {
                    if (items.size() > 0) {
                        loadMore();
                    }
                }
            }
        });

        // A one-pixel line just above the bottom bar, shown and hidden together with it.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        lp.addRule(RelativeLayout.ABOVE, bottomBar.getId());
        divider = new View(context);
        divider.setBackgroundColor(0xffdddddd);
        addView(divider, lp);
        divider.setVisibility(View.GONE);

        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        statusTips = new StatusTips(context);
        addView(statusTips, rlp);
        // Retry starts over from the first page.
        statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            @Override
            public void onRetry() {
                loadData();
            }
        });
        statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
            @Override
            public void onVisibleChanged(boolean visible) {
                // The list is visible exactly while the status view is hidden.
                listView.setVisibility(!visible ? View.VISIBLE : View.GONE);
            }
        });

        loadData();
    }

    /**
     * Hides the action bar, divider and select-all while the status view shows progress, then
     * downloads images for each selected note that has resources on a worker thread. It stops at
     * the first failure and restores the controls with a toast. On success it stores all notes on
     * the UI thread in the order they were passed in.
     */
    private void exportNotes(ArrayList<ImportItem> items) {
        final ArrayList<ImportItem> selectedItems = items;

        statusTips.showLoading("正在下载图片，请稍后...");
        bottomBar.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);

        if (!importing) {
            importing = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success = true;
                    // Only notes with resources are fetched again; downNoteRes may rewrite the
                    // image sizes inside each item's info.text before it is stored.
                    for (ImportItem item : selectedItems) {
                        List<Resource> resources = item.note.getResources();
                        if (resources != null && resources.size() > 0) {
                            // Images go to DesktopNotes/appdata/images under the path from
                            // Utils.getSdcardPath.
                            if (!downNoteRes(item, Utils.getSdcardPath() + "/DesktopNotes/appdata/images")) {
                                success = false;
                                break;
                            }
                        }
                    }
                    // On failure no note is stored, even one whose images already downloaded;
                    // files already written stay on disk.
                    if (!success) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                statusTips.hide();
                                bottomBar.setVisibility(View.VISIBLE);
                                divider.setVisibility(View.VISIBLE);
                                selectAllButton.setVisibility(View.VISIBLE);

                                Toast toast = Toast.makeText(getContext(), "便签导入失败，请重试！", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                    }
                    else
                    {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Keeps the order of the list passed in, which the click handler
                                // built in reverse of the screen order.
                                ArrayList<NotesLocalInfo> infos = new ArrayList<>();
                                for (ImportItem item : selectedItems) {
                                    infos.add(item.info);
                                }
                                NotesManager.addNotes(infos.toArray(new NotesLocalInfo[infos.size()]));
                                for (NotesLocalInfo info : infos) {
                                    Sync.addSync(info.id, Sync.SyncInfo.SYNC_MOD);
                                }
                                Event.sendEvent(EventId.NEWNOTE);
                                Main.getInstance().closePopupPage(EvernoteImportPage.this);
                                Toast toast = Toast.makeText(getContext(), "便签导入完毕！", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                    }

                    // Cleared on the worker right after posting, which can be before the posted UI
                    // work has run.
                    importing = false;
                }
            }).start();
        }
    }

    /**
     * Handles one fetched page on the UI thread. A null page shows the access-failure state; a
     * short page ends paging; an empty first load shows the no-content state; otherwise each note
     * becomes an ImportItem and offset advances. refreshButtons runs in every case.
     */
    private void showNotes(List<Note> notes) {
        if (notes == null) {
            statusTips.showAccessFail();
        } else {
            bottomBar.setVisibility(VISIBLE);
            divider.setVisibility(VISIBLE);

            // With pageSize 20, a page of 7 clears hasMore and loadMore stops. A full page of 20
            // keeps it set, and if the next fetch returns 0 notes, that ends it.
            if (notes.size() < pageSize) {
                hasMore = false;
            }
            // The empty state shows only when nothing has been loaded at all; an empty later page
            // leaves the list as it is.
            if (notes.size() <= 0 && items.size() <= 0) {
                statusTips.showNoContent("当前笔记本无可导入内容", "请更换笔记本，并在授权页面选择其它笔记本");
            } else {
                statusTips.hide();

                for (Note note : notes) {
                    String[] texts = parseNoteContent(note.getContent());
                    ImportItem item = new ImportItem();
                    item.info = new NotesLocalInfo();
                    // Note times are in milliseconds, while the local note stores seconds;
                    // 86400000 becomes 86400.
                    item.info.createDate = note.getCreated() / 1000;
                    item.info.modifyTime = note.getUpdated() / 1000;
                    // The stored text is HTML: the title, a <br>, then the converted content. The
                    // row text instead joins the plain content with a newline.
                    item.info.text = note.getTitle() + ":<br>" + texts[0];
                    item.note = note;
                    item.text = note.getTitle() + ":\n" + texts[1];
                    items.add(item);

                    adapter.notifyDataSetChanged();
                }

                // Advances by the notes actually received, so the next request starts right after
                // them.
                offset += notes.size();
            }
        }
        refreshButtons();
    }

    /**
     * Returns {html, plain} for the note XML. Any exception, including one from null content,
     * leaves result null, and the finally block then supplies two empty strings, so callers can
     * always index [0] and [1].
     */
    private String[] parseNoteContent(String content) {
        String[] result = null;

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The handler matches on localName, which a parser that is not namespace aware may leave
        // empty.
        factory.setNamespaceAware(true);
        ByteArrayInputStream bis = null;
        try {
            // getBytes uses the platform default charset, and the parser decodes the stream from
            // the document's declared encoding.
            bis = new ByteArrayInputStream(content.getBytes());
            SAXParser parser = factory.newSAXParser();
            NoteContentHandler handler = new NoteContentHandler();
            parser.parse(bis, handler);
            result = new String[] { handler.getHtmlText(), handler.getPlainText() };
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e2) {

                }
            }

            if (result == null) {
                result = new String[] { "", "" };
            }
        }

        return result;
    }

    /**
     * Walks the note XML once, building two outputs in parallel. The plain output has a newline
     * after each div. The HTML-like output turns formatting elements into font tags with
     * attributes, and image media into links to files named by resource hash. Results are copied
     * out only when en-note closes, so a document without it yields empty strings.
     */
    private class NoteContentHandler extends DefaultHandler {
        public String getPlainText() {
            return plainText;
        }

        public String getHtmlText() {
            return htmlText;
        }

        private StringBuilder textBuilder;
        private StringBuilder htmlBuilder;
        /**
         * Start as empty strings, so the getters never return null when en-note never closes.
         */
        private String plainText = "";
        private String htmlText = "";

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            textBuilder.append(ch, start, length);
            // Text is escaped for the HTML output but kept raw for the plain one.
            htmlBuilder.append(HtmlParser.escapeText(new String(ch, start, length)));
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);

            // Each closing div ends a line in both outputs: "<div>a</div><div>b</div>" gives plain
            // "a\nb\n" and HTML "a<br>b<br>".
            if (localName.equals("div")) {
                htmlBuilder.append("<br>");
                textBuilder.append("\n");
            } else if (localName.equals("en-note")) {
                plainText = textBuilder.toString();
                htmlText = htmlBuilder.toString();
            } else if (localName.equals("a")) {
                // Closes the two tags that startElement opened for the link.
                htmlBuilder.append("</a></font>");
            } else if (localName.equals("span") || localName.equals("s") || localName.equals("u") || localName.equals("i") || localName.equals("b")) {
                // Each of these elements opened exactly one font tag in startElement.
                htmlBuilder.append("</font>");
            }
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            // Fresh builders for each document, so a reused handler starts empty.
            textBuilder = new StringBuilder();
            htmlBuilder = new StringBuilder();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            if (localName.equals("en-note")) {
                // Clearing at the start of en-note drops any text that came before the root
                // element.
                textBuilder.setLength(0);
                htmlBuilder.setLength(0);
            } else if (localName.equals("en-media")) {
                String type = attributes.getValue("type");
                String hash = attributes.getValue("hash");

                // Only image media produce markup; other media types leave nothing in the HTML
                // output.
                if (type.startsWith("image/")) {
                    // The extension is .png for image/png and .jpg for every other image type.
                    String ext = ".jpg";
                    if (type != null && type.equals("image/png")) {
                        ext = ".png";
                    } else if (type != null && type.equals("image/jpeg")) {
                        ext = ".jpg";
                    }
                    if (hash != null) {
                        // With hash "ab12" and image/png, the tag links to "ab12.png" and shows
                        // "ab12_640.png" at 150 by 150; downNoteRes later swaps in the scaled
                        // size.
                        String fileName640 = hash + "_640" + ext;
                        String fileName = hash + ext;
                        htmlBuilder.append(
                                "<a href=\"" + fileName + "\">" +
                                        "<img src=\"" + fileName640 + "\" width=\"150\" height=\"150\"/>" +
                                        "</a>"
                        );
                    }
                }

            } else if (localName.equals("a")) {
                String href = attributes.getValue("href");
                // endElement closes both tags, so a link with no href opens them too.
                if (href != null) {
                    htmlBuilder.append("<font underline=\"1\"><a href=\"" + href + "\">");
                } else {
                    htmlBuilder.append("<font><a>");
                }
            } else if (localName.equals("span")) {
                // One font tag for each span, with the size and colour it gives, as endElement
                // closes one.
                String font = "<font";
                String style = attributes.getValue("style");
                // For "font-size: 16px;", the text between the key and the semicolon trims to "16"
                // and goes through Utils.pxToPt. Without a semicolon after the key, endIndex is -1
                // and the size is skipped.
                if (style != null && style.contains("font-size:")) {
                    int startIndex = style.indexOf("font-size:");
                    int endIndex = style.indexOf(";", startIndex);
                    if (startIndex != -1 && endIndex != -1) {
                        String valueStr = style.substring(startIndex + "font-size:".length(), endIndex);
                        valueStr = valueStr.trim().toLowerCase().replace("px", "");
                        try {
                            int value = Utils.pxToPt(Integer.parseInt(valueStr));
                            font += " size=\"" + value + "\"";
                        } catch (NumberFormatException e) {
                            // a size in another unit than px is left out
                        }
                    }
                }
                if (style != null && style.contains("color:")) {
                    // Only the form "color: rgb(r, g, b);" with one space after the colon is read,
                    // and endIndex - 1 drops the closing parenthesis. "color: rgb(255, 0, 16);"
                    // becomes color="#ff0010".
                    int startIndex = style.indexOf("color: rgb(");
                    int endIndex = style.indexOf(";", startIndex);
                    if (startIndex != -1 && endIndex != -1) {
                        String valueStr = style.substring(startIndex + "color: rgb(".length(), endIndex - 1);
                        String[] vstrs = valueStr.split(",");
                        StringBuilder sb = new StringBuilder();
                        sb.append(String.format(Locale.getDefault(), "%02x", Integer.parseInt(vstrs[0].trim())));
                        sb.append(String.format(Locale.getDefault(), "%02x", Integer.parseInt(vstrs[1].trim())));
                        sb.append(String.format(Locale.getDefault(), "%02x", Integer.parseInt(vstrs[2].trim())));
                        font += " color=\"#" + sb.toString() + "\"";
                    }
                }
                // The tag is appended even with no attributes, so the counts of opened and closed
                // font tags stay equal.
                htmlBuilder.append(font + ">");
            } else if (localName.equals("s")) {
                htmlBuilder.append("<font strikeout=\"1\">");
            } else if (localName.equals("u")) {
                htmlBuilder.append("<font underline=\"1\">");
            } else if (localName.equals("i")) {
                htmlBuilder.append("<font italic=\"1\">");
            } else if (localName.equals("b")) {
                htmlBuilder.append("<font bold=\"1\">");
            }
        }
    }

    /**
     * Rows come from items by position; getItem and getItemId return fixed values, so nothing may
     * rely on them.
     */
    private class NoteAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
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
            // A recycled view is reused only if it is a NoteItemView; otherwise a new one is
            // built.
            if (convertView == null || !(convertView instanceof NoteItemView)) {
                convertView = new NoteItemView(getContext());
            }

            NoteItemView itemView = (NoteItemView) convertView;
            itemView.bind(items.get(position));
            // The first row gets no top margin; the list itself already sits below the title bar
            // with a top margin.
            itemView.setCompact(position == 0);

            return convertView;
        }
    }

    /**
     * A card showing the title, the date and a tick icon. Tapping the row toggles the bound item's
     * selected flag, so the tick state lives in ImportItem rather than in the view and survives
     * recycling.
     */
    private class NoteItemView extends RelativeLayout {
        private TextView titleView, dateView;
        private ImageView checkIcon;
        private RelativeLayout container;
        private ImportItem item;

        public NoteItemView(Context context) {
            super(context);
            initViews(context);
        }

        public NoteItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initViews(context);
        }

        public NoteItemView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initViews(context);
        }

        /**
         * Picks the date format by how recent modifyTime is: same day gives the today form, the
         * previous day in the same month gives the yesterday form, the same year gives month and
         * day, and anything else gives the full date with AM/PM. A note from the last day of last
         * month, viewed on the 1st, misses the yesterday branch and gets month and day.
         */
        private void bindData() {
            titleView.setText(item.text);

            SimpleDateFormat fmt = new SimpleDateFormat("yyyy年MM月dd日 a hh:mm", Locale.CHINA);
            Calendar now = Calendar.getInstance();
            Calendar date = Calendar.getInstance();
            // modifyTime is in seconds; 1000L makes the product a long before it becomes
            // milliseconds.
            date.setTimeInMillis(item.info.modifyTime * 1000L);
            int today = now.get(Calendar.DAY_OF_MONTH);
            int day = date.get(Calendar.DAY_OF_MONTH);
            if (now.get(Calendar.YEAR) == date.get(Calendar.YEAR) &&
                    now.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
                    today == day) {
                fmt = new SimpleDateFormat("今天 HH:mm", Locale.CHINA);
            } else if (now.get(Calendar.YEAR) == date.get(Calendar.YEAR) &&
                    now.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
                    today - 1 == day) {
                fmt = new SimpleDateFormat("昨天 HH:mm", Locale.CHINA);
            } else if (now.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
                fmt = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
            }

            dateView.setText(fmt.format(date.getTime()));
        }

        public void initViews(Context context) {
            RelativeLayout.LayoutParams ll;

            ll = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel(150));
            ll.leftMargin = ll.rightMargin = Utils.getRealPixel2(20);
            ll.topMargin = Utils.getRealPixel2(20);
            container = new RelativeLayout(context);
            addView(container, ll);
            container.setBackgroundColor(0xffffffff);

            ll = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel(100));
            ll.topMargin = Utils.getRealPixel2(10);
            ll.leftMargin = Utils.getRealPixel2(15);
            ll.rightMargin = Utils.getRealPixel2(80);
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // Long titles are cut to four lines and end with an ellipsis.
            titleView.setMaxLines(4);
            titleView.setTextColor(0xff444444);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            container.addView(titleView, ll);

            ll = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ll.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ll.leftMargin = Utils.getRealPixel2(15);
            ll.bottomMargin = Utils.getRealPixel2(5);
            dateView = new TextView(context);
            dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            dateView.setTextColor(0xffcccccc);
            container.addView(dateView, ll);

            ll = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ll.addRule(RelativeLayout.CENTER_VERTICAL);
            ll.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ll.rightMargin = Utils.getRealPixel2(19);
            checkIcon = new ImageView(context);
            checkIcon.setImageResource(R.drawable.framework_itemunchecked);
            container.addView(checkIcon, ll);

            setOnClickListener(clickListener);
        }

        /**
         * Must run before isChecked or setChecked, which both read item.
         */
        public void bind(ImportItem item) {
            this.item = item;
            bindData();
            setChecked(this.item.selected);
        }

        /**
         * Both branches set the margin, because a recycled view may still carry the other row's
         * margin.
         */
        public void setCompact(boolean compact) {
            RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) container.getLayoutParams();
            if (!compact) {
                ll.topMargin = Utils.getRealPixel2(20);
            } else {
                ll.topMargin = 0;
            }
            container.setLayoutParams(ll);
        }

        public boolean isChecked() {
            return item.selected;
        }

        /**
         * Writes the model flag and the icon together, so they cannot disagree.
         */
        public void setChecked(boolean checked) {
            item.selected = checked;
            checkIcon.setImageResource(item.selected ? R.drawable.framework_itemchecked : R.drawable.framework_itemunchecked);
        }

        /**
         * Set only on the NoteItemView itself, so the cast of v holds.
         */
        private OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteItemView nv = (NoteItemView) v;
                nv.setChecked(!nv.isChecked());
                refreshButtons();
            }
        };
    }

    /**
     * Recounts from items each time: with 3 items and 2 ticked, all is false and total is 2, so
     * the label offers select-all and the import button shows 2 in dark text. With no items, all
     * stays true, but the button is hidden.
     */
    private void refreshButtons() {
        boolean all = true;
        int total = 0;
        for (ImportItem item : items) {
            if (!item.selected) {
                all = false;
            } else {
                total++;
            }
        }

        selectAllButton.setVisibility(items.size() > 0 ? View.VISIBLE : View.GONE);
        selectAllButton.setText(all ? "取消全选" : "全选");
        // With nothing ticked the text turns grey, but the button stays clickable; its handler
        // then does nothing.
        if (total == 0) {
            importButton.setTextColor(0xff999999);
        } else {
            importButton.setTextColor(0xff333333);
        }
        importButton.setText("开始导入(" + total + ")");
    }

    /**
     * Fetches the note again by guid, asking for resource data but not content. For each image it
     * saves the original bytes and a scaled JPEG copy, then rewrites the matching img tag in the
     * item's stored text with the scaled size. It returns true once the note is fetched, and false
     * for a null note or any exception. It does network and file I/O, so exportNotes calls it from
     * a worker thread.
     */
    public boolean downNoteRes(ImportItem item, String saveDir){
        EvernoteSession session = EvernoteSession.getInstance();
        EvernoteNoteStoreClient noteStoreClient = session.getEvernoteClientFactory().getNoteStoreClient();
        try {
            //下载笔记
            Note newNote = noteStoreClient.getNote(item.note.getGuid(), false, true, false, false);
            if(newNote != null){
                File imagesDir = new File(saveDir);
                if(!imagesDir.exists()){
                    imagesDir.mkdirs();
                }
                List<Resource> resources = newNote.getResources();
                if (resources != null) {
                    for (Resource res : resources) {
                        // The body hash in lower-case hex gives the name the content handler built
                        // from the en-media hash attribute, which ties the files to the tags;
                        // bytes 0x0a, 0xff give "0aff".
                        byte[] bs = res.getData().getBodyHash();
                        StringBuffer sb = new StringBuffer();
                        for (byte b : bs) {
                            sb.append(String.format("%02x", b));
                        }
                        String hash = sb.toString();
                        String mime = res.getMime();
                        if (mime.startsWith("image/") && hash != null) {
                            // 下载原始图片
                            int size = 640;
                            // Both files on disk end in .img; only the size inside the tag is
                            // changed to match.
                            String filePathName = hash + "_" + size + ".img";
                            String sourcePath = hash + ".img";
                            byte[] buffer = res.getData().getBody();
                            try (FileOutputStream orgFos = new FileOutputStream(saveDir + "/" + sourcePath)) {
                                orgFos.write(buffer);
                            }
                            // 保存指定大小的图片
                            Bitmap bmp = Utils.decodeBytes(buffer, size);
                            if (bmp != null) {
                                bmp = Utils.scaleBitmap(bmp, size);
                                try (FileOutputStream fos = new FileOutputStream(saveDir + "/" + filePathName)) {
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                }
                            } else {
                                // 无法解码的图片保留原始文件和默认大小
                                continue;
                            }

                            // The extension is chosen by the same rule as the handler's, so
                            // filePathName equals the src that the handler wrote.
                            String ext = ".jpg";
                            if (mime != null && mime.equals("image/png")) {
                                ext = ".png";
                            } else if (mime != null && mime.equals("image/jpeg")) {
                                ext = ".jpg";
                            }
                            filePathName = hash + "_" + size + ext;
                            int shownWidth;
                            int shownHeight;
                            // Keeps the aspect ratio within 150: a 640x480 bitmap gives 150x112
                            // (480*150/640 truncated), and a 300x600 one gives 75x150.
                            if (bmp.getWidth() < bmp.getHeight()) {
                                shownWidth = bmp.getWidth() * 150 / bmp.getHeight();
                                shownHeight = 150;
                            } else if (bmp.getWidth() > bmp.getHeight()) {
                                shownHeight = bmp.getHeight() * 150 / bmp.getWidth();
                                shownWidth = 150;
                            } else {
                                shownWidth = shownHeight = 150;
                            }
                            String oldTag = "<img src=\"" + filePathName + "\" width=\"150\" height=\"150\"/>";
                            String newTag = "<img src=\"" + filePathName + "\" width=\"" + shownWidth + "\" height=\"" + shownHeight + "\"/>";
                            // replace hits every identical tag, so repeats of the same image in
                            // one note all get the new size.
                            item.info.text = item.info.text.replace(oldTag, newTag);
                        }
                    }
                }
                // True even when some images could not be decoded and kept the default 150 by 150.
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Resets paging and fetches the first page. If a fetch is already running, it returns after
     * resetting offset and hasMore, leaving items and the running fetch as they are.
     */
    public void loadData() {
        statusTips.showLoading();

        offset = 0;
        hasMore = true;
        if (loading) {
            return;
        }
        loading = true;
        items.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Note> notes = Evernote.getInstance().getNotes(offset, pageSize);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike loadMore, clears the flag at once, before the page is shown.
                        loading = false;
                        showNotes(notes);
                    }
                });
            }
        }).start();
    }

    /**
     * Sets the remaining import quota, which the import click checks against the selection size.
     */
    public void setMax(int max) {
        maxImport = max;
    }
}
