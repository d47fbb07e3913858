/*
 * Renders one message as an HTML export document by filling {{placeholder}} markers in classpath
 * templates. The values come from the message overview, the full message DTO, the decrypted
 * content, the message journal and a safe-ID-to-username map. The constructor loads all five
 * templates once. buildExportHtml then builds the received-time block, the attachment rows and the
 * journal rows from their own templates and substitutes them into the page template. Text values
 * are HTML-escaped and regex-quoted before substitution, while the prebuilt HTML blocks are only
 * regex-quoted.
 */
package com.norravio.fydlox.bea.helpers;

import com.norravio.fydlox.bea.constants.EventType;
import com.norravio.fydlox.common.parsers.XmlParser;
import com.norravio.fydlox.common.utilities.TimeHelpers;

import de.brak.bea.application.dto.soap.dto.AttachmentSoapDTO;
import de.brak.bea.application.dto.soap.dto.JournalListSoapDTO;
import de.brak.bea.application.dto.soap.dto.JournalSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageOverviewSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageResponseSoapDTO;
import de.governikus.bea.beaPayload.kanzleisoftware.KanzleiMessage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class that is used to build the HTML for the Export.
 */
public class ExportBuilder {

  protected static final Logger LOGGER = LogManager.getLogger(ExportBuilder.class);

  /**
   * Template for the whole export HTML.
   */
  private String beaExportHtmlTemplate;

  /**
   * Template block for `eebAngefordert` metadata.
   */
  private String eebRequestedBlock;

  /**
   * Template block for the received time.
   */
  private String receivedTimeBlock;

  /**
   * Template block for an attachment row.
   */
  private String attachmentBlock;

  /**
   * Templates block for a journal row.
   */
  private String journalRowBlock;

  /**
   * Loads the templates for exporting BEA documents as HTML from classpath resources.
   */
  public ExportBuilder() {
    // Each template is read in its own try block, so one missing or failing resource does not stop
    // the others. A missing resource yields a null stream and leaves its field null without a log
    // entry; a read error is logged and also leaves the field null. The page, eeb, attachment and
    // journal paths check for that null.
    try (InputStream inputStream = getClass().getClassLoader()
        .getResourceAsStream("export-template.html")) {
      if (inputStream != null) {
        beaExportHtmlTemplate = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
      }
    } catch (IOException e) {
      LOGGER.error("Error occurred while loading export template.", e);
    }

    try (InputStream inputStream = getClass().getClassLoader()
        .getResourceAsStream("export-eeb-block.html")) {
      if (inputStream != null) {
        eebRequestedBlock = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
      }
    } catch (IOException e) {
      LOGGER.error("Error occurred while loading eebRequestedBlock template.", e);
    }

    try (InputStream inputStream = getClass().getClassLoader()
        .getResourceAsStream("export-received-time-block.html")) {
      if (inputStream != null) {
        receivedTimeBlock = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
      }
    } catch (IOException e) {
      LOGGER.error("Error occurred while loading receivedTimeBlock template.", e);
    }

    try (InputStream inputStream = getClass().getClassLoader()
        .getResourceAsStream("export-attachment-block.html")) {
      if (inputStream != null) {
        attachmentBlock = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
      }
    } catch (IOException e) {
      LOGGER.error("Error occurred while loading attachmentBlock template.", e);
    }

    try (InputStream inputStream = getClass().getClassLoader()
        .getResourceAsStream("export-journal-row-block.html")) {
      if (inputStream != null) {
        journalRowBlock = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
      }
    } catch (IOException e) {
      LOGGER.error("Error occurred while loading journalRowBlock template.", e);
    }
  }

