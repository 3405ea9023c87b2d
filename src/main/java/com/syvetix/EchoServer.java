package com.syvetix;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Listens on a port and hands each client that connects its own EchoThread.
 */
public class EchoServer {
    /**
     * Arguments: port, data set name, timeInterval and sleepInterval in seconds.
     */
    public static void main(String[] args) throws IOException {
        // Fewer than four arguments, or a port or interval that isn't a whole number, throws
        // before any socket opens.
        int port = Integer.parseInt(args[0]);
        String dataSource = args[1];
        Integer timeInterval = Integer.valueOf(args[2]);
        Integer sleepInterval = Integer.valueOf(args[3]);
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            while (true) {
                // The loop only ends if accept throws, and that exit closes the server socket.
                new EchoThread(serverSocket.accept(), dataSource, timeInterval, sleepInterval).start();
            }
        }
    }
}
