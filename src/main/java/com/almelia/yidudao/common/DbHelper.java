package com.almelia.yidudao.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：用户信息（融云显示用）与病例圈消息通知
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "yidudao.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_USER_INFO = "user_info";
    private static final String TABLE_FEED_NTF = "feed_ntf";

    private static DbHelper instance;
    private final Context appContext;

    private DbHelper(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    /**
     * 每个应用实例一个帮助类
     */
    public static synchronized DbHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new DbHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_USER_INFO
                + " (id TEXT PRIMARY KEY, name TEXT, avatar TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_FEED_NTF
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, operation TEXT, caseId TEXT,"
                + " avatarUrl TEXT, userName TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 保存或更新一个用户的姓名与头像
     */
    public void SaveUserInfo(String id, String name, String avatar) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("avatar", avatar);
        getWritableDatabase().insertWithOnConflict(TABLE_USER_INFO, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 病例圈消息通知，列顺序：_id, operation, caseId, avatarUrl, userName, message
     */
    public Cursor getFeedNtfListCur() {
        return getReadableDatabase().query(TABLE_FEED_NTF,
                new String[] { "_id", "operation", "caseId", "avatarUrl", "userName", "message" },
                null, null, null, null, "_id DESC");
    }

    /**
     * 存一条病例圈消息通知（推送来的点赞、评论）
     */
    public void saveFeedNtf(String operation, String caseId, String avatarUrl, String userName, String message) {
        ContentValues values = new ContentValues();
        values.put("operation", operation);
        values.put("caseId", caseId);
        values.put("avatarUrl", avatarUrl);
        values.put("userName", userName);
        values.put("message", message);
        getWritableDatabase().insert(TABLE_FEED_NTF, null, values);
    }

    public void deleteFeedNtfList() {
        getWritableDatabase().delete(TABLE_FEED_NTF, null, null);
    }
}
