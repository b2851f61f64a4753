/*
 * Stores and reads Twitter follower records in a SQLite table whose layout comes from
 * TwitterSQLiteOpenHelper. Each public call opens its own database through a new helper and closes
 * it before returning, so no connection is kept between calls. loadAllData turns each row into an
 * InvitationData and appends it to the caller's list. insertFollowersRecord writes the entries it
 * accepts, one insert per entry.
 */
package jp.jalbevia.common.android.plugin.invitation.twitter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import jp.jalbevia.common.android.plugin.invitation.InvitationData;
import jp.jalbevia.common.android.util.LogUtil;
import jp.jalbevia.common.android.util.Util;

/**
 * Twitterフォロワー情報のDB操作ユーティリティ
 * 
 */
public class TwitterDBUtil  {
	private static final String TAG = TwitterDBUtil.class.getSimpleName();

	/**
	 * SQLiteDatabaseオブジェクトを取得する
	 * 
	 * @return SQLiteDatabaseオブジェクト
	 */
	private static SQLiteDatabase getSQLiteWritableDatabase() {
		// Each call builds a new helper on the same file DB_NAME at DB_VERSION; the table layout
		// comes from TwitterSQLiteOpenHelper.
		SQLiteOpenHelper helper = new TwitterSQLiteOpenHelper(Util.getApplicationContext(), TwitterSQLiteOpenHelper.DB_NAME, null, TwitterSQLiteOpenHelper.DB_VERSION);
		return helper.getWritableDatabase();
	}

	/**
	 * SQLiteDatabaseオブジェクトを取得する
	 * 
	 * @return SQLiteDatabaseオブジェクト
	 */
	private static SQLiteDatabase getSQLiteReadableDatabase() {
		SQLiteOpenHelper helper = new TwitterSQLiteOpenHelper(Util.getApplicationContext(), TwitterSQLiteOpenHelper.DB_NAME, null, TwitterSQLiteOpenHelper.DB_VERSION);
		return helper.getReadableDatabase();
	}

	/**
	 * 全レコードを読み込む
	 * 
	 * @param list 読み込んだデータ
	 */
	public static void loadAllData(List<InvitationData> list) {
		LogUtil.d(TAG, "loadAllData");
		SQLiteDatabase db = getSQLiteReadableDatabase();
		// Reads all columns of all rows, with no filter and no ORDER BY.
		Cursor cursor = db.query(TwitterSQLiteOpenHelper.DB_TABLE_NAME, null, null, null, null, null, null);
		LogUtil.d(TAG, "loadAllData cursor.getCount():" + cursor.getCount());

		while (cursor.moveToNext()) {
			InvitationData data = new InvitationData();
			data.setID(cursor.getLong(cursor.getColumnIndex("twitter_id")));
			data.setName(getColomnString(cursor, "twitter_name"));
			data.setDescription(getColomnString(cursor, "twitter_description"));
			data.setUserIconURL(getColomnString(cursor, "twitter_user_icon_url"));
			// Appends to whatever the list already holds; the list is not cleared first.
			list.add(data);
		}

		cursor.close();
		db.close();
		LogUtil.d(TAG, "loadAllData list.size():" + list.size());
	}

	/**
	 * レコードのカラム内の文字列を取得する
	 * 
	 * @param cursor DBから取得したCursor
	 * @param name レコードの列のカラム名
	 * @return 該当レコードから取得した文字列
	 */
	private static String getColomnString(Cursor cursor, String name) {
		// A NULL column comes back as an empty string, so the setters in loadAllData never get
		// null from this path.
		if (cursor.isNull(cursor.getColumnIndex(name)))
			return "";
		else
			return cursor.getString(cursor.getColumnIndex(name));
	}

	/**
	 * 新規にレコードを挿入する
	 * 
	 * @param list ユーザーデータのリスト
	 */
	public static void insertFollowersRecord(List<InvitationData> list) {
		SQLiteDatabase db = getSQLiteWritableDatabase();
		for (int i=0; i<list.size(); i++) {
			InvitationData data = list.get(i);
			// Entries with ID 0 or an empty name are skipped without notice. No duplicate check is
			// made here, so only unseen users should be passed in, as
			// TwitterManager.getFollowersList does with its ID list.
			if (data.getID() == 0 || Util.isEmpty(data.getName())) continue;
			db.insert(TwitterSQLiteOpenHelper.DB_TABLE_NAME, null, getInsertValues(data));
		}
		db.close();
	}

	/**
	 * 挿入用値セットを取得する
	 * 
	 * @param data ユーザーデータ
	 */
	private static ContentValues getInsertValues(InvitationData data) {
		ContentValues values = new ContentValues();
		// The ID is written as its decimal string, e.g. 12345 becomes "12345", and loadAllData
		// reads it back with getLong.
		values.put("twitter_id", String.valueOf(data.getID()));
		values.put("twitter_name", data.getName());
		values.put("twitter_description", data.getDescription());
		values.put("twitter_user_icon_url", data.getUserIconURL());
		return values;
	}
}
