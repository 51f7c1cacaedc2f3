package app.media;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a database in the app's database folder. A database shipped in the assets is copied there
 * on first use; otherwise an empty database is created.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final boolean fromAssets;

    public DatabaseHelper(Context context, String name, boolean fromAssets) {
        // Version 1 with no cursor factory. onUpgrade runs only if this version is raised.
        super(context, name, null, 1);
        this.context = context;
        this.name = name;
        this.fromAssets = fromAssets;
    }

    /**
     * A database from the assets is available once it has been copied; one that the assets do not
     * hold is not.
     */
    public boolean isAvailable() {
        // A database not shipped in the assets is always available; SQLiteOpenHelper creates it
        // empty on open.
        if (!fromAssets) {
            return true;
        }
        File file = context.getDatabasePath(name);
        // An existing file is never copied again, so a changed asset does not replace a database
        // already on the device.
        if (file.exists()) {
            return true;
        }
        // The databases folder may not exist before the first database is made.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = context.getAssets().open(name);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            Log.e("DatabaseHelper", "Database not in assets: " + name);
            // The partial copy is removed so that the next call tries again instead of finding a
            // truncated file.
            file.delete();
            return false;
        }
    }

    /**
     * Empty because a copied database already holds its tables, and a new one is left empty.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
