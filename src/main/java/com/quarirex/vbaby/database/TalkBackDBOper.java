/*
 * Stores chat and voice message rows in one SQLite table and reads them back as ChatBean objects,
 * through one shared instance that wraps a TalkBackDBHelper. Each public method opens the writable
 * database on demand with openDataBase, does its query, insert, update or delete, and most of them
 * close it again afterwards. Rows are scoped to one user and one child SN, both taken from a
 * UserLoginACK. Reads turn cursor rows into beans through parseTalkback, and writes build column
 * values through getValues. Before inserting, the insert methods load every stored row for the
 * user and skip any message whose service id matches a stored row.
 */
package com.quarirex.vbaby.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.quarirex.vbaby.entity.ChatBean;
import com.torteren.datacenter.entity.UserLoginACK;

import java.util.ArrayList;
import java.util.List;

public class TalkBackDBOper
{
    /**
     * Row key, read by parseTalkback and used as the match column in deleteItem and both update
     * methods when a bean has no URL.
     */
    public static final String ID = "_id";
    /**
     * (String)录音时间
     */
    public static final String DATE = "_date";
    /**
     * (int)录音时长
     */
    public static final String DURATION = "_duration";
    /**
     * (int)录音状态：未播放、播放中、已播放
     */
    public static final String STATUS = "_status";
    /**
     * (String)头像图片路径
     */
    public static final String HEADPATH = "_headpath";
    /**
     * (String)录音URL地址
     */
    public static final String URL = "_url";
    /**
     * (String)小孩的SN码
     */
    public static final String SN = "_sn";
    /**
     * (String)登录返回用户ID
     */
    public static final String USERID = "_userid";
    /**
     * (String)录音用户
     */
    public static final String SENDERID = "_senderid";
    /**
     * (int)音频文件类型
     */
    public static final String TYPE = "_type";
    /**
     * (int)音频文件上传状态状态
     */
    public static final String UPLOAD_STATUS = "_uploadstatus";
    /**
     * 数据列类型：INTEGER
     * （1、语音，
     * 2、表情，
     * 3、图片，
     * 11、在线微视频，12、拍照图片，13、微视频，14、SOS语音，15、环境声，16、SOS文本，17SOS图片，18、在线微信，19、在线微聊，20/离线消息图片，
     * 21、离线消息文本，22、离线消息语音，23、离线消息视频，24历史日志图片，25、历史日志语音，26、历史日志视频，27、振铃，28、震动，29、闪灯）
     */
    public static final String INFO_TYPE = "_info_type";
    /**
     * 数据列类型：TEXT
     * 作用：文本消息内容
     */
    public static final String TXT = "_txt";
    /**
     * 数据列类型：TEXT
     * 作用：服务器返回消息id
     */
    public static final String SERVICE_ID = "_service_id";
    
    /**
     * Rows per page for queryByPage; queryPageCount divides by a literal 10 instead of this field,
     * so page counts and page contents agree only while this stays 10.
     */
    private int pageSize = 10;// 每页条数
    /**
     * One-based page index that is kept between calls, so a queryByPage call with pageNum of zero
     * or less reuses the page requested last.
     */
    private int curPage = 1;// 当前页
    private int totlePage;// 总页数

    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    private static TalkBackDBOper dbOper;
    public static String TABLE_NAME = "_talkback_table";
    private TalkBackDBHelper m_dbHelper;
    private static final String TAG = "TalkBackDBOper";
    private SQLiteDatabase m_db;

    private TalkBackDBOper(Context context)
    {
        m_dbHelper = new TalkBackDBHelper(context);
    }

    /**
     * Creates the instance from the first context passed; the context given in later calls is
     * ignored.
     */
    public static TalkBackDBOper getInstance(Context ctx)
    {
        if (dbOper == null)
        {
            dbOper = new TalkBackDBOper(ctx);
        }
        return dbOper;
    }

    /**
     * Returns false before the first open and after closeDataBase, because it checks the handle's
     * own open state and not just whether a handle exists.
     */
    private boolean isOpen()
    {
        return (m_db != null && m_dbHelper != null) ? m_db.isOpen() : false;
    }

    /**
     * Fetches a new handle only when none is open, so a call made while the database is already
     * open reuses that handle; callers skip their work when this returns false.
     */
    public synchronized boolean openDataBase()
    {
        if (!isOpen())
        {
            m_db = m_dbHelper.getWritableDatabase();
        }
        return isOpen();
    }

