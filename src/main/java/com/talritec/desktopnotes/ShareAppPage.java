/*
 * Builds a page that fetches a share-campaign configuration for the logged-in user and lets them
 * share the returned link. Construction lays out a top bar, a centered status line and a hidden
 * scrolling column of two WebViews and two buttons, then immediately calls loadShareConfig. That
 * method runs an HTTP GET on a background thread and posts the parsed result back to the view,
 * storing the share title, description, URL and image in fields and loading two HTML blocks. When
 * the first WebView finishes rendering, the buttons and the second WebView are revealed, and
 * clickListener passes the stored fields to ShareCore for the chosen platform.
 */
package com.talritec.desktopnotes;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talritec.ctrls.ChoicePage;
import com.talritec.ctrls.ImageButton;
import com.talritec.ctrls.ScrollView;
import com.talritec.framework.BasePage;
import com.talritec.share.ShareCore;
import com.talritec.utils.HttpExecutor;
import com.talritec.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShareAppPage extends BasePage {
    private RelativeLayout topBar;
    private ImageButton backButton;
    private TextView titleText;
    private ScrollView contentScroll;
    private TextView statusText;
    private WebView contentWeb;
    /**
     * The four share fields stay null until a response with "on" equal to "1" is parsed, and the
     * buttons that read them stay hidden until the content page has finished loading.
     */
    private String shareTitle;
    private String shareDesc;
    private String shareUrl;
    private String shareImage;
    /**
     * Set on the calling thread when a request starts and cleared in the posted result, so a retry
     * tap cannot start a second request while one is in flight.
     */
    private boolean loading;
    /**
     * Both buttons and tipsWeb start hidden and are made visible together by the onPageFinished
     * callback of contentWeb.
     */
    private TextView shareMomentsButton;
    private TextView moreButton;
    private WebView tipsWeb;

    /**
     * Every constructor builds the whole view tree and starts the first load, so creating the page
     * always begins a login check and, if logged in, a network request.
     */
    public ShareAppPage(Context context) {
        super(context);

        initViews(context);
    }

    public ShareAppPage(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public ShareAppPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    /**
     * Order matters here: topBar gets a generated id before contentScroll is placed BELOW it, and
     * every view that loadShareConfig touches is created before it runs at the end.
     */
    private void initViews(Context context) {
        setBackgroundColor(0xffffffff);
        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                Utils.getRealPixel2(90));
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topBar = new RelativeLayout(context);
        topBar.setId(Utils.generateViewId());
        topBar.setBackgroundColor(0xffffd05e);
        addView(topBar, topParams);

        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backParams.leftMargin = Utils.getRealPixel2(13);
        backButton = new ImageButton(getContext());
        backButton.setButtonImage(R.drawable.framework_back_normal,
                R.drawable.framework_back_press);
        // clickListener is a field initializer, which runs before this constructor body, so it is
        // already non-null when assigned here.
        backButton.setOnClickListener(clickListener);
        topBar.addView(backButton, backParams);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(350),
                LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleText = new TextView(context);
        titleText.setSingleLine();
        titleText.setTextColor(0xff333333);
        titleText.setTextSize(18);
        titleText.setText("分享送VIP活动");
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setGravity(Gravity.CENTER);
        // The title shares clickListener but matches none of its branches, so tapping it does
        // nothing.
        titleText.setOnClickListener(clickListener);
        topBar.addView(titleText, titleParams);

        RelativeLayout.LayoutParams contentScrollParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        contentScrollParams.topMargin = Utils.getRealPixel2(30);
        contentScrollParams.leftMargin = Utils.getRealPixel2(30);
        contentScrollParams.rightMargin = Utils.getRealPixel2(30);
        contentScrollParams.addRule(RelativeLayout.BELOW, topBar.getId());
        contentScroll = new ScrollView(getContext());
        contentScroll.setVerticalScrollBarEnabled(false);
        addView(contentScroll, contentScrollParams);
        // Stays hidden until a successful response; meanwhile statusText sits centered in the same
        // parent to show progress or errors.
        contentScroll.setVisibility(View.GONE);
        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentScroll.addView(contentLayout);
        RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        statusParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        statusText = new TextView(getContext());
        statusText.setTextColor(0xff333333);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        addView(statusText, statusParams);
        // Tapping the status line retries the load, except while a request is in flight; when
        // logged out, the retry just shows the login message again.
        statusText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    loadShareConfig();
                }
            }
        });

        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        contentWeb = new WebView(getContext());
        // Only contentWeb gets this client, so the reveal in onPageFinished follows the first HTML
        // block, not tipsWeb.
        contentWeb.setWebViewClient(new WebViewClient() {

            // Links outside the allowed hosts are opened externally
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs containing either allowed host string load in place; any other URL goes to
                // Utils.open and returns true so this WebView does not navigate. This String
                // overload is the deprecated form used on older platform versions.
                if (url.contains("shareserver.example") || url.contains("apphost.example")) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                Utils.open(getContext(), url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.contains("shareserver.example") || url.contains("apphost.example")) {
                    return super.shouldOverrideUrlLoading(view, request);
                }

                Utils.open(getContext(), url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Posted on this view with a 10 ms delay so the reveal runs on the UI thread after
                // the page has finished; the buttons and tipsWeb become visible in one step.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shareMomentsButton.setVisibility(View.VISIBLE);
                        moreButton.setVisibility(View.VISIBLE);
                        tipsWeb.setVisibility(View.VISIBLE);
                    }
                }, 10);
            }
        });
        contentLayout.addView(contentWeb, contentParams);

        LinearLayout.LayoutParams momentsButtonParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(300),
                Utils.getRealPixel2(90));
        momentsButtonParams.topMargin = Utils.getRealPixel2(20);
        momentsButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
        shareMomentsButton = new TextView(context);
        shareMomentsButton.setGravity(Gravity.CENTER);
        shareMomentsButton.setText("分享到朋友圈");
        shareMomentsButton.setTextColor(0xff333333);
        shareMomentsButton.setGravity(Gravity.CENTER);
        shareMomentsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        GradientDrawable ordinaryBackDrawable = new GradientDrawable();
        ordinaryBackDrawable.setCornerRadius(Utils.getRealPixel2(10));
        ordinaryBackDrawable.setColor(0xffffd05e);
        GradientDrawable pressBackDrawable = new GradientDrawable();
        pressBackDrawable.setCornerRadius(Utils.getRealPixel2(10));
        pressBackDrawable.setColor(0xffffd05e);
        shareMomentsButton.setBackground(Utils.newSelector(getContext(), ordinaryBackDrawable, pressBackDrawable));
        shareMomentsButton.setOnClickListener(clickListener);
        contentLayout.addView(shareMomentsButton, momentsButtonParams);

        LinearLayout.LayoutParams moreButtonParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(300),
                Utils.getRealPixel2(90));
        moreButtonParams.topMargin = Utils.getRealPixel2(10);
        moreButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
        moreButton = new TextView(context);
        moreButton.setGravity(Gravity.CENTER);
        moreButton.setText("更多");
        moreButton.setTextColor(0xff333333);
        moreButton.setGravity(Gravity.CENTER);
        moreButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        GradientDrawable ordinaryDrawable = new GradientDrawable();
        ordinaryDrawable.setCornerRadius(Utils.getRealPixel2(10));
        ordinaryDrawable.setColor(0xffffd05e);
        GradientDrawable pressDrawable = new GradientDrawable();
        pressDrawable.setCornerRadius(Utils.getRealPixel2(10));
        pressDrawable.setColor(0xffffd05e);
        moreButton.setBackground(Utils.newSelector(getContext(), ordinaryDrawable, pressDrawable));
        moreButton.setOnClickListener(clickListener);
        contentLayout.addView(moreButton, moreButtonParams);

        // Kept hidden until contentWeb finishes loading, by which time the share fields have
        // already been set from the response.
        shareMomentsButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);

        LinearLayout.LayoutParams tipsParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        tipsParams.topMargin = Utils.getRealPixel2(30);
        tipsWeb = new WebView(getContext());
        contentLayout.addView(tipsWeb, tipsParams);
        tipsWeb.setVisibility(View.GONE);
        // Runs last so that every view it shows, hides or fills already exists.
        loadShareConfig();
    }

    /**
     * Resets the page to the status view, then either shows a login prompt, starts one background
     * request, or, if a request is already running, leaves its pending result to update the views.
     */
    private void loadShareConfig() {
        statusText.setVisibility(View.VISIBLE);
        contentScroll.setVisibility(View.GONE);
        statusText.setText("加载中...");

        // Checked before the loading guard, so a logged-out user never sets loading and can retry
        // by tapping the message.
        if (!Configure.isLogin()) {
            statusText.setText("未登录，请先登录或注册账号");
            return;
        }

        if (!loading) {
            loading = true;

            // The network call runs on a plain thread; every view change goes through post so it
            // happens on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpExecutor httpclient = new HttpExecutor();
                    ArrayList<Pair<String, String>> urlArgs = new ArrayList<Pair<String, String>>();
                    urlArgs.add(new Pair<String, String>("uname", Configure.getLoginUid()));
                    urlArgs.add(new Pair<String, String>("client", "android"));

                    // A null result is handled below as a load failure with a retry prompt.
                    final String response = httpclient.openUrl(Constant.URL_SHAREAPP, "GET", urlArgs,
                            null, null);

                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared first, before any parsing, so every outcome, including a
                            // parse failure, leaves the status line able to retry.
                            loading = false;

                            if (response != null) {
                                try {
                                    JSONObject jsonData = new JSONObject(response);

                                    // Any value other than "1" shows the server's "msg" instead of
                                    // the content. A missing key or a malformed body ends in the
                                    // catch below, which shows the failure text.
                                    String on = jsonData.getString("on");
                                    if (on.equals("1")) {
                                        // The views are switched before the six keys are read; if
                                        // any key is missing, getString throws and the catch
                                        // switches back, though fields assigned before the missing
                                        // key keep their new values.
                                        contentScroll.setVisibility(View.VISIBLE);
                                        statusText.setVisibility(View.GONE);

                                        String text1 = jsonData.getString("text1");
                                        String text2 = jsonData.getString("text2");
                                        shareUrl = jsonData.getString("shareurl");
                                        shareTitle = jsonData.getString("sharetitle");
                                        shareDesc = jsonData.getString("sharedesc");
                                        shareImage = jsonData.getString("shareimg");
                                        // The HTML is Base64-encoded and passed with the "base64"
                                        // encoding so loadData does not misread characters such as
                                        // '#' or '%'; text2 goes to tipsWeb the same way.
                                        contentWeb.loadData(Base64.encodeToString(text1.getBytes(), Base64.NO_PADDING), "text/html", "base64");
                                        tipsWeb.loadData(Base64.encodeToString(text2.getBytes(), Base64.NO_PADDING), "text/html", "base64");
                                    } else {
                                        // A non-"1" response without "msg" also throws and ends in
                                        // the catch with the failure text.
                                        String msg = jsonData.getString("msg");
                                        statusText.setText(msg);
                                    }
                                } catch (Exception e) {
                                    // Both views are reset because the exception can come after
                                    // the switch to content made above.
                                    contentScroll.setVisibility(View.GONE);
                                    statusText.setVisibility(View.VISIBLE);
                                    statusText.setText("加载失败，点击此处重试");
                                }

                            } else {
                                // statusText is already visible from the start of loadShareConfig,
                                // so only its text changes here.
                                statusText.setText("加载失败，点击此处重试");
                            }
                        }
                    });
                }
            }).start();

        }

    }

    /**
     * Dispatches by identity on the clicked view; any other view, such as titleText, falls through
     * with no action.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Needs the page's context to be an Activity, since it is cast to call onBackPressed.
            if (backButton == v) {
                ((Activity) getContext()).onBackPressed();
            } else if (v == moreButton) {
                // Builds a single-choice list of three platforms with no item preselected (-1),
                // shown as a popup through Main.
                final ChoicePage choicePage = new ChoicePage(getContext());
                choicePage.setTitle("选择分享平台");
                choicePage.setSingleChoiceItems(new String[]{"微信好友", "新浪微博",
                        "QQ"}, -1,
                        new ChoicePage.OnChoiceClickListener() {
                            @Override
                            public void onClick(View page, int item) {
                                // actionCount++ compares item with 0, 1 and 2 in turn: for item 2
                                // the tests are 2==0, 2==1, then 2==2, so the third branch runs;
                                // any other index runs none.
                                int actionCount = 0;
                                if (item == actionCount++) {
                                    ShareCore shareManager = ShareCore.getInstance(getContext());
                                    // The listener is registered on the instance from getInstance
                                    // before sending, so any message reported for this share is
                                    // toasted; a false return from the send call shows a failure
                                    // toast instead.
                                    shareManager.setOnSendListener(new ShareCore.OnSendListener() {
                                        @Override
                                        public void onSend(int action, boolean result, String msg) {
                                            if (msg != null) {
                                                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    // Sends the bundled icon bitmap with the stored URL,
                                    // description and title, passing true as the last argument;
                                    // the shareMomentsButton path makes the same call with false.
                                    if (!shareManager.shareUrlToWx(BitmapFactory.decodeResource(getResources(), R.drawable.shareapp_icon), shareUrl, shareDesc, shareTitle, true)) {
                                        Toast.makeText(getContext(), "分享到微信失败！", Toast.LENGTH_LONG).show();
                                    }
                                } else if (item == actionCount++) {
                                    ShareCore shareManager = ShareCore.getInstance(getContext());
                                    shareManager.setOnSendListener(new ShareCore.OnSendListener() {
                                        @Override
                                        public void onSend(int action, boolean result, String msg) {
                                            if (msg != null) {
                                                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    // The argument order differs from the other calls: title,
                                    // description, bitmap, then URL.
                                    if (!shareManager.shareUrlToSina(shareTitle, shareDesc, BitmapFactory.decodeResource(getResources(), R.drawable.shareapp_icon), shareUrl)) {
                                        Toast.makeText(getContext(), "分享到微博失败！", Toast.LENGTH_LONG).show();
                                    }
                                } else if (item == actionCount++) {
                                    ShareCore shareManager = ShareCore.getInstance(getContext());
                                    shareManager.setOnSendListener(new ShareCore.OnSendListener() {
                                        @Override
                                        public void onSend(int action, boolean result, String msg) {
                                            if (msg != null) {
                                                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    // Only this branch sends shareImage, the image string from the
                                    // server, instead of the bundled icon bitmap.
                                    if (!shareManager.shareWebPageToQQ(shareTitle, shareDesc, shareUrl, shareImage)) {
                                        Toast.makeText(getContext(), "分享到QQ失败！", Toast.LENGTH_LONG).show();
                                    }
                                }

                                // Closes the popup after any selection, whether or not a share
                                // branch ran or succeeded.
                                Main.getInstance().closePopupPage(choicePage);
                            }
                        });
                // Shown only after its listener is set, so the choice callback can close this same
                // choicePage instance.
                Main.getInstance().popupPage(choicePage, false);
            } else if (v == shareMomentsButton) {
                // Same listener and failure-toast flow as the first dialog option, but with false
                // as the last shareUrlToWx argument.
                ShareCore shareManager = ShareCore.getInstance(getContext());
                shareManager.setOnSendListener(new ShareCore.OnSendListener() {
                    @Override
                    public void onSend(int action, boolean result, String msg) {
                        if (msg != null) {
                            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                if (!shareManager.shareUrlToWx(BitmapFactory.decodeResource(getResources(), R.drawable.shareapp_icon), shareUrl, shareDesc, shareTitle, false)) {
                    Toast.makeText(getContext(), "分享到微信失败！", Toast.LENGTH_LONG).show();
                }
            }
        }
    };
}
