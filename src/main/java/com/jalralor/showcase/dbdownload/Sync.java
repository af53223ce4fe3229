/*
 * The show key, the stored sync number and the client key are read fresh on every call. Client
 * apps use the built-in key instead of the signed-in one. The feed is then streamed to
 * showSyncs.json beside the show database, and a failed request surfaces as an IOException.
 */
package com.jalralor.showcase.dbdownload;

import android.content.Context;

import com.jalralor.showcase.NewSync;
import com.jalralor.showcase.constant.Defines;
import com.jalralor.showcase.persistent.KeyKeeper;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

public class Sync {

  /**
   * Downloads the current show's sync feed after the stored sync number into the show's folder.
   */
  public static class ShowDbSync {
    private final Context context;

    public ShowDbSync(Context context) {
      this.context = context;
    }

    public void downloadSyncFile() throws IOException {
      KeyKeeper keyKeeper = KeyKeeper.getInstance(context);
      String showKey = String.valueOf(keyKeeper.getShowKey());
      int syncNumber = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getInt("db_sync_number", 0);
      String clientKey = Defines.isClientApps() ? Defines.CLIENT_KEY_VALUE : keyKeeper.getClientKey();
      // Closing the response releases the connection even when the non-success branch throws.
      try (Response response = NewSync.getDbRequest(context, clientKey, showKey, syncNumber)) {
        if (!response.isSuccessful()) {
          throw new IOException("Sync feed request failed: HTTP " + response.code());
        }
        File syncFile = new File(DbDownloadUtils.getThisShowFolder(context, showKey), "showSyncs.json");
        // The show folder must already exist, because this does not create it, so an earlier
        // database download is needed; an existing file is overwritten.
        try (BufferedSink sink = Okio.buffer(Okio.sink(syncFile))) {
          sink.writeAll(response.body().source());
        }
      }
    }
  }
}
