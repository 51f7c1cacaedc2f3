package app.media;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite schema checks.
 */
public abstract class TableUtils {

    public static boolean tableExists(SQLiteDatabase db, String tableName) {
        try (Cursor cursor = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[] { tableName })) {
            return cursor.getCount() > 0;
        }
    }
}
