/*
 * Builds one blocking GET to the show web services and runs it on the shared OkHttpClient, handing
 * the open Response back for the caller to check and close.
 */
package com.jalralor.showcase;

import android.content.Context;

import com.jalralor.showcase.constant.Defines;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Requests to the show web services, whose address is the "web_services" setting.
 */
public class NewSync {
  private static final OkHttpClient client = new OkHttpClient();

  /**
   * A syncNumber of -1 asks for the whole show database (a zip), 0 or more for the sync feed after
   * that number.
   */
  public static Response getDbRequest(Context context, String clientKey, String showKey, int syncNumber)
          throws IOException {
    // The stored base must end with a parameter that is waiting for the client key, as the tests'
    // "…client_key=" value does; the other parameters follow it.
    String webServices = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE)
            .getString("web_services", Defines.INITIAL_WEB_SERVICES);
    Request request = new Request.Builder()
            .url(webServices + clientKey + "&show_key=" + showKey + "&sync_number=" + syncNumber)
            .build();
    return client.newCall(request).execute();
  }
}
