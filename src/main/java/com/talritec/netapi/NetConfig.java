/*
 * Logs in through the login service and fills the shared static loginInfo and netConfigInfo from
 * the XML reply, also overwriting global URLs and saving configuration. downloadConfig sends a GET
 * request and walks the reply tag by tag. It then saves the first-use time and resource URL, and
 * notifies the one registered listener on the main thread. Two password-reset helpers send their
 * own GET requests and wrap the reply in NetResultInfo. Every field is static, so all callers
 * share one current login result.
 */
package com.talritec.netapi;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.Xml;

import com.talritec.desktopnotes.Configure;
import com.talritec.desktopnotes.Constant;
import com.talritec.desktopnotes.Main;
import com.talritec.utils.HttpExecutor;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * 用户配置
 *
 */
public class NetConfig
{
    /**
     * Never reset between logins, so update settings from an earlier reply remain until a later
     * reply carries the same tags.
     */
    public static NetConfigInfo netConfigInfo=new NetConfigInfo();
    /**
     * Replaced by a new object at the start of each downloadConfig call, so code holding the old
     * reference keeps the previous result.
     */
    public static LoginInfo loginInfo=new LoginInfo();

    /**
     * Only one listener is kept; registering another replaces it.
     */
    private static DownloadConfigListener downloadConfigListener;

    /**
     * 下载配置并登陆
     */
    public static void downloadConfig()
    {
        // The stored login token arrives here as pass and is sent as both the pass and the token
        // parameter.
        downloadConfig(Configure.getLoginUid(),Configure.getLoginToken());
    }

    /**
     * 下载配置并登陆
     * @param uname 用户名
     * @param pass 密码
     */
    public static void downloadConfig(String uname,String pass)
    {
        // Null credentials become empty strings so the request still carries every parameter.
        if(uname == null) uname = "";
        if(pass == null) pass = "";

        // A null reply leaves the code at ERROR_ACCESS and skips saving and the listener.
        loginInfo = new LoginInfo();
        loginInfo.code = NetErrorCode.ERROR_ACCESS;


        HttpExecutor httpExecutor = new HttpExecutor();
        ArrayList<Pair<String,String>> params = new ArrayList<>();
        params.add(new Pair<>("uname", uname));
        params.add(new Pair<>("pass", pass));
        params.add(new Pair<>("token", pass));
        params.add(new Pair<>("run", "1"));

        String xml = httpExecutor.openUrl(Constant.URL_LOGIN,"GET",params,null,null);

        if(xml != null)
        {
            // Once any reply arrives the code reads ERROR_UNKNOWN until a code tag replaces it;
            // for example <code>0</code> makes it ERROR_NO.
            loginInfo.code = NetErrorCode.ERROR_UNKNOWN;

            XmlPullParser xmlPullParser = Xml.newPullParser();
            StringReader stringReader = new StringReader(xml);
            try {
                xmlPullParser.setInput(stringReader);
                int eventType = xmlPullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String tagName = xmlPullParser.getName();
                            // Only start tags are handled; nextText reads the element's text and
                            // stops on its end tag, so the following next() continues after that
                            // element.
                            if (tagName.equals("uname")) {
                                loginInfo.uname = xmlPullParser.nextText();
                            }else if (tagName.equals("screen")) {
                                String screen = xmlPullParser.nextText();
                                // A value such as "1280,720" gives 1280 by 720; a single number
                                // keeps the defaults, and values past the second are ignored.
                                String screens[] = screen.split(",");
                                if(screens.length > 1) {
                                    loginInfo.screenCx = Integer.parseInt(screens[0]);
                                    loginInfo.screenCy = Integer.parseInt(screens[1]);
                                }
                            }else if (tagName.equals("modcount")) {
                                String modCountXml = xmlPullParser.nextText();
                                if (modCountXml != null && modCountXml.length() > 0) {
                                    loginInfo.modCount = Integer.parseInt(modCountXml);
                                }
                            }else if (tagName.equals("code")) {
                                String codeXml = xmlPullParser.nextText();
                                if (codeXml != null && codeXml.length() > 0) {
                                    loginInfo.code = Integer.parseInt(codeXml);
                                }
                            }else if (tagName.equals("modifytime")) {
                                String modifyTimeXml = xmlPullParser.nextText();
                                if (modifyTimeXml != null && modifyTimeXml.length() > 0) {
                                    loginInfo.modifyTime = Long.parseLong(modifyTimeXml);
                                }
                            }else if (tagName.equals("date")) {
                                String dateXml = xmlPullParser.nextText();
                                if (dateXml != null && dateXml.length() > 0) {
                                    loginInfo.date = Long.parseLong(dateXml);
                                }
                            }else if (tagName.equals("expires_date")) {
                                String expiresDateXml = xmlPullParser.nextText();
                                if (expiresDateXml != null && expiresDateXml.length() > 0) {
                                    loginInfo.expiresDate = Long.parseLong(expiresDateXml);
                                }
                            }else if (tagName.equals("netresurl")) {
                                loginInfo.netResUrl = xmlPullParser.nextText();
                            }else if (tagName.equals("renewal_url")) {
                                String renewal_url = xmlPullParser.nextText();
                                if(renewal_url != null && renewal_url.length() > 0){
                                    // Overwrites a global constant for the rest of the process; an
                                    // empty value keeps the current one.
                                    Constant.URL_RENEWAL = renewal_url;
                                }
                            }else if (tagName.equals("register_url")) {
                                String register_url = xmlPullParser.nextText();
                                if(register_url != null && register_url.length() > 0){
                                    Constant.URL_REGISTER = register_url;
                                }
                            }else if (tagName.equals("appupdate_type")) {
                                String appupdate_type = xmlPullParser.nextText();
                                if(appupdate_type != null && appupdate_type.length() > 0){
                                    netConfigInfo.appUpdateType = Integer.parseInt(appupdate_type);
                                }
                            }else if (tagName.equals("appupdate_url")) {
                                netConfigInfo.appUpdateUrl = xmlPullParser.nextText();
                            }else if (tagName.equals("appupdate_version")) {
                                netConfigInfo.appUpdateVersion = xmlPullParser.nextText();
                            }else if (tagName.equals("appupdate_msg")) {
                                netConfigInfo.appUpdateMsg = xmlPullParser.nextText();
                            }
                            break;
                    }
                    eventType = xmlPullParser.next();
                }
                stringReader.close();
            } catch (Exception e) {
                // A parser error or a non-numeric number field lands here and replaces any code
                // already read, including ERROR_NO, so loginOk stays false.
                loginInfo.code = NetErrorCode.ERROR_PARSEXML;
                e.printStackTrace();
            }

