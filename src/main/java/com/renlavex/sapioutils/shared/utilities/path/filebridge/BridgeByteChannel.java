/*
 * Gives a SeekableByteChannel over a file on the remote bridge by sending one operation object per
 * call through the client connection of the path's file system. Each operation carries the path's
 * raw URI path plus the open options and attributes given at construction, so the remote side gets
 * the full context on every call. The current position is kept only in this object. read and write
 * send it and then adopt the position the remote result reports, while position(long) and truncate
 * change it locally. Checked failures from the connection surface as IOException.
 */
package com.renlavex.sapioutils.shared.utilities.path.filebridge;

import com.renlavex.filebridge.shared.objects.operations.bytechannel.ByteChannelCreateOp;
import com.renlavex.filebridge.shared.objects.operations.bytechannel.ByteChannelReadOp;
import com.renlavex.filebridge.shared.objects.operations.bytechannel.ByteChannelSizeOp;
import com.renlavex.filebridge.shared.objects.operations.bytechannel.ByteChannelTruncateOp;
import com.renlavex.filebridge.shared.objects.operations.bytechannel.ByteChannelWriteOp;
import com.renlavex.filebridge.shared.objects.result.bytechannel.ByteChannelReadResult;
import com.renlavex.filebridge.shared.objects.result.bytechannel.ByteChannelWriteResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.OpenOption;
import java.nio.file.attribute.FileAttribute;
import java.util.HashSet;
import java.util.Set;

class BridgeByteChannel implements SeekableByteChannel {

    private final BridgePath path;
    private long position;
    private Set<? extends OpenOption> openOptions = new HashSet<>();
    private FileAttribute<?>[] attributes = new FileAttribute[0];

    /**
     * Sends a create operation with the given options and attributes before any read or write can
     * run; a remote failure propagates as the raw Throwable.
     */
    public BridgeByteChannel(BridgePath path, Set<? extends OpenOption> openOptions, FileAttribute<?>[] attributes) throws Throwable {
        this.path = path;
        this.openOptions = openOptions;
        this.attributes = attributes;

        ByteChannelCreateOp op = new ByteChannelCreateOp();
        op.setRawPath(path.toUri().getPath());
        op.setAttributes(attributes);
        op.setOpenOptions(openOptions);
        path.getFileSystem().getClientConnection().executeOnRemote(op);
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public int read(ByteBuffer byteBuffer) throws IOException {
        try {
            ByteChannelReadOp op = new ByteChannelReadOp();
            op.setRawPath(path.toUri().getPath());
            op.setAttributes(attributes);
            op.setOpenOptions(openOptions);
            op.setPosition(position);
            // Asks for at most as many bytes as the buffer has room for.
            op.setRemaining(byteBuffer.remaining());

            ByteChannelReadResult result = (ByteChannelReadResult) path.getFileSystem().getClientConnection().executeOnRemote(op);
            // The position is taken from the remote result rather than advanced locally by the
            // byte count.
            position = result.getPosition();
            // A null byte array from the remote means end of file, reported as -1 per the channel
            // contract; otherwise the count is the actual array length, which can be below the
            // amount requested.
            if (result.getBytes() == null) {
                return -1;
            } else {
                byteBuffer.put(result.getBytes());
                return result.getBytes().length;
            }
        } catch (IOException | RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    @Override
    public int write(ByteBuffer byteBuffer) throws IOException {
        try {
            ByteChannelWriteOp op = new ByteChannelWriteOp();
            op.setRawPath(path.toUri().getPath());
            op.setAttributes(attributes);
            op.setOpenOptions(openOptions);
            op.setPosition(position);
            // The start position is saved because get() below drains every remaining byte into the
            // array.
            int currentByteBufferPos = byteBuffer.position();

            byte[] bytes = new byte[byteBuffer.remaining()];
            byteBuffer.get(bytes);

            op.setBytes(bytes);

            ByteChannelWriteResult result = (ByteChannelWriteResult) path.getFileSystem().getClientConnection().executeOnRemote(op);
            position = result.getPosition();
            // Example: a buffer at position 10 with 100 bytes left and a remote count of 60 ends
            // at position 70, leaving 40 bytes for the next write.
            if (result.getNumBytes() >= 0) {
                // Only mark the bytes actually written as consumed
                byteBuffer.position(currentByteBufferPos + result.getNumBytes());
            }
            return result.getNumBytes();
        } catch (IOException | RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    @Override
    public long position() throws IOException {
        return position;
    }

    @Override
    public SeekableByteChannel position(long position) throws IOException {
        this.position = position;
        return this;
    }

    @Override
    public long size() throws IOException {
        try {
            ByteChannelSizeOp op = new ByteChannelSizeOp();
            op.setRawPath(path.toUri().getPath());
            op.setAttributes(attributes);
            op.setOpenOptions(openOptions);

            // The remote result is cast straight to Long, so a result of any other type raises
            // ClassCastException, which passes out unwrapped.
            return (Long) path.getFileSystem().getClientConnection().executeOnRemote(op);
        } catch (IOException | RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        try {
            ByteChannelTruncateOp op = new ByteChannelTruncateOp();
            op.setRawPath(path.toUri().getPath());
            op.setAttributes(attributes);
            op.setOpenOptions(openOptions);
            op.setSize(size);
            // The position is clamped before the remote call, e.g. position 500 with truncate(200)
            // becomes 200, and it stays clamped even if the remote truncate then throws.
            if (position > size) {
                position = size;
            }

            path.getFileSystem().getClientConnection().executeOnRemote(op);
            return this;
        } catch (IOException | RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

}
