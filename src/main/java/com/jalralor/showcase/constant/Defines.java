/*
 * Holds app-wide constants (title, client key, project id and the code and database versions) and
 * builds the initial web-service query URL from them; isClientApps reports whether a client key is
 * built into this build.
 */
package com.jalralor.showcase.constant;

import android.text.TextUtils;

public class Defines {

  public static final String APP_TITLE = "ShowApp";
  public static final String CLIENT_KEY_VALUE = "YOUR_CLIENT_KEY";
  public static final String PROJECT_ID = "YOUR_PROJECT_ID";

  public static final String CODE_VERSION_VALUE = "1.0";
  public static final String DB_VERSION_VALUE = "1.1";
  /**
   * The URL ends with an empty client_key parameter, so a caller must append the key; the version
   * values are joined in at compile time.
   */
  public static final String INITIAL_WEB_SERVICES =
      "https://s2.showservices.example/webservices/eshow/mobile_services_ios7.cfc?"
          + "method=client_server"
          + "&CODE_VERSION="
          + CODE_VERSION_VALUE
          + "&DB_VERSION="
          + DB_VERSION_VALUE
          + "&client_key=";

  /**
   * CLIENT_KEY_VALUE is a compile-time constant, so the result is fixed per build.
   */
  public static boolean isClientApps(){
    return !TextUtils.isEmpty(CLIENT_KEY_VALUE);
  }
}
