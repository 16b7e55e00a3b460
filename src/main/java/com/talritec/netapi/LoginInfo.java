/*
 * Holds one parsed login reply; the screen size stays 1920 by 1080 unless the reply supplies one.
 */
package com.talritec.netapi;

public class LoginInfo extends NetResultInfo
{
    public boolean loginOk;
    public String netResUrl;
    public String uname;

    public long modifyTime;
    public int modCount;

    public long date;
    public long expiresDate;

    public int screenCx = 1920;
    public int screenCy = 1080;

}
