/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.filebridge.shared.objects.operations.bytechannel;

/**
 * Reads at most {@code remaining} bytes from {@code position}; the result is a ByteChannelReadResult.
 */
public class ByteChannelReadOp extends ByteChannelOp {

	private long position;
	private int remaining;

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public int getRemaining() {
		return remaining;
	}

	public void setRemaining(int remaining) {
		this.remaining = remaining;
	}
}
