/*
 * Calls DownloadShowDbAsyncTask.doInBackground directly on the test thread and checks the
 * responses and files it leaves, and also tests Download.downloadFile on its own. The cases are a
 * database already on the device, a show the stub does not serve, a show without a public URL, and
 * a body that is not a zip.
 */
package com.jalralor.showcase.dbdownload;

import static com.jalralor.showcase.StubShowServer.global;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalralor.showcase.StubShowServer;
import com.jalralor.showcase.events.Event;
import com.jalralor.showcase.utils.Download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadShowDbAsyncTaskTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private ShowDbResponse download(String showKey, boolean reDownload) {
    return new DownloadShowDbAsyncTask(app, new Event(showKey), reDownload, null, null).doInBackground();
  }

  @Test
  public void showOnTheDeviceIsOpenedWithoutDownloadAndGetsTheApplicationKey() throws Exception {
    try (StubShowServer server = new StubShowServer()) {
      global().edit().putInt("show_key", 7).putString("user_key", "user-1").commit();
      File showDb = new File(DbDownloadUtils.getThisShowDbPath(app, "7"));
      showDb.getParentFile().mkdirs();
      // An empty file is enough. Without reDownload, the task is expected to return this path and
      // copy user_key into application_key_7, even though the stub serves nothing for show 7.
      assertTrue(showDb.createNewFile());

      ShowDbResponse response = download("7", false);
      assertNull(response.getErrorMessage());
      assertEquals(showDb.getAbsolutePath(), response.getShowDbPath());
      assertEquals("user-1", global().getString("application_key_7", null));
    }
  }

  @Test
  public void unknownShowAndShowWithoutPublicUrlAreReported() throws Exception {
    try (StubShowServer server = new StubShowServer()) {
      global().edit().putInt("show_key", 8).commit();
      // With no script for show 8, the task is expected to report the error and leave no database
      // file behind.
      assertEquals("Problem reaching server domain", download("8", false).getErrorMessage());
      assertFalse(new File(DbDownloadUtils.getThisShowDbPath(app, "8")).exists());

      server.putShow(8, 5, null);
      ShowDbResponse response = download("8", false);
      assertEquals("Problem reaching server domain", response.getErrorMessage());
      assertNull(response.getShowDbPath());
      // The downloaded file is kept even though the response reports an error and no path; the
      // only difference from the served show 7 is the missing public URL row.
      assertTrue(new File(DbDownloadUtils.getThisShowDbPath(app, "8")).exists());
    }
  }

  @Test
  public void bodyThatIsNotAZipGivesNoDatabase() {
    File folder = new File(app.getFilesDir(), "9");
    assertNull(Download.downloadFile(new Buffer().writeUtf8("<html>not a zip</html>"), folder, "showDb.zip",
            "eshowMainDBiOS7.sqlite"));
    // The temporary zip is deleted even when extraction fails.
    assertFalse(new File(folder, "showDb.zip").exists());
  }
}
