/*
 * Note view that shows its note's HTML text in a QEditor set inside a background that changes with
 * selection. The constructor creates the editor, and the remaining methods forward to it.
 */
package com.talritec.notes;

import android.content.Context;
import android.widget.FrameLayout;

import com.talritec.ctrls.QEditor;
import com.talritec.desktopnotes.NotesLocalInfo;
import com.talritec.desktopnotes.R;
import com.talritec.utils.Utils;

public class Win7Notes extends BaseNotes {

    private QEditor editor;

    public Win7Notes(Context context, NotesLocalInfo notesLocalInfo) {
        super(context, notesLocalInfo);

        setupEditor(context, notesLocalInfo);
    }

    private void setupEditor(Context context, NotesLocalInfo notesLocalInfo) {
        // The editor fills the note minus top, left, right and bottom margins of 10, 10, 30 and
        // 20, each passed through Utils.getRealPixel2.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        params.topMargin = Utils.getRealPixel2(10);
        params.leftMargin = Utils.getRealPixel2(10);
        params.rightMargin = Utils.getRealPixel2(30);
        params.bottomMargin = Utils.getRealPixel2(20);

        editor = new QEditor(context);
        addView(editor, params);

        // Applies the unselected background when the note is created.
        setSelected(false);
        editor.setTextZoom(0.8f);
        editor.insertHtmlText(notesLocalInfo.text, 0);
    }

    @Override
    public void refresh() {
        // Replaces the editor content with the stored note text, unlike setText.
        editor.setHtmlText(getNotesInfo().text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editor.setEnabled(enabled);
    }

    public void setReadOnly(boolean readOnly) {
        editor.setReadOnly(readOnly);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if(selected){
            setBackgroundResource(R.drawable.pcnotes_notesbg_focus);
        }else {
            setBackgroundResource(R.drawable.pcnotes_notesbg);
        }
    }

    public void setText(String text) {
        // Uses insertHtmlText as the constructor does, not setHtmlText, and leaves the note data
        // unchanged, so a later refresh restores the stored text.
        editor.insertHtmlText(text, 0);
    }

    public void setTextIsSelectable(boolean selectable) {
        editor.setTextIsSelectable(selectable);
    }
}
