/*
 * Drives MainActivity against the stub server. The first launch must download show 7 and report
 * its database path. The button must then download it again and replace the attached data.
 * Progress is checked through the status text, and the attached contents through the sync message
 * row.
 */
package com.jalralor.showcase;

import static com.jalralor.showcase.StubShowServer.global;
import static com.jalralor.showcase.StubShowServer.syncMessage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launchOpensTheShowAndDownloadAgainReplacesItsDatabase() throws Exception {
    try (StubShowServer server = new StubShowServer()) {
      server.putShow(7, 42, "https://show.example/7");
      global().edit().putInt("show_key", 7).commit();

      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
      TextView status = (TextView) layout.getChildAt(1);
      String showDbPath = activity.getFilesDir() + "/7/eshowMainDBiOS7.sqlite";
      assertEquals(showDbPath, waitForResult(status));
      assertEquals("Sync|42", syncMessage());
      // The test expects the stored number to be one below the served sync number of 42.
      assertEquals(41, global().getInt("db_sync_number", 0));

      server.putShow(7, 50, "https://show.example/7");
      layout.getChildAt(0).performClick();
      assertEquals("Downloading the show database…", status.getText().toString());
      assertEquals(showDbPath, waitForResult(status));
      assertEquals("Sync|50", syncMessage());
    }
  }

  private static String waitForResult(TextView status) throws InterruptedException {
    // Polls up to 400 times at 50 ms each, about 20 seconds in all, and idles the main looper each
    // time so the task's result callback can run.
    for (int wait = 0; wait < 400 && status.getText().toString().startsWith("Downloading"); wait++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return status.getText().toString();
  }
}
