/*
 * Persists notes as XML text in a SQLite table, one row per note id, and keeps an in-memory cache
 * of the parsed notes for each directory. Every public database operation goes through
 * openDatabase, which keeps a single open database in static fields and reopens only when the
 * directory changes. Reads fill the cache through getNotes and setMap. Writes clear the
 * directory's cache entry by storing null, so the next read parses the table again. Cache access
 * is serialized on the shared lock object, which getNotes holds for its whole load.
 */
package com.talritec.desktopnotes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talritec.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class NotesDb {
    /**
     * Cache entries keyed by directory path and searched linearly; each path has at most one entry
     * because setMap replaces an existing entry in place before it would append.
     */
    public static ArrayList<CacheEntry> sCacheEntries = new ArrayList<CacheEntry>();

    /**
     * Pairs a directory with its parsed notes; a null infos marks the entry as stale and makes the
     * next read reload from the table.
     */
    private static class CacheEntry {
        public CacheEntry(String _path, NotesLocalInfo[] _infos) {
            this.path = _path;
            this.infos = _infos;
        }

        public NotesLocalInfo[] infos;
        public String path;
    }


    /**
     * Returns the cached array for the path, or null when there is no entry or a write has cleared
     * the entry.
     */
    private static NotesLocalInfo[] getCachedNotes(String path) {
        NotesLocalInfo[] infos = null;

        synchronized (lock) {
            for (CacheEntry entry : sCacheEntries) {
                if (entry.path.equals(path)) {
                    infos = entry.infos;
                    break;
                }

            }

        }
        return infos;
    }
    /**
     * Monitor guarding sCacheEntries; Java monitors are reentrant, so getNotes can call
     * getCachedNotes and setMap while it already holds this lock.
     */
    private static Object lock = new Object();
    /**
     * Replaces the infos of the existing entry for the path or appends a new entry; passing null
     * keeps the entry but marks it stale, which is how writes invalidate the cache.
     */
    public static void setMap(String path, NotesLocalInfo[] infos) {
        boolean find = false;
        synchronized (lock) {
            for (CacheEntry entry : sCacheEntries) {
                if (entry.path.equals(path)) {
                    entry.infos = infos;
                    find = true;
                    break;
                }
            }

            if (!find) {
                sCacheEntries.add(new CacheEntry(path, infos));
            }
        }
    }
    public static final String DBNAME = "notes.db";
    public static final String FIELD_ID = "id";
    public static final String FIELD_XML = "xml";
    public static final String TABLE = "notes";

    /**
     * Single shared connection; dbPath records which directory it belongs to so that openDatabase
     * can reuse it.
     */
    static private SQLiteDatabase database = null;

    static private String dbPath = null;

    /**
     * Saves one note, creating the directory if needed, as an UPDATE when exist finds its id and
     * as an INSERT otherwise. Returns false on null input, on a directory that cannot be created,
     * or on any exception, which is swallowed.
     */
    static public boolean add(NotesLocalInfo info, String path) {
        if (path == null)
            return false;
        if (info == null)
            return false;
        File file = new File(path);

        if (!file.exists() && !file.mkdirs()) {
            return false;
        }
        boolean ok = false;


        SQLiteDatabase database = openDatabase(path);
        if (database != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(FIELD_ID, info.id);
                String xml = Utils.makeNotesInfoNode(info);
                values.put(FIELD_XML, xml);
                // exist may open and read the whole table through getNotes, which refills the
                // cache just before this write clears it again.
                if (exist(path, info.id)) {
                    String whereClause = FIELD_ID + "=?";
                    String[] whereArgs = new String[]{String.valueOf(info.id)};
                    database.update(TABLE, values, whereClause, whereArgs);
                } else
                    database.insert(TABLE, null, values);
                // Clearing the cache makes the next read include this change.
                setMap(path, null);
                ok = true;
            } catch (Exception e) {
            }

        }

        return ok;
    }

    /**
     * Inserts every non-null note inside one transaction with plain INSERT statements and does not
     * check for existing ids. An exception rolls the transaction back in the finally block and
     * propagates to the caller. A null path yields false because openDatabase returns null.
     */
    static public boolean add(NotesLocalInfo[] infos, String path) {
        if (infos == null || infos.length == 0)
            return false;


        boolean ok = false;

        SQLiteDatabase database = openDatabase(path);
        if (database != null) {
            database.beginTransaction();
            try {
                for (int i = 0; i < infos.length; i++) {
                    NotesLocalInfo info = infos[i];
                    if (info == null)
                        continue;

                    String xml = Utils.makeNotesInfoNode(info);
                    if (xml != null && xml.length() > 0)
                        xml = xml.replace("'", "''");
                    String sql = "insert into " + TABLE + " (" + FIELD_ID
                            + "," + FIELD_XML
                            + ") values ('" + info.id
                            + "','" + xml
                            + "')";
                    database.execSQL(sql);
                    setMap(path, null);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            ok = true;
        }
        return ok;
    }

    /**
     * Returns the shared database for the directory and creates the directory if it is missing. A
     * different path closes the current connection first. When no notes.db file exists yet, the
     * bundled asset is copied there; then the notes table and its id and xml columns are created
     * if absent. Returns null on any exception.
     */
    private static SQLiteDatabase openDatabase(String path) {
        if (path == null)
            return null;
        File file = new File(path);

        if (!file.exists() && !file.mkdirs()) {
            return null;
        }
        // Reuse requires the same path and a non-null connection.
        if (dbPath != null && dbPath.equals(path) && database != null) {
            return database;
        }

        try {
            if (database != null && database.isOpen())
                database.close();
            // Cleared before reopening so that a failure below leaves no stale connection behind
            // for reuse.
            database = null;

            file = new File(path + "/" + DBNAME);
            if (!file.exists()) {  // 第一次运行应用程序时，拷贝数据库到手机
                // Copy failures are ignored and opening goes ahead regardless.
                try {

                    InputStream is = Main.getInstance().getContext().getAssets().open(DBNAME);//拿到资产包管理对象
                    FileOutputStream fos = new FileOutputStream(file);
                    //拷贝数据
                    byte[] buffer = new byte[1024 * 10];//每次读取的内容大小
                    int count = 0;
                    // Copies in 10 KB chunks until read reports the end of the stream.
                    while ((count = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                    }
                    is.close();
                    fos.close();
                } catch (Exception e) {
                }
            }

            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path + "/" + DBNAME,
                    null);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "(" +
                    FIELD_ID + " integer, " +
                    FIELD_XML + " varchar)");

            if (db != null) {
                Cursor cursor = db.query(TABLE, null, null, null, null,
                        null, null);
                // The query only supplies the column header, so the cursor is closed straight
                // away.
                String names[] = cursor.getColumnNames();
                cursor.close();
                String namesstring = "";
                if (names != null) {
                    for (int i = 0; i < names.length; i++)
                        namesstring += names[i] + ",";
                }
                // Tests the comma-joined names by substring. For example, "id,xml," contains both
                // names, so neither ALTER runs; a table lacking one of them gets that column
                // added.
                if (!namesstring.contains(FIELD_ID))
                    db.execSQL("ALTER TABLE " + TABLE
                            + " ADD " + FIELD_ID + " integer");
                if (!namesstring.contains(FIELD_XML))
                    db.execSQL("ALTER TABLE " + TABLE
                            + " ADD " + FIELD_XML + " varchar");
                // Only a fully prepared database is stored and tagged with its path.
                database = db;
                dbPath = path;
                return db;
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return null;

    }

    /**
     * Unlike add, this does not create the directory; a missing directory returns false. All rows
     * are removed and the cache is reset.
     */
    static public boolean clear(String path) {
        boolean ok = false;
        if (path == null)
            return false;
        File file = new File(path);

        if (!file.exists() || !file.isDirectory()) {
            return false;
        }
        SQLiteDatabase database = openDatabase(path);
        if (database != null) {
            try {
                database.delete(TABLE, null, null);
                setMap(path, null);
                ok = true;
            } catch (Exception e) {
            }

        }

        return ok;
    }

    /**
     * Removes every row whose id matches the note's id. Unlike add, it requires an existing
     * directory; exceptions are swallowed and give false.
     */
    static public boolean delete(NotesLocalInfo info, String path) {
        boolean ok = false;
        if (path == null)
            return false;
        File file = new File(path);

        if (info == null || !file.exists() || !file.isDirectory()) {
            return false;
        }
        SQLiteDatabase database = openDatabase(path);
        if (database != null) {
            try {

                database.delete(TABLE, FIELD_ID + "=?",
                        new String[]{String.valueOf(info.id)});
                setMap(path, null);
                ok = true;
            } catch (Exception e) {
            }

        }

        return ok;
    }

    /**
     * Performs the same deletion keyed by a string id bound as the parameter; ok starts true and
     * becomes false only on an exception or when no database opens.
     */
    static public boolean delete(String id, String path) {
        boolean ok = true;
        if ((path == null || id == null))
            return false;
        File file = new File(path);

        if (id == null || !file.exists() || !file.isDirectory()) {
            return false;
        }
        SQLiteDatabase database = openDatabase(path);
        if (database != null) {
            try {
                database.delete(TABLE, FIELD_ID + "=?",
                        new String[]{String.valueOf(id)});
                setMap(path, null);
            } catch (Exception e) {
                ok = false;
            }

        } else
            ok = false;

        return ok;
    }

    // 检查是否已经存在该id的信息
    static public boolean exist(String path, long id) {
        NotesLocalInfo[] infos = getCachedNotes(path);
        if (infos == null)
            infos = getNotes(path);
        if (infos != null) {

            for (int j = 0; j < infos.length; j++) {
                if (infos[j].id == id)
                    return true;
            }
        }
        return false;
    }

    /**
     * Counts rows in SQL instead of using the cache; returns 0 when the database cannot be opened
     * or the query fails.
     */
    static public int getNoteCount(String path) {
        SQLiteDatabase database = openDatabase(path);

        if (database != null) {
            try {
                Cursor cursor = database.rawQuery("select count(*) from "
                        + TABLE, null);

                if (cursor != null) {
                    cursor.moveToFirst();

                    int count = cursor.getInt(0);
                    cursor.close();
                    return count;
                }
            } catch (Exception e) {

            }
        }

        return 0;
    }

    /**
     * Returns the parsed notes for a directory, from the cache when present and otherwise by
     * reading every row while holding the lock. Returns null for a null path, a directory that
     * cannot be created, a query failure or an empty table; only a non-empty result is cached.
     */
    static public NotesLocalInfo[] getNotes(String path) {
        if (path == null)
            return null;
        File file = new File(path);

        if (!file.exists() && !file.mkdirs()) {
            return null;
        }
        NotesLocalInfo[] result = null;
        synchronized (lock) {
            result = getCachedNotes(path);
            if (result != null)
                return result;
            ArrayList<NotesLocalInfo> list = new ArrayList<NotesLocalInfo>();
            SQLiteDatabase database = openDatabase(path);
            if (database != null) {
                try {
                    Cursor cursor = database.query(TABLE, null, null, null,
                            null, null, null, null);

                    if (cursor != null) {
                        cursor.moveToFirst();

                        int columns = cursor.getColumnCount();

                        // Each row yields at most one note, the first element parsed from its xml
                        // column; rows that yield no note are skipped.
                        while (!cursor.isAfterLast()) {
                            NotesLocalInfo info = null;
                            for (int j = 0; j < columns; j++) {

                                if (cursor.getColumnName(j).equals(FIELD_XML)) {
                                    ArrayList<NotesLocalInfo> parsedInfo = Utils
                                            .parseXml(cursor.getString(j));
                                    if (parsedInfo != null && parsedInfo.size() > 0)
                                        info = parsedInfo.get(0);


                                }
                            }

                            if (info != null) {

                                list.add(info);
                            }
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }

                } catch (Exception e) {
                    // Returns without caching, so the next call tries the read again.
                    return null;
                }

            }


            if (list.size() > 0)
                result = list.toArray(new NotesLocalInfo[list.size()]);
            if (result != null) {
                setMap(path, result);
            }
        }
        return result;

    }


    /**
     * Rewrites the id and xml of each non-null note in the row that has its id, inside one
     * transaction; a note without a row changes nothing. Exceptions roll back and propagate, and
     * the cache is cleared only after a committed batch.
     */
    static public boolean update(NotesLocalInfo[] infos, String path) {
        if (path == null || infos == null || infos.length == 0)
            return false;
        File file = new File(path);

        if (!file.exists() && !file.mkdirs()) {
            return false;
        }
        boolean ok = false;
        SQLiteDatabase database = openDatabase(path);
        if (database != null) {
            database.beginTransaction();
            try {
                for (int i = 0; i < infos.length; i++) {
                    NotesLocalInfo info = infos[i];
                    if (info == null)
                        continue;
                    String xml = Utils.makeNotesInfoNode(info);
                    if (xml != null && xml.length() > 0)
                        xml = xml.replace("'", "''");

                    String sql = "update " + TABLE + " set " + FIELD_ID + "='"
                            + info.id + "'," + FIELD_XML + "='" + xml
                            + "' where " + FIELD_ID + "=" + info.id;
                    database.execSQL(sql);

                }

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            setMap(path, null);
            ok = true;
        }

        return ok;

    }

    /**
     * Joins the strings with commas and no trailing separator; for example {"a","b"} gives "a,b",
     * and null gives an empty string.
     */
    public static String stringArrayToString(String[] stringArray) {
        String strs = "";
        if (stringArray != null) {
            for (int i = 0; i < stringArray.length; i++) {
                if (i > 0) {
                    strs += ",";
                }
                strs += stringArray[i];
            }

        }
        return strs;
    }


}
