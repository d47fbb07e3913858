/*
 * Holds the outcome of one mailbox retrieval: the mailbox type, the retrieval time, and for
 * incoming and outgoing messages separately a total, success and failed counter plus a list of
 * per-message MessageResult entries. The counters are plain fields set on their own and are never
 * derived from the lists, so callers must keep counts and list sizes consistent themselves.
 */
package com.norravio.fydlox.common.dto;

import com.norravio.fydlox.common.constants.MailboxType;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Data transfer object for a mailbox with all its result data.
 */
public class MailboxResult {
	private MailboxType mailboxType;
	private int incomingMessageTotalCount;
	private int incomingMessageSuccessCount;
	private int incomingMessageFailedCount;
	/**
	 * Starts as an empty mutable list so appendIncomingMessageResult works without a prior setter
	 * call; the getter returns this same list object, so changes made through it show up here.
	 */
	private List<MessageResult> incomingMessageResults = new ArrayList<>();
	private int outgoingMessageTotalCount;
	private int outgoingMessageSuccessCount;
	private int outgoingMessageFailedCount;
	private List<MessageResult> outgoingMessageResults = new ArrayList<>();
	private LocalDateTime retrievalTime;

	public MailboxType getMailboxType() {
		return mailboxType;
	}

	public void setMailboxType(MailboxType mailboxType) {
		this.mailboxType = mailboxType;
	}

	public int getIncomingMessageTotalCount() {
		return incomingMessageTotalCount;
	}

	/**
	 * Not computed from incomingMessageResults or the success and failed counts; for example,
	 * setting 5 after appending 3 results keeps 5.
	 */
	public void setIncomingMessageTotalCount(int incomingMessageTotalCount) {
		this.incomingMessageTotalCount = incomingMessageTotalCount;
	}

	public int getIncomingMessageSuccessCount() {
		return incomingMessageSuccessCount;
	}

	public void setIncomingMessageSuccessCount(int incomingMessageSuccessCount) {
		this.incomingMessageSuccessCount = incomingMessageSuccessCount;
	}

	public int getIncomingMessageFailedCount() {
		return incomingMessageFailedCount;
	}

	public void setIncomingMessageFailedCount(int incomingMessageFailedCount) {
		this.incomingMessageFailedCount = incomingMessageFailedCount;
	}

	public List<MessageResult> getIncomingMessageResults() {
		return incomingMessageResults;
	}

	/**
	 * Replaces the list object itself, so later appends go into the passed list; passing null
	 * makes the next appendIncomingMessageResult throw NullPointerException.
	 */
	public void setIncomingMessageResults(List<MessageResult> incomingMessageResults) {
		this.incomingMessageResults = incomingMessageResults;
	}

	/**
	 * Only adds to the current list and leaves every counter unchanged.
	 */
	public void appendIncomingMessageResult(MessageResult incomingMessageResult) {
		this.incomingMessageResults.add(incomingMessageResult);
	}

	public int getOutgoingMessageTotalCount() {
		return outgoingMessageTotalCount;
	}

	public void setOutgoingMessageTotalCount(int outgoingMessageTotalCount) {
		this.outgoingMessageTotalCount = outgoingMessageTotalCount;
	}

	public int getOutgoingMessageSuccessCount() {
		return outgoingMessageSuccessCount;
	}

	public void setOutgoingMessageSuccessCount(int outgoingMessageSuccessCount) {
		this.outgoingMessageSuccessCount = outgoingMessageSuccessCount;
	}

	public int getOutgoingMessageFailedCount() {
		return outgoingMessageFailedCount;
	}

	public void setOutgoingMessageFailedCount(int outgoingMessageFailedCount) {
		this.outgoingMessageFailedCount = outgoingMessageFailedCount;
	}

	public List<MessageResult> getOutgoingMessageResults() {
		return outgoingMessageResults;
	}

	/**
	 * Same replacement rule as for incoming results: appends after this call go into the given
	 * list.
	 */
	public void setOutgoingMessageResults(List<MessageResult> outgoingMessageResults) {
		this.outgoingMessageResults = outgoingMessageResults;
	}

	public void appendOutgoingMessageResult(MessageResult outgoingMessageResult) {
		this.outgoingMessageResults.add(outgoingMessageResult);
	}

	public LocalDateTime getRetrievalTime() {
		return retrievalTime;
	}

	public void setRetrievalTime(LocalDateTime retrievalTime) {
		this.retrievalTime = retrievalTime;
	}
}
