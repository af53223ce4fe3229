/*
 * Checks DOSwitchService, driven synchronously through Robolectric's intent-service controller,
 * against the stub server. Show 7 is first installed at sync 42, and then version 60 is published.
 * A switch with an unknown client key must leave the attached data and installed_version
 * untouched. A switch with the build's key must attach the new data, record sync number 60, write
 * the remaining feed row and the version, and leave the service not running. A last switch against
 * a server that sends empty bodies must still leave the show database file in place.
 */
package com.jalralor.showcase.dbdownload;

import static com.jalralor.showcase.StubShowServer.global;
import static com.jalralor.showcase.StubShowServer.syncMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.jalralor.showcase.BuildConfig;
import com.jalralor.showcase.StubShowServer;
import com.jalralor.showcase.events.Event;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DOSwitchServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private void switchShow(String clientKey) {
    Intent intent = new Intent(app, DOSwitchService.class)
            .putExtra(DOSwitchService.CLIENT_KEY, clientKey)
            .putExtra(DOSwitchService.SHOW_KEY, "7");
    Robolectric.buildIntentService(DOSwitchService.class, intent).handleIntent();
  }

  // One test: DatabaseHelper stays one per JVM, and surefire gives each test class its own JVM.
  @Test
  public void unknownClientKeepsTheShowAndTheNextSwitchInstallsTheNewDatabaseAndSyncFeed() throws Exception {
    try (StubShowServer server = new StubShowServer()) {
      server.putShow(7, 42, "https://show.example/7");
      global().edit().putInt("show_key", 7).commit();
      // Calling doInBackground directly runs the first install on the test thread; the callbacks
      // are null because nothing here listens for them.
      new DownloadShowDbAsyncTask(app, new Event("7"), false, null, null).doInBackground();
      server.putShow(7, 60, "https://show.example/7");

      switchShow("NO_SUCH_CLIENT");
      assertEquals("Sync|42", syncMessage());
      assertFalse(global().contains("installed_version"));

      switchShow(BuildConfig.CLIENT_KEY);
      assertEquals("Sync|60", syncMessage());
      assertEquals(60, global().getInt("db_sync_number", 0));
      File syncFile = new File(DbDownloadUtils.getThisShowFolder(app, "7"), "showSyncs.json");
      // The expected feed holds just the row after the newly stored sync number of 60.
      assertEquals("[{\"sync_number\": 61, \"change\": \"new\"}]", new String(Files.readAllBytes(syncFile.toPath())));
      assertEquals(BuildConfig.VERSION_CODE, global().getInt("installed_version", 0));
      assertFalse(DOSwitchService.isServiceRunning());

      HttpServer emptyBodies = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // A length of -1 sends a 200 status with no body at all.
      emptyBodies.createContext("/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
      emptyBodies.start();
      global().edit().putString("web_services", "http://127.0.0.1:" + emptyBodies.getAddress().getPort() + "/?c=").commit();
      switchShow(BuildConfig.CLIENT_KEY);
      emptyBodies.stop(0);
      assertTrue(new File(DbDownloadUtils.getThisShowDbPath(app, "7")).exists());
    }
  }
}
