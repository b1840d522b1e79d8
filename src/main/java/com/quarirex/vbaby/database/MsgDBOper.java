package com.quarirex.vbaby.database;

import android.content.Context;

/**
 * 消息中心的数据，按登录用户分开
 */
public class MsgDBOper
{
    private static MsgDBOper dbOper;
    /**
     * The account whose messages are kept, set after each login.
     */
    private String userId;

    public static synchronized MsgDBOper getInstance(Context context)
    {
        if (dbOper == null)
        {
            dbOper = new MsgDBOper();
        }
        return dbOper;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }
}
