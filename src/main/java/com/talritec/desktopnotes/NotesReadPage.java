/*
 * Shows a note as read-only HTML in a QEditor and offers a floating PopupBar of actions whenever
 * the editor reports a read-only selection. The editor calls back onShowReadOnlySelMenu, which
 * rebuilds the bar's buttons and then places the bar 100 ms later, once it has a measured size.
 * The buttons are select all and copy, plus jump for a link or phone for digit runs found in the
 * selected text. onEditorScroll then moves the visible bar with the editor, using the scrollOffset
 * recorded when the bar was shown. One clickListener serves every button by comparing the sender
 * with the stored view fields.
 */
package com.talritec.desktopnotes;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talritec.ctrls.ChoicePage;
import com.talritec.ctrls.IconButton;
import com.talritec.ctrls.ImageButton;
import com.talritec.ctrls.QEditor;
import com.talritec.framework.BasePage;
import com.talritec.utils.Utils;

import java.util.ArrayList;

/**
 * Read-only note viewer: a header with back button and title above a QEditor, plus a floating
 * bar of actions for the current selection.
 */
public class NotesReadPage extends BasePage implements QEditor.OnEditorListener
{
	/**
	 * A floating bar made of a fixed-height frame whose centered horizontal row holds text
	 * buttons, with a thin divider before each button except the first.
	 */
	private class PopupBar extends FrameLayout
	{
		public PopupBar(Context context) {
			super(context);
			initLayout(context);
		}
		
		/**
		 * Appends a single-line text button to the row and records it in buttons. If a button
		 * already exists, a 1-px-wide grey IconButton divider is added first and stored in the new
		 * button's tag as a one-element View array. Returns the button so the caller can attach
		 * the shared listener.
		 */
		public View addButton(String string)
		{
			TextView button = null;
			
			// Divider placement depends on buttons.size(), so clearButtons must empty this list
			// along with the row's views.
			if(buttons.size() > 0)
			{
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, Utils.getRealPixel(84));
				lp.gravity = Gravity.CENTER_VERTICAL;

				View divider = new IconButton(getContext());
				divider.setBackgroundColor(0xffcccccc);
				buttonRow.addView(divider, lp);
				
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Utils.getRealPixel(80));
				lp2.gravity = Gravity.CENTER_VERTICAL;

				button = new TextView(getContext());
				button.setPadding(Utils.getRealPixel2(24), 0, Utils.getRealPixel2(24), 0);
				buttonRow.addView(button, lp2);
				
				button.setGravity(Gravity.CENTER);
				button.setText(string);
				button.setSingleLine();
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				button.setTextColor(0xff333333);

				button.setTag(new View[]{divider});
			}
			else
			{
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Utils.getRealPixel(80));
				lp2.gravity = Gravity.CENTER_VERTICAL;

				button = new TextView(getContext());
				button.setPadding(Utils.getRealPixel2(24), 0, Utils.getRealPixel2(24), 0);
				buttonRow.addView(button, lp2);
				
