package com.norravio.fydlox.ben.message.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parts of an encrypted OSCI message: the attachments (name to Base64 ciphertext, in message
 * order), the Base64 RSA-encrypted symmetric keys and the Base64 encrypted main content. The map
 * and the list are live and filled by the parser.
 */
public class EncryptedMessage {
	/**
	 * LinkedHashMap keeps insertion order; a repeated name replaces the earlier ciphertext but
	 * keeps its first position.
	 */
	private final Map<String, String> encryptedAttachments = new LinkedHashMap<>();
	private final List<String> encryptedKeys = new ArrayList<>();
	/**
	 * Null until the parser sets it.
	 */
	private String messageContent;

	public EncryptedMessage() {}

	public Map<String, String> getEncryptedAttachments() {
		return encryptedAttachments;
	}

	public List<String> getEncryptedKeys() {
		return encryptedKeys;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}
}
