/*
 * Splits markup text into a flat list of text and image items, plus tag records whose index ranges
 * point into that list; tag names are looked up in tagNames (font, img, a, br). parse finds each
 * '<' and asks readTagName whether it opens or closes a known tag. The text before that tag
 * becomes an HtmlText, and the tag becomes an image, a line break, a self-closed record, or an
 * open record held on openTags until its closing tag sets contentEnd. Unknown tags stay inside the
 * surrounding text. parse clears all lists first, so getContents, getTags and getText reflect only
 * the last input.
 */
package com.talritec.utils;

import android.util.Pair;

import java.util.ArrayList;

public class HtmlParser {
    /**
     * Tags still waiting for their closing tag during parse, innermost last; a closing tag removes
     * the nearest match counted from the end.
     */
    private ArrayList<HtmlTag> openTags;
    /**
     * A candidate name is accepted when indexOf finds it in this string.
     */
    private String tagNames;
    /**
     * Every open, self-closed and img tag found, in document order; br tags are not recorded here.
     */
    private ArrayList<HtmlTag> tags;
    /**
     * HtmlText and HtmlImage items in document order; HtmlTag.contentStart and contentEnd are
     * indexes into this list.
     */
    private ArrayList<Object> contents;

    /**
     * An image item: img holds the src attribute, and w and h are the tag's width and height
     * multiplied by Utils.sDensity and rounded up.
     */
    public static class HtmlImage {
        public int h;
        public String img;
        public String link;
        public int w;
    }

    public static class HtmlLink {
        public String link;
        public String linkObj;
    }

    /**
     * One parsed tag: contentStart and contentEnd give the half-open range of content items it
     * encloses, and closed marks a tag written with a trailing slash.
     */
    public static class HtmlTag {
        public ArrayList<Pair<String, String>> attributes = new ArrayList<>();
        public int contentEnd;
        public int contentStart;
        public boolean closed;
        public String name;

        /**
         * Returns the value of the first attribute with this name, or null when none matches.
         */
        public String getAttribute(String name) {
            for (Pair<String, String> attr : this.attributes) {
                if (attr.first.equals(name)) {
                    return attr.second;
                }
            }
            return null;
        }

