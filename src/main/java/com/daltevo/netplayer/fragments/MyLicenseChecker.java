/*
 * Runs a Google Play licensing check for the current build flavor and turns the result into a call
 * to the caller's LicenseCallback or into a dialog on the activity. The constructor picks the
 * public key by flavor and builds a LicenseChecker around MyPolicy. checkLicense starts the check
 * on a background task, and MyLicenseCheckerCallback receives allow, dontAllow or
 * applicationError. Once onDestroy has cleared the activity, all three callback methods return
 * without acting. The retry dialog leads back to checkLicense, and dismissing the purchase or
 * error dialog finishes the activity.
 */
package com.daltevo.netplayer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.daltevo.common.AsyncIoTask;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.FlavorConfiguration;

public class MyLicenseChecker {
  /**
   * Preference keys under which MyPolicy stores the raw response data and its signature.
   */
  private static final String SIGNATURE_KEY = "netbiosSignature";
  private static final String DATA_KEY = "netbiosUID";


  private static final byte[] SALT = new byte[] {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0
  };

  /**
   * Base64 license public keys; the constructor chooses one by build flavor.
   */
  private static final String BASE64_PUBLIC_KEY_NETCASTER = "YOUR_NETCASTER_LICENSE_PUBLIC_KEY";
  private static final String BASE64_PUBLIC_KEY_TWO_PLAYER = "YOUR_TWO_PLAYER_LICENSE_PUBLIC_KEY";

  /**
   * Store page opened by the Purchase button of the purchase dialog.
   */
  private final static Uri PLAY_STORE_URL = Uri.parse("https://play.google.com/store/apps/details?id=com.daltevo.netplayer");

  // Response code passed to dontAllow when the check should be retried.
  private static final int RETRY_REASON = 5718824;

  private LicenseChecker checker;
  private Context context;
  private Activity activity;
  private LicenseCallback callback;
  /**
   * One callback instance serves every checkAccess call, so retries read the same activity and
   * callback fields.
   */
  private MyLicenseCheckerCallback myCallback = new MyLicenseCheckerCallback();

  public MyLicenseChecker(Activity activity, LicenseCallback callback) {
    this.activity = activity;
    // The checker and policy get the application context. The activity field is kept only for
    // dialogs and the result callback, and onDestroy clears it.
    this.context = activity.getApplicationContext();
    this.callback = callback;

    // Try to use more data here. ANDROID_ID is a single point of attack.
    String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);


    String publicKey = null;
    // Any flavor other than NetCaster or TwoPlayer throws, so construction fails before a checker
    // exists.
    switch (FlavorConfiguration.getBuildFlavor(activity)) {
      case NetCaster:
        publicKey = BASE64_PUBLIC_KEY_NETCASTER;
        break;
      case TwoPlayer:
        publicKey = BASE64_PUBLIC_KEY_TWO_PLAYER;
        break;
      default:
        throw new RuntimeException("Unknown package.");
    }

