/*
 * Plain mutable holder whose fields both start null; MainActivity treats a non-null error message
 * as failure whatever the path holds.
 */
package com.jalralor.showcase.dbdownload;

/**
 * What DownloadShowDbAsyncTask hands on: the show database path, or an error message.
 */
public class ShowDbResponse {
  private String showDbPath;
  private String errorMessage;

  public String getShowDbPath() {
    return showDbPath;
  }

  public void setShowDbPath(String showDbPath) {
    this.showDbPath = showDbPath;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
}
