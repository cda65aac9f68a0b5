package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.plugin.icon.PluginIcon;
import com.renlavex.sapio.commons.exemplar.plugin.logging.CommonsPluginLogging;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.Icon;

import org.slf4j.Logger;

/**
 * Gets the data stream for a resource in the JAR, from the JAR path and the
 * resource path. These methods can read resources either from a JAR file or
 * from an unpacked directory, so code can run without deploying a JAR.
 */
public class ResourceLoader {
	private static final Logger logger = CommonsPluginLogging.getSLF4JLogger(ResourceLoader.class);
	
	/**
	 * Resolved once at class load from this class's own code location: two levels up from the JAR
	 * or class directory, then one more level for the account and one more for the server.
	 */
	private static File APP_DIRECTORY = 
			new File(ResourceLoader.getJarPath(ResourceLoader.class)).getParentFile().getParentFile();
	/**
	 * Each level up may be null if the path is too short; the later getParentFile call would then
	 * fail during class initialization.
	 */
	private static File ACCOUNT_DIRECTORY = APP_DIRECTORY.getParentFile();
	private static File SERVER_DIRECTORY = ACCOUNT_DIRECTORY.getParentFile();
	
	/**
	 * NOTE - ONLY WORKS WITH DIRECTORIES
	 * 
	 * Returns the names, relative to the resource path, of all entries directly
	 * under the specified resource path.
	 * @throws IOException 
	 */
	public static List<String> getListOfResourceNames(String jarPath, String resourcePath) throws IOException {

		// Reads the resource path as a directory under jarPath, so this only lists entries when
		// jarPath is an unpacked directory, not a JAR file.
		Path finalPath = Paths.get(jarPath, resourcePath);

		List<String> files = new ArrayList<String>();

		// Only direct children are listed, in whatever order the file system returns them; the
		// stream from Files.list is closed once the names are collected.
		try (Stream<Path> entries = Files.list( finalPath )) {
			entries.forEach(
					p -> files.add(finalPath.relativize(p).toString())
			);
		}
		
		return files;
	}
	
	/**
	 * Returns the path of the JAR or directory the given class was loaded from, or
	 * null if its location can't be converted to a path.
	 */
	public static String getJarPath(Class<?> classFromJAR) {
		URI uri;
		try {
			// A class with no code source, such as one from the boot class path, makes
			// getCodeSource return null, so this call would throw instead of returning null.
			uri = classFromJAR.getProtectionDomain().getCodeSource().getLocation().toURI();
			Path p = Paths.get(uri);
			return p.toString();
		} catch (URISyntaxException exception) {
			return null;
		}
	}

	/**
	 * Both arguments other than imagePath are ignored; the icon is built from imagePath alone.
	 */
	public static Icon getIcon(Class<?> classFromJAR, String imagePath) {
		return getIcon((String) null, imagePath);
	}

	public static Icon getIcon(String jarPath, String imagePath) {
		return new PluginIcon(imagePath);
	}

	public static InputStream getResourceStream(Class<?> classFromJAR, String resourcePath) throws IOException {
		String jarPath = getJarPath(classFromJAR);
		// A null location is passed on as a null stream rather than an exception.
		if (jarPath == null) {
			return null;
		}

		return getResourceStream(jarPath, resourcePath);
	}

	/**
	 * Opens the resource directly when jarPath is a directory, otherwise reads it
	 * out of the JAR file.
	 * 
	 * @param jarPath
	 * @param resourcePath
	 * @return
	 * @throws IOException
	 */
	public static InputStream getResourceStream(String jarPath, String resourcePath) throws IOException {
		File jarPathFile = new File(jarPath);
		
		// A directory location means the classes were not packaged, so the resource is read
		// straight from disk and the stream must be closed by the caller.
		if (jarPathFile.isDirectory()) {
			Path finalPath = Paths.get(jarPath, resourcePath);

			return Files.newInputStream(finalPath);
		} else {
			// For a JAR the whole entry is read into memory first, so the zip file is already
			// closed when the stream is returned. A null from getResourceBytes (missing entry or
			// read error) makes this constructor throw.
			return new ByteArrayInputStream(getResourceBytes(jarPath, resourcePath));
		}
	}

	public static byte[] getResourceBytes(Class<?> classFromJAR, String resourcePath) throws IOException {
		String jarPath = getJarPath(classFromJAR);
		if (jarPath == null) {
			return null;
		}

		return getResourceBytes(jarPath, resourcePath);
	}

	public static byte[] getResourceBytes(String jarPath, String resourcePath) throws IOException {
		byte[] bytes;
		
		File jarPathFile = new File(jarPath);
		
		// Only the directory branch lets IOException escape; the JAR branch logs the error and
		// returns null.
		if (jarPathFile.isDirectory()) {
			Path finalPath = Paths.get(jarPath, resourcePath);

			return Files.readAllBytes(finalPath);
		} else {
			try {
				ZipFile zipFile = new ZipFile(jarPath);
				try {
					ZipEntry entry = zipFile.getEntry(resourcePath);
					// A missing entry returns null with nothing logged.
					if (entry == null) {
						return null;
					}
					// The size comes from the entry header and is cast to int; an entry that
					// records no size gives -1 and this allocation throws.
					bytes = new byte[(int) entry.getSize()];

					InputStream stream = zipFile.getInputStream(entry);
					int offset = 0;
					int numRead = 0;
					// read may return fewer bytes than asked, so it loops until the buffer is full
					// or the stream ends (-1).
					while (offset < bytes.length
							&& (numRead = stream.read(bytes, offset, bytes.length - offset)) >= 0) {
						offset += numRead;
					}
					// Ending early means the entry held fewer bytes than its header claimed.
					if (offset < bytes.length) {
						throw new IOException("Could not completely read file");
					}
				} finally {
					// Closing the zip file also closes the entry stream opened from it.
					zipFile.close();
				}

				return bytes;
			} catch (IOException exception) {
				logger.error("Failed to read resource bytes", exception);
				return null;
			}
		}
	}

	/**
	 * 
	 * @return the directory two levels above the account directory.
	 */
	public static File getServerDirectory() {
		return SERVER_DIRECTORY;
	}
	
	/**
	 * 
	 * @return the top level directory of the account where this server lives. 
	 */
	public static File getAccountDirectory() {
		return ACCOUNT_DIRECTORY;
	}
	
	/**
	 * 
	 * @return the top level directory of this application. 
	 */
	public static File getAppDirectory() {
		return APP_DIRECTORY;
	}
	
}
