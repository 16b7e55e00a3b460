package com.talritec.desktopnotes;

/**
 * One timeline entry that TimelineEditPage edits: its rich text, its time in seconds and its id.
 */
public class TimelineItem {
	public long id;
	public String html = "";
	public long time;
}
