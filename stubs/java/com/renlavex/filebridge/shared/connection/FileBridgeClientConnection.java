/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.filebridge.shared.connection;

import com.renlavex.filebridge.shared.objects.operations.bytechannel.ByteChannelCreateOp;
import com.renlavex.filebridge.shared.objects.operations.bytechannel.ByteChannelOp;
import com.renlavex.filebridge.shared.objects.operations.bytechannel.ByteChannelReadOp;
import com.renlavex.filebridge.shared.objects.operations.bytechannel.ByteChannelSizeOp;
import com.renlavex.filebridge.shared.objects.operations.bytechannel.ByteChannelTruncateOp;
import com.renlavex.filebridge.shared.objects.operations.bytechannel.ByteChannelWriteOp;
import com.renlavex.filebridge.shared.objects.result.bytechannel.ByteChannelReadResult;
import com.renlavex.filebridge.shared.objects.result.bytechannel.ByteChannelWriteResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A client connection to a file bridge. The stand-in bridge runs every operation on a local
 * folder named by the system property {@value #FOLDER_PROPERTY}; the raw path of an operation is
 * taken relative to that folder and may not leave it.
 */
public class FileBridgeClientConnection {

	/** The system property that names the folder the stand-in bridge serves. */
	public static final String FOLDER_PROPERTY = "filebridge.folder";

	private final FileBridgeConnectionInfo connectionInfo;
	/** Kept as the bridge's credentials; the stand-in bridge serves every account and app alike. */
	private final byte[] accountAndAppNameToken;

	public FileBridgeClientConnection(FileBridgeConnectionInfo connectionInfo, byte[] accountAndAppNameToken) {
		this.connectionInfo = connectionInfo;
		this.accountAndAppNameToken = accountAndAppNameToken == null ? null : accountAndAppNameToken.clone();
	}

	/**
	 * Runs one operation on the bridge and hands back its result: null for a create or truncate,
	 * a Long for a size, a ByteChannelReadResult or ByteChannelWriteResult for a read or write.
	 */
	public Object executeOnRemote(Object operation) throws IOException {
		if (!(operation instanceof ByteChannelOp)) {
			throw new UnsupportedOperationException("Not supported by the host stand-in: FileBridgeClientConnection.executeOnRemote("
					+ (operation == null ? "null" : operation.getClass().getSimpleName()) + ")");
		}
		ByteChannelOp op = (ByteChannelOp) operation;
		Path file = resolve(op.getRawPath());
		if (op instanceof ByteChannelCreateOp) {
			create(file, op);
			return null;
		} else if (op instanceof ByteChannelReadOp) {
			return read(file, (ByteChannelReadOp) op);
		} else if (op instanceof ByteChannelWriteOp) {
			return write(file, (ByteChannelWriteOp) op);
		} else if (op instanceof ByteChannelSizeOp) {
			return Files.size(file);
		} else if (op instanceof ByteChannelTruncateOp) {
			truncate(file, (ByteChannelTruncateOp) op);
			return null;
		}
		throw new UnsupportedOperationException("Not supported by the host stand-in: FileBridgeClientConnection.executeOnRemote("
				+ op.getClass().getSimpleName() + ")");
	}

	private Path resolve(String rawPath) throws IOException {
		String folder = System.getProperty(FOLDER_PROPERTY);
		if (folder == null || folder.trim().isEmpty()) {
			throw new IOException("No file bridge folder: set the system property " + FOLDER_PROPERTY
					+ " (connection " + connectionInfo.getName() + ")");
		}
		if (rawPath == null) {
			throw new IllegalArgumentException("No path given");
		}
		Path root = Paths.get(folder).toAbsolutePath().normalize();
		String relative = rawPath;
		while (relative.startsWith("/")) {
			relative = relative.substring(1);
		}
		Path file = root.resolve(relative).normalize();
		if (!file.startsWith(root)) {
			throw new AccessDeniedException(rawPath, null, "outside the file bridge folder");
		}
		return file;
	}

	/**
	 * Opens the file with the channel's options and attributes, so CREATE, CREATE_NEW and
	 * TRUNCATE_EXISTING take effect once. DELETE_ON_CLOSE is dropped: the remote channel is never
	 * closed.
	 */
	private static void create(Path file, ByteChannelOp op) throws IOException {
		Set<OpenOption> options = new HashSet<>(op.getOpenOptions());
		options.remove(StandardOpenOption.DELETE_ON_CLOSE);
		FileChannel.open(file, options, op.getAttributes()).close();
	}

	private static ByteChannelReadResult read(Path file, ByteChannelReadOp op) throws IOException {
		if (!isReadable(op.getOpenOptions())) {
			throw new NonReadableChannelException();
		}
		try (FileChannel channel = FileChannel.open(file, laterOptions(op.getOpenOptions(), StandardOpenOption.READ))) {
			ByteBuffer buffer = ByteBuffer.allocate(Math.max(0, op.getRemaining()));
			int count = channel.read(buffer, op.getPosition());
			if (count < 0) {
				return new ByteChannelReadResult(null, op.getPosition());
			}
			return new ByteChannelReadResult(Arrays.copyOf(buffer.array(), count), op.getPosition() + count);
		}
	}

	private static ByteChannelWriteResult write(Path file, ByteChannelWriteOp op) throws IOException {
		if (!isWritable(op.getOpenOptions())) {
			throw new NonWritableChannelException();
		}
		Set<OpenOption> options = laterOptions(op.getOpenOptions(), StandardOpenOption.WRITE);
		boolean append = op.getOpenOptions().contains(StandardOpenOption.APPEND);
		if (append) {
			options.add(StandardOpenOption.APPEND);
		}
		byte[] bytes = op.getBytes() == null ? new byte[0] : op.getBytes();
		try (FileChannel channel = FileChannel.open(file, options)) {
			if (!append) {
				channel.position(op.getPosition());
			}
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			while (buffer.hasRemaining()) {
				channel.write(buffer);
			}
			return new ByteChannelWriteResult(bytes.length, channel.position());
		}
	}

	private static void truncate(Path file, ByteChannelTruncateOp op) throws IOException {
		if (!isWritable(op.getOpenOptions())) {
			throw new NonWritableChannelException();
		}
		if (op.getSize() < 0) {
			throw new IllegalArgumentException("Negative size");
		}
		try (FileChannel channel = FileChannel.open(file, laterOptions(op.getOpenOptions(), StandardOpenOption.WRITE))) {
			channel.truncate(op.getSize());
		}
	}

	/** The options for an operation after the create: the access mode and link handling only. */
	private static Set<OpenOption> laterOptions(Set<? extends OpenOption> channelOptions, OpenOption access) {
		Set<OpenOption> options = new HashSet<>();
		options.add(access);
		if (channelOptions.contains(LinkOption.NOFOLLOW_LINKS)) {
			options.add(LinkOption.NOFOLLOW_LINKS);
		}
		return options;
	}

	private static boolean isWritable(Set<? extends OpenOption> options) {
		return options.contains(StandardOpenOption.WRITE) || options.contains(StandardOpenOption.APPEND);
	}

	/** As FileChannel.open: READ is the default when neither WRITE nor APPEND is given. */
	private static boolean isReadable(Set<? extends OpenOption> options) {
		return options.contains(StandardOpenOption.READ) || !isWritable(options);
	}
}
