/*
 * Runs as a background loop that lets a client connection ask this running instance to show its
 * mailbox list dialog. It binds the app's listening port and accepts one connection at a time. It
 * reads a single line from each, and on the expected message it schedules the dialog on the JavaFX
 * thread.
 */
package com.norravio.fydlox.common.services;

import com.norravio.fydlox.FydloxApp;
import com.norravio.fydlox.ui.dialogs.SettingsDialogs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunningFydloxListener implements Runnable {
    private static final Logger LOGGER = LogManager.getLogger(RunningFydloxListener.class);

    private void showMailBoxListDialogFromRunningInstance() {
        LOGGER.info("show the dialog of the running app");
        Platform.runLater(() -> {
            SettingsDialogs settingsDialogs = new SettingsDialogs();
            settingsDialogs.showMailboxListDialog();
        });
    }

    @Override
    public void run() {
        // Only a failure to open the port ends the loop, rethrown as a RuntimeException on this
        // thread; an error on a single connection, including one from accept, is logged and the
        // loop waits for the next client.
        try (ServerSocket serverSocket = new ServerSocket(FydloxApp.getListeningPort())) {
            while (true) {
                try (
                        Socket clientSocket = serverSocket.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8));
                ) {
                    // readLine returns null when the client closes without sending a line; null
                    // fails the equals check and is ignored like any other text.
                    String greeting = in.readLine();
                    if (FydloxApp.SHOW_DIALOG_MESSAGE.equals(greeting)) {
                        showMailBoxListDialogFromRunningInstance();
                    }
                } catch (IOException e) {
                    LOGGER.warn("Failed to handle incoming connection", e);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
