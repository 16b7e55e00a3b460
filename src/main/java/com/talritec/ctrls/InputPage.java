/*
 * Shows a modal-style input dialog: a dimmed full-size page holding a centered white panel with a
 * title, a scrollable column of text fields and a bar of up to two buttons. Callers pass parallel
 * arrays to setItems, which copies them into lists and has refreshItems rebuild one EditItem per
 * text. getItemText and setItemText then reach those fields by position. The button setters show
 * the bar and store listeners that receive the page itself, and onBack reports a cancel before
 * deferring to BasePage.
 */
package com.talritec.ctrls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talritec.desktopnotes.R;
import com.talritec.framework.BasePage;
import com.talritec.utils.Utils;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class InputPage extends BasePage {
	/**
	 * Wraps itemContainer; refreshItems switches its height between fitting the fields and a fixed
	 * cap.
	 */
	private ScrollView scrollView;
	private TextView titleView;
	private LinearLayout itemContainer;
	
	/**
	 * itemTexts decides how many fields exist. The five lists below are matched to it by index and
	 * may be shorter, in which case later fields keep the EditText defaults.
	 */
	private ArrayList<String> itemTexts = new ArrayList<String>();
	private ArrayList<String> itemPrefixes = new ArrayList<String>();
	private ArrayList<String> itemHints = new ArrayList<String>();
	private ArrayList<String> itemSuffixes = new ArrayList<String>();
	private ArrayList<Integer> itemInputTypes = new ArrayList<Integer>();
	private ArrayList<Integer> itemMaxLengths = new ArrayList<Integer>();
	
	private RelativeLayout buttonBar;
	private TextView negativeButton;
	private TextView positiveButton;
	private View divider;
	private OnCancelListener cancelListener;
	private OnClickListener positiveListener;
	private OnClickListener negativeListener;
	/**
	 * One listener serves both buttons and tells them apart by identity. It hands the page, not
	 * the pressed button, to the caller's listener, and a button with no listener does nothing.
	 */
	private OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == negativeButton) {
				if (negativeListener != null) {
					negativeListener.onClick(InputPage.this);
				}
			} else if (v == positiveButton) {
				if (positiveListener != null) {
					positiveListener.onClick(InputPage.this);
				}
			}
		}
	};
	
	/**
	 * Does nothing on purpose: setting it makes each field clickable, so taps on a field are
	 * consumed there and don't reach the views behind it.
	 */
	private OnClickListener emptyClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};
	
	public InputPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initViews(context);
	}

	public InputPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initViews(context);
	}

	public InputPage(Context context) {
		super(context);
		
		initViews(context);
	}
	
	/**
	 * One input row: an EditText filling a RelativeLayout, with the optional prefix and suffix
	 * drawn as text into bitmaps and placed as the left and right compound drawables.
	 */
	private class EditItem extends RelativeLayout {
		private EditText editText;
		private Drawable suffixDrawable;
		private Drawable prefixDrawable;

		public EditItem(Context context) {
			super(context);
			initViews(context);
		}

		public EditItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			initViews(context);
		}
		
		private void initViews(Context context) {
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			editText = new EditText(context);
			editText.setTextColor(Color.BLACK);
			editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			addView(editText, lp);
			editText.setCompoundDrawablesWithIntrinsicBounds(prefixDrawable, null, null, null);
			Bitmap ninePatch = BitmapFactory.decodeResource(getResources(), R.drawable.framework_inputbg_gray);
			// The chunk read from the decoded bitmap is what lets this frame stretch around the
			// text as a nine-patch.
			NinePatchDrawable nd = new NinePatchDrawable(ninePatch, ninePatch.getNinePatchChunk(), new Rect(), null);
			StateListDrawable selector = Utils.newSelector(context, nd, null, nd, null);
			editText.setBackgroundDrawable(selector);
			setClickable(true);
		}

		public String getText() {
			return editText.getText().toString();
		}

		/**
		 * Replaces any existing filters, so a second call keeps only the latest limit.
		 */
		public void setMaxLength(int maxLength) {
			editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
		}

		public void setText(String itemText) {
			editText.setText(itemText);
		}

		public void setInputType(int inputType) {
			editText.setInputType(inputType);
		}

		public void setHint(String itemHint) {
			editText.setHint(itemHint);
		}
		
		/**
		 * Draws the prefix in gray at a scaled 30 px size into a bitmap 60 scaled px wider than
		 * the text, starting at x = 30, which leaves a 30 px gap on each side. The height runs
		 * from font top to bottom with the baseline at -top, so ascenders are not clipped. Both
		 * drawables are applied together, so setting the prefix and the suffix in either order
		 * keeps both.
		 */
		public void setPrefix(String prefix) {
			Paint paint = new Paint();
			paint.setColor(0xffaaaaaa);
			paint.setAntiAlias(true);
			paint.setTextSize(Utils.getRealPixel2(30));
			Rect bounds = new Rect();
			paint.getTextBounds(prefix, 0, prefix.length(), bounds);
			Paint.FontMetrics fontMetrics = paint.getFontMetrics();
			Bitmap bitmap = Bitmap.createBitmap(bounds.width() + Utils.getRealPixel2(60), (int) (fontMetrics.bottom - fontMetrics.top), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawText(prefix, Utils.getRealPixel2(30), -fontMetrics.top, paint);
			BitmapDrawable bd = new BitmapDrawable(bitmap);
			bd.setTargetDensity(canvas);
			prefixDrawable = bd;
			editText.setCompoundDrawablesWithIntrinsicBounds(prefixDrawable, null, suffixDrawable, null);
		}

		/**
		 * Same drawing as setPrefix, but the text starts at x = 0 and only 30 scaled px are added,
		 * so the single gap falls to the right of the text.
		 */
		public void setSuffix(String suffix) {
			Paint paint = new Paint();
			paint.setColor(0xffaaaaaa);
			paint.setAntiAlias(true);
			paint.setTextSize(Utils.getRealPixel2(30));
			Rect bounds = new Rect();
			paint.getTextBounds(suffix, 0, suffix.length(), bounds);
			Paint.FontMetrics fontMetrics = paint.getFontMetrics();
			Bitmap bitmap = Bitmap.createBitmap(bounds.width() + Utils.getRealPixel2(30), (int) (fontMetrics.bottom - fontMetrics.top), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawText(suffix, 0, -fontMetrics.top, paint);
			BitmapDrawable bd = new BitmapDrawable(bitmap);
			bd.setTargetDensity(canvas);
			suffixDrawable = bd;
			editText.setCompoundDrawablesWithIntrinsicBounds(prefixDrawable, null, suffixDrawable, null);
		}
	}
	
	/**
	 * Discards every field and builds new ones from the lists, so anything typed earlier is lost;
	 * read values with getItemText before calling setItems again.
	 */
	private void refreshItems() {
		itemContainer.removeAllViews();
		for (int i = 0; i < itemTexts.size(); i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
			params.leftMargin = Utils.getRealPixel2(20);
			params.rightMargin = Utils.getRealPixel2(20);
			params.topMargin = Utils.getRealPixel2(10);
			params.bottomMargin = Utils.getRealPixel2(10);
			EditItem editItem = new EditItem(getContext());
			editItem.setText(itemTexts.get(i));
			// Each field's id equals its position in the list.
			editItem.setId(i);
			editItem.setOnClickListener(emptyClickListener);
			if (i < itemHints.size()) {
				editItem.setHint(itemHints.get(i));
			}
			if (i < itemSuffixes.size()) {
				editItem.setSuffix(itemSuffixes.get(i));
			}
			if (i < itemInputTypes.size()) {
				editItem.setInputType(itemInputTypes.get(i));
			}
			if (i < itemMaxLengths.size()) {
				editItem.setMaxLength(itemMaxLengths.get(i));
			}
			if (i < itemPrefixes.size()) {
				editItem.setPrefix(itemPrefixes.get(i));
			}
			itemContainer.addView(editItem, params);
		}
		// Each field takes 80 scaled px plus 10 above and 10 below, which is 100 per field. Five
		// fields fit in 500, but six need 600, so above five the scroll area is capped at 520 and
		// the rest scrolls.
		if (itemTexts.size() > 5) {
			ViewGroup.LayoutParams params = scrollView.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = Utils.getRealPixel2(520);
			scrollView.setLayoutParams(params);
		} else {
			ViewGroup.LayoutParams params = scrollView.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			scrollView.setLayoutParams(params);
		}
	}
	
	/**
	 * Builds the fixed frame once: the dim page, the panel, the title bar, the scroll area and the
	 * hidden button bar. The panel is 80% of the screen width, for example 864 px on a 1080 px
	 * screen, and is centered in the page.
	 */
	private void initViews(Context context) {
		int width = (int) (Utils.getScreenW() * 0.8);
		setBackgroundColor(0x60000000);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		LinearLayout mainLayout = new LinearLayout(context);
		addView(mainLayout, lp);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable backgroundDrawable = new GradientDrawable();
		backgroundDrawable.setColor(Color.WHITE);
		backgroundDrawable.setCornerRadius(Utils.getRealPixel2(12));
		mainLayout.setBackgroundDrawable(backgroundDrawable);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(130));
		RelativeLayout titleBar = new RelativeLayout(context);
		mainLayout.addView(titleBar, llp);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView = new TextView(context);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleView.setTextColor(0xff000000);
		titleBar.addView(titleView, lp);
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		scrollView = new ScrollView(context);
		mainLayout.addView(scrollView, llp);
		scrollView.setVerticalFadingEdgeEnabled(false);
		
		//button bar
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		llp.topMargin = Utils.getRealPixel2(50);
		buttonBar = new RelativeLayout(context);
		mainLayout.addView(buttonBar, llp);
		buttonBar.setMinimumHeight(Utils.getRealPixel2(15));
		// The bar stays hidden until setNegativeButton or setPositiveButton receives a non-empty
		// title.
		buttonBar.setVisibility(View.GONE);
		
		//horizontal buttons layout
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlp.leftMargin = Utils.getRealPixel2(15);
		rlp.rightMargin = Utils.getRealPixel2(15);
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonBar.addView(buttonLayout, rlp);
		
		ColorDrawable backDrawable = new ColorDrawable(Color.WHITE);
		ColorDrawable pressedDrawable = new ColorDrawable(0xfff5f5f5);
		StateListDrawable selector = Utils.newSelector(backDrawable, pressedDrawable);
		
		//negative button
		LinearLayout.LayoutParams btnparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Equal weights split the bar's width evenly between the visible buttons; a GONE button
		// takes no space, so a lone button fills the whole bar.
		btnparams.weight = 1;
		negativeButton = new TextView(context);
		buttonLayout.addView(negativeButton, btnparams);
		negativeButton.setGravity(Gravity.CENTER);
		negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		negativeButton.setTextColor(0xff000000);
		negativeButton.setBackgroundDrawable(selector);
		negativeButton.setText("确定");
		negativeButton.setOnClickListener(buttonClickListener);
		negativeButton.setVisibility(View.GONE);
		
		//positive button
		selector = Utils.newSelector(backDrawable, pressedDrawable);
		btnparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		btnparams.weight = 1;
		positiveButton = new TextView(context);
		buttonLayout.addView(positiveButton, btnparams);
		positiveButton.setGravity(Gravity.CENTER);
		positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		positiveButton.setTextColor(0xff000000);
		positiveButton.setBackgroundDrawable(selector);
		positiveButton.setText("取消");
		positiveButton.setOnClickListener(buttonClickListener);
		positiveButton.setVisibility(View.GONE);
		
		//horizontal divider
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		View dividerView = new View(context);
		dividerView.setBackgroundColor(0xffe6e6e6);
		buttonBar.addView(dividerView, rlp);
		
		//vertical divider
		rlp = new RelativeLayout.LayoutParams(1, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The 1 px vertical divider sits at the exact center, on the boundary between two equally
		// weighted buttons.
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		divider = new View(context);
		divider.setBackgroundColor(0xffe6e6e6);
		buttonBar.addView(divider, rlp);		
		
		// refreshItems adds the fields to this column, which is the ScrollView's only child.
		itemContainer = new LinearLayout(context);
		scrollView.addView(itemContainer);
		itemContainer.setOrientation(LinearLayout.VERTICAL);
	}
	
	/**
	 * Reads the current text from the field at that position, or returns null when the index is
	 * past the last field.
	 */
	public String getItemText(int index) {
		if (index < itemContainer.getChildCount()) {
			EditItem item = (EditItem) itemContainer.getChildAt(index);
			return item.getText();
		} else {
			return null;
		}
	}
	
	@Override
	public boolean onBack() {
		if (cancelListener != null) {
			cancelListener.onCancel(this);
		}
		return super.onBack();
	}
	
	/**
	 * Indexes past the last field are ignored.
	 */
	public void setItemText(int index, String text) {
		if (index < itemContainer.getChildCount()) {
			EditItem item = (EditItem) itemContainer.getChildAt(index);
			item.setText(text);
		}
	}
	
	/**
	 * The shorter overloads pass null for the arrays they omit, which leaves those properties at
	 * their defaults.
	 */
	public void setItems(String[] texts, String[] hints, String[] suffixes) {
		setItems(texts, hints, suffixes, null, null, null);
	}
	
	public void setItems(String[] texts, String[] hints, String[] suffixes, int[] inputTypes) {
		setItems(texts, hints, suffixes, inputTypes, null, null);
	}
	
	/**
	 * texts must not be null and sets the field count; every other array may be null or shorter.
	 * Example: texts of length 3 with hints of length 1 gives a hint only to the first field, and
	 * entries beyond texts.length are stored but never used.
	 */
	public void setItems(String[] texts, String[] hints, String[] suffixes, int[] inputTypes, int[] maxLengths, String[] prefixes) {
		itemTexts.clear();
		for (String text : texts) {
			itemTexts.add(text);
		}
		itemHints.clear();
		if (hints != null) {
			for (String hint : hints) {
				itemHints.add(hint);
			}
		}
		itemSuffixes.clear();
		if (suffixes != null) {
			for (String suffix : suffixes) {
				itemSuffixes.add(suffix);
			}
		}
		itemInputTypes.clear();
		if (inputTypes != null) {
			for (int inputType : inputTypes) {
				itemInputTypes.add(inputType);
			}
		}
		itemMaxLengths.clear();
		if (maxLengths != null) {
			for (int maxLength : maxLengths) {
				itemMaxLengths.add(maxLength);
			}
		}
		itemPrefixes.clear();
		if (prefixes != null) {
			for (String prefix : prefixes) {
				itemPrefixes.add(prefix);
			}
		}
		refreshItems();
	}
	
	/**
	 * Stores the listener even when the title is empty. A non-empty title shows the bar and this
	 * button, and shows the middle divider only if the positive button is visible too. An empty
	 * title leaves this button as it was and hides the bar only when the positive button isn't
	 * showing.
	 */
	public void setNegativeButton(String title, OnClickListener listener) {
		this.negativeListener = listener;
		if (title == null || title.length() <= 0) {
			if (positiveButton.getVisibility() != View.VISIBLE) {
				buttonBar.setVisibility(View.GONE);
			}
		} else {
			buttonBar.setVisibility(View.VISIBLE);
			negativeButton.setVisibility(View.VISIBLE);
			negativeButton.setText(title);
			divider.setVisibility(positiveButton.getVisibility());
		}
	}
	
	public void setOnCancelListener(OnCancelListener listener) {
		this.cancelListener = listener;
	}
	
	/**
	 * Works like setNegativeButton, with the roles of the two buttons swapped.
	 */
	public void setPositiveButton(String title, OnClickListener listener) {
		this.positiveListener = listener;
		if (title == null || title.length() <= 0) {
			if (negativeButton.getVisibility() != View.VISIBLE) {
				buttonBar.setVisibility(View.GONE);
			}
		} else {
			buttonBar.setVisibility(View.VISIBLE);
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setText(title);
			divider.setVisibility(negativeButton.getVisibility());
		}
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
	}
	
	/**
	 * Called on back navigation with this page as the argument.
	 */
	public interface OnCancelListener {
		public void onCancel(View page);
	}
}
