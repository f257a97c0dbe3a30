/*
 * Names the SQLite file, schema version, tables and columns, and holds the CREATE statements that
 * DB's helper runs in onCreate and onUpgrade.
 */
package com.calreren.InsDown.DB;

public class DBConfig {

    public static final String DB_NAME = "insta.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases at the next open.
     */
    public static final int DB_VERSION = 7;

    public static final String TB_FM_HISTORY = "history";
    public static final String TB_FM_DOWNLOADCHECK = "downloadCheck";
    /**
     * Table holding the download counter, created by CREATE_TB_DOWNLOADINFO.
     */
    public static final String TB_FM_DOWNCOUNT = "tb_downloadcount";

    /**
     * DB maps these names to public field names by reflection, so renaming a column here also
     * requires renaming the matching field.
     */
    public static final String CO_HISTORY_NO = "no";
    public static final String CO_HISTORY_DATE = "reg_date";
    public static final String CO_HISTORY_ISVIDEO = "isVideo";
    public static final String CO_HISTORY_NAME = "name";
    public static final String CO_HISTORY_DOWNLOADURL = "downloadURL";
    public static final String CO_HISTORY_VIDEOTHUMBNAIL = "videothumbnail";
    public static final String CO_HISTORY_NOTDOWNLOAD = "notdownload";
    public static final String CO_HISTORY_ORIGIANL = "origianl";
    public static final String CO_DOWNLOAD_COUNT = "downloadcount";

    /**
     * Column list that checkValues uses for the history table.
     */
    public static final String[] COS_HISTORY_INFO = {CO_HISTORY_NO, CO_HISTORY_DATE, CO_HISTORY_ISVIDEO
            , CO_HISTORY_NAME, CO_HISTORY_DOWNLOADURL, CO_HISTORY_VIDEOTHUMBNAIL, CO_HISTORY_NOTDOWNLOAD ,CO_HISTORY_ORIGIANL};

    /**
     * no autoincrements; reg_date defaults to local time, isVideo to -1 and notdownload to 1.
     */
    public static final String CREATE_TB_HISTORY = "CREATE TABLE IF NOT EXISTS " + TB_FM_HISTORY + " (" +
            CO_HISTORY_NO + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CO_HISTORY_DATE + " DATETIME DEFAULT (datetime('now','localtime')), " +
            CO_HISTORY_ISVIDEO + " NUMERIC DEFAULT (-1), " +
            CO_HISTORY_NAME + " TEXT DEFAULT ('') ," +
            CO_HISTORY_DOWNLOADURL + " TEXT DEFAULT ('') ," +
            CO_HISTORY_VIDEOTHUMBNAIL + " TEXT DEFAULT ('') ," +
            CO_HISTORY_NOTDOWNLOAD + " INTEGER DEFAULT 1, " +
            CO_HISTORY_ORIGIANL + " TEXT DEFAULT ('')" +
            ");";

    /**
     * downloadURL is the primary key, which makes a second checkDownloadURL insert of the same URL
     * fail.
     */
    public static final String CREATE_TB_DOWNLOADCHECK = "CREATE TABLE IF NOT EXISTS " + TB_FM_DOWNLOADCHECK + " (" + CO_HISTORY_DOWNLOADURL + " VARCHAR(200) DEFAULT ('') NOT NULL PRIMARY KEY," +
            CO_HISTORY_DATE + " DATETIME DEFAULT (datetime('now','localtime')));";

    /**
     * A counter row inserted without a value starts at 30.
     */
    public static final String CREATE_TB_DOWNLOADINFO = "CREATE TABLE IF NOT EXISTS " + TB_FM_DOWNCOUNT + " (" + CO_DOWNLOAD_COUNT + " INTEGER DEFAULT 30" +
            ");";
}
