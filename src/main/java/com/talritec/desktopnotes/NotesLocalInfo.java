/*
 * Holds one note's text, styling, position, size, group, timestamps and template as public fields,
 * with defaults set by the constructor. clone builds a fresh instance and then overwrites its
 * fields through cloneTo.
 */
package com.talritec.desktopnotes;

import android.graphics.Color;

public class NotesLocalInfo {

	public long id;
	public String text;
	public String font;
	public int alpha;
	public int fontSize;
	public int clrText;
	public boolean bold;
	public boolean locked;
	public int lineSpace;
	public boolean visible;
	public String group;
	public float notesX;
	public float notesY;
	public int notesW;
	public int notesH;
	public long runtimeId;
	public long createDate;
	public long modifyTime;
	public boolean topMost;
	public int scrollY;
	public TemplateInfo templateInfo;

	/**
	 * Defaults to a 200 by 200 note at 0,0 with font size 10, alpha 255, black text and id -1,
	 * which NotesManager treats as an id not yet assigned.
	 */
	public NotesLocalInfo() {
		this.text = "";
		this.group = "";
		this.notesX = 0f;
		this.notesY = 0f;
		this.notesW = 200;
		this.notesH = 200;
		this.fontSize = 10;
		this.alpha = 255;
		this.id = -1;
		// NotesLocalInfo does not override hashCode, so this is Object.hashCode() of the new
		// instance. cloneTo copies it, so a clone shares it with its source.
		this.runtimeId = this.hashCode();
		this.lineSpace = 0;
		this.scrollY = 0;
		this.clrText = Color.BLACK;
		this.font = "";
		this.templateInfo = new TemplateInfo();
	}

	 @Override
	 public NotesLocalInfo clone() {
	 NotesLocalInfo newinfo = new NotesLocalInfo();
	 this.cloneTo(newinfo);
	 return newinfo;
	 }

	 /**
	  * Copies the fields one by one. Strings and templateInfo are assigned by reference, so the
	  * source and the copy share one TemplateInfo object.
	  */
	 public void cloneTo(NotesLocalInfo newinfo) {

			newinfo.alpha = this.alpha;
			newinfo.bold = this.bold;
			newinfo.clrText = this.clrText;
	 newinfo.createDate = this.createDate;
			newinfo.font = this.font;
			newinfo.fontSize = this.fontSize;
			newinfo.group = this.group;
			newinfo.id = this.id;
			newinfo.lineSpace = this.lineSpace;
			newinfo.locked = this.locked;
	 newinfo.modifyTime = this.modifyTime;
			newinfo.notesH = this.notesH;
			newinfo.notesW = this.notesW;
			newinfo.notesX = this.notesX;
			newinfo.notesY = this.notesY;
			newinfo.runtimeId = this.runtimeId;
			newinfo.scrollY = this.scrollY;
			newinfo.templateInfo = this.templateInfo;
			newinfo.text = this.text;
			newinfo.topMost = this.topMost;
			newinfo.visible = this.visible;

	 }

}
