package com.taldatra.d;

public class Config {

	/** Whether the app database is opened with a key (the SQLCipher stand-in does not encrypt). */
	public static boolean encryptionEnabled = false;
}
