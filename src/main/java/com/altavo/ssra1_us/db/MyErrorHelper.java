/*
 * Creates and opens the local SQLite file that holds error entries as text rows. Callers reach it
 * through getWritableDatabase or getReadableDatabase.
 */
package com.altavo.ssra1_us.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The error-message log: table errorInfo, one "time##code" string per row in errorStr.
 */
public class MyErrorHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "error.db";
    private static final int DB_VERSION = 1;

    public MyErrorHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists errorInfo(_id integer primary key autoincrement, errorStr text)");
    }

    /**
     * Empty, so raising DB_VERSION runs this method and leaves the table as it was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
