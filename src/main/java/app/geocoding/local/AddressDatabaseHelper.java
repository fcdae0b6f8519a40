/*
 * Gives one shared access point to an address SQLite database that ships as a raw resource. When
 * the helper is built, the resource is copied to addresses.db in the app's files directory if that
 * file is missing or its length differs from the resource. runQuery then opens that file directly
 * and keeps one connection for all queries. The SQLiteOpenHelper callbacks are empty, and the
 * helper is created with a null name, so the open-helper machinery is not what reaches this file.
 */
package app.geocoding.local;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

import logging.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class AddressDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Created by the first getInstance call and reused after that.
     */
    public static AddressDatabaseHelper instance;
    /**
     * Set by prepareDatabase before any copy is tried, so it is non-null even when copying fails.
     */
    public File databaseFile;
    /**
     * Opened by the first runQuery call and never closed here.
     */
    public SQLiteDatabase database;

    public AddressDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
        // Preparing in the constructor means the first getInstance call does the file check and
        // any copy.
        prepareDatabase();
    }

    public final void copyDatabaseFromRaw() throws IOException {
        InputStream inputStreamOpenRawResource = ObsavanApplication.instance().getResources().openRawResource(R.raw.addresses);
        // Opening a FileOutputStream truncates an existing file, so an outdated copy is fully
        // overwritten.
        FileOutputStream fileOutputStream = new FileOutputStream(this.databaseFile.getAbsolutePath());
        byte[] bArr = new byte[1024];
        while (true) {
            int i = inputStreamOpenRawResource.read(bArr);
            // read returns -1 at end of stream, and any value of zero or less ends the copy.
            if (i <= 0) {
                break;
            }
            fileOutputStream.write(bArr, 0, i);
        }
        // Flush and each close are wrapped separately, so a failure in one still lets the others
        // run.
        try {
            fileOutputStream.flush();
        } catch (IOException e) {
            ErrorLogger.getInstance().logException(e);
        }
        try {
            fileOutputStream.close();
        } catch (IOException e2) {
            ErrorLogger.getInstance().logException(e2);
        }
        try {
            inputStreamOpenRawResource.close();
        } catch (IOException e3) {
            ErrorLogger.getInstance().logException(e3);
        }
    }

    public final boolean hasSameSize(File file) throws IOException {
        // Only lengths are compared: the copied file's byte count against available() on a freshly
        // opened raw-resource stream.
        return file.length() == ObsavanApplication.instance().getResources().openRawResource(R.raw.addresses).available();
    }

    public static AddressDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // A null name gives SQLiteOpenHelper an in-memory database of its own. The context is
            // used only on the first call.
            instance = new AddressDatabaseHelper(context, null, null, 1);
        }
        return instance;
    }

    public final boolean needsCopy(File file) throws IOException {
        // A missing file short-circuits the check, so the size comparison runs only on an existing
        // file.
        return !file.exists() || !hasSameSize(file);
    }

    public final void prepareDatabase() {
        try {
            File file = new File(ObsavanApplication.instance().getFilesDir(), "addresses.db");
            this.databaseFile = file;
            if (needsCopy(file)) {
                copyDatabaseFromRaw();
            }
        } catch (Exception e) {
            // Failure is logged, not thrown, so construction still succeeds, and runQuery later
            // tries whatever file is present.
            ErrorLogger.getInstance().logException(e);
            ErrorLogger.getInstance().logInfo(getClass(),
                    "\u043d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f \u0441\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0431\u0430\u0437\u0443 \u0434\u0430\u043d\u043d\u044b\u0445");
        }
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor runQuery(String sql, String[] selectionArgs) {
        // The SQL text, and the arguments when given, are logged on every call.
        ErrorLogger.getInstance().logInfo(getClass(),
                String.format("\u0417\u0430\u043f\u0440\u043e\u0441 \u043a \u0431\u0430\u0437\u0435 \u0434\u0430\u043d\u043d\u044b\u0445: %s", sql));
        if (selectionArgs != null) {
            ErrorLogger.getInstance().logInfo(getClass(),
                    String.format("\u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b: %s", Arrays.toString(selectionArgs)));
        }
        // One connection serves every query; closing a cursor leaves it open for the next.
        if (this.database == null) {
            // Flag 0 opens the file read-write without creating it, so opening fails if the copy
            // never produced a file.
            this.database = SQLiteDatabase.openDatabase(this.databaseFile.getAbsolutePath(), null, 0);
        }
        // The caller owns the returned cursor and must close it.
        return this.database.rawQuery(sql, selectionArgs);
    }
}
