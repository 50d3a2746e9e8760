package com.daltevo.netplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.google.android.vending.licensing.ResponseData;
import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;
import com.google.android.vending.licensing.util.URIQueryDecoder;
import com.daltevo.common.AsyncIoTask;
import com.daltevo.netplayer.FlavorConfiguration;
import com.daltevo.netplayer.MainActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

/**
 * Occasionally verifies the cached Google Play license response and finishes the
 * attached activity if the response is missing, badly signed or too old.
 */
class DownloadSubtitlesDataModel {
    /**
     * Same preferences file the licensing policy writes, so this reads the license response cached
     * there.
     */
    private static final String PREFS_FILE = "com.google.android.vending.licensing.ServerManagedPolicy";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";


    /**
     * Preference keys holding the signed response string and its Base64 signature.
     */
    private static final String DATA_KEY    = "netbiosUID";
    private static final String SIGNATURE_KEY = "netbiosSignature";


    private final Context context;
    private Activity activity;
    private Handler handler = new Handler();
    private boolean running;

    //region Obfuscation keys

    // Base64-encoded license public key of the NetCaster build.
    private static final String BASE64_NETCASTER_PUBLIC_KEY = "YOUR_NETCASTER_LICENSE_PUBLIC_KEY";
    // Base64-encoded license public key of the TwoPlayer build.
    private static final String BASE64_PUBLIC_KEY_TWO_PLAYER = "YOUR_TWO_PLAYER_LICENSE_PUBLIC_KEY";


    // Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    //endregion

    //region Licensing Support

    private static boolean licenseTampered;  // if we ever observe that the license has been tampered with, task cannot continue
    /**
     * Static, so at most one check is scheduled per process. It is cleared only when the activity
     * goes away before the check finishes.
     */
    private static boolean hasCheckBeenPerformed;

    private static final boolean DEBUG = false;

    private static SecureRandom random = new SecureRandom();
    /**
     * Runs doCheck off the main thread after the random delay chosen in startLicenseCheck.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            new AsyncIoTask() {

                private boolean success;

                @Override
                protected void doInBackground() throws Exception {
                    // If doCheck throws, success keeps its default false. The activity is still
                    // finished, but licenseTampered is not set.
                    success = doCheck();
                    if (!success) {
                        // Static and never cleared, so every later constructor call throws for the
                        // rest of the process.
                        licenseTampered = true;
                    }
                }

                @Override
                protected void onPostExecute() {
                    if (activity != null) {
                        // A failed check finishes the activity 350 ms later, unless the task was
                        // cancelled.
                        if (!success) {
                            if (!isCancelled())
                                handler.postDelayed(finishRunnable, 350L);
                        }
                    } else {
                        // The activity was gone before the result arrived, so a later load() may
                        // schedule a new check.
                        hasCheckBeenPerformed = false;
                    }
                }

                @Override
                protected void onPostExecuteException(Exception e) {
                    onPostExecute();
                }
            }.execute();
        }
    };
    /**
     * Checked again because the activity may be destroyed during the 350 ms delay.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            if (activity != null)
                activity.finish();
        }
    };

    //endregion

    DownloadSubtitlesDataModel(Context context) {
        // Application context, so the model keeps no reference to the activity after onDestroy
        // clears it.
        this.context = context.getApplicationContext();

        if (licenseTampered) {
            throw new RuntimeException("DownloadSubtitlesDataModel: initialization failed.");
        }
    }

    void load(Activity activity) {
        this.activity = activity;

        if (shouldCheck()) {
            running = true;
            startLicenseCheck();
        }
    }

    void onDestroy() {
        activity = null;
        // A check that was scheduled but has not finished is dropped, so the next load may check
        // again.
        if (running)
            hasCheckBeenPerformed = false;
        running = false;
    }

    private boolean doCheck() {
        String deviceId = Settings.Secure.getString(
                context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        AESObfuscator obfuscator = new AESObfuscator(SALT, context.getPackageName(), deviceId);
        SharedPreferences mPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        PreferenceObfuscator mPreferenceObfuscator = new PreferenceObfuscator(mPreferences, obfuscator);
        String extra = mPreferenceObfuscator.getString(DATA_KEY, null);
        String signature = mPreferenceObfuscator.getString(SIGNATURE_KEY, null);

        // A missing cached response fails the same way as a bad signature.
        if ((extra == null) || (signature == null)) {
            return false;
        }


        String publicKey = null;

        switch (FlavorConfiguration.getBuildFlavor(context))
        {
            case NetCaster:
                publicKey = BASE64_NETCASTER_PUBLIC_KEY;
                break;
            case TwoPlayer:
                publicKey = BASE64_PUBLIC_KEY_TWO_PLAYER;
                break;
        }

        // The signature covers the raw response string, so it is verified before any field is
        // parsed.
        if (!verifySignature(generatePublicKey(publicKey), extra, signature)) {
            return false;
        }
        ResponseData responseData = ResponseData.parse(extra);
        Map<String, String> extras = decodeExtras(responseData);

        try {
            // The stored response stays valid for six days after its "GT" timestamp.
            long time = Long.parseLong(extras.get("GT")) + 24 * 3600 * 1000 * 6;
            long currentTimeMillis = System.currentTimeMillis();

            return time >= currentTimeMillis;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns an empty map for a null response or unparsable extras, so the GT lookup then yields
     * null.
     */
    private Map<String, String> decodeExtras(ResponseData responseData) {
        Map<String, String> results = new HashMap<String, String>();
        if (responseData == null) {
            return results;
        }

        try {
            // The "?" prefix makes the extras string parse as a URI query.
            URI rawExtras = new URI("?" + responseData.extra);
            URIQueryDecoder.DecodeQuery(rawExtras, results);
        } catch (URISyntaxException e) {

        }

        return results;
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (Base64DecoderException e) {
            // Should not happen, as key should be constant
            throw new IllegalArgumentException(e);
        } catch (InvalidKeySpecException e) {
            // This can happen if the key is entered incorrectly.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey   public key associated with the developer account
     * @param signedData  signed data from server
     * @param signature   server signature
     * @return true if the data and signature match
     */
    private boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        try {
            if (TextUtils.isEmpty(signedData)) {
                return false;
            }
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature))) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            // A key that cannot verify counts as a failed check. Algorithm and signature-state
            // errors are rethrown instead.
            return false;
        } catch (SignatureException e) {
            throw new RuntimeException(e);
        } catch (Base64DecoderException e) {
            // If the signature happens to be malformed or corrupt
            return false;
        }
    }

    private void startLicenseCheck() {
        // Delay is 350 to 1549 ms.
        handler.postDelayed(checkRunnable, random.nextInt(1200) + 350);
    }

    private boolean shouldCheck() {
        if (!MainActivity.enableDownloadSubtitlesDataModel) {
            return false;
        }

        if (hasCheckBeenPerformed) {
            return false;
        }
        // Only about one load in five goes on to a check.
        if (random.nextInt(5) != 0) {
            return false;
        }

        if (Debug.isDebuggerConnected()) {
            return false;
        }

        // Set before scheduling, so further loads skip the check until it is reset.
        hasCheckBeenPerformed = true;

        return true;
    }

}
