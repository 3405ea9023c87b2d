/*
 * Tests run the server as an outside client would: start launches EchoServer.main on a free port
 * in a background thread, connect retries until the listener answers, and each test checks the
 * lines received, their timing, or the lifetime of the handler thread. Each test starts its own
 * server on its own port.
 */
package com.syvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/**
 * Starts the server through EchoServer.main on a free loopback port and reads it as a client.
 */
public class EchoServerTest {

    /** Starts the server in a daemon thread and returns its port. */
    private static int start(String dataSource, String timeInterval, String sleepInterval) throws IOException {
        int port;
        // Port 0 lets the system choose a free port; the probe is closed right away so the server
        // can bind that same number.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        String[] args = {String.valueOf(port), dataSource, timeInterval, sleepInterval};
        Thread server = new Thread(() -> {
            try {
                EchoServer.main(args);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // The accept loop never returns, so a daemon thread keeps it from holding the JVM open
        // after the tests end.
        server.setDaemon(true);
        server.start();
        return port;
    }

    /** Connects to the port, retrying until the server listens. */
    private static Socket connect(int port) throws Exception {
        // Up to 101 attempts 50 ms apart, about five seconds, cover the time before the server
        // thread is listening; the last failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
                // A 10-second read timeout turns a silent server into a failed test instead of a
                // hang.
                socket.setSoTimeout(10000);
                return socket;
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    private static BufferedReader reader(Socket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    @Test
    public void twoClientsEachGetTheWholeSetThenItStartsOver() throws Exception {
        // With timeInterval 0 and sleepInterval 1, both clients are expected to get the five
        // values, then start over from "1" no sooner than one second after each connected.
        int port = start("DATA3", "0", "1");
        long startA = System.nanoTime();
        try (Socket a = connect(port)) {
            long startB = System.nanoTime();
            try (Socket b = connect(port)) {
                BufferedReader inA = reader(a);
                BufferedReader inB = reader(b);
                for (String expected : new String[] {"1", "2", "3", "4", "5"}) {
                    assertEquals(expected, inA.readLine());
                    assertEquals(expected, inB.readLine());
                }
                assertEquals("1", inA.readLine());
                assertTrue(System.nanoTime() - startA >= 1_000_000_000L);
                assertEquals("1", inB.readLine());
                assertTrue(System.nanoTime() - startB >= 1_000_000_000L);
            }
        }
    }

    @Test
    public void timeIntervalPausesAfterEachLine() throws Exception {
        // With timeInterval 1, reading two lines must take at least a second, showing a pause
        // after the first line.
        int port = start("data2", "1", "0");
        long started = System.nanoTime();
        try (Socket socket = connect(port)) {
            BufferedReader in = reader(socket);
            assertEquals("2,Game", in.readLine());
            assertEquals("7,News", in.readLine());
            assertTrue(System.nanoTime() - started >= 1_000_000_000L);
        }
    }

    @Test
    public void threadEndsWhenTheClientLeaves() throws Exception {
        int port = start("data3", "0", "0");
        // Threads seen while connected but not before, narrowed to EchoThread instances, should be
        // exactly the one handler for this client.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Set<Thread> after;
        try (Socket socket = connect(port)) {
            assertEquals("1", reader(socket).readLine());
            after = new HashSet<>(Thread.getAllStackTraces().keySet());
        }
        after.removeAll(before);
        after.removeIf(thread -> !(thread instanceof EchoThread));
        assertEquals(1, after.size());
        for (Thread thread : after) {
            // After the socket closes, that handler must finish within five seconds.
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void unknownDataSetSendsNothing() throws Exception {
        int port = start("data4", "0", "1");
        try (Socket socket = connect(port)) {
            // Any returned byte or end of stream reaches fail; only a read timeout on the open
            // connection passes.
            socket.setSoTimeout(2500);
            socket.getInputStream().read();
            fail("expected no data");
        } catch (SocketTimeoutException e) {
            // the read timed out on an open connection
        }
    }
}
