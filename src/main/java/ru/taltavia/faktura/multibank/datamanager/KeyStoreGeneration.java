/*
 * Creates an RSA key pair for encryption and decryption under the alias cAlias. On API 23 and
 * later the pair is made inside AndroidKeyStore and no file is written. On older versions the pair
 * is made in memory and paired with a certificate from generateSelfSignedCertificate. It is then
 * put in a BKS keystore that is saved under ksFile in the app's files directory, protected by
 * password.
 */
package ru.taltavia.faktura.multibank.datamanager;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

public class KeyStoreGeneration {

	/**
	 * Key length in bits, used on both branches.
	 */
	private static final int RSA_KEY_SIZE = 2048;

	/**
	 * Generate new KeyStoreGeneration file or KeyStore key for android >= M
	 */
	public static void generate(Context ctx, String ksFile, String cAlias, String password, String type)
		throws KeyStoreException,
			   CertificateException,
			   NoSuchAlgorithmException,
			   IOException,
			   NoSuchProviderException,
			   InvalidKeyException,
			   SignatureException,
			   InvalidAlgorithmParameterException {

		// Version M is API 23, the first with KeyGenParameterSpec; ksFile and password play no
		// part on this path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			KeyPairGenerator keyGen;
			keyGen = KeyPairGenerator.getInstance(type, "AndroidKeyStore");
			keyGen.initialize(new KeyGenParameterSpec.Builder(
					cAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
					.setKeySize(KeyStoreGeneration.RSA_KEY_SIZE).build());

			// The provider keeps the pair under cAlias, so the returned KeyPair need not be held.
			keyGen.generateKeyPair();
		} else {
			// KeyStore instance
			KeyStore keyStore = KeyStore.getInstance("BKS");
			// A null stream gives an empty store, so saving overwrites any earlier ksFile instead
			// of adding to it.
			keyStore.load(null, null);

			// Generate KeyPair
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(type);
			keyGen.initialize(KeyStoreGeneration.RSA_KEY_SIZE);
			KeyPair keyPair = keyGen.generateKeyPair();

			// Generate self-signed Certificate
			X509Certificate x509Cert = KeyStoreGeneration.generateSelfSignedCertificate(keyPair);

			// Store cert in KeyStore
			keyStore.setKeyEntry(
					cAlias,
					keyPair.getPrivate(),
					password.toCharArray(),
					new X509Certificate[]{x509Cert});

			// Store KeyStore in file
			String keyStorePath = ctx.getFilesDir().getAbsolutePath()+File.separator+ksFile;
			File file = new File(keyStorePath);
			// The same password guards both the key entry and the whole keystore file.
			keyStore.store(new FileOutputStream(file), password.toCharArray());
		}
	}

	/**
	 * Generate new Certificate for new KeyStoreGeneration file.
	 */
	public static X509Certificate generateSelfSignedCertificate(KeyPair keyPair)
			throws CertificateException,
				   NoSuchAlgorithmException,
				   NoSuchProviderException,
				   InvalidKeyException,
				   SignatureException {
		// A nonnegative random serial from 0 to 2^64 − 1.
		BigInteger serialNumber = new BigInteger(64, new Random());

        // Valid for 50 years from now
        Calendar notBefore = Calendar.getInstance();
		Date notBeforeDate = new Date();
		notBefore.setTime(notBeforeDate);
		// The calendar is moved forward, so it now holds the end of validity: creation time plus
		// 50 years.
		notBefore.add(Calendar.YEAR, 50);
		Date notAfterDate = notBefore.getTime();

		X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();
		v3CertGen.setSerialNumber(serialNumber);
		// Issuer and subject are the same name, so the certificate names itself as its signer.
		v3CertGen.setIssuerDN(new X500Principal("CN=Faktura-MS-LOCAL"));
		v3CertGen.setSubjectDN(new X500Principal("CN=Faktura-MS-LOCAL"));
		v3CertGen.setNotBefore(notBeforeDate);
		v3CertGen.setNotAfter(notAfterDate);
		v3CertGen.setPublicKey(keyPair.getPublic());
		v3CertGen.setSignatureAlgorithm("SHA1WithRSA");
		// Signs with the pair's own private key through the "BC" provider; if that provider is not
		// registered this throws NoSuchProviderException.
		X509Certificate generatedCertificate = v3CertGen.generate(keyPair.getPrivate(), "BC");

		return generatedCertificate;
	}

}
