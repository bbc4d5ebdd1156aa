/*
 * Opens the version 1 "Schedule.db" SQLite file holding one schedule table; its column order fixes
 * the row indexes that the list and the service read. An upgrade drops the table and every saved
 * alarm.
 */
package com.lansano.wake_up;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHelper extends SQLiteOpenHelper {
    public MyDBHelper(Context context){
        super(context,"Schedule.db",null,1);
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("create table schedule (id Text primary key,time Text,days Text,title Text,tone Text,status Text,snooze Text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("drop table if exists schedule");
        onCreate(sqLiteDatabase);
    }
}
