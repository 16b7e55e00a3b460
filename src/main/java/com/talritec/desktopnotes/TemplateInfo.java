/*
 * Holds a template's type, file, name, id, background colour id and four text-placement values,
 * all given defaults by the constructor.
 */
package com.talritec.desktopnotes;

public class TemplateInfo {
    public static final int TYPE_PNG = 0;
    public static final int TYPE_WIN7 = 1;

    public int type;
    public double textX;
    public double textY;
    public double textR;
    public double textB;
    public String file;
    public String name;
    public long id;
    public int bgClrId; //背景色id

    /**
     * Starts as a TYPE_WIN7 template with no file or name, id -1, and text values of 0.05 and
     * 0.95.
     */
    public TemplateInfo() {
        type = TYPE_WIN7;
        textX = 0.05;
        textY = 0.05;
        textR = 0.95;
        textB = 0.95;
        file = "";
        name = "";
        id = -1;
        bgClrId = 0;
    }
}
