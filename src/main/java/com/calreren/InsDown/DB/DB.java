/*
 * Keeps download history, URL claims and a download counter in one SQLite database behind a lazily
 * created singleton. getInstance opens a DatabaseHelper once, and each public method except
 * setDownloadInfo's null case first calls chkDB to reopen the connection if the helper or handle
 * is gone, then queries the shared static mDb. Rows move between InstaData objects and the
 * database by reflection over public fields: setContentValue for writes and insertValue for reads,
 * with field names used as column names. Most failures are caught and logged, so callers get a
 * default return value rather than an exception.
 */
package com.calreren.InsDown.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Pair;

import com.calreren.InsDown.Model.InstaData;
import com.calreren.InsDown.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DB {
    /**
     * Static, so every DB object shares this handle; open(true) replaces it, and close nulls only
     * the helper, not this field.
     */
    private static SQLiteDatabase mDb;
    private static DatabaseHelper mDbHelper = null;
    /**
     * close does not clear this, so later getInstance calls return the same object and rely on
     * chkDB to reopen the database.
     */
    private static DB dB = null;
    private Context mContext;
    /**
     * Lock taken by deleteAll only; the other methods run without it.
     */
    private Object mSync = new Object();

    /**
     * Private; instances come from getInstance, which also opens the database.
     */
    private DB(Context ctx) {
        mContext = ctx;
    }

    private DB open() throws SQLException {
        return open(false);
    }

    /**
     * With is_force false this opens only when no helper exists; with true it always builds a new
     * helper and writable handle, replacing the previous helper reference.
     */
    private DB open(boolean is_force) throws SQLException {
        if (mDbHelper == null || is_force == true) {
            mDbHelper = new DatabaseHelper(mContext);
            mDb = mDbHelper.getWritableDatabase();
        }
        return this;
    }

    /**
     * Ends any pending transaction first; endTransaction without setTransactionSuccessful rolls it
     * back. If a thread holds the handle's lock, it waits 500 ms once and then closes the helper
     * regardless.
     */
    public DB close() throws SQLException {
        endDBTransaction();
        if (mDb != null && mDb.isOpen() && !DbLockeClose()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
        return this;
    }

    /**
     * Closes mDb only when no thread holds its lock; returns true when it closed, and false when
     * mDb is null or locked.
     */
    private boolean DbLockeClose() {
        boolean isClose = false;
        if (mDb != null) {
            if (!mDb.isDbLockedByCurrentThread() && !mDb.isDbLockedByOtherThreads()) {
                mDb.close();
                isClose = true;
            }
        }
        return isClose;
    }

    /**
     * Commits or rolls back whatever transaction is pending, depending on whether it was marked
     * successful; every error is swallowed, so callers can use it in finally blocks.
     */
    private void endDBTransaction() {
        try {
            if (mDb != null) {
                if (mDb.isOpen()) {
                    if (mDb.inTransaction()) {
                        mDb.endTransaction();
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reopens when close cleared the helper, the handle was never set, or the handle was closed.
     * Errors are swallowed, so a failed reopen shows up as an exception at the caller's first use
     * of mDb.
     */
    private void chkDB() {
        try {
            if (mDbHelper == null) {
                open(true);
            }
            if (mDb == null) {
                open(true);
            }

            if (!mDb.isOpen()) {
                open(true);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Maps a table name, case-insensitively, to its column list; only the history table has one,
     * and any other name yields null.
     */
    private String[] getColumns(String table) {
        String[] rtn = null;
        if (table.equalsIgnoreCase(DBConfig.TB_FM_HISTORY)) {
            rtn = DBConfig.COS_HISTORY_INFO;
        }
        return rtn;
    }

    /**
     * Copies from val only the columns listed for table, dropping null values and unknown keys,
     * and re-puts each with its own type so ContentValues keeps the SQLite type. Number subclasses
     * not matched earlier fall back to intValue, and anything else becomes its toString. For a
     * table with no column list, iterating the null array throws NullPointerException.
     */
    private ContentValues checkValues(String table, ContentValues val) {
        ContentValues values = new ContentValues();
        String[] cols = getColumns(table);
        for (String col : cols) {
            Object obj = val.get(col);
            if (obj == null) {
                continue;
            }
            try {
                if (obj instanceof String) {
                    values.put(col, obj.toString());
                } else if (obj instanceof Long) {
                    values.put(col, ((Number) obj).longValue());
                } else if (obj instanceof Integer) {
                    values.put(col, ((Number) obj).intValue());
                } else if (obj instanceof Short) {
                    values.put(col, ((Number) obj).shortValue());
                } else if (obj instanceof Byte) {
                    values.put(col, ((Number) obj).byteValue());
                } else if (obj instanceof Double) {
                    values.put(col, ((Number) obj).doubleValue());
                } else if (obj instanceof Float) {
                    values.put(col, ((Number) obj).floatValue());
                } else if (obj instanceof Boolean) {
                    values.put(col, ((Boolean) obj));
                } else if (obj instanceof byte[]) {
                    values.put(col, (byte[]) obj);
                } else if (obj instanceof Number) {
                    values.put(col, ((Number) obj).intValue());
                } else {
                    values.put(col, obj.toString());
                }
            } catch (Exception ex) {
                values.put(col, obj.toString());
            }
        }
        return values;
    }

    private static ContentValues setContentValue(Object obj) {
        return setContentValue(obj, null);
    }

    /**
     * Fields whose type name contains List or Bitmap are skipped, and so are null fields. A field
     * whose toString is empty is also skipped unless its name is in vital_column
     * (case-insensitive), so empty strings are stored only for those columns. Primitives are put
     * with their own type, while char and every other type are stored as toString. Any reflection
     * error ends the loop and returns the values gathered so far.
     */
    private static ContentValues setContentValue(Object obj, String[] vital_column) {
        ContentValues value = new ContentValues();
        try {
            for (Field f : obj.getClass().getFields()) {
                String name = f.getType().getSimpleName();
                if (name.contains("List") || name.contains("Bitmap")) {
                    continue;
                }

                Object chk = f.get(obj);
                if (f.get(obj) == null) {
                    continue;
                }
                String str = chk.toString();
                if (str.length() == 0) {
                    boolean is_continue = true;
                    if (vital_column != null) {
                        for (String s : vital_column) {
                            if (s.equalsIgnoreCase(f.getName())) {
                                is_continue = false;
                                break;
                            }
                        }
                    }
                    if (is_continue) {
                        continue;
                    }
                }
                if (name.equals("byte")) {
                    value.put(f.getName(), f.getByte(obj));
                } else if (name.equals("short")) {
                    value.put(f.getName(), f.getShort(obj));
                } else if (name.equals("int")) {
                    value.put(f.getName(), f.getInt(obj));
                } else if (name.equals("long")) {
                    value.put(f.getName(), f.getLong(obj));
                } else if (name.equals("float")) {
                    value.put(f.getName(), f.getFloat(obj));
                } else if (name.equals("double")) {
                    value.put(f.getName(), f.getDouble(obj));
                } else if (name.equals("char")) {
                    value.put(f.getName(), f.get(obj).toString());
                } else if (name.equals("boolean")) {
                    value.put(f.getName(), f.getBoolean(obj));
                } else if (name.equals("String")) {
                    value.put(f.getName(), f.get(obj).toString());
                } else {
                    value.put(f.getName(), f.get(obj).toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Fills obj's public fields from the cursor's current row, matching field names to column
     * names and skipping fields that have no such column. Only IllegalArgumentException and
     * IllegalAccessException are caught per field; any other exception propagates to the caller.
     */
    private static void insertValue(Object obj, Cursor c) {
        for (Field f : obj.getClass().getFields()) {
            String name = f.getType().getSimpleName();
            if (c.getColumnIndex(f.getName()) < 0) {
                continue;
            }

            try {
                if (name.equals("byte")) {
                    f.set(obj, c.getBlob(c.getColumnIndexOrThrow(f.getName())));
                } else if (name.equals("short")) {
                    f.set(obj, c.getShort(c.getColumnIndexOrThrow(f.getName())));
                } else if (name.equals("int")) {
                    f.set(obj, c.getInt(c.getColumnIndexOrThrow(f.getName())));
                } else if (name.equals("long")) {
                    f.set(obj, c.getLong(c.getColumnIndexOrThrow(f.getName())));
                } else if (name.equals("float")) {
                    f.set(obj, c.getFloat(c.getColumnIndexOrThrow(f.getName())));
                } else if (name.equals("double")) {
                    f.set(obj, c.getDouble(c.getColumnIndexOrThrow(f.getName())));
                } else if (name.equals("char")) {
                    f.set(obj, c.getString(c.getColumnIndexOrThrow(f.getName())));
                } else if (name.equals("boolean")) {
                    // Booleans are read as text: only "true" or "1" count as true, so "0", "false"
                    // or any other text gives false.
                    String temp = c.getString(c.getColumnIndexOrThrow(f.getName()));
                    if (temp.equals("true") || temp.equals("1")) {
                        f.set(obj, true);
                    } else {
                        f.set(obj, false);
                    }
                } else if (name.equals("String")) {
                    f.set(obj, c.getString(c.getColumnIndexOrThrow(f.getName())));
                } else if (name.equals("List")) {
                    continue;//생략
                } else {
                    System.out.println("#### name : " + name);
                    f.set(obj, c.getString(c.getColumnIndexOrThrow(f.getName())));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On the first call this creates and opens the singleton with the given Context; later calls
     * ignore ctx and return the same instance.
     */
    public static DB getInstance(Context ctx) {
        if (dB == null) {
            dB = new DB(ctx).open();
        }
        return dB;
    }

    /**
     * Removes every row of the history table while holding mSync; failures are ignored silently.
     */
    public void deleteAll() {
        synchronized (mSync) {

            SQLiteQueryBuilder query = new SQLiteQueryBuilder();
            query.setTables(DBConfig.TB_FM_HISTORY);

            try {
                chkDB();
                mDb.delete(DBConfig.TB_FM_HISTORY, null, null);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Upserts a history row keyed by downloadURL inside a transaction: it updates first and
     * inserts only when no row matched. For example, a stored URL updates its row and skips the
     * insert, while a new URL matches 0 rows and gets a fresh row with schema defaults filling the
     * omitted columns. A null item does nothing.
     */
    public void setDownloadInfo(InstaData downloadItem) {

        if (downloadItem != null) {

            chkDB();
            try {
                mDb.beginTransaction();

                ContentValues values = setContentValue(downloadItem);
                // Dropping no keeps the autoincrement key from being overwritten on update or
                // forced on insert.
                values.remove(DBConfig.CO_HISTORY_NO);
                downloadItem.removeDBNotFiled(values);

                Log.d("values : " + values);
                if (mDb.update(DBConfig.TB_FM_HISTORY, values, DBConfig.CO_HISTORY_DOWNLOADURL + "=? ", new String[]{downloadItem.downloadURL}) < 1) {
                    long result = mDb.insertOrThrow(DBConfig.TB_FM_HISTORY, null, values);
                    Log.i("mDb insert result : " + result);
                }

                // Marks success only after both writes, so an exception from insertOrThrow leaves
                // the transaction unmarked and endDBTransaction rolls it back.
                mDb.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e("DBERROR : " + e.getMessage());
            } finally {
                endDBTransaction();
            }
        }
    }

    /**
     * Writes original.notdownload into every history row with the same downloadURL, then reads
     * those rows back into new InstaData objects that are only used for logging. It always returns
     * null; the update count is only logged.
     */
    public Pair<String, String> updateDownloadInfo(InstaData original) {
        chkDB();
        try {
            ContentValues values = new ContentValues();
            values.put(DBConfig.CO_HISTORY_NOTDOWNLOAD, original.notdownload);
            Log.d("values : " + values);
            // Concatenating with "" turns a null downloadURL into the text "null", so the bind
            // argument is never null.
            long result = mDb.update(DBConfig.TB_FM_HISTORY, values, DBConfig.CO_HISTORY_DOWNLOADURL + "=? ", new String[]{original.downloadURL + ""});

            Log.d("downloadurl update : " + result);

            String query = "select * from " + DBConfig.TB_FM_HISTORY + " where " + DBConfig.CO_HISTORY_DOWNLOADURL + " = ?";
            Cursor cursor = mDb.rawQuery(query, new String[]{original.downloadURL + ""});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        InstaData set = new InstaData();
                        insertValue(set, cursor);
                        Log.d("set downloadurl : " + set.downloadURL);
                        cursor.moveToNext();
                    }
                }
            }
            cursor.close();

            if (result < 1) {
                Log.e("mDb insert result : " + result);
            }
        } catch (Exception e) {
            Log.e("DBERROR : " + e.getMessage());
        }
        return null;
    }

    /**
     * Runs the delete through rawQuery and getCount, and returns true once the cursor is closed,
     * or false if anything threw. The long is appended directly, so it adds only digits and a sign
     * to the SQL.
     */
    public boolean deleteDownloadInfo(long downloadNo) {
        chkDB();
        boolean rtn = false;
        try {
            String query = "delete from " + DBConfig.TB_FM_HISTORY + " where " + DBConfig.CO_HISTORY_NO + "=" + downloadNo;
            Log.d("query : " + query);
            Cursor cursor = mDb.rawQuery(query, null);
            Log.d("cursor size : " + cursor.getCount());
            cursor.close();
            result:
            {
                rtn = true;
            }
        } catch (Exception e) {
            Log.e("DBERROR : " + e.getMessage());
        }
        return rtn;
    }

    /**
     * Returns at most the 100 newest history rows, highest no first, each as a new InstaData. An
     * error returns the rows read before it, possibly none.
     */
    public ArrayList<InstaData> getDownloadList() {
        ArrayList<InstaData> result = new ArrayList<>();
        String query = "select * from " + DBConfig.TB_FM_HISTORY + " order by " + DBConfig.CO_HISTORY_NO + " desc limit 100";
        try {
            chkDB();
            Cursor cursor = mDb.rawQuery(query, null);
            Log.d("cursor size : " + cursor.getCount());
            result:
            {
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            InstaData set = new InstaData();
                            insertValue(set, cursor);
                            result.add(set);

                            cursor.moveToNext();
                        }
                    }
                }
            }
            cursor.close();
        } catch (Exception ex) {
            Log.exception(ex);
        }
        return result;
    }

    /**
     * The loop overwrites set for each match, so the last row read decides, which is the lowest no
     * because of the descending order. Example: rows no 5 with -1 and no 3 with 1 are read 5 then
     * 3, so 1 decides and the result is false. The result is true when that value is -1, when no
     * row matches, or on error.
     */
    public boolean getDownloadList(String downloadurl) {
        boolean rtn = true;
        InstaData set = null ;
        String query = "select * from " + DBConfig.TB_FM_HISTORY + " where " + DBConfig.CO_HISTORY_DOWNLOADURL + " = ? order by " + DBConfig.CO_HISTORY_NO + " desc limit 100";
        try {
            chkDB();
            Cursor cursor = mDb.rawQuery(query, new String[]{downloadurl + ""});
            Log.d("cursor size : " + cursor.getCount());
            result:
            {
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            set = new InstaData();
                            insertValue(set, cursor);

                            cursor.moveToNext();
                        }

                        Log.d("set.notdownload : " + set.notdownload );
                        if(set.notdownload != -1){
                            rtn = false;
                        }
                    }
                }
            }
            cursor.close();
        } catch (Exception ex) {
            Log.exception(ex);
        }

        return rtn;
    }

    /**
     * Returns notdownload of the matching row with the lowest no, decided by the same
     * last-row-wins loop. It returns 0 when no row matches or on error, the same as a stored 0.
     */
    public int getDownloadStatus(String downloadurl) {
        InstaData set = null ;
        String query = "select * from " + DBConfig.TB_FM_HISTORY + " where " + DBConfig.CO_HISTORY_DOWNLOADURL + " = ? order by " + DBConfig.CO_HISTORY_NO + " desc limit 100";
        try {
            chkDB();
            Cursor cursor = mDb.rawQuery(query, new String[]{downloadurl + ""});
            Log.d("cursor size : " + cursor.getCount());
            result:
            {
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            set = new InstaData();
                            insertValue(set, cursor);

                            cursor.moveToNext();
                        }

                        Log.d("set.notdownload : " + set.notdownload );
                        cursor.close();
                        // Closes the cursor here because this return skips the close further down.
                        return set.notdownload;
                    }
                }
            }
            cursor.close();
        } catch (Exception ex) {
            Log.exception(ex);
        }

        return 0;

    }

    /**
     * Claims a URL by inserting it into downloadCheck, whose primary key is downloadURL. It
     * returns true when the insert succeeds and false when it throws, as it does for a URL still
     * claimed because removecheckDownloadURL has not released it. An insert returns no rows, so
     * the count check normally falls through to true.
     */
    public boolean checkDownloadURL(String url) {
        boolean rtn = false;

        Log.d("checkURL insert : " + url);

        String query = "insert into " + DBConfig.TB_FM_DOWNLOADCHECK + " (" + DBConfig.CO_HISTORY_DOWNLOADURL + ") VALUES (?)";
        try {
            chkDB();
            // the insert runs when the cursor is first read; a duplicate url throws
            Cursor cursor = mDb.rawQuery(query, new String[]{url + ""});
            Log.d("cursor size : " + cursor.getCount());
            result:
            {
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.close();
                        return rtn;
                    }
                }
            }
            cursor.close();
            rtn = true;
        } catch (Exception e) {
            Log.exception(e);
        }
        return rtn;
    }

    /**
     * Releases a claim made by checkDownloadURL. It returns false once the delete has run and true
     * only if something threw, the reverse of checkDownloadURL's sense. Deleting a URL that was
     * never claimed still returns false.
     */
    public boolean removecheckDownloadURL(String url) {
        boolean rtn = true;
        Log.d("checkURL : " + url);

        String query = "delete from " + DBConfig.TB_FM_DOWNLOADCHECK + " where "+ DBConfig.CO_HISTORY_DOWNLOADURL +"=?";
        try {
            chkDB();
            Cursor cursor = mDb.rawQuery(query, new String[]{url + ""});
            Log.d("cursor size : " + cursor.getCount());
            result:
            {
                if (cursor != null) {
                    cursor.getCount();
                }
            }
            cursor.close();
            rtn = false;
        } catch (Exception e) {
            Log.exception(e);
        }
        return rtn;
    }

    /**
     * Inserts count only when the counter table has no rows, so calling this on every start keeps
     * an existing value. initCount is only logged; the insert itself puts count as text, which
     * SQLite converts by the column's INTEGER affinity.
     */
    public void initDownloadCount(String count) {
        Log.d("-- DB initDownloadCount");
        String initCount = "insert into "+ DBConfig.TB_FM_DOWNCOUNT + " (" + DBConfig.CO_DOWNLOAD_COUNT + ") VALUES (" + count + ")";
        String totalcount = "select count(*) from " + DBConfig.TB_FM_DOWNCOUNT;
        try {

            chkDB();
            Cursor cursor = mDb.rawQuery(totalcount, null);
            result:
            {
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int rowcount = cursor.getInt(0);
                        cursor.close();
                        if(rowcount == 0){
                            Log.d("-- DB init : " + initCount);
                            ContentValues values = new ContentValues();
                            values.put(DBConfig.CO_DOWNLOAD_COUNT, count);
                            mDb.insert(DBConfig.TB_FM_DOWNCOUNT, null, values);
                        }else{
                            Log.d("-- DB init : " + rowcount);
                        }
                    }else{
                        cursor.close();
                    }
                }
            }
        } catch (Exception ex) {
            Log.exception(ex);
        }
    }

    /**
     * Reads the first column of the first counter row, adds addcount (negative to subtract),
     * clamps at 0, and writes the result to every row. For example, a stored 3 with addcount -5
     * gives -2, which is stored as 0. With no row, the sum starts from 0 and the update changes
     * nothing, yet the computed value is still returned.
     */
    public int addDownloadCount(int addcount) {
        int count = 0;

        Log.d("-- DB addDownloadCount");

        String getcountquery = "select * from " + DBConfig.TB_FM_DOWNCOUNT;

        try {
            chkDB();
            Cursor cursor = mDb.rawQuery(getcountquery, null);
            Log.d("--cursor size : " + cursor.getCount());
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                }
            }
            cursor.close();

            count += addcount;
            if(count < 0) count = 0;

            ContentValues values = new ContentValues();
            values.put(DBConfig.CO_DOWNLOAD_COUNT, count);

            long result = mDb.update(DBConfig.TB_FM_DOWNCOUNT, values, null, null);
            Log.d("downloadurl update : " + result);
            Log.d("count : " + count);
        } catch (Exception ex) {
            Log.exception(ex);
        }
        return count;
    }

    /**
     * Returns the stored counter, or 0 on error. When isDownload is true it first uses one up,
     * storing and returning the value one lower but never below 0: for example, 1 becomes 0 and 0
     * stays 0.
     */
    public int getDownloadCount(boolean isDownload) {
        int rtn = 0;
        Log.d("-- DB getDownloadCount");
        int count = 0;
        String getcountquery = "select * from " + DBConfig.TB_FM_DOWNCOUNT;

        try {
            chkDB();
            Cursor cursor = mDb.rawQuery(getcountquery, null);
            Log.d("--cursor size : " + cursor.getCount());
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    count = cursor.getInt(0);
                }
            }
            cursor.close();

            if(isDownload == true) {
                --count;
                if(count < 0) count = 0;

                ContentValues values = new ContentValues();
                values.put(DBConfig.CO_DOWNLOAD_COUNT, count);

                long result = mDb.update(DBConfig.TB_FM_DOWNCOUNT, values, null, null);
                Log.d("downloadurl update : " + result);
            }
            Log.d("count : " + count);
            rtn = count;
        } catch (Exception ex) {
            Log.exception(ex);
        }
        return rtn;
    }

    /**
     * Opens the database file named in DBConfig at DB_VERSION; it creates the three tables on
     * first creation and applies a fixed list of statements on upgrade.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DBConfig.DB_NAME, null, DBConfig.DB_VERSION);
        }

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            return super.getWritableDatabase();
        }

        @Override
        public synchronized void close() {
            super.close();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DBConfig.CREATE_TB_HISTORY);
            db.execSQL(DBConfig.CREATE_TB_DOWNLOADCHECK);
            db.execSQL(DBConfig.CREATE_TB_DOWNLOADINFO);
        }

        /**
         * Runs each statement separately and logs failures without stopping, so one failing ALTER,
         * such as adding a column that already exists, does not block the rest.
         */
        private void execRawQuery(SQLiteDatabase db, String[] queries) {
            if (queries != null) {
                for (int i = 0; i < queries.length; i++) {
                    try {
                        db.execSQL(queries[i]);
                    } catch (Exception e) {
                        Log.exception(e);
                    }
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("Upgrading database from version " +
                    oldVersion + " to " +
                    newVersion + ", which will destroy all old data");
            List<String> arrSql = new ArrayList<String>();
            String sql;
            //쿼리 추가

            sql = "alter table history add column notdownload INTEGER DEFAULT 1";
            arrSql.add(sql);

            sql = DBConfig.CREATE_TB_DOWNLOADCHECK;
            arrSql.add(sql);

            sql = DBConfig.CREATE_TB_DOWNLOADINFO;
            arrSql.add(sql);

            sql = "alter table " + DBConfig.TB_FM_DOWNLOADCHECK + " add column " + DBConfig.CO_HISTORY_DATE + " DATETIME DEFAULT (datetime('now','localtime'))";
            arrSql.add(sql);

            execRawQuery(db, arrSql.toArray(new String[arrSql.size()]));
        }
    }
}
