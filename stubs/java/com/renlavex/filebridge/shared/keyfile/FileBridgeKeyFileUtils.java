/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.filebridge.shared.keyfile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Key-file helpers of the file bridge.
 */
public class FileBridgeKeyFileUtils {

	private FileBridgeKeyFileUtils() {
	}

	/**
	 * The token that names an account and app to the bridge: the SHA-256 digest of
	 * "accountName/appName" in UTF-8.
	 */
	public static byte[] calculateAccountAppNameToken(String accountName, String appName) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return digest.digest((accountName + "/" + appName).getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
