/*
 * Stores a download body as a temporary zip and copies its first non-directory entry out to the
 * database file. The zip is removed whether or not this works. Errors are printed and become a
 * null result rather than being thrown.
 */
package com.jalralor.showcase.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class Download {

  /**
   * Saves the body as zipName in directory, extracts the zip's database entry as dbName and deletes
   * the zip. Returns dbName's absolute path, or null when anything fails.
   */
  public static String downloadFile(BufferedSource source, File directory, String zipName, String dbName) {
    directory.mkdirs();
    File zipFile = new File(directory, zipName);
    File dbFile = new File(directory, dbName);
    try (BufferedSink zipSink = Okio.buffer(Okio.sink(zipFile))) {
      zipSink.writeAll(source);
    } catch (IOException e) {
      e.printStackTrace();
      zipFile.delete();
      return null;
    }
    try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {
      ZipEntry entry = zipInputStream.getNextEntry();
      // Directory entries are skipped; only the first file entry is extracted, and any later
      // entries are ignored.
      while (entry != null && entry.isDirectory()) {
        entry = zipInputStream.getNextEntry();
      }
      if (entry == null) {
        // A body that is not a zip ends here, because getNextEntry finds no entry header and
        // returns null; the finally block still deletes the zip.
        return null;
      }
      try (BufferedSink dbSink = Okio.buffer(Okio.sink(dbFile))) {
        dbSink.writeAll(Okio.source(zipInputStream));
      }
      return dbFile.getAbsolutePath();
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    } finally {
      zipFile.delete();
    }
  }
}
