/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.filebridge.shared.objects.operations.bytechannel;

/**
 * Asks for the size of the file of a channel; the result is a Long.
 */
public class ByteChannelSizeOp extends ByteChannelOp {
}
