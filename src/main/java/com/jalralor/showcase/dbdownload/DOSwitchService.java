/*
 * Replaces the stored show database in the background when started with a client key and show key
 * in its extras. It downloads the database, retrying once if the first attempt yields no file, and
 * moves the result over the existing file. It then re-attaches the show database, reads a sync
 * number from it into the GLOBAL preferences and downloads the sync file. Finally it records the
 * current build's version code as installed. A static flag marks a run in progress so that
 * overlapping requests are dropped.
 */
package com.jalralor.showcase.dbdownload;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.jalralor.showcase.BuildConfig;
import com.jalralor.showcase.NewSync;
import com.jalralor.showcase.db.DatabaseHelper;
import com.jalralor.showcase.dbdownload.Sync.ShowDbSync;
import com.jalralor.showcase.persistent.KeyKeeper;
import com.jalralor.showcase.utils.Download;
import com.jalralor.showcase.utils.VersionUtilsKt;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

import okio.BufferedSource;

public class DOSwitchService extends IntentService {
  public static final String CLIENT_KEY = "CLIENT_KEY";
  public static final String SHOW_KEY = "SHOW_KEY";

  /**
   * Static, so it is shared by every instance and read by other classes through isServiceRunning;
   * each exit path of onHandleIntent sets it back to false.
   */
  private static final AtomicBoolean serviceRunning = new AtomicBoolean(false);

  public DOSwitchService() {
    super("DOSwitchService");
  }

  public static boolean isServiceRunning() {
    return serviceRunning.get();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A request that arrives while this service or a multi-sync task is running is dropped rather
    // than queued.
    if (isServiceRunning() || MultiSync2AsyncTask.isSyncRunning()){
      return;
    }
    serviceRunning.set(true);
    Log.i("DOTest1", "DOSwitchService onHandleIntent() start");
    String clientKey = intent.getStringExtra(CLIENT_KEY);
    String showKey = intent.getStringExtra(SHOW_KEY);
    File directory = new File(DbDownloadUtils.getThisShowFolder(this, showKey));
    Response showDbResponse = null;
    try {
      Log.i("DOTest1", "DOSwitchService onHandleIntent() before getDbRequest");
      // The -1 argument is passed through unchanged; an IOException leaves the response null,
      // which ends the run below.
      showDbResponse = NewSync.getDbRequest(this, clientKey, showKey, -1);
      Log.i("DOTest1", "DOSwitchService onHandleIntent() after getDbRequest");
    } catch (IOException e) {
      Log.i("DOTest1", "DOSwitchService onHandleIntent() getDbRequest exception");
      e.printStackTrace();
    }
    // An unsuccessful response still has its body closed before returning, so the connection is
    // released.
    if (showDbResponse != null && !showDbResponse.isSuccessful()) {
      if (showDbResponse.body() != null) {
        showDbResponse.body().close();
      }
      serviceRunning.set(false);
      return;
    }
    if (showDbResponse == null || showDbResponse.body() == null) {
      serviceRunning.set(false);
      return;
    }

    BufferedSource bufferedSource = showDbResponse.body().source();
    // An empty result from downloadFile is treated as a failed download.
    String showDbPath = Download.downloadFile(bufferedSource, directory, "doSwitchDb.zip",
            "doSwitchDb.sqlite");

    if (TextUtils.isEmpty(showDbPath)) {
      //encounter problem in the first time, try the download once more
      try {
        showDbResponse.body().close();
        showDbResponse = NewSync.getDbRequest(this, clientKey, showKey, -1);
        showDbPath = Download.downloadFile(showDbResponse.body().source(), directory, "doSwitchDb.zip",
                "doSwitchDb.sqlite");
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (TextUtils.isEmpty(showDbPath)) {
        //encounter problem in the second time, log the failure
        Log.i("DOTest1", "DOSwitchService onHandleIntent() Error downloading database");
      }
    }

    // Closes the body of whichever response was used last, the first or the retried one.
    if (showDbResponse.body() != null) {
      showDbResponse.body().close();
    }

    String destShowPath = DbDownloadUtils.getThisShowDbPath(this, showKey);
    File destShowFile = new File(destShowPath);

    // The old file is deleted only when a new download exists. If the delete fails, the new file
    // is not moved, and no file exists at the destination, the whole block is skipped.
    boolean deleteExisting = false;
    if (destShowFile.exists()) {
      if (!TextUtils.isEmpty(showDbPath) && destShowFile.delete()) {
        deleteExisting = true;
      }
      if (TextUtils.isEmpty(showDbPath)) {
        serviceRunning.set(false);
        return;
      }

      File showDbFile = new File(showDbPath);
      if (deleteExisting && showDbFile.exists()) {
        showDbFile.renameTo(destShowFile);
        DatabaseHelper db = DatabaseHelper.getInstance(this);
        // The file was swapped under the open connection, so the show database must be attached
        // again before it is queried.
        db.reAttachShowDB();
      }
    }
    //redownload feed SHOWSYNCS after db download.

    final String SHOW_SYNC_QUERY = "Select cast(cfg_detail.title as char(150)) title from SHOW_DB.cfg_detail Where cfg_detail" +
            ".show_id = ?"
            + " and cfg_detail.type = 308 and cfg_detail.active = 1" + " and cfg_detail.sub_type = 1 ";
    // The show key for the query comes from KeyKeeper, not from the intent extra used for the
    // download.
    String syncShowKey = String.valueOf(KeyKeeper.getInstance(this).getShowKey());
    Cursor cursor = null;
    try {
      cursor = DatabaseHelper.getInstance(this).db.rawQuery(SHOW_SYNC_QUERY, new String[]{syncShowKey});
      if (cursor.moveToFirst()) {
        String showSyncMessage = cursor.getString(cursor.getColumnIndex("title"));
        if (!TextUtils.isEmpty(showSyncMessage) && showSyncMessage.contains("|")) {
          // split takes a regular expression, so the pipe must be escaped. For a title such as
          // "abc|42" the second part, 42, is stored as is.
          List<String> list = Arrays.asList(showSyncMessage.split("\\|"));
          int syncNumber = Integer.parseInt(list.get(1));
          this.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putInt("db_sync_number", syncNumber).apply();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }


    try {
      // Runs after db_sync_number has been written.
      ShowDbSync showDbSync = new ShowDbSync(this);
      showDbSync.downloadSyncFile();
    } catch (IOException e) {
      e.printStackTrace();
    }

    DatabaseHelper db = DatabaseHelper.getInstance(this);
    // Attached again after the sync download, on every path that reaches this point.
    db.reAttachShowDB();

    VersionUtilsKt.setInstalledVersion(this, BuildConfig.VERSION_CODE);

    serviceRunning.set(false);
    Log.i("DOTest1", "DOSwitchService onHandleIntent() finish");
  }
}
