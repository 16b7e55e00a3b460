/*
 * Keeps every loaded note in one static list and the known group names in another, and writes each
 * change through to NotesDb in the DesktopNotes/appdata directory under Utils.getSdcardPath().
 * read replaces the list with the database contents, then merges the group names found on notes
 * into the group list. New notes and group edits are also recorded with Sync, and deletions are
 * announced through Event. The notes list and the groups list each act as their own lock, and
 * getGroups, delGroup and renameGroup take the two locks one after the other.
 */
package com.talritec.desktopnotes;

import com.talritec.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class NotesManager {
    /**
     * The live in-memory notes; the list is also the monitor for every access to itself.
     */
    private static ArrayList<NotesLocalInfo> notes = new ArrayList<NotesLocalInfo>();

    /**
     * Appends the name only when isGroupExists returns false; isGroupExists locks groups again,
     * which the reentrant monitor allows.
     */
    public static void addGroup(String groupName) {
        synchronized (groups) {
            if (!isGroupExists(groupName))
                groups.add(groupName);
        }
    }

    /**
     * Assigns a fresh id when the note still has -1, drops every in-memory note with the same id,
     * appends this one and saves it; NotesDb turns the save into an UPDATE when the id already has
     * a row.
     */
    public static void addNote(NotesLocalInfo info) {
        if (info == null)
            return;

        if (info.id == -1) {
            info.id = Utils.createId();
        }
        synchronized (notes) {
            if (notes.size() > 0) {
                for (int i = 0; i < notes.size(); i++) {
                    if (notes.get(i).id == info.id) {
                        notes.remove(i);
                        // Steps back so that the element shifted into slot i is checked as well.
                        i--;
                    }
                }
            }
            notes.add(info);
            NotesDb.add(info, Utils.getSdcardPath() + "/DesktopNotes/appdata");
        }
    }

    /**
     * Assigns ids where needed and appends every note without removing earlier entries that have
     * the same id, then inserts all of them in one batch.
     */
    public static void addNotes(NotesLocalInfo[] infos) {
        if (infos == null)
            return;
        synchronized (notes) {
            for (NotesLocalInfo info : infos) {
                if (info.id == -1)
                    info.id = Utils.createId();
                notes.add(info);
            }

            NotesDb.add(infos, Utils.getSdcardPath() + "/DesktopNotes/appdata");
        }
    }

    /**
     * Moves the group's notes to the empty group name, marks each one for sync and saves them in
     * one batch before removing the name from the group list.
     */
    public static void delGroup(String group) {

        synchronized (notes) {
            int count = notes.size();
            ArrayList<NotesLocalInfo> changeNotes = new ArrayList<NotesLocalInfo>();
            for (int i = 0; i < count; i++) {
                NotesLocalInfo info = notes.get(i);
                if (info.group != null && info.group.equals(group)) {
                    info.group = "";
                    Sync.addSync(info.id, Sync.SyncInfo.SYNC_MOD);
                    changeNotes.add(info);
                }
            }
            if (changeNotes.size() > 0) {
                NotesDb.update(
                        changeNotes.toArray(new NotesLocalInfo[changeNotes
                                .size()]), Utils.getSdcardPath()
                                + "/DesktopNotes/appdata");
            }
        }

        synchronized (groups) {
            groups.remove(group);
        }
    }

    /**
     * Finds the note under the lock, deletes its row without holding the lock, then removes the
     * note from the list and sends DELNOTE with its id; an unknown id does nothing.
     */
    public static void delNote(long id) {

        NotesLocalInfo info = null;

        synchronized (notes) {
            for (int i = 0; i < notes.size(); i++) {
                NotesLocalInfo note = notes.get(i);
                if (note.id == id) {
                    info = note;
                    break;
                }
            }
        }

        if (info != null) {
            NotesDb.delete(info, Utils.getSdcardPath() + "/DesktopNotes/appdata");
            synchronized (notes) {
                notes.remove(info);
            }
            Event.sendEvent(EventId.DELNOTE, info.id);
        }
    }

    /**
     * Removes and deletes without checking that the note was listed, so DELNOTE is sent in every
     * case; info must not be null, since info.id is read for the event.
     */
    public static void delNote(NotesLocalInfo info) {
        synchronized (notes) {
            notes.remove(info);
        }
        NotesDb.delete(info, Utils.getSdcardPath() + "/DesktopNotes/appdata");
        Event.sendEvent(EventId.DELNOTE, info.id);
    }

    public static int getCount() {
        return notes.size();
    }

    public static int getGroupNotesCount(String group) {
        int count = 0;
        synchronized (notes) {
            for (NotesLocalInfo info : notes) {
                if (info.group != null && info.group.equals(group))
                    count++;
            }
        }
        return count;
    }

    private static ArrayList<String> groups = new ArrayList<>();

    /**
     * Adds the group names found on notes to the group list in first-seen order, then returns a
     * copy of that list. The empty name of ungrouped notes is included because only null is
     * skipped.
     */
    public static ArrayList<String> getGroups() {
        ArrayList<String> list = new ArrayList<String>();

        synchronized (notes) {

            for (NotesLocalInfo info : notes) {
                if (info.group != null && !list.contains(info.group))
                    list.add(info.group);
            }
        }
        synchronized (groups) {
            for (String g : list)
                if (!groups.contains(g))
                    groups.add(g);
            list.clear();
            list.addAll(groups);
        }
        return list;
    }

    public static NotesLocalInfo getNote(long id) {

        synchronized (notes) {
            for (NotesLocalInfo info : notes) {
                if (info.id == id) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Returns the live list rather than a copy; it is the same object that the methods here lock
     * on.
     */
    public static ArrayList<NotesLocalInfo> getNotes() {
        return notes;
    }

    /**
     * A null group returns the live list; any other value returns a new list of the notes whose
     * group equals it.
     */
    public static ArrayList<NotesLocalInfo> getNotes(String group) {
        ArrayList<NotesLocalInfo> results = null;
        if (group != null) {
            results = new ArrayList<NotesLocalInfo>();
            synchronized (notes) {
                for (int i = 0; i < notes.size(); i++) {
                    NotesLocalInfo info = notes.get(i);

                    if (info.group != null && info.group.equals(group)) {
                        results.add(info);
                    }
                }
            }
        } else
            results = notes;
        return results;
    }

    /**
     * The literal name checked first always counts as existing, even when it is not in the list.
     */
    public static boolean isGroupExists(String group) {
        if ("默认分组".equals(group))
            return true;
        synchronized (groups) {
            for (String g : groups) {
                if (g != null && g.equals(group))

                    return true;

            }
        }
        return false;
    }

    public static NotesLocalInfo newNote(String group) {
        return newNote(group, "");
    }

    /**
     * Bases the new note on the last visible note, with x reduced by 0.05 and y raised by 0.05;
     * for example 0.7,0.3 becomes 0.65,0.35. With no visible note it clones the last note, and
     * with no notes it starts fresh at 0.7,0.3. Every path leaves visible false.
     */
    public static NotesLocalInfo newNote(String group, String text) {
        NotesLocalInfo info = null;
        synchronized (notes) {
            if (notes.size() > 0) {

                for (int i = notes.size() - 1; i >= 0; i--) {
                    NotesLocalInfo note = notes.get(i);
                    if (!note.visible)
                        continue;
                    info = note.clone();
                    info.notesX -= 0.05;
                    info.notesY += 0.05;
                    info.visible = false;
                    break;
                }
            } else {
                info = new NotesLocalInfo();
                info.notesX = 0.7f;
                info.notesY = 0.3f;
            }

            if (info == null) {
                info = notes.get(notes.size() - 1).clone();
                info.notesX -= 0.05;
                info.notesY += 0.05;

            }
        }

        if (info != null) {
            info.text = text;
            info.topMost = false;

            // Seconds since the epoch, not milliseconds.
            info.createDate = new Date().getTime() / 1000;
            info.modifyTime = info.createDate;

            if (group != null) {
                info.group = group;
            }
            // A new id replaces the one copied by clone, so addNote adds a note instead of
            // replacing its source.
            info.id = Utils.createId();
            addNote(info);
            Sync.addSync(info.id, Sync.SyncInfo.SYNC_MOD);
        }
        return info;
    }

    /**
     * A null result from NotesDb, as for an empty table, leaves the current list untouched.
     */
    public static void read() {

        NotesLocalInfo[] infoarr = NotesDb.getNotes(Utils.getSdcardPath() + "/DesktopNotes/appdata");
        if (infoarr != null) {
            synchronized (notes) {
                notes.clear();
                for (int i = 0; i < infoarr.length; i++) {
                    notes.add(infoarr[i]);
                }
            }
        }

        getGroups();
    }

    /**
     * Renames the group on matching notes and persists them, then swaps the name in place in the
     * group list so that its position is kept. If the old name was not listed, the new name is not
     * added there.
     */
    public static void renameGroup(String oldGroup, String group) {

        synchronized (notes) {
            int count = notes.size();
            ArrayList<NotesLocalInfo> changeNotes = new ArrayList<NotesLocalInfo>();
            for (int i = 0; i < count; i++) {
                NotesLocalInfo info = notes.get(i);
                if (info.group != null && info.group.equals(oldGroup)) {
                    info.group = group;
                    Sync.addSync(info.id, Sync.SyncInfo.SYNC_MOD);

                    changeNotes.add(info);
                }
            }
            if (changeNotes.size() > 0) {
                NotesDb.update(
                        changeNotes.toArray(new NotesLocalInfo[changeNotes
                                .size()]), Utils.getSdcardPath()
                                + "/DesktopNotes/appdata");
            }
        }
        synchronized (groups) {
            int index = groups.indexOf(oldGroup);
            if (index != -1) {
                groups.remove(index);
                groups.add(index, group);
            }
        }
    }

    /**
     * Writes the in-memory note to its existing row; an unknown id does nothing.
     */
    public static void update(long id) {
        NotesLocalInfo info = getNote(id);
        if (info != null) {
            NotesDb.update(
                    new NotesLocalInfo[]{info}, Utils.getSdcardPath()
                            + "/DesktopNotes/appdata");
        }
    }

}