				button.setGravity(Gravity.CENTER);
				button.setText(string);
				button.setSingleLine();
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				button.setTextColor(0xff333333);
			}
			
			buttons.add(button);
			return button;
		}
		
		/**
		 * Called from the constructor; container gives the bar a fixed height of
		 * getRealPixel2(86), and buttonRow sits centered inside it.
		 */
		public void initLayout(Context context)
		{
			this.setBackgroundResource(R.drawable.framework_editbar_bg);
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(86));
			
			container = new FrameLayout(context);
			this.addView(container, lp);
			
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			buttonRow = new LinearLayout(context);
			container.addView(buttonRow, lp);
			
			// A clickable view consumes touches, so taps on the bar's background do not fall
			// through to the editor drawn beneath it.
			this.setClickable(true);
		}
		
		public void clearButtons()
		{
			buttonRow.removeAllViews();
			buttons.clear();
		}
		
		private FrameLayout container;
		private LinearLayout buttonRow;
		private ArrayList<View> buttons = new ArrayList<View>();
	}
	
	public NotesReadPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public NotesReadPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public NotesReadPage(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * Adds the views in z order: the header, then the editor placed below the header by id, then
	 * the popup bar last so it draws over the editor. The editor is made read-only and reports to
	 * this page, so selection and scroll events reach onShowReadOnlySelMenu and onEditorScroll.
	 */
	private void initViews(Context context)
	{
		RelativeLayout.LayoutParams rl = null;

		// setup background
		setBackgroundColor(0xffffffff);

		// setup header layout
		rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		headerLayout = new RelativeLayout(context);
		// The editor's BELOW rule refers to this id, so it has to be set before those params are
		// built.
		headerLayout.setId(Utils.generateViewId());
		headerLayout.setBackgroundColor(0xffffd05e);
		addView(headerLayout, rl);

		// setup back button
		rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rl.addRule(RelativeLayout.CENTER_VERTICAL);
		rl.leftMargin = Utils.getRealPixel2(13);
		backButton = new ImageButton(getContext());
		backButton.setButtonImage(R.drawable.framework_back_normal,
				R.drawable.framework_back_press);
		backButton.setOnClickListener(clickListener);
		headerLayout.addView(backButton, rl);

		// setup title view
		rl = new RelativeLayout.LayoutParams(Utils.getRealPixel2(350), RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView = new TextView(context);
		titleView.setSingleLine();
		titleView.setTextColor(0xff333333);
		titleView.setTextSize(18);
		titleView.setText("");
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setGravity(Gravity.CENTER);
		titleView.setOnClickListener(clickListener);
		headerLayout.addView(titleView, rl);

		// setup editor
		rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rl.addRule(RelativeLayout.BELOW, headerLayout.getId());
		editor = new QEditor(getContext());
		editor.setPadding(Utils.getRealPixel2(35), Utils.getRealPixel2(20), Utils.getRealPixel2(35), Utils.getRealPixel2(20));
		addView(editor, rl);
		editor.setOnEditorListener(this);
		editor.setReadOnly(true);
		editor.setAutoIndex(Configure.getConfigInfo().boolAutoIndex);
		
		// setup popup bar
		rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// These params carry no fixed position; the margins are computed again on every show.
		popupBar = new PopupBar(context);
		addView(popupBar, rl);
		popupBar.setVisibility(View.GONE);
	}
	
	/**
	 * Opens a ChoicePage with four actions for one number. Indexes map in array order to dialing,
	 * SMS with an empty body, adding a contact and updating a contact, and the page closes after
	 * any choice.
	 */
	private void showOperations(final String phoneNumber)
	{
		// jump to phone dial with current phone number
		ChoicePage choice = new ChoicePage(getContext());
		choice.setTitle("操作");
		choice.setSingleChoiceItems(new String[] { "拨号", "发送信息", "添加到联系人", "添加到现有联系人" }, 
				-1,
				new ChoicePage.OnChoiceClickListener(){

					public void onClick(View sender, int choiceIndex) {
						switch(choiceIndex)
						{
						case 0:
							Utils.call(getContext(), phoneNumber);
							break;
						case 1:
							Utils.smsto(getContext(), phoneNumber, "");
							break;
						case 2:
							Utils.addContacts(getContext(), phoneNumber);
							break;
						case 3:
							Utils.updateContacts(getContext(), phoneNumber);
							break;
						}
						Main.getInstance().closePopupPage(choice);
					}});
		Main.getInstance().popupPage(choice, false);
	}
	
	/**
	 * Identifies the sender only by reference comparison with the fields, so a view that matches
	 * none of them, such as the title, does nothing.
	 */
	private OnClickListener clickListener = new OnClickListener(){

		public void onClick(View v) 
		{
			if( backButton == v )
			{
				((Activity)getContext()).onBackPressed();
			}
			else if( phoneButton == v )
			{
				// With several numbers the user first picks one and then sees showOperations for
				// it; with one number the operations open directly; with none nothing happens.
				if(phoneNumbers.size() > 0)
				{
					if(phoneNumbers.size() > 1)
					{
						final ChoicePage choice = new ChoicePage(getContext());
						choice.setTitle("选择号码");
						choice.setSingleChoiceItems(phoneNumbers.toArray(new String[phoneNumbers.size()]), 
								-1, 
								new ChoicePage.OnChoiceClickListener(){

									public void onClick(View sender, int choiceIndex) 
									{
										String phoneNumber = choice.getItemText(choiceIndex);
										
										showOperations(phoneNumber);

										Main.getInstance().closePopupPage(choice);
									}});
						Main.getInstance().popupPage(choice, false);
					}
					else
					{
						showOperations(phoneNumbers.get(0));
					}
				}
			}
			else if( v == navButton )
			{
				int start = editor.getCurPos();
				
				if(start == -1)
				{
					start = 0;
				}				
				
				int end = start + 1;
				
				if(start > 0)
				{
					end = start;
					start = start - 1;
				}

				editor.setSel(start, end);
			}
			else if(v == copyButton)
			{
				editor.copy();
				// After copying, the selection is cleared and the bar is hidden directly.
				editor.setSel(-1, -1);
				popupBar.setVisibility(View.GONE);
			}
			else if(v == selectAllButton)
			{
				editor.setSel(0, -1);
			}
			else if(v == jumpButton)
			{
				// selectedLink is overwritten on every selection callback, so this opens the link
				// that came with the latest one.
				if(selectedLink != null)
				{
					Main.getInstance().openUrl(selectedLink);
				}
			}
		}};
	
	/**
	 * Loads the note's text into the editor.
	 */
	public void setNotes(NotesLocalInfo note)
	{
		// Line spacing is applied after the HTML is loaded; setText below changes only the
		// content.
		this.note = note;
		editor.setHtmlText(note.text);
		editor.setLineSpace(Utils.getRealPixel2(3));
	}
	
	public void setText(String text)
	{
		editor.setHtmlText(text);
	}
	
	private RelativeLayout headerLayout;
	private ImageButton backButton;
	private TextView titleView;
	private QEditor editor;
	/**
	 * Popup-bar buttons, replaced each time the bar is rebuilt; clickListener identifies the
	 * sender against these fields.
	 */
	private View phoneButton;
	private View selectAllButton;
	private View copyButton;
	private View jumpButton;
	private View navButton;
	private NotesLocalInfo note;
	private PopupBar popupBar;
	/**
	 * Numbers found in the latest non-link selection, read when the phone button is tapped.
	 */
	private ArrayList<String> phoneNumbers = new ArrayList<String>();
	private String selectedLink;
	/**
	 * Editor vertical scroll last applied to the bar's position, updated on show and on each
	 * scroll event.
	 */
	private int scrollOffset;

	/**
	 * Left empty: this page reacts only to the read-only selection callback.
	 */
	@Override
	public void onShowSelMenu(boolean show, int x, int y) {
	}

	@Override
	public void onShowReadOnlySelMenu(final boolean show, final int x, final int y, final String link) 
	{
		// Stored before the show check, so a hide call also updates or clears the link used by the
		// jump button.
		selectedLink = link;
		
		if(popupBar == null)
			return;
		
		if(show)
		{
			// Editor scroll at show time; onEditorScroll moves the bar by the difference
			// from this.
			scrollOffset = editor.getYScroll();
			
			popupBar.setVisibility(View.VISIBLE);

			// A selection on a link gets a jump button instead of phone-number detection.
			if(link != null && link.length() > 0)
			{
				popupBar.clearButtons();
				selectAllButton = popupBar.addButton("全选");
				selectAllButton.setOnClickListener(clickListener);
				copyButton = popupBar.addButton("复制");
				copyButton.setOnClickListener(clickListener);
				jumpButton = popupBar.addButton("跳转");
				jumpButton.setOnClickListener(clickListener);

			}
			else
			{
				popupBar.clearButtons();
				selectAllButton = popupBar.addButton("全选");
				selectAllButton.setOnClickListener(clickListener);
				copyButton = popupBar.addButton("复制");
				copyButton.setOnClickListener(clickListener);
				
				String text = editor.getSelText();
				phoneNumbers.clear();
				
				// collect runs of 7 to 11 digits as phone numbers
				StringBuffer phone = new StringBuffer();
				
				// Each non-digit ends the current run. For example, "tel 1234567, ext 89" yields
				// "1234567", while "89" is dropped as too short; a run longer than 11 digits is
				// dropped whole, not split.
				for(int i = 0; i < text.length(); i++)
				{
					char ch = text.charAt(i);
					if(ch >= '0' && ch <= '9')
						phone.append(ch);
					else
					{		
						if(phone.length() >= 7 && phone.length() <= 11)
							phoneNumbers.add(phone.toString());
					
						phone.setLength(0);
					}
				}
				
				// Flushes a run that reaches the end of the text, because the loop only closes a
				// run when it meets a non-digit.
				if(phone.length() >= 7 && phone.length() <= 11)
					phoneNumbers.add(phone.toString());

				if(phoneNumbers.size() > 0)
				{
					// Added after copy, and only when at least one number was found.
					phoneButton = popupBar.addButton("电话");
					phoneButton.setOnClickListener(clickListener);
				}
			}
			
			// An INVISIBLE view still takes part in layout, so by the time the delayed task runs
			// the bar has a real width and height with its new buttons; a GONE view would not.
			popupBar.setVisibility(View.INVISIBLE);
			
			// Centers the bar on x with its bottom edge at y, both shifted into page coordinates
			// by the header height. For example, with a bar height of 100 and a header of 90, y =
			// 5 gives a topMargin of -5, so the code falls back to below y.
			postDelayed(new Runnable(){

				@Override
				public void run() 
				{
					// The selection was cleared meanwhile and the bar hidden.
					if(popupBar.getVisibility() != View.INVISIBLE)
						return;
					popupBar.setVisibility(View.VISIBLE);
					
					RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)popupBar.getLayoutParams();
					int width = popupBar.getWidth();
					int height = popupBar.getHeight();
					
					rl.leftMargin = x - width / 2;
					rl.topMargin = y - height + headerLayout.getHeight();
					
					// Not enough room above: try 10dp below y, and if that
					// overflows, center in the area under the header.
					if(rl.topMargin < 0)
					{
						rl.topMargin = y + headerLayout.getHeight() + Utils.getRealPixel2(10);						
						// Below y would push the bar past the page bottom, so it is instead
						// centered vertically in the space under the header.
						if(rl.topMargin > getHeight() - height)
						{
							// 显示在屏幕中间
							int headerHeight = headerLayout.getHeight();
							int screenHeight = getHeight();
							rl.topMargin = headerHeight + ((screenHeight - headerHeight) - height) / 2;
						}
					}
					
					// 底部也出现溢出
					if(rl.topMargin < 0 || rl.topMargin > getHeight() - height)
					{
						// This is reached when even the centered position does not fit, for
						// example when the header and the bar together are taller than the page;
						// the bar is then hidden for this selection.
						popupBar.setVisibility(View.GONE);
						return;
					}	
					
					// The left edge is clamped first and the right edge second. If the bar is
					// wider than the page, the right clamp wins and leftMargin becomes negative.
					if(rl.leftMargin < 0)
					{
						rl.leftMargin = 0;
					}
					
					if(rl.leftMargin + popupBar.getWidth() > getWidth())
					{
						rl.leftMargin = getWidth() - popupBar.getWidth();
					}
					
					// Setting the params again requests a new layout, so the new margins take
					// effect.
					popupBar.setLayoutParams(rl);					
				}}, 100);
		}
		else
		{
			popupBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onEditorScroll(int offset) {
		// Only a fully visible bar is moved; one still INVISIBLE and waiting for placement is left
		// alone. The scroll delta since the last update is added to topMargin, so with
		// scrollOffset 100 and offset 130 the margin grows by 30.
		if(popupBar.getVisibility() == View.VISIBLE)
		{
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) popupBar.getLayoutParams();			
			rl.topMargin += (offset - scrollOffset);
			scrollOffset = offset;
			popupBar.setLayoutParams(rl);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Hides the soft keyboard after the base stop handling. Like the back button, this
		// requires the page's context to be an Activity, or the cast throws.
		Utils.hideInput((Activity)getContext());
	}
}
