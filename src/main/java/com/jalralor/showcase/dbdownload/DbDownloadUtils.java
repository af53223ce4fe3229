/*
 * Derives each show's file locations under the app's files directory, reads the public URL from
 * the attached SHOW_DB, and stores the application key in "GLOBAL". For show key "7" the database
 * path is filesDir/7/eshowMainDBiOS7.sqlite, which the tests rebuild by hand.
 */
package com.jalralor.showcase.dbdownload;

import android.content.Context;
import android.database.Cursor;

import com.jalralor.showcase.db.DatabaseHelper;

import java.io.File;

public class DbDownloadUtils {

  public static String getThisShowFolder(Context context, String showKey) {
    return new File(context.getFilesDir(), showKey).getAbsolutePath();
  }

  public static String getThisShowDbPath(Context context, String showKey) {
    return new File(getThisShowFolder(context, showKey), "eshowMainDBiOS7.sqlite").getAbsolutePath();
  }

  /**
   * The show's public URL from SHOW_DB, or null when it has none.
   */
  public static String getPublicUrl(Context context, String showKey) {
    final String PUBLIC_URL_QUERY = "Select cfg_detail.title from SHOW_DB.cfg_detail Where cfg_detail.show_id = ?"
            + " and cfg_detail.type = 308 and cfg_detail.active = 1 and cfg_detail.sub_type = 2";
    // The query names a SHOW_DB table, so it throws when SHOW_DB is not attached; when several
    // rows match, the first one wins.
    try (Cursor cursor = DatabaseHelper.getInstance(context).db.rawQuery(PUBLIC_URL_QUERY, new String[]{showKey})) {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }

  /**
   * Stores userKey as the show's application key; returns whether it was saved.
   */
  public static boolean resetApplicationKey(Context context, String showKey, String userKey) {
    // commit writes synchronously, which is what makes the boolean result available.
    return context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit()
            .putString("application_key_" + showKey, userKey).commit();
  }
}
