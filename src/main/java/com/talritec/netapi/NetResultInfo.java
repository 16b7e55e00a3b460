/*
 * Parses a server reply of the form <result code="...">message</result> into a numeric code and
 * message text. The code stays ERROR_ACCESS for an empty reply and ERROR_UNKNOWN when no code
 * attribute is found.
 */
package com.talritec.netapi;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class NetResultInfo
{
    public int code;
    public String msg;

    public NetResultInfo()
    {
        code = NetErrorCode.ERROR_ACCESS;
    }
    public NetResultInfo(String xml)
    {
        code = NetErrorCode.ERROR_ACCESS;//0是正确的

        // A null or empty reply counts as no connection.
        if(xml == null || xml.length() == 0) return;

        code = NetErrorCode.ERROR_UNKNOWN;
        String codeStr = null;

        XmlPullParser xmlPullParser = Xml.newPullParser();
        StringReader stringReader = new StringReader(xml);
        try {
            xmlPullParser.setInput(stringReader);
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = xmlPullParser.getName();
                        if (tagName.equals("result")) {
                            // The attribute is read before nextText, so the code is kept even if
                            // reading the text throws; a later result tag overwrites both values.
                            codeStr = xmlPullParser.getAttributeValue(null,"code");
                            msg = xmlPullParser.nextText();
                            break;
                        }
                        break;
                }
                eventType = xmlPullParser.next();
            }
            stringReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For <result code="1003">bad</result>, code becomes 1003 and msg becomes "bad".
        if(codeStr != null && codeStr.length() > 0)
        {
            code = Integer.parseInt(codeStr);
        }

    }
}
