/*
 * Shows JavaFX dialogs for worker threads and blocks the calling thread until the dialog code has
 * finished. Each public method queues its work with Platform.runLater and counts a latch down in a
 * finally block, so an exception in the dialog code still releases the waiter. It then waits on
 * that latch. Calling any of them on the JavaFX application thread would hang, because the queued
 * work can only run on the thread that is waiting. The package-private hooks wrap the static and
 * UI calls so a subclass in the same package can replace them.
 */
package com.norravio.fydlox.common.services;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.ui.controllers.dialogs.InfoDialogController;
import com.norravio.fydlox.ui.dialogs.ErrorDialogs;
import com.norravio.fydlox.ui.dialogs.InfoDialogs;
import com.norravio.fydlox.ui.dialogs.LoginDialogs;
import com.norravio.fydlox.ui.dialogs.SettingsDialogs;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

public class DialogHelper {

    /**
     * Waits on its own latch; the caller's latch is only passed to the login dialog. If a login
     * dialog is already open, that dialog is just brought to the front and this method returns
     * without waiting for it to close.
     */
    public void showLoginDialog(MailboxConfiguration mailboxConfiguration, CountDownLatch countDownLatch) {
        CountDownLatch dialogClosedLatch = new CountDownLatch(1);

        runOnUiThread(() -> {
            try {
                if (isLoginDialogOpen()) {
                    bringLoginDialogToFront();
                } else {
                    LoginDialogs loginDialogs = createLoginDialogs();
                    loginDialogs.showAndWaitLoginDialog(mailboxConfiguration, countDownLatch);
                }
            } finally {
                dialogClosedLatch.countDown();
            }
        });

        awaitLatch(dialogClosedLatch);
    }

    /**
     * Unlike showLoginDialog, this method counts down and waits on the caller's latch, which is
     * also passed to the PIN dialog. With a count of 1 the wait ends when the queued work
     * finishes, even if the dialog has already counted down; an extra countDown at zero has no
     * effect.
     */
    public void showBenCertPinDialog(MailboxConfiguration mailboxConfiguration, CountDownLatch countDownLatch) {
        runOnUiThread(() -> {
            try {
                if (isLoginDialogOpen()) {
                    bringLoginDialogToFront();
                } else {
                    LoginDialogs loginDialogs = createLoginDialogs();
                    loginDialogs.showBenCertPinDialog(mailboxConfiguration, countDownLatch);
                }
            } finally {
                // Released once the dialog has closed, with or without a valid PIN.
                countDownLatch.countDown();
            }
        });

        awaitLatch(countDownLatch);
    }

    /**
     * The caller's latch is counted down once here, so it should start at 1 or the wait will need
     * countdowns from elsewhere.
     */
    public void showUpdateDialog(CountDownLatch countDownLatch) {
        runOnUiThread(() -> {
            try {
                InfoDialogs infoDialogs = new InfoDialogs(new InfoDialogController());
                infoDialogs.showUpdateNecessaryDialog();
            } finally {
                countDownLatch.countDown();
            }
        });

        awaitLatch(countDownLatch);
    }

    /**
     * Uses a fresh latch, so the caller can read the decision from mailboxConfiguration as soon as
     * this returns.
     */
    public void showConfidentialMessagesDialog(MailboxConfiguration mailboxConfiguration, boolean requireRoleCheckForDoNotArchive) {
        CountDownLatch dialogClosedLatch = new CountDownLatch(1);

        runOnUiThread(() ->  {
            try {
                SettingsDialogs settingsDialogs = new SettingsDialogs();
                settingsDialogs.showConfidentialMessagesDialog(mailboxConfiguration, requireRoleCheckForDoNotArchive, false);
            } finally {
                dialogClosedLatch.countDown();
            }
        });

        awaitLatch(dialogClosedLatch);
    }

    /**
     * Like showUpdateDialog, this waits on the caller's latch after counting it down once.
     */
    public void showErrorDialog(CountDownLatch countDownLatch, String title, String errorMessage, boolean arePropertiesResourceNames) {
        runOnUiThread(() -> {
            try {
                ErrorDialogs errorDialogs = new ErrorDialogs();
                errorDialogs.showErrorDialogDialog(title, errorMessage, arePropertiesResourceNames);
            } finally {
                countDownLatch.countDown();
            }
        });

        awaitLatch(countDownLatch);
    }

    /**
     * Every dialog goes through this hook, so a replacement can run the work directly instead of
     * queuing it.
     */
    void runOnUiThread(Runnable runnable) {
        Platform.runLater(runnable);
    }

    boolean isLoginDialogOpen() {
        return LoginDialogs.isLoginDialogOpen();
    }

    void bringLoginDialogToFront() {
        LoginDialogs.bringStageToFront();
    }

    LoginDialogs createLoginDialogs() {
        return new LoginDialogs();
    }

    /**
     * An interrupt restores the thread's interrupt flag and rethrows the exception unchecked, so
     * callers such as ArchivingTask's decision check get a RuntimeException rather than a normal
     * return.
     */
    private void awaitLatch(CountDownLatch countDownLatch) {
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
