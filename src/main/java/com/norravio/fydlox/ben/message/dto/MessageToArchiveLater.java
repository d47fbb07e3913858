/*
 * Turns a message list entry into a four-field comma-separated line for later archiving, and turns
 * such a line back into an object. fromMessageListItemAndDirection picks the correspondent and
 * timestamp that match the direction. toString writes direction, timestamp, correspondent and id
 * with commas escaped, and fromString splits the line and unescapes each part.
 * getTimestampAsXMLDate parses the stored text with the same date pattern, so writing and reading
 * depend on that one shared pattern.
 */
package com.norravio.fydlox.ben.message.dto;

import com.norravio.fydlox.common.constants.MessageDirection;
import com.norravio.fydlox.common.utilities.CsvHelper;

import de.brak.bea.application.dto.converter.DateConverterUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Datentransferobjekt zum persistenten Zwischenspeichern und Übertragen
 * von Nachrichten als CSV-Zeile
 *
 * Die CSV-Sequenz umfasst folgende Elemente:
 *
 * Richtung,Zeitpunkt,Korrespondent,NachrichtenId
 */
public class MessageToArchiveLater {
	protected static final Logger LOGGER = LogManager.getLogger(MessageToArchiveLater.class);
	private String messageId;
	private String direction;
	private String timestamp;
	private String correspondent;
	/**
	 * Shared by formatting and parsing and uses the JVM default time zone, so a line is read back
	 * to the same instant only in the same zone. For example, fourteen hours, seven minutes and
	 * nine seconds are written as 14.07.09 after the dotted date.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");
	private static final String PART_SEPARATOR = ",";

	/**
	 * Erzeugt aus dem MessageListItem und Richtung ein MessageToArchiveLater
	 * zur Persistenz.
	 *
	 * @param listItem MessageListItem-Objekt.
	 * @param direction Richtung der Nachricht.
	 * @return Das erzeugte MessageToArchiveLater oder null bei fehlerhafter Eingabe.
	 */
	public static MessageToArchiveLater fromMessageListItemAndDirection(final MessageListItem listItem, final MessageDirection direction) {
		if(listItem == null) {
			LOGGER.error("Cannot save null message for later archiving");
			return null;
		}

		if(direction == null) {
			LOGGER.error("Cannot save message with unknown direction for later archiving");
			return null;
		}

		if(StringUtils.isBlank(listItem.getMessageId())) {
			LOGGER.error("Cannot save message with unknown id for later archiving");
			return null;
		}

		final MessageToArchiveLater result = new MessageToArchiveLater();

		// Stores the enum constant's name, for instance inbound, which is what the first CSV field
		// holds.
		result.setDirection(direction.name());
		result.setMessageId(listItem.getMessageId());

		// Inbound messages store their author and outbound ones their recipient; a blank value, or
		// any other direction, leaves an empty string rather than null.
		if(MessageDirection.inbound.equals(direction) && !StringUtils.isBlank(listItem.getAuthor())) {
			result.setCorrespondent(listItem.getAuthor());
		} else if(MessageDirection.outbound.equals(direction) && !StringUtils.isBlank(listItem.getRecipient())) {
			result.setCorrespondent(listItem.getRecipient());
		} else {
			result.setCorrespondent("");
		}

		// The time follows the same direction rule: inbound uses the first fetch and outbound the
		// first send. A missing time becomes an empty string, which getTimestampAsXMLDate later
		// fails to parse and answers with null.
		if(MessageDirection.inbound.equals(direction) && listItem.getInitialFetch() != null) {
			result.setTimestamp(dateFormat.format(listItem.getInitialFetch().toGregorianCalendar().getTime()));
		} else if(MessageDirection.outbound.equals(direction) && listItem.getInitialSend() != null) {
			result.setTimestamp(dateFormat.format(listItem.getInitialSend().toGregorianCalendar().getTime()));
		} else {
			result.setTimestamp("");
		}

		return result;
	}

	/**
	 * Erzeugt aus einer CSV-Zeile ein MessageToArchiveLater.
	 *
	 * @param input Zeichenfolge mit der Nachricht als CSV-Line.
	 * @return Das erzeugte MessageToArchiveLater oder null bei fehlerhafter Eingabe.
	 */
	public static MessageToArchiveLater fromString(final String input) {
		if(input == null) {
			LOGGER.error("Cannot convert null string into Message");
			return null;
		}

		// String.split drops trailing empty parts, so a line with an empty message id yields three
		// parts and is rejected below; empty middle fields such as the timestamp are kept.
		final String[] inputParts = input.split(PART_SEPARATOR);
		if(inputParts.length != 4) {
			LOGGER.error("Cannot convert faulty string into Message: " + input);
			return null;
		}

		final MessageToArchiveLater result = new MessageToArchiveLater();
		// Fields are taken by position in the order toString writes them: direction, timestamp,
		// correspondent, id.
		result.setDirection(CsvHelper.unescapeCommas(inputParts[0]));
		result.setTimestamp(CsvHelper.unescapeCommas(inputParts[1]));
		result.setCorrespondent(CsvHelper.unescapeCommas(inputParts[2]));
		result.setMessageId(CsvHelper.unescapeCommas(inputParts[3]));
		return result;
	}

	/**
	 * Serialisiert die Nachricht als CSV-Zeile; Kommas in den Feldern werden maskiert.
	 */
	@Override
	public String toString() {
		return String.join(PART_SEPARATOR,
			CsvHelper.escapeCommas(direction),
			CsvHelper.escapeCommas(timestamp),
			CsvHelper.escapeCommas(correspondent),
			CsvHelper.escapeCommas(messageId));
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	/**
	 * Konstruiert den XMLGregorianCalendar aus dem String in this.timestamp
	 *
	 * @return XMLGregorianCalendar als Datumsbasis.
	 */
	public XMLGregorianCalendar getTimestampAsXMLDate() {
		// An unparsable timestamp, including the empty string, is logged and yields null, which
		// MessageListItem then stores as its fetch or send time.
		try {
			return DateConverterUtil.convertToXMLDate(dateFormat.parse(this.timestamp));
		} catch (ParseException|DatatypeConfigurationException ex) {
			LOGGER.error("Failed to parse timestamp: " + this.timestamp);
			return null;
		}
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getCorrespondent() {
		return correspondent;
	}

	public void setCorrespondent(String correspondent) {
		this.correspondent = correspondent;
	}
}
