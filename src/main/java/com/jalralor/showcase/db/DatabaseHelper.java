/*
 * Holds one process-wide handle on the app database and points its SHOW_DB attachment at whichever
 * show file Database records as current. Callers such as DbDownloadUtils.getPublicUrl query
 * SHOW_DB tables through the public db field. The attachment changes only in reAttachShowDB, so it
 * must run after a new current path is recorded before those queries see the new data.
 */
package com.jalralor.showcase.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.jalralor.showcase.persistent.Database;

import java.io.File;

/**
 * The app's own database, with the current show database attached to it as SHOW_DB.
 */
public class DatabaseHelper {
  private static DatabaseHelper instance;

  public final SQLiteDatabase db;
  private final Context context;

  private DatabaseHelper(Context context) {
    this.context = context;
    db = context.openOrCreateDatabase("showapp.db", Context.MODE_PRIVATE, null);
  }

  public static synchronized DatabaseHelper getInstance(Context context) {
    if (instance == null) {
      // Keeping the application context stops the singleton from holding on to an activity.
      instance = new DatabaseHelper(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Detaches SHOW_DB if it is attached, then attaches the current show database when its file exists.
   */
  public synchronized void reAttachShowDB() {
    try {
      db.execSQL("DETACH DATABASE SHOW_DB");
    } catch (SQLiteException notAttached) {
      // SHOW_DB was not attached.
    }
    String showDbPath = Database.getInstance(context).getCurrentShowDatabase();
    if (showDbPath != null && new File(showDbPath).exists()) {
      db.execSQL("ATTACH DATABASE ? AS SHOW_DB", new Object[]{showDbPath});
    }
  }
}