            // loginOk depends only on the final code being ERROR_NO.
            if(loginInfo.code == NetErrorCode.ERROR_NO) {
                loginInfo.loginOk = true;
            }
            // Zero (tag missing, empty or literally 0) keeps the previously saved first-use time.
            if(loginInfo.date > 0){
                Configure.setFirstUseTime(loginInfo.date);
            }
            if(loginInfo.netResUrl != null && loginInfo.netResUrl.length() > 0){
                Configure.setNetResUrl(loginInfo.netResUrl);
            }

            // Runs after every non-null reply, including failed logins and parse errors.
            Configure.saveConfig(Main.getInstance().getContext());

            // Fires for ERROR_NO, ERROR_UNKNOWN and any server code, but not after an access or
            // parse failure; posting to the main looper runs the callback on the UI thread
            // whatever thread called this.
            if(downloadConfigListener != null && loginInfo.code != NetErrorCode.ERROR_ACCESS
                    && loginInfo.code != NetErrorCode.ERROR_PARSEXML)
            {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadConfigListener.onDownloadConfigComplete();
                    }
                });
            }
        }

    }

    /**
     * Asks for a reset verification code for uname; a null reply yields ERROR_ACCESS, otherwise
     * the code and message come from the reply's result tag.
     */
    public static NetResultInfo getResetPassVCode(String uname)
    {
        HttpExecutor httpExecutor = new HttpExecutor();
        ArrayList<Pair<String,String>> params = new ArrayList<>();
        params.add(new Pair<>("uname", uname));

        String netResultStr = httpExecutor.openUrl("http://www.service.example/app/resetpass.php","GET",params,null,null);

        return new NetResultInfo(netResultStr);
    }

    /**
     * Sends the verification code with the new password; the reply is read the same way as in
     * getResetPassVCode.
     */
    public static NetResultInfo modifyPassByVCode(String uname,String vcode,String password)
    {
        HttpExecutor httpExecutor = new HttpExecutor();
        ArrayList<Pair<String,String>> params = new ArrayList<>();
        params.add(new Pair<>("uname", uname));
        params.add(new Pair<>("vcode", vcode));
        params.add(new Pair<>("pass", password));

        String netResultStr = httpExecutor.openUrl("http://www.service.example/app/resetpass_changepass.php","GET",params,null,null);

        return new NetResultInfo(netResultStr);
    }

    /**
     * Passing null removes the listener.
     */
    public  static void setDownloadConfigListener(DownloadConfigListener listener)
    {
        downloadConfigListener = listener;
    }

    /**
     * Called on the main thread after a reply was fetched and parsed.
     */
    public interface DownloadConfigListener
    {
        void onDownloadConfigComplete();
    }
}
