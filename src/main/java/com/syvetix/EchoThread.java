package com.syvetix;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Streams a fixed list of strings to one socket, one line at a time, repeating until a write finds the client gone.
 */
public class EchoThread extends Thread {
    private Socket socket;
    private String dataSource;
    private Integer timeInterval;
    private Integer sleepInterval;
    private ArrayList<String> data = new ArrayList<>();

    public EchoThread(Socket socket, String dataSource, Integer timeInterval, Integer sleepInterval) {
        this.socket = socket;
        this.dataSource = dataSource;
        // intervals are given in seconds, stored in milliseconds
        this.timeInterval = timeInterval * 1000;
        // Unboxing throws NullPointerException on null, and the int product overflows above
        // 2147483 seconds. A negative result makes Thread.sleep throw IllegalArgumentException.
        this.sleepInterval = sleepInterval * 1000;
    }
    private static ArrayList<String> data1 = new ArrayList<>(Arrays.asList(
            "a", "b", "d", "r", "q", "t", "d", "q", "e", "t", "u", "d", "a", "q", "x", "b", "j", "k",
            "l", "p", "y", "g", "t", "f", "v", "b", "n", "g", "f", "d", "s", "a", "w", "e", "r",
            "t", "y", "h", "u", "i", "k", "l", "l", "o", "p", "b", "g", "v", "v", "c", "x", "z", "a",
            "d", "f", "n", "m", "k", "j", "h", "y", "t", "r", "f", "v", "c", "d", "q", "w", "e", "s",
            "a", "z", "c", "f", "g", "h", "j", "k", "l", "p", "q", "w", "e", "r", "c", "v", "t", "r",
            "f", "g", "h", "b", "h", "y", "h", "u", "j", "i", "a"));
    /**
     * Each entry is a number from 1 to 10, a comma, and a category word.
     */
    private static ArrayList<String> data2 = new ArrayList<>(Arrays.asList(
            "2,Game", "7,News", "4,Music", "3,News", "10,Game", "6,News", "4,Music", "6,Music",
            "7,Music", "1,Movie", "2,News", "1,Music", "2,News", "2,Movie", "10,Music", "9,News",
            "9,Movie", "6,News", "5,News", "5,News", "3,Movie", "6,Sport", "3,Game", "4,News",
            "5,Game", "1,Music", "4,News", "8,Music", "8,News", "2,Music", "6,News", "9,Game",
            "4,News", "6,Movie", "1,Music", "8,Game", "8,News", "8,Music", "2,Music", "4,Movie",
            "8,Music", "8,Game", "7,Music", "2,News", "1,Movie", "8,Game", "5,Game", "3,Movie",
            "1,Movie", "7,News", "8,News", "5,News", "3,Music", "9,Game", "10,Music", "4,Game",
            "4,Music", "5,News", "9,Sport", "6,Movie", "2,Game", "6,Game", "2,Movie", "5,Game",
            "6,Sport", "8,Music", "5,Music", "2,Game", "9,Music", "8,Movie", "2,Sport", "10,Sport",
            "4,Music", "10,News", "1,Music", "5,Sport", "8,Sport", "10,Sport", "3,News", "7,Music",
            "9,Music", "2,Game", "3,Sport", "9,News", "4,News", "7,Game", "1,Music", "7,Sport",
            "10,Sport", "1,Game", "2,Movie", "7,Music", "2,Sport", "10,Movie", "4,News", "8,Music",
            "4,Game", "3,Music", "1,Sport", "6,News"));
    private static ArrayList<String> data3 = new ArrayList<>(Arrays.asList(
            "1", "2", "3", "4", "5"));

    @Override
    public void run() {
        DataOutputStream out;
        try {
             out = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            // If the output stream cannot be opened, the socket is closed and the thread ends
            // without sending anything.
            closeSocket();
            return;
        }

        // An unrecognized name leaves data as the empty list, so nothing is sent and only the
        // sleepInterval pause repeats.
        switch (dataSource.toLowerCase()) {
            case "data1":
                data = data1;
                break;
            case "data2":
                data = data2;
                break;
            case "data3":
                data = data3;
                break;
        }

        // This loop runs until the socket is closed, so the thread ends after its client leaves.
        while (!socket.isClosed()) {
            // Each element is written as bytes and then newline, flushed, then followed by a pause
            // of timeInterval ms. An IOException means the client has gone: the socket is closed,
            // and the rest of the pass fails at once without a pause.
            data.forEach(line -> {
                try {
                    out.writeBytes(line + "\n");
                    out.flush();
                    Thread.sleep(timeInterval);
                } catch (IOException e) {
                    closeSocket();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            });

            try {
                // After each full pass this waits sleepInterval ms before the list is sent again,
                // e.g. 5 entries with timeInterval 1 and sleepInterval 3 take about 8 seconds per
                // cycle.
                Thread.sleep(sleepInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the socket; a failure to close only prints a trace.
     */
    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
