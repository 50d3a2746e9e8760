// Stand-in for the Play licensing library's AESObfuscator (com.google.android.vending.licensing), which
// no registry serves. Written from its callers (MyLicenseChecker, DownloadSubtitlesDataModel).
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES obfuscation keyed by a salt, the package name and a device id: a value written with one of
 * them changed cannot be read back. The preference key is stored with the value and checked on
 * reading, so a value copied under another key is refused too.
 */
public class AESObfuscator implements Obfuscator {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private final SecretKeySpec secret;
    private final IvParameterSpec iv;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update((applicationId + "\n" + deviceId).getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest();
            secret = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
            iv = new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String obfuscate(String original, String key) {
        if (original == null)
            return null;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secret, iv);
            byte[] plain = (key + "\n" + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String key) {
        if (obfuscated == null)
            return null;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secret, iv);
            String plain = new String(cipher.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)),
                    StandardCharsets.UTF_8);
            String prefix = key + "\n";
            return plain.startsWith(prefix) ? plain.substring(prefix.length()) : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
