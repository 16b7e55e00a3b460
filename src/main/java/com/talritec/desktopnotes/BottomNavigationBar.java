/*
 * Two-button bottom bar that switches the app between the notes page and the PC notes page. The
 * chosen mode lives in the static currentMode, which every bar shares. The static instances list
 * holds each live bar, so switchTo restyles all of them at once. The PC button opens its page
 * directly when Configure.isLogin() is true. Otherwise it pops up a LoginPage and switches only
 * after a successful login.
 */
package com.talritec.desktopnotes;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talritec.ctrls.IconButton;
import com.talritec.login.LoginPage;
import com.talritec.login.OnLoginListener;
import com.talritec.utils.Utils;

import java.util.ArrayList;

public class BottomNavigationBar extends LinearLayout{
    
    /**
     * Mode codes read by the switch statements below; any other value matches no case and changes
     * nothing.
     */
    public static final int NOTES = 1;
    public static final int PCNOTES = 3;

    /**
     * Static so a bar built later starts in the mode chosen on an earlier bar; only switchToNotes
     * and switchToPCNotes write it.
     */
    private static int currentMode = NOTES;
    private IconButton pcNotesButton;
    private IconButton notesButton;
    
    /**
     * Bars that switchTo restyles: initView adds each new bar, onDetachedFromWindow removes it and
     * onAttachedToWindow adds it back if missing.
     */
    private static ArrayList<BottomNavigationBar> instances = new ArrayList<BottomNavigationBar>();
    
    private OnClickListener clickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if( v==pcNotesButton ) {
                // Restyle every registered bar before opening the page, so the highlight matches
                // the page shown.
                if( Configure.isLogin() ) {
                    switchTo(PCNOTES);
                    Main.getInstance().openPCNotesPage();
                }else {
                    // When not logged in, onLogin first closes all popups and then runs the same
                    // switch-and-open steps; cancelling leaves the mode untouched.
                    LoginPage page = new LoginPage(getContext());
                    page.setOnLoginListener(new OnLoginListener() {
                        
                        @Override
                        public void onLogin() {
                            Main.getInstance().closeAllPopupPage();
                            switchTo(PCNOTES);
                            Main.getInstance().openPCNotesPage();
                            Toast.makeText(getContext(), "登录成功", Toast.LENGTH_SHORT).show();
                        }
                        @Override
                        public void onCancel() {
                            
                        }
                    });
                    Main.getInstance().popupPage(page,true);
                }
            }else if( v==notesButton ) {
                switchTo(NOTES);
                Main.getInstance().openNotesPage();
            }
        }
    };
    
    public BottomNavigationBar(Context context) {
        super(context);
        initView(context);
    }
    
    public BottomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    
    public BottomNavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }
    
    private void initView( Context context ) {
        // A clickable view consumes touches, so taps on the bar background do not reach views
        // beneath it.
        this.setClickable(true);
        // Added here as well as on attach; the contains check in onAttachedToWindow keeps it from
        // being listed twice.
        instances.add(this);
        setBackgroundColor(0xFFFFFFFF);
        // Each button asks for a quarter of the screen width with weight 1, so the leftover space
        // is split evenly: on a 1080 px screen both start at 270 px and each gains 270, ending at
        // 540 px.
        int w = Utils.getScreenW()/4;
        LayoutParams params0 = new LayoutParams(w,LayoutParams.WRAP_CONTENT);
        params0.weight = 1;
        params0.gravity = Gravity.CENTER_VERTICAL;
        pcNotesButton = new IconButton(getContext());
        pcNotesButton.setText("PC桌面");
        pcNotesButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        pcNotesButton.setOnTouchTextColor(0xFF666666, 0xFF999999);
        pcNotesButton.setOrientation(LinearLayout.VERTICAL);
        pcNotesButton.setButtonImage(R.drawable.framework_pcnotes_btn_normal
                , R.drawable.framework_pcnotes_btn_press);
        pcNotesButton.setOnClickListener(clickListener);
        addView(pcNotesButton,params0);
        
        // The same LayoutParams object goes to both buttons, so these lines re-set values already
        // on it.
        params0.weight = 1;
        params0.gravity = Gravity.CENTER_VERTICAL;
        notesButton = new IconButton(getContext());
        notesButton.setText("我的便签");
        notesButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        notesButton.setOnTouchTextColor(0xFFFFD05E, 0xFFFFD87A);
        notesButton.setOrientation(LinearLayout.VERTICAL);
        notesButton.setButtonImage(R.drawable.framework_notesbtn_selected_normal, R.drawable.framework_notesbtn_selected_press);
        notesButton.setOnClickListener(clickListener);
        addView(notesButton,params0);
        
        // Apply the shared mode so a bar created after a switch shows the current selection,
        // replacing the look set up above.
        switch (currentMode) {
        case NOTES:
            switchToNotes();
            break;
        case PCNOTES:
            switchToPCNotes();
            break;
        }
    }
    
    public static int getPos(){
        return currentMode;
    }
    
    /**
     * Sets the mode through each registered bar; when the list is empty the loop never runs and
     * currentMode is left as it was.
     */
    public static void switchTo( int mode ){
        switch (mode) {
        case NOTES:
            for( BottomNavigationBar navigationBar:instances ) {
                navigationBar.switchToNotes();
            }
            break;
        case PCNOTES:
            for( BottomNavigationBar navigationBar:instances ) {
                navigationBar.switchToPCNotes();
            }
            break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if( ! instances.contains(this)) {
            instances.add(this);
            switch (currentMode) {
            case NOTES:
                switchToNotes();
                break;
            case PCNOTES:
                switchToPCNotes();
                break;
            }
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        // Dropped so switchTo stops restyling a bar that is off screen; onAttachedToWindow re-adds
        // it and reapplies the current mode.
        instances.remove(this);
        PLog.out("detach");
        super.onDetachedFromWindow();
    }
    
    /**
     * Records NOTES, gives the notes button the highlight colours and selected images and gives
     * the PC button the muted colours and plain images; switchToPCNotes is the mirror case.
     */
    public void switchToNotes(){
        currentMode = NOTES;
        notesButton.setOnTouchTextColor(0xFFFFD05E, 0xFFFFD87A);
        notesButton.setTextColor(0xFFFFD05E);
        pcNotesButton.setOnTouchTextColor(0xFF666666, 0xFF999999);
        pcNotesButton.setTextColor(0xFF666666);
        
        pcNotesButton.setButtonImage(R.drawable.framework_pcnotes_btn_normal
                , R.drawable.framework_pcnotes_btn_press);
        notesButton.setButtonImage(R.drawable.framework_notesbtn_selected_normal, R.drawable.framework_notesbtn_selected_press);
    }

    public void switchToPCNotes(){
        currentMode = PCNOTES;
        pcNotesButton.setOnTouchTextColor(0xFFFFD05E, 0xFFFFD87A);
        pcNotesButton.setTextColor(0xFFFFD05E);
        notesButton.setOnTouchTextColor(0xFF666666, 0xFF999999);
        notesButton.setTextColor(0xFF666666);
        
        pcNotesButton.setButtonImage(R.drawable.framework_pcnotes_btn_selected_normal
                , R.drawable.framework_pcnotes_btn_selected_press);
        
        notesButton.setButtonImage(R.drawable.framework_notesbtn_normal1, R.drawable.framework_notesbtn_press);
    }
}
