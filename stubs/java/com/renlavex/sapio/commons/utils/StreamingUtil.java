/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.utils;

import com.renlavex.api.io.RemoteInputStream;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads files from the user's client through the context's client callback.
 */
public final class StreamingUtil {

	private StreamingUtil() {
	}

	/**
	 * The bytes of the file the user picked on the client (a path a file dialog answered), or null
	 * if the client has no such file.
	 *
	 * @throws IOException if the context has no client callback or reading fails
	 */
	public static byte[] readBytesFromUser(String filePath, ExemplarContext context) throws IOException, ServerException {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		ClientCallbackOperations clientCallback = context.getClientCallback();
		if (clientCallback == null) {
			throw new IOException("No client to read " + filePath + " from: the context has no client callback");
		}
		RemoteInputStream remote = clientCallback.openFileInputStream(filePath);
		if (remote == null) {
			return null;
		}
		try (InputStream in = RemoteInputStream.localInputStream(remote)) {
			return in.readAllBytes();
		}
	}
}
