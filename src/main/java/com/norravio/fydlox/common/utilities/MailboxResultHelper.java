/*
 * Fills the four success and failure counters of a MailboxResult from the statuses of its incoming
 * and outgoing per-message results.
 */
package com.norravio.fydlox.common.utilities;

import com.norravio.fydlox.common.constants.MessageArchiveStatus;
import com.norravio.fydlox.common.dto.MailboxResult;

public class MailboxResultHelper {

  private MailboxResultHelper() {}

  /**
   * Counts only entries whose status equals FAILURE or SUCCESS; any other or null status counts
   * toward neither, so the two counts can sum to less than the list size. The same object is
   * changed and returned.
   */
  public static MailboxResult analyzeAndSummarizeResult(MailboxResult result) {
    result.setIncomingMessageFailedCount(
        (int) result.getIncomingMessageResults().stream().filter(messageResult -> MessageArchiveStatus.FAILURE.equals(messageResult.getStatus())).count());
    result.setIncomingMessageSuccessCount((int) result.getIncomingMessageResults().stream().filter(messageResult -> MessageArchiveStatus.SUCCESS.equals(messageResult.getStatus())).count());
    result.setOutgoingMessageFailedCount(
        (int) result.getOutgoingMessageResults().stream().filter(messageResult -> MessageArchiveStatus.FAILURE.equals(messageResult.getStatus())).count());
    result.setOutgoingMessageSuccessCount((int) result.getOutgoingMessageResults().stream().filter(messageResult -> MessageArchiveStatus.SUCCESS.equals(messageResult.getStatus())).count());
    return result;
  }
}
