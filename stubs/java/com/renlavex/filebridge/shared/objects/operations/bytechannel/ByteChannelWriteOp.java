/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.filebridge.shared.objects.operations.bytechannel;

/**
 * Writes bytes at {@code position} (at the end when the channel was opened with APPEND); the
 * result is a ByteChannelWriteResult.
 */
public class ByteChannelWriteOp extends ByteChannelOp {

	private long position;
	private byte[] bytes;

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
}
