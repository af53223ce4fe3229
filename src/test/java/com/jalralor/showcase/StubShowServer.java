/*
 * Starts the Python stub, reads the port it prints on its first output line, and saves a
 * web_services base in "GLOBAL" that ends with client_key=, so NewSync's concatenated query
 * reaches it. putShow writes one SQL script per show under a folder named after the build's client
 * key, and syncMessage reads back whatever ended up attached as SHOW_DB. Close it to stop the
 * process.
 */
package com.jalralor.showcase;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.jalralor.showcase.db.DatabaseHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs stubs/show_server.py with show data that the test writes, and points "web_services" at it.
 */
public class StubShowServer implements AutoCloseable {
  private final Path data = Files.createTempDirectory("show-data");
  private final Process process =
          new ProcessBuilder("python3", "stubs/show_server.py", "0", data.toString())
                  .redirectError(ProcessBuilder.Redirect.INHERIT).start();

  public StubShowServer() throws IOException {
    // The field initializers have already started the process; this blocks until it prints its
    // first line, which is taken as the port.
    String port = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    global().edit().putString("web_services",
            "http://127.0.0.1:" + port + "/mobile_services?method=client_server&client_key=").commit();
  }

  public static SharedPreferences global() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
  }

  /** The sync message of the attached SHOW_DB. */
  public static String syncMessage() {
    try (Cursor cursor = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).db.rawQuery(
            "select title from SHOW_DB.cfg_detail where type = 308 and sub_type = 1", null)) {
      // This throws when SHOW_DB is not attached.
      cursor.moveToFirst();
      return cursor.getString(0);
    }
  }

  /**
   * Serves a show whose sync message is "Sync|syncNumber", whose show_syncs rows are
   * syncNumber and the one after, and whose public URL row is there when publicUrl isn't null.
   */
  public void putShow(int showKey, int syncNumber, String publicUrl) throws IOException {
    // For putShow(7, 42, url) the script holds the rows (7, 308, 1, 1, 'Sync|42') and (7, 308, 2,
    // 1, url), plus the show_syncs rows 42 'synced' and 43 'new'. A null URL drops the second row,
    // which leaves getPublicUrl with nothing to find.
    String sql = "CREATE TABLE cfg_detail(show_id INTEGER, type INTEGER, sub_type INTEGER, active INTEGER, title TEXT);"
            + "INSERT INTO cfg_detail VALUES (" + showKey + ", 308, 1, 1, 'Sync|" + syncNumber + "');"
            + (publicUrl == null ? "" : "INSERT INTO cfg_detail VALUES (" + showKey + ", 308, 2, 1, '" + publicUrl + "');")
            + "CREATE TABLE show_syncs(sync_number INTEGER, change TEXT);"
            + "INSERT INTO show_syncs VALUES (" + syncNumber + ", 'synced'), (" + (syncNumber + 1) + ", 'new');";
    // Calling this again for the same show overwrites the script, which is how the tests publish a
    // newer database.
    Path client = Files.createDirectories(data.resolve(BuildConfig.CLIENT_KEY));
    Files.write(client.resolve(showKey + ".sql"), sql.getBytes());
  }

  @Override
  public void close() {
    process.destroy();
  }
}
