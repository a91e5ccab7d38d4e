package com.belridex.remote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses each message with GZIP. A message is sent only when the
 * decorated output stream is closed, as its compressed length followed by
 * the compressed bytes; the decorated input stream reads exactly one such
 * message. Thus a reader never reads into the next message, and need not
 * read to the end of the compressed data.
 */
public class GZIPStreamDecorator
    implements StreamDecorator
{
    public InputStream decorate(InputStream in) throws IOException
    {
        DataInputStream data = new DataInputStream(in);
        // The prefix is a 4-byte big-endian length. readFully throws EOFException if the stream
        // ends before the whole message arrives.
        byte[] msg = new byte[data.readInt()];
        data.readFully(msg);
        return new GZIPInputStream(new ByteArrayInputStream(msg));
    }

    public OutputStream decorate(final OutputStream channel) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        return new GZIPOutputStream(bytes) {
            private boolean _sent = false;

            public void close() throws IOException
            {
                // A second close must not send the message again.
                if (_sent)
                    return;
                _sent = true;
                // Closing the GZIP stream first writes its trailer into bytes, so the size counts
                // it. For example, 100 compressed bytes go out as 104: a 4-byte length plus the
                // 100 bytes.
                super.close();
                DataOutputStream data = new DataOutputStream(channel);
                data.writeInt(bytes.size());
                bytes.writeTo(data);
                // This also closes the channel stream.
                data.close();
            }
        };
    }
}
