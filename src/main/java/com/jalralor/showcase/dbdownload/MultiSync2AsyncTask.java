/*
 * Exposes a process-wide atomic flag so that other components can check, from any thread, whether
 * a sync is in progress.
 */
package com.jalralor.showcase.dbdownload;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The show sync; DOSwitchService skips its intents while a sync runs.
 */
public class MultiSync2AsyncTask {
  private static final AtomicBoolean syncRunning = new AtomicBoolean(false);

  public static boolean isSyncRunning() {
    return syncRunning.get();
  }
}
