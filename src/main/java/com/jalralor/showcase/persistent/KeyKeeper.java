/*
 * Read-only view of the stored keys, rebuilt on each getInstance call. Missing keys fall back to 0
 * for the show and to an empty string for the client and user. Callers therefore get a value even
 * before sign-in.
 */
package com.jalralor.showcase.persistent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The keys that the app saves in "GLOBAL" after sign-in and the choice of a show.
 */
public class KeyKeeper {
  private final SharedPreferences preferences;

  private KeyKeeper(Context context) {
    preferences = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
  }

  public static KeyKeeper getInstance(Context context) {
    return new KeyKeeper(context);
  }

  public int getShowKey() {
    return preferences.getInt("show_key", 0);
  }

  public String getClientKey() {
    return preferences.getString("client_key", "");
  }

  public String getUserKey() {
    return preferences.getString("user_key", "");
  }
}
