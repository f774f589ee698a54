package com.gartabex.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Lends the one writable database of the app. Each openDatabase is matched by a closeDatabase; the
 * database is closed when the last borrower gives it back.
 */
public final class DatabaseLender {

    private static DatabaseLender instance;

    private final DatabaseHelper databaseHelper;
    private SQLiteDatabase database;
    private int openCount;

    private DatabaseLender(Context context) {
        databaseHelper = new DatabaseHelper(context.getApplicationContext());
    }

    public static synchronized DatabaseLender getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseLender(context);
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        openCount++;
        if (database == null || !database.isOpen()) {
            database = databaseHelper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        if (openCount > 0) {
            openCount--;
        }
        if (openCount == 0 && database != null) {
            database.close();
            database = null;
        }
    }
}
