/*
 * Shares text, images and web pages from an Activity to QQ, Qzone, Weibo and WeChat, and reports
 * results to one OnSendListener on the main thread. Each share method first checks its inputs and
 * whether the target app is installed and new enough, and sends any failure through dispatchResult
 * before it builds an SDK request. The final outcome arrives later: for QQ and Qzone through
 * IUiListener callbacks, for WeChat through a listener registered with SendWXAPI, and for Weibo
 * through sinaResponseHandle. The Tencent and Weibo clients are created on first use and kept on
 * the instance, so a new instance from getInstance starts without them and without a listener.
 */
package com.talritec.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.talritec.desktopnotes.Constant;
import com.talritec.desktopnotes.R;
import com.talritec.desktopnotes.wxapi.SendWXAPI;
import com.talritec.utils.Reflect;
import com.talritec.utils.Utils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one Context, which every share method except the WeChat text and image-URL paths casts to
 * Activity, plus the platform clients it creates lazily; the PLATFORM_ constants tag each result
 * passed to OnSendListener.
 */
@SuppressWarnings("unused")
public class ShareCore {

    /**
     * 分享到qq空间
     */
    public static final int PLATFORM_QZONE = 1;
    /**
     * 分享到微博
     */
    public static final int PLATFORM_SINA = 2;
    /**
     * 分享到微信
     */
    public static final int PLATFORM_WX = 3;
    /**
     * 分享到qq
     */
    public static final int PLATFORM_QQ = 4;

    /**
     * 新浪微博适合的最大字符
     */
    public static final int MAXCHAR_WEIBO = 140;
    /**
     * 微信分享的最大字符
     */
    public static final int MAXCHAR_WX = 700;
    /**
     * Replaced by getInstance whenever a different context is passed; objects built with the
     * public constructor are separate and share none of its cached clients or listener.
     */
    private static ShareCore sharedInstance;
    private Context context;
    /**
     * Consumed by onActivityResult, which hands it one result and then drops it, so a single
     * authorization result reaches it only once.
     */
    private SsoHandler ssoHandler;
    /**
     * Created by the first QQ or Qzone share and reused by later ones; onActivityResult also
     * forwards results to it.
     */
    private Tencent tencent;
    /**
     * Created by isWeiboAppInstalled or by the first Weibo share, whichever runs first, and reused
     * afterwards.
     */
    private IWeiboShareAPI weiboApi;
    /**
     * Bound to the main looper, so the listener runs on the UI thread whichever thread an SDK
     * callback arrives on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one listener is held; setting another replaces it, and while it is null results are
     * dropped.
     */
    private OnSendListener sendListener = null;

    /**
     * Stores the context only; no SDK client is created until a method needs it.
     */
    public ShareCore(Context context) {
        this.context = context;
    }

