/*
 * Runs on an AsyncTask to make sure the show database for an event is present, downloading it when
 * no file exists or when a fresh copy is forced. A new download is retried once, renamed to the
 * fixed database file name, registered as the current show database and re-attached. After that, a
 * sync number read from it is stored in preferences and the public URL is checked. In either case
 * the application key is then reset. Callers get hooks before and after the work, and the result
 * carries either the database path or an error message.
 */
package com.jalralor.showcase.dbdownload;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.jalralor.showcase.BuildConfig;
import com.jalralor.showcase.NewSync;
import com.jalralor.showcase.db.DatabaseHelper;
import com.jalralor.showcase.events.Event;
import com.jalralor.showcase.persistent.Database;
import com.jalralor.showcase.persistent.KeyKeeper;
import com.jalralor.showcase.utils.Download;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import okhttp3.Response;

import okio.BufferedSource;

public class DownloadShowDbAsyncTask extends AsyncTask<Void, Void, ShowDbResponse>{
  /**
   * Held weakly so that a running task does not keep an activity alive.
   */
  private final WeakReference<Context> contextWeakReference;
  private final Event event;
  private final boolean reDownload;
  /**
   * Called on the main thread in onPreExecute, before the background work starts.
   */
  private final AsyncPre preDelegate;
  private final AsyncPost postDelegate;

  public DownloadShowDbAsyncTask(Context context, Event event, boolean reDownload, AsyncPre preDelegate, AsyncPost postDelegate) {
    this.event = event;
    this.reDownload = reDownload;
    contextWeakReference = new WeakReference<>(context);
    this.preDelegate = preDelegate;
    this.postDelegate = postDelegate;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    preDelegate.processStart();
  }

