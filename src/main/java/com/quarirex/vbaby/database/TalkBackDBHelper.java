/*
 * Opens talkback.db at version 1 and creates its one table, whose name and column names come from
 * TalkBackDBOper constants.
 */
package com.quarirex.vbaby.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 对讲消息数据库，建 TalkBackDBOper.TABLE_NAME 表
 */
public class TalkBackDBHelper extends SQLiteOpenHelper
{
    private static final String DB_NAME = "talkback.db";
    private static final int DB_VERSION = 1;

    public TalkBackDBHelper(Context context)
    {
        // A null factory gives the default cursor type.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, so an id never comes
        // back for a new message.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TalkBackDBOper.TABLE_NAME + " ("
                + TalkBackDBOper.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TalkBackDBOper.DATE + " TEXT, "
                + TalkBackDBOper.DURATION + " INTEGER, "
                + TalkBackDBOper.STATUS + " INTEGER, "
                + TalkBackDBOper.HEADPATH + " TEXT, "
                + TalkBackDBOper.URL + " TEXT, "
                + TalkBackDBOper.SN + " TEXT, "
                + TalkBackDBOper.USERID + " TEXT, "
                + TalkBackDBOper.SENDERID + " TEXT, "
                + TalkBackDBOper.TYPE + " INTEGER, "
                + TalkBackDBOper.UPLOAD_STATUS + " INTEGER, "
                + TalkBackDBOper.INFO_TYPE + " INTEGER, "
                + TalkBackDBOper.TXT + " TEXT, "
                + TalkBackDBOper.SERVICE_ID + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any rise in DB_VERSION drops the table with every stored message and recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TalkBackDBOper.TABLE_NAME);
        onCreate(db);
    }
}
