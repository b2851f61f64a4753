/*
 * Defines the SQLite schema for locally scheduled push notifications and migrates it between
 * versions. onCreate builds the full table, including notification_sound, so a freshly created
 * database already has the newest layout. Android calls onUpgrade when the version passed to the
 * constructor is higher than the stored one, and it adds the sound column with ALTER TABLE only
 * for a move from version 1 to 2.
 */
package jp.jalbevia.common.android.plugin.localpush.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalPushNotificationSQLiteOpenHelper extends SQLiteOpenHelper{

    public LocalPushNotificationSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private String getCreateTableSQL(){
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ");
        builder.append("local_push_notification_manage_table");
        builder.append(" (");
        builder.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        builder.append("notification_id TEXT NOT NULL, ");
        builder.append("notification_type INTEGER NOT NULL, ");
        builder.append("notification_message TEXT, ");
        builder.append("notification_title TEXT, ");
        builder.append("notification_time INTEGER, ");
        builder.append("notification_duration INTEGER, ");
        builder.append("notification_request_code INTEGER, ");
        builder.append("notification_sound TEXT");
        builder.append(");");
        return builder.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(getCreateTableSQL());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only this exact step runs the ALTER. A database first created at version 2 never reaches
        // onUpgrade, because onCreate already added the column, and SQLite rejects adding a column
        // that already exists.
        if(oldVersion == 1 && newVersion == 2){
            db.execSQL(getAddSoundColumnAlterTableSQL());
        }

    }

    private String getAddSoundColumnAlterTableSQL(){
        StringBuilder builder = new StringBuilder();
        builder.append("ALTER TABLE ");
        builder.append("local_push_notification_manage_table");
        builder.append(" ADD COLUMN ");
        builder.append("notification_sound TEXT");
        builder.append(";");
        return builder.toString();
    }

}
