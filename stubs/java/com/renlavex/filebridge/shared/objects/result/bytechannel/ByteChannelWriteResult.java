/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.filebridge.shared.objects.result.bytechannel;

/**
 * The count of bytes written and the position after them.
 */
public class ByteChannelWriteResult {

	private final int numBytes;
	private final long position;

	public ByteChannelWriteResult(int numBytes, long position) {
		this.numBytes = numBytes;
		this.position = position;
	}

	public int getNumBytes() {
		return numBytes;
	}

	public long getPosition() {
		return position;
	}
}
