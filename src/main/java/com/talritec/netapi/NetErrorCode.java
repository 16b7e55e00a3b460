/*
 * Integer result codes shared by the parsers and server replies, where only zero means success.
 */
package com.talritec.netapi;

public class NetErrorCode
{
    /**
     * 以下是成功CODE值
     */
    public static final int ERROR_NO = 0;//不出错


    /**
     *以下是失败CODE值
     */
    public static final int ERROR_ACCESS = 1;//网络断开或服务器未启动
    /**
     * Set by downloadConfig when parsing throws, including on a non-numeric number field.
     */
    public static final int ERROR_PARSEXML = 2;//解析XML时出错
    public static final int ERROR_NOTLOGIN = 3;//登陆CODE验证出错

    public static final int ERROR_SQLCONNECT = 1001;//链接数据库失败
    public static final int ERROR_PARAMETER = 1002;//页面传入参数不准确
    public static final int ERROR_PASSWORD = 1003;//密码错误
    public static final int ERROR_ACCOUNT = 1004;//帐号未注册
    public static final int ERROR_SQLOTHER = 1005;//未知MYSQL错误
    public static final int ERROR_ACCOUNTEXISTED = 1006;//帐号已经存在，不能注册
    public static final int ERROR_SENDEMAIL = 1007;
    public static final int ERROR_NOACTIVATED = 1008;//帐号未激活
    public static final int ERROR_NOTFOUND = 1009;//没找到希望数据
    public static final int ERROR_COPYFILE = 1010;//复制文件失败
    public static final int ERROR_MKDIR = 1011;//创建目录失败
    public static final int ERROR_POSTFILE = 1012;//提交文件失败
    public static final int ERROR_EXPIRED = 1013;//过期
    /**
     * Both parsers switch to this value once a non-empty reply arrives, so it remains whenever the
     * reply carries no usable code.
     */
    public static final int ERROR_UNKNOWN = 1999;//未知错误

}