        /**
         * Expects the string to start at the tag's '<', and reads only up to the first '>'.
         * Attributes are kept only in the key="value" form, with double quotes. A string with no
         * '>' leaves name unchanged and attributes empty.
         */
        public void parse(String str) {
            this.attributes.clear();
            if (!(str == null || str.length() == 0)) {
                int end = str.indexOf('>');
                if (end != -1) {
                    if (str.charAt(end - 1) == '/') {
                        this.closed = true;
                    }
                    int begin = str.indexOf('<', 0);
                    int nameEnd;
                    if (str.charAt(end - 1) == '/') {
                        nameEnd = end - 1;
                    } else {
                        nameEnd = end;
                    }
                    // A space before the '>' ends the name early, as in <font color=...>;
                    // otherwise the name runs to the '>' or to the '/' of "/>".
                    int space = str.indexOf(' ', 0);
                    if (!(space == -1 || space >= end)) {
                        nameEnd = space;
                    }
                    if (!(begin == -1 || nameEnd <= begin)) {
                        this.name = str.substring(begin + 1, nameEnd);
                        int keyStart;
                        // Each space before the '>' starts a key that runs up to the next '="';
                        // for ' color="red"' the key is "color" and the value runs to the next
                        // double quote, giving "red".
                        for (space = str.indexOf(' ', 0); space != -1 && space < end; space = str.indexOf(' ', keyStart + 1)) {
                            keyStart = space + 1;
                            int valueStart = str.indexOf("=\"", keyStart);
                            int valueEnd;
                            if (valueStart != -1) {
                                valueStart += 2;
                                valueEnd = str.indexOf('\"', valueStart);
                                // A closing quote after the '>', or none at all, means the value
                                // is not inside this tag, so the attribute is dropped.
                                if (valueEnd > end) {
                                    valueEnd = -1;
                                }
                            } else {
                                valueEnd = -1;
                            }
                            if (!(valueEnd == -1 || valueStart == -1)) {
                                Pair<String, String> p = new Pair<>(str.substring(keyStart, valueStart - 2), str.substring(valueStart, valueEnd));
                                this.attributes.add(p);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One run of text with its style; parse sets only text (and size 10 where it sets size), so
     * every other field keeps these defaults.
     */
    public static class HtmlText {
        public int bgClr = 0;
        public boolean bold = false;
        public String font = null;
        public int fgClr = 0xFF000000;
        public boolean italic = false;
        public String link = null;
        public int size = 10;
        public boolean strikeOut = false;
        public String text = null;
        public boolean underLine = false;
    }

    /**
     * Text as it is written between tags: '&', '<' and '>' become entities, which parse reads
     * back.
     */
    public static String escapeText(String text) {
        // '&' is replaced first; replacing it later would also turn the '&' of each new "&lt;"
        // into "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescapeText(String text) {
        // "&amp;" is undone last, so the escaped text "&amp;lt;" comes back as the literal "&lt;"
        // rather than "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    public HtmlParser() {
        this.tagNames = "<font|<img|<a|<br";
        this.contents = new ArrayList<>();
        this.tags = new ArrayList<>();
        this.openTags = new ArrayList<>();
    }

    /**
     * Returns the name when begin points at a '<' followed by a character between 'A' and 'z' and
     * a later '>', and the name is 1 to 18 characters long and found in tagNames; otherwise
     * returns null. The name ends at the first space before '>' or at the '/' of "/>", so "<br/>"
     * yields "br".
     */
    String readOpenTagName(String str, int begin) {
        if (begin == -1 || begin + 1 >= str.length()) {
            return null;
        }
        char c = str.charAt(begin + 1);
        // '/' falls outside 'A'..'z', so closing tags are rejected here and left to
        // readClosingTagName.
        if (c < 'A' || c > 'z') {
            return null;
        }
        int end = str.indexOf('>', begin);
        if (end == -1) {
            return null;
        }
        if (str.charAt(end - 1) == '/') {
            end--;
        }
        int space = str.indexOf(' ', begin);
        if (!(space == -1 || space >= end)) {
            end = space;
        }
        if (end - begin > 1 && end - begin < 20) {
            String name = str.substring(begin + 1, end);
            if (this.tagNames.indexOf(name) != -1) {
                return name;
            }
        }
        return null;
    }

    /**
     * isOpenTag is a one-element out-parameter: it is set true when an opening tag matches, and
     * false once the closing-tag check is tried, whatever that check returns.
     */
    String readTagName(String str, int begin, boolean[] isOpenTag) {
        if (str == null) {
            return null;
        }
        isOpenTag[0] = true;
        String name = readOpenTagName(str, begin);
        if (name != null) {
            return name;
        }
        isOpenTag[0] = false;
        return readClosingTagName(str, begin);
    }

    /**
     * Accepts only "</name>" with no spaces, where every character of the name lies between 'A'
     * and 'z' and the name is found in tagNames; "</font >" returns null.
     */
    String readClosingTagName(String str, int begin) {
        if (begin == -1 || begin + 1 >= str.length() || str.charAt(begin + 1) != '/') {
            return null;
        }
        int end = str.indexOf('>', begin);
        if (end == -1 || begin == -1) {
            return null;
        }
        String name = str.substring(begin + 2, end);
        if (name != null) {
            int len = name.length();
            int i = 0;
            while (i < len) {
                char c = name.charAt(i);
                if (c < 'A' || c > 'z') {
                    break;
                }
                i++;
            }
            if (i != len) {
                return null;
            } else if (this.tagNames.indexOf(name) != -1) {
                return name;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * parse calls this first, so getContents and getTags return the same list objects, which the
     * next parse empties and refills.
     */
    public void clear() {
        this.contents.clear();
        this.tags.clear();
        this.openTags.clear();
    }

    public ArrayList<Object> getContents() {
        return this.contents;
    }

    public ArrayList<HtmlTag> getTags() {
        return this.tags;
    }

    /**
     * Joins the text of every HtmlText in order, so line-break items add a newline, and puts a
     * fixed placeholder string for each HtmlImage.
     */
    public String getText() {
        String text = "";
        int count = this.contents.size();
        for (int i = 0; i < count; i++) {
            Object obj = this.contents.get(i);
            if (obj instanceof HtmlText) {
                HtmlText t = (HtmlText) obj;
                if (!(t == null || t.text == null)) {
                    text = text + t.text;
                }
            } else if (obj instanceof HtmlImage) {
                text = text + "[图片]";
            }
        }
        return text;
    }

    /**
     * Returns false only for empty input, after clearing; a null str throws. Example: a<font
     * color="red">b</font> yields contents "a" and "b", plus one font tag with color=red,
     * contentStart 1 and contentEnd 2.
     */
    public boolean parse(String str) {
        clear();
        float density = Utils.sDensity;
        int length = str.length();
        if (length <= 0) {
            return false;
        }
        int textStart = 0;
        int begin = 0;
        while (begin != -1) {
            begin = str.indexOf('<', begin);
            if (begin != -1) {
                String content;
                boolean[] isOpenTag = new boolean[1];
                String name = readTagName(str, begin, isOpenTag);
                if (name != null) {
                    boolean isOpen = isOpenTag[0];
                    // Text since the end of the previous recognised tag, including any
                    // unrecognised tags in it, becomes one HtmlText with its entities undone.
                    if (begin > textStart) {
                        content = str.substring(textStart, begin);
                    } else {
                        content = null;
                    }
                    if (content != null) {
                        HtmlText ht = new HtmlText();
                        ht.size = 10;
                        ht.text = unescapeText(content);
                        this.contents.add(ht);
                    }
                    // The next text run starts after this tag's '>'; -1 marks that the tag ends
                    // the string, so no tail text is added.
                    textStart = str.indexOf('>', begin);
                    if (textStart != -1) {
                        textStart++;
                        if (textStart == length) {
                            textStart = -1;
                        }
                    }
                    if (isOpen) {
                        HtmlTag tag = new HtmlTag();
                        // HtmlTag.parse reads only up to the first '>', so passing the whole rest
                        // of the string is enough.
                        tag.parse(str.substring(begin));
                        if (name.equals("img")) {
                            tag.contentStart = this.contents.size();
                            HtmlImage htmlImage = new HtmlImage();
                            String src = tag.getAttribute("src");
                            String widthstr = tag.getAttribute("width");
                            String heightstr = tag.getAttribute("height");
                            // An img without src, width or height adds no item, but the tag is
                            // still recorded, with an empty range.
                            if (src != null && widthstr != null && heightstr != null) {
                                // Decimal sizes are cut at the point, not rounded. With density
                                // 1.5, width "100.7" becomes 100 and then ceil(150.0) = 150, and
                                // height "33" becomes ceil(49.5) = 50. A non-numeric value makes
                                // parseInt throw out of parse.
                                if (widthstr.contains(".")) {
                                    widthstr = widthstr.substring(0, widthstr.indexOf('.'));
                                }
                                if (heightstr.contains(".")) {
                                    heightstr = heightstr.substring(0, heightstr.indexOf('.'));
                                }
                                htmlImage.img = src;
                                htmlImage.w = (int) Math.ceil(Integer.parseInt(widthstr) * density);
                                htmlImage.h = (int) Math.ceil(Integer.parseInt(heightstr) * density);
                                this.contents.add(htmlImage);
                            }
                            tag.contentEnd = this.contents.size();
                            this.tags.add(tag);
                        } else if (name.equals("br")) {
                            HtmlText lineBreak = new HtmlText();
                            lineBreak.text = "\n";
                            lineBreak.bgClr = 0;
                            lineBreak.bold = false;
                            lineBreak.size = 10;
                            lineBreak.underLine = false;
                            lineBreak.italic = false;
                            lineBreak.strikeOut = false;
                            lineBreak.font = null;
                            this.contents.add(lineBreak);
                        } else if (tag.closed) {
                            this.tags.add(tag);
                        } else {
                            // contentStart is the index the next content item will get; the
                            // matching closing tag sets contentEnd.
                            tag.contentStart = this.contents.size();
                            this.openTags.add(tag);
                            this.tags.add(tag);
                        }
                    } else {
                        // find the innermost open tag with this name and close it
                        int i = this.openTags.size() - 1;
                        HtmlTag openTag = null;
                        for (; i >= 0; i--) {
                            openTag = this.openTags.get(i);
                            if (openTag.name.equals(name)) {
                                break;
                            }
                        }
                        // A closing tag with no matching open tag is ignored; an open tag that is
                        // never closed keeps contentEnd at 0.
                        if (i >= 0) {
                            openTag.contentEnd = this.contents.size();
                            this.openTags.remove(i);
                        }
                    }
                }
                // Steps past this '<' so the next search finds the following one; textStart moves
                // only for recognised tags, so unknown tags stay in the pending text.
                begin++;
            } else if (textStart != -1) {
                String content = str.substring(textStart);
                if (content != null) {
                    HtmlText tail = new HtmlText();
                    tail.text = unescapeText(content);
                    this.contents.add(tail);
                }
            }
        }
        return true;
    }
}