    /**
     * Posts the result to the main thread. The listener is checked twice: before posting, to skip
     * the post when nobody listens, and again inside run, because setOnSendListener may change or
     * clear it between post and run; whichever listener is set when run executes receives the
     * result. message is null on success and on QQ/Qzone failures with a non-zero ret.
     */
    private void dispatchResult(final int platform, final boolean success, final String message) {
        if (sendListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (sendListener != null) {
                        sendListener.onSend(platform, success, message);
                    }
                }
            });
        }
    }

    /**
     * Treats the mobile QQ package as installed when PackageManager finds its application info,
     * and as missing when the lookup throws NameNotFoundException.
     */
    private boolean isQqInstalled(Context context) {
        boolean bInstalled = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            // With this flag the lookup also matches packages that were removed while keeping
            // their data.
            packageManager.getApplicationInfo("com.tencent.mobileqq",
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            bInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            bInstalled = false;
        }
        return bInstalled;
    }

    /**
     * Lazy singleton, made anew when a call passes another context than the one it holds, such as
     * a new activity after the first one finished. The share methods cast this context to
     * Activity, so callers must pass an Activity.
     */
    public static ShareCore getInstance(Context context) {
        // Compares by reference, so passing the same Activity again returns the cached instance
        // with its clients and listener intact.
        if (sharedInstance == null || sharedInstance.context != context) {
            sharedInstance = new ShareCore(context);
        }
        return sharedInstance;
    }

    /**
     * 检查新浪微博是否安装
     */
    public boolean isWeiboAppInstalled() {
        boolean bInstalled = false;
        if (weiboApi == null) {
            weiboApi = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");
        }
        // Both must hold: an installed Weibo app that also reports API support.
        if (weiboApi.isWeiboAppInstalled() && weiboApi.isWeiboAppSupportAPI()) {
            bInstalled = true;
        }
        return bInstalled;
    }

    /**
     * Gives a pending SSO handler the result once and clears it, then forwards the same result to
     * the Tencent client by calling its onActivityResult through Reflect by name. The method
     * returns false in every case, so callers cannot use the return value to tell whether a result
     * was consumed.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            ssoHandler = null;
        }
        if (tencent != null) {
            Reflect.callMethod(tencent, "onActivityResult",
                    requestCode, resultCode, data);
        }
        return false;
    }


    /**
     * Replaces any earlier listener; results already posted to the handler go to whichever
     * listener is set when they run.
     */
    public void setOnSendListener(OnSendListener listener) {
        sendListener = listener;
    }

    /**
     * 通过QQ分享纯图片。图片本地路径
     *
     * @param imagePath
     */
    public void shareImageToQQ(String imagePath) {
        // The installation check comes first, so a missing QQ fails at once and no Tencent client
        // is created.
        if (!isQqInstalled(context)) {
            dispatchResult(PLATFORM_QQ, false, "本机没有安装手机QQ客户端，无法分享到QQ");
            return;
        }
        Bundle params = new Bundle();
        params.putInt("req_type", 5);
        // The local path is passed on as given; this method does not check that the file exists.
        params.putString("imageLocalUrl", imagePath);
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        }
        // The context must be an Activity, otherwise this cast throws ClassCastException before
        // any request is made.
        tencent.shareToQQ((Activity) context, params, new IUiListener() {

            @Override
            public void onCancel() {
                dispatchResult(PLATFORM_QQ, false, "取消分享到QQ");
            }

            @Override
            public void onComplete(Object response) {
                // ret starts at -1. When the response has no "ret" key, getInt throws
                // JSONException, ret stays -1 and the share is reported as failed with a null
                // message; only ret 0 counts as success.
                int ret = -1;
                try {
                    ret = ((JSONObject) response).getInt("ret");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (ret == 0) {
                    dispatchResult(PLATFORM_QQ, true, null);
                } else {
                    dispatchResult(PLATFORM_QQ, false, null);
                }
            }

            @Override
            public void onError(UiError error) {
                // The UiError details are not passed on; the listener receives only the fixed
                // message.
                dispatchResult(PLATFORM_QQ, false, "分享到QQ失败");
            }
        });
    }

    /**
     * 分享网络图片到微信
     *
     * @param thumbImg
     * @param imgUrl
     * @param shareToSession 是否分享到会话（非朋友圈）
     */
    public boolean shareImgUrlToWx(Bitmap thumbImg, String imgUrl,
                                   boolean shareToSession) {
        // Returns true only when WeChat accepted the request in sendReq; the actual outcome comes
        // later through the SendWXAPI listener. Checks run in this order: thumbnail null or
        // recycled, thumbnail wider or taller than 150 px (150x150 passes, 151x100 fails), WeChat
        // installed, image URL empty, then supported API level. Each failed check dispatches a
        // failure and the method returns false.
        boolean result = false;
        ClassLoader classLoader = context.getClassLoader();
        // Every WeChat object in this method is created and used through Reflect with the
        // context's class loader, by class and member name, so a renamed SDK class or field shows
        // up only at run time.
        Object wxApi = Reflect.callMethod(classLoader, WXAPIFactory.class.getName(), "createWXAPI",
                new Object[]{context, Constant.APPID_WX});
        if (thumbImg == null || thumbImg.isRecycled()) {
            dispatchResult(PLATFORM_WX, false, "分享的缩略图为空");
        } else if (thumbImg.getWidth() > 150 || thumbImg.getHeight() > 150) {
            dispatchResult(PLATFORM_WX, false, "分享的缩略图尺寸错误");
        } else {
            boolean wxInstalled = (boolean) Reflect.callMethod(wxApi, "isWXAppInstalled");
            // Both the installed flag and the API level are queried before the branches below
            // decide which one to report.
            boolean appSupported = (int) Reflect.callMethod(wxApi, "getWXAppSupportAPI") >= Build.TIMELINE_SUPPORTED_SDK_INT;
            if (!wxInstalled) {
                dispatchResult(PLATFORM_WX, false, "本机没有安装微信客户端，无法分享到微信");
            } else if (imgUrl == null || imgUrl.length() <= 0) {
                dispatchResult(PLATFORM_WX, false, "分享的图片不能为空");
            } else if (!appSupported) {
                dispatchResult(PLATFORM_WX, false, "所安装的微信客户端版本过低，无法分享到微信");
            } else {
                Object wxImg = Reflect.newInstance(classLoader, WXImageObject.class.getName());
                // The image is passed by URL; the only bytes placed in the message are the
                // thumbnail's.
                Reflect.setValue(wxImg, "imageUrl", imgUrl);

                Object wxMsg = Reflect.newInstance(classLoader, WXMediaMessage.class.getName());
                Reflect.setValue(wxMsg, "mediaObject", wxImg);
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                // JPEG at quality 100, and the resulting size is not checked here, unlike
                // shareUrlToWx, which rejects thumbnails over 32 KB.
                thumbImg.compress(Bitmap.CompressFormat.JPEG, 100, output);
                byte[] thumbData = output.toByteArray();
                try {
                    // The bytes were already copied by toByteArray, so closing the stream cannot
                    // affect thumbData.
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Reflect.setValue(wxMsg, "thumbData", thumbData);

                Object req = Reflect.newInstance(classLoader, SendMessageToWX.Req.class.getName());
                // The transaction tag is "img" plus the current milliseconds, so two requests made
                // in the same millisecond get the same tag.
                Reflect.setValue(req, "transaction", "img" + System.currentTimeMillis());
                Reflect.setValue(req, "message", wxMsg);
                Reflect.setValue(req, "scene", shareToSession ? SendMessageToWX.Req.WXSceneSession
                        : SendMessageToWX.Req.WXSceneTimeline);

                // The app is registered again on each share, just before sendReq.
                Reflect.callMethod(wxApi, "registerApp", Constant.APPID_WX);
                boolean res = (boolean) Reflect.callMethod(wxApi, "sendReq", req);
                if (res) {
                    // The proxy cannot name itself inside its own InvocationHandler because the
                    // variable is still being assigned, so the list holds it once created and the
                    // handler reaches it as listeners.get(0).
                    final ArrayList<Object> listeners = new ArrayList<Object>();
                    Object listener = Reflect.createProxy(classLoader, SendWXAPI.WXCallListener.class.getName(),
                            new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) {
                                    String name = method.getName();
                                    // On the single-argument onCallFinish the proxy first removes
                                    // itself, so it reacts to only one WeChat result; then ERR_OK
                                    // is reported as success and any other code, a cancel
                                    // included, as "分享到微信失败".
                                    if (name.equals("onCallFinish") && args != null && args.length == 1) {
                                        Reflect.callMethod(classLoader, SendWXAPI.class.getName(),
                                                "removeListener", new Object[]{listeners.get(0)});
                                        if ((Integer) args[0] == BaseResp.ErrCode.ERR_OK) {
                                            dispatchResult(PLATFORM_WX, true, null);
                                        } else {
                                            dispatchResult(PLATFORM_WX, false, "分享到微信失败");
                                        }
                                    } else if (name.equals("equals") && args != null && args.length > 0) {
                                        return args[0] == proxy;
                                    }
                                    return null;
                                }
                            });
                    listeners.add(listener);
                    // Registered only after the list holds the proxy, so a callback at any later
                    // time finds listeners.get(0).
                    Reflect.callMethod(classLoader, SendWXAPI.class.getName(),
                            "addListener", new Object[]{listener});
                    result = true;
                } else {
                    dispatchResult(PLATFORM_WX, false, "分享到微信失败");
                }
            }
        }
        return result;
    }

    /**
     * 分享图片内容到微信，无title、描述
     *
     * @param thumbImg       缩略图
     * @param srcImg         原始图
     * @param shareToSession 是否分享到会话（非朋友圈）
     */
    public boolean shareImageToWx(Bitmap thumbImg, Bitmap srcImg, boolean shareToSession) {
        // Same flow and checks as shareImgUrlToWx, except that the full bitmap is placed in the
        // message. srcImg is checked for null but not for being recycled, and the not-installed
        // message names Moments when shareToSession is false.
        boolean result = false;
        ClassLoader classLoader = context.getClassLoader();
        Object wxApi = Reflect.callMethod(classLoader, WXAPIFactory.class.getName(), "createWXAPI",
                new Object[]{context, Constant.APPID_WX});
        if (thumbImg == null || thumbImg.isRecycled()) {
            dispatchResult(PLATFORM_WX, false, "分享的缩略图为空");
        } else if (thumbImg.getWidth() > 150 || thumbImg.getHeight() > 150) {
            dispatchResult(PLATFORM_WX, false, "分享的缩略图尺寸错误");
        } else {
            boolean wxInstalled = (boolean) Reflect.callMethod(wxApi, "isWXAppInstalled");
            // Both queries run before the branches, as in shareImgUrlToWx.
            boolean appSupported = (int) Reflect.callMethod(wxApi, "getWXAppSupportAPI") >= Build.TIMELINE_SUPPORTED_SDK_INT;
            if (!wxInstalled) {
                dispatchResult(PLATFORM_WX, false, shareToSession ?
                        "本机没有安装微信客户端，无法分享到微信" : "本机没有安装微信客户端，无法分享到微信朋友圈");
            } else if (srcImg == null) {
                dispatchResult(PLATFORM_WX, false, "分享的图片不能为空");
            } else if (!appSupported) {
                dispatchResult(PLATFORM_WX, false, "所安装的微信客户端版本过低，无法分享到微信");
            } else {
                // Unlike the rest of the message, the image object is built directly with the SDK
                // class, holding the source bitmap.
                WXImageObject wxImg = new WXImageObject(srcImg);

                Object wxMsg = Reflect.newInstance(classLoader, WXMediaMessage.class.getName());
                Reflect.setValue(wxMsg, "mediaObject", wxImg);
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                // Thumbnail JPEG at quality 100 with no size limit checked afterwards.
                thumbImg.compress(Bitmap.CompressFormat.JPEG, 100, output);
                byte[] thumbData = output.toByteArray();
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Reflect.setValue(wxMsg, "thumbData", thumbData);

                Object req = Reflect.newInstance(classLoader, SendMessageToWX.Req.class.getName());
                // Tag "img" plus milliseconds, same scheme as the image-URL share.
                Reflect.setValue(req, "transaction", "img" + System.currentTimeMillis());
                Reflect.setValue(req, "message", wxMsg);
                Reflect.setValue(req, "scene", shareToSession ? SendMessageToWX.Req.WXSceneSession
                        : SendMessageToWX.Req.WXSceneTimeline);

                Reflect.callMethod(wxApi, "registerApp", Constant.APPID_WX);
                boolean res = (boolean) Reflect.callMethod(wxApi, "sendReq", req);
                if (res) {
                    // Holder so the proxy's handler can reach the proxy itself to remove it; see
                    // shareImgUrlToWx.
                    final ArrayList<Object> listeners = new ArrayList<Object>();
                    Object listener = Reflect.createProxy(classLoader, SendWXAPI.WXCallListener.class.getName(),
                            new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) {
                                    String name = method.getName();
                                    // Removes itself after the first result; ERR_OK is success,
                                    // any other code is reported as a failure with the same
                                    // message.
                                    if (name.equals("onCallFinish") && args != null && args.length == 1) {
                                        Reflect.callMethod(classLoader, SendWXAPI.class.getName(),
                                                "removeListener", new Object[]{listeners.get(0)});
                                        if ((Integer) args[0] == BaseResp.ErrCode.ERR_OK) {
                                            dispatchResult(PLATFORM_WX, true, null);
                                        } else {
                                            dispatchResult(PLATFORM_WX, false, "分享到微信失败");
                                        }
                                    } else if (name.equals("equals") && args != null && args.length > 0) {
                                        return args[0] == proxy;
                                    }
                                    return null;
                                }
                            });
                    // The list is filled before registration so the first callback can read
                    // listeners.get(0).
                    listeners.add(listener);
                    Reflect.callMethod(classLoader, SendWXAPI.class.getName(),
                            "addListener", new Object[]{listener});
                    result = true;
                } else {
                    dispatchResult(PLATFORM_WX, false, "分享到微信失败");
                }
            }
        }
        return result;
    }

    /**
     * 分享到qq空间：title、target、summary、imageUrl
     *
     * @param title   标题
     * @param summary 摘要
     * @param imgUrl  图片
     * @param url     留言页面
     */
    public void shareToQZone(String summary, String title, String imgUrl,
                             String url) {
        // A missing QQ fails here with the QQ message, tagged PLATFORM_QZONE.
        if (!isQqInstalled(context)) {
            dispatchResult(PLATFORM_QZONE, false, "本机没有安装手机QQ客户端，无法分享到QQ");
            return;
        }
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", url);
        // The single image URL is wrapped in a list; a null imgUrl becomes a list with one null
        // element.
        ArrayList<String> imgUrlList = new ArrayList<String>();
        imgUrlList.add(imgUrl);
        params.putStringArrayList("imageUrl", imgUrlList);
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        }
        // Needs an Activity context, as the cast shows.
        tencent.shareToQzone((Activity) context, params, new IUiListener() {

            @Override
            public void onCancel() {
                dispatchResult(PLATFORM_QZONE, false, "取消分享到QQ空间");
            }

            @Override
            public void onComplete(Object response) {
                // As for QQ: a missing "ret" leaves -1 and reports failure with a null message;
                // only 0 is success.
                int ret = -1;
                try {
                    ret = ((JSONObject) response).getInt("ret");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (ret == 0) {
                    dispatchResult(PLATFORM_QZONE, true, null);
                } else {
                    dispatchResult(PLATFORM_QZONE, false, null);
                }

            }

            @Override
            public void onError(UiError error) {
                // Error details from UiError are dropped.
                dispatchResult(PLATFORM_QZONE, false, "分享到QQ空间失败");
            }
        });
    }

    /**
     * 分享文字、图片
     *
     * @param content  文字内容
     * @param filePath 本地文件路径
     */
    public void shareToSina(String content, String filePath) {
        // Returns nothing and dispatches only the missing or unsupported app case, with one
        // message for both; otherwise the outcome arrives later through sinaResponseHandle.
        // content and filePath are not checked.
        if (weiboApi == null) {
            weiboApi = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");
        }
        if (weiboApi.isWeiboAppInstalled() && weiboApi.isWeiboAppSupportAPI()) {
            // The bitmap returned by Utils.decodeFile goes into the ImageObject as it is, together
            // with the text, in one multi-message request.
            Bitmap bmp = Utils.decodeFile(filePath, 800);

            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            TextObject textObject = new TextObject();
            textObject.text = content;
            weiboMessage.textObject = textObject;
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(bmp);
            weiboMessage.imageObject = imageObject;
            // 2. 初始化从第三方到微博的消息请求
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            // The transaction is the current milliseconds as a string.
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = weiboMessage;
            // 3. 发送请求消息到微博，唤起微博分享界面
            weiboApi.registerApp();
            weiboApi.sendRequest((Activity) context, request);
        } else {
            dispatchResult(PLATFORM_SINA, false, "未安装微博客户端，请先安装微博客户端");
        }
    }

    /**
     * 分享文字
     *
     * @param desc
     */
    public boolean shareToSina(String desc) {
        // Checks in order: Weibo installed, API supported, text not empty; each failure dispatches
        // and returns false. Otherwise it returns what sendRequest returns, and the outcome still
        // comes through sinaResponseHandle.
        boolean result = false;
        if (weiboApi == null) {
            weiboApi = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");
        }
        if (!weiboApi.isWeiboAppInstalled()) {
            dispatchResult(PLATFORM_SINA, false, "未安装微博客户端，请先安装微博客户端");
        } else if (!weiboApi.isWeiboAppSupportAPI()) {
            dispatchResult(PLATFORM_SINA, false, "所安装的微博客户端版本过低，不能分享到微博");
        } else if (desc == null || desc.length() <= 0) {
            dispatchResult(PLATFORM_SINA, false, "分享的内容不能为空");
        } else {
            // 1. 初始化微博的分享消息
            WeiboMessage weiboMessage = new WeiboMessage();

            TextObject textObject = new TextObject();
            // Each text object gets a fresh GUID as its identify value; the same text is used for
            // both description and text.
            textObject.identify = Utility.generateGUID();
            textObject.description = desc;
            textObject.text = desc;
            weiboMessage.mediaObject = textObject;
            // 2. 初始化从第三方到微博的消息请求
            SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.message = weiboMessage;
            // 3. 发送请求消息到微博，唤起微博分享界面
            weiboApi.registerApp();
            result = weiboApi.sendRequest((Activity) context, request);
        }
        return result;
    }

    /**
     * 分享文字到微信
     *
     * @param shareToSession 是否分享到会话
     * @param message        分享的内容
     */
    public boolean shareToWx(boolean shareToSession, String message) {
        // Uses the WeChat SDK classes directly rather than through Reflect. Checks in order:
        // WeChat installed, message not empty, then API level at least timeline support.
        boolean result = false;
        IWXAPI msgApi = WXAPIFactory.createWXAPI(context, Constant.APPID_WX);
        if (!msgApi.isWXAppInstalled()) {
            dispatchResult(PLATFORM_WX, false, "本机没有安装微信客户端，无法分享到微信");
        } else if (message == null || message.length() <= 0) {
            dispatchResult(PLATFORM_WX, false, "分享的内容不能为空");
        } else if (msgApi.getWXAppSupportAPI() < Build.TIMELINE_SUPPORTED_SDK_INT) {
            dispatchResult(PLATFORM_WX, false, "所安装的微信客户端版本过低，无法分享到微信");
        } else {
            WXTextObject textObj = new WXTextObject();
            textObj.text = message;

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            // The text is also set as the message description.
            msg.description = message;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction is the current milliseconds as a string.
            req.transaction = "" + System.currentTimeMillis();
            req.message = msg;

            req.scene = shareToSession ? SendMessageToWX.Req.WXSceneSession
                    : SendMessageToWX.Req.WXSceneTimeline;
            msgApi.registerApp(Constant.APPID_WX);
            if (msgApi.sendReq(req)) {
                // Removing itself after the first callback stops this listener from reacting to a
                // later share. Here a cancel is reported as such, and every other failing code as a
                // failure.
                SendWXAPI.addListener(new SendWXAPI.WXCallListener() {
                    @Override
                    public void onCallFinish(int errCode) {
                        if (errCode == BaseResp.ErrCode.ERR_OK) {
                            dispatchResult(PLATFORM_WX, true, null);
                        } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                            dispatchResult(PLATFORM_WX, false, "已取消分享");
                        } else {
                            dispatchResult(PLATFORM_WX, false, "分享到微信失败");
                        }
                        SendWXAPI.removeListener(this);
                    }
                });
                // true means WeChat accepted the request; the result of the share comes later
                // through the listener above.
                result = true;
            } else {
                dispatchResult(PLATFORM_WX, false, "分享到微信失败");
            }
        }
        return result;
    }

    /**
     * 分享文章到微博，适合分享单张图片，文字和相关链接
     *
     * @param title        标题
     * @param desc         描述
     * @param bitmap       缩略图，不超过32K
     * @param actionUrl    以上内容被点击后的跳转路径
     */
    public boolean shareUrlToSina(String title, String desc, Bitmap bitmap,
                                  String actionUrl) {
        // Checks in order: Weibo installed, API supported, actionUrl not empty, bitmap present and
        // not recycled, then an estimated raw pixel size of at most 32 KB. Returns true once the
        // request has been passed to sendRequest, whatever that call returns.
        boolean result = false;
        if (weiboApi == null) {
            weiboApi = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");
        }
        if (!weiboApi.isWeiboAppInstalled()) {
            dispatchResult(PLATFORM_SINA, false, "未安装新浪微博客户端，请先安装新浪微博客户端");
        } else if (!weiboApi.isWeiboAppSupportAPI()) {
            dispatchResult(PLATFORM_SINA, false, "所安装的微博客户端版本过低，不能分享到微博");
        } else if (actionUrl == null || actionUrl.length() <= 0) {
            dispatchResult(PLATFORM_SINA, false, "分享的链接不能为空");
        } else if (bitmap == null || bitmap.isRecycled()) {
            dispatchResult(PLATFORM_SINA, false, "缩略图不能为空");
        } else if (bitmap.getConfig() == Bitmap.Config.ARGB_8888
                && bitmap.getWidth() * bitmap.getHeight() * 4 / 1024 > 32) {
            // ARGB_8888 counts 4 bytes per pixel in integer KB: 90x90 gives 32400/1024 = 31 and
            // passes, 100x100 gives 40000/1024 = 39 and fails. Bitmaps of other configs skip both
            // size checks.
            dispatchResult(PLATFORM_SINA, false, "缩略图大小不能超过32K");
        } else if ((bitmap.getConfig() == Bitmap.Config.RGB_565 || bitmap
                .getConfig() == Bitmap.Config.ARGB_4444)
                && bitmap.getWidth() * bitmap.getHeight() * 2 / 1024 > 32) {
            // RGB_565 and ARGB_4444 count 2 bytes per pixel: 128x128 gives 32768/1024 = 32, which
            // is not above 32 and passes; 130x130 gives 33 and fails.
            dispatchResult(PLATFORM_SINA, false, "缩略图大小不能超过32K");
        } else {
            // 1. 初始化微博的分享消息
            WeiboMessage weiboMessage = new WeiboMessage();
            WebpageObject mediaObject = new WebpageObject();
            mediaObject.identify = Utility.generateGUID();
            // A null or empty title is stored as ""; the description below is handled the same
            // way.
            if (title == null || title.length() <= 0) {
                mediaObject.title = "";
            } else {
                mediaObject.title = title;
            }
            if (desc == null || desc.length() <= 0) {
                mediaObject.description = "";
            } else {
                mediaObject.description = desc;
            }
            mediaObject.setThumbImage(bitmap);
            mediaObject.actionUrl = actionUrl;
            weiboMessage.mediaObject = mediaObject;
            // 2. 初始化从第三方到微博的消息请求
            SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.message = weiboMessage;
            // 3. 发送请求消息到微博，唤起微博分享界面
            weiboApi.registerApp();
            // The return value of sendRequest is ignored here.
            weiboApi.sendRequest((Activity) context, request);
            result = true;
        }
        return result;
    }

    /**
     * 分享链接页面到微信
     *
     * @param bmp            缩略图，压缩后最大不超过32K
     * @param url            链接URL
     * @param desc           描述
     * @param title          标题
     * @param shareToSession 是否分享到会话（非朋友圈）
     */
    public boolean shareUrlToWx(Bitmap bmp, String url, String desc,
                                String title, boolean shareToSession) {
        // The class loader and WeChat API are obtained before any check. Checks in order:
        // thumbnail null or recycled, either side over 150 px, WeChat installed, url empty, API
        // level, and after compression a 32 KB limit on the thumbnail.
        ClassLoader classLoader = context.getClassLoader();
        Object wxApi = Reflect.callMethod(classLoader, WXAPIFactory.class.getName(), "createWXAPI",
                new Object[]{context, Constant.APPID_WX});
        boolean result = false;
        if (bmp == null || bmp.isRecycled()) {
            dispatchResult(PLATFORM_WX, false, "分享的缩略图为空");
        } else if (bmp.getWidth() > 150 || bmp.getHeight() > 150) {
            dispatchResult(PLATFORM_WX, false, "分享的缩略图尺寸错误");
        } else {
            boolean wxInstalled = (boolean) Reflect.callMethod(wxApi, "isWXAppInstalled");
            boolean appSupported = (int) Reflect.callMethod(wxApi, "getWXAppSupportAPI") >= Build.TIMELINE_SUPPORTED_SDK_INT;
            if (!wxInstalled) {
                dispatchResult(PLATFORM_WX, false, "本机没有安装微信客户端，无法分享到微信");
            } else if (url == null || url.length() <= 0) {
                dispatchResult(PLATFORM_WX, false, "分享的链接不能为空");
            } else if (!appSupported) {
                dispatchResult(PLATFORM_WX, false, "所安装的微信客户端版本过低，无法分享到微信");
            } else {
                Object wxPage = Reflect.newInstance(classLoader, WXWebpageObject.class.getName());
                Reflect.setValue(wxPage, "webpageUrl", url);

                Object wxMsg = Reflect.newInstance(classLoader, WXMediaMessage.class.getName());
                Reflect.setValue(wxMsg, "mediaObject", wxPage);
                // Only null becomes ""; an empty title or description is stored as it is.
                if (title == null) {
                    Reflect.setValue(wxMsg, "title", "");
                } else {
                    Reflect.setValue(wxMsg, "title", title);
                }
                if (desc == null) {
                    Reflect.setValue(wxMsg, "description", "");
                } else {
                    Reflect.setValue(wxMsg, "description", desc);
                }
                // 设置缩略图
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                // JPEG at quality 85. If the encoded thumbnail exceeds 32 * 1024 = 32768 bytes,
                // the method returns false before registerApp or sendReq is called.
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
                byte[] thumbData = output.toByteArray();
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (thumbData != null && thumbData.length > 32 * 1024) {
                    dispatchResult(PLATFORM_WX, false, "分享失败，缩略图超过限定大小");
                    return false;
                }
                Reflect.setValue(wxMsg, "thumbData", thumbData);

                Object req = Reflect.newInstance(classLoader, SendMessageToWX.Req.class.getName());
                // The transaction tag is "webpage" plus the current milliseconds.
                Reflect.setValue(req, "transaction", "webpage" + System.currentTimeMillis());
                Reflect.setValue(req, "message", wxMsg);
                Reflect.setValue(req, "scene", shareToSession ? SendMessageToWX.Req.WXSceneSession
                        : SendMessageToWX.Req.WXSceneTimeline);

                Reflect.callMethod(wxApi, "registerApp", Constant.APPID_WX);
                boolean res = (boolean) Reflect.callMethod(wxApi, "sendReq", req);
                if (res) {
                    // Holder so the proxy's handler can find and remove the proxy itself; see
                    // shareImgUrlToWx.
                    final ArrayList<Object> listeners = new ArrayList<Object>();
                    Object listener = Reflect.createProxy(classLoader, SendWXAPI.WXCallListener.class.getName(),
                            new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) {
                                    String name = method.getName();
                                    // Removes itself on the first result; ERR_OK is success and
                                    // any other code, cancel included, is a failure.
                                    if (name.equals("onCallFinish") && args != null && args.length == 1) {
                                        Reflect.callMethod(classLoader, SendWXAPI.class.getName(),
                                                "removeListener", new Object[]{listeners.get(0)});
                                        if ((Integer) args[0] == BaseResp.ErrCode.ERR_OK) {
                                            dispatchResult(PLATFORM_WX, true, null);
                                        } else {
                                            dispatchResult(PLATFORM_WX, false, "分享到微信失败");
                                        }
                                    } else if (name.equals("equals") && args != null && args.length > 0) {
                                        return args[0] == proxy;
                                    }
                                    return null;
                                }
                            });
                    // The list is filled before addListener so a callback always finds
                    // listeners.get(0).
                    listeners.add(listener);
                    Reflect.callMethod(classLoader, SendWXAPI.class.getName(),
                            "addListener", new Object[]{listener});
                    result = true;
                } else {
                    dispatchResult(PLATFORM_WX, false, "分享到微信失败");
                }
            }
        }
        return result;
    }

    /**
     * 分享链接页面到QQ，包含标题、摘要、链接和图片
     *
     * @param message
     * @param desc
     * @param url
     * @param imgUrl
     */
    public boolean shareWebPageToQQ(String message, String desc, String url,
                                    String imgUrl) {
        // Returns true once shareToQQ has been called, not when the share succeeds; that is
        // reported later through the IUiListener. message becomes the title and desc the summary,
        // and the app name is read from resources.
        boolean result = false;
        if (!isQqInstalled(context)) {
            dispatchResult(PLATFORM_QQ, false, "本机没有安装手机QQ客户端，无法分享到QQ");
        } else {
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("summary", desc);
            params.putString("title", message);
            params.putString("appName", context.getResources().getString(R.string.app_name));
            params.putString("targetUrl", url);
            // Here the image URL is a single string, whereas shareToQZone passes a list.
            params.putString("imageUrl", imgUrl);
            if (tencent == null) {
                tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
            }
            // Needs an Activity context, as the cast shows.
            tencent.shareToQQ((Activity) context, params, new IUiListener() {

                @Override
                public void onCancel() {
                    dispatchResult(PLATFORM_QQ, false, "取消分享到QQ");
                }

                @Override
                public void onComplete(Object response) {
                    // A missing "ret" leaves -1 and reports failure with a null message; only 0 is
                    // success.
                    int ret = -1;
                    try {
                        ret = ((JSONObject) response).getInt("ret");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (ret == 0) {
                        dispatchResult(PLATFORM_QQ, true, null);
                    } else {
                        dispatchResult(PLATFORM_QQ, false, null);
                    }
                }

                @Override
                public void onError(UiError error) {
                    // The UiError details are not forwarded.
                    dispatchResult(PLATFORM_QQ, false, "分享到QQ失败");
                }
            });
            result = true;
        }
        return result;
    }

    @SuppressWarnings("unused")
    public void sinaResponseHandle(Intent i) {
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null && b.containsKey("_weibo_resp_errcode")) {
                int errCode = b.getInt("_weibo_resp_errcode");
                if (errCode == 0) {
                    dispatchResult(PLATFORM_SINA, true, null);
                } else if (errCode == 1) {
                    dispatchResult(PLATFORM_SINA, false, "已取消分享到微博");
                } else {
                    dispatchResult(PLATFORM_SINA, false, "分享到微博失败");
                }
            }
        }
    }

    /**
     * 分享结果回调
     */
    public interface OnSendListener {
        /**
         * Called on the main thread; platform is one of the PLATFORM_ constants, and failMsg is
         * null on success and on QQ or Qzone failures that carry a non-zero ret.
         */
        void onSend(int platform, boolean success, String failMsg);
    }
}
