/*
 * Shared constants: storage subpaths, server endpoints, numeric limits and third-party app keys.
 */
package com.talritec.desktopnotes;

public class Constant {
	public static final String VERSION = "201411271940";
	
	/**
	 * Every PATH_ value starts with a slash, and apart from PATH_APPDATA itself each names a
	 * folder directly under PATH_APPDATA.
	 */
	public static final String PATH_APPDATA = "/DesktopNotes/appdata";
	public static final String PATH_IMAGE = "/DesktopNotes/appdata/images";
	public static final String PATH_CACHE = "/DesktopNotes/appdata/cache";
	public static final String PATH_THUMB = "/DesktopNotes/appdata/thumbs";
    public static final String PATH_DYNAMIC = "/DesktopNotes/appdata/dynamic";
    public static final String PATH_TEMP = "/DesktopNotes/appdata/temp";
    public static final String PATH_PLUGIN = "/DesktopNotes/appdata/plugin";
    
    /**
     * URL_LOGIN, URL_RENEWAL, URL_REGISTER, URL_UPLOAD and URL_UPFILES are not final, so they can
     * be replaced at run time; ConfigIni.readConfig swaps URL_LOGIN for a debug endpoint in dev
     * channels.
     */
    public static String URL_LOGIN = "http://www.memo-service.example/appconfig/appconfig_mobile.php";
    public static final String URL_MODIFYPASSBYVCODE = "http://www.memo-service.example/xhzmbq/resetpass_changepass.php";
    public static String URL_RENEWAL = "http://www.memo-service.example/xhzmbq/renewal.php?device=mobile";
    public static final String URL_RESETPASSVCODE = "http://www.memo-service.example/xhzmbq/resetpass.php";
    public static String URL_REGISTER = "http://www.memo-service.example/xhzmbq/reg.php?device=mobile";
    public static String URL_UPLOAD = "http://www.memo-service.example/xhzmbq/upload.php";
    public static String URL_UPFILES = "http://www.memo-service.example/xhzmbq/upfiles.php";
    /**
     * Ends in a slash, so a name can be appended directly.
     */
    public static final String URL_PLUGINS_PRE = "http://www.memo-service.example/xhzmbq/plugins/";
    public static final String URL_USER_AGREEMENT = "http://www.memo-service.example/xhzmbq/agreement.php?device=mobile";
    public static final String URL_PRIVACY_POLICY = "http://www.memo-service.example/xhzmbq/privacy.php?device=mobile";
    public static final String URL_SHAREAPP = "http://www.memo-service.example/xhzmbq/shareapp.php";
    
    public static final int MAX_IMAGE = 15;
    public static final int MAX_NOTES = 200;
    /**
     * 20 shifted left by 20 bits is 20 × 1,048,576 = 20,971,520 bytes.
     */
    public static final int WEBCACHESIZE = 20<<20;// 20M
    public static final int GIF_MAXFRAME = 60;
    
	public static final String APPID_WX = "YOUR_WX_APP_ID";
    public static final String APPKEY_SINA = "YOUR_SINA_APP_KEY";
    
    public static final String APPKEY_QZONE = "YOUR_QZONE_APP_KEY";
    
    
}
