/*
 * Callback interface with one method for a general change and one that receives the changed note.
 */
package com.talritec.desktopnotes;

import com.talritec.notes.BaseNotes;

interface NoteChangeListener {
    public abstract void onChanged();
    public abstract void onNoteChanged(BaseNotes note);
}
