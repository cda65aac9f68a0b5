/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.filebridge.shared.objects.result.bytechannel;

/**
 * The bytes read (null at end of file) and the position after them.
 */
public class ByteChannelReadResult {

	private final byte[] bytes;
	private final long position;

	public ByteChannelReadResult(byte[] bytes, long position) {
		this.bytes = bytes;
		this.position = position;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public long getPosition() {
		return position;
	}
}
