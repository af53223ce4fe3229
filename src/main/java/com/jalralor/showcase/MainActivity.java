/*
 * Builds a one-screen UI in code and downloads the database for the show key stored in
 * preferences. It runs once on create without forcing a fresh copy, and again, forced, whenever
 * the button is pressed. The activity passes itself as both callbacks of DownloadShowDbAsyncTask.
 * processStart writes a progress line into the status view, and processFinish replaces it with
 * either the error message or the database path.
 */
package com.jalralor.showcase;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralor.showcase.dbdownload.DownloadShowDbAsyncTask;
import com.jalralor.showcase.dbdownload.ShowDbResponse;
import com.jalralor.showcase.events.Event;
import com.jalralor.showcase.persistent.KeyKeeper;

/**
 * Opens the current show: downloads its database when needed and shows where it is.
 */
public class MainActivity extends Activity
        implements DownloadShowDbAsyncTask.AsyncPre, DownloadShowDbAsyncTask.AsyncPost {
  private TextView statusView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    Button downloadAgainButton = new Button(this);
    downloadAgainButton.setText("Download again");
    downloadAgainButton.setOnClickListener(view -> downloadShowDb(true));
    statusView = new TextView(this);
    layout.addView(downloadAgainButton);
    layout.addView(statusView);
    setContentView(layout);
    // statusView must already be assigned here, because processStart writes into it.
    downloadShowDb(false);
  }

  private void downloadShowDb(boolean reDownload) {
    // KeyKeeper falls back to 0 when no show was chosen, so the event key is then "0".
    Event event = new Event(String.valueOf(KeyKeeper.getInstance(this).getShowKey()));
    new DownloadShowDbAsyncTask(this, event, reDownload, this, this).execute();
  }

  @Override
  public void processStart() {
    statusView.setText("Downloading the show database…");
  }

  @Override
  public void processFinish(ShowDbResponse showDbResponse) {
    // A response carrying both values shows only the error, and MainActivityTest polls until the
    // progress text is replaced.
    statusView.setText(showDbResponse.getErrorMessage() != null
            ? showDbResponse.getErrorMessage() : showDbResponse.getShowDbPath());
  }
}
