package ru.taltavia.faktura.security;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import ru.taltavia.faktura.R;
import ru.taltavia.faktura.network.Constants;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.utils.CoreApp;

/**
 * Класс для работы с ключами.
 */
public class KeyStoreClient {
    public static final String APP_PASSWORD = "12345";
    public static final String APP_ALIAS = "public";

    public static final String APP_KEY_NAME = "app.key";
    public static final String ASYMM_ALGORITHM = "RSA";
    public static final int KEY_GENERATION_ERROR = R.string.error_key_generation;

    /**
     * Алгоритм симметричного (секретного) ключа.
     */
    private static final String SYMM_ALGORITHM = "DESede";
    /**
     * Алгоритмы шифрования.
     */
    private static final String ASYMM_CIPHER_ALGORITHM = "RSA/NONE/PKCS1Padding";
    private static final String SYMM_CIPHER_ALGORITHM = "DESede/CBC/PKCS5Padding";

    /**
     * Коды ошибок.
     */
    private static final int DECRYPT_ERROR = R.string.error_decrypt_message;
    private static final int ENCRYPT_ERROR = R.string.error_encrypt_message;

    /**
     * Получить открытый ключ для секретного ключа приложения.
     *
     * @return Публичный ключ
     * @throws CertificateException     Исключение
     * @throws NoSuchAlgorithmException Исключение
     * @throws KeyStoreException        Исключение
     * @throws IOException              Исключение
     */
    public static PublicKey getAppPublicKey()
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        KeyStore trustStore = getAppTrustStore();
        Certificate appCertificate = trustStore.getCertificate(APP_ALIAS);
        return appCertificate.getPublicKey();
    }

    /**
     * Получить секретный ключ приложения.
     *
     * @return секретный ключ приложения
     * @throws CertificateException      Исключение
     * @throws NoSuchAlgorithmException  Исключение
     * @throws KeyStoreException         Исключение
     * @throws IOException               Исключение
     * @throws UnrecoverableEntryException Исключение
     */
    private static PrivateKey getAppPrivateKey()
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableEntryException {
        KeyStore trustStore = getAppTrustStore();
        if ("AndroidKeyStore".equals(trustStore.getType())) {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) trustStore.getEntry(APP_ALIAS, null);
            return privateKeyEntry.getPrivateKey();
        } else {
            return (PrivateKey) trustStore.getKey(APP_ALIAS, APP_PASSWORD.toCharArray());
        }
    }

    /**
     * Получить хранилище секретного ключа приложения.
     *
     * @return хранилище секретного ключа приложения
     * @throws KeyStoreException        Исключение
     * @throws IOException              Исключение
     * @throws CertificateException     Исключение
     * @throws NoSuchAlgorithmException Исключение
     */
    private static KeyStore getAppTrustStore()
            throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
            androidKeyStore.load(null);
            if (androidKeyStore.containsAlias(APP_ALIAS)) {
                return androidKeyStore;
            }
        }
        KeyStore trustStore;
        trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        FileInputStream fis = CoreApp.getAppContext().openFileInput(APP_KEY_NAME);
        trustStore.load(fis, APP_PASSWORD.toCharArray());
        fis.close();
        return trustStore;
    }

    /**
     * Расшифровать строку закрытым (секретным) ключом.
     *
     * @param messageToDecode строка с сообщением для расшифровки
     * @return расшифрованное сообщение
     * @throws DataException Исключение
     */
    public static String decrypt(String messageToDecode) throws DataException {
        if (TextUtils.isEmpty(messageToDecode)) {
            return null;
        }
        byte[] encodedMessage = Base64.decode(messageToDecode, 0);
        try {
            Cipher cipher = Cipher.getInstance(ASYMM_CIPHER_ALGORITHM);
            PrivateKey pk = getAppPrivateKey();
            cipher.init(Cipher.DECRYPT_MODE, pk);
            byte[] doFinal = cipher.doFinal(encodedMessage);
            return doFinal == null ? "" : new String(doFinal, Constants.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataException(DECRYPT_ERROR, e);
        }
    }

    /**
     * Зашифровать строку открытым ключом.
     *
     * @param messageToCode строка с сообщением для шифрования
     * @return зашифрованное сообщение
     * @throws DataException Исключение
     */
    public static String encrypt(String messageToCode) throws DataException {
        if (TextUtils.isEmpty(messageToCode)) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(ASYMM_CIPHER_ALGORITHM);
            PublicKey pk = getAppPublicKey();
            cipher.init(Cipher.ENCRYPT_MODE, pk);
            byte[] encrypted = cipher.doFinal(messageToCode.getBytes(Constants.UTF_8));
            String encoded = Base64.encodeToString(encrypted, 0);
            encoded = encoded.replaceAll("[\r\n]", "");
            return encoded;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataException(ENCRYPT_ERROR, e);
        }
    }

    /**
     * Метод для расшифровки сообщения.
     *
     * @param salt       Строка, первые 8 байт которой служат вектором инициализации
     * @param keyString  Зашифрованный ключ
     * @param dataString Зашифрованное сообщение
     * @return Расшифрованное сообщение
     * @throws DataException          Исключение
     */
    public static String decryptMessage(String salt, String keyString, String dataString) throws DataException {
        try {
            Cipher ciph = Cipher.getInstance(ASYMM_CIPHER_ALGORITHM);
            ciph.init(Cipher.DECRYPT_MODE, getAppPrivateKey());
            byte[] sk = ciph.doFinal(Base64.decode(keyString, Base64.DEFAULT));
            DESedeKeySpec keySpec = new DESedeKeySpec(sk);
            SecretKey key = SecretKeyFactory.getInstance(SYMM_ALGORITHM).generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(salt.getBytes(Constants.UTF_8), 0, 8);
            Cipher cipher = Cipher.getInstance(SYMM_CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] data = cipher.doFinal(Base64.decode(dataString, Base64.DEFAULT));
            return new String(data, Constants.UTF_8);
        } catch (Exception e) {
            throw new DataException(DECRYPT_ERROR, e);
        }
    }
}
