/*
 * Builds the CREATE TABLE statements for a local SQLite log database once, in a static
 * initializer, and runs them when the database file is first created. Each statement is assembled
 * in its own shared StringBuilder in a fixed order: the table's own columns, then the seven
 * untyped obj columns from appendObjColumns, then the closing parenthesis. The constructor fixes
 * the file name and schema version 1. onCreate turns every builder into SQL with toString and
 * executes it on the database that SQLiteOpenHelper hands over.
 */
package com.elrotro.mgarden.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Each builder holds one complete statement once the class has loaded, and onCreate only reads
     * them through toString. Appending to any of them later would change the SQL run for every
     * database created afterwards.
     */
    static final StringBuilder updateClassSql = new StringBuilder();
    static final StringBuilder updateChSql;
    static final StringBuilder recClassSql;
    static final StringBuilder recChSql;
    static final StringBuilder recWrongSql;
    static final StringBuilder chCoinSql;
    static final StringBuilder analyzeDataSql;
    static final StringBuilder coinLargeSql;
    static final StringBuilder learnLogSql;
    static final StringBuilder babyInfoSql;

    static
    {
        // IF NOT EXISTS makes a statement do nothing when its table is already present, so running
        // it against an existing table neither fails nor drops data.
        updateClassSql.append("CREATE TABLE IF NOT EXISTS ");
        updateClassSql.append("update_class");
        updateClassSql.append("(");
        // _id INTEGER PRIMARY KEY aliases SQLite's rowid, so an insert that leaves _id out gets
        // the next free id automatically.
        updateClassSql.append("_id INTEGER PRIMARY KEY,");
        updateClassSql.append("uid TEXT NOT NULL,");
        updateClassSql.append("u_cls_id TEXT NOT NULL,");
        updateClassSql.append("u_cls_is_comp INTEGER DEFAULT 0,");
        // LONG is not a SQLite type name. Under SQLite's affinity rules, a declared type without
        // INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB gets NUMERIC affinity, so whole-number
        // times are still stored as integers.
        updateClassSql.append("u_cls_total_time LONG,");
        updateClassSql.append("u_cls_total_time_swap LONG,");
        updateClassSql.append("u_cls_total_times INTEGER DEFAULT 0,");
        updateClassSql.append("u_cls_coin_can_get INTEGER,");
        updateClassSql.append("u_cls_score_avg INTEGER,");
        // Rows here default to is_need_sync = 1, so an insert that does not set it counts as
        // pending; analyze_data below defaults the same column to 0 instead.
        updateClassSql.append("is_need_sync INTEGER DEFAULT 1,");
        updateClassSql.append("modification_time LONG DEFAULT 0,");
        updateClassSql.append("u_cls_unlock_exp INTEGER DEFAULT 0,");
        updateClassSql.append("u_cls_max_exp INTEGER DEFAULT 0,");
        updateClassSql.append("u_cls_current_total_exp INTEGER DEFAULT 0,");
        updateClassSql.append("u_cls_medal_exp INTEGER DEFAULT 0,");
        updateClassSql.append("last_freeze_times INTEGER DEFAULT 0,");
        updateClassSql.append("last_freeze_time INTEGER DEFAULT 0,");
        updateClassSql.append("freeze INTEGER DEFAULT 0,");
        updateClassSql.append("unfreeze_alarm_time LONG,");
        updateClassSql.append("u_cls_total_times_last INTEGER DEFAULT 0,");
        // appendObjColumns must come last. The previous column text ends with a comma and the
        // helper's final column has none, so the only valid next append is the closing
        // parenthesis.
        appendObjColumns(updateClassSql);
        updateClassSql.append(");");

        updateChSql = new StringBuilder();
        updateChSql.append("CREATE TABLE IF NOT EXISTS ");
        updateChSql.append("update_ch");
        updateChSql.append("(");
        updateChSql.append("_id INTEGER PRIMARY KEY,");
        updateChSql.append("uid TEXT NOT NULL,");
        updateChSql.append("u_cls_id TEXT NOT NULL,");
        updateChSql.append("u_ch_id TEXT NOT NULL,");
        updateChSql.append("u_ch_is_comp INTEGER DEFAULT 0,");
        updateChSql.append("u_ch_total_time LONG,");
        updateChSql.append("u_ch_total_times INTEGER DEFAULT 0,");
        updateChSql.append("u_ch_coin_can_get INTEGER,");
        updateChSql.append("modification_time LONG DEFAULT 0,");
        updateChSql.append("u_ch_score_highest INTEGER,");
        updateChSql.append("is_need_sync INTEGER DEFAULT 1,");
        updateChSql.append("u_ch_total_times_last INTEGER DEFAULT 0,");
        appendObjColumns(updateChSql);
        updateChSql.append(");");

        recClassSql = new StringBuilder();
        recClassSql.append("CREATE TABLE IF NOT EXISTS ");
        recClassSql.append("rec_class");
        recClassSql.append("(");
        recClassSql.append("_id INTEGER PRIMARY KEY,");
        recClassSql.append("play_id TEXT NOT NULL,");
        recClassSql.append("uid TEXT NOT NULL,");
        recClassSql.append("u_cls_id TEXT NOT NULL,");
        recClassSql.append("u_be_start_time LONG,");
        recClassSql.append("u_be_end_time LONG,");
        recClassSql.append("u_cls_study_time LONG,");
        recClassSql.append("time LONG DEFAULT 0,");
        appendObjColumns(recClassSql);
        recClassSql.append(");");

        recChSql = new StringBuilder();
        recChSql.append("CREATE TABLE IF NOT EXISTS ");
        recChSql.append("rec_ch");
        recChSql.append("(");
        recChSql.append("_id INTEGER PRIMARY KEY,");
        recChSql.append("uid TEXT NOT NULL,");
        recChSql.append("play_id TEXT NOT NULL,");
        recChSql.append("u_cls_id TEXT NOT NULL,");
        recChSql.append("u_ch_id TEXT NOT NULL,");
        recChSql.append("u_be_start_time LONG,");
        recChSql.append("u_be_end_time LONG,");
        recChSql.append("u_be_ch_is_exist INTEGER DEFAULT 0,");
        recChSql.append("u_ch_wrong_time LONG DEFAULT 0,");
        recChSql.append("u_ch_wrong_times INTEGER DEFAULT 0,");
        recChSql.append("u_ch_score INTEGER,");
        recChSql.append("u_ch_coin INTEGER,");
        recChSql.append("time LONG DEFAULT 0,");
        appendObjColumns(recChSql);
        recChSql.append(");");

        recWrongSql = new StringBuilder();
        recWrongSql.append("CREATE TABLE IF NOT EXISTS ");
        recWrongSql.append("rec_wrong");
        recWrongSql.append("(");
        recWrongSql.append("_id INTEGER PRIMARY KEY,");
        recWrongSql.append("uid TEXT NOT NULL,");
        recWrongSql.append("play_id TEXT NOT NULL,");
        recWrongSql.append("u_cls_id TEXT NOT NULL,");
        recWrongSql.append("u_ch_id TEXT NOT NULL,");
        recWrongSql.append("study_id TEXT NOT NULL,");
        recWrongSql.append("u_study_wrong_times INTEGER DEFAULT 0,");
        recWrongSql.append("time LONG DEFAULT 0,");
        appendObjColumns(recWrongSql);
        recWrongSql.append(");");

        chCoinSql = new StringBuilder();
        chCoinSql.append("CREATE TABLE IF NOT EXISTS ");
        chCoinSql.append("ch_coin");
        chCoinSql.append("(");
        chCoinSql.append("_id INTEGER PRIMARY KEY,");
        chCoinSql.append("uid TEXT NOT NULL,");
        chCoinSql.append("u_cls_id TEXT NOT NULL,");
        chCoinSql.append("u_ch_id TEXT NOT NULL,");
        chCoinSql.append("u_time LONG,");
        chCoinSql.append("u_ch_coin INTEGER DEFAULT 0,");
        appendObjColumns(chCoinSql);
        chCoinSql.append(");");

        analyzeDataSql = new StringBuilder();
        analyzeDataSql.append("CREATE TABLE IF NOT EXISTS ");
        analyzeDataSql.append("analyze_data");
        analyzeDataSql.append("(");
        analyzeDataSql.append("_id INTEGER PRIMARY KEY,");
        analyzeDataSql.append("uid TEXT NOT NULL,");
        analyzeDataSql.append("u_be_click_id TEXT NOT NULL,");
        analyzeDataSql.append("u_be_click_times INTEGER DEFAULT 0,");
        analyzeDataSql.append("u_be_click_start_time LONG,");
        analyzeDataSql.append("u_be_click_end_time LONG,");
        analyzeDataSql.append("is_need_sync INTEGER DEFAULT 0,");
        appendObjColumns(analyzeDataSql);
        analyzeDataSql.append(");");

        coinLargeSql = new StringBuilder();
        coinLargeSql.append("CREATE TABLE IF NOT EXISTS ");
        coinLargeSql.append("coin_large");
        coinLargeSql.append("(");
        coinLargeSql.append("_id INTEGER PRIMARY KEY,");
        coinLargeSql.append("uid TEXT NOT NULL,");
        coinLargeSql.append("id TEXT NOT NULL,");
        coinLargeSql.append("coin_large TEXT NOT NULL,");
        coinLargeSql.append("coin_total INTEGER DEFAULT 0,");
        appendObjColumns(coinLargeSql);
        coinLargeSql.append(");");

        learnLogSql = new StringBuilder();
        learnLogSql.append("CREATE TABLE IF NOT EXISTS ");
        learnLogSql.append("learn_log");
        learnLogSql.append("(");
        learnLogSql.append("_id INTEGER PRIMARY KEY,");
        learnLogSql.append("uid TEXT NOT NULL,");
        learnLogSql.append("id TEXT NOT NULL,");
        learnLogSql.append("status INTEGER DEFAULT 0,");
        // event_id is UNIQUE, so a second insert with the same event_id fails with a constraint
        // error unless the insert uses a conflict clause.
        learnLogSql.append("event_id TEXT UNIQUE NOT NULL,");
        learnLogSql.append("description TEXT,");
        // This default applies to every insert that omits the column. datetime('now','localtime')
        // yields the local wall-clock time, strftime('%s', ...) turns it into a count of seconds,
        // and the result is stored as text because the column is declared TEXT.
        learnLogSql.append("event_time TEXT NOT NULL DEFAULT (strftime('%s',datetime('now','localtime'))),");
        learnLogSql.append("modified TEXT NOT NULL DEFAULT (strftime('%s',datetime('now','localtime'))),");
        learnLogSql.append("event TEXT,");
        learnLogSql.append("score TEXT,");
        appendObjColumns(learnLogSql);
        learnLogSql.append(");");

        babyInfoSql = new StringBuilder();
        babyInfoSql.append("CREATE TABLE IF NOT EXISTS ");
        babyInfoSql.append("baby_info");
        babyInfoSql.append("(");
        babyInfoSql.append("_id INTEGER PRIMARY KEY,");
        // Unlike the other tables, uid is UNIQUE here, so baby_info holds at most one row per uid.
        babyInfoSql.append("uid TEXT NOT NULL UNIQUE,");
        babyInfoSql.append("name TEXT,");
        babyInfoSql.append("nickname TEXT,");
        // sex defaults to -1 rather than 0, so a row inserted without it can be told apart from
        // one that stores 0.
        babyInfoSql.append("sex INTEGER DEFAULT -1,");
        babyInfoSql.append("portrait TEXT,");
        babyInfoSql.append("createTime LONG,");
        babyInfoSql.append("birthday LONG,");
        babyInfoSql.append("modify LONG,");
        babyInfoSql.append("b_modify LONG,");
        babyInfoSql.append("coin_total LONG DEFAULT 0,");
        babyInfoSql.append("address INTEGER DEFAULT 0,");
        babyInfoSql.append("today_is_signin INTEGER DEFAULT 0,");
        appendObjColumns(babyInfoSql);
        babyInfoSql.append(");");
    }

    /**
     * Points at log.sqlite in the app's database directory at schema version 1. SQLiteOpenHelper
     * opens the file only on the first getReadableDatabase or getWritableDatabase call, and calls
     * onCreate only when the file has no schema yet.
     */
    public LogDatabaseHelper(Context context)
    {
        super(context, "log.sqlite", null, 1);
    }

    /**
     * Appends obj1 through obj7 as columns with no declared type. SQLite accepts these and gives
     * them BLOB affinity, so any value is stored as given. The last name has no trailing comma, so
     * callers must place this after a comma-terminated column and close the list right after it.
     */
    static void appendObjColumns(StringBuilder query)
    {
        query.append("obj1,");
        query.append("obj2,");
        query.append("obj3,");
        query.append("obj4,");
        query.append("obj5,");
        query.append("obj6,");
        query.append("obj7");
    }

    /**
     * Runs once, when log.sqlite is first created, inside the transaction SQLiteOpenHelper opens
     * for it. An exception from any execSQL therefore rolls back every table created before it. No
     * statement refers to another table, so the order of the calls does not matter.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(analyzeDataSql.toString());
        db.execSQL(coinLargeSql.toString());
        db.execSQL(babyInfoSql.toString());
        db.execSQL(chCoinSql.toString());
        db.execSQL(updateChSql.toString());
        db.execSQL(updateClassSql.toString());
        db.execSQL(learnLogSql.toString());
        db.execSQL(recChSql.toString());
        db.execSQL(recClassSql.toString());
        db.execSQL(recWrongSql.toString());
        db.execSQL(coinLargeSql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }
}
