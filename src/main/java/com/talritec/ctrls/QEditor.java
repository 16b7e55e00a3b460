/*
 * Implements a scrollable rich-text note editor as a custom Android View that keeps the document
 * as a list of PointDraw cells, one per character or inline image, each carrying its own style and
 * laid-out rectangle. The edit paths (soft-keyboard input through EditorInputConnection, Enter and
 * Backspace, paste, HTML import, undo and redo) change that list and then call layoutText, which
 * flows the cells into lines, recomputes the content height, re-marks URL runs with checkUrl and
 * re-places the caret through setCaretPos. onDraw paints the cells inside the viewport, offset by
 * scrollY, then the caret and the selection handles. dispatchTouchEvent turns touches into taps
 * that place the caret or select words, a one-second hold that selects a character, drags that
 * move a selection handle or scroll, and flings animated on a worker thread. Insert and delete
 * steps are logged in a history list that undo and redo replay, and getHtmlText writes the cells
 * back out as font, a and img tags.
 */
package com.talritec.ctrls;

import static com.talritec.ctrls.QEditor.PointDraw.TYPE_CHAR;
import static com.talritec.ctrls.QEditor.PointDraw.TYPE_IMG;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Scroller;

import com.talritec.desktopnotes.Configure;
import com.talritec.desktopnotes.Main;
import com.talritec.desktopnotes.PLog;
import com.talritec.dn.DnImg;
import com.talritec.photopicker.ImageBrowser;
import com.talritec.photopicker.ImageStore;
import com.talritec.utils.HtmlParser;
import com.talritec.utils.ImageLoader;
import com.talritec.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Listens for global layout so the text area's bottom can follow the visible window frame, for
 * example when the soft keyboard opens; onLongClick is called directly by longPressTask once a
 * touch has been held still for a second.
 */
public class QEditor extends View implements ViewTreeObserver.OnGlobalLayoutListener, View.OnLongClickListener {
	private static final int MAX_INDEX_COUNT = 3;
	/**
	 * Multiplier applied with Utils.sDensity to every text size, both when cells are measured and
	 * when onDraw sets the paint size.
	 */
	private float textZoom = 1.2f;
	/**
	 * Opaque black in ARGB, the text colour used when no styled neighbour cell exists to copy
	 * from.
	 */
	private int defaultColor = 0xFF000000;
	/**
	 * Size value passed to Utils.ptToPx for text inserted where no styled neighbour exists;
	 * initEditor also derives lineHeight from it.
	 */
	private int defaultSize = 10;
	/**
	 * The document: cell i is the character or image at index i, and caret positions are gaps from
	 * 0 to chars.size(); history entries hold references to these same objects.
	 */
	private ArrayList<PointDraw> chars = new ArrayList<PointDraw>();
	/**
	 * Cells that checkUrl underlined in its last pass, kept so the next pass can remove those
	 * underlines before it rescans.
	 */
	private ArrayList<PointDraw> linkChars = new ArrayList<PointDraw>();
	/**
	 * Text area inside the view, inset by Utils.getRealPixel(20) on each side in onSizeChanged;
	 * while it is empty, layout, caret placement and drawing return early. onGlobalLayout may
	 * later move its bottom up to the visible window frame.
	 */
	private Rect contentRect = new Rect();
	/**
	 * Line table rebuilt by layoutText, with top and bottom in unscrolled content coordinates and
	 * an inclusive cell index range per line.
	 */
	private ArrayList<LineInfo> lines = new ArrayList<LineInfo>();
	/**
	 * Full font-metric height at the default size, used for empty lines and for a caret with no
	 * neighbouring cell.
	 */
	private int lineHeight = 0;
	private int lineSpace = 0;
	private DnImg imageDownloader = new DnImg();
	private EditorInputConnection inputConnection = null;
	private InputMethodManager inputMethodManager = null;
	private Paint paint = new Paint();
	/**
	 * Caret as a gap index into chars; -1 until first placed, then clamped by setCaretPos to
	 * 0..chars.size().
	 */
	private int caretPos = -1;
	private ArrayList<HistoryEntry> history = new ArrayList<HistoryEntry>();
	/**
	 * Index of the last applied history entry: undo replays this entry and moves down, redo
	 * replays the next one. After clearHistory it is -1, meaning there is nothing to undo.
	 */
	private int historyIndex = 0;
	/**
	 * scrollX is added to caret positions but not to drawn cells; scrollY is 0 at the top and
	 * negative as content moves up, so a cell appears at its y plus scrollY.
	 */
	private int scrollX = 0;
	private int scrollY = 0;
	/**
	 * Caret top in view coordinates, scroll already applied, with caretHeight as its length;
	 * scrolling shifts it by the same delta as the text.
	 */
	private Point caretPoint = new Point();
	private Point touchPoint = new Point();
	private int caretHeight = 0;
	private boolean caretVisible = false;
	private boolean readOnly = false;
	private boolean openImgInEditMode = false;
	private boolean selectable = true;
	private boolean autoIndex = true;
	/**
	 * Upper bound on the number of cells; inserts are cut short or refused when they would pass
	 * it.
	 */
	private int maxChars = 20000;
	/**
	 * Height of all laid-out lines as computed by layoutText; with contentRect.height() it sets
	 * the scroll range from 0 down to contentRect.height() - contentHeight.
	 */
	private int contentHeight = 0;
	/**
	 * True while a scrollTask worker thread is running, so smoothScroll and fling start a new
	 * thread only when none is active.
	 */
	private boolean flinging = false;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds the view; it
	 * runs the caret blink and the long-press timer.
	 */
	private Handler handler = new Handler();
	private Bitmap selIcon = null;
	/**
	 * Hit and draw rectangles of the two selection handles in unscrolled coordinates; touch tests
	 * and drawing add scrollY. setSel zeroes both before recomputing them.
	 */
	private Rect selStartRect = new Rect();
	private Rect selEndRect = new Rect();
	/**
	 * True while a selection handle is being dragged; tap handling and the selection menu are held
	 * back meanwhile.
	 */
	private boolean selecting = false;
	/**
	 * Selection bounds captured when a handle drag begins, then moved by the drag and passed to
	 * setSel.
	 */
	private int savedSelEnd = -1;
	private int savedSelStart = -1;
	private boolean selFlag = false;
	private boolean readOnlyMenuShown = false;
	/**
	 * Range of the word last chosen by selectWordAt, so a second tap on the same word while the
	 * read-only menu shows clears the selection instead.
	 */
	private int lastSelStart = -1;
	private int lastSelEnd = -1;
	private ImageLoader imageLoader = new ImageLoader();
	// 光标闪烁
	private Runnable blinkTask = new Runnable() {
		public void run() {
			toggleCaretBlink();
			// Re-posting itself every 500 ms keeps the caret toggling until stopCaretBlink removes
			// the pending callback.
			handler.postDelayed(blinkTask, 500);
		}
	};
	
	/**
	 * Runs on a worker thread started by smoothScroll or fling, polling the Scroller every 20 ms
	 * until it finishes and moving scrollY through setYScroll, which forwards the listener call to
	 * the main thread.
	 */
	private Runnable scrollTask = new Runnable() {
		public void run() {
			while (!QEditor.this.scroller.isFinished()) {
            	if (QEditor.this.scroller.computeScrollOffset()) {
            		int m = scrollY;
	                setYScroll(QEditor.this.scroller.getCurrY());
	                int delta = scrollY - m; // 滚动差量
	                // The caret moves by the same delta as the scroll so it stays over the same
	                // text.
	                showCaret(caretPoint.x, caretPoint.y + delta, caretHeight);

	                postInvalidate();
	                
	                try {
                    	Thread.sleep(20);
	                } catch (InterruptedException e) {
	                    break;
	                }
            	}
            }
			
			// Back on the UI thread through post, the selection menu is shown again at its new
			// screen position once scrolling stops.
			post(new Runnable() {
				@Override
				public void run() {
					if (isSel()) {
						showSelMenuAtSelection();
					}					
				}
			});

        	// Clearing the flag lets the next smoothScroll or fling start a new worker.
        	flinging = false;
		}
	};
	
	/**
	 * Collects every touch event so a release can compute the fling speed, capped at
	 * maxFlingVelocity.
	 */
	private VelocityTracker velocityTracker;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private Scroller scroller;
    
