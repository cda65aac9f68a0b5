package com.renlavex.sapioutils.files;

import static org.junit.jupiter.api.Assertions.*;

import com.renlavex.filebridge.shared.connection.FileBridgeConnectionInfo;
import com.renlavex.sapioutils.shared.utilities.path.*;
import com.renlavex.sapioutils.shared.utilities.path.filebridge.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import org.apache.ftpserver.*;
import org.apache.ftpserver.ftplet.*;
import org.apache.ftpserver.listener.*;
import org.apache.ftpserver.usermanager.*;
import org.apache.ftpserver.usermanager.impl.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.*;

class PathJobsTest {

	@TempDir
	Path dir;

	@Test
	void plainFilePathReadsAndWrites() throws Exception {
		Path file = SapioPaths.get(dir.toString() + "\\sub dir/a.txt");
		assertEquals(dir.resolve("sub dir/a.txt"), file);
		Files.createDirectories(file.getParent());
		Files.writeString(file, "local");
		assertEquals("local", Files.readString(dir.resolve("sub dir/a.txt")));
		assertEquals(file, SapioPaths.get(file.toUri()));
		assertEquals(Paths.get("sub dir/a.txt").toAbsolutePath(), SapioPaths.get("sub dir/a.txt"));
	}

	@Test
	void ftpPathReadsAndWritesOnFtpServer() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(port);
		listener.setServerAddress("127.0.0.1");
		serverFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("lab user");
		user.setPassword("p@ss word:1");
		user.setHomeDirectory(dir.toString());
		user.setAuthorities(List.<Authority>of(new WritePermission()));
		serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		serverFactory.getUserManager().save(user);
		FtpServer server = serverFactory.createServer();
		server.start();
		try {
			String encoded = SapioPaths.encodeUsernameOrPassword("p@ss word:1");
			assertEquals("p@ss word:1", SapioPaths.decodeUsernameOrPassword(encoded));
			String base = "ftp://" + SapioPaths.encodeUsernameOrPassword("lab user") + ":" + encoded + "@127.0.0.1:" + port;
			Path file = SapioPaths.get(base + "/runs/plate 1.csv");
			assertFalse(Files.exists(file));
			Files.createDirectories(file.getParent());
			Files.writeString(file, "A1,S-1\n");
			try (OutputStream out = Files.newOutputStream(file, StandardOpenOption.APPEND)) {
				out.write("A2,S-2\n".getBytes());
			}
			assertEquals("A1,S-1\nA2,S-2\n", Files.readString(dir.resolve("runs/plate 1.csv")));
			Files.delete(file);
			assertFalse(Files.exists(dir.resolve("runs/plate 1.csv")));
			assertThrows(AccessDeniedException.class,
					() -> Files.readAllBytes(SapioPaths.get("ftp://lab+user:wrong@127.0.0.1:" + port + "/runs/x")));
		} finally {
			server.stop();
		}
	}

	@Test
	void fileBridgePathReadsAndWritesInBridgeFolder() throws Exception {
		System.setProperty("filebridge.folder", dir.toString());
		FileBridgeResources.getConnectionInfoManager().addConnectionInfo(new FileBridgeConnectionInfo("lab"));
		try {
			Path file = SapioPaths.get("filebridge://lab/notes.txt");
			assertFalse(Files.exists(file));
			Files.writeString(file, "bridge");
			try (OutputStream out = Files.newOutputStream(file, StandardOpenOption.APPEND)) {
				out.write(" text".getBytes());
			}
			assertEquals("bridge text", Files.readString(dir.resolve("notes.txt")));
			assertEquals("bridge text", Files.readString(file));
			assertTrue(Files.exists(file));
			assertThrows(RuntimeException.class, () -> SapioPaths.get("filebridge://unknown/x.txt"));
		} finally {
			System.clearProperty("filebridge.folder");
		}
	}
}
