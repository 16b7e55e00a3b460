/*
 * Holds app-update settings from the login reply; the strings start empty.
 */
package com.talritec.netapi;

public class NetConfigInfo
{
    public int appUpdateType = 0;
    public String appUpdateMsg = "";
    public String appUpdateUrl = "";
    public String appUpdateVersion = "";
}