	// 触摸滚屏
	private boolean longPressPending = false;	// 长按线程是否被挂起
	private boolean longPressFired = false;		// 按钮是否已被长按
	/**
	 * Scroll offset at ACTION_DOWN; a drag sets scrollY to this value plus the finger's vertical
	 * travel.
	 */
	private Point downScroll = new Point();
	/**
	 * Finger position at ACTION_DOWN, used for the 20-pixel drag threshold and by onLongClick to
	 * place the caret.
	 */
	private Point downPoint = new Point();
	/**
	 * Handle being dragged: 1 for the start handle, 2 for the end handle, -1 for none.
	 */
	private int dragMode = -1;
	/**
	 * Caret position after the previous tap; a tap that lands on the same position shows the
	 * selection menu.
	 */
	private int lastTapPos = -1;
	/**
	 * Offset from the finger to the grabbed handle's top-left corner, added during the drag so the
	 * text is probed where the handle sits rather than under the finger.
	 */
	private Point dragOffset = new Point();
	/**
	 * Posted one second after ACTION_DOWN; a move past 20 pixels clears longPressPending first,
	 * and the task then does nothing.
	 */
	private Runnable longPressTask = new Runnable() {
		public void run() {
			if (longPressPending) {
				// 执行长按操作
				longPressFired = true;				
				onLongClick(QEditor.this);
			}
		}
	};
	private boolean composing;
	/**
	 * Caret position where the current composing text starts and how many cells it added;
	 * commitComposing deletes exactly that run.
	 */
	private int composeStart;
	private int composeLength;
	/**
	 * True when commitInput underlined the composing text only to mark it, so
	 * clearComposingUnderline must remove that underline again.
	 */
	private boolean composingUnderline;
	/**
	 * Turns on anti-aliasing and bitmap filtering for every draw on the canvas.
	 */
	private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); 
	private OnEditorListener editorListener;

	public QEditor(Context context) {
		super(context);
		initEditor(context);
	}
	
	/**
	 * Rebuilds link marks over the whole document and is run from layoutText, so typed or deleted
	 * text is rescanned after each edit.
	 */
	public void checkUrl() {
		for(PointDraw p : linkChars) {
			p.underLine = false;
		}
		linkChars.clear();
		
		// One string character per cell, with images as spaces, so string indices equal chars
		// indices and a URL cannot run across an image.
		StringBuffer str = new StringBuffer();
		for(PointDraw p : chars) {
			if (p.type == TYPE_CHAR) {
				str.append(p.c);
			} else {
				str.append(' ');
			}
		}
		
		int length = str.length();
		int limit = 0;		
		int lastPos = 0;
		boolean found = true;
		while (found) {
			// Each prefix is tried in lowercase, uppercase and capitalised form, taking the first
			// spelling that occurs at all rather than the earliest one.
			int phttp = str.indexOf("http://", lastPos);
			if (phttp == -1) {
				phttp = str.indexOf("HTTP://", lastPos);
			}
			if (phttp == -1) {
				phttp = str.indexOf("Http://", lastPos);				
			}

			int phttps = str.indexOf("https://", lastPos);
			if (phttps == -1) {
				phttps = str.indexOf("HTTPS://", lastPos);
			}
			if (phttps == -1) {
				phttps = str.indexOf("Https://", lastPos);					
			}
			
			int pwww = str.indexOf("www.", lastPos);
			if (pwww == -1) {
				pwww = str.indexOf("WWW.", lastPos);
			}
			if (pwww == -1) {
				pwww = str.indexOf("Www.", lastPos);					
			}
			
			// The three searches are merged into pwww as the smallest index found, and found stays
			// true if any prefix was found. Example: http at 40, no https and www at 12 give pwww
			// 12; with none found all three become length and the loop ends.
			if (!(phttp < length && phttp != -1)) {
				found = false;
				phttp = length;
			}
			
			if (phttps < phttp && phttps != -1) {
				found = true;
			} else {
				phttps = phttp;
			}
			
			if (pwww < phttps && pwww != -1) {
				found = true;
			} else {
				pwww = phttps;
			}
			
			if (found) {
				lastPos = pwww;
				limit = pwww;
				while (lastPos < length) {
					char ch = str.charAt(lastPos);
					if (ch == ' ' || ch == '\r' || ch == '\n') {
						break;
					}
					if (ch > 127) { 	// 远东字符
						break;
					}
					++limit;
					++lastPos;
				}
				
				String u = str.substring(pwww, limit);
				
				for(int i=pwww; i<limit; ++i) {
					PointDraw p = chars.get(i);
					p.link = u;
					linkChars.add(p);
					p.underLine = true;
				}
			}
		}
	}
	
	private void onViewportMoved() {

	}

	/**
	 * Animates scrollY from its current value to newY through the Scroller, starting the worker
	 * thread only when none is running; does nothing before the first layout.
	 */
	public void smoothScroll(int newY) {
		if (!contentRect.isEmpty()) {
			PLog.out("editor", "mScrollY:" + scrollY);
			PLog.out("editor", "scroll:" + newY);
			
			scroller.abortAnimation();
			scroller.startScroll(scrollX, scrollY, 0, newY - scrollY);
			if (!flinging) {
				flinging = true;
				Thread thread = new Thread(scrollTask);
				thread.start();
			}
		} 
	}
	
	public void fling(int velocityX, int velocityY) {
		if (!contentRect.isEmpty()) {
			// Flings only when the content is taller than the viewport, with horizontal bounds
			// 0..0 and vertical bounds from contentRect.height() - contentHeight up to 0. Example:
			// content 2000 and viewport 800 allow scrollY from -1200 to 0.
			if (contentRect.bottom - contentRect.top < contentHeight) {
				scroller.abortAnimation();
				scroller.fling(
						scrollX,
						scrollY,
						velocityX,
						velocityY,
						0,
						0,
						-contentHeight + contentRect.height(),
						0);
            
				if (!flinging) {
					flinging = true;
					Thread thread = new Thread(scrollTask);
					thread.start();
				}
			}
		}
	}
	
	private void toggleCaretBlink() {
		if (!contentRect.isEmpty()) {
			caretVisible = !caretVisible;
			invalidate();
		}
	}
	
	private void beginDragSelect() {
		selecting = true;
	}
	
	private void endDragSelect() {
		if (selecting) {
			selecting = false;
		}
	}

	/**
	 * Setting historyIndex to -1 makes canUndo false and lets the next recordEdit start the list
	 * at entry 0.
	 */
	private void clearHistory() {
		history.clear();
		historyIndex = -1;
	}
	
	// 滚动越界时回弹到边界
	private boolean clampScroll() {
		// Returns true when a rebound animation was started. Content shorter than the viewport
		// always returns to 0; otherwise a scrollY above 0 returns to 0 and one below
		// contentRect.height() - contentHeight returns to that limit.
		boolean out = true;
		if (contentRect.height() > contentHeight && scrollY != 0 ) {
			smoothScroll(0);
		} else if (scrollY > 0) {
			smoothScroll(0);
		} else if (scrollY < -contentHeight + contentRect.height() 
				&& contentRect.height() < contentHeight) {
			smoothScroll(-contentHeight + contentRect.height());
		} else {
			out = false;
		}
		
		return out;
	}
	
	/**
	 * The composeLength cells from composeStart have their underline reset.
	 */
	private void clearComposingUnderline() {
		if (composing) {
			composing = false;
			// Only the underline commitInput added as a marker is removed; composing text that
			// inherited a real underline keeps it. getHtmlText calls this first so the marker
			// never reaches the exported HTML.
			if (composingUnderline) {
				for (int i = 0; i < composeLength; ++i) {
					PointDraw p = getChar(composeStart + i);
					if (p != null) {
						p.underLine = false;
					}
				}
				invalidate();
			}
		}
	}
	
	/**
	 * Removes the composeLength cells of the previous composing insert, from composeStart, before
	 * the next composing or committed text is inserted.
	 */
	private void commitComposing() {
		if (composing) {
			composing = false;
			for (int i = 0; i < composeLength; ++i) {
				// Deleting at composeStart repeatedly works because each deletion shifts the rest
				// of the run left; each step also goes through deleteChar's history record and
				// relayout.
				deleteChar(composeStart);
			}
		}		
	}	
	
	/**
	 * A linked image at cursor opens in the image browser over the note's local images; returns
	 * whether the tap was on a linked image.
	 */
	private boolean openImageAt(int cursor) {
		// cursor must be a valid cell index, as hitTest returns. Any image with a non-empty link
		// counts as handled and returns true, even when no local copy exists and no browser opens.
		PointDraw pi = chars.get(cursor);
		if (pi.link != null
				&& pi.link.length() > 0) {
			if (pi.type == TYPE_IMG) {	// 图片							
				String path = findLocalImage(pi.link);
				String[] notesImages = getNotesImageFiles();								
				if (path != null
						&& notesImages != null
						&& notesImages.length > 0) {
					ImageStore.ImageInfo[] images = new ImageStore.ImageInfo[notesImages.length];
					int startImg = 0;
					for(int i=0; i<images.length; ++i) {
						images[i] = new ImageStore.ImageInfo();
						images[i].image = notesImages[i];
						
						// The browser starts at the image whose local path matches the tapped one;
						// when the same path occurs more than once, the last match wins.
						if (path.equals(notesImages[i])) {
							startImg = i;
						}
					}
					
					ImageBrowser imgBrowser = new ImageBrowser(getContext());
					imgBrowser.setImages(images, startImg);
					Main.getInstance().popupPage(imgBrowser, false);
				}
				return true;
			}							
		}						
		return false;
	}

	/**
	 * Maps an image reference to its cached file: keep the part after the last backslash, drop
	 * everything from the last underscore up to the extension, pass the result to
	 * Utils.replaceSuffix with ".img" under the images directory, and return that path only if the
	 * file exists. Example: "pic_120.jpg" is first trimmed to "pic.jpg".
	 */
	private String findLocalImage(String imgUrl) {
		String out = null;
		int p = imgUrl.lastIndexOf('\\');
		if (p != -1) {
			imgUrl = imgUrl.substring(p+1);
			p = imgUrl.lastIndexOf('_');
			int e = imgUrl.lastIndexOf('.');
			if (p != -1) {
				imgUrl = imgUrl.substring(0, p) + imgUrl.substring(e);
			}
			out =  Utils.getSdcardPath() + "/DesktopNotes/appdata/images/" + 
					Utils.replaceSuffix(imgUrl, ".img");
			File f = new File(out);
			if (f.exists() == false) {
				out = null;
			}
		} else {
			p = imgUrl.lastIndexOf('_');
			int e = imgUrl.lastIndexOf('.');
			if (p != -1) {
				imgUrl = imgUrl.substring(0, p) + imgUrl.substring(e);
			}
			out =  Utils.getSdcardPath() + "/DesktopNotes/appdata/images/" + 
					Utils.replaceSuffix(imgUrl, ".img");
			File f = new File(out);
			if (f.exists() == false) {
				out = null;
			}
		}
		
		return out;
	}
	
	/**
	 * Local paths of the image cells whose cached file exists, in document order; images without a
	 * link or a cached file are left out.
	 */
	private String[] getNotesImageFiles() {
		ArrayList<String> out = new ArrayList<String>();
		
		for(PointDraw pi : chars) {
			if (pi.type == TYPE_IMG && pi.link != null) {
				String path = findLocalImage(pi.link);
				if (path != null) {
					out.add(path);
				}
			}
		}

		return out.toArray(new String[out.size()]);
	}
	
	/**
	 * Deletes the cell before the caret, or the selection if there is one. When the caret sits
	 * right after a list marker such as a line break followed by "12.", the whole marker goes and
	 * the later items are renumbered down.
	 */
	private void handleBackspace() {
		if (readOnly) {
			return;
		}
		
		if (caretPos-1 >= 0) {
			PointDraw pi = chars.get(caretPos-1);
			if (pi.c == '.') {
				int p = caretPos-2;
				int count = 0;
				boolean line = false;

				// Walks back over one to three digits before the dot; the marker counts only when
				// a line break precedes them, so a marker at the very start of the document is not
				// recognised here.
				while (p >= 0 && count <=3) {
					pi = chars.get(p);
					if (pi.c == '\n') {
						if (count == 0) {
							break;
						}
						line = true;
						break;
					}
					if (pi.c >= '0' && pi.c <= '9') {
						count++;
						--p;
					} else {
						break;
					}
				}

				if (line) {
					// getCurIndex finds this same marker's number N, and renumberList(N + 1,
					// false) turns the following items N+1, N+2 into N, N+1.
					int curIndex = getCurIndex();
					if (curIndex != -1) {
						renumberList(curIndex+1, false); 
					}

					// Each deleteChar(caretPos - 1) moves the caret back one, so these steps
					// remove the dot and all but the first digit, and the delete below removes the
					// last one. Example: a line starting "12." with the caret after the dot loses
					// '.', then '2', then '1'.
					for(int i=0; i<count; ++i) {
						deleteChar(caretPos-1);
					}
				}
			}
		}
		
		if (isSel()) {
			delSel();
		} else {
			// At caretPos 0 the offset is -1, which deleteChar ignores.
			deleteChar(caretPos-1);
		}	
		
		invalidate();
	}
	
	/**
	 * Inserts a line break at the caret, continuing a numbered list when autoIndex is on; the
	 * style source is read before any selection is deleted.
	 */
	private void handleEnter() {
		if (readOnly) {
			return;
		}
		
		PointDraw pi = findTextChar(caretPos);

		if (isSel()) {
			delSel();
		}
		
		String str = "\n";
		// Numbering continues only when the character before the caret is not a line break, and
		// uses the last marker that starts any line before the caret. Example: the caret after
		// "3.milk" bumps later items 4, 5 to 5, 6 and inserts a line break plus "4.".
		if (autoIndex == true) {
			boolean index = true;
			if (caretPos-1 >= 0) {
				PointDraw prev = chars.get(caretPos-1);
				if (prev.c == '\r' || prev.c == '\n') {
					index = false;
				}
			}
			
			if (index) {
				int curIndex = getCurIndex();
				if (curIndex != -1) {
					renumberList(curIndex+1, true); 
					str = String.format("\n%d.", curIndex+1);
				}
			}
		}
		
		// New text copies the neighbour's style and link, but drops the underline when that
		// neighbour carries a link.
		if (pi != null) {
			boolean underline = pi.underLine;
			boolean u = true;
			if (pi.link != null) {
				u = false;
			} else {
				u = underline;
			}
			
			insertString(str, caretPos, pi.font, 
					pi.size, pi.fgClr, pi.bgClr, pi.bold,
					u, pi.strikeOut, pi.italic, pi.link);
		} else {
			insertString(str, caretPos, null, defaultSize, defaultColor, 
					0, false, false, false, false, null);
		}
	}
		
	private void placeCaretAt(int x, int y) {
		/*
		 * 1. hitTest
		 * 2. 输入点在行尾
		 * 3. 输入点在字符中间的换行符上面
		 */
		int pos = findCharAt(x, y);
		if (pos != -1) {
			int lineIndex = findLineByY(y);
			int charLine = findLineIndex(pos);
			int n = chars.size();
			caretPos = pos;
			int height = lineHeight;
			int cursorX = contentRect.left;
			int cursorY = contentRect.top;

			if (pos >= 0 && pos < n) {	// 在区间内
				PointDraw pi = chars.get(pos);
				// Tapping past the end of a wrapped line makes findCharAt return the first cell of
				// the next line; the caret is then drawn after the previous cell, on the tapped
				// line.
				if (charLine > lineIndex && lineIndex != -1 && pos > 0) {	// 行尾
					pi = chars.get(pos - 1);
					height = pi.h;
					cursorX = pi.x + pi.w;
					cursorY = pi.y;
				} else {
					height = pi.h;
					cursorX = pi.x;
					cursorY = pi.y;
				}
				
				// Beside an image the caret takes the height of the first text cell from pos
				// onward, or of the last cell when no text follows, and is bottom-aligned with the
				// image.
				if (pi.type == TYPE_IMG) {
					PointDraw first = null;
					for(int i=pos; i<chars.size(); ++i) {
						first = chars.get(i);
						if (first.type == TYPE_CHAR) {
							break;
						}
					}
					
					if (first == null) {
						for(int i=pos; i>=0; --i) {
							first = chars.get(i);
							if (first.type == TYPE_CHAR) {
								break;
							}
						}
					}
					
					if (first != null) {
						height = first.h;
						cursorY = pi.y + pi.h - first.h;
					}
				}
			} else if (pos == n) {		// 在最后
				PointDraw pi = chars.get(n - 1);
				if (pi.c == '\n') {	// 换行 
					cursorX = contentRect.left;
					cursorY = pi.y + pi.h + lineSpace;
					height = lineHeight;
				} else {				// 末尾字符位置
					cursorX = pi.x + pi.w;
					cursorY = pi.y;
					height = pi.h;
					if (pi.type == TYPE_IMG) {
						PointDraw pi0 = null;
						for(int i=pos-1; i>=0; --i) {
							pi0 = chars.get(i);
							if (pi0.type == TYPE_CHAR) {
								break;
							}
						}
						
						if (pi0 != null) {
							height = pi0.h;
							cursorY = pi.y + pi.h - pi0.h;
						}
					}
				}
			}

			if (pos != -1) {
				cursorX += scrollX;
				cursorY += scrollY;
			}
			
			if (contentRect.isEmpty()) {
				return;
			}

			// Scrolls just far enough that the whole caret, from cursorY to cursorY + height, lies
			// inside contentRect. Example: bottom 780, height 40 and cursorY 800 lower scrollY by
			// 60 and put the caret at 740.
			if (cursorY < contentRect.top || cursorY >= contentRect.bottom-height) {	// 光标在不可视区域
				if (cursorY < contentRect.top) {
					scrollY -= cursorY-contentRect.top;
					cursorY = contentRect.top;					
				} else if (cursorY >= contentRect.bottom-height) {
					scrollY -= cursorY-(contentRect.bottom-height);
					cursorY = contentRect.bottom-height;
				}
				onViewportMoved();
				invalidate();
			}

			showCaret(cursorX, cursorY, height);
		}
	}

	// 1. 取得滚动过的位置
	// 2. 是否在第一行以上
	// 3. 是否在最后一行以下
	private int findCharAt(int x, int y) {
		// Returns a caret gap index for a point in view coordinates, or -1 when there are no
		// lines. Unlike hitTest, a point beside, above or below the text still maps to the nearest
		// position.
		int i = 0;
		x -= scrollX;
		y -= scrollY;
		boolean left = false;
		int n = chars.size();
		LineInfo line = null;
		int lineIndex = -1;
		
		// 在哪一行
		for(i=0; i<lines.size(); ++i) {
			line = lines.get(i);
			// The y test is strict, so a point exactly on a line's top or bottom edge belongs to
			// no line and may end with no position.
			if (y > line.top && y < line.bottom) {
				lineIndex = i;
				break;
			}
		}
		
		int p = -1;
		if (lineIndex != -1) {
			int startIndex = line.startIdx;
			int endIndex = line.endIdx;
			for(i=startIndex; i<=endIndex; ++i) {
				PointDraw pi = chars.get(i);
				if (x >= pi.x && x <= pi.x + pi.w) {
					p = i;
					break;
				}
			}
			
			// 处理字符边缘情况（可能超出文本）
			if (p == -1) {
				PointDraw pi = chars.get(startIndex);
				if (x <= pi.x) {
					p = startIndex;
					left = true;
				} else {
					p = endIndex;
				}
			}
		} else
		// 不在任何行间
		if (lines.size() > 0) {
			LineInfo lineFirst = lines.get(0);
			LineInfo lineLast = lines.get(lines.size() - 1);
			if (y < lineFirst.top) {	// 在第一行之上
				int startIndex = lineFirst.startIdx;
				int endIndex = lineFirst.endIdx;
				int hit = -1;
				for(i=startIndex; i<=endIndex; ++i) {
					PointDraw pi = chars.get(i);
					if (x >= pi.x && x <= pi.x + pi.w) {
						hit = i;
						break;
					}
				}
				if (hit == -1) {
					PointDraw pi = chars.get(startIndex);
					if (x <= pi.x) {
						p = startIndex;
						left = true;
					} else {
						p = endIndex;
					}
				} else {
					p = hit;
				}
			} else
			if (y > lineLast.bottom) {	// 在最后一行之下
				int startIndex = lineLast.startIdx;
				int endIndex = lineLast.endIdx;
				PointDraw last = chars.get(endIndex);
				// Below a last line that ends in a line break, the position is the end of the
				// document, on the empty line after it.
				if (last.c == '\n') {
					p = n;
				} else {
					int hit = -1;
					for(i=startIndex; i<=endIndex; ++i) {
						PointDraw pi = chars.get(i);
						if (x >= pi.x && x <= pi.x + pi.w) {
							hit = i;
							break;
						}
					}
					
					if (hit == -1) {
						PointDraw pi = chars.get(endIndex);
						if (x <= pi.x) {
							p = startIndex;
							left = true;
						} else {
							p = endIndex;
						}
					} else {
						p = hit;
					}
				}
			}
		}

		if (p != -1) {
			if (p > 0 && p < n) {
				PointDraw pi = chars.get(p);
				PointDraw pi0 = chars.get(p - 1);
				
				// A position between \r and \n steps back to before the \r, so the caret never
				// splits the pair.
				if (pi.c == '\n' && pi0.c == '\r') {
					--p;
				}
			}
			
			if (p < n) {
				PointDraw pi = chars.get(p);
				if (pi.type == TYPE_CHAR
					&& pi.w > 0) {
					// A point past 60% of a character's width rounds to the gap after it. Example:
					// a cell at x 100 with width 20 gives the next position from x 112 on. Images
					// go after unless the point lay left of the line's first cell.
					if (x >= pi.x + pi.w * 0.6) {	// 右移
						++p;
					}
				} else if (pi.type == TYPE_IMG) {	// 图片						
					if (!left) {
						++p;
					}
				}
			}
		}
		
		PLog.out("hitTest:" + p);
		return p;
	}
	
	/**
	 * Selected cells in document order, images included; an empty list when nothing is selected.
	 */
	public ArrayList<PointDraw> getSelChars() {
		ArrayList<PointDraw> out = new ArrayList<PointDraw>();
		PointDraw p = null;
		int n = chars.size();
		if (n > 0) {
			for(int i=0; i<n; ++i) {
				p = chars.get(i);
				if (true == p.selected) {
					out.add(p);
				}
			}
		}
		
		return out;
	}
	
	private boolean equalStrings(String a, String b) {
	   return (a == null || b == null) ? (a == b) : a.equals(b);
	}

	/**
	 * Serialises the document: an <a> run opens and closes whenever the link changes between
	 * cells, a new <font> tag starts when any style field of a text cell differs from the previous
	 * one, images become <img> with their size divided by Utils.sDensity, and line breaks become
	 * <br> at the end.
	 */
	public String getHtmlText() {
		clearComposingUnderline();
		int n = chars.size();
		StringBuffer out = new StringBuffer();
		
		String link = "";
		String pre = "";
		boolean closeA = true;
		boolean first = true;
		if (n > 0) {
			int size = 0;
			boolean italic = false;
			boolean underLine = false;
			boolean strikeOut = false;
			boolean bold = false;
			int fgClr = 0;
			int bgClr = 0;			
			String font = "";
			
			for(int i=0; i<n; ++i) {
				PointDraw p = chars.get(i);
				link = p.link;
				// pre starts as an empty string, so a first cell without a link is still seen as a
				// change but opens nothing.
				if (!equalStrings(link, pre)) {
					if (closeA == true) {
						if (link != null && link.length() > 0) {
							out.append("<a href=\"");
							out.append(link);
							out.append("\">");
							closeA = false;
						}
					} else {
						out.append("</a>");
						if (link != null && link.length() > 0) {
							out.append("<a href=\"");
							out.append(link);
							out.append("\">");
							closeA = false;
						} else {
							closeA = true;
						}
					}
				}

				if (p.type == TYPE_CHAR) {
					if (first == true) {
						first =false;
						bgClr = p.bgClr;
						fgClr = p.fgClr;
						bold = p.bold;
						italic = p.italic;
						underLine = p.underLine;							
						strikeOut = p.strikeOut;
						size = p.size;
						font = p.font;
						
						appendFontTag(out, p);
					} else {
						if (p.bgClr != bgClr ||
							p.fgClr != fgClr ||
							p.bold != bold ||
							p.strikeOut != strikeOut ||
							p.italic != italic ||
							p.underLine != underLine ||
							p.size != size ||
							p.font != font) {
							out.append("</font>");
							bgClr = p.bgClr;
							fgClr = p.fgClr;
							bold = p.bold;
							italic = p.italic;
							underLine = p.underLine;
							strikeOut = p.strikeOut;
							size = p.size;
							font = p.font;
							
							appendFontTag(out, p);
						}
					}
					
					out.append(HtmlParser.escapeText(String.valueOf(p.c)));
				} else if (p.type == TYPE_IMG && p.thumb != null) {
					out.append("<img");
					out.append(" src=\"");
					out.append(p.thumb);
					out.append("\"");
					out.append(" width=\"");
					out.append((int)(p.w / Utils.sDensity));
					out.append("\"");
					out.append(" height=\"");
					out.append((int)(p.h / Utils.sDensity));
					out.append("\"");
					out.append("/>");
				}
				
				pre = link;
			}
			
			// Closes a still-open link and the last font run; the single closing font tag is
			// written for any non-empty document.
			if (closeA == false) {
				out.append("</a>");
			}
			out.append("</font>");
		}

		// Replacing \r\n before \n turns a CRLF pair into one <br>, not two.
		return out.toString().replace("\r\n", "<br>").replace("\n", "<br>");
	}
	
	/**
	 * Exact hit: the index of the cell whose rectangle contains the view point, or -1 outside
	 * contentRect or between cells. It scans every cell, so the cost grows with document length.
	 */
	public int hitTest(int x, int y) {
		int c = -1;
		if (x >= contentRect.left
			&& x <= contentRect.right
			&& y >= contentRect.top
			&& y <= contentRect.bottom) {
			int i = 0;
			x -= scrollX;
			y -= scrollY;
			int n = chars.size();
			for(i=0; i<n; ++i) {
				PointDraw pi = chars.get(i);
				if (y >= pi.y && y < pi.y + pi.h
					&& x >= pi.x && x < pi.x + pi.w) {
					c = i;
					break;
				}
			}
		}
		
		return c;
	}
	
	/**
	 * Inserts an image cell by path: refused for a null path, zero width or height, or a full
	 * document. The cell starts with no bitmap, drawn as a grey box, and the loader or downloader
	 * callback fills it in later through its reference to this cell object.
	 */
	public void insertImage(String img, int w, int h, String url, int pos) {
		int size = chars.size();
		if (img == null 
				|| w == 0 || h == 0
				|| size + 1 > maxChars) {
			return;
		}
		
		if (pos < 0) {
			pos = 0;
		}
		if (pos > size) {
			pos = size;
		}
		
		// thumb and link are stored with .jpg in place of .img; the on-disk cache name is built
		// below with Utils.replaceSuffix and .img.
		if (img != null) {
			img = img.replace(".img", ".jpg");
		}
		if (url != null) {
			url = url.replace(".img", ".jpg");
		}

		final PointDraw p = new PointDraw();
		p.type = TYPE_IMG;
		p.w = w;
		p.h = h;
		p.bmpThumb = null;
		p.thumb = img;
		p.link = url;
		chars.add(pos, p);
		
		layoutText();
		// History is recorded after layout but before the caret moves, so the entry keeps the
		// pre-insert caret for undo.
		recordEdit(HistoryEntry.TYPE_INSERT, pos, new PointDraw[]{p});
		pos++;
		setCaretPos(pos);
		
		// The longer side is the size requested from the loader or downloader.
		int wh = (w > h) ? w : h; 
		
		int u = img.lastIndexOf('\\');
		if (u != -1 ) {
			img = img.substring(u + 1);
		}
	
		final String localPath = Utils.getSdcardPath() + "/DesktopNotes/appdata/images/" + 
			Utils.replaceSuffix(img, ".img");
		File f = new File(localPath);
		if (f.exists() == true) {
			imageLoader.loadImage(localPath, wh, new ImageLoader.OnImageLoadListener() {
				@Override
				public void onLoadImage(Bitmap bmp, String imgOut) {
					p.bmpThumb = bmp;
					invalidate();
				}
			});
		} else {
			// Without a cached copy, the image is fetched from Configure.getNetResUrl() plus the
			// name with its last underscore suffix removed, the same trimming findLocalImage
			// applies.
			String resUrl = Configure.getNetResUrl();
			if (resUrl != null
				&& resUrl.length() > 0) {
				int m = img.lastIndexOf('_');
				int e = img.lastIndexOf('.');
				if (m != -1) {
					img = img.substring(0, m) + img.substring(e);
				}
				resUrl += img;
				final String fileName = img;
				imageDownloader.dnImg(resUrl, wh, new DnImg.OnDnImgListener() {					
					@Override
					public void onProgress(String imgUrl, int read,
							int total) {
					}
					
					@Override
					public void onFinish(String imgUrl, String imgOut, Bitmap bitmap) {
						// The downloaded file is renamed to the trimmed cache name, and the bitmap
						// is also written as JPEG to localPath, the untrimmed name checked above.
						// The cell receives the bitmap even when imgOut or bitmap is null.
						if (imgOut != null && bitmap != null) {
							String newPath = Utils.getSdcardPath() + "/DesktopNotes/appdata/images/" + 
									Utils.replaceSuffix(fileName, ".img");							
							File newFile = new File(newPath);
							File oldFile = new File(imgOut);
							oldFile.renameTo(newFile);
							
							FileOutputStream o;
							try {
								o = new FileOutputStream(localPath);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, o);
								o.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						p.bmpThumb = bitmap;
						invalidate();
					}
				});
			}
		}
	}

	/**
	 * Inserts an already decoded bitmap, scaled with Utils.scaleBitmap to the longer side. Unlike
	 * the path overload it leaves caretPos unchanged, so an image inserted at the caret lands just
	 * after the caret.
	 */
	public void insertImage(Bitmap bmp, String link, int w, int h, String url, int pos) {
		if (bmp == null) {
			return;
		}
		
		bmp = Utils.scaleBitmap(bmp, (w > h) ? w : h);
		
		int size = chars.size();
		if (size + 1 > maxChars) {
			return;
		}
		
		if (pos >= chars.size()) {
			pos = chars.size();
		}
		if (pos < 0) {
			pos = 0;
		}
		 
		PointDraw p = new PointDraw();
		p.type = TYPE_IMG;
		p.w = w;
		p.h = h;
		p.bmpThumb = bmp;
		if (link != null) {
			p.thumb = link.replace(".img", ".jpg");
		}
		if (url != null) {
			p.link = url.replace(".img", ".jpg");
		}
		
		chars.add(pos, p);
		layoutText();
		recordEdit(HistoryEntry.TYPE_INSERT, pos, new PointDraw[]{p});
	}
	
	/**
	 * Drops any redo entries past historyIndex, then appends one entry holding the affected cell
	 * references, the caret index and point, and the scroll. Example: with five entries and
	 * historyIndex 2, entries 3 and 4 are removed before the append.
	 */
	private void recordEdit(int type, int pos, PointDraw[] buffer) {
		int size = history.size();

		int m = historyIndex+1;
		if (m < size && m >= 0) {
			for(int i=m; i<size; ++i) {
				history.remove(m);
			}
		}
		
		Point sp = new Point(caretPoint);
		HistoryEntry e = new HistoryEntry();
		e.pos = pos;
		e.caretPoint = sp;
		e.caretPos = caretPos;
		e.scrollPoint.x = scrollX;
		e.scrollPoint.y = scrollY;
		e.type = type;
		e.chars = buffer;
		
		history.add(e);
		historyIndex = history.size()-1;		
	}
	
	/**
	 * Removes one cell and records it; a \r\n pair is removed and recorded as one two-cell entry
	 * whichever half is targeted. Example: in "a\r\nb", deleting offset 2 removes cells 1 and 2
	 * and moves the caret to 1. Offsets outside the list do nothing.
	 */
	private void deleteChar(int offset) {
		int size = chars.size();
		if (offset >= 0 && offset < size) {
			PointDraw p = chars.get(offset);
			chars.remove(offset);
			if (p.c == '\n' && offset > 0) {
				if (chars.get(offset-1).c == '\r') {
					recordEdit(HistoryEntry.TYPE_DELETE, offset-1, new PointDraw[]{chars.get(offset-1), p});
					chars.remove(offset-1);
					offset--;
				} else {
					recordEdit(HistoryEntry.TYPE_DELETE, offset, new PointDraw[]{p});
				}
			} else 
			if (p.c == '\r' && offset < chars.size()) {
				if (chars.get(offset).c == '\n') {
					recordEdit(HistoryEntry.TYPE_DELETE, offset, new PointDraw[]{p, chars.get(offset)});
					chars.remove(offset);
				} else {
					recordEdit(HistoryEntry.TYPE_DELETE, offset, new PointDraw[]{p});
				}
			} else {
				recordEdit(HistoryEntry.TYPE_DELETE, offset, new PointDraw[]{p});
			}
			
			layoutText();
			setCaretPos(offset);
		}
	}
	
	/**
	 * Returns {first, last + 1} over selected cells, images included, or {-1, -1} when none.
	 */
	private int[] getSel() {
		int[] out = new int[]{-1,-1};
		int n = chars.size();
		for(int i=0; i<n; ++i) {
			PointDraw p = chars.get(i);
			if (p.selected) {
				if (out[0] == -1) {
					out[0] = i;
				}
				
				out[1] = i+1;
			}
		}
		
		return out;
	}

	/**
	 * Number of the last list marker that starts a line before the caret, or -1 when there is
	 * none.
	 */
	private int getCurIndex() {
		return parseListIndex(caretPos);
	}
	
	/**
	 * Walks line starts from the caret onward, rewriting list numbers in sequence: a marker equal
	 * to startIndex becomes startIndex + 1 when incr is true or startIndex - 1 otherwise, and
	 * startIndex advances. Lines without a marker are skipped, and the first marker with another
	 * number stops the walk. Cells change in place without relayout; the caller's following insert
	 * or delete runs layoutText.
	 */
	private void renumberList(int startIndex, boolean incr) {
		for(int i=caretPos, limit=chars.size(); i<limit; ++i) {
			PointDraw p = chars.get(i);
			if (p.type == TYPE_CHAR
					&& p.c == '\n' && i+2 < limit) {
				int count = 0;
				StringBuffer index = new StringBuffer();
				int m = 0;
				if (i > 0) {
					m = i+1;
				} else {
					m = i;
				}
				int scan = m;
				int n = -1;
				while (count <= 3 && scan<limit) {
					p = chars.get(scan);
					if (p.c < '0' || p.c > '9') {
						if (p.c == '.' && count > 0) {
							n = Integer.parseInt(index.toString());
						}
						break;
					}
					index.append(p.c);
					++scan;
					count++;
				}

				if (n != -1) {
					if (n == startIndex) {
						final String number;
						if (incr == true) {
							number = Integer.toString(++startIndex);
						} else {
							number = Integer.toString(startIndex-1);
							++startIndex;
						}
						int length = number.length();
						// The new number may differ in width: equal width overwrites the digits,
						// fewer digits remove cells after the first digit, and more digits insert
						// copies of the cell after it. Example: "9." becoming "10." gains one cell
						// cloned from the dot, and both cells are then overwritten with "10".
						if (count == length) {
							for(int j=0; j<length; ++j) {
								p = chars.get(m);
								p.c = number.charAt(j);
								m++;
							}
						} else
						if (count > length) {
							for(int j=0; j<count-length; ++j) {
								chars.remove(m+1);
							}							
							limit = chars.size();							
							for(int j=0; j<length; ++j) {
								p = chars.get(m);
								p.c = number.charAt(j);
								m++;
							}
						} else
						if (count < length) {					
							for(int j=0; j<length-count; ++j) {
								PointDraw p0 = new PointDraw();
								Utils.clone(chars.get(m+1), p0);
								p0.c = '1';
								chars.add(m+1, p0);
							}
							limit = chars.size();							
							for(int j=0; j<length; ++j) {
								p = chars.get(m);
								p.c = number.charAt(j);
								m++;
							}
						}
					} else {
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Selects the word around a tapped cell in the read-only view, or clears the selection for -1.
	 * A cell below 256 starts a word that stops at spaces, line breaks and characters above 255;
	 * for other characters the limit is 65535, which no char exceeds, so the run goes to the
	 * nearest line breaks.
	 */
	private void selectWordAt(int number) {
		if (number >= 0 && number < chars.size()) {
			PointDraw p = chars.get(number);
			int flag = 0;
			if (p.c < 256) {
				flag = 255;							
			} else {
				flag = 65535;
			}
			
			int start = 0;
			int end = chars.size();
			for(int i=number; i<chars.size(); ++i) {
				PointDraw p0 = chars.get(i);
				if (p0.c == '\r' || p0.c == '\n'
					|| p0.c > flag || (p0.c == ' ' && flag == 255)) {
					end = i;
					break;
				}
			}
			for(int i=number; i>=0; --i) {
				PointDraw p0 = chars.get(i);
				if (p0.c == '\r' || p0.c == '\n'
					|| p0.c > flag || (p0.c == ' ' && flag == 255)) {
					start = i + 1;
					break;
				}
			}
			
			// A tapped space gives end == start and selects nothing. Tapping the same word again
			// while the read-only menu is shown clears the selection.
			if (end > start) {
				if (lastSelStart == start
						&& lastSelEnd == end
						&& readOnlyMenuShown == true) {
					setSel(-1, -1);
				} else {
					int top = chars.get(start).y;
					// If the word's top is above the viewport, the view scrolls so that the top
					// sits at the view's top edge.
					if (top + scrollY < 0) {
						setYScroll(-top);
					}
					setSel(start, end);
					if (readOnly == true) {
						int showX = 0xFFFFFF;		// 最左端
						int showR = 0;
						for(int i=start; i<end; ++i) {
							PointDraw p0 = chars.get(i);
							if (p0.x < showX) {
								showX = p0.x;
							}
							if (p0.x + p0.w > showR) {
								showR = p0.x + p0.w;
							}
						}
						
						// The read-only menu is centred over the horizontal extent of the word's
						// cells, at the top of its first cell in view coordinates.
						int midX = (showR - showX) / 2 + showX; 
						showReadOnlySelMenu(midX, chars.get(start).y + scrollY,
								p.link
								);
					}
				}				
			}
			
			lastSelStart = start;
			lastSelEnd = end;			
		} else {
			lastSelStart = -1;
			lastSelEnd = -1;
			setSel(-1, -1);
			if (readOnly == true) {
				hideReadOnlySelMenu();
			}
		}
	}
	
	/**
	 * Scans line starts (index 0 or just after a \n) that lie before lastpos, parses one to three
	 * digits followed by a dot, and returns the last such number, or -1. Example: "1.a\n2.b" with
	 * lastpos 7 returns 2.
	 */
	private int parseListIndex(int lastpos) {
		int n = chars.size();
		int count = 0;
		StringBuffer index = new StringBuffer();
		int out = -1;
		for(int i=0; i<n && i < lastpos; ++i) {
			PointDraw p = chars.get(i);
			if (p.type == TYPE_CHAR
					&& (p.c == '\n' || i == 0)
					&& i+2 < n) {
				int m = 0;
				count = 0;
				index.setLength(0);
				if (i > 0) {
					m = i+1;
				} else {
					m = i;
				}
				while (count <= 3 && m<n) {
					p = chars.get(m);
					if (p.c < '0' || p.c > '9') {
						if (p.c == '.' && count > 0) {
							out = Integer.parseInt(index.toString()); 
						}
						break;
					}
					index.append(p.c);
					++m;
					++count;
				}
			}
		}

		return out;
	}
	
	/**
	 * Also forgets lastSelStart and lastSelEnd, so the next tap on the same word selects it again.
	 */
	private void hideReadOnlySelMenu() {
		if (readOnlyMenuShown) {
			readOnlyMenuShown = false;
			lastSelStart = -1;
			lastSelEnd = -1;
			PLog.out("hideReadOnlySelMenu");
			if (editorListener != null) {
				editorListener.onShowReadOnlySelMenu(false, 0, 0, null);						
			}
		}
	}
	
	private void showReadOnlySelMenu(int x, int y, String url) {
		readOnlyMenuShown = true;
		if (editorListener != null) {
			editorListener.onShowReadOnlySelMenu(true, x, y, url);
		}
	}
	
	private void hideSelMenu() {
		if (editorListener != null) {
			editorListener.onShowSelMenu(false, caretPoint.x, caretPoint.y);
		}
	}
	
	/**
	 * Reports the caret point to the listener; nothing is sent in read-only mode.
	 */
	private void showSelMenu() {
		if (editorListener != null) {
			if (readOnly == false) {
				editorListener.onShowSelMenu(true, caretPoint.x, caretPoint.y);
			}
		}
	}
	
	private void hideSoftInput() {
		if (inputMethodManager.isActive(this)) {
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}
	
	/**
	 * Focus comes first, since the input method attaches to the focused view.
	 */
	public void showSoftInput() {
		setFocusable(true);
		requestFocus();
		setFocusableInTouchMode(true);
		inputMethodManager.showSoftInput(this, 0);
	}
	
	/**
	 * Removing the pending callback first keeps repeated calls from running two blink loops and
	 * restarts the 500 ms cycle.
	 */
	private void startCaretBlink() {
		handler.removeCallbacks(blinkTask);
		handler.postDelayed(blinkTask, 500);
	}
	
	/**
	 * Also hides the caret at once rather than waiting for the next blink.
	 */
	private void stopCaretBlink() {
		handler.removeCallbacks(blinkTask);
		caretVisible = false;
		invalidate();
	}
	
	/**
	 * Returns the list's own cell objects, not copies, so a history entry keeps the exact cells to
	 * re-insert; null when count is not positive.
	 */
	private PointDraw[] getCharsRange(int offset, int count) {
		PointDraw[] out = null;
		if (offset >= 0 && count > 0) {
			out = new PointDraw[count];
			for(int i=0; i<count; ++i) {
				out[i] = chars.get(offset+i);
			}
		}
		return out;
	}
	
	/**
	 * Records one delete entry spanning from the first to just past the last selected cell,
	 * removes every selected cell, and puts the caret at the old start.
	 */
	public void delSel() {
		int[] sel = getSel();
		if (sel != null) {
			if (sel[0] != -1 && sel[1] != -1) {
				int start = sel[0];
				int end = sel[1];
				PointDraw[] buffer = getCharsRange(start, end - start);
				if (buffer != null) {
					recordEdit(HistoryEntry.TYPE_DELETE, start, buffer);
				}
				for(int i=0; i<chars.size(); ++i) {
					PointDraw p = chars.get(i);
					if (p.selected == true) {
						chars.remove(i);
						i--;
					}
				}
				layoutText();
				endDragSelect();
				setCaretPos(start);
			}
		}
	}
	
	/**
	 * Moves the caret to a gap index and computes where to draw it. Does nothing before the first
	 * layout or in read-only mode; pos is clamped to 0..chars.size().
	 */
	private void setCaretPos(int pos) {
		if (contentRect.isEmpty()) {
			return;
		}
		
		if (readOnly == true) {
			return;
		}
		
		PointDraw pi = null;
		PointDraw lastPi = null;
		int caretX = contentRect.left;
		int caretY = contentRect.top;
		int height = lineHeight;
		
		int n = chars.size();
		if (pos > n) {
			pos = n;
		}
		if (pos < 0) {
			pos = 0;
		}
		
		if (pos >= 0 && pos < n) {
			pi = chars.get(pos);
			if (pos > 0) {
				lastPi = chars.get(pos-1);
				
				// The caret never rests between \r and \n: when moving left (the old caret was
				// past pos) it snaps before the \r, otherwise after the \n.
				if (pi.c == '\n' && lastPi.c == '\r') {
					if (caretPos > pos) {
						pos--;
						if (pos > 0) {
							pi = lastPi;
							lastPi = chars.get(pos-1);
						} else {
							pi = lastPi;
							lastPi = null;
						}
					} else {
						pos++;
						if (pos < n) {
							pi = chars.get(pos);
						}
						lastPi = null;
					}
				}
			}
		} else
		if (pos == n) {
			if (n > 0) {
				PointDraw last = chars.get(pos - 1);
				if (last.c == '\n') {
					caretX = contentRect.left;
					caretY = last.y + last.h + lineSpace;
					height = lineHeight;
				} else {
					caretX = last.x + last.w;
					caretY = last.y;
					height = last.h;
					if (last.type == TYPE_IMG) {
						PointDraw pi0 = null;
						for(int i=pos - 1; i>=0; --i) {
							pi0 = chars.get(i);
							if (pi0.type == TYPE_CHAR) {
								break;
							}
						}
						
						if (pi0 != null) {
							height = pi0.h;
							caretY = last.y + last.h - pi0.h;
						}
					}
				}
			}
		}
		
		if (pi != null) {
			// With no visible text cell just before it, the caret takes the current cell's box; an
			// image instead gives the height of the next text cell, or lineHeight, bottom-aligned
			// with the image.
			if (lastPi == null || lastPi.w <= 0 || lastPi.type == TYPE_IMG) {
				if (pi.type == TYPE_IMG) {
					PointDraw pic = pi;
					int m = pos + 1;
					int count = chars.size();
					for(; m<count; ++m) {
						pi = chars.get(m);
						if (pi.type == TYPE_CHAR) {// 字符
							break;
						}
					}
					if (m < count) {
						height = pi.h;
						caretY = pi.y + pi.h - height;
					} else {
						height = lineHeight;
						caretY = pi.y + pi.h - height;
					}
					caretX = pic.x;
				} else {
					caretX = pi.x;
					caretY = pi.y;
					height = pi.h;
				}
			} else {
				// After a text cell the caret takes that cell's height and top, matching the text
				// being continued, at the current cell's x.
				caretX = pi.x;
				height = lastPi.h;
				if (pi.type == TYPE_IMG) {			// 图片					
					caretY = pi.y + pi.h - lastPi.h;					
				} else {
					caretY = lastPi.y;
				}
			}
		}
		
		caretPos = pos;
		
		if (contentRect.isEmpty()) {
			return;
		}
		
		caretX += scrollX;
		caretY += scrollY;
		
		// Same minimal scroll as placeCaretAt, but routed through setYScroll so the listener is
		// told of it.
		if (caretY < contentRect.top || caretY >= contentRect.bottom-height) {	// 光标在不可视区域				
			if (caretY < contentRect.top) {
				scrollY -= caretY - contentRect.top;
				caretY = contentRect.top;					
			} else if (caretY >= contentRect.bottom-height) {
				scrollY -= caretY - (contentRect.bottom-height);
				caretY = contentRect.bottom-height;
			}
			
			setYScroll(scrollY);
			onViewportMoved();
		}
		
		showCaret(caretX, caretY, height);
		invalidate();
	}
	
	/**
	 * Listener callbacks always run on the main thread: calls from the scrollTask worker are
	 * posted, and the posted call reads scrollY when it runs, not when it was posted.
	 */
	private void setYScroll(int y) {
		scrollY = y;
		if (editorListener != null) {
			if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
				post(new Runnable() {
					@Override
					public void run() {
						editorListener.onEditorScroll(scrollY);
					}
				});
			} else {
				editorListener.onEditorScroll(scrollY);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A margin of Utils.getRealPixel(20) on each side; layout runs again because line wrapping
		// depends on the width.
		contentRect.set(Utils.getRealPixel(20),
				Utils.getRealPixel(20), w - Utils.getRealPixel(20),
				h - Utils.getRealPixel(20));

		layoutText();
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
    private PointDraw findTextChar(int pos) {
    	PointDraw out = null;
    	int n = chars.size();

    	if (pos >= 0) {
    		if (pos > n) {
    			pos = n;
    		}
    		
    		if (pos > 0) {
	    		for(int i=pos-1; i>=0; --i) {
	    			PointDraw pi = chars.get(i);
	    			if (pi.type == TYPE_CHAR
	    					&& pi.c != '\r'
	    					&& pi.c != '\n') {
	    				if (out == null) {
	    					out = pi;
	    				}
	    				if (pi.link == null) {
	    					return chars.get(i);
	    				}
	    			}
	    		}		    		
    		}
    		
    		for(int i=pos; i<n; ++i) {
    			PointDraw pi = chars.get(i);
    			if (pi.type == TYPE_CHAR
    					&& pi.c != '\r'
    					&& pi.c != '\n') {
    				if (out == null) {
    					out = pi;
    				}
    				if (pi.link == null) {
    					return chars.get(i);
    				}
    			}
    		}
    	}
    	
    	return out;
	}
	
	/**
	 * Always records the caret geometry so later scrolls can shift it, but makes it visible only
	 * when laid out, enabled, editable and focused. postInvalidate lets the scroll worker call
	 * this too.
	 */
	private void showCaret(int x, int y, int h) {
		caretPoint.x = x;
		caretPoint.y = y;
		caretHeight = h;
		PLog.out("editor", "showCaret:" + h);
		
		if (contentRect.isEmpty()) {
			return;
		}
		
		if (isEnabled() == false) {
			return;
		}
		
		if (readOnly == true) {
			return;
		}
		
		if (!isFocused()) {
			return;
		}

		caretVisible = true;
		postInvalidate();
	}

	@Override
	protected void onFocusChanged(boolean focused,
			int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		
		// Gaining focus shows the caret at its stored point and opens the soft keyboard.
		if (focused) {
			showCaret(caretPoint.x, caretPoint.y, caretHeight);
			showSoftInput();
		}
	}

    /**
     * Hands the input method the single connection made in initEditor; outAttrs is left as given.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    	return inputConnection;
    }
    
    /**
     * Paints the visible cells offset by scrollY, then the caret, then the selection handles when
     * any cell is selected. Cells are drawn at their laid-out x, without scrollX.
     */
    @Override
	public void onDraw(Canvas canvas) {	    
	    if (contentRect.isEmpty()) {
		    return;
	    }
	    
	    boolean selected = false;
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
	    canvas.setDrawFilter(drawFilter);
	    
	    int oldStyle = 0;
	    
	    char[] chbuffer = new char[1];
		int n = chars.size();
		int style = 0;
		for(int i=0; i<n; ++i) {
			PointDraw pi = chars.get(i);
			if (pi.selected) {
				selected = true;
			}
			// Cells entirely above the view's top or below the text area are skipped, and
			// line-break cells have nothing to draw.
			if (pi.y + pi.h + scrollY < 0 || pi.y + scrollY > contentRect.bottom) {
				continue;
			}
			
			if (pi.c == '\r' || pi.c == '\n') {
				continue;
			}

			if (pi.type == TYPE_IMG) {
				if (pi.bmpThumb != null) {
					canvas.drawBitmap(pi.bmpThumb, 
							null,
							new Rect(pi.x,
								pi.y + scrollY, pi.x + pi.w,
								pi.y + scrollY + pi.h), paint);
				} else {
					paint.setColor(0xFFCCCCCC);
					canvas.drawRect(new Rect(pi.x,
							pi.y + scrollY, pi.x + pi.w,
							pi.y + scrollY + pi.h), paint);
				}
			} else {
				if (pi.italic && pi.bold) {
					style = Typeface.BOLD_ITALIC;
				} else if (pi.bold) {
					style = Typeface.BOLD;
				} else if (pi.italic) {
					style = Typeface.ITALIC;
				} else {
					style = Typeface.NORMAL;
				}
				
				if (pi.strikeOut) {
					paint.setStrikeThruText(true);
				} else {
					paint.setStrikeThruText(false);
				}
				
				if (pi.bgClr != 0) {
					paint.setColor(pi.bgClr);
					canvas.drawRect(pi.x, pi.y + scrollY, 
							pi.x + pi.w, pi.y + scrollY + pi.h, paint);
				}
				
				if (pi.selected) {
					paint.setColor(0x40FFB500);
					canvas.drawRect(pi.x, pi.y + scrollY, 
							pi.x + pi.w, pi.y + scrollY + pi.h, paint);
				} 

				paint.setColor(pi.fgClr);
				// The typeface is rebuilt only when bold or italic differs from the last drawn
				// cell; the text size is set per cell from its size.
				if (style != oldStyle) {
					paint.setTypeface(Typeface.defaultFromStyle(style));
					oldStyle = style;
				}
				
				paint.setTextSize(Utils.ptToPx(pi.size) * Utils.sDensity * textZoom);
				chbuffer[0] = pi.c;
				// top holds the font's negative top metric, so y - top is the baseline; the
				// underline goes 10% of that distance below it.
				canvas.drawText(chbuffer, 
						0,
						1, 
						pi.x, 
						pi.y + scrollY - pi.top,
						paint);
					
				if (pi.underLine == true) {
					paint.setStrokeWidth(pi.h * 0.05f);
					canvas.drawLine(pi.x, pi.y + scrollY-pi.top * 1.1f,
							pi.x + pi.w, pi.y + scrollY-pi.top * 1.1f, paint);
				}
			}
		}
		
		if (!readOnly) {
			if (caretVisible) {
				paint.setStrokeWidth(1);
				paint.setColor(0xFF000000);
				canvas.drawLine(caretPoint.x, caretPoint.y, caretPoint.x, caretPoint.y + caretHeight, paint);
			}
		}
		
		// The start handle's icon sits above its text and the end handle's icon below, each joined
		// to the text by a vertical line at the handle's centre.
		if (selected) {
			paint.setStrokeWidth(3);
			paint.setColor(0xFFD43B00);
				
			if (!selStartRect.isEmpty()) {
				canvas.drawLine(selStartRect.left + selStartRect.width() / 2 - 1, 
						selStartRect.top + scrollY + 5, 
						selStartRect.left + selStartRect.width() / 2 - 1,
						selStartRect.top + scrollY + selStartRect.height(), paint);
				canvas.drawBitmap(selIcon, selStartRect.left,
						selStartRect.top + scrollY, null);
			}

			if (!selEndRect.isEmpty()) {
				canvas.drawLine(selEndRect.left + selEndRect.width() / 2 - 1,
						selEndRect.top + scrollY,
						selEndRect.left + selEndRect.width() / 2 - 1,
						selEndRect.top + scrollY + selEndRect.height() - 5, paint);
				canvas.drawBitmap(selIcon, selEndRect.left, 
						selEndRect.bottom + scrollY - selEndRect.width(), null);
			}
		}
	}
    
	/**
	 * One laid-out line: top and bottom in unscrolled coordinates, the bottom including lineSpace,
	 * and an inclusive range of cell indices.
	 */
	private class LineInfo {
		public LineInfo() {
		}

		public int top;
		public int bottom;
		public int startIdx;
		public int endIdx;
	}
	
	/**
	 * Input-method bridge: each override mirrors the change into chars first and then calls the
	 * BaseInputConnection method, which with fullEditor true keeps its own editable copy of the
	 * text in step.
	 */
	private class EditorInputConnection extends BaseInputConnection {
		public EditorInputConnection(View targetView, boolean fullEditor) {
			super(targetView, fullEditor);
		}
		
	    @Override
	    public boolean beginBatchEdit() {
	    	PLog.out("editor", "beginBatchEdit");
	    	return super.beginBatchEdit();
	    }

	    @Override
	    public boolean commitCompletion(CompletionInfo text) {
	    	PLog.out("editor", "commitCompletion");
	    	return super.commitCompletion(text);
	    }
	    
	    @Override
	    public boolean commitCorrection(CorrectionInfo correctionInfo) {
	    	PLog.out("editor", "commitCorrection:" + correctionInfo.getOldText() + "->" + correctionInfo.getNewText());
	    	return super.commitCorrection(correctionInfo);
	    }

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			// Any composing cells are removed first, and the final text is inserted in their
			// place.
			commitComposing();
			commitInput(text, false);
			return super.commitText(text, newCursorPosition);
		}
		
	    /**
	     * The document loses the same text as the hidden editable: each character before the caret
	     * goes as a backspace would take it, the ones after it one by one.
	     */
	    @Override
	    public boolean deleteSurroundingText(int leftLength, int rightLength) {
	    	PLog.out("editor", "deleteSurroundingText");
	    	for (int i = 0; i < leftLength; ++i) {
	    		handleBackspace();
	    	}
	    	// Deletions after the caret stop in read-only mode; handleBackspace checks that mode
	    	// itself.
	    	for (int i = 0; i < rightLength && !readOnly; ++i) {
	    		deleteChar(caretPos);
	    	}
	    	return super.deleteSurroundingText(leftLength, rightLength);
	    }

	    @Override
	    public boolean endBatchEdit() {
	    	PLog.out("editor", "endBatchEdit");
	    	return super.endBatchEdit();
	    }

	    @Override
	    public boolean finishComposingText() {
	    	PLog.out("editor", "finishComposingText");
	    	// Keeps the composed text but drops its marker underline.
	    	clearComposingUnderline();
	    	return super.finishComposingText();
	    }

	    @Override
	    public CharSequence getSelectedText(int flags) {
	    	return super.getSelectedText(flags);
	    }
	    
	    @Override
	    public boolean sendKeyEvent(KeyEvent event) {
	        int keyCode = event.getKeyCode();
	        if (event.getAction() == KeyEvent.ACTION_DOWN) {
	            // Only Backspace and Enter key-downs are acted on here; every key event still goes
	            // on to the base class.
	            switch (keyCode) {
                    case KeyEvent.KEYCODE_DEL:
                        // Backspace
                    	handleBackspace();
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                    	handleEnter();
                    	break;
	            }
	        }
	        
	        return super.sendKeyEvent(event);
	    }

	    @Override
	    public boolean setComposingText(CharSequence text, int newCursorPosition) {
	    	PLog.out("editor", "setComposingText:" + text + "," + newCursorPosition);
	    	
			// Each update replaces the previous composing run: it is deleted, then the new text is
			// inserted underlined. Example: "n" then "ni" deletes one cell and inserts two; empty
			// text only deletes.
			commitComposing();
			if (text != null && text.length() > 0) {
				composing = true;
				commitInput(text, true);
			}
	    	
	    	return super.setComposingText(text, newCursorPosition);
	    }
	}
	
	/**
	 * Inserts typed or composing text at the caret with the style of nearby text, replacing any
	 * selection; read-only mode ignores it.
	 */
	private void commitInput(CharSequence text, boolean compose) {
		if (readOnly) {
			return;
		}
		
		hideSelMenu();

		PointDraw pi = findTextChar(caretPos);
		if (isSel()) {
			delSel();
		}
		
		PLog.out("editor", "commitText:" + text);

		// composeLength first holds the size before insertion and becomes the number of added
		// cells below, which is less than the text length when maxChars cuts the text short.
		if (compose) {
			composeStart = caretPos;
			composeLength = chars.size();
		}
		
		if (pi != null) {
			boolean underline = pi.underLine;
			boolean u = true;
			if (pi.link != null) {
				u = false;
			} else {
				u = underline;
			}
			
			composingUnderline = false;
			// Composing text is underlined as a marker unless it already inherits an underline;
			// composingUnderline remembers which case applies.
			if (compose == true
					&& u == false) {
				u = true;
				composingUnderline = true;
			}
			
			insertString(text.toString(), caretPos, pi.font, 
					pi.size, pi.fgClr, pi.bgClr, pi.bold,
					u, pi.strikeOut, pi.italic, pi.link);
		} else {
			insertString(text.toString(), caretPos, null, defaultSize, defaultColor, 
					0, false, false, false, false, null);
		}
		if (compose) {
			composeLength = chars.size() - composeLength;
		}
	}	
	
	/**
	 * One undoable step: pos is the first affected index, chars the exact cell objects inserted or
	 * removed, and caretPos with caretPoint and scrollPoint the state just before the edit.
	 */
	private class HistoryEntry {
		public static final int TYPE_DELETE = 1;
		public static final int TYPE_INSERT = 2;
		int type;
		int caretPos;
		PointDraw[] chars;
		int pos;
		Point caretPoint = new Point();
		Point scrollPoint = new Point();
	}
	
	/**
	 * Positions the handles at the selection's boundaries in unscrolled coordinates, centred on
	 * the boundary x. The start rectangle covers the start cell plus the icon above it, the end
	 * rectangle covers the end cell plus the icon below, and an end at chars.size() uses the right
	 * edge of the last cell.
	 */
	private void updateSelHandles(int startIndex, int endIndex) {
		if (startIndex >= 0 && startIndex < chars.size()) {
			PointDraw pi = chars.get(startIndex);
			selStartRect.right = pi.x + selIcon.getWidth() / 2;
			selStartRect.bottom = pi.y + pi.h;
			selStartRect.left = pi.x - selIcon.getWidth() / 2;
			selStartRect.top = selStartRect.bottom - selIcon.getHeight() - pi.h;
		}
		if (endIndex >= 0 && endIndex <= chars.size()) {
			if (endIndex >= chars.size()) {
				int index = chars.size() - 1;
				PointDraw pi = chars.get(index);
				selEndRect.left = pi.x - selIcon.getWidth() / 2 + pi.w;
				selEndRect.top = pi.y;
				selEndRect.right = selEndRect.left + selIcon.getWidth();
				selEndRect.bottom = selEndRect.top + selIcon.getHeight() + pi.h;
			} else {
				PointDraw pi = chars.get(endIndex);
				selEndRect.left = pi.x - selIcon.getWidth() / 2;
				selEndRect.top = pi.y;
				selEndRect.right = selEndRect.left + selIcon.getWidth();
				selEndRect.bottom = selEndRect.top + selIcon.getHeight() + pi.h;
			}
		}
	}
	
	/**
	 * Callbacks from the editor; coordinates are view coordinates, and onEditorScroll receives the
	 * new scrollY.
	 */
	public interface OnEditorListener {
		void onShowSelMenu(boolean show, int x, int y);
		void onShowReadOnlySelMenu(boolean show, int x, int y, String url); 
		void onEditorScroll(int y);
	}
	
	/**
	 * One document cell: x and y are its top-left in unscrolled content coordinates, w and h its
	 * box, top the negative font top metric used for the baseline, and lineY the top of its line.
	 * A bgClr of 0 draws no background.
	 */
	public static class PointDraw {
		public PointDraw() {
		}
		
		public static final int TYPE_CHAR = 1;
		public static final int TYPE_IMG = 2;
		public char c;
		public int x, y, h, w, size;
		public boolean selected;
		public boolean italic;
		public int lineY;
		public boolean bold;
		public int bgClr;
		public boolean underLine = false;
		public boolean strikeOut = false;
		public String link;
		public String thumb;
		public String font;
		public int type = TYPE_CHAR;
		public Bitmap bmpThumb;
		public int fgClr;
		public int top;
	}
	
    public void setOnEditorListener(OnEditorListener listener) {
    	editorListener = listener;
    }

    /**
     * Creates the input connection, sets the default paint and lineHeight, reads the fling limits,
     * builds the Scroller, loads the handle icon and registers for global layout callbacks.
     */
    private void initEditor(Context context) {
    	inputConnection = new EditorInputConnection(this, true);    	
    	inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	paint.setTextSize(Utils.ptToPx(defaultSize) * Utils.sDensity * textZoom);
    	paint.setAntiAlias(true);
    	Paint.FontMetrics fm = paint.getFontMetrics();
    	// lineHeight is the font's full top-to-bottom extent at the default size.
    	lineHeight = (int)(fm.bottom - fm.top);


    	lineSpace = Utils.getRealPixel(0);
    	
    	setBackgroundDrawable(null);
    	velocityTracker = VelocityTracker.obtain();
    	final ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    	scroller = new Scroller(context);
        
        setClickable(true);
        selIcon = BitmapFactory.decodeResource(getResources(), com.talritec.desktopnotes.R.drawable.editor_sel_icon);
        
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }
    
	public boolean isSel() {
		boolean out = false;
		int n = chars.size();
		PointDraw p = null;
		if (n > 0) {
			for(int i=0; i<n; ++i) {
				p = chars.get(i);
				if (true == p.selected) {
					out = true;
					break;
				}
			}
		}

		return out;
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public int getCurPos() {
		return caretPos;
	}
	
	public int getImageCount() {
		int count = 0;
		int n = chars.size();
		for(int i=0; i<n; ++i) {
			if (chars.get(i).type == TYPE_IMG) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Writes an opening font tag for the cell's style. Colours are written as six hex digits with
	 * alpha dropped, so 0xFF1A2B3C becomes #1a2b3c; the background is written only when its alpha
	 * is non-zero.
	 */
	private void appendFontTag(StringBuffer out, PointDraw p) {
		out.append("<font");
		out.append(" color=\"#");
		out.append(String.format("%06x\"", p.fgClr & 0x00FFFFFF));
		out.append(" size=\"");
		out.append(String.format("%d\"", p.size));
		if (p.bold) {
			out.append(" bold=\"1\"");
		}
		if (p.italic) {
			out.append(" italic=\"1\"");
		}
		if (p.underLine) {
			out.append(" underline=\"1\"");
		}
		if (p.strikeOut) {
			out.append(" strikeout=\"1\"");
		}
		if (p.font != null) {
			out.append(" face=\"");
			out.append(p.font);
			out.append("\"");
		}
		
		if ((p.bgClr & 0xFF000000) != 0) {
			out.append(" style=\"");
			out.append("background-color:#");
			out.append(String.format("%06x\"", p.bgClr & 0x00FFFFFF));
		}
		out.append(">");
	}


	@Override
	public void onGlobalLayout() {
		if (readOnly) {
			return;
		}
		
		// Reload cursor
	    Rect frame = new Rect();
	    getWindowVisibleDisplayFrame(frame);
		int[] locs = new int[2];
		getLocationInWindow(locs);
		int visibleBottom = frame.bottom - locs[1] - Utils.getRealPixel(20);
		if (visibleBottom != contentRect.bottom) {
			contentRect.bottom = visibleBottom; 
			clampScroll();
			layoutText();
			setCaretPos(caretPos);
		}
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
		boolean out = true;
		if (!isEnabled()) {
			out = super.dispatchTouchEvent(event);
			return out;
		}

    	int x = (int) event.getX();
		int y = (int) event.getY();
		int action = event.getAction();
		velocityTracker.addMovement(event);
		touchPoint.x = x;
		touchPoint.y = y;

		if (action == MotionEvent.ACTION_DOWN) {
			longPressPending = true;
			longPressFired = false;
			downPoint.x = x;
			downPoint.y= y;			
			downScroll.x = scrollX;
			downScroll.y = scrollY;
			velocityTracker.clear();
	        
			if (!scroller.isFinished()) {	// 停止回弹
	        	scroller.abortAnimation();
	        }
			
			// 选中
			if (selecting) {
				// A handle drag already in progress continues, and no long press is armed.
				return super.dispatchTouchEvent(event);
			}
			
			// Handle hit areas are the handle rectangles in view coordinates, widened by 20 pixels
			// on each side; grabbing one saves the current selection bounds as the drag's starting
			// point.
			Rect rcStartSel = new Rect(selStartRect);
			rcStartSel.offset(0, scrollY);
			rcStartSel.left -= Utils.getRealPixel(20);
			rcStartSel.right += Utils.getRealPixel(20);
			Rect rcEndSel = new Rect(selEndRect);
			rcEndSel.offset(0, scrollY);
			rcEndSel.left -= Utils.getRealPixel(20);
			rcEndSel.right += Utils.getRealPixel(20);
			if (rcStartSel.contains(x, y) || rcEndSel.contains(x, y)) {
				int[] savedSel = getSel();
				if (savedSel != null) {
					savedSelStart = savedSel[0];
					savedSelEnd = savedSel[1];
				}
				if (rcStartSel.contains(x, y)) {
					if (dragMode != 1) {
						dragMode = 1;
					}
					dragOffset.x = rcStartSel.left - x;
					dragOffset.y = rcStartSel.top - y;
				} else {
					if (dragMode != 2) {
						dragMode = 2;
					}
					dragOffset.x = rcEndSel.left - x;
					dragOffset.y = rcEndSel.top - y;
				}
				beginDragSelect();
			} else {
				endDragSelect();				
			}
			
			handler.removeCallbacks(longPressTask);			
			// The long press fires after one second unless a move or release cancels it first.
			handler.postDelayed(longPressTask, 1000);
		} else if (action == MotionEvent.ACTION_MOVE) {
			int dx = x - downPoint.x;
			int dy = y - downPoint.y;
			
			if (Math.abs(dx) > 20 || Math.abs(dy) > 20) {	// 超过拖动边际
				longPressPending = false;
				hideSelMenu();
				
				if (selecting == true && selectable) {
					int pos = findCharAt(x + dragOffset.x, y + dragOffset.y);					
					if (pos != -1) {
						// The end handle can move only past the start and the start handle only
						// before the end, so the selection never inverts.
						if (dragMode == 2) {
							if (pos > savedSelStart) {
								savedSelEnd = pos;
							}
						} else
						if (dragMode == 1) {
							if (pos < savedSelEnd) {
								savedSelStart = pos;
							}
						}
						
						setSel(savedSelStart, savedSelEnd);
					}
				} else {		// 滚动文本
					endDragSelect();
					
					// Scrolling follows the finger from the down position and allows 30% of the
					// viewport of overscroll past either end, which clampScroll later rebounds.
					// Example: viewport 1000 and content 3000 allow scrollY from 300 down to
					// -2300.
					int delta = downScroll.y + dy;
					if (contentRect.bottom - contentRect.top < contentHeight) {
						if (delta > contentRect.height() * 0.3) {
							delta = (int)(contentRect.height() * 0.3);
						} else if (delta < -contentHeight + contentRect.height() - contentRect.height() * 0.3) {
							delta = (int)(-contentHeight + contentRect.height() - contentRect.height() * 0.3);
						}
						
						setScrollXY(scrollX, delta, false);
					}
				}
			}
		} else if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			handler.removeCallbacks(longPressTask);
			// In read-only mode, a release that never became a drag opens a linked image or
			// selects the word under it; otherwise the release flings when in range. Either way
			// the scroll is rebounded.
			if (readOnly && !selecting) {
				if (action == MotionEvent.ACTION_UP && longPressPending) {
					int cursor = hitTest(x, y);
					boolean clickLink = false;
					if (cursor != -1) {
						clickLink = openImageAt(cursor);
					}
					
					if (!clickLink) {
						selectWordAt(cursor);
					}
				} else if (scrollY <= 0 && scrollY >= -contentHeight + contentRect.height()) {
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					fling((int)velocityTracker.getXVelocity(), (int)velocityTracker.getYVelocity());
				}
				
				clampScroll();
				out = super.dispatchTouchEvent(event);
				return out;
			}
			
			// A tap on a linked image opens it in edit mode too when the page asks for that.
			if (openImgInEditMode && action == MotionEvent.ACTION_UP && longPressPending && !longPressFired
					&& hitTest(x, y) != -1 && openImageAt(hitTest(x, y))) {
				return super.dispatchTouchEvent(event);
			}

			// 点一下出软键盘
			if (longPressPending && !longPressFired && !readOnly) {
				// start place cursor in text
				if (isSel()) {
					setSel(-1, 0);
					dragMode = -1;
				} else {
					showSoftInput();					
				}

				placeCaretAt(x, y);
				if (lastTapPos == caretPos) {
					lastTapPos = -1;
					showSelMenu();
				} else {
					lastTapPos = caretPos;					
					hideSelMenu();
				}
				startCaretBlink();
				endDragSelect();
			} else {
				// 结束滚动
				boolean scrolled = clampScroll();
				// 选中 
				endDragSelect();				
				
				if (!scrolled) {
					if (scrollY <= 0 && scrollY >= -contentHeight + contentRect.height()) {
						velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);						
						fling((int)velocityTracker.getXVelocity(), (int)velocityTracker.getYVelocity());
					} else {
						if (isSel()) {
							showSelMenuAtSelection();
						}
					}
				}
			}
		}

		// A non-selectable read-only editor keeps its parent from intercepting the gesture; both
		// branches still pass the event to View.
		if (readOnly == true && selectable == false) {
        	getParent().requestDisallowInterceptTouchEvent(true);
        	out = super.dispatchTouchEvent(event);							        	
		} else {
			out = super.dispatchTouchEvent(event);
		}
		
        return out;
				
    }

	/**
	 * Flows every cell into lines inside contentRect, filling x, y and lineY, building lines and
	 * contentHeight, then reruns checkUrl and setCaretPos; does nothing before the first size
	 * change.
	 */
	private void layoutText() {
		if (contentRect.isEmpty()) {
			return;
		}
		
	    lines.clear();
	    int lx = 0;
	    int ly = 0;
	    int n = chars.size();
	    int startIdx = 0;
	    int lh = 0;
	    PointDraw p = null;

	    int leftPos = -1;
	    int rightPos = -1;
	    
	    lx = contentRect.left;
	    ly = contentRect.top;		    
		if (chars.size() > 0) {
			for(int i=0; i<n; ++i) {
			    p = chars.get(i);
	            p.x = lx;
	            p.y = ly;
	            // The first selected run is tracked as leftPos..rightPos to place the selection
	            // handles.
	            if (p.selected) {
	            	if (leftPos == -1) {
	            		leftPos = i;
	            	}
	            } else if (leftPos != -1 && rightPos == -1) {
	            	rightPos = i;
	            }
			    
			    if (p.c == '\r' || p.c == '\n') {
			    	p.w = 0;
			    }			    
			    // A \n always ends a line; a \r ends one only when no \n follows, so a \r\n pair
			    // ends a single line at the \n. Line-break cells get zero width and sit at the
			    // line's bottom, and an empty line takes lineHeight.
			    if (p.c == '\n'
			    		|| (p.c == '\r'
			    			&& (i < n - 1)
			    			&& chars.get(i+1).c != '\n')) {
			    	if (lh == 0) {
			    		lh = lineHeight;
			    	}
			    	p.x = lx;
			    	p.y = ly + lh - p.h;
			    	p.lineY = ly;		        		
	        		
	        		LineInfo l = new LineInfo();
	        		l.top = ly;
	        		l.startIdx = startIdx;
	        		startIdx = i+1;
	        		lx = contentRect.left;
	        		ly += lh + lineSpace;
	        		l.bottom = ly;
	        		l.endIdx = i;
	        		lines.add(l);
	        		lh = 0;		        		
	        	} else {
	        		// Wraps when a cell would reach the right edge, ending the finished line at
	        		// the previous cell. Example: with the right edge at 700, a cell 20 wide at x
	        		// 690 moves to the next line.
	        		if (p.x + p.w >= contentRect.right) {	// 换行
	        			if (lh == 0) {
	        				lh = lineHeight;
	        			}
	        			LineInfo l = new LineInfo();
	        			l.top = ly;
	        			l.startIdx = startIdx;
	        			lx = contentRect.left;
	        			ly += lh + lineSpace;
	        			l.bottom = ly;
	        			if (l.startIdx < i) {
	        				l.endIdx = i-1;
	        			} else {
	        				l.endIdx = i;
	        			}
	        			lines.add(l);
	        			lh = 0;
	        			startIdx = i;
	        		} 

	        		// Cells are bottom-aligned: when a taller cell arrives, every cell since the
	        		// line start is moved down to the new line height.
	        		if (p.h > lh) {		// 底部对齐
	        			lh = p.h;
	        			for(int j=i; j >= startIdx; --j) {
	        				PointDraw p0 = chars.get(j);
	        				p0.y = ly + lh - p0.h;
	        			}
	        		}
	        		
	        		p.x = lx;
					p.y = ly + lh - p.h;
	        		p.lineY = ly;
		        	lx += p.w;
	        	}
			}

			// Closes the last line, which has no line break after it.
			if (n > startIdx) {
				LineInfo l = new LineInfo();
				l.top = ly;
				l.startIdx = startIdx;
				l.bottom = ly + lh + lineSpace;
				l.endIdx = n-1;
				lines.add(l);
			}
		}
		
		if (leftPos != -1 && rightPos == -1) {
			rightPos = n;
		}

		// contentHeight becomes the distance from the first line's top to the bottom of the last
		// laid-out line; the handles are recomputed only when that height changes.
		ly += lh - contentRect.top;
		
		if (ly != contentHeight) {
			contentHeight = ly;
			updateSelHandles(leftPos, rightPos);
		}
		
		checkUrl();
		setCaretPos(caretPos);
		invalidate();
	}
	
	@Override
	public boolean onLongClick(View v){
		if (contentRect.isEmpty()) {
			return false;
		}
		
		if (isEnabled() == false) {
			return false;
		}
		
		if (readOnly == true) {
			return false;
		}

		placeCaretAt(downPoint.x, downPoint.y);
		if (caretPos >= 0 && caretPos < chars.size()) {
			PointDraw pi = chars.get(caretPos);
			if (pi.c == '\r'
					|| pi.c == '\n') {
				showSelMenu();
				return false;
			}
		}
		
		if (caretPos == chars.size()) {
			showSelMenu();
			return false;
		}
		
		// Normally the character before the caret is selected; at the start of a wrapped line,
		// where that character belongs to the line above and the touch row is the caret's line,
		// the one after it is. At caret 0 findLineIndex(-1) is -1, so the first character is
		// chosen.
		int rows = findLineByY(touchPoint.y);
		int charLine = findLineIndex(caretPos - 1);
		int charLine0 = findLineIndex(caretPos);
		if (!(charLine < charLine0 && rows == charLine0)) {
			setSel(caretPos - 1, caretPos);
		} else {	// 不在行尾
			setSel(caretPos, caretPos + 1);
		}

		return false;
	}
	
	// 根据Y坐标确定所在行（查找不到返回-1）
	private int findLineByY(int v) {
		int i = 0;
		// The y test uses content coordinates and strict bounds, like findCharAt.
		int y = v - scrollY;
		int out = -1;
		LineInfo li = null;
		for(i=0; i<lines.size(); ++i) {
			li = lines.get(i);
			if (y > li.top
					&& y < li.bottom) {	// 在li中
				out = i;
				break;
			}
		}

		return out;
	}
	
	/**
	 * Index of the line whose cell range holds pos, or -1, for example for -1 or for chars.size(),
	 * which lies past the last cell.
	 */
	private int findLineIndex(int pos) {
		int out = -1;
		for(int i=0; i<lines.size(); ++i) {
			LineInfo li = lines.get(i);
			if (pos >= li.startIdx
					&& pos <= li.endIdx) {
				out = i;
				break;
			}
		}

		return out;
	}
	
	// 设置文本是否可选
	public void setTextIsSelectable(boolean v) {
		selectable = v;
	}
	
	/**
	 * Clears any selection and starts or stops the caret blink.
	 */
	public void setReadOnly(boolean v) {
		readOnly = v;
		setSel(-1, -1);
		if (readOnly == true) {
			stopCaretBlink();
		} else {
			startCaretBlink();
		}
	}
	
	/**
	 * Appends the given cells without layout or history; update() lays them out.
	 */
	public void setChars(ArrayList<PointDraw> pic) {
		if (pic != null) {
			chars.addAll(pic);
		}
	}
	
	public void setChars(PointDraw[] pic) {
		if (pic != null) {
			for(PointDraw pi : pic) {
				chars.add(pi);
			}
		}
	}
	
	/**
	 * Replaces the document from HTML and clears the history, so the load itself cannot be undone.
	 */
	public void setHtmlText(String htmlText) {
		chars.clear();
		insertHtmlText(htmlText, 0);
		clearHistory();
	}
	
	/**
	 * 从指定位置插入HTML文本
	 * @param htmlText
	 * @param start
	 */
	public void insertHtmlText(String htmlText, int start) {
		// start is clamped to 0..chars.size(). Each tag's attributes are copied onto the text and
		// image pieces in its content range, then the pieces are inserted in order with
		// insertString and insertImage, each of which relays out and records history.
		if (start < 0) {
			start = 0;
		}
		int n = chars.size();
		if (start > n) {
			start = n;
		}
		
		float dens = Utils.sDensity;
		HtmlParser parser = new HtmlParser();
		parser.parse(htmlText);
		
		ArrayList<HtmlParser.HtmlTag> tags = parser.getTags();
		ArrayList<Object> contents = parser.getContents();
		int contentCount = contents.size();
		System.out.print(contentCount);
		int c = tags.size();
		for(int i=0; i<c; ++i) {
			HtmlParser.HtmlTag tag = tags.get(i);
			if (tag == null || tag.name == null) {
				continue;
			}

			// For a font tag only the attributes present override a piece's values, so a tag later
			// in getTags() wins over an earlier one for the same piece. Sizes below 5 are raised
			// to 5.
			if (tag.name.equals("font")) {
				int fgClr = defaultColor;
				int size = defaultSize;
				boolean bold = false;
				boolean underLine = false;
				boolean strikeOut = false;
				boolean italic = false;
				int bgClr = -1;
				boolean noBgColor = true;
				String font = null;
				
				String color = tag.getAttribute("color");
				// Colours are hex after '#' with alpha forced opaque, so "#336699" gives
				// 0xFF336699; a color attribute without '#' sets the default colour.
				if (color != null && color.length() > 0 && color.charAt(0) == '#') {
					color = color.substring(1);
					long fg = Long.parseLong(color, 16);
					fgClr = 0xFF000000 | (int)fg;
				}
				
				String style = tag.getAttribute("style");
				if (style != null) {
					int p = style.indexOf("background-color:#");
					if (p != -1) {
						noBgColor = false;
						p = style.indexOf("#", p);
						style = style.substring(p + 1);
						bgClr = (int) Long.parseLong(style, 16);
					}
				}
				
				String sizeAttr = tag.getAttribute("size");
				if (sizeAttr != null) {
					size = Integer.parseInt(sizeAttr);
					if (size < 5) {
						size = 5;
					}
				}
				
				String face = tag.getAttribute("face");
				if (face != null) {
					font = face;
				}
				
				String boldAttr = tag.getAttribute("bold");
				if (boldAttr != null) {
					bold = boldAttr.equals("1");
				}
				
				String underlineAttr = tag.getAttribute("underline");
				if (underlineAttr != null) {
					underLine = underlineAttr.equals("1");
				}
				
				String italicAttr = tag.getAttribute("italic");
				if (italicAttr != null) {
					italic = italicAttr.equals("1");
				}
				
				String strikeoutAttr = tag.getAttribute("strikeout");
				if (strikeoutAttr != null) {
					strikeOut = strikeoutAttr.equals("1");
				}
				
				for(int m=tag.contentStart; m<tag.contentEnd; ++m) {
					Object o = contents.get(m);
					if (o instanceof HtmlParser.HtmlText) {
						HtmlParser.HtmlText t = (HtmlParser.HtmlText)o;
						if (color != null) {
							t.fgClr = fgClr;
						}
						if (noBgColor) {
							bgClr = 0;
						} else {
							bgClr |= 0xFF000000;
						}
						// Line-break pieces take the tag's size but lose every other style, so
						// breaks carry no background or underline.
						if (t.text != null
								&& (t.text.equals("\r\n") || t.text.equals("\n"))) {
							t.bgClr = 0;
							t.bold = false;
							t.size = size;
							t.underLine = false;
							t.italic = false;
							t.strikeOut = false;
							t.font = null;
						} else {
							if (style != null) {
								t.bgClr = bgClr;								
							}
							if (boldAttr != null) {
								t.bold = bold;								
							}
							if (sizeAttr != null) {
								t.size = size;								
							}
							if (underlineAttr != null) {
								t.underLine = underLine;
							}
							if (italicAttr != null) {
								t.italic = italic;
							}
							if (strikeoutAttr != null) {
								t.strikeOut = strikeOut;
							}
							if (font != null) {
								t.font = font;
							}
						}
					}
				}
			} else if (tag.name.equals("a")) {
				// A link's href is set on every text and image piece inside it.
				String url = tag.getAttribute("href");
				if (url != null) {
					for(int m=tag.contentStart; m<tag.contentEnd; ++m) {
						Object o = contents.get(m);
						if (o instanceof HtmlParser.HtmlImage) {
							((HtmlParser.HtmlImage)o).link = url;
						} else
						if (o instanceof HtmlParser.HtmlText) {
							((HtmlParser.HtmlText)o).link = url;
						}
					}
				}
			}
		}
		
		if (contentCount > 0) {
			for(int u=0; u<contentCount; ++u) {
				Object o = contents.get(u);
				if (o instanceof HtmlParser.HtmlText) {
					HtmlParser.HtmlText t = (HtmlParser.HtmlText) o;
					if (t.text != null) {
						insertString(t.text,
								start,
								t.font,
								t.size,
								t.fgClr,
								t.bgClr,
								t.bold,
								t.underLine,
								t.strikeOut,
								t.italic,
								t.link);
						start += t.text.length();
					}
				} else
				if (o instanceof HtmlParser.HtmlImage) {
					HtmlParser.HtmlImage img = (HtmlParser.HtmlImage)o;
					insertImage(img.img, img.w, img.h, img.link, start);
					++start;
				}
			}			
		} else {
			// When the parser finds no content, the input is inserted as plain text with the style
			// found near the caret.
			insertString(htmlText, start);
		}
	}
	
	/**
	 * Inserts the first plain-text clipboard item at the caret, styled like the text near it.
	 */
	public void paste() {
		ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE); 
		if (cmb.hasPrimaryClip()
				&& (cmb.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {
			ClipData cdata = cmb.getPrimaryClip();
			int count = cdata.getItemCount();
			if (count > 0) {
				ClipData.Item item = cdata.getItemAt(0);
				String str = item.getText().toString();
				if (str != null) {
					insertString(str, caretPos);
				}
			}
		}
	}
	
	/**
	 * Copies the selected characters, images left out, as plain text; an empty selection copies
	 * nothing.
	 */
	public void copy() {
		String str = getSelText();
		if (str != null && str.length() > 0) {
			ClipboardManager clipboard = (ClipboardManager) getContext()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clipData = ClipData.newPlainText("text", str);
			clipboard.setPrimaryClip(clipData);
		}
	}
	
	public String getSelText() {
		StringBuffer out = new StringBuffer();
		int n = chars.size();
		PointDraw p = null;
		if (n > 0) {
			for(int i=0; i<n; ++i) {
				p = chars.get(i);
				if (p.type == TYPE_CHAR
						&& p.selected) {
					out.append(p.c);
				}
			}
		}
		
		// CRLF pairs become single line feeds.
		return out.toString().replace("\r\n", "\n");
	}
	
	/**
	 * Reapplies the entry after historyIndex. A run of adjacent insert entries without spaces,
	 * line breaks or images is redone together, so a typed word comes back in one step.
	 */
	public void redo() {
		if (historyIndex < history.size()-1) {
			historyIndex++;
			HistoryEntry e = history.get(historyIndex);
			switch (e.type) {
			case HistoryEntry.TYPE_DELETE:
				for(int i=0; i<e.chars.length; ++i) {
					chars.remove(e.pos);
				}
				// The caret goes to where it was before the delete, minus the removed count;
				// layoutText below runs setCaretPos again with fresh geometry.
				setCaretPos(e.caretPos - e.chars.length);
				break;
			case HistoryEntry.TYPE_INSERT:
				int count = history.size();
				HistoryEntry e0 = history.get(historyIndex);
				for(int i=0; i<e0.chars.length; ++i) {
					chars.add(e0.pos + i, e0.chars[i]);
				}
				
				if (!hasLineBreak(e0)) {
					e = e0;
					for(int i=historyIndex+1; i<count; ++i) {
						e0 = history.get(i);
						if (hasLineBreak(e0)) {			// 有换行符
							break;
						}
						if (e0.type != HistoryEntry.TYPE_INSERT) {	// 不是插入
							break;
						}
						if (e0.pos != e.pos + e.chars.length) {
							break;
						}					
						for(int m=0; m<e0.chars.length; ++m) {
							chars.add(e0.pos + m, e0.chars[m]);
						}
						historyIndex = i;
						e = e0;
					}			
				}
				setCaretPos(e.caretPos + e.chars.length);
				break;
			}		
			scrollX = e.scrollPoint.x;
			setYScroll(e.scrollPoint.y);
			layoutText();
			invalidate();
		}
	}
	
	/**
	 * True when the entry holds a space, line break or image; such entries end the grouping of
	 * undo and redo steps.
	 */
	private boolean hasLineBreak(HistoryEntry e0) {
		boolean out = false;
		if (e0 != null) {
			for(int i=0; i<e0.chars.length; ++i) {
				if (e0.chars[i].c == '\n'
						|| e0.chars[i].c == ' '
						|| e0.chars[i].c == '\r'
						|| e0.chars[i].type == TYPE_IMG) {
					out = true;
					break;
				}
			}
		}
		return out;
	}
	
	/**
	 * Undoes the entry at historyIndex. A delete puts its cells back; an insert removes its cells
	 * and also any earlier adjacent inserts without a space, line break or image, so typing c, a,
	 * t at positions 5, 6 and 7 is undone in one step.
	 */
	public void undo() {
		if (history.size() > historyIndex
				&& historyIndex >= 0) {
			HistoryEntry e = history.get(historyIndex);
			switch (e.type) {
			case HistoryEntry.TYPE_DELETE:
				for(int i=0; i<e.chars.length; ++i) {
					chars.add(e.pos + i, e.chars[i]);
				}
				scrollX = e.scrollPoint.x;
				setYScroll(e.scrollPoint.y);
				layoutText();
				setCaretPos(e.caretPos);
				invalidate();
				
				historyIndex--;
				break;
			case HistoryEntry.TYPE_INSERT:
				for(int i=0; i<e.chars.length; ++i) {
					chars.remove(e.pos);
				}
				HistoryEntry e0 = null;
				for(int i=historyIndex-1; i>=0; --i) {
					e0 = history.get(i);
					if (hasLineBreak(e0)) {
						break;
					}
					if (e0.type != HistoryEntry.TYPE_INSERT) {
						break;
					}
					if (e0.pos + e0.chars.length != e.pos) {
						break;
					}
					historyIndex = i;
					for(int m=0; m<e0.chars.length; ++m) {
						chars.remove(e0.pos);
					}
					e = e0;
				}
				// historyIndex now points just before the earliest entry undone, and the caret
				// returns to that entry's recorded pre-insert position.
				historyIndex--;
				
				scrollX = e.scrollPoint.x;
				setYScroll(e.scrollPoint.y);
				layoutText();
				setCaretPos(e.caretPos);
				invalidate();
				break;
			}
		}
	}
	
	public void update() {
		layoutText();
	}
	
	public int getYScroll() {
		return scrollY;
	}

	/**
	 * Selects cells from startPos up to but not including endPos, with -1 as the end meaning the
	 * document end, or clears the selection when startPos is -1. Ignored in a non-selectable
	 * read-only editor; otherwise the handles are reset and the menu updated.
	 */
	public void setSel(int startPos, int endPos) {
		if (!selectable && readOnly) {
			return;
		}

		selStartRect.left = selStartRect.right = selStartRect.top = selStartRect.bottom = 0;
		selEndRect.left = selEndRect.right = selEndRect.top = selEndRect.bottom = 0;
		int n = chars.size();
		if (startPos == -1) {			// 取消选中
			for(int i=0; i<n; ++i) {
				PointDraw p = chars.get(i);
				p.selected = false;
			}
			invalidate();
			showSelMenuAtSelection();
			hideReadOnlySelMenu();
		} else {						// 选中
			if (endPos == -1) {			// 选中到文件尾
				endPos = n;
			}
			for(int i=0; i<n; ++i) {
				PointDraw p = chars.get(i);
				if (i >= startPos
						&& i < endPos) {
					p.selected = true;
				} else {
					p.selected = false;
				}
			}
			updateSelHandles(startPos, endPos);
			invalidate();
			showSelMenuAtSelection();
		}
	}
	
	/**
	 * Shows the edit menu centred over the selected cells of the first line that has any, at that
	 * line's top in view coordinates; with no selection, or while a handle is dragged, it hides
	 * the menu. Nothing is sent in read-only mode.
	 */
	private void showSelMenuAtSelection() {
		if (!selecting) {
			PointDraw pi = null;
			for(int k=0; k<lines.size(); ++k) {
				LineInfo l = lines.get(k);
				int showX = 0;
				int showR = 0;
				boolean selShow = false;
				for(int i=l.startIdx; i<=l.endIdx; ++i) {
					pi = chars.get(i);
					if (pi.selected) {
						if (selShow == false) {
							showX = pi.x;
							selShow = true;
						}
						showR = pi.x + pi.w;
					}
				}
				
				if (selShow) {
					int midX = (showR - showX) / 2 + showX;
					if (editorListener != null) {
						if (readOnly == false) {
							editorListener.onShowSelMenu(true, midX, pi.lineY + scrollY);
						}
					}
					return;
				}
			}
		}
		
		if (editorListener != null) {
			if (readOnly == false) {
				editorListener.onShowSelMenu(false, 0, 0);
			}
		}
	}
	
	public void setScrollXY(int x, int y) {
		setScrollXY(x, y, true);
	}
	
	/**
	 * With limitY, y is clamped to contentRect.height() - contentHeight..0; the caret moves by the
	 * same delta as the scroll.
	 */
	public void setScrollXY(int x, int y, boolean limitY) {
		if (limitY) {
			if (y < contentRect.bottom - contentRect.top - contentHeight) {
				y = contentRect.bottom - contentRect.top - contentHeight;
			}

			if (y > 0) {
				y = 0;
			}
		}
		
		int delta = y - scrollY;
		scrollX = x;
		setYScroll(y);

		if (contentRect.isEmpty()) {
			return;
		}
		
		showCaret(caretPoint.x, caretPoint.y + delta, caretHeight);
		invalidate();
	}

	/**
	 * A positive delta moves the content up, lowering scrollY.
	 */
	public void scrollY(int delta) {
		setScrollXY(scrollX, scrollY - delta);			
		onViewportMoved();
	}
	
	/**
	 * A new list holding the same cell objects, so changes to a cell show in the editor.
	 */
	public ArrayList<PointDraw> getChars() {
		ArrayList<PointDraw> out = new ArrayList<PointDraw>();
		int n = chars.size();
		int i = 0;
		for(i=0; i<n; ++i) {
			PointDraw pi = chars.get(i);
			out.add(pi);
		}
		
		return out;
	}
	
	public PointDraw getChar(int pos) {
		PointDraw out = null;
		if (pos >= 0 && pos < chars.size()) {
			out = chars.get(pos);
		}
		return out;
	}
	
	public void setOpenImgInEditMode(boolean open) {
		this.openImgInEditMode = open;
	}

	/**
	 * Mirrors the test undo runs before acting.
	 */
	public boolean canUndo() {
		return history.size() > historyIndex && historyIndex >= 0;
	}

	public boolean canRedo() {
		return historyIndex < history.size() - 1;
	}

	/** Shows the selection's menu and handles again after the selection was set from outside. */
	public void refreshSelection() {
		showSelMenuAtSelection();
		invalidate();
	}

	/**
	 * Applies to the selection, or to the whole document when nothing is selected; no relayout is
	 * needed since sizes do not change, and no history entry is made.
	 */
	public void setSelFgColor(int color) {
		for (PointDraw p : styleTargets()) {
			p.fgClr = color;
		}
		invalidate();
	}

	public void setSelBgColor(int color) {
		for (PointDraw p : styleTargets()) {
			p.bgClr = color;
		}
		invalidate();
	}

	/** Bold for all the selected characters (or the whole text), unless all are bold already. */
	public void toggleBold() {
		boolean on = false;
		for (PointDraw p : styleTargets()) {
			// on becomes true as soon as one target lacks bold, so a mixed selection turns bold on
			// and an all-bold one turns it off.
			on |= !p.bold;
		}
		for (PointDraw p : styleTargets()) {
			p.bold = on;
		}
		invalidate();
	}

	/**
	 * Same rule as toggleBold: underline turns on unless every target is underlined already.
	 */
	public void toggleUnderline() {
		boolean on = false;
		for (PointDraw p : styleTargets()) {
			on |= !p.underLine;
		}
		for (PointDraw p : styleTargets()) {
			p.underLine = on;
		}
		invalidate();
	}

	/**
	 * Same rule as toggleBold, applied to strike-through.
	 */
	public void toggleStrikethrough() {
		boolean on = false;
		for (PointDraw p : styleTargets()) {
			on |= !p.strikeOut;
		}
		for (PointDraw p : styleTargets()) {
			p.strikeOut = on;
		}
		invalidate();
	}

	/** The selected characters, or every character when nothing is selected. */
	private ArrayList<PointDraw> styleTargets() {
		ArrayList<PointDraw> sels = getSelChars();
		return sels == null || sels.isEmpty() ? chars : sels;
	}

	public void setAutoIndex(boolean autoIndex) {
		this.autoIndex = autoIndex;
	}
	
	/**
	 * The stored gap is space scaled by Utils.sDensity, so 4 at density 2 gives 8 pixels; it takes
	 * effect at the next layoutText.
	 */
	public void setLineSpace(int space) {
		lineSpace -= 2;
		if (lineSpace < 0) {
			lineSpace = 0;
		}
		lineSpace = (int)(space * Utils.sDensity);
	}
	
	/**
	 * Only stored: it affects cells measured afterwards and the text size onDraw uses.
	 */
	public void setTextZoom(float zoom) {
		textZoom = zoom;
	}
	
	/**
	 * Re-measures the selected text cells at the new size and relays out. The widths come from one
	 * string with one character per selected cell, images included, so widths[i] matches
	 * tmpChars.get(i); image cells are then skipped.
	 */
	public void setSelTextSize(int size) {
		Paint tmpPaint = new Paint();
		tmpPaint.setTextSize(Utils.ptToPx(size) * Utils.sDensity * textZoom);
		Paint.FontMetrics fm = tmpPaint.getFontMetrics();
		int cellHeight = (int)(fm.bottom - fm.top);
		
		StringBuffer chs = new StringBuffer();
		ArrayList<PointDraw> tmpChars = getSelChars();
		for (PointDraw p : tmpChars) {
			chs.append(p.c);
		}
		int m = tmpChars.size();
		float[] widths = new float[tmpChars.size()];
		tmpPaint.getTextWidths(chs.toString(), widths);

		for(int i=0; i<m; ++i) {
			PointDraw p = tmpChars.get(i);
			// An image keeps its own size.
			if (p.type != TYPE_CHAR) {
				continue;
			}
			p.size = size;
			p.w = (int)widths[i];
			p.h = cellHeight;
			p.top = (int)fm.top;
		}
		
		layoutText();
	}
	
	/**
	 * Same as setSelTextSize, over the whole document.
	 */
	public void setTextSize(int size) {
		Paint tmpPaint = new Paint();
		tmpPaint.setTextSize(Utils.ptToPx(size) * Utils.sDensity * textZoom);
		Paint.FontMetrics fm = tmpPaint.getFontMetrics();
		int cellHeight = (int)(fm.bottom - fm.top);
		
		StringBuffer chs = new StringBuffer();
		for (PointDraw p : chars) {
			chs.append(p.c);
		}
		int n = chars.size();
		float[] widths = new float[n];
		tmpPaint.getTextWidths(chs.toString(), widths);

		for(int i=0; i<n; ++i) {
			PointDraw p = chars.get(i);
			// An image keeps its own size.
			if (p.type != TYPE_CHAR) {
				continue;
			}
			p.size = size;
			p.w = (int)widths[i];
			p.h = cellHeight;
			p.top = (int)fm.top;
		}
		
		layoutText();
	}

	/**
	 * Replaces the whole text; unlike setHtmlText it leaves the history in place.
	 */
	public void setString(String str) {
		chars.clear();
		insertString(str, 0);
	}
	
	/**
	 * Clamps pos, then inserts with the style found near the caret rather than near pos, including
	 * that cell's underline and link.
	 */
	public void insertString(String str, int pos) {
		if (str != null) {
			if (pos >= chars.size()) {
				pos = chars.size();
			}
			
			if (pos < 0) {
				pos = 0;
			}
			
			PointDraw pi = findTextChar(caretPos);
			if (pi != null) {
				insertString(str, pos, pi.font, 
						pi.size, pi.fgClr, pi.bgClr, pi.bold,
						pi.underLine, pi.strikeOut, pi.italic, pi.link);
			} else {
				insertString(str, pos, null, defaultSize, defaultColor, 
						0, false, false, false, false, null);
			}		
		}
	}
	
	/**
	 * Inserts str as one styled run: every new cell shares the given style, a width from
	 * Paint.getTextWidths and the font's full height. The whole run is one history entry, and the
	 * caret ends after it.
	 */
	public void insertString(
			String str,
			int pos, 
			String font, 
			int size, 
			int fgClr, 
			int bgClr,
			boolean bold,
			boolean underLine,
			boolean strikeOut, 
			boolean italic,
			String link
			) {
		if (str == null) {
			return;
		}
		
		if (pos >= chars.size()) {
			pos = chars.size();
		}
		
		if (pos < 0) {
			pos = 0;
		}

		int length = str.length();
		int n = chars.size();
		// Text that would pass maxChars is cut to fit, and a full document inserts nothing.
		// Example: maxChars 20000 with 19998 cells keeps the first 2 characters.
		if (str.length() + n > maxChars) {
			length = maxChars - n;
			if (length < 1) {
				return;
			}
			
			str = str.substring(0, length);
		}

		Paint tmpPaint = new Paint();
		tmpPaint.setTextSize(Utils.ptToPx(size) * Utils.sDensity * textZoom);
		Paint.FontMetrics fm = tmpPaint.getFontMetrics();
		int cellHeight = (int)(fm.bottom - fm.top);
		
		ArrayList<PointDraw> pis = new ArrayList<PointDraw>();
		
		float[] widths = new float[length];
		tmpPaint.getTextWidths(str, widths);
		
		for(int i=0; i<length; ++i) {
			PointDraw p = new PointDraw();
			p.c = str.charAt(i);
			p.bgClr = bgClr;
			p.fgClr = fgClr;
			p.italic = italic;
			p.bold = bold;
			p.strikeOut = strikeOut;
			p.link = link;
			p.font = font;
			p.underLine = underLine;
			p.w = (int)widths[i];
			p.h = cellHeight;
			p.top = (int)fm.top;
			p.size = size;
			pis.add(p);
		}
		
		// Layout runs before recordEdit so the entry keeps the caret from before the insert;
		// setCaretPos then moves past the new text.
		chars.addAll(pos, pis);
		layoutText();
		recordEdit(HistoryEntry.TYPE_INSERT, pos, 
				pis.toArray(new PointDraw[pis.size()]));
		setCaretPos(pos + length);
	}
}
