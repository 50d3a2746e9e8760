/*
 * Shows the licence text from a raw resource in a dialog unless the resource's first line equals
 * the version stored in the activity's preferences. Accepting stores that version so later calls
 * return at once. Refusing or cancelling finishes the activity. The resource is read twice: once
 * for its first line alone, and once for the body with that line moved to the end.
 */
package com.daltevo.twoplayer.xcontrols;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.daltevo.twoplayer.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Displays the licence agreement until its current version has been accepted.
 * Refusing it finishes the activity.
 */
public class Eula {
  /**
   * Preference key for the last accepted version line, kept in the activity's private preferences
   * (mode 0).
   */
  public static final String PREFERENCE_EULA_VERSION = "eula.version";
  
  public static void showEula(final Activity activity) {
    final SharedPreferences preferences = activity.getPreferences(0);
    final String version = readLicenseVersion(activity, R.raw.eula);
    // Returns before building any dialog when the stored version matches the resource's first
    // line, so each version is shown until accepted.
    if (preferences.getString(PREFERENCE_EULA_VERSION, "").equals(version)) return;
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.eula_title);
    // Back-key dismissal reaches the cancel listener below, which refuses exactly like the
    // negative button.
    builder.setCancelable(true);
    builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        accept(preferences, version);
      }
    });
    builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        refuse(activity);
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        refuse(activity);
      }
    });
    builder.setMessage(readFile(activity, R.raw.eula));
    builder.create().show();
  }

  private static void accept(SharedPreferences preferences, String eulaVersion) {
    preferences.edit().putString(PREFERENCE_EULA_VERSION, eulaVersion).commit();
  }

  private static void refuse(Activity activity) {
    activity.finish();
  }

  private static String readLicenseVersion(Activity activity, int resourceId) {
    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(activity.getResources().openRawResource(resourceId)),
       8192);
      // Only the first line is read; it serves as the version and is the same line readFile holds
      // back.
      return in.readLine();
    }
    catch (IOException e) {
      return "";
    }
    finally {
      closeStream(in);
    }
  }

  private static CharSequence readFile(Activity activity, int resourceId) {
      BufferedReader in = null;
      try {
          in = new BufferedReader(new InputStreamReader(
                  activity.getResources().openRawResource(resourceId)), 8192);
          String line;
          StringBuilder buffer = new StringBuilder();
          // The first line is held back from the body and appended after it, so the message ends
          // with the version.
          String version = in.readLine();  // this should match what readLicenseVersion returned
          while ((line = in.readLine()) != null) {
            buffer.append(line).append('\n');
          }
          // For the lines "v2", "Terms", "More", the message becomes "Terms\nMore\n\nv2\n".
          buffer.append("\n").append(version).append("\n");
          return buffer;
      } catch (IOException e) {
          return "";
      } finally {
          closeStream(in);
      }
  }

  /**
   * Closes the specified stream.
   *
   * @param stream The stream to close.
   */
  private static void closeStream(Closeable stream) {
      // The reader stays null when opening the resource fails. Close errors are swallowed so they
      // cannot replace the value the try block returns.
      if (stream != null) {
          try {
              stream.close();
          } catch (IOException e) {
          }
      }
  }
}
