/*
 * Builds a modal notice that dims the page with a translucent black backdrop and centers a white
 * rounded card. The card explains one storage permission and offers a single confirm button. Every
 * constructor calls buildLayout right after the BasePage constructor, so all views exist as soon
 * as the page is built. A caller registers the confirm action with setPositiveButton. The shared
 * buttonClickListener compares the clicked view with confirmButton and forwards the tap, passing
 * the button itself, to that stored listener. No code here removes the page from view.
 */
package com.talritec.desktopnotes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talritec.framework.BasePage;
import com.talritec.utils.Utils;

public class PermissionPage extends BasePage
{
    public PermissionPage(Context context)
    {
        super(context);
        buildLayout(context);
    }
    public PermissionPage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        buildLayout(context);
    }
    public PermissionPage(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        buildLayout(context);
    }

    /*
    * 构建UI界面
    * */
    private void buildLayout(Context context)
    {
        // The card takes 85% of the width from Utils.getScreenW, truncated to an int; on a
        // 1080-pixel-wide screen that is 918 pixels. Its height wraps its content, and
        // CENTER_IN_PARENT centers it both ways.
        int width = (int)(Utils.getScreenW() * 0.85);
        // The 0x99 alpha over black tints the page's whole area, so everything behind it shows
        // through dimmed, including the space around the card.
        setBackgroundColor(0x99000000);
        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        LinearLayout root = new LinearLayout(context);
        addView(root, rootLayoutParams);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(Utils.getRealPixel2(40));
        // The 40 px design radius is scaled by Utils.getRealPixel2, so the rounding scales with the screen.
        root.setBackgroundDrawable(background);

        // 标题文字部分
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = Utils.getRealPixel2(40);
        layoutParams.leftMargin = layoutParams.rightMargin = Utils.getRealPixel2(60);
        // 标题文字
        TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setText("应用权限申请");
        textView.setTextColor(Color.BLACK);
        root.addView(textView, layoutParams);
        // 提示文字
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = Utils.getRealPixel2(20);
        layoutParams.leftMargin = layoutParams.rightMargin = Utils.getRealPixel2(60);
        textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setText("欢迎使用小孩便签，为了能更好的使用此应用，我们将向您请求以下权限：");
        textView.setTextColor(0xFF333333);
        root.addView(textView, layoutParams);

        // 权限项
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = Utils.getRealPixel2(40);
        layoutParams.leftMargin = layoutParams.rightMargin = Utils.getRealPixel2(60);
        // This row keeps LinearLayout's default horizontal orientation, so the fixed square icon
        // sits on the left and the vertical text column takes the remaining width.
        LinearLayout item = new LinearLayout(context);
        root.addView(item, layoutParams);
        // 图标
        layoutParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(50), Utils.getRealPixel2(50));
        ImageView imageView = new ImageView(context);
        // FIT_XY stretches the drawable to exactly the 50-by-50 box, ignoring its own aspect
        // ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(R.drawable.permission_file);
        item.addView(imageView, layoutParams);
        // 提示垂直布局
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This small left margin is the only gap between the icon and the two lines of text.
        layoutParams.leftMargin = Utils.getRealPixel2(10);
        LinearLayout textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        item.addView(textColumn, layoutParams);
        // 标题文字
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setText("读写设备上的照片及文件");
        textView.setTextColor(0xFF000000);
        textColumn.addView(textView, layoutParams);
        // 描述文字
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setText("旧版应用数据存储在外部存储中，APP需要从外部存储读取旧版数据");
        textView.setTextColor(0xFF999999);
        textColumn.addView(textView, layoutParams);

        // 按钮
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
        // The top and bottom margins space the button row away from the permission item and the
        // card's rounded bottom edge.
        layoutParams.topMargin = Utils.getRealPixel2(50);
        layoutParams.bottomMargin = Utils.getRealPixel2(55);
        buttonContainer = new RelativeLayout(context);
        root.addView(buttonContainer, layoutParams);
        buttonContainer.setMinimumHeight(Utils.getRealPixel2(15));

        // 按钮布局
        RelativeLayout.LayoutParams buttonsContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        buttonsContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // These 60-unit side insets match the margins of the text above, so the button lines up
        // with the prompt's edges.
        buttonsContainerLayoutParams.leftMargin = Utils.getRealPixel2(60);
        buttonsContainerLayoutParams.rightMargin = Utils.getRealPixel2(60);
        LinearLayout buttonsContainer = new LinearLayout(context);
        buttonContainer.addView(buttonsContainer, buttonsContainerLayoutParams);

        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(0xffffc028);
        backgroundDrawable.setCornerRadius(Utils.getRealPixel2(40));
        GradientDrawable backgroundPressedDrawable = new GradientDrawable();
        backgroundPressedDrawable.setColor(0xfffdcd59);
        backgroundPressedDrawable.setCornerRadius(Utils.getRealPixel2(40));
        // Yellow background, a lighter yellow while pressed.
        StateListDrawable positiveDrawable = Utils.newSelector(context, backgroundDrawable, backgroundPressedDrawable);

        // 确认按钮
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Weight 1 on the only child of this horizontal row makes the button fill all the width
        // between the insets.
        layoutParams.weight = 1;
        confirmButton = new TextView(context);
        buttonsContainer.addView(confirmButton, layoutParams);
        confirmButton.setGravity(Gravity.CENTER);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setBackgroundDrawable(positiveDrawable);
        confirmButton.setText("我知道了");
        // The shared listener reads positiveListener at tap time, so setPositiveButton may be
        // called before or after the layout is built.
        confirmButton.setOnClickListener(buttonClickListener);
    }

    @Override
    public boolean onBack()
    {
        // Returns true and does nothing else; unlike the privacy page, no callback runs on a back
        // press here.
        return true;
    }

    public void setNegativeButton(View.OnClickListener listener)
    {
        negativeListener = listener;
    }

    /**
     * A later call replaces the earlier listener, and passing null makes confirm taps do nothing.
     */
    public void setPositiveButton(View.OnClickListener listener)
    {
        positiveListener = listener;
    }

    private TextView negativeButton;
    /**
     * Assigned once in buildLayout and compared by identity in buttonClickListener to choose which
     * callback runs.
     */
    private TextView confirmButton;
    private RelativeLayout buttonContainer;
    private OnClickListener positiveListener;
    private OnClickListener negativeListener;
    /**
     * One listener instance serves the buttons and picks the callback by the clicked view's
     * identity. It passes the button, not the page, as the argument.
     */
    private OnClickListener buttonClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == negativeButton)
            {
                if (null != negativeListener)
                {
                    negativeListener.onClick(negativeButton);
                }
            }
            else if (v == confirmButton)
            {
                // A null check makes a tap before setPositiveButton a no-op instead of a
                // NullPointerException.
                if (null != positiveListener)
                {
                    positiveListener.onClick(confirmButton);
                }
            }
        }
    };
}