    /**
     * Leaves m_db set; isOpen then reports false, so the next openDataBase call asks the helper
     * for a new handle.
     */
    public void closeDataBase()
    {
        if (m_db != null)
        {
            if (m_db.isOpen())
            {
                m_db.close();
            }
        }
    }

    /**
     * 获取对讲数据
     */
    public synchronized ArrayList<ChatBean> queryAllInfo(UserLoginACK userLoginAck)
    {
        ArrayList<ChatBean> listBackBeans = new ArrayList<ChatBean>();
        if (openDataBase())
        {
            // The user id is turned into a string so it can be bound as an argument; DATE is a
            // text column, so "desc" sorts the date strings in reverse text order.
            Cursor cursor = m_db.query(TABLE_NAME,
                                       null,
                                       USERID + " =? and " + SN + " =?",
                                       new String[] { String.valueOf(userLoginAck.userId),
                                               userLoginAck.sn },
                                       null,
                                       null,
                                       DATE + " desc");// 根据录音时间降序排列
            parseTalkback(cursor, listBackBeans);
            if (cursor != null)
            {
                cursor.close();
            }
            closeDataBase();
        }
        return listBackBeans;
    }
    
    public synchronized ArrayList<ChatBean> queryByPage(UserLoginACK userLoginAck, int pageNum)
    {
        // A pageNum of zero or less leaves curPage unchanged.
        if (pageNum > 0)
        {
        	curPage = pageNum;
        }
        ArrayList<ChatBean> listBackBeans = new ArrayList<ChatBean>();
        try
        {
        	if (openDataBase())
        	{
        		// Only the user id and SN are bound; the limit and offset are joined in as
        		// numbers, e.g. pageSize 10 and page 3 give LIMIT 10 OFFSET 20, which is rows 21
        		// to 30, newest first.
        		String sql = "SELECT * FROM " + 
        				TABLE_NAME +
        				" WHERE " + USERID + " = ?" +
        				" AND " + SN + " = ?" +
        				" ORDER BY " + DATE + " DESC" +
        				" LIMIT " + pageSize +
        				" OFFSET " + pageSize * (curPage - 1);
        		Log.e(TAG, "sql:" + sql);
        		Cursor cursor = m_db.rawQuery(sql, new String[] { String.valueOf(userLoginAck.userId),
        				String.valueOf(userLoginAck.sn) });
        		parseTalkback(cursor, listBackBeans);
        		if (cursor != null)
        		{
        			cursor.close();
        		}
        		closeDataBase();
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return listBackBeans;
    }
    
    /**
     * Counts every row for the user and SN and rounds the count up to whole pages of ten; returns
     * 0 when there are no rows or the database can't open.
     */
    public synchronized int queryPageCount(UserLoginACK userLoginAck)
    {
    	int totlePage = 0;
    	ArrayList<ChatBean> listBackBeans = new ArrayList<ChatBean>();
    	try
    	{
    		if (openDataBase())
    		{
    			String sql = "SELECT * FROM " + 
    					TABLE_NAME +
    					" WHERE " + USERID + " = ?" +
    					" AND " + SN + " = ?";
    			Cursor cursor = m_db.rawQuery(sql, new String[] { String.valueOf(userLoginAck.userId),
    					String.valueOf(userLoginAck.sn) });
    			int count = cursor.getCount();
    			// 向上取整得到页数
    			totlePage = count%10 == 0 ? (count/10) : (count/10 + 1);
    			parseTalkback(cursor, listBackBeans);
    			if (cursor != null)
    			{
    				cursor.close();
    			}
    			closeDataBase();
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return totlePage;
    }

    /**
     * Appends one bean per remaining cursor row, in cursor order, and closes the cursor when done;
     * it does nothing when the cursor or list is null. Columns are found by name, so the query
     * must return every column read here.
     */
    private void parseTalkback(Cursor cursor, ArrayList<ChatBean> listBackBeans)
    {
        if (null == cursor || null == listBackBeans)
            return;
        while (cursor.moveToNext())
        {
            ChatBean chatBean = new ChatBean();
            chatBean.setId(cursor.getString(cursor.getColumnIndex(ID)));
            chatBean.setServiceId(cursor.getString(cursor.getColumnIndex(SERVICE_ID)));
            chatBean.setDate(cursor.getString(cursor.getColumnIndex(DATE)));
            chatBean.setDuration(cursor.getInt(cursor.getColumnIndex(DURATION)));
            chatBean.setHeadPath(cursor.getString(cursor.getColumnIndex(HEADPATH)));
            chatBean.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
            chatBean.setUrl(cursor.getString(cursor.getColumnIndex(URL)));
            chatBean.setSn(cursor.getString(cursor.getColumnIndex(SN)));
            chatBean.setUserId(cursor.getString(cursor.getColumnIndex(USERID)));
            chatBean.setSenderId(cursor.getString(cursor.getColumnIndex(SENDERID)));
            chatBean.setUploadstatus(cursor.getInt(cursor.getColumnIndex(UPLOAD_STATUS)));
            chatBean.setType(cursor.getInt(cursor.getColumnIndex(TYPE)));
            chatBean.setInfoType(cursor.getInt(cursor.getColumnIndex(INFO_TYPE)));
            chatBean.setText(cursor.getString(cursor.getColumnIndex(TXT)));
            Log.e("locke", "qure:" + chatBean.toString());
            listBackBeans.add(chatBean);
        }
        cursor.close();
    }
    
    /**
     * Loads the user's stored rows first, which opens and then closes the database, then reopens
     * it and inserts inside one transaction. Nothing is written when the user is null or the list
     * is null. The stored list is not refreshed while the loop runs, so two beans in chatBeans
     * with the same new service id are both inserted.
     */
    public synchronized void insertList(UserLoginACK userLoginAck,List<ChatBean> chatBeans)
    {
        if (null == userLoginAck)
        {
            return ;
        }
        ArrayList<ChatBean> beans = queryAllInfo(userLoginAck);
        if (openDataBase())
        {
            if (m_db != null && null != chatBeans)
            {
                m_db.beginTransaction();
                for(ChatBean bean : chatBeans)
                {
                	Log.e("locke", "insertList:" + bean.toString());
                	// With no stored rows there is nothing to compare against, so every bean is
                	// inserted.
                	if (beans.isEmpty())
                	{
                		m_db.insert(TABLE_NAME, null, getValues(bean));
                	} else {
                		// Stops at the first matching service id and inserts only after the last
                		// stored row has been passed with no match. For example, with stored ids
                		// a, b, c, a bean with id d is inserted at i = 2, while a bean with id b
                		// hits break at i = 1 and is not inserted.
                		for(int i = 0; i<beans.size(); i++)
                		{
                			if (!bean.getServiceId().equals(beans.get(i).getServiceId()))
                			{
                				if (i == beans.size() - 1)
                				{
                					m_db.insert(TABLE_NAME, null, getValues(bean));
                				}
                			} else {
                				break;
                			}
                		}
                	}
                }
                m_db.setTransactionSuccessful();
                m_db.endTransaction();
            }
        }
    }

    /**
     * Returns the new row id, or -1 when the user is null, the service id is already stored, or
     * SQLiteDatabase.insert fails. A bean with an empty service id is inserted without any
     * duplicate check.
     */
    public synchronized long insert(UserLoginACK userLoginAck,ChatBean chatBean)
    {
        long flag = -1;
        if (null == userLoginAck)
        {
            return flag;
        }
        ArrayList<ChatBean> beans = queryAllInfo(userLoginAck);
        if (openDataBase())
        {
            if (m_db != null)
            {
                try
                {
                	Log.e("locke", "insert:" + chatBean.toString());
                	if (!TextUtils.isEmpty(chatBean.getServiceId()))
                	{
                		if (!beans.isEmpty())
                		{
                			m_db.beginTransaction();
                			// Uses the same match-then-break scan as insertList, so flag stays -1
                			// when a stored row has the same service id.
                			for(int i = 0; i<beans.size(); i++)
        					{ 
        						if (!chatBean.getServiceId().equals(beans.get(i).getServiceId()))
        						{
        							if (i == beans.size() - 1)
        							{
        								flag = m_db.insert(TABLE_NAME, null, getValues(chatBean));
        							}
        						} else {
        							break;
        						}
        					}
                			m_db.setTransactionSuccessful();
                			m_db.endTransaction();
                		} else {
                			flag = m_db.insert(TABLE_NAME, null, getValues(chatBean));
                		}
                	} else {
                		flag = m_db.insert(TABLE_NAME, null, getValues(chatBean));
                	}
                	Log.e("locke", "插入:"+flag);
                } catch (Exception e) {
                	e.printStackTrace();
				}
            }
        }
        return flag;
    }
    /**
     * Copies every column except ID, so the database assigns the row key on insert and an update
     * through these values leaves the key unchanged.
     */
    private ContentValues getValues(ChatBean chatBean)
    {
        ContentValues values = new ContentValues();
        values.put(DATE, chatBean.getDate());
        values.put(DURATION, chatBean.getDuration());
        values.put(HEADPATH, chatBean.getHeadPath());
        values.put(STATUS, chatBean.getStatus());
        values.put(URL, chatBean.getUrl());
        values.put(SN, chatBean.getSn());
        values.put(USERID, chatBean.getUserId());
        values.put(SENDERID, chatBean.getSenderId());
        values.put(TYPE, chatBean.getType());
        values.put(UPLOAD_STATUS, chatBean.getUploadstatus());
        
        values.put(INFO_TYPE, chatBean.getInfoType());
        values.put(TXT, chatBean.getText());
        values.put(SERVICE_ID, chatBean.getServiceId());
        return values;
    }

    /**
     * Deletes by URL when the bean has one, which removes every row sharing that URL; otherwise it
     * deletes by row id. Returns the number of rows deleted, or -1 when the database can't open.
     */
    public synchronized int deleteItem(ChatBean bean)
    {
        int res;
        if (openDataBase())
        {
            if (!TextUtils.isEmpty(bean.getUrl()))
            {
                res = m_db.delete(TABLE_NAME, URL + " = ?", new String[] { bean.getUrl() });
            }
            else
            {
                res = m_db.delete(TABLE_NAME, ID + " = ?", new String[] { String.valueOf(bean.getId()) });
            }
            closeDataBase();
        }
        else
        {
            res = -1;
        }
        return res;
    }

    /**
     * Removes every row for the user and SN; returns the number of rows removed, or -1 when the
     * database can't open.
     */
    public synchronized int delAll(UserLoginACK userLoginAck)
    {
        int res;
        if (openDataBase())
        {
            res = m_db.delete(TABLE_NAME, USERID + " = ? and " + SN + " = ?",
                    new String[] { String.valueOf(userLoginAck.userId), String.valueOf(userLoginAck.sn) });
            closeDataBase();
        }
        else{
            res = -1;
        }
        return res;
    }

    /**
     * Sets only STATUS to 0 on the matching rows, matched by URL or else by id. Returns the number
     * of rows changed, or 0 when the database can't open.
     */
    public synchronized int updateItem(ChatBean chatBean)
    {
        int res = 0;
        if (openDataBase())
        {
            ContentValues values = new ContentValues();
            values.put(STATUS, 0);
            if (!TextUtils.isEmpty(chatBean.getUrl()))
            {
                res = m_db.update(TABLE_NAME, values, URL + " = ?", new String[] { chatBean.getUrl() });
            }
            else
            {
                res = m_db.update(TABLE_NAME, values, ID + " = ?", new String[] { chatBean.getId() });
            }
            Log.i(TAG, "修改语音状态（受影响的行数）：res = " + res);
            closeDataBase();
        }
        return res;
    }
    
    /**
     * Overwrites every non-key column with the bean's values, matched by URL or else by id; the
     * number of rows changed is only logged.
     */
    public synchronized void updateItemByTalkBackBean(ChatBean chatBean)
    {
        Log.e("locke", "updateItemByTalkBackBean:" + chatBean.toString());
        int res = 0;
        if (openDataBase())
        {
            ContentValues values = getValues(chatBean);
            if (!TextUtils.isEmpty(chatBean.getUrl()))
            {
                res = m_db.update(TABLE_NAME, values, URL + " = ?", new String[] { chatBean.getUrl() });
            }
            else
            {
                res = m_db.update(TABLE_NAME, values, ID + " = ?", new String[] { chatBean.getId() });
            }
            Log.i(TAG, "修改语音状态（受影响的行数）：res = " + res);
            closeDataBase();
        }
    }
}
