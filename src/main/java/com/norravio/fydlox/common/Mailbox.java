/*
 * Defines what a mailbox exposes: its type, latest retrieval time and configuration, plus start
 * and stop of retrieval. BaseMailbox implements everything here except getType.
 */
package com.norravio.fydlox.common;

import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.MailboxType;

import java.time.LocalDateTime;

public interface Mailbox {
    MailboxType getType();

    LocalDateTime getLatestRetrievalTime();

    void setLatestRetrievalTime(LocalDateTime latestRetrievalTime);

    MailboxConfiguration getMailboxConfiguration();

    void start();

    void stop();
}
