/*
 * Keeps the app's settings in one static ConfigInfo and persists them as config.xml in the
 * app-private config directory. readConfig must run first: it fills the shared object from the
 * file and then calls ConfigIni.readConfig. The getters and setters change that object in memory
 * only, and nothing reaches disk until saveConfig rewrites the whole file. The remaining helpers
 * pick camera folders on external storage.
 */
package com.talritec.desktopnotes;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Xml;

import com.talritec.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Configure {
    protected static String machineMode;
	protected static final String configFileName = "config.xml";
	/**
	 * The one shared instance; setConfigInfo replaces it with a copy rather than with the caller's
	 * object.
	 */
	protected static ConfigInfo configInfo = new ConfigInfo();
	
	public static void clearHelpFlag( String key ){
		// Records the key as seen by appending the key plus a colon, once only. Matching is by
		// substring, so with newnote: stored, the key note already counts as present.
		int index = configInfo.strHelpFlags.indexOf( key+":" );
		if( index==-1 ){
			//clear it;
			configInfo.strHelpFlags += key + ":";
		}
	}
	
	/**
	 * The token is kept, but isLogin still turns false because the uid is empty.
	 */
	public static void clearLoginInfo(){
        setLoginUid("");
        setNickname("");
    }
	
	public static void delaySaveConfig( int delaySeconds ){
	}
	
	static public ConfigInfo getConfigInfo(){
		return new ConfigInfo(configInfo);
	}
	
	/**
	 * With clone false the live object is returned, so edits to it go straight into what
	 * saveConfig writes.
	 */
	static public ConfigInfo getConfigInfo(boolean clone){
		if( clone ){
			return new ConfigInfo(configInfo);
		}else{
			return configInfo;
		}
	}
	
	static public String getDefaultSavePath(){
		// Returns null when external storage is not mounted or the folder cannot be created;
		// otherwise returns the DCIM/Camera path, created if missing.
		File file = Environment.getExternalStorageDirectory();
        String imagePath = null;
        if( file != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			imagePath = file.getAbsolutePath()+"/DCIM/Camera";
			// For one manufacturer a Camera folder at the storage root is used instead, but only
			// if it already exists.
			String brand = Build.MANUFACTURER;
			if( brand != null && brand.toLowerCase().contains("meizu")){
				imagePath = file.getAbsolutePath()+"/Camera";
		        File dir = new File(imagePath);
		        if( ! dir.exists() ){
		        	imagePath = file.getAbsolutePath()+"/DCIM/Camera";
				}
			}
		}else{
			return null;
		}
        File dir = new File(imagePath);
        if( ! dir.exists() ){
        	if( ! dir.mkdirs() ){
        		return null;
        	}
        }
        return imagePath;
	}
	
	static public String getDontUpdateVer() {
		return configInfo.strDontUpdateVer;
	}
	
	static public long getFirstUseTime() {
		return configInfo.firstUseTime;
	}
	
	static public String getLoginToken() {
		return configInfo.strToken;
	}
	
	static public final String getLoginUid() {
		return configInfo.strUid;
	}
	
	// Returns the DCIM sub folder holding the most files, or "Camera"
	static public String getMainFolder(){
		// The do-while(false) block lets break jump straight to the return with the default name.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		String result = "Camera";
		do{ 
			if( dir != null ){
				String name = dir.getName();
				// If the DCIM directory itself is named Camera, the default is kept without
				// listing it.
				if( name.equals(result)){
					break;
				}
				File mainFolder = null;
				File[] subfiles = dir.listFiles();
				if( subfiles!=null ){
					if( subfiles.length>1 ){
						int max = 0;
						for( int i=0;i<subfiles.length;i++){
							File file = subfiles[i];
							name = file.getName();
							// Entries whose names start with a dot are skipped; plain files list
							// as null and are skipped too.
							if( name != null && ! name.startsWith(".") ){
								File[] subfiles2 = file.listFiles();
								if( subfiles2 != null ){
									// A folder with no more entries than the current best cannot
									// hold more files, so it is not counted.
									if( subfiles2.length > max ){
										int count = 0;
										for( int j=0;j<subfiles2.length;j++ ){
											if( subfiles2[j].isFile() ){
												count++;
											}
										}
										// Only a strictly higher file count wins, so a tie keeps
										// the earlier entry and folders with no files are never
										// chosen: with Camera holding 12 files and Screenshots 30,
										// the result is Screenshots.
										if( count > max ){
											max = count;
											mainFolder = file;
										}
									}
								}
							}
						}
					}else if( subfiles.length==1 ){
						// A single entry is taken as is, even if it is hidden or a plain file.
						mainFolder = subfiles[0];
					}
				}
				if( mainFolder != null ){
					result = mainFolder.getName();
				}
			}
		}while(false);
		return result;
	}
	
	static public long getModifyTime() {
		return configInfo.lastModifyTime;
	}
	static public String getNetResUrl() {
		return configInfo.strNetResUrl;
	}
	
	static public String getNickname() {
		return configInfo.strNickname;
	}
	
	public static String getUserIcon() {
		return configInfo.strUserIcon;
	}
	
	public static String get_machine_mode(){
        PLog.out( android.os.Build.MODEL );
        return android.os.Build.MODEL;
	}
	
	static public final boolean isFirstRun() {
		return configInfo.boolFirstRun;
	}
	
	public static boolean isLogin(){
		// Logged in only when both uid and token are non-null and non-empty.
		if( configInfo.strUid != null ){
			if( configInfo.strUid.length()>0 ){
				if( configInfo.strToken != null ){
					if( configInfo.strToken.length()>0 ){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static boolean queryHelpFlag( String  key ){
		// True while the key has not been recorded by clearHelpFlag, with the same substring
		// matching.
		int index = configInfo.strHelpFlags.indexOf( key+":" );
		if( index==-1 ){
			return true;
		}
		return false;
	}
	
	static public void readConfig(Context context) throws IOException, XmlPullParserException {
		// Start time in seconds since the epoch; it stays when the file is missing or has no
		// firstusetime tag.
		configInfo.firstUseTime = System.currentTimeMillis()/1000;
		
    	String strPath = context.getDir("config",Context.MODE_PRIVATE).getAbsolutePath();
		do{
			File file = new File(strPath, configFileName );
			if( file.exists() ){
				FileInputStream in = new FileInputStream( file );
				InputStreamReader ir = new InputStreamReader(in);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(ir);
				int eventType = parser.getEventType();
				// Name of the last section tag seen; it is not reset on end tags, so later tags
				// are read as part of that section.
				String nodeName = "";
	            while (eventType != XmlPullParser.END_DOCUMENT) {
	            	String text = "";
	            	switch (eventType) {
	                case XmlPullParser.START_TAG:
	                	String tagname = parser.getName();
	                	if( tagname.equals("login_info") ){
	                		nodeName = tagname;
	                	}else if( tagname.equals("app_info") ){
	                		nodeName = tagname;
	                	}else if( tagname.equals("effect_infos") ){
	                		nodeName = tagname;
	                	}else if( tagname.equals("weibo_info") ){
	                		nodeName = tagname;
	                	}
	                	if( nodeName.equals("login_info")){
	                		if(tagname.equals("uid")){
	                			configInfo.strUid = parser.nextText();
	                		}else if(tagname.equals("token")){
	                			configInfo.strToken = parser.nextText();
	                		}else if(tagname.equals("nick")){
	                			configInfo.strNickname = parser.nextText();
	                		}else if(tagname.equals("icon")){
	                			configInfo.strUserIcon = parser.nextText();
	                		}
	                	}
	                	if( nodeName.equals("app_info") ){
	                		// The app_info tag itself has child elements, so it is skipped; for
	                		// each child, nextText reads its text and moves to its end tag.
	                		if( ! tagname.equals( nodeName ) ){
	                			text = parser.nextText();
	                		}else{
	                			break;
	                		}
	                		if( tagname.equals("first_run") ){
	        					// Any value other than 0 means first run; saveConfig always writes
	        					// 0, so once saved this reads false.
	        					configInfo.boolFirstRun = ! text.equals("0");
	                		}else if( tagname.equals("dontupdatever")){
	                			configInfo.strDontUpdateVer = text;
	                		}else if( tagname.equals("helpflags")){
	                			configInfo.strHelpFlags = text;
	                		}else if( tagname.equals("lastmodify") ){
	                			// A non-numeric value throws NumberFormatException out of
	                			// readConfig, skipping the rest of the file and
	                			// ConfigIni.readConfig.
	                			configInfo.lastModifyTime = Long.parseLong(text);
	                		}else if( tagname.equals("firstusetime") ){
	                			configInfo.firstUseTime = Long.parseLong(text);
	                		}else if( tagname.equals("netresurl") ){
	                			configInfo.strNetResUrl = text;
	                		}else if( tagname.equals("default_group") ){
	                			configInfo.strDefaultGroup = text;
	                		}else if( tagname.equals("autoindex") ){
	                			// Only 1 turns auto index on; a missing tag keeps the default
	                			// true.
	                			configInfo.boolAutoIndex ="1".equals(text);
	                		}
	                	}
	                	break;
	                }
	            	eventType = parser.next();
	            }
	            ir.close();
	            in.close();
			}
        }while(false);
        // Runs only after the file has been read without an exception.
        ConfigIni.readConfig(context);
	}
	
	static public boolean saveConfig(Context ctx){
		do{
			StringBuffer sb = new StringBuffer();
			sb.append("<config>\n");
			sb.append("\t<login_info>\n");
			// Nickname, icon and uid are wrapped in CDATA, which the pull parser returns as plain
			// text through nextText.
			sb.append("\t\t<nick>" + "<![CDATA[" + configInfo.strNickname +  "]]>" + "</nick>\n");
			sb.append("\t\t<icon>" + "<![CDATA[" + configInfo.strUserIcon +  "]]>" + "</icon>\n");
			sb.append("\t\t<uid>" + "<![CDATA[" + configInfo.strUid +  "]]>" + "</uid>\n");
            // The token is written without CDATA or escaping.
            sb.append("\t\t<token>" + configInfo.strToken + "</token>\n");
			sb.append("\t</login_info>\n");
			
			sb.append("\t<app_info>\n");
			sb.append("\t\t<first_run>" + "0" + "</first_run>\n");
			// app_ver is written, but readConfig does not read it back.
			sb.append("\t\t<app_ver>" + Utils.getAppVersionNoSuffix(ctx) + "</app_ver>\n");
			sb.append("\t\t<dontupdatever>" + Utils.makeXmlString(configInfo.strDontUpdateVer) + "</dontupdatever>\n");
			sb.append("\t\t<helpflags>" + Utils.makeXmlString(configInfo.strHelpFlags) + "</helpflags>\n");
			sb.append("\t\t<lastmodify>" + configInfo.lastModifyTime + "</lastmodify>\n");
			sb.append("\t\t<netresurl>" + Utils.makeXmlString(configInfo.strNetResUrl) + "</netresurl>\n");
			sb.append("\t\t<firstusetime>" + configInfo.firstUseTime + "</firstusetime>\n");
			sb.append("\t\t<default_group>" + Utils.makeXmlString(configInfo.strDefaultGroup) + "</default_group>\n");
			sb.append("\t\t<autoindex>"+ ( configInfo.boolAutoIndex ? "1" : "0" ) + "</autoindex>\n");
			sb.append("\t</app_info>\n");
			
			sb.append("</config>");
            // getBytes uses the platform default charset, the same one InputStreamReader uses when
            // readConfig reads the file.
            byte[] xmlData = sb.toString().getBytes();

        	String strPath = ctx.getDir("config",Context.MODE_PRIVATE).getAbsolutePath() + "/" + configFileName;
            FileOutputStream out;
            try {
				// Replaces the whole file; returns true only when writing and closing succeed,
				// otherwise prints the stack trace and returns false.
				out = new FileOutputStream(strPath );
				out.write( xmlData );
				out.flush();
				out.close();
	            return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}while(false);
    	return false;
	}
	
	static public void setConfigInfo( ConfigInfo info ){
		configInfo = new ConfigInfo(info);
	}
	
	static public final void setDontUpdateVer( String dontUpdateVer )	{
		configInfo.strDontUpdateVer = dontUpdateVer;
	}
	
	static public void setFirstUseTime( long time ) {
		configInfo.firstUseTime = time;
	}
	
	public static void setLoginToken(String strToken) {
		configInfo.strToken = strToken;
	}
	
	public static void setLoginUid(String strUid) {
		configInfo.strUid = strUid;
	}

	static public void setModifyTime(long lastModifyTime) {
		configInfo.lastModifyTime = lastModifyTime;
	}

	static public void setNetResUrl( String strNetResUrl ){
		configInfo.strNetResUrl = strNetResUrl;
	}	
	
	static public void setNickname( String nickname ) {
		configInfo.strNickname = nickname;
	}
	
	public static void setUserIcon(String strUserIcon) {
		configInfo.strUserIcon = strUserIcon;
	}
}
