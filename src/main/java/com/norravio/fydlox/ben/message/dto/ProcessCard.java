/*
 * Groups a message id, its creation and reception times, and a map of Inspection objects keyed by
 * BigInteger; every field is null until its setter runs.
 */
package com.norravio.fydlox.ben.message.dto;

import java.math.BigInteger;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Prozesskarte (processCard) einer Nachricht
 */
public class ProcessCard {

	private String messageId;
	private XMLGregorianCalendar creationTime;
	private XMLGregorianCalendar receptionTime;

	/**
	 * The setter stores the caller's map itself, not a copy, so later changes to that map are
	 * visible through getInspections.
	 */
	private Map<BigInteger, Inspection> inspections;

	public ProcessCard() {}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public XMLGregorianCalendar getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(XMLGregorianCalendar creationTime) {
		this.creationTime = creationTime;
	}

	public XMLGregorianCalendar getReceptionTime() {
		return receptionTime;
	}

	public void setReceptionTime(XMLGregorianCalendar receptionTime) {
		this.receptionTime = receptionTime;
	}

	public Map<BigInteger, Inspection> getInspections() {
		return inspections;
	}

	public void setInspections(Map<BigInteger, Inspection> inspections) {
		this.inspections = inspections;
	}
}
