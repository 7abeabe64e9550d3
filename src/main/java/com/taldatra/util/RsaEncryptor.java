/*
 * Encrypts a string with the public key from an X.509 certificate stored in the app's assets and
 * returns the result as Base64. The caller chooses the asset name, the cipher transformation, and
 * the charset used to turn the string into bytes.
 */
package com.taldatra.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaEncryptor {

	/**
	 * Shared static state: each call overwrites it with the latest ciphertext.
	 */
	static byte [] encryptedBytes;

	public static String encrypt(String sourceString,String certName ,String transformation,String encoding,Context context) throws IOException, InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		PublicKey pk;

		AssetManager assetManager = context.getResources().getAssets();
		InputStream is = null;
		CertificateFactory cf = null;
		Cipher c = null;
		is = new BufferedInputStream(assetManager.open(certName));
		// The stream is closed in finally whether or not certificate parsing succeeds. If the
		// asset fails to open, the IOException is thrown before the try.
		try {
			cf = CertificateFactory.getInstance("X509");
			Certificate cert = cf.generateCertificate(is);
			pk = cert.getPublicKey();
		} finally {
			is.close();
		}
	
		c = Cipher.getInstance(transformation);
		c.init(Cipher.ENCRYPT_MODE,pk);
		encryptedBytes = c.doFinal(sourceString.getBytes(encoding));		
		// NO_WRAP keeps the Base64 output on one line without line breaks.
		return Base64.encodeToString(encryptedBytes,Base64.NO_WRAP);

	}

	

}