  /**
   * Generates the export HTML using different DTOs.
   */
  public String buildExportHtml(MessageOverviewSoapDTO message, MessageResponseSoapDTO messageDto,
      KanzleiMessage decryptedMessage, JournalListSoapDTO messageJournal,
      Map<String, String> safeIdToUsername, String vhnXml) {
    // Without the page template there is nothing to fill, so the whole export is null rather than
    // a partial document.
    if (beaExportHtmlTemplate == null) {
      return null;
    }

    // A message ID of zero or below is shown as an empty field rather than as a number.
    String messageId = message.getMessageId() > 0 ? String.valueOf(message.getMessageId()) : "";
    // An empty vhnXml string selects the business card carried in the decrypted message; any other
    // value is parsed as the sender source instead.
    String senderName = XmlParser.extractSenderFromBusinessCard(
        "".equals(vhnXml) ? decryptedMessage.getXmlBusinessCard() : vhnXml);
    String recipientName = message.getRecipient() != null ? message.getRecipient().getDisplayName() : "";
    // The eeb block appears only when the metadata requests it and its template loaded; otherwise
    // the placeholder becomes an empty string.
    String eebRequested = decryptedMessage.getMetaData().getEebAngefordert()
        && eebRequestedBlock != null ? eebRequestedBlock : "";
    String subject = decryptedMessage.getSubject();
    String osciMessageId = message.getOsciMessageId() == null ? "" : message.getOsciMessageId();
    String senderAz = decryptedMessage.getMetaData().getReferenceNumberSender();
    String recipientAz = decryptedMessage.getMetaData().getReferenceNumberRecipient();
    String sentTime = TimeHelpers.formatTimeForHumans(message.getSent());
    String receivedTimeHtml = buildReceivedTimeBlock(message.getReceived());
    String zugegangenTime = TimeHelpers.formatTimeForHumans(message.getZugegangen());
    String createdBy = "system";
    String attachments = buildAttachmentsTableRows(messageDto);
    String journals = buildJournalTableRows(messageJournal, safeIdToUsername);

    // replaceAll treats $ and \ in a replacement as group references and escapes. Text fields
    // therefore pass through escape, and the prebuilt HTML blocks through quoteReplacement alone,
    // so their markup survives. Each replaceAll replaces every occurrence of its marker.
    return beaExportHtmlTemplate.replaceAll("\\{\\{messageId}}", messageId)
        .replaceAll("\\{\\{senderNameAndLocation}}", escape(senderName))
        .replaceAll("\\{\\{recipientNameAndLocation}}", escape(recipientName))
        .replaceAll("\\{\\{eebRequested}}", Matcher.quoteReplacement(eebRequested))
        .replaceAll("\\{\\{subject}}", escape(subject))
        .replaceAll("\\{\\{osciMessageId}}", escape(osciMessageId))
        .replaceAll("\\{\\{senderAz}}", escape(senderAz))
        .replaceAll("\\{\\{recipientAz}}", escape(recipientAz))
        .replaceAll("\\{\\{sentTime}}", sentTime)
        .replaceAll("\\{\\{receivedTimeBlock}}", Matcher.quoteReplacement(receivedTimeHtml))
        .replaceAll("\\{\\{zugegangenTime}}", zugegangenTime)
        .replaceAll("\\{\\{createdBy}}", createdBy)
        .replaceAll("\\{\\{attachments}}", Matcher.quoteReplacement(attachments))
        .replaceAll("\\{\\{journals}}", Matcher.quoteReplacement(journals));
  }

  /**
   * Build a received-time block if exists.
   */
  private String buildReceivedTimeBlock(XMLGregorianCalendar received) {
    // A message without a received timestamp gets no block at all, so the placeholder simply
    // disappears from the page.
    if (received == null) {
      return "";
    }
    // If the receivedTimeBlock template failed to load while received is set, this throws
    // NullPointerException.
    return receivedTimeBlock.replaceAll("\\{\\{receivedTime}}",
        TimeHelpers.formatTimeForHumans(received));
  }

