/*
 * Runs EchoCommand round trips between a CommandIO client and a server thread over TCPTransport on
 * a free loopback port, with and without the gzip decorator. The server thread accepts one
 * channel, rebuilds each command from its code through a CommandIO.Factory, reverses the data and
 * responds, or sends back an exception when asked to fail. Its loop ends when receive returns
 * null, which must happen after the client closes because the thread has to finish. Server-side
 * failures are kept in an array and rethrown on the test thread. A last test checks that the
 * server listens only on its Host.
 */
package com.belridex.remote;

import com.belridex.conf.Configurations;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Commands carried by CommandIO over TCPTransport channels on 127.0.0.1,
 * plain and gzip-decorated.
 */
public class TransportTest {

    /**
     * Sends bytes; the server answers them reversed, or fails on request.
     */
    static class EchoCommand extends Command {
        /**
         * Set by the client before sending, and by read on the server side.
         */
        byte[] data;
        boolean fail;
        byte[] reply;

        EchoCommand() {
            // Code 7 is the one the server's factory maps back to EchoCommand.
            super((byte) 7);
        }

        /**
         * write and read must mirror each other exactly: length, bytes, then the flag.
         */
        protected void write(ObjectOutput out) throws Exception {
            out.writeInt(data.length);
            out.write(data);
            out.writeBoolean(fail);
        }

        protected void read(ObjectInput in) throws Exception {
            data = new byte[in.readInt()];
            in.readFully(data);
            fail = in.readBoolean();
        }

        /**
         * The reply is framed like the request, with its length first.
         */
        protected void writeResponse(ObjectOutput out) throws Exception {
            out.writeInt(reply.length);
            out.write(reply);
        }

        protected void readResponse(ObjectInput in) throws Exception {
            reply = new byte[in.readInt()];
            in.readFully(reply);
        }
    }

    private static Transport newTransport(int port, String decorators) {
        String props = "Host=127.0.0.1, Port=" + port
            + (decorators == null ? "" : ", Decorators=" + decorators);
        return (Transport) Configurations.createInstance
            ("com.belridex.remote.TCPTransport", null, props, null);
    }

    private static byte[] reverse(byte[] data) {
        byte[] rev = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            rev[i] = data[data.length - 1 - i];
        return rev;
    }

    private void roundTrip(String decorators) throws Exception {
        // Finds a free port and releases it so that the transport's server can bind it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();

        final Transport.Server server = newTransport(port, decorators)
            .getServer();
        // An assertion failing on the server thread would not fail the test, so errors are stored
        // here and rethrown after join.
        final Throwable[] serverError = new Throwable[1];
        Thread thread = new Thread() {
            public void run() {
                try {
                    Transport.Channel ch = server.accept();
                    CommandIO.Factory factory = new CommandIO.Factory() {
                        public Command newCommand(byte code) {
                            // Any other code yields null.
                            return code == 7 ? new EchoCommand() : null;
                        }
                    };
                    for (Command cmd; (cmd = CommandIO.receive(ch, factory))
                        != null;) {
                        EchoCommand echo = (EchoCommand) cmd;
                        echo.reply = reverse(echo.data);
                        // A null exception sends the normal response; otherwise the exception goes
                        // to the client instead, with a message built from the client id.
                        CommandIO.respond(ch, cmd, echo.fail
                            ? new IllegalStateException("refused "
                            + echo.getClientId()) : null);
                    }
                    ch.close();
                } catch (Throwable t) {
                    serverError[0] = t;
                }
            }
        };
        thread.start();

        CommandIO io = new CommandIO(newTransport(port, decorators));
        try {
            // larger than the gzip read buffer, and incompressible
            EchoCommand big = new EchoCommand();
            big.data = new byte[70000];
            // Seed 5 makes the payload the same on every run.
            new Random(5).nextBytes(big.data);
            io.send(big);
            assertArrayEquals(reverse(big.data), big.reply);

            EchoCommand failing = new EchoCommand();
            failing.data = new byte[]{ 1 };
            failing.fail = true;
            // The id set here must reach the server, whose message then reads refused ctx-3.
            failing.setClientId("ctx-3");
            try {
                io.send(failing);
                fail("server error not rethrown");
            } catch (IllegalStateException ise) {
                // The server's exception type and message are thrown again by send on the client.
                assertEquals("refused ctx-3", ise.getMessage());
            }

            // the channel is still in step after both
            EchoCommand small = new EchoCommand();
            small.data = new byte[]{ 1, 2, 3 };
            // A reply of 3, 2, 1 shows that no bytes from the earlier exchanges were left unread.
            io.send(small);
            assertTrue(Arrays.equals(new byte[]{ 3, 2, 1 }, small.reply));
        } finally {
            io.close();
            // Closing the client lets receive return null; join waits up to ten seconds before the
            // alive check.
            thread.join(10000);
            server.close();
        }
        assertFalse(thread.isAlive());
        if (serverError[0] != null)
            throw new AssertionError(serverError[0]);
    }

    @Test(timeout = 30000)
    public void testPlainChannel() throws Exception {
        roundTrip(null);
    }

    @Test(timeout = 30000)
    public void testGzipChannel() throws Exception {
        roundTrip("gzip");
    }

    /**
     * A server given a Host listens on that address only.
     */
    @Test(timeout = 30000)
    public void testServerBindsHost() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();

        Transport.Server server = newTransport(port, null).getServer();
        try {
            new Socket("127.0.0.1", port).close();
            try {
                new Socket("127.0.0.2", port).close();
                fail("listens beyond its host");
            } catch (ConnectException ce) {
            }
        } finally {
            server.close();
        }
    }
}
