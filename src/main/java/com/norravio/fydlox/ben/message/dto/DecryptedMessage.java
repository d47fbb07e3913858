/*
 * Holds the result of decrypting a message: two string maps keyed by attachment name, plus the
 * vhnXml text and its signature as plain strings.
 */
package com.norravio.fydlox.ben.message.dto;

import java.util.HashMap;
import java.util.Map;

public class DecryptedMessage {
	private final Map<String, String> symmetricKeysByAttachmentName;
	private final Map<String, String> decryptedAttachments;
	private String vhnXml;
	private String vhnXmlSignature;

	/**
	 * Both maps start empty and are final; the getters return them directly, so callers fill them
	 * in place rather than replacing them.
	 */
	public DecryptedMessage() {
		this.symmetricKeysByAttachmentName = new HashMap<>();
		this.decryptedAttachments = new HashMap<>();
	}

	public Map<String, String> getSymmetricKeysByAttachmentName() {
		return symmetricKeysByAttachmentName;
	}

	public Map<String, String> getDecryptedAttachments() {
		return decryptedAttachments;
	}

	public String getVhnXml() {
		return vhnXml;
	}

	public void setVhnXml(String vhnXml) {
		this.vhnXml = vhnXml;
	}

	public String getVhnXmlSignature() {
		return vhnXmlSignature;
	}

	public void setVhnXmlSignature(String vhnXmlSignature) {
		this.vhnXmlSignature = vhnXmlSignature;
	}
}
