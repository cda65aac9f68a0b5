package com.renlavex.sapioutils.samples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.renlavex.sapioutils.shared.managers.EncryptionManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EncryptionJobsTest {

	@Test
	void objectIsEncryptedAndDecryptedBack() throws Exception {
		ArrayList<String> secret = new ArrayList<>(List.of("smtp-password", "S-0001"));

		byte[] encrypted = EncryptionManager.encryptObject(secret, "k3y-for-records", EncryptionManager.DES_ENCRYPTION_ALGORITHM);

		assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains("smtp-password"));
		assertEquals(secret, EncryptionManager.decryptAndReturnObject(encrypted, "k3y-for-records", EncryptionManager.DES_ENCRYPTION_ALGORITHM));
	}
}
