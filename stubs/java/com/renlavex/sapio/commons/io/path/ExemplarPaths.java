/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.io.path;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.spi.FileSystemProvider;

/**
 * Turns a path string into a {@link Path}. A plain path (no "scheme://") is a local file path. A
 * "file://" URI is a local file; any other scheme goes to an installed file system provider for
 * that scheme, and fails when there is none.
 */
public final class ExemplarPaths {

	private ExemplarPaths() {
	}

	/**
	 * Null gives null.
	 */
	public static Path get(String path, ExemplarContext exemplarContext) {
		if (path == null) {
			return null;
		}
		int schemeIdx = path.indexOf("://");
		if (schemeIdx < 0) {
			return Paths.get(path);
		}
		String scheme = path.substring(0, schemeIdx);
		String rest = path.substring(schemeIdx + 3).replace('\\', '/');
		int slash = rest.indexOf('/');
		String authority = slash < 0 ? rest : rest.substring(0, slash);
		String uriPath = slash < 0 ? "/" : rest.substring(slash);
		URI uri;
		try {
			uri = new URI(scheme, authority.trim().isEmpty() ? null : authority.trim(), uriPath, null, null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Failed to parse path (" + path + ")", e);
		}
		if ("file".equalsIgnoreCase(scheme)) {
			return Paths.get(uri);
		}
		for (FileSystemProvider provider : FileSystemProvider.installedProviders()) {
			if (provider.getScheme().equalsIgnoreCase(scheme)) {
				return provider.getPath(uri);
			}
		}
		throw new IllegalArgumentException("No file system for the scheme of path (" + path + ")");
	}
}