  /**
   * Builds the HTML table rows for the attachments, sorted by reference.
   */
  private String buildAttachmentsTableRows(MessageResponseSoapDTO messageDto) {
    // If the row template did not load, the attachments section is left empty.
    if (attachmentBlock == null) {
      return "";
    }

    // XJustiz attachments and ordinary attachment metadata are merged into one local list; either
    // source may be null and is then skipped.
    List<AttachmentSoapDTO> allAttachments = new ArrayList<>();
    if (messageDto.getXJustizAttachment() != null) {
      allAttachments.addAll(messageDto.getXJustizAttachment());
    }
    if (messageDto.getAttachmentMetadata() != null) {
      allAttachments.addAll(messageDto.getAttachmentMetadata());
    }
    if (allAttachments.isEmpty()) {
      return "";
    }

    StringBuilder resultBuilder = new StringBuilder();
    // Sorting uses the lower-cased reference, with a null reference treated as "". For example,
    // references "b.pdf", null and "A.xml" come out in the order null, "A.xml", "b.pdf".
    allAttachments.sort(Comparator.comparing(
        att -> (att.getReference() == null ? "" : att.getReference()).toLowerCase()));

    // A one-element array holds the counter because the lambda may only capture effectively final
    // locals. Row 0 gets the even class, row 1 the odd class, and so on.
    int[] index = {0};
    allAttachments.forEach(attachment -> {
      String rowClass = index[0] % 2 == 0 ? "ui-datatable-even" : "ui-datatable-odd";
      // The type column is always filled with an empty string.
      String type = "";

      resultBuilder.append(
          attachmentBlock.replaceAll("\\{\\{rowIndex}}", String.valueOf(index[0]))
              .replaceAll("\\{\\{rowClass}}", rowClass)
              .replaceAll("\\{\\{type}}", type)
              .replaceAll("\\{\\{reference}}",
                  escape(attachment.getReference() == null ? "" : attachment.getReference()))
              .replaceAll("\\{\\{alias}}",
                  escape(attachment.getAlias() == null ? "" : attachment.getAlias()))
              .replaceAll("\\{\\{size}}", String.valueOf(attachment.getSizeKB()))
      );
      index[0]++;
    });

    return resultBuilder.toString();
  }

  /**
   * Builds the HTML table rows for the journal events with their event type and date.
   */
  private String buildJournalTableRows(JournalListSoapDTO messageJournal,
      Map<String, String> safeIdToUsername) {
    if (journalRowBlock == null) {
      return "";
    }
    // A null journal list yields an empty section; otherwise rows keep the order in which the list
    // delivers them.
    List<JournalSoapDTO> journals = messageJournal.getJournals();
    if (journals == null) {
      return "";
    }

    StringBuilder resultBuilder = new StringBuilder();

    int[] index = {0};
    journals.forEach(journal -> {
      String rowClass = index[0] % 2 == 0 ? "ui-datatable-even" : "ui-datatable-odd";
      // Source and target identities are resolved separately, each preferring the mapped username
      // over the display name.
      String usernameEvent = resolveUsername(journal.getSourceIdentitySafeId(),
          journal.getSourceIdentityDisplayname(), safeIdToUsername);
      String usernameTarget = resolveUsername(journal.getTargetIdentitySafeId(),
          journal.getTargetIdentityDisplayname(), safeIdToUsername);

      resultBuilder.append(
          journalRowBlock.replaceAll("\\{\\{rowIndex}}", String.valueOf(index[0]))
              .replaceAll("\\{\\{rowClass}}", rowClass)
              .replaceAll("\\{\\{messageId}}", String.valueOf(journal.getMessageId()))
              .replaceAll("\\{\\{attachmentId}}",
                  escape(journal.getAttachmentReference() == null ? "" : journal.getAttachmentReference()))
              .replaceAll("\\{\\{usernameEvent}}", escape(usernameEvent))
              .replaceAll("\\{\\{usernameTarget}}", escape(usernameTarget))
              .replaceAll("\\{\\{type}}", escape(EventType.labelFromName(journal.getEventType())))
              .replaceAll("\\{\\{datetime}}",
                  TimeHelpers.formatTimeForHumans(journal.getTimestamp()))
      );
      index[0]++;
    });
    return resultBuilder.toString();
  }

  /**
   * Resolves a username for a safe ID. Falls back to the displayName if the safe ID is null or
   * not found.
   */
  private String resolveUsername(String safeId, String displayName,
      Map<String, String> safeIdToUsername) {
    // The map wins whenever it contains the safe ID. A null or unmapped safe ID falls back to the
    // display name, and a null display name falls back to "".
    if (safeId != null && safeIdToUsername.containsKey(safeId)) {
      return safeIdToUsername.get(safeId);
    }
    return displayName == null ? "" : displayName;
  }

  /**
   * Escapes a text value for HTML and for use as a literal regex replacement.
   */
  private static String escape(String value) {
    // The ampersand is replaced first so the entities added by the later replacements are not
    // escaped again, e.g. "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
    String html = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
    // The encoded text is then quoted for use as a replaceAll replacement, so a value such as "$1"
    // is inserted literally instead of as a group reference.
    return Matcher.quoteReplacement(html);
  }
}
