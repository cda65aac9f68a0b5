package com.renlavex.sapioutils.samples;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.managers.AttachmentManager;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AttachmentJobsTest {

	/** A caller's attachment manager: reads gel images from the folder its pick list names. */
	static class GelImageManager extends AttachmentManager {
		GelImageManager(ManagerContext context) {
			super(context);
		}

		byte[] readImage(String name) throws Exception {
			return getBytesFromFile(getFolderPath("Attachment Folders", "Gels") + "/" + name);
		}

		String getFolderPathFor(String prefix) throws Exception {
			return getFolderPath("Attachment Folders", prefix);
		}

		String defaultFolder() throws Exception {
			return getFolderPath("Attachment Folders");
		}
	}

	@Test
	void folderComesFromThePickListAndFileBytesAreRead(@TempDir Path gels) throws Exception {
		try (HostFixture host = new HostFixture()) {
			byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
			Files.write(gels.resolve("gel1.png"), image);
			host.server.setPickList("Attachment Folders", List.of("Blots: /data/blots", "Gels: " + gels));
			GelImageManager manager = new GelImageManager(host.managerContext(List.of()));

			assertArrayEquals(image, manager.readImage("gel1.png"));
			assertEquals("Blots: /data/blots", manager.defaultFolder());
			assertEquals("Can not locate path because there is not an entry in the 'Attachment Folders' selection list"
					+ " prefixed with 'Scans'.", assertThrows(ServerException.class,
							() -> manager.getFolderPathFor("Scans")).getMessage());
		}
	}
}
