/*
 * Provides the shared base for mailboxes that fetch messages on a fixed schedule. start() creates
 * a named Timer that calls the subclass's retrieveMessages() once every interval, where the
 * interval in minutes comes from AppConfig. stop() cancels that timer. The latest retrieval time
 * is kept on the MailboxConfiguration passed to the constructor, not in this object.
 */
package com.norravio.fydlox.common;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.dto.MailboxResult;
import com.norravio.fydlox.ui.AppConfig;

import java.time.LocalDateTime;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public abstract class BaseMailbox implements Mailbox {

    private MailboxConfiguration mailboxConfiguration;
    private Timer timer;

    /**
     * Only held here through its getter and setter; nothing else in this class reads it.
     */
    private String certificatePin;

    public BaseMailbox(MailboxConfiguration mailboxConfiguration) {
        this.mailboxConfiguration = mailboxConfiguration;
    }

    @Override
    public MailboxConfiguration getMailboxConfiguration() {
        return this.mailboxConfiguration;
    }

    public String getCertificatePin() {
        return certificatePin;
    }

    public void setCertificatePin(String certificatePin) {
        this.certificatePin = certificatePin;
    }

    @Override
    public LocalDateTime getLatestRetrievalTime() {
        return this.mailboxConfiguration.getLatestRetrievalTime();
    }

    @Override
    public void setLatestRetrievalTime(LocalDateTime latestRetrievalTime) {
        this.mailboxConfiguration.setLatestRetrievalTime(latestRetrievalTime);
    }

    @Override
    public void start() {
        // While a timer exists, a repeated start() does nothing, so two timers never run for the
        // same mailbox.
        if (this.timer == null) {
            this.timer = new Timer("MessageRetrievalTimer");
            // The interval is used as both the first delay and the period. With 5 minutes, that is
            // 300000 ms, so the first retrieval runs 5 minutes after start(), not at once.
            long intervalMillis = TimeUnit.MINUTES.toMillis(AppConfig.getInstance().getIntervalMinutes());
            this.timer.schedule(new MessageRetrievalTask(this), intervalMillis, intervalMillis);
        }
    }

    @Override
    public void stop() {
        // The field is cleared after cancel, so a later start creates a new timer and resumes
        // polling.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public abstract MailboxResult retrieveMessages();

    private class MessageRetrievalTask extends TimerTask {

        private BaseMailbox mailbox;

        private MessageRetrievalTask(BaseMailbox mailbox) {
            this.mailbox = mailbox;
        }

        @Override
        public void run() {
            // Runs on the Timer's thread, and the returned MailboxResult is discarded.
            mailbox.retrieveMessages();
        }
    }
}
