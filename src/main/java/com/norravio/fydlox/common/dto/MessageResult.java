/*
 * Carries the archive outcome of a single message: its status and error code, its id, subject,
 * sender and timestamp, the folder it was saved to, and text meant for users. Every field starts
 * as null and is filled through its own setter.
 */
package com.norravio.fydlox.common.dto;

import com.norravio.fydlox.common.constants.MessageArchiveStatus;
import com.norravio.fydlox.common.constants.MessageError;

import java.time.LocalDateTime;

/**
 * Data transfer object for the result of an archived message.
 */
public class MessageResult {
	private MessageArchiveStatus status;
	private String messageId;
	private String userReadableMessageInformation;
	private String subject;
	private String saveFolder;
	private MessageError errorCode;
	private String sender;
	private LocalDateTime messageTimestamp;

	public MessageArchiveStatus getStatus() {
		return status;
	}

	public void setStatus(MessageArchiveStatus status) {
		this.status = status;
	}

	public String getMessageId() {
		return messageId;
	}

	/**
	 * Both setMessageId overloads write the same String field, so the last call wins.
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * Stores the numeric id as text, for example 42L becomes "42"; a null Long goes to
	 * String.valueOf(Object) and is stored as the text "null", not as null.
	 */
	public void setMessageId(Long messageId) {
		this.messageId = String.valueOf(messageId);
	}

	public String getUserReadableMessageInformation() {
		return userReadableMessageInformation;
	}

	public void setUserReadableMessageInformation(String userReadableMessageInformation) {
		this.userReadableMessageInformation = userReadableMessageInformation;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSaveFolder() {
		return saveFolder;
	}

	public void setSaveFolder(String saveFolder) {
		this.saveFolder = saveFolder;
	}

	public MessageError getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(MessageError errorCode) {
		this.errorCode = errorCode;
	}

	public LocalDateTime getMessageTimestamp() {
		return messageTimestamp;
	}

	public void setMessageTimestamp(LocalDateTime messageTimestamp) {
		this.messageTimestamp = messageTimestamp;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}
}
