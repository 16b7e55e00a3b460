/*
 * Plain holder for the settings that Configure loads from and saves to its XML file, with
 * first-run defaults and a copy constructor used to hand out snapshots.
 */
package com.talritec.desktopnotes;

public class ConfigInfo
{
	public boolean boolFirstRun=true;
	public boolean boolAutoIndex=true;
	public String strUserIcon = "";
	public String strUid = "";
	public String strToken = "";
	public String strNickname = "";
	public String strDontUpdateVer= "";
	public long lastModifyTime;
	public String strHelpFlags = "";					//帮助信息显示标志
	public String strNetResUrl;
	public long firstUseTime;
	public String strDefaultGroup = "all";
	
	public ConfigInfo(){
	}
	
	/**
	 * Field-by-field copy; the String fields are immutable, so the copy and the source can then be
	 * changed independently.
	 */
	public ConfigInfo( ConfigInfo info ){
		boolFirstRun = info.boolFirstRun;
		boolAutoIndex = info.boolAutoIndex;
		strUserIcon = info.strUserIcon;
		strUid = info.strUid;
		strToken = info.strToken;
		strNickname = info.strNickname;
		strDontUpdateVer = info.strDontUpdateVer;
		strHelpFlags = info.strHelpFlags;
		lastModifyTime = info.lastModifyTime;
		strNetResUrl = info.strNetResUrl;
		firstUseTime = info.firstUseTime;
		strDefaultGroup = info.strDefaultGroup;
	}
}
