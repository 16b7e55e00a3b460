/*
 * Keeps a static queue of pending note changes, each a modify or a delete keyed by note id, and
 * saves it as a small XML file. addSync replaces any earlier entry for the same id and restarts
 * short timers on the main-looper handler: a save after 10 ms and a sync after one second, so a
 * burst of edits leads to one run. sync starts a worker thread, and performSync uploads the queued
 * changes, merges the server's notes and deletions into NotesManager, and drops the entries it
 * sent. Listeners get start and result callbacks on the main thread, and the shared syncing flag
 * keeps these paired.
 */
package com.talritec.desktopnotes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.Xml;

import com.talritec.netapi.NetConfig;
import com.talritec.netapi.NetErrorCode;
import com.talritec.netapi.NetResultInfo;
import com.talritec.utils.HttpExecutor;
import com.talritec.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Sync {
    /**
     * Holds pending changes in the order they were recorded; the methods that iterate or modify it
     * lock on the list itself.
     */
    private static ArrayList<SyncInfo> syncInfos = new ArrayList<SyncInfo>();
    /**
     * Bound to the main looper, so the delayed sync and save runnables and every listener callback
     * run on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static ArrayList<SyncListener> listeners = new ArrayList<SyncListener>();
    /**
     * Set by notifySyncStart and cleared by notifySyncResult; sync refuses to start a new run
     * while it is true.
     */
    private static boolean syncing = false;

    /**
     * Posted by delaySync; sync(false) does nothing unless at least one entry is queued.
     */
    public static Runnable syncRunnable = new Runnable() {
        public void run() {
            sync(false);
        }
    };
    /**
     * Posted by delaySaveSync, so several quick edits lead to a single write of sync.xml.
     */
    public static Runnable saveSyncRunnable = new Runnable() {
        public void run() {
            saveSyncInfo();
        }
    };

    /**
     * Sends one local file as the multipart field "files", together with the login uid and token.
     * A null, empty or nonexistent path sends nothing, and the value openUrl returns is not read.
     */
    private static void uploadFile(String filePath, String fileName) {
        if (filePath != null && !filePath.isEmpty()) {
            File f = new File(filePath);
            if (f.exists()) {
                String uid = Configure.getLoginUid();
                HttpExecutor exec = new HttpExecutor();
                ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                params.add(new Pair<String, String>("uname", uid));
                params.add(new Pair<String, String>("token", Configure.getLoginToken()));
                ArrayList<HttpExecutor.PostFile> files = new ArrayList<HttpExecutor.PostFile>();
                HttpExecutor.PostFile file = new HttpExecutor.PostFile();
                file.file = filePath;
                file.fileName = fileName;
                file.name = "files";
                files.add(file);
                String url = Constant.URL_UPFILES;
                exec.openUrl(url, "POST", params, files, null, true, null);
            }
        }
    }

    /**
     * Replaces any earlier entry for the same id, so a note modified and then deleted ends up with
     * only its delete entry: addSync(7, 1) followed by addSync(7, 3) leaves one entry of type 3.
     * If either argument is -1 the queue is left unchanged, but a save is still scheduled.
     */
    public static void addSync(long noteId, int type) {
        synchronized (syncInfos) {
            if (type != -1 && noteId != -1) {
                for(SyncInfo item : syncInfos) {
                    if (item.noteId == noteId) {
                        // Removing inside the for-each loop works here only because the loop
                        // breaks right after the removal.
                        syncInfos.remove(item);
                        break;
                    }
                }
                SyncInfo info = new SyncInfo();
                info.type = type;
                info.noteId = noteId;
                syncInfos.add(info);
                // Restarts the one-second timer, so the sync runs one second after the last edit
                // in a series.
                delaySync(1000);
            }
        }
        // Called outside the lock; saveSyncInfo locks the list again while it builds the text.
        delaySaveSync();
    }

    public static void addSyncListener(SyncListener r) {
        listeners.add(r);
    }

    /**
     * Acts only while a run is active, and clears the flag before posting so a new sync may start
     * at once. It is called from the worker thread, and the listeners run on the main thread.
     */
    private static void notifySyncResult(final NetResultInfo info) {
        if (syncing) {
            syncing = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Iterates over a copy, so a listener can add or remove listeners during its
                    // callback without disturbing the loop.
                    ArrayList<SyncListener> copy = new ArrayList<SyncListener>();
                    copy.addAll(listeners);
                    for(int i = 0; i < copy.size(); ++i) {
                        copy.get(i).onSyncResult(info);
                    }
                }
            });
        }
    }

    /**
     * Writes the empty list to disk immediately instead of through the delayed save.
     */
    public static void clearSync() {
        synchronized (syncInfos) {
            syncInfos.clear();
        }
        saveSyncInfo();
    }

    /**
     * Steps the index back after each removal so the element that shifts into that slot is also
     * checked; for example, types [1,3,3,1] with type 3 leave [1,1]. Unlike the other overloads,
     * this one does not save the list.
     */
    public static void clearSync(int type) {
        synchronized (syncInfos) {
            for(int i = 0; i < syncInfos.size(); ++i) {
                SyncInfo info = syncInfos.get(i);
                if (info.type == type) {
                    syncInfos.remove(i);
                    --i;
                }
            }
        }
    }

    /**
     * Matches by object identity, since SyncInfo does not override equals. performSync passes the
     * snapshot it uploaded, so an entry that addSync added or replaced during the request is a
     * different object and stays queued for the next round.
     */
    public static void clearSync(ArrayList<SyncInfo> infos) {
        synchronized (syncInfos) {
            for (int i = 0; i < infos.size(); i++) {
                syncInfos.remove(infos.get(i));
            }
        }
        saveSyncInfo();
    }

    /**
     * Linear scan that returns true when any queued entry of either type refers to the note id.
     */
    public static boolean contains(long notesId) {
        synchronized (syncInfos) {
            for(SyncInfo item : syncInfos) {
                if (item.noteId == notesId) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Only the first call of a run sets the flag and notifies listeners; sync calls it on the
     * calling thread before it starts the worker.
     */
    private static void notifySyncStart() {
        if (!syncing) {
            syncing = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<SyncListener> copy = new ArrayList<SyncListener>();
                    copy.addAll(listeners);
                    for(int i = 0; i < copy.size(); ++i) {
                        copy.get(i).onSyncStart();
                    }
                }
            });
        }
    }

    /**
     * Cancels any pending save and posts it again 10 ms later, so saves requested in the same
     * burst collapse into one.
     */
    public static void delaySaveSync() {
        handler.removeCallbacks(saveSyncRunnable);
        handler.postDelayed(saveSyncRunnable, 10);
    }

    /**
     * Cancels a pending sync and posts it again after delay milliseconds, so only the last request
     * in a burst runs.
     */
    public static void delaySync(int delay) {
        handler.removeCallbacks(syncRunnable);
        handler.postDelayed(syncRunnable, delay);
    }

    /**
     * Writes the queue as <sync> holding <syncinfo> elements, each with <nid> and <type>, to
     * sync.xml in the app-private "sync" directory, then copies it to DesktopNotes/appdata on
     * external storage. Returns true only if both writes succeed; a failure in the second write
     * resets the result to false even though the private copy was written.
     */
    private static boolean saveSyncInfo() {
        StringBuffer content = new StringBuffer();
        content.append("<sync>\n");
        // The lock is held only while the text is built, not during file I/O.
        synchronized (syncInfos) {
            for (int i = 0; i < syncInfos.size(); ++i) {
                SyncInfo info = syncInfos.get(i);
                content.append("\t<syncinfo>\n");
                content.append("\t\t<nid><![CDATA[" + info.noteId + "]]></nid>\n");
                content.append("\t\t<type><![CDATA[" + info.type + "]]></type>\n");
                content.append("\t</syncinfo>\n");
            }
        }
        content.append("</sync>");
        // Encoded in the platform default charset, which is also what readSyncInfo's
        // InputStreamReader uses to read it back.
        byte[] data = content.toString().getBytes();
        String path = Main.getInstance().getContext().getDir("sync", Context.MODE_PRIVATE).getAbsolutePath();
        boolean ret = false;
        try {
            try (FileOutputStream fos = new FileOutputStream(path +"/sync.xml")) {
                fos.write(data);
                fos.flush();
            }
            ret = true;
            String filePath = Utils.getSdcardPath() + "/DesktopNotes/appdata";
            File f = new File(filePath);
            if (!f.exists()) {
                f.mkdirs();
            }
            filePath += "/sync.xml";
            try (FileOutputStream fos = new FileOutputStream(filePath)) {
                fos.write(data);
                fos.flush();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Runs on the worker thread. The code is ERROR_NOTLOGIN when not logged in and ERROR_ACCESS
     * once the request is made; the server's code replaces it, and only ERROR_NO leads to merging.
     */
    private static NetResultInfo performSync() {
        NetResultInfo info = new NetResultInfo();
        info.code = NetErrorCode.ERROR_NOTLOGIN;
        if (Configure.isLogin()) {
            // Comma-terminated list of ids queued for deletion; for example, entries for notes 4
            // and 9 give "4,9,".
            String delIds = "";
            String uploadNotes = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";
            uploadNotes += "<notes>\r\n";

            ArrayList<NotesLocalInfo> allNotes = NotesManager.getNotes();
            // Works on a snapshot, so entries queued while the request is running are not cleared
            // afterwards.
            ArrayList<SyncInfo> sInfos = Sync.getSync();
            for (int i = 0; i < sInfos.size(); ++i) {
                SyncInfo syncInfo = sInfos.get(i);
                if (syncInfo.type == SyncInfo.SYNC_DELETE) {
                    delIds += syncInfo.noteId + ",";
                }
                else if (syncInfo.type == SyncInfo.SYNC_MOD) {
                    // A modify entry whose note is no longer in NotesManager adds nothing to the
                    // upload.
                    for (int j = 0; j < allNotes.size(); ++j) {
                        if (allNotes.get(j).id == syncInfo.noteId) {
                            uploadNotes += Utils.makeNotesInfoNode(allNotes.get(j));
                            break;
                        }
                    }
                }
            }
            uploadNotes += "</notes>\r\n";

            // Lists every local note as its id followed by its modify time, so notes 4 (time 100)
            // and 9 (time 250) give "4, 100,9, 250,". The server therefore receives the full local
            // state as well as the queued changes.
            StringBuffer noteIdStr = new StringBuffer();
            for (int i = 0; i < allNotes.size(); ++i) {
                NotesLocalInfo note = allNotes.get(i);
                noteIdStr.append(note.id + ", ");
                noteIdStr.append(note.modifyTime + ",");
            }

            info.code = NetErrorCode.ERROR_ACCESS;
            HttpExecutor exec = new HttpExecutor();
            ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("uname", Configure.getLoginUid()));
            params.add(new Pair<String, String>("token", Configure.getLoginToken()));
            params.add(new Pair<String, String>("delids", delIds));
            params.add(new Pair<String, String>("ntsi", noteIdStr.toString()));
            params.add(new Pair<String, String>("note", uploadNotes));
            // Blocking call; a null result leaves the code at ERROR_ACCESS and changes nothing
            // locally.
            String result = exec.openUrl(Constant.URL_UPLOAD, "POST", params, null, null);
            if (result != null) {
                String code = null;
                String newDelIds = null;
                String syncFiles = "";
                XmlPullParser parser = Xml.newPullParser();
                StringReader stringReader = new StringReader(result);
                int event;
                // The count only goes up, so a tag that appears twice in the reply also counts
                // toward the five.
                int count = 0;
                // Stays 0 when the reply has no modifytime or an empty one, and on success that 0
                // is still stored.
                long modifyTime = 0;
                try {
                    parser.setInput(stringReader);
                    // stop parsing once all five expected tags have been read
                    parseLoop:
                    for(event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        switch(event) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                String tag = parser.getName();
                                if (tag.equals("result")) {
                                    // The code is read from an attribute of <result>; the other
                                    // values are read from element text.
                                    code = parser.getAttributeValue(null, "code");
                                    ++count;
                                    if (count == 5) {
                                        break parseLoop;
                                    }
                                }
                                else if (tag.equals("delids")) {
                                    newDelIds = parser.nextText();
                                    ++count;
                                    if (count == 5) {
                                        break parseLoop;
                                    }
                                }
                                else if (tag.equals("syncfiles")) {
                                    syncFiles = parser.nextText();
                                    ++count;
                                    if (count == 5) {
                                        break parseLoop;
                                    }
                                }
                                else if (tag.equals("msg")) {
                                    info.msg = parser.nextText();
                                    ++count;
                                    if (count == 5) {
                                        break parseLoop;
                                    }
                                }
                                else if (tag.equals("modifytime")) {
                                    String time = parser.nextText();
                                    if (time != null && time.length() > 0) {
                                        // A non-numeric value throws NumberFormatException, which
                                        // the catch below absorbs. Parsing stops there, but the
                                        // values already read are kept.
                                        modifyTime = Long.parseLong(time);
                                    }
                                    ++count;
                                    if (count == 5) {
                                        break parseLoop;
                                    }
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                break;
                        }
                    }
                    stringReader.close();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                if (code != null && code.length() > 0) {
                    // The server's code replaces ERROR_ACCESS even when it reports a failure, and
                    // only ERROR_NO leads on to the merge.
                    info.code = Integer.parseInt(code);
                }
                if (info.code == NetErrorCode.ERROR_NO) {
                    Configure.setModifyTime(modifyTime);
                    Configure.saveConfig(Main.getInstance().getContext());

                    // Cuts the reply down to the <notes ...>...</notes> block; adding 8, the
                    // length of "</notes>", keeps the closing tag. If either tag is missing, or
                    // they are out of order, the whole reply is parsed.
                    int infoStart = result.indexOf("<notes");
                    int infoEnd = result.lastIndexOf("</notes>");
                    if (infoStart != -1 && infoEnd != -1 && infoEnd > infoStart) {
                        infoEnd += 8;
                        result = result.substring(infoStart, infoEnd);
                    }
                    result = "<?xml version=\"1.0\" encoding=\"gb2312\"?>" + result;
                    ArrayList<NotesLocalInfo> notesList = Utils.parseXml(result);
                    if (notesList != null && notesList.size() > 0) {
                        ArrayList<NotesLocalInfo> oldNotes = NotesManager.getNotes();
                        // A note whose id is already known is copied into the existing object and
                        // NotesManager updates it; a note with an unknown id is added as new.
                        for(int i = 0; i < notesList.size(); ++i) {
                            NotesLocalInfo newInfo = notesList.get(i);
                            boolean find = false;
                            for(NotesLocalInfo item : oldNotes) {
                                if (item.id == newInfo.id) {
                                    newInfo.cloneTo(item);
                                    NotesManager.update(newInfo.id);
                                    find = true;
                                    break;
                                }
                            }
                            if (!find) {
                                NotesManager.addNote(newInfo);
                            }
                        }
                    }
                    if (newDelIds != null) {
                        // String.split drops trailing empty strings, so "4,9," yields two ids,
                        // while an empty reply yields one empty piece whose parse fails. Any parse
                        // failure ends the loop, and the ids before it remain deleted.
                        String[] values = newDelIds.split(",");
                        if (values != null && values.length > 0) {
                            try {
                                for (int i = 0; i < values.length; i++) {
                                    int id = Integer.parseInt(values[i]);
                                    NotesManager.delNote(id);
                                }
                            } catch (Exception e) {}
                        }
                    }
                    // Removes only the entries that were uploaded, then writes the remaining queue
                    // to disk.
                    clearSync(sInfos);

                    if (syncFiles != null && !syncFiles.isEmpty()) {
                        String[] files = syncFiles.split(",");
                        for(int i = 0; i < files.length; ++i) {
                            // Each listed name has its suffix replaced by ".img" and is looked up
                            // in the images folder; a name that resolves outside that folder is
                            // skipped.
                            String imagesDir = Utils.getSdcardPath() + "/DesktopNotes/appdata/images/";
                            String filePath = imagesDir + Utils.replaceSuffix(files[i], ".img");
                            if (isInsideFolder(imagesDir, filePath)) {
                                // Uploaded under the name the server listed, not under the .img
                                // name on disk.
                                uploadFile(filePath, files[i]);
                            }
                        }
                    }

                    // Entries queued while this request was running get another sync one second
                    // later, posted through the main-looper handler.
                    if (hasSync()) {
                        delaySync(1000);
                    }
                }
            }
        }
        return info;
    }

    /**
     * Compares canonical paths, which resolves ".." segments and symbolic links, and requires a
     * separator after the base so a sibling folder such as images2 does not match. For example,
     * base /x/images with target /x/images/../a.img resolves to /x/a.img and returns false; an
     * IOException also returns false.
     */
    private static boolean isInsideFolder(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns a new list holding the same SyncInfo objects, so callers can iterate without the
     * lock and clearSync(ArrayList) can still match those objects.
     */
    public static ArrayList<SyncInfo> getSync() {
        synchronized (syncInfos) {
            ArrayList<SyncInfo> infos = new ArrayList<SyncInfo>();
            infos.addAll(syncInfos);
            return infos;
        }
    }

    /**
     * Reads the size without locking the list.
     */
    public static boolean hasSync() {
        return syncInfos.size() > 0;
    }

    public static boolean isSyncing() {
        return syncing;
    }

    /**
     * Loads the private sync.xml, or the external-storage copy when there is no private file, and
     * appends its entries to the current queue. If neither file exists nothing changes, and I/O
     * and XML errors propagate to the caller.
     */
    public static void readSyncInfo() throws IOException, XmlPullParserException {
        String p = Main.getInstance().getContext().getDir("sync", Context.MODE_PRIVATE).getAbsolutePath();
        File f = new File(p, "sync.xml");
        if (!f.exists()) {
            p = Utils.getSdcardPath() + "/DesktopNotes/appdata";
            f = new File(p, "sync.xml");
        }
        if (f.exists()) {
            FileInputStream fis = new FileInputStream(f);
            InputStreamReader reader = new InputStreamReader(fis);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);

            int event = parser.getEventType();
            // lastTag becomes "syncinfo" at the first such tag and never changes after that,
            // because every other start tag resets tag back to lastTag. So nid and type seen
            // before the first syncinfo are ignored, and later ones go to the newest entry.
            String lastTag = "";
            ArrayList<SyncInfo> infos = new ArrayList<SyncInfo>();
            SyncInfo currInfo = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                String tag = lastTag;
                switch(event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        if (tag.equals("syncinfo")) {
                            currInfo = new SyncInfo();
                            infos.add(currInfo);
                        }
                        else {
                            if (lastTag.equals("syncinfo")) {
                                if (tag.equals("nid")) {
                                    String val = parser.nextText();
                                    if (val != null && val.length() > 0) {
                                        // A missing or empty value leaves the -1 default, and that
                                        // entry is still added.
                                        currInfo.noteId = Long.parseLong(val);
                                    }
                                }
                                else if (tag.equals("type")) {
                                    String val = parser.nextText();
                                    if (val != null && val.length() > 0) {
                                        currInfo.type = Integer.parseInt(val);
                                    }
                                }
                            }
                            tag = lastTag;
                        }
                        break;
                }
                lastTag = tag;
                event = parser.next();
            }
            // Appended to the current queue rather than replacing it.
            synchronized (syncInfos) {
                syncInfos.addAll(infos);
            }
            reader.close();
            fis.close();
        }
    }

    /**
     * Removes only the first entry for the id and does not rewrite the file.
     */
    public static void removeSync(int notesId) {
        synchronized (syncInfos) {
            for(int i = 0; i < syncInfos.size(); ++i) {
                SyncInfo info = syncInfos.get(i);
                if (info.noteId == notesId) {
                    syncInfos.remove(i);
                    break;
                }
            }
        }
    }

    public static void removeSyncListener(SyncListener r) {
        listeners.remove(r);
    }

    /**
     * Does nothing when not logged in or while a run is active. With all false it also needs at
     * least one queued entry; with all true it runs even when the queue is empty.
     */
    public static void sync(final boolean all) {
        if (Configure.isLogin()) {
            if (syncing) {
                return;
            }
            boolean sync = hasSync();
            if (sync || all) {
                notifySyncStart();

                // Each run uses a new thread, and its result returns through notifySyncResult,
                // which posts to the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // When the login is not yet confirmed, the config is downloaded first. A
                        // full sync runs only if that confirms the login and either changes are
                        // queued or the server's modify time differs from the stored one;
                        // otherwise listeners receive the login info as the result.
                        if (!NetConfig.loginInfo.loginOk) {
                            NetConfig.downloadConfig();
                            if (NetConfig.loginInfo.loginOk && (hasSync() || NetConfig.loginInfo.modifyTime != Configure.getConfigInfo().lastModifyTime)) {
                                notifySyncResult(performSync());
                            } else {
                                notifySyncResult(NetConfig.loginInfo);
                            }
                        } else {
                            notifySyncResult(performSync());
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Delivered on the main thread, with one onSyncStart followed by one onSyncResult for each
     * run.
     */
    static interface SyncListener {
        public abstract void onSyncStart();
        public abstract void onSyncResult(NetResultInfo info);
    }

    /**
     * One queued change; -1 in either field means the value was never set.
     */
    public static class SyncInfo {
        public static final int SYNC_MOD = 1;
        /**
         * Type 3 entries send their id in delids and type 1 entries upload the note's current
         * content; performSync sends nothing for any other type.
         */
        public static final int SYNC_DELETE = 3;

        public int type = -1;
        public long noteId = -1;
    }
}
