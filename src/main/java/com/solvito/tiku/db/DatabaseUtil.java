/*
 * Keeps recording download state in table livevod of tiku.db, one row per vodId. queryByVodId
 * reads a row into a LiveVod, and UpdateVodId overwrites the status and localPath of an existing
 * row.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * 数据库操作
 */
public class DatabaseUtil {

	private SQLiteOpenHelper helper;

	public DatabaseUtil(Context context) {
		// tiku.db and its table are created on the first database access, not in this constructor.
		helper = new SQLiteOpenHelper(context, "tiku.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE livevod (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * 按 vodId 查询录制件，没有时各字段为 ""
	 */
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		Cursor cursor = helper.getReadableDatabase().query("livevod",
				new String[] { "status", "localPath" }, "vodId = ?",
				new String[] { vodId }, null, null, null);
		// With no matching row, both fields keep their empty-string defaults. A NULL column gives
		// a null field, because getString returns null for NULL.
		if (cursor.moveToFirst()) {
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
		}
		cursor.close();
		return vod;
	}

	/**
	 * 更新录制件的状态和本地路径
	 */
	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		// An unknown vodId changes nothing, and no row is inserted.
		helper.getWritableDatabase().update("livevod", values, "vodId = ?",
				new String[] { vodId });
	}
}
