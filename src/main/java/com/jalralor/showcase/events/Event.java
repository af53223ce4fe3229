/*
 * Immutable value holding a show key as a string; MainActivity builds it from the stored integer
 * key.
 */
package com.jalralor.showcase.events;

/**
 * A show.
 */
public class Event {
  private final String showKey;

  public Event(String showKey) {
    this.showKey = showKey;
  }

  public String getShowKey() {
    return showKey;
  }
}
