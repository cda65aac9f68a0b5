/*
 * Checks four kinds of managers. Request IDs, names and multiplex settings from several requests
 * and their configs are joined into one field map. A Reports folder tree with year and month
 * folders is made once and found again. A caller's attachment manager reads file bytes from a
 * folder named in a pick list. A list is encrypted and decrypted back.
 */
package com.renlavex.sapioutils.samples;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.managers.AttachmentManager;
import com.renlavex.sapioutils.shared.managers.DirectoryManager;
import com.renlavex.sapioutils.shared.managers.EncryptionManager;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.RequestManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Requests, directories, attachment files and encryption. */
class RequestFolderFileJobsTest {

	@Test
	void requestAndMultiplexFieldsAreJoinedFromRequestsAndTheirConfigs() throws Exception {
		try (HostFixture host = new HostFixture()) {
			// The third request has a blank ID and R2 has no name, so each is left out of the
			// joined value.
			List<DataRecord> requests = host.add("Request", Map.of("RequestId", "R1", "RequestName", "Liver"),
					Map.of("RequestId", "R2"), Map.of("RequestId", " ", "RequestName", "Brain"));
			// Configs are given per request in order. R1's two configs give "Multiplexed - 4
			// Samples per Lane" and "Pool by 8", and R2's gives "Not Multiplexed". The third
			// config has no IsMultiplexed and adds nothing.
			host.records.addChildren("IlluminaNextGenConfig", requests, List.of(
					List.of(Map.of("IsMultiplexed", true, "SamplesPerLane", 4), Map.of("MultiplexInstructions", "Pool by 8")),
					List.of(Map.of("IsMultiplexed", false)), List.of(Map.of("SamplesPerLane", 2))), host.user);
			host.records.storeAndCommit("configs", host.user);
			Map<String, Object> fields = new HashMap<>();

			host.managerContext(requests).getManager(RequestManager.class).setRequestAndMultiplexFields(fields, requests,
					host.records.getFieldsForRecords(requests, host.user));

			assertEquals(Map.of("RequestId", "R1, R2", "RequestName", "Liver, Brain",
					"MultiplexInstructions", "Multiplexed - 4 Samples per Lane, Pool by 8, Not Multiplexed"), fields);
		}
	}

	@Test
	void folderTreeIsCreatedOnceAndFoundAgain() throws Exception {
		try (HostFixture host = new HostFixture()) {
			DirectoryManager directories = host.managerContext(List.of()).getManager(DirectoryManager.class);

			// One call creates the root, year and month folders, each a child of the one before.
			DataRecord month = directories.getMonthFolder("Reports");
			host.records.storeAndCommit("folders", host.user);

			DataRecord root = directories.getRootLevelFolder("Reports");
			DataRecord year = directories.getYearFolder("Reports");
			assertEquals(List.of(root), year.getParentsOfType("Directory", host.user));
			assertEquals(List.of(year), month.getParentsOfType("Directory", host.user));
			// The root-level folder is placed under the user's root directory.
			assertEquals(List.of(host.user.getRootDirectory()), root.getParentsOfType("Directory", host.user));
			// The year folder is named with the digits of the year, and the month folder with the
			// full month name.
			assertEquals(List.of(LocalDate.now().getYear() + "", LocalDate.now().format(DateTimeFormatter.ofPattern("MMMM"))),
					List.of(year.getStringVal("DirectoryName", host.user), month.getStringVal("DirectoryName", host.user)));
			assertEquals(month, directories.getMonthFolder("Reports"));
			assertEquals(directories.getChildFolder("Reports", "Plates"), directories.getChildFolder(root, "Plates"));
			assertEquals(1, host.records.queryDataRecords("Directory", "DirectoryName", List.of("Plates"), host.user).size());
			assertEquals(null, directories.getYearFolder(null));
		}
	}

	/** A caller's attachment manager: reads gel images from the folder its pick list names. */
	static class GelImageManager extends AttachmentManager {
		GelImageManager(ManagerContext context) {
			super(context);
		}

		/**
		 * Looks up the Gels entry in the pick list, takes its path, and reads the named file from
		 * it.
		 */
		byte[] readImage(String name) throws Exception {
			return getBytesFromFile(getFolderPath("Attachment Folders", "Gels") + "/" + name);
		}

		String getFolderPathFor(String prefix) throws Exception {
			return getFolderPath("Attachment Folders", prefix);
		}

		/**
		 * Without a prefix, the first pick list entry is returned whole, prefix included.
		 */
		String defaultFolder() throws Exception {
			return getFolderPath("Attachment Folders");
		}
	}

	@Test
	void folderComesFromThePickListAndFileBytesAreRead(@TempDir Path gels) throws Exception {
		try (HostFixture host = new HostFixture()) {
			byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
			Files.write(gels.resolve("gel1.png"), image);
			// Each entry reads "Prefix: path". Lookups by prefix return the part after the colon
			// and space.
			host.server.setPickList("Attachment Folders", List.of("Blots: /data/blots", "Gels: " + gels));
			GelImageManager manager = new GelImageManager(host.managerContext(List.of()));

			assertArrayEquals(image, manager.readImage("gel1.png"));
			assertEquals("Blots: /data/blots", manager.defaultFolder());
			// When no entry has the prefix, a ServerException names the list and the prefix.
			assertEquals("Can not locate path because there is not an entry in the 'Attachment Folders' selection list"
					+ " prefixed with 'Scans'.", assertThrows(ServerException.class,
							() -> manager.getFolderPathFor("Scans")).getMessage());
		}
	}

	@Test
	void objectIsEncryptedAndDecryptedBack() throws Exception {
		ArrayList<String> secret = new ArrayList<>(List.of("smtp-password", "S-0001"));

		// The list is serialized and encrypted with DES under the given key string.
		byte[] encrypted = EncryptionManager.encryptObject(secret, "k3y-for-records", EncryptionManager.DES_ENCRYPTION_ALGORITHM);

		// The plain text does not appear in the encrypted bytes, and decrypting with the same key
		// and algorithm gives an equal list back.
		assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains("smtp-password"));
		assertEquals(secret, EncryptionManager.decryptAndReturnObject(encrypted, "k3y-for-records", EncryptionManager.DES_ENCRYPTION_ALGORITHM));
	}
}
