package com.norravio.fydlox.ben.message.dto;

import com.norravio.fydlox.common.constants.MessageDirection;

import eu.calvilia.ws._2014._10.transport.MessageMetaData;

import java.util.Comparator;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Immutable summary row for a message list. A missing author, recipient or time is kept as an
 * empty string or null.
 */
public class MessageListItem {
	protected static final Logger LOGGER = LogManager.getLogger(MessageListItem.class);
	/** Compares by instant; a missing time sorts after every present one. */
	private static final Comparator<XMLGregorianCalendar> TIME_NULLS_LAST =
			Comparator.nullsLast(Comparator.comparing(XMLGregorianCalendar::toGregorianCalendar));
	private final String messageId;
	private final String author;
	private final String recipient;
	private final XMLGregorianCalendar initialFetch;
	private final XMLGregorianCalendar initialSend;

	public MessageListItem(final String messageId, final String author, final String recipient, final XMLGregorianCalendar initialFetch, final XMLGregorianCalendar initialSend) {
		this.messageId = messageId;
		this.author = author;
		this.recipient = recipient;
		this.initialFetch = initialFetch;
		this.initialSend = initialSend;
	}

	/**
	 * Konstruiert ein MessageListItem aus einem MessageMetaData-Objekt.
	 *
	 * @param messageMetaData Meta-Daten der Nachricht.
	 * @return Das erzeugte MessageListItem.
	 */
	public static MessageListItem fromMessageMetaData(final MessageMetaData messageMetaData) {
		// Each chain of getters throws NullPointerException if any element is absent; there is no
		// null check here.
		final String messageId = messageMetaData.getMsgIdentification().getMessageID().getValue();
		final String author = messageMetaData.getOriginators().getAuthor().getIdentifier().getValue();
		final String recipient = messageMetaData.getDestinations().getReader().getIdentifier().getValue();
		final XMLGregorianCalendar initialFetch = messageMetaData.getDeliveryAttributes().getInitialFetch();
		final XMLGregorianCalendar initialSend = messageMetaData.getDeliveryAttributes().getOrigin();

		return new MessageListItem(messageId, author, recipient, initialFetch, initialSend);
	}

	/**
	 * Restauriert eine MessageToArchiveLater-Instanz in ein {@link MessageListItem}.
	 * Überprüft zuvor auf Fehler
	 *
	 * @param messageToArchiveLater Persistent zur zwischenspeicher MessageToArchiveLater Instanz
	 * @param messageDirection Nachrichtenrichtung der Nachricht
	 * @return Das erzeugte MessageListItem.
	 */
	public static MessageListItem fromMessageToArchiveLaterAndDirection(final MessageToArchiveLater messageToArchiveLater, final MessageDirection messageDirection) {
		// Each failed check logs and returns null instead of throwing, so callers must handle
		// null.
		if(messageToArchiveLater == null) {
			LOGGER.error("Cannot reconstruct message list item from null");
			return null;
		}

		if(messageDirection == null) {
			LOGGER.error("Cannot reconstruct message list item with unknown direction");
			return null;
		}

		if(StringUtils.isBlank(messageToArchiveLater.getMessageId())) {
			LOGGER.error("Cannot reconstruct message list item with unknown id");
			return null;
		}

		// The stored correspondent and time go into the fields for the message direction. Inbound
		// fills author and initialFetch; any other direction fills recipient and initialSend. The
		// other side gets "" or null.
		if(MessageDirection.inbound.equals(messageDirection)) {
			return new MessageListItem(messageToArchiveLater.getMessageId(), messageToArchiveLater.getCorrespondent(), "", messageToArchiveLater.getTimestampAsXMLDate(), null);
		} else {
			return new MessageListItem(messageToArchiveLater.getMessageId(), "", messageToArchiveLater.getCorrespondent(), null, messageToArchiveLater.getTimestampAsXMLDate());
		}
	}

	/**
	 * Comparator, welcher initialFetch und initialSend Daten prüft und
	 * die enthaltenen Nachrichten anhand dieser vergleicht.
	 *
	 * @param item1 Item 1
	 * @param item2 Item 2
	 * @return Ergebnis des Vergleichs
	 */
	public static int compareByInitialFetchOrSend(MessageListItem item1, MessageListItem item2) {
		// Each item is compared by its fetch time, or by its send time if it has no fetch time.
		// Items without any time are sorted after all others.
		return TIME_NULLS_LAST.compare(getInitialFetchOrSend(item1), getInitialFetchOrSend(item2));
	}

	private static XMLGregorianCalendar getInitialFetchOrSend(final MessageListItem item) {
		return item.getInitialFetch() != null ? item.getInitialFetch() : item.getInitialSend();
	}

	/**
	 * Liefert die messageId des MessageListItem-Objekts.
	 *
	 * @return Nachrichten-Id als String.
	 */
	public String getMessageId() {
		return messageId;
	}

	/**
	 * Liefert den Author der Nachricht.
	 *
	 * @return Author der Nachricht.
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * Liefert den Recipient der Nachricht.
	 *
	 * @return Recipient der Nachricht.
	 */
	public String getRecipient() {
		return recipient;
	}

	/**
	 * Liefert die initialFetch des MessageListItem-Objekts.
	 *
	 * @return Zeitpunkt des initialen Downloads als XMLGregorianCalendar-Objekt.
	 */
	public XMLGregorianCalendar getInitialFetch() {
		return initialFetch;
	}

	/**
	 * Liefert die initialSend des MessageListItem-Objekts.
	 *
	 * @return Zeitpunkt des initialen Uploads als XMLGregorianCalendar-Objekt.
	 */
	public XMLGregorianCalendar getInitialSend() {
		return initialSend;
	}
}
