package com.seltatra.hider.vault.commons;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class FingerprintHelper {

    /**
     * Checks whether fingerprint hardware is present, the keyguard is secure and fingerprints are enrolled.
     */
    public static boolean isAvailable(Context context) {
        // FingerprintManager exists from API 23 (M), so earlier devices always report unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);


        // getSystemService can return null on devices that lack the feature.
        if (fingerprintManager == null || keyguardManager == null) {
            return false;
        }

        if (!fingerprintManager.isHardwareDetected()) {
            return false;
        }

        // Keys that require user authentication can only be created while a secure lock screen is
        // set.
        if (!keyguardManager.isKeyguardSecure()) {
            return false;
        }

        if (!fingerprintManager.hasEnrolledFingerprints()) {
            return false;
        }
        return true;
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated.
     *
     * @param keyName the name of the key to be created
     * @throws IOException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws CertificateException
     * @throws KeyStoreException
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static KeyStore createKeyStore(Context context, String keyName) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android key store is loaded with null because there is no stream to read.
        keyStore.load(null);
        KeyGenerator keyGenerator;
        keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");


        // Generating again under the same name replaces the earlier key with that name.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setKeySize(128)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
        // From API 24, enrolling a new fingerprint invalidates this key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(true);
        }

        keyGenerator.init(builder.build());

        keyGenerator.generateKey();
        // Returns the store, not the key; the caller reads the key back by its name.
        return keyStore;
    }


    /**
     * Creates a cipher in encrypt mode with a newly generated key of the given name.
     *
     * @param keyName the key name.
     * @return cipher
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static Cipher createCipher(Context context, @NonNull String keyName) {
        // Every call generates a fresh key. All failures are rethrown as RuntimeException, so
        // callers must catch that type.
        try {
            KeyStore keyStore = createKeyStore(context, keyName);
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            // The transformation must match the key's settings, giving "AES/CBC/PKCS7Padding".
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
