/*
 * Keeps the user's PIN encrypted under an AES/CBC/PKCS7 key in the Android keystore that can only
 * be used after user authentication. For saving, getCryptoObject(ENCRYPT_MODE) creates the key and
 * initialises the shared cipher, and after that cipher is authorised encryptPin stores the Base64
 * ciphertext and IV in the keys preferences. For reading, getCryptoObject(DECRYPT_MODE) rebuilds
 * the cipher from the stored IV, and decryptPin returns the plain PIN. Failures while building the
 * cipher or decrypting remove the saved PIN.
 */
package ru.taltavia.faktura.multibank.datamanager;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.network.Constants;

public class FingerprintModule {
    // used keys
    private static final String F_KEY_NAME = "nm_ykfe";
    /**
     * Preference key for the Base64 ciphertext of the PIN.
     */
    private static final String PIN_KEY = "pkpr";
    /**
     * Preference key for the Base64 IV; it must be stored with the ciphertext, because decryption
     * needs the same IV.
     */
    private static final String ENC_IV_KEY = "encryptionIv";
    // shared prefs for crypted pin
    private SharedPreferences mSharedPreferences;

    /**
     * Set up by getCryptoObject; encryptPin and decryptPin use it directly, so getCryptoObject
     * must be called first in the matching mode.
     */
    private Cipher mCipher;
    private FingerprintManager.CryptoObject mCryptoObject;

    public FingerprintModule() {
        mSharedPreferences = FakturaApp.getKeysPrefs();
    }

    public static void clearSavedPin() {
        // key for pin will be invalidated by system after change fingerprints
        // also remove it here, just to be sure
        FakturaApp.getKeysPrefs()
                .edit()
                .remove(PIN_KEY)
                .remove(ENC_IV_KEY)
                .apply();
    }

    public static boolean hasSavedPin() {
        return FakturaApp.getKeysPrefs().contains(PIN_KEY);
    }

    /**
     * @return true, if device is support fingerprinting
     */
    public boolean available(Context context) {
        // Also false whenever the app-level flag checked here on FakturaApp is set, whatever the
        // hardware.
        if (context == null || FakturaApp.isNordea())
            return false;

        // This api is available only after APi 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The class-based getSystemService overload exists only from API 23, inside this
            // branch.
            FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
            KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);

            // check that the user has registered at least one fingerprint
            // check that the lock screen is secured
            return fingerprintManager != null &&
                    keyguardManager != null && // in some cases null
                    PermissionUtils.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED &&
                    fingerprintManager.isHardwareDetected() &&
                    fingerprintManager.hasEnrolledFingerprints() &&
                    keyguardManager.isKeyguardSecure();
        } else {
            // Below API 23 fingerprints are never offered.
            return false;
        }
    }

    public boolean availableForEnter(Context context) {
        // Fingerprint login needs both a stored PIN and usable hardware with enrolled
        // fingerprints.
        return hasSavedPin() && available(context);
    }

    public FingerprintManager.CryptoObject getCryptoObject(int cipherMode) {
        // resetCipher clears only mCipher, and either field being null forces a rebuild; if
        // building fails, the cached object, or null, is returned.
        if (mCipher == null || mCryptoObject == null) {
            if (initCipher(cipherMode)) {
                mCryptoObject = new FingerprintManager.CryptoObject(mCipher);
            }
        }

        return mCryptoObject;
    }

    public void resetCipher(){
        mCipher = null;
    }

    private boolean initCipher(int cipherMode) {
        try {
            mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The keystore must be loaded before getKey; the null argument is how the Android
            // keystore is loaded.
            keyStore.load(null);
            // Each encrypt setup generates a new key under the same alias, replacing the old one,
            // so a PIN stored earlier can no longer be decrypted and must be encrypted again.
            if (cipherMode == Cipher.ENCRYPT_MODE) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(F_KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
                SecretKey key = (SecretKey) keyStore.getKey(F_KEY_NAME, null);
                // No IV is passed, so the provider creates one; encryptPin reads it back with
                // getIV.
                mCipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                // Uses the IV saved by encryptPin, and the key stored under the same alias.
                byte[] encryptionIv = Base64.decode(mSharedPreferences.getString(ENC_IV_KEY, ""), Base64.DEFAULT);
                IvParameterSpec spec = new IvParameterSpec(encryptionIv);
                SecretKey key = (SecretKey) keyStore.getKey(F_KEY_NAME, null);
                mCipher.init(Cipher.DECRYPT_MODE, key, spec);
            }
            return true;
        } catch (Exception e) {
            FakturaApp.crashlytics.recordException(e);
            e.printStackTrace();

            clearSavedPin();

            return false;
        }
    }

    public boolean encryptPin(String pin) {
        byte[] cryptedPin;
        try {
            // The PIN is encoded as UTF-8 before encryption.
            cryptedPin = mCipher.doFinal(pin.getBytes(Constants.UTF_8));
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            FakturaApp.crashlytics.recordException(e);
            e.printStackTrace();

            return false;
        }

        // Ciphertext and IV are written together in one asynchronous edit.
        mSharedPreferences.edit()
                .putString(PIN_KEY, Base64.encodeToString(cryptedPin, Base64.DEFAULT))
                .putString(ENC_IV_KEY, Base64.encodeToString(mCipher.getIV(), Base64.DEFAULT))
                .apply();

        return true;
    }

    public String decryptPin() {
        String cryptedPin = mSharedPreferences.getString(PIN_KEY, null);
        if (!TextUtils.isEmpty(cryptedPin)) {
            String resultPin;
            try {
                resultPin = new String(mCipher.doFinal(Base64.decode(cryptedPin.getBytes(), Base64.DEFAULT)));
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                FakturaApp.crashlytics.recordException(e);
                e.printStackTrace();
                // possible error state
                // for example when user add new fingerprint in system settings (key just invalidated)
                clearSavedPin();

                return null;
            }
            return resultPin;
        }
        // Null also when no PIN has been saved.
        return null;
    }
}
