package com.norravio.fydlox.common.utilities;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;

/**
 * This class contains useful methods for handling time issues. Especially interesting are the methods to format times
 * because all have a different format.
 *
 */
public class TimeHelpers {

	/*
	 * Use this format for filenames so we are sure that filenames come in chronological order.
	 */
	public static String formatTimeForFileName(final XMLGregorianCalendar time) {

		if (time == null) {
			return "";
		}
		// The trailing underscore is part of the output, so a name can be appended directly;
		// year-first, zero-padded fields make lexical order match chronological order.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_");
		// The pattern is applied in the JVM default time zone, not the zone stored in the
		// calendar, so the same instant can produce different names on differently configured
		// machines.
		return dateFormat.format(time.toGregorianCalendar().getTime());
	}

	/*
	 * The date format for a folder name.
	 * 
	 */
	public static String formatDateForFolderName(final XMLGregorianCalendar time) {

		if (time == null) {
			return "";
		}
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(time.toGregorianCalendar().getTime());
	}

	/*
	 * The time format for a folder name.
	 * 
	 */
	public static String formatTimeForFolderName(final XMLGregorianCalendar time) {

		if (time == null) {
			return "";
		}
		final SimpleDateFormat dateFormat = new SimpleDateFormat("HH-mm");
		return dateFormat.format(time.toGregorianCalendar().getTime());
	}

	/*
	 * A format for human readability
	 */
	public static String formatTimeForHumans(final XMLGregorianCalendar time) {

		if (time == null) {
			return "";
		}
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		return dateFormat.format(time.toGregorianCalendar().getTime());
	}

	/*
	 * A format for human readability including seconds
	 */
	public static String formatTimeIncludingSecondsForHumans(final XMLGregorianCalendar time) {

		if (time == null) {
			return "";
		}
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return dateFormat.format(time.toGregorianCalendar().getTime());
	}

	/*
	 * The format of the deliver time in a report
	 */
	public static String formatDeliverTimeForReport(final XMLGregorianCalendar time) {

		if (time == null) {
			return "";
		}
		// The quoted literals are emitted verbatim, for example "am 05.03.2024 um 14:07:09".
		final SimpleDateFormat dateFormat = new SimpleDateFormat("'am' dd.MM.yyyy 'um' HH:mm:ss");
		return dateFormat.format(time.toGregorianCalendar().getTime());
	}

	/*
	 * The format of the fetch time in a report
	 */
	public static String formatFetchTimeForReport(final XMLGregorianCalendar time) {

		if (time == null) {
			// Unlike the other formatters, a null time means the receiver has not fetched the
			// message yet, so a readable German sentence is returned instead of an empty string.
			return "noch nicht vom Empfänger abgeholt";
		}
		final SimpleDateFormat dateFormat = new SimpleDateFormat("'am' dd.MM.yyyy 'um' HH:mm:ss");
		return dateFormat.format(time.toGregorianCalendar().getTime());
	}

	/**
	 * Formats a LocalDateTime for display
	 */
	public static String formatDateTimeForDisplay(final LocalDateTime dateTime) {
		if (dateTime == null) {
			return "Bisher keine Archivierung";
		}
		final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("'am' dd.MM.yyyy, HH:mm 'Uhr'");
		return dateTime.format(formatter);
	}

	/**
	 * Reverses a display date string back into LocalDateTime
	 */
	public static LocalDateTime recoverDateTimeFromDisplayFormat(final String formattedDateTime) {
		// The placeholder text must stay identical to the one in formatDateTimeForDisplay;
		// otherwise parsing it throws DateTimeParseException instead of returning null.
		if (StringUtils.isBlank(formattedDateTime) || "Bisher keine Archivierung".equals(formattedDateTime)) {
			return null;
		}
		// This pattern must match the display pattern exactly, because parse accepts nothing else.
		final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("'am' dd.MM.yyyy, HH:mm 'Uhr'");
		return LocalDateTime.parse(formattedDateTime, formatter);
	}

	/*
	 * A fixed early point in time (months are zero-based, so this is 1 February 2010)
	 */
	public static XMLGregorianCalendar getBeginningOfTime() {
		try {
			// GregorianCalendar months are zero-based, so month 1 is February.
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar(2010, 1, 1));
		} catch (final DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	/*
	 * The current time minus 120 days
	 */
	public static XMLGregorianCalendar get120DaysAgo() {
		try {
			final GregorianCalendar now = new GregorianCalendar();
			// Adding a negative DAY_OF_MONTH rolls back across month and year boundaries; the time
			// of day is kept.
			now.add(java.util.Calendar.DAY_OF_MONTH, -120);
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(now);
		} catch (final DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	/*
	 * Midnight of the current day in the Europe/Berlin time zone
	 */
	public static XMLGregorianCalendar getBeginningOfToday() {
		try {
			// LocalDateTime.now() reads the JVM default zone, and the result is then interpreted
			// as Berlin time, so on a server in another zone "today" can differ from the Berlin
			// date.
			final LocalDateTime beginningOfToday = LocalDateTime.now().truncatedTo(ChronoUnit.DAYS);
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(
					GregorianCalendar.from(beginningOfToday.atZone(ZoneId.of("Europe/Berlin"))));
		} catch (final DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	/*
	 * The format of certificate dates in a report
	 */
	public static String formatDateForCertificateReport(final Date date) {
		if (date == null) {
			return "";
		}
		final SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("dd.MM.yyyy");
		return dateOnlyFormat.format(date);
	}

	/*
	 * Converts the time of an archived message into a LocalDateTime
	 */
	public static LocalDateTime formatTimeForArchivedMessages(final XMLGregorianCalendar xmlGregorianCalendar) {
		if (xmlGregorianCalendar == null) {
			return null;
		}
		final GregorianCalendar cal = xmlGregorianCalendar.toGregorianCalendar();
		// The calendar's own zone is dropped; the result is the local wall time in the zone the
		// XML value carried.
		return cal.toZonedDateTime().toLocalDateTime();
	}
}
