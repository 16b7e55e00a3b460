/*
 * Builds a modal privacy-consent dialog: a translucent backdrop behind a centered white card. The
 * card holds a title, a fixed-height scrolling statement whose two bracketed names are colored
 * tappable links, and a bar of up to two buttons. Every constructor runs buildLayout, which
 * creates all views with the button bar and both buttons GONE. setConfirmButton and
 * setCancelButton then reveal the buttons by title and keep the bar and the center divider in
 * step. Button taps go through one shared listener that passes the page to the matching stored
 * OnClickListener, while a back press goes to a separate CancelListener.
 */
package com.talritec.desktopnotes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talritec.framework.BasePage;
import com.talritec.utils.Utils;

public class ProvacyPage extends BasePage
{
    public ProvacyPage(Context context)
    {
        super(context);
        buildLayout(context);
    }
    public ProvacyPage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        buildLayout(context);
    }
    public ProvacyPage(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        buildLayout(context);
    }

    /*
    * 构建UI界面
    * */
    private void buildLayout(Context context)
    {
        // The card takes 80% of the width from Utils.getScreenW, truncated to an int; on a
        // 1080-pixel screen that is 864 pixels.
        int width = (int)(Utils.getScreenW() * 0.80);
        setBackgroundColor(0x99000000);
        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        LinearLayout root = new LinearLayout(context);
        addView(root, rootLayoutParams);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(Utils.getRealPixel2(12));
        root.setBackgroundDrawable(background);

        // 内容容器
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Because it is added to root before the button bar, the content always sits above the
        // buttons.
        contentLayout = new LinearLayout(context);
        root.addView(contentLayout, layoutParams);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // 按钮栏
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
        buttonBar = new RelativeLayout(context);
        root.addView(buttonBar, layoutParams);
        buttonBar.setMinimumHeight(Utils.getRealPixel2(15));
        // The bar starts GONE, so a dialog with no button configured shows only its content and
        // reserves no space for buttons.
        buttonBar.setVisibility(View.GONE);

        // 按钮布局
        RelativeLayout.LayoutParams buttonsContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        buttonsContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Equal side insets keep the boundary between two equal-weight buttons at the bar's
        // horizontal center, where the vertical divider is placed.
        buttonsContainerLayoutParams.leftMargin = Utils.getRealPixel2(15);
        buttonsContainerLayoutParams.rightMargin = Utils.getRealPixel2(15);
        LinearLayout buttonsContainer = new LinearLayout(context);
        buttonBar.addView(buttonsContainer, buttonsContainerLayoutParams);

        /* 确认按钮 */
        ColorDrawable backgroundDrawable = new ColorDrawable(Color.WHITE);
        ColorDrawable backgroundPressed = new ColorDrawable(0xfff5f5f5);
        StateListDrawable positiveDrawable = Utils.newSelector(context, backgroundDrawable, backgroundPressed);

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Both buttons get weight 1, so two visible buttons split the row equally; when one is
        // GONE, the other takes the whole row.
        layoutParams.weight = 1;
        confirmButton = new TextView(context);
        buttonsContainer.addView(confirmButton, layoutParams);
        confirmButton.setGravity(Gravity.CENTER);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        confirmButton.setTextColor(Color.BLACK);
        confirmButton.setBackgroundDrawable(positiveDrawable);
        confirmButton.setText("确定");
        confirmButton.setOnClickListener(buttonClickListener);
        // The button stays GONE until setConfirmButton receives a non-empty title.
        confirmButton.setVisibility(View.GONE);

        /* 取消按钮 */
        StateListDrawable negativeDrawable = Utils.newSelector(context, backgroundDrawable, backgroundPressed);

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        cancelButton = new TextView(context);
        // Added after confirm, so the cancel button appears to the right of it.
        buttonsContainer.addView(cancelButton, layoutParams);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        cancelButton.setTextColor(0xffffd05e);
        cancelButton.setBackgroundDrawable(negativeDrawable);
        cancelButton.setText("取消");
        cancelButton.setOnClickListener(buttonClickListener);
        cancelButton.setVisibility(View.GONE);

        /* 横向分割线 */
        RelativeLayout.LayoutParams lineLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        View lineView = new View(context);
        lineView.setBackgroundColor(0xffe6e6e6);
        buttonBar.addView(lineView, lineLayoutParams);

        /* 纵向分割线 */
        lineLayoutParams = new RelativeLayout.LayoutParams(1, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Centered horizontally, so it falls on the shared edge of the two equal halves. It starts
        // VISIBLE but is hidden with the bar until the setters take over.
        lineLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        divider = new View(context);
        divider.setBackgroundColor(0xffe6e6e6);
        buttonBar.addView(divider, lineLayoutParams);

        // The link spans below use fixed character offsets into this string, so any edit before or
        // inside the two bracketed names changes which characters become links.
        String privacyStatement = "欢迎使用“小孩便签”！为了向您提供更稳定的服务并优化产品体验，我们会在获得您授权的前提下，获取您的以下权限和信息：\n" +
                "1.自启动功能：当您使用本APP的提醒功能时，为了保证在您设定的时间准时提醒您，我们需要使用自动启动服务以便提醒功能正常运行。\n" +
                "2.获取设备信息：如设备名称、设备标识符（IMEI/AndroidID/IDFA/SSID/BSSID/OAID/MAC/IMSI/OpenUDID/ICCID/SN）、设备制造商等。方便我们分析APP的兼容情况，进行故障排查。\n" +
                "3.获取WIFI信息（SSID、BSSID、IP地址等）：需要获取网络相关信息，分析网络状况，建立服务器连接，通过推送消息下发您设定的定时提醒的内容通知。\n" +
                "4.访问应用安装列表：方便您通过不同的应用进行内容分享。\n" +
                "5.拨打电话和访问电话状态：用于实现对便签内记录的电话号码进行直接拨号功能。\n" +
                "您可以通过阅读《小孩便签用户协议》及《小孩便签隐私政策》来了解详细信息。";
        SpannableString statement = new SpannableString(privacyStatement);
        // 《用户协议》链接
        statement.setSpan(new ForegroundColorSpan(0xffffd05e), 390, 400, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A tap on the span hands Constant.URL_USER_AGREEMENT to Main.getInstance().openUrl.
        statement.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                Main.getInstance().openUrl(Constant.URL_USER_AGREEMENT);
            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                // The superclass applies the link color and an underline; the overrides then force
                // the yellow and drop the underline, so the link looks like plain colored text.
                super.updateDrawState(ds);
                ds.setColor(0xffffd05e);
                ds.setUnderlineText(false);
            }
        }, 390, 400, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 《隐私政策》链接
        statement.setSpan(new ForegroundColorSpan(0xffffd05e), 401, 411, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        statement.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                Main.getInstance().openUrl(Constant.URL_PRIVACY_POLICY);
            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                super.updateDrawState(ds);
                ds.setColor(0xffffd05e);
                ds.setUnderlineText(false);
            }
        }, 401, 411, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 标题
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = Utils.getRealPixel2(60);
        layoutParams.leftMargin = layoutParams.rightMargin = Utils.getRealPixel2(60);
        TextView titleView = new TextView(getContext());
        titleView.setTextColor(Color.BLACK);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setText("用户协议与隐私政策");
        contentLayout.addView(titleView, layoutParams);

        // A fixed 400-unit height makes a long statement scroll inside the card, keeping the title
        // and buttons on screen. The scroll bar is hidden, and the fading edge hints that more
        // text follows.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(400));
        layoutParams.topMargin = Utils.getRealPixel2(40);
        layoutParams.leftMargin = Utils.getRealPixel2(60);
        layoutParams.rightMargin = Utils.getRealPixel2(60);
        layoutParams.bottomMargin = Utils.getRealPixel2(30);
        ScrollView scrollView = new ScrollView(context);
        contentLayout.addView(scrollView, layoutParams);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setVerticalFadingEdgeEnabled(true);
        TextView statementView = new TextView(getContext());
        statementView.setTextColor(Color.BLACK);
        statementView.setGravity(Gravity.LEFT);
        statementView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        statementView.setText(statement);
        // LinkMovementMethod is what delivers touches to the ClickableSpans; without it the names
        // would be colored but not tappable.
        statementView.setMovementMethod(LinkMovementMethod.getInstance());
        scrollView.addView(statementView);
    }

    @Override
    public boolean onBack()
    {
        // 通知cancel监听器
        if (null != cancelListener)
        {
            // The page itself is passed, and the method returns true whether or not a listener is
            // set. The back key never calls cancelClickListener, only this separate
            // CancelListener.
            cancelListener.onCancel(this);
        }
        return true;
    }

    /**
     * Receives the page as a plain View, so one implementation can serve several pages.
     */
    public interface CancelListener
    {
        public void onCancel(View page);
    }

    public void setOnCancelListener(CancelListener listener)
    {
        // A later call replaces the earlier listener, and null means a back press notifies nobody.
        cancelListener = listener;
    }

    /**
     * A non-empty title shows the bar and the confirm button. The divider copies the cancel
     * button's visibility, so it appears only once both are shown. This holds in either call
     * order: if confirm is set first, the divider stays GONE until cancel is set and copies
     * VISIBLE. An empty title hides the button and the divider; the listener is stored even then.
     */
    public void setConfirmButton(String title, View.OnClickListener listener)
    {
        confirmClickListener = listener;
        if (null != title && title.length() > 0)
        {
            buttonBar.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setText(title);
            // 设置中间纵向分割线可见性
            divider.setVisibility(cancelButton.getVisibility());
        }
        else
        {
            confirmButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            // 如果取消按钮处于无效状态，则整个按钮栏隐藏
            if(cancelButton.getVisibility() != View.VISIBLE)
            {
                buttonBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors setConfirmButton with the roles swapped: a non-empty title shows the bar and the
     * cancel button, and the divider copies the confirm button's visibility. A null or empty title
     * hides cancel and the divider, and hides the bar only when confirm is not VISIBLE. Example:
     * setConfirmButton("确定", a) then setCancelButton("取消", b) shows both halves with the divider
     * between them.
     */
    public void setCancelButton(String title, View.OnClickListener listener)
    {
        cancelClickListener = listener;
        if (null != title && title.length() > 0)
        {
            buttonBar.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(title);
            // 设置中间纵向分割线可见性
            divider.setVisibility(confirmButton.getVisibility());
        }
        else
        {
            cancelButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            // 如果确认按钮处于无效状态，则整个按钮栏隐藏
            if(confirmButton.getVisibility() != View.VISIBLE)
            {
                buttonBar.setVisibility(View.GONE);
            }
        }
    }

    private LinearLayout contentLayout;
    private RelativeLayout buttonBar;
    private TextView confirmButton;
    private TextView cancelButton;
    private View divider;
    private CancelListener cancelListener;
    private OnClickListener confirmClickListener;
    private OnClickListener cancelClickListener;
    /**
     * Both callbacks receive ProvacyPage.this rather than the tapped button, so one listener
     * shared by both buttons cannot tell them apart by its argument. The stored listeners are read
     * at tap time, and a null one makes the tap a no-op.
     */
    private OnClickListener buttonClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == confirmButton)
            {
                if (null != confirmClickListener)
                {
                    confirmClickListener.onClick(ProvacyPage.this);
                }
            }
            else if (v == cancelButton)
            {
                if (null != cancelClickListener)
                {
                    cancelClickListener.onClick(ProvacyPage.this);
                }
            }
        }
    };
}
