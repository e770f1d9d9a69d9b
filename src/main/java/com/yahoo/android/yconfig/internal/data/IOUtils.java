/*
 * Caches one JSON document in app-private storage and reads it back, under a file named from the
 * package name plus ".experiments". init must run before any other method, since each one uses the
 * stored context. The methods are synchronized on the class, so reads and writes never overlap.
 */
package com.yahoo.android.yconfig.internal.data;

import android.content.Context;

import com.yahoo.mobile.client.share.logging.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class IOUtils {

  private static Context mAppContext;

  public static void init(Context ctx) {
    mAppContext = ctx;
  }

  public static synchronized String readCachedData() {
    String jsonData = null;
    FileInputStream inStream = null;

    try {
      inStream = mAppContext.openFileInput(getYconfigFileName());
      InputStreamReader isr = new InputStreamReader(inStream);
      BufferedReader bufferedReader = new BufferedReader(isr);
      StringBuilder fileData = new StringBuilder();
      String readString;

      // readLine drops line breaks, so lines are joined with nothing between them.
      while ((readString = bufferedReader.readLine()) != null) {
        fileData.append(readString);
      }

      jsonData = fileData.toString();
    } catch (FileNotFoundException e) {
      Log.e("YCONFIG", "File not found!");
    } catch (IOException e) {
      Log.e("YCONFIG", "Error in reading file!", e);
    } finally {
      if (inStream != null) {
        try {
          inStream.close();
        } catch (IOException ignore) {
        }
      }
    }

    // Stays null when the file is missing or reading fails; an empty file gives an empty string.
    return jsonData;
  }

  public static synchronized boolean doesCachedFileExist() {
    String file = getYconfigFileName();
    // getFileStreamPath resolves the same file that openFileInput and openFileOutput use.
    File roomFile = mAppContext.getFileStreamPath(file);
    return roomFile.exists();
  }

  public static synchronized void writeToCache(JSONObject readJsonData) {
    // A null document writes nothing and leaves any existing cache file as it was.
    if (readJsonData != null) {
      FileOutputStream fos = null;
      try {
        // MODE_PRIVATE without append replaces the file's old contents.
        fos = mAppContext.openFileOutput(getYconfigFileName(), Context.MODE_PRIVATE);
        // getBytes uses the platform default charset.
        fos.write(readJsonData.toString().getBytes());
      } catch (IOException e) {
        Log.e("YCONFIG", "Error in writing data to file", e);
      } finally {
        if (fos != null) {
          try {
            fos.close();
          } catch (IOException ignore) {
          }
        }
      }
    }
  }

  private static String getYconfigFileName() {
    return mAppContext.getPackageName() + ".experiments";
  }

}
