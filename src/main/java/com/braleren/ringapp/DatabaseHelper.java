/*
 * Process-wide SQLite helper that creates the two tables PeriodRepository works on. The content
 * table has one row per calendar day with its cycle data, and the notifications table records each
 * scheduled notification's id, cycle count and trigger time.
 */
package com.braleren.ringapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps this long-lived singleton from keeping an
            // Activity alive.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, "com.braleren.ringapp.database", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // month is stored as a Calendar month index starting at 0, which is why the date
        // expressions in PeriodRepository add 1 to it.
        db.execSQL("create table [content] (_id integer primary key autoincrement,day integer, month integer, year integer, periodNumber integer, periodCount integer, periodStyle integer);");
        db.execSQL("create table [notifications] (_id integer primary key autoincrement,not_id integer, periodCount integer, millis integer);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