  @Override
  protected ShowDbResponse doInBackground(Void... voids) {
    Log.i("DOTest1", "DownloadShowDbAsync doInBackground() start");
    ShowDbResponse showDbResponse = new ShowDbResponse();
    Context context = contextWeakReference.get();

    //download show db here
    try {
      String showDbPath = DbDownloadUtils.getThisShowDbPath(context, event.getShowKey());
      File thisShowDbFile = new File(showDbPath);
      // A recorded path whose file is missing counts as no database, which forces a download.
      if (!thisShowDbFile.exists()) {
        showDbPath = null;
      }

      if (showDbPath==null || reDownload) {
        File directory = new File(DbDownloadUtils.getThisShowFolder(context, event.getShowKey()));
        //use the built-in client key when there is one
        String clientKey = TextUtils.isEmpty(BuildConfig.CLIENT_KEY)? KeyKeeper.getInstance(context).getClientKey() : BuildConfig.CLIENT_KEY;
        Response serverResponse = NewSync.getDbRequest(context, clientKey, event.getShowKey(), -1);
        // A null or unsuccessful response ends the task with an error, and any body is closed
        // first.
        if (serverResponse == null || !serverResponse.isSuccessful()) {
          showDbResponse.setErrorMessage("Problem reaching server domain");
          if (serverResponse != null && serverResponse.body() != null) {
            serverResponse.body().close();
          }
          return showDbResponse;
        }

        BufferedSource bufferedSource = serverResponse.body().source();

        showDbPath = Download.downloadFile(bufferedSource, directory, "showDb.zip",
                "eshowMainDBiOS7.sqlite");

        if (TextUtils.isEmpty(showDbPath)) {
          //encounter problem in the first time, try the download once more
          serverResponse.body().close();
          // The first body is closed before the second request, so only one connection stays open.
          serverResponse = NewSync.getDbRequest(context, clientKey, event.getShowKey(), -1);
          showDbPath = Download.downloadFile(serverResponse.body().source(), directory, "showDb.zip",
                  "eshowMainDBiOS7.sqlite");
          if (TextUtils.isEmpty(showDbPath)) {
            //encounter problem in the second time, log the failure
            Log.i("DOTest1", "DownloadShowDbAsyncTask doInBackground() Error downloading database");
          }
        }

        if (serverResponse.body() != null) {
          serverResponse.body().close();
        }

        if (TextUtils.isEmpty(showDbPath)) {
          showDbResponse.setErrorMessage("There is a problem download show db ");
          return showDbResponse;
        }
        // Keeps the directory and swaps the file name. For example, /data/show/7/tmp.sqlite
        // becomes /data/show/7/eshowMainDBiOS7.sqlite.
        String linkedDbPath = showDbPath.replace(showDbPath.substring(showDbPath.lastIndexOf("/") + 1), "eshowMainDBiOS7.sqlite");
        //check complete. start to use the new file.

        File downloadedDbFile = new File(showDbPath);
        File linkedDbFile = new File(linkedDbPath);
        // If the rename fails, the downloaded file stays in use under its own name.
        if (downloadedDbFile.renameTo(linkedDbFile)){
          showDbPath = linkedDbFile.getAbsolutePath();
        }

        // The new path is registered before re-attaching, so that the query below reads SHOW_DB
        // from the new file.
        Database.getInstance(context.getApplicationContext()).setCurrentShowDatabase(showDbPath);
        DatabaseHelper db = DatabaseHelper.getInstance(context.getApplicationContext());
        db.reAttachShowDB();

        final String SHOW_SYNC_QUERY = "Select cast(cfg_detail.title as char(150)) title from SHOW_DB.cfg_detail Where cfg_detail" +
                ".show_id = ?"
                + " and cfg_detail.type = 308 and cfg_detail.active = 1" + " and cfg_detail.sub_type = 1 ";
        String syncShowKey = String.valueOf(KeyKeeper.getInstance(context).getShowKey());
        Cursor cursor = null;
        try {
          cursor = DatabaseHelper.getInstance(context).db.rawQuery(SHOW_SYNC_QUERY, new String[]{syncShowKey});
          if (cursor.moveToFirst()) {
            String showSyncMessage = cursor.getString(cursor.getColumnIndex("title"));
            if (!TextUtils.isEmpty(showSyncMessage) && showSyncMessage.contains("|")) {
              List<String> list = Arrays.asList(showSyncMessage.split("\\|"));
              // Unlike DOSwitchService, this stores one less than the parsed value; for "abc|42"
              // it stores 41.
              int syncNumber = Integer.parseInt(list.get(1)) - 1;
              context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putInt
                      ("db_sync_number", syncNumber).apply();
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }


        // This check runs after the new database is installed, so an error returned here leaves
        // that database in place.
        String publicURL = DbDownloadUtils.getPublicUrl(context, event.getShowKey());
        if (TextUtils.isEmpty(publicURL)) {
          showDbResponse.setErrorMessage("Problem reaching server domain");
          return showDbResponse;
        }
      }

      // Runs for both a new download and an existing file. A false result is only logged and does
      // not fail the task.
      if (!DbDownloadUtils.resetApplicationKey(context, event.getShowKey(), KeyKeeper.getInstance(context).getUserKey())) {
        Log.e("potential Error", "reset application key, some bookmark may be lost");
      }
      // The path is set only when no earlier step returned an error.
      showDbResponse.setShowDbPath(showDbPath);
    } catch (IOException e) {
      e.printStackTrace();
      showDbResponse.setErrorMessage("There is an error from file download");
    }

    Log.i("DOTest1", "DownloadShowDbAsync doInBackground() start");
    return showDbResponse;
  }

  @Override
  protected void onPostExecute(ShowDbResponse showDbResponse) {
    // Runs on the main thread with either a path or an error message set.
    postDelegate.processFinish(showDbResponse);
  }

  public interface AsyncPre{
    void processStart();
  }

  public interface AsyncPost{
    void processFinish(ShowDbResponse showDbResponse);
  }
}