    // The LicenseChecker verifies responses with publicKey and records their outcome through
    // MyPolicy.
    checker = new LicenseChecker(
        context,

        // Construct the LicenseChecker with a Policy.
        new MyPolicy(context,
            new AESObfuscator(SALT, getPackageName(), deviceId)
        ), publicKey);
  }

  public static interface LicenseActivity {
    void retryLicenseCheck();
  }

  /**
   * checkAccess runs inside an AsyncIoTask, and its result arrives later through myCallback.
   */
  public void checkLicense() {
    new AsyncIoTask() {
      @Override
      protected void doInBackground() throws Exception {
        checker.checkAccess(myCallback);
      }
      @Override
      protected void onPostExecute() {
      }
      @Override
      protected void onPostExecuteException(Exception ex) {
      }
    }.execute();
  }

  /**
   * Clears callback and activity before releasing the checker, so a result arriving afterwards
   * stops at the activity null checks.
   */
  public void onDestroy() {
    callback = null;
    activity = null;
    checker.onDestroy();
  }

  private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
    @Override
    public void allow(int reason) {
      if (activity == null)
        return;
      // callback is cleared together with activity in onDestroy, so the activity check above also
      // covers callback.
      callback.licenseAllowed(activity);
    }

    @Override
    public void dontAllow(int reason) {
      if (activity == null)
        return;

      // Only RETRY_REASON leads to the retry dialog; every other refusal code goes to the purchase
      // dialog.
      if (reason == RETRY_REASON) {
        retryDialog();
        return;
      }
      showPurchaseDialog();
    }

    /**
     * Not cancelable, so the user must choose Retry, which runs checkLicense again with the same
     * callback, or Cancel, which finishes the activity.
     */
    private void retryDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity)
          .setCancelable(false)
          .setMessage(activity.getString(R.string.license_retry))
          .setPositiveButton(R.string.alert_dialog_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              checkLicense();
              dialog.dismiss();
            }
          });
      builder.setNegativeButton(R.string.alert_dialog_cancel,
          (dialog, which) -> {/*- Finish the activity */
            activity.finish();
            dialog.dismiss();
          });
      builder.show();
    }

    /**
     * Any dismissal (Purchase, Cancel or back) triggers the dismiss listener, which finishes the
     * activity. Purchase first starts a VIEW intent for PLAY_STORE_URL.
     */
    private void showPurchaseDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity)
          .setOnDismissListener((dialog) -> {
            activity.finish();
          })
          .setMessage(activity.getString(R.string.purchase_license))
          .setPositiveButton(R.string.alert_dialog_purchase,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  Intent purchaseIntent = new Intent(Intent.ACTION_VIEW, PLAY_STORE_URL);
                  activity.startActivity(purchaseIntent);
                  dialog.dismiss();
                }
              });
      builder.setNegativeButton(R.string.alert_dialog_cancel, (dialog, which) -> {/* - Finish the activity */
        dialog.dismiss();
      });
      builder.show();
    }

    @Override
    public void applicationError(int errorCode) {
      if (activity == null)
        return;

      // The message joins the license_check_failed string with text from getLicenseErrorMessage.
      // OK or any other dismissal finishes the activity.
      String result = getLicenseErrorMessage(errorCode);

      AlertDialog.Builder builder = new AlertDialog.Builder(activity)
          .setOnDismissListener((d)->{
            activity.finish();
          })
          .setMessage(activity.getString(R.string.license_check_failed) + " " + result)
          .setPositiveButton(R.string.alert_dialog_ok,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });
      builder.show();
    }
  }

  public interface LicenseCallback {
    void licenseAllowed(Activity activity);
  }

  private String getPackageName() {
    return "com.daltevo.twoplayer";
  }

  /**
   * Maps licensing error codes to English text. For example, 5 gives "Invalid public key.", and an
   * unlisted code such as 4 gives "Unknown licensing error."
   */
  private String getLicenseErrorMessage(int errorCode) {
    final String result;
    switch (errorCode) {
      case 6:
        result = "License check missing permission";
        break;
      case 1:
        result = "Invalid package name.";
        break;

      case 2:
        result = "Non-matching UID.";
        break;

      case 3:
        result = "Not market managed.";
        break;

      case 5:
        result = "Invalid public key.";
        break;

      default:
        result = "Unknown licensing error.";
    }
    return result;
  }

  private static class MyPolicy extends ServerManagedPolicy {

    /**
     * @param context application context
     * @param obfuscator your obfuscation scheme
     */
    public MyPolicy(Context context, Obfuscator obfuscator) {
      super(context, obfuscator);
    }

    @Override
    public void onDataReceived(int responseCode, String data, String signature) {
      // Saves the raw response data and signature under DATA_KEY and SIGNATURE_KEY; commit writes
      // both together.
      mPreferences.putString(DATA_KEY, data);
      mPreferences.putString(SIGNATURE_KEY, signature);
      mPreferences.commit();
    }
  }



}
