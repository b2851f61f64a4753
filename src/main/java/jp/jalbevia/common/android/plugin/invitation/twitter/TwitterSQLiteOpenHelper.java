/*
 * Creates the local SQLite table that stores Twitter follower rows: an auto-increment id, a
 * required numeric Twitter id and name, and an optional description and icon URL. Android calls
 * onCreate the first time the database file is opened, and onCreate runs the SQL that
 * getCreateTableSQL builds.
 */
package jp.jalbevia.common.android.plugin.invitation.twitter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TwitterSQLiteOpenHelper extends SQLiteOpenHelper{

    public static final int DB_VERSION = 1;
    public static final String DB_NAME = "twitterFollowers.db";
    public static final String DB_TABLE_NAME = "twitter_followers_table";

    /**
     * Name and version come from the caller and are passed through unchanged; the DB_NAME and
     * DB_VERSION constants are not read here, so callers must supply them to open the same file.
     */
    public TwitterSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private String getCreateTableSQL(){
        StringBuilder builder  =new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ");
        builder.append(DB_TABLE_NAME);
        builder.append(" (");
        builder.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        builder.append("twitter_id INTEGER NOT NULL, ");
        builder.append("twitter_name TEXT NOT NULL, ");
        builder.append("twitter_description TEXT, ");
        builder.append("twitter_user_icon_url TEXT");
        builder.append(");");
        return builder.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(getCreateTableSQL());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
