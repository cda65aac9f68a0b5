/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.filebridge.shared.objects.operations.bytechannel;

/**
 * Opens (and so creates or truncates, as the open options say) the file of a channel.
 */
public class ByteChannelCreateOp extends ByteChannelOp {
}
