package com.norravio.fydlox.common.services;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Client side of the single-instance check: talks to the {@link RunningFydloxListener} of an
 * already running instance.
 */
public class FydloxClient {

    /**
     * Both fields stay null until startConnection succeeds, which is why stopConnection checks
     * each one.
     */
    private Socket clientSocket;
    private PrintWriter out;

    /**
     * Throws when nothing listens on the port, i.e. no other instance is running.
     */
    public void startConnection(String host, int port) throws IOException {
        clientSocket = new Socket(host, port);
        out = new PrintWriter(new OutputStreamWriter(clientSocket.getOutputStream(), StandardCharsets.UTF_8));
    }

    /**
     * Sends the message as one line; the listener reads exactly one line and sends no reply.
     */
    public void sendMessage(String message) {
        // An explicit "\n" is used rather than println, so the line end does not depend on the
        // platform separator.
        out.print(message + "\n");
        // The writer has no autoflush, so without this the line could stay buffered and never
        // reach the listener.
        out.flush();
    }

    /**
     * Can be called after startConnection failed or was never called. Closing the writer also
     * closes the socket's output stream and with it the socket.
     */
    public void stopConnection() throws IOException {
        if (out != null) {
            out.close();
        }
        if (clientSocket != null) {
            clientSocket.close();
        }
    }
}
