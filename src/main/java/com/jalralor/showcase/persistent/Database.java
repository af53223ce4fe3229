/*
 * Thin wrapper over the "GLOBAL" preferences that getInstance builds fresh on each call, so all of
 * its state lives in the preferences file. getCurrentShowDatabase returns null until a path is
 * recorded.
 */
package com.jalralor.showcase.persistent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Which show database file is the current one, kept in "GLOBAL".
 */
public class Database {
  private final SharedPreferences preferences;

  private Database(Context context) {
    preferences = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
  }

  public static Database getInstance(Context context) {
    return new Database(context);
  }

  public String getCurrentShowDatabase() {
    return preferences.getString("current_show_database", null);
  }

  public void setCurrentShowDatabase(String path) {
    // apply writes asynchronously but updates the in-memory preferences at once, so a following
    // reAttachShowDB already sees the new path.
    preferences.edit().putString("current_show_database", path).apply();
  }
}
