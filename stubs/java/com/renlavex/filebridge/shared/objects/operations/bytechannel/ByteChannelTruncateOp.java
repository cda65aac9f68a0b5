/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.filebridge.shared.objects.operations.bytechannel;

/**
 * Truncates the file of a channel to {@code size} bytes (a larger size leaves it as it is).
 */
public class ByteChannelTruncateOp extends ByteChannelOp {

	private long size;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
