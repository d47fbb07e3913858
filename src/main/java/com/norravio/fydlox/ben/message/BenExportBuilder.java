/*
 * Builds a PDF export of one message with PDFBox and saves it to a given path. The first page
 * carries a logo, a right-aligned timestamp with a lock icon, the wrapped subject, a two-column
 * sender/recipient/attachment block and a coloured separating line. It is followed by inspection
 * report pages: message details, then one block per certificate grouped by role, framed by a box.
 * Positions are absolute y values in points, counted upward from the bottom edge, carried in float
 * "height" variables that each helper returns so the next one can continue below it. Report
 * pagination always keeps one spare page ahead for certificate blocks to overflow into, and
 * removes it again at the end. Every page is then numbered "n von m".
 */
package com.norravio.fydlox.ben.message;

import com.norravio.fydlox.ben.constants.CertValidationOverallResult;
import com.norravio.fydlox.ben.constants.CertificateRole;
import com.norravio.fydlox.ben.message.dto.CertificateDetails;
import com.norravio.fydlox.ben.message.dto.CertificatePrincipalDetails;
import com.norravio.fydlox.ben.message.dto.MessageListItem;
import com.norravio.fydlox.ben.message.pdf.PdfSvgImageRenderer;
import com.norravio.fydlox.ben.message.pdf.PdfTextRenderer;
import com.norravio.fydlox.common.constants.MessageDirection;
import com.norravio.fydlox.common.dto.MessageMetadata;
import com.norravio.fydlox.common.utilities.TimeHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Holds no instance state: every method is static, and layout state passes only through
 * parameters, return values and the PDFBox document and content streams handed between the
 * helpers.
 */
public class BenExportBuilder {
    private static final Logger LOGGER = LogManager.getLogger(BenExportBuilder.class);

    /**
     * Writes the finished PDF to savePath and returns nothing. messageMetadata, attachmentSizes
     * and certificateDetails are dereferenced without null checks, so callers must pass non-null
     * values.
     */
    public static void buildExportPdf(
            MessageListItem message,
            MessageDirection direction,
            String savePath,
            MessageMetadata messageMetadata,
            Map<String, Integer> attachmentSizes,
            List<CertificateDetails> certificateDetails
    ) {
        // try-with-resources closes the document whether or not saving succeeds, so save must
        // happen inside this block.
        try (PDDocument document = new PDDocument()) {
            /* GENERAL */
            //A4 page size (in pt sizes)
            PDPage firstPage = new PDPage(PDRectangle.A4);
            // Pages are only ever appended to the document, so page order follows the order of
            // these addPage calls.
            document.addPage(firstPage);
            // The A4 media box is about 595.27 × 841.89 pt, and PDF y grows upward from the bottom
            // edge, so every position below is computed as pageHeight minus an offset.
            PDRectangle pageSize = firstPage.getMediaBox();
            float pageWidth = pageSize.getWidth();
            float pageHeight = pageSize.getHeight();

            // This single stream draws all of the first page and stays open until the inspection
            // report has been built, because the page number needs the final page count.
            PDPageContentStream firstPageContentStream = new PDPageContentStream(document, firstPage);

            // The 43 pt margin is used on all four sides and handed to every helper; the page
            // number sits at half of it, 21.5 pt above the bottom.
            int pageBorder = 43;

            /* FONTS */
            PDFont standardFont = PdfTextRenderer.loadFont(document, "/fonts/NotoSans-Regular.ttf");
            // Both fonts are loaded once for the first page. The steps that follow chain downward:
            // the subject starts 220 pt below the top, the metadata 25 pt below the subject's
            // returned end, and the separator 13 pt below the metadata's returned end.
            PDFont boldFont = PdfTextRenderer.loadFont(document, "/fonts/NotoSans-Bold.ttf");

            /* LOGO */
            addLogo(document, firstPageContentStream, pageWidth, pageHeight, pageBorder);

            /* TIMESTAMP and lock icon */
            addTimestamp(document, firstPageContentStream, pageWidth, pageHeight, direction, messageMetadata, pageBorder, standardFont);

            /* SUBJECT */
            float endOfSubject = addSubject(firstPageContentStream, messageMetadata.getSubject(), pageHeight - 220, pageWidth, pageBorder, boldFont);

            /* METADATA */
            float endOfMetadata = addMetadata(firstPageContentStream, messageMetadata, endOfSubject - 25, pageWidth, pageBorder, standardFont, attachmentSizes);

            /* SEPERATING LINE */
            addHorizontalLine(firstPageContentStream, pageWidth, endOfMetadata - 13, pageBorder);

            /* INSPECTION REPORT */
            int numberOfPagesSoFar = 1;
            // The report pages are appended after the first page. Passing 1 as the previous count
            // makes them number from 2, and the returned report page count gives the total used
            // for the first page's own number just below.
            int reportPageCount = addInspectionReport(document, message, direction, pageWidth, pageHeight, pageBorder, certificateDetails, messageMetadata, numberOfPagesSoFar);

            /* PAGE NUMBER */
            addPageNumber(firstPageContentStream, pageWidth, pageBorder, standardFont, 1, reportPageCount + numberOfPagesSoFar);

            // The first page's content is only written out once its stream is closed, so this
            // close must come before save.
            firstPageContentStream.close();

            // Save goes to the given path; nothing is written if any earlier step threw.
            document.save(savePath);
        } catch (IOException ex) {
            // Any IOException from fonts, images, drawing or saving ends up here and is only
            // logged. The method still returns normally, so callers cannot tell success from
            // failure by its result.
            LOGGER.error("Failed to generate beN export pdf", ex);
        }
    }

    /**
     * Draws the SVG logo in the top-right corner at a fixed height of 25 pt, with the width
     * derived from the image's aspect ratio.
     */
    private static void addLogo(PDDocument document, PDPageContentStream contentStream, float pageWidth, float pageHeight, int pageBorder) throws IOException {
        float logoHeight = 25;
        PDImageXObject logo = PdfSvgImageRenderer.loadIcon(
                document,
                "/icons/logo_fydlox_2000.svg",
                logoHeight
        );
        // A logo that cannot be loaded is skipped silently, and the rest of the first page is
        // drawn as usual.
        if (logo == null) {
            return;
        }
        int initialWidth = logo.getWidth();
        int initialHeight = logo.getHeight();
        // Scales from the rendered image's pixel size to 25 pt while keeping its aspect ratio.
        // Example: a 200×50 px image gives a factor of 0.5 and a width of 100 pt.
        float scaleFactor = logoHeight / initialHeight;
        float logoWidth = initialWidth * scaleFactor;
        // Right edge at the margin, top edge 13 pt below it. For the 100 pt wide example on A4, x
        // = 595.27 − 100 − 43 = 452.27 and y = 841.89 − 25 − 43 − 13 = 760.89.
        contentStream.drawImage(
                logo,
                pageWidth - logoWidth - pageBorder,
                pageHeight - logoHeight - pageBorder - 13,
                logoWidth,
                logoHeight
        );
    }

    /**
     * Draws "Empfangen:" or "Versandt:" with the formatted delivery time right-aligned at the
     * margin, then places a lock icon to its left.
     */
    private static void addTimestamp(PDDocument document, PDPageContentStream contentStream, float pageWidth, float pageHeight, MessageDirection direction, MessageMetadata messageMetadata, int pageBorder, PDFont standardFont) throws IOException {
        // Only MessageDirection.inbound gets "Empfangen: "; every other value, null included, gets
        // "Versandt: ", because equals is called on the constant.
        String timestampLabel = MessageDirection.inbound.equals(direction) ? "Empfangen: " : "Versandt: ";
        float fontSize = 10;
        // The baseline is fixed at 155 pt below the top edge, 65 pt above where the subject
        // starts.
        float timestampYPosition = pageHeight - 155;
        String timestampText = timestampLabel + TimeHelpers.formatTimeForHumans(messageMetadata.getDeliverTime()) + " Uhr";
        contentStream.beginText();
        contentStream.setFont(standardFont, fontSize);
        // PDFBox reports widths and cap heights in thousandths of the font size. Example: a string
        // 12000 units wide at 10 pt is 120 pt wide.
        float timestampWidth = (standardFont.getStringWidth(timestampText) / 1000) * fontSize;
        float timestampHeight = (standardFont.getFontDescriptor().getCapHeight() / 1000) * fontSize;
        // Right-aligns the text at the margin. For the 120 pt example on A4, x = 595.27 − (43 +
        // 120) = 432.27.
        float timestampXPosition = pageWidth - (pageBorder + timestampWidth);
        contentStream.newLineAtOffset(timestampXPosition, timestampYPosition);
        contentStream.showText(timestampText);
        // The text block has to end here, because PDFBox refuses drawImage inside a text block.
        contentStream.endText();
        // The lock is twice the cap height tall, so it stands taller than the capital letters of
        // the timestamp.
        float lockHeight = timestampHeight * 2;
        PDImageXObject lockIcon = PdfSvgImageRenderer.loadIcon(
                document,
                "/icons/lock.svg",
                lockHeight
        );
        // A missing lock icon leaves the timestamp already drawn and only omits the icon.
        if (lockIcon == null) {
            return;
        }
        int initialLockWidth = lockIcon.getWidth();
        int initialLockHeight = lockIcon.getHeight();
        float lockScaleFactor = lockHeight / initialLockHeight;
        float lockWidth = initialLockWidth * lockScaleFactor;
        // The lock's left edge sits 1.8 lock widths left of the text, leaving a gap of 0.8 widths,
        // and it drops 0.3 of its height below the baseline. Example: a 7 pt wide, 14 pt tall lock
        // lands at x = text x − 12.6, y = baseline − 4.2.
        contentStream.drawImage(lockIcon, timestampXPosition - lockWidth * 1.8f, timestampYPosition - lockHeight * 0.3f, lockWidth, lockHeight);
    }

    /**
     * Draws "Betreff: " plus the subject in bold 14 pt, wrapping it so that continuation lines
     * start under the subject text rather than under the prefix. Returns the y below the last
     * line.
     */
    private static float addSubject(PDPageContentStream contentStream, String subject, float startingHeight, float pageWidth, int pageBorder, PDFont boldFont) throws IOException {
        // SUBJECT
        float fontSize = 14;
        String subjectText = "Betreff: " + subject;
        // The prefix width becomes the hanging indent for continuation lines.
        float indentation = (boldFont.getStringWidth("Betreff: ") / 1000) * fontSize;
        // Lines are spaced 1.6 cap heights apart at 14 pt.
        float lineHeight = 1.6f * (boldFont.getFontDescriptor().getCapHeight() / 1000) * fontSize;
        // The indentation narrows every line after the first, so wrapped lines still end at the
        // right margin once shifted right.
        List<String> partitionedSubjectText = partitionTextIntoLines(subjectText, pageWidth - 2 * pageBorder, indentation, boldFont, fontSize);
        contentStream.beginText();
        contentStream.setFont(boldFont, fontSize);
        // After beginText the text matrix is reset, so this first offset is absolute: the left
        // margin at startingHeight.
        contentStream.newLineAtOffset(pageBorder, startingHeight);
        // get(0) cannot fail, because partitionTextIntoLines always returns at least one line.
        contentStream.showText(partitionedSubjectText.get(0));
        // This zero-height move only shifts the line start right by the prefix width. The first
        // line is already drawn, and each later line moves down from this shifted start.
        contentStream.newLineAtOffset(indentation, 0);
        for (int i = 1; i < partitionedSubjectText.size(); i++) {
            contentStream.newLineAtOffset(0, 0 - lineHeight);
            contentStream.showText(partitionedSubjectText.get(i));
        }
        contentStream.endText();
        // Example: three lines of height L started at 621.89 (A4 minus 220) return 621.89 − 3L.
        return startingHeight - partitionedSubjectText.size() * lineHeight;
    }

    /**
     * Renders labels in a left column and their wrapped values in a second column 100 pt further
     * right, keeping both columns' rows aligned by shared line counts. Returns a y below the block
     * for the separator.
     */
    private static float addMetadata(PDPageContentStream contentStream, MessageMetadata messageMetadata, float startingHeight, float pageWidth, int pageBorder, PDFont standardFont, Map<String, Integer> attachmentSizes) throws IOException {
        // Value text wraps within the page width minus both margins and this 100 pt column offset.
        int secondColumnIndent = 100;
        float fontSize = 10;
        // Rows are 1.8 cap heights apart at 10 pt.
        float lineHeight = 1.8f * (standardFont.getFontDescriptor().getCapHeight() / 1000) * fontSize;

        // Sort attachments: message text & xjustiz-xml-extract come first, the rest follows ordered alphabetically, case insensitive
        List<String> orderedAttachmentNamesWithSizes = new ArrayList<>();
        // The message text document is listed first, and only if it is present in the map.
        String messageTextAttachmentName = "Nachrichtentext-beN.pdf";
        if (attachmentSizes.containsKey(messageTextAttachmentName)) {
            // Every size in the map must be non-null, because formatFileSize compares the unboxed
            // value.
            orderedAttachmentNamesWithSizes.add(messageTextAttachmentName + " (" + formatFileSize(attachmentSizes.get(messageTextAttachmentName)) + ")");
        }
        String xjustizAttachmentName = "xjustiz_nachricht.xml";
        if (attachmentSizes.containsKey(xjustizAttachmentName)) {
            // The xjustiz file comes second when present.
            orderedAttachmentNamesWithSizes.add(xjustizAttachmentName + " (" + formatFileSize(attachmentSizes.get(xjustizAttachmentName)) + ")");
        }
        // All other names follow in case-insensitive order, and the two names already placed are
        // filtered out so they are not listed twice. Example: "b.pdf", "A.pdf", "c.PDF" come out
        // as "A.pdf", "b.pdf", "c.PDF".
        attachmentSizes.keySet()
                .stream()
                .filter(name -> !List.of(messageTextAttachmentName, xjustizAttachmentName).contains(name))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(name -> orderedAttachmentNamesWithSizes.add(name + " (" + formatFileSize(attachmentSizes.get(name)) + ")"));

        // Partition metadata into lines
        List<String> senderLines = partitionTextIntoLines(
                messageMetadata.getSenderName() + (StringUtils.isBlank(messageMetadata.getSenderReference()) ? "" : ", " + messageMetadata.getSenderReference()),
                pageWidth - 2 * pageBorder - secondColumnIndent,
                0,
                standardFont,
                fontSize
        );
        // Sender and recipient are built the same way: the name, plus ", " and the reference only
        // when the reference is not blank. Each is wrapped to the value column width with no
        // hanging indent.
        List<String> recipientLines = partitionTextIntoLines(
                messageMetadata.getRecipientName() + (StringUtils.isBlank(messageMetadata.getRecipientReference()) ? "" : ", " + messageMetadata.getRecipientReference()),
                pageWidth - 2 * pageBorder - secondColumnIndent,
                0,
                standardFont,
                fontSize
        );
        // Attachments are joined into one comma-separated paragraph and wrapped as a whole. An
        // empty map gives an empty string, which comes back as a single empty line.
        List<String> attachmentNameLines = partitionTextIntoLines(String.join(", ", orderedAttachmentNamesWithSizes), pageWidth - 2 * pageBorder - secondColumnIndent, 0, standardFont, fontSize);

        // Column of desription of metadata in first column
        contentStream.beginText();
        contentStream.setFont(standardFont, fontSize);
        // The label column starts at the left margin on startingHeight.
        contentStream.newLineAtOffset(pageBorder, startingHeight);
        contentStream.showText("Von:");
        // Each label moves down by the number of value lines above it plus the gap the value
        // column uses. "An:" sits 0.3 + sender lines below "Von:", matching the 0.3 gap after the
        // sender values, and Math.max keeps at least one line per row.
        contentStream.newLineAtOffset(0, 0 - (0.3f + Math.max(1, senderLines.size())) * lineHeight);
        contentStream.showText("An:");
        // "Anhänge:" skips the recipient lines plus one full gap line, matching the value column's
        // extra line before the attachments.
        contentStream.newLineAtOffset(0, 0 - (1f + Math.max(1, recipientLines.size())) * lineHeight);
        contentStream.showText("Anhänge:");
        // The eEB row appears only when an electronic acknowledgement is required, and the value
        // column checks the same flag, so both columns stay aligned.
        if (messageMetadata.isEebRequired()) {
            contentStream.newLineAtOffset(0, 0 - (1f + Math.max(1, attachmentNameLines.size())) * lineHeight);
            contentStream.showText("eEB:");
        }
        // Labels and values are drawn in two separate text blocks. Because each beginText resets
        // the text matrix, the second block's first offset is again absolute.
        contentStream.endText();

        // Content of metadata in second column
        contentStream.beginText();
        contentStream.setFont(standardFont, fontSize);
        // Values start 100 pt right of the margin, on the same baseline as "Von:".
        contentStream.newLineAtOffset(pageBorder + secondColumnIndent, startingHeight);
        for (String senderLine : senderLines) {
            contentStream.showText(senderLine);
            // Every value line is followed by a one-line move, so after n sender lines the cursor
            // is n lines below the start.
            contentStream.newLineAtOffset(0, 0 - lineHeight);
        }
        // The extra 0.3 line here matches the 0.3 in the "An:" label offset.
        contentStream.newLineAtOffset(0, 0 - (0.3f) * lineHeight);
        for (String recipientLine : recipientLines) {
            contentStream.showText(recipientLine);
            contentStream.newLineAtOffset(0, 0 - lineHeight);
        }
        // A full empty line separates recipients from attachments, mirroring the 1f in the
        // "Anhänge:" offset.
        contentStream.newLineAtOffset(0, 0 - lineHeight);
        for (String attachmentNameLine : attachmentNameLines) {
            contentStream.showText(attachmentNameLine);
            contentStream.newLineAtOffset(0, 0 - lineHeight);
        }
        if (messageMetadata.isEebRequired()) {
            // The gap line before the eEB notice mirrors the 1f added before the "eEB:" label.
            contentStream.newLineAtOffset(0, 0 - lineHeight);
            contentStream.showText("Der Absender hat ein elektronisches Empfangsbekenntnis (eEB) angefordert.");
        }
        contentStream.endText();
        // When eEB is required, two more lines count toward the returned height: the gap and the
        // notice.
        float eebOffsetLineCount = messageMetadata.isEebRequired() ? 2 : 0;
        // Example: one sender line, two recipient lines, one attachment line and no eEB returns
        // startingHeight − (1 + 1 + 1 + 2)·L − 15.
        return startingHeight - (1 + Math.max(1, attachmentNameLines.size()) + Math.max(1, senderLines.size()) + Math.max(1, recipientLines.size()) + eebOffsetLineCount) * lineHeight - 15;
    }

    /**
     * Builds the inspection report on its own pages: title, summary, message rows, then one
     * certificate block per certificate for each of four roles, flowing across pages. Afterwards
     * it draws the frame and page numbers, closes every stream and returns the number of report
     * pages.
     */
    private static int addInspectionReport(PDDocument document, MessageListItem message, MessageDirection direction, float pageWidth, float pageHeight, int pageBorder, List<CertificateDetails> certificateDetails, MessageMetadata messageMetadata, int previousPageCount) throws IOException {
        // Indexes reportPageContentStreams at the page where the next certificate block starts;
        // the stream at pageCounter + 1 is always the spare page.
        int pageCounter = 0;
        // Stream order matches page order, so index p is report page p + 1.
        List<PDPageContentStream> reportPageContentStreams = new ArrayList<>();
        PDPage firstReportPage = new PDPage(PDRectangle.A4);
        document.addPage(firstReportPage);
        PDPageContentStream firstPageContentStream = new PDPageContentStream(document, firstReportPage);
        reportPageContentStreams.add(firstPageContentStream);

        // An inbound message gets "Prüfprotokoll"; any other direction gets "Eingangsbestätigung".
        String titleText = MessageDirection.inbound.equals(direction) ? "Prüfprotokoll" : "Eingangsbestätigung";
        PDFont boldFont = PdfTextRenderer.loadFont(document, "/fonts/NotoSans-Bold.ttf");
        PDFont standardFont = PdfTextRenderer.loadFont(document, "/fonts/NotoSans-Regular.ttf");
        float titleFontSize = 11;
        float standardFontSize = 9;
        float titleWidth = (boldFont.getStringWidth(titleText) / 1000) * titleFontSize;

        // The value column starts at the width of the longest label plus three spaces at 9 pt, so
        // every label must be narrower than that to avoid overlapping its value.
        float secondColumnIndent = (standardFont.getStringWidth("Zertifikatsprüfungsergebniszusammenfassung   ") / 1000) * standardFontSize;

        // Both line heights are cap heights in points; the offsets below are multiples of them.
        float standardLineHeight = (standardFont.getFontDescriptor().getCapHeight() / 1000) * standardFontSize;
        float titleLineHeight = (boldFont.getFontDescriptor().getCapHeight() / 1000) * titleFontSize;

        float verticalOffsetBetweenSections = 0 - 3.5f * titleLineHeight;
        float verticalOffsetBetweenNormalLines = 0 - 2.5f * standardLineHeight;
        float verticalOffsetBetweenCloseLines = 0 - 1.8f * standardLineHeight;
        // TITLE
        firstPageContentStream.beginText();
        firstPageContentStream.setFont(boldFont, titleFontSize);
        // heightTracker mirrors the absolute y of the text cursor, because newLineAtOffset only
        // moves relatively. Every vertical move must update both, or later page-break checks and
        // the frame's bottom edge will be wrong.
        float heightTracker = pageHeight - pageBorder - 15;
        // Centres the title. It starts 15 pt below the top margin, the same top y used after a
        // page break.
        firstPageContentStream.newLineAtOffset((pageWidth - titleWidth) / 2, heightTracker);
        firstPageContentStream.showText(titleText);
        heightTracker = heightTracker + verticalOffsetBetweenSections;
        // Moves from the title's centred x back to an absolute x of margin + 5 by subtracting the
        // title offset.
        firstPageContentStream.newLineAtOffset(pageBorder + 5 - (pageWidth - titleWidth) / 2, verticalOffsetBetweenSections);
        firstPageContentStream.showText("Zusammenfassung");
        // OVERALL RESULT
        firstPageContentStream.setFont(standardFont, standardFontSize);
        heightTracker = heightTracker + verticalOffsetBetweenSections;
        firstPageContentStream.newLineAtOffset(0, verticalOffsetBetweenSections);
        firstPageContentStream.showText("Gesamtprüfergebnis");
        firstPageContentStream.newLineAtOffset(secondColumnIndent, 0);
        // The summary is negative only if some certificate has an inspection whose overall result
        // is FAIL. Certificates without an inspection are ignored, and an empty list yields the
        // positive text.
        boolean isFailedValidation = certificateDetails.stream()
                .anyMatch(details -> details.getInspection() != null && CertValidationOverallResult.FAIL.equals(details.getInspection().getOverallValidationResult()));
        firstPageContentStream.showText(isFailedValidation
                ? "Einige Prüfungen sind negativ verlaufen"
                : "Alle Prüfungen sind positiv verlaufen");
        // The font switches to bold for the next section heading and remains in effect for the
        // rest of this text block until switched back.
        firstPageContentStream.setFont(boldFont, titleFontSize);
        // MESSAGE
        heightTracker = heightTracker + verticalOffsetBetweenSections;
        // Each row first moves back from the value column to the label column. The matching move
        // into the value column comes from showMultipleLines or an explicit secondColumnIndent
        // offset.
        firstPageContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenSections);
        firstPageContentStream.showText("Nachricht");
        firstPageContentStream.setFont(standardFont, standardFontSize);
        // XTA ID
        heightTracker = heightTracker + verticalOffsetBetweenSections;
        firstPageContentStream.newLineAtOffset(0, verticalOffsetBetweenSections);
        firstPageContentStream.showText("XTA Transport-ID");
        // The transport ID comes from the list item, while all other rows use messageMetadata.
        String fullXtaId = message.getMessageId();
        // showMultipleLines returns heightTracker lowered by any extra wrapped lines and leaves
        // the cursor in the value column.
        heightTracker = showMultipleLines(pageWidth, pageBorder, firstPageContentStream, standardFont, standardFontSize, secondColumnIndent, verticalOffsetBetweenCloseLines, heightTracker, fullXtaId);
        // MESSAGE ID
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        firstPageContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        firstPageContentStream.showText("Nachrichten-ID");
        // A blank safe ID prints no value next to the label.
        if (!StringUtils.isBlank(messageMetadata.getMessageSafeId())) {
            heightTracker = showMultipleLines(pageWidth, pageBorder, firstPageContentStream, standardFont, standardFontSize, secondColumnIndent, verticalOffsetBetweenCloseLines, heightTracker, "urn:uuid:osci:" + messageMetadata.getMessageSafeId());
        }
        // SUBJECT
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        firstPageContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        firstPageContentStream.showText("Betreff");
        String fullSubject = messageMetadata.getSubject();
        heightTracker = showMultipleLines(pageWidth, pageBorder, firstPageContentStream, standardFont, standardFontSize, secondColumnIndent, verticalOffsetBetweenCloseLines, heightTracker, fullSubject);
        // MESSAGE TYPE
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        firstPageContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        firstPageContentStream.showText("Nachrichtentyp");
        firstPageContentStream.newLineAtOffset(secondColumnIndent, 0);
        // A null message type is shown as "Allgemeine Nachricht"; any other value is normalized so
        // it can be drawn with the font.
        if (messageMetadata.getMessageType() != null) {
            firstPageContentStream.showText(PdfTextRenderer.normalizeText(messageMetadata.getMessageType()));
        } else {
            firstPageContentStream.showText("Allgemeine Nachricht");
        }
        // SENDER
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        firstPageContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        firstPageContentStream.showText("Absender");
        // Produces name, ", ", safe ID, a space and the reference. trim only removes the trailing
        // space left by an empty reference.
        String fullSender = messageMetadata.getSenderName() + ", " + messageMetadata.getSenderSafeId() + " " + messageMetadata.getSenderReference();
        heightTracker = showMultipleLines(pageWidth, pageBorder, firstPageContentStream, standardFont, standardFontSize, secondColumnIndent, verticalOffsetBetweenCloseLines, heightTracker, fullSender.trim());
        // RECIPIENT
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        firstPageContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        firstPageContentStream.showText("Empfänger");
        String fullRecipient = messageMetadata.getRecipientName() + ", " + messageMetadata.getRecipientSafeId() + " " + messageMetadata.getRecipientReference();
        heightTracker = showMultipleLines(pageWidth, pageBorder, firstPageContentStream, standardFont, standardFontSize, secondColumnIndent, verticalOffsetBetweenCloseLines, heightTracker, fullRecipient.trim());
        // SUBMISSION TIME
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        firstPageContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        firstPageContentStream.showText("Eingereicht");
        firstPageContentStream.newLineAtOffset(secondColumnIndent, 0);
        // Delivery and fetch times are formatted by TimeHelpers and shown on a single line without
        // wrapping.
        firstPageContentStream.showText(TimeHelpers.formatDeliverTimeForReport(messageMetadata.getDeliverTime()));
        // FETCH TIME
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        firstPageContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        firstPageContentStream.showText("Abgeholt");
        firstPageContentStream.newLineAtOffset(secondColumnIndent, 0);
        firstPageContentStream.showText(TimeHelpers.formatFetchTimeForReport(messageMetadata.getFetchTime()));
        // Notiz
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        firstPageContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        firstPageContentStream.showText("Notiz");
        // The note appears only for a secure transmission, with wording chosen by direction. The
        // else branch still moves into the value column, so the next row's move back stays
        // balanced.
        if (messageMetadata.isSecureTransmission()) {
            String noteText = MessageDirection.inbound.equals(direction)
                    ? "Die Nachricht wurde auf einem sicheren Übermittlungsweg gemäß § 14 Abs. 2 Satz 2 FamFG i.V.m. § 130a ZPO gesendet."
                    : "Sicherer Übermittlungsweg aus einem besonderen elektronischen Notarpostfach.";
            heightTracker = showMultipleLines(pageWidth, pageBorder, firstPageContentStream, standardFont, standardFontSize, secondColumnIndent, verticalOffsetBetweenCloseLines, heightTracker, noteText);
        } else {
            firstPageContentStream.newLineAtOffset(secondColumnIndent, 0);
        }
        // CERTIFICATES
        firstPageContentStream.setFont(boldFont, titleFontSize);
        heightTracker = heightTracker + verticalOffsetBetweenSections;
        firstPageContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenSections);
        firstPageContentStream.showText("Zertifikate");
        // The text block ends after the "Zertifikate" heading because each certificate block opens
        // its own text block, possibly on a later page.
        firstPageContentStream.endText();

        // Add page to contain certificate inspection
        PDPage nextReportPage = new PDPage(PDRectangle.A4);
        document.addPage(nextReportPage);
        PDPageContentStream nextPageContentStream = new PDPageContentStream(document, nextReportPage);
        reportPageContentStreams.add(nextPageContentStream);
        // Authors
        List<CertificateDetails> authorCertDetails = certificateDetails.stream().filter(details -> details.getRoles().contains(CertificateRole.AUTHOR)).toList();
        if (authorCertDetails.size() > 0) {
            // pageCounter is still 0 at this point, so firstPageContentStream is the same stream
            // as reportPageContentStreams.get(0).
            firstPageContentStream.beginText();
            firstPageContentStream.setFont(boldFont, standardFontSize);
            heightTracker = heightTracker + verticalOffsetBetweenSections;
            // Inside a fresh text block the offset is absolute, which is why heightTracker must be
            // exact here.
            firstPageContentStream.newLineAtOffset(pageBorder + 5, heightTracker);
            firstPageContentStream.showText("Autor");
            heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
            firstPageContentStream.endText();
            for (int c = 0; c < authorCertDetails.size(); c++) {
                // Between consecutive certificates of a section, a thin line is drawn after a
                // close gap, followed by a normal gap. It is drawn outside any text block, which
                // PDFBox requires for path operations.
                if (c > 0) {
                    heightTracker = heightTracker + verticalOffsetBetweenCloseLines;
                    addThinHorizontalLine(reportPageContentStreams.get(pageCounter), pageWidth, heightTracker, pageBorder + 5);
                    heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
                }
                // Each block gets the current and spare streams. It draws on the spare instead
                // once heightTracker falls below the margin, and returns the y where it ended.
                float heightTrackerAfterBlock = addCertificateInspection(
                        reportPageContentStreams.get(pageCounter),
                        reportPageContentStreams.get(pageCounter + 1),
                        heightTracker,
                        pageWidth,
                        pageHeight,
                        pageBorder,
                        secondColumnIndent,
                        standardFont,
                        standardFontSize,
                        verticalOffsetBetweenNormalLines,
                        verticalOffsetBetweenCloseLines,
                        authorCertDetails.get(c)
                );
                // A return value above the previous height means the block jumped to the top of
                // the spare page. The spare then becomes current, and a new spare is appended so
                // the next block can overflow again.
                if (heightTrackerAfterBlock > heightTracker) {
                    pageCounter = pageCounter + 1;
                    PDPage additionalReportPage = new PDPage(PDRectangle.A4);
                    document.addPage(additionalReportPage);
                    reportPageContentStreams.add(new PDPageContentStream(document, additionalReportPage));
                }
                heightTracker = heightTrackerAfterBlock;
            }
        }
        // Readers
        List<CertificateDetails> readerCertDetails = certificateDetails.stream().filter(details -> details.getRoles().contains(CertificateRole.READER)).toList();
        if (readerCertDetails.size() > 0) {
            // From the second section on, headings go to whichever page the previous section ended
            // on.
            reportPageContentStreams.get(pageCounter).beginText();
            reportPageContentStreams.get(pageCounter).setFont(boldFont, standardFontSize);
            heightTracker = heightTracker + verticalOffsetBetweenSections;
            reportPageContentStreams.get(pageCounter).newLineAtOffset(pageBorder + 5, heightTracker);
            reportPageContentStreams.get(pageCounter).showText("Leser");
            heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
            reportPageContentStreams.get(pageCounter).endText();
            for (int c = 0; c < readerCertDetails.size(); c++) {
                if (c > 0) {
                    heightTracker = heightTracker + verticalOffsetBetweenCloseLines;
                    addThinHorizontalLine(reportPageContentStreams.get(pageCounter), pageWidth, heightTracker, pageBorder + 5);
                    heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
                }
                float heightTrackerAfterBlock = addCertificateInspection(
                        reportPageContentStreams.get(pageCounter),
                        reportPageContentStreams.get(pageCounter + 1),
                        heightTracker,
                        pageWidth,
                        pageHeight,
                        pageBorder,
                        secondColumnIndent,
                        standardFont,
                        standardFontSize,
                        verticalOffsetBetweenNormalLines,
                        verticalOffsetBetweenCloseLines,
                        readerCertDetails.get(c)
                );
                if (heightTrackerAfterBlock > heightTracker) {
                    pageCounter = pageCounter + 1;
                    PDPage additionalReportPage = new PDPage(PDRectangle.A4);
                    document.addPage(additionalReportPage);
                    reportPageContentStreams.add(new PDPageContentStream(document, additionalReportPage));
                }
                heightTracker = heightTrackerAfterBlock;
            }
        }
        // Recipient
        List<CertificateDetails> recipientCertDetails = certificateDetails.stream().filter(details -> details.getRoles().contains(CertificateRole.ADDRESSEE)).toList();
        // Addressee certificates are listed under the heading "Empfänger".
        if (recipientCertDetails.size() > 0) {
            reportPageContentStreams.get(pageCounter).beginText();
            reportPageContentStreams.get(pageCounter).setFont(boldFont, standardFontSize);
            heightTracker = heightTracker + verticalOffsetBetweenSections;
            reportPageContentStreams.get(pageCounter).newLineAtOffset(pageBorder + 5, heightTracker);
            reportPageContentStreams.get(pageCounter).showText("Empfänger");
            heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
            reportPageContentStreams.get(pageCounter).endText();
            for (int c = 0; c < recipientCertDetails.size(); c++) {
                if (c > 0) {
                    heightTracker = heightTracker + verticalOffsetBetweenCloseLines;
                    addThinHorizontalLine(reportPageContentStreams.get(pageCounter), pageWidth, heightTracker, pageBorder + 5);
                    heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
                }
                float heightTrackerAfterBlock = addCertificateInspection(
                        reportPageContentStreams.get(pageCounter),
                        reportPageContentStreams.get(pageCounter + 1),
                        heightTracker,
                        pageWidth,
                        pageHeight,
                        pageBorder,
                        secondColumnIndent,
                        standardFont,
                        standardFontSize,
                        verticalOffsetBetweenNormalLines,
                        verticalOffsetBetweenCloseLines,
                        recipientCertDetails.get(c)
                );
                if (heightTrackerAfterBlock > heightTracker) {
                    pageCounter = pageCounter + 1;
                    PDPage additionalReportPage = new PDPage(PDRectangle.A4);
                    document.addPage(additionalReportPage);
                    reportPageContentStreams.add(new PDPageContentStream(document, additionalReportPage));
                }
                heightTracker = heightTrackerAfterBlock;
            }
        }
        // Sender
        List<CertificateDetails> senderCertDetails = certificateDetails.stream().filter(details -> details.getRoles().contains(CertificateRole.ORIGINATOR)).toList();
        // Originator certificates are listed under the heading "Sender".
        if (senderCertDetails.size() > 0) {
            reportPageContentStreams.get(pageCounter).beginText();
            reportPageContentStreams.get(pageCounter).setFont(boldFont, standardFontSize);
            heightTracker = heightTracker + verticalOffsetBetweenSections;
            reportPageContentStreams.get(pageCounter).newLineAtOffset(pageBorder + 5, heightTracker);
            reportPageContentStreams.get(pageCounter).showText("Sender");
            heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
            reportPageContentStreams.get(pageCounter).endText();
            for (int c = 0; c < senderCertDetails.size(); c++) {
                if (c > 0) {
                    heightTracker = heightTracker + verticalOffsetBetweenCloseLines;
                    addThinHorizontalLine(reportPageContentStreams.get(pageCounter), pageWidth, heightTracker, pageBorder + 5);
                    heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
                }
                float heightTrackerAfterBlock = addCertificateInspection(
                        reportPageContentStreams.get(pageCounter),
                        reportPageContentStreams.get(pageCounter + 1),
                        heightTracker,
                        pageWidth,
                        pageHeight,
                        pageBorder,
                        secondColumnIndent,
                        standardFont,
                        standardFontSize,
                        verticalOffsetBetweenNormalLines,
                        verticalOffsetBetweenCloseLines,
                        senderCertDetails.get(c)
                );
                if (heightTrackerAfterBlock > heightTracker) {
                    pageCounter = pageCounter + 1;
                    PDPage additionalReportPage = new PDPage(PDRectangle.A4);
                    document.addPage(additionalReportPage);
                    reportPageContentStreams.add(new PDPageContentStream(document, additionalReportPage));
                }
                heightTracker = heightTrackerAfterBlock;
            }
        }

        // The last stream is always an unused spare. It is closed, dropped from the list, and its
        // page removed from the document; that page is the document's last one, since pages are
        // only appended.
        reportPageContentStreams.get(reportPageContentStreams.size() - 1).close();
        reportPageContentStreams.remove(reportPageContentStreams.size() - 1);
        document.removePage(document.getNumberOfPages() - 1);

        // The frame's bottom edge uses the final heightTracker, which is relative to the last
        // remaining page because each page break resets it to the top.
        addInspectionReportBox(reportPageContentStreams, pageWidth, pageHeight, pageBorder, heightTracker);

        for (int p = 0; p < reportPageContentStreams.size(); p++) {
            PDPageContentStream reportPageContentStream = reportPageContentStreams.get(p);
            // Example: one page before the report and two report pages give "2 von 3" and "3 von
            // 3".
            addPageNumber(reportPageContentStream, pageWidth, pageBorder, standardFont, previousPageCount + p + 1, reportPageContentStreams.size() + previousPageCount);
            reportPageContentStream.close();
        }
        // The caller adds this count to its own page count for the first page's total.
        return reportPageContentStreams.size();
    }

    /**
     * Prints the value of a row, starting in the value column on the label's baseline. Must be
     * called inside an open text block with the cursor at the label's x. Wraps the text and
     * returns heightTracker lowered for each extra line.
     */
    private static float showMultipleLines(
            float pageWidth,
            int pageBorder,
            PDPageContentStream contentStream,
            PDFont standardFont,
            float standardFontSize,
            float secondColumnIndent,
            float verticalOffsetBetweenCloseLines,
            float heightTracker,
            String fullText) throws IOException {
        // The value width is reduced by the margins, the value column offset and 10 pt of extra
        // slack on the right.
        List<String> partition = partitionTextIntoLines(fullText, pageWidth - 2 * pageBorder - secondColumnIndent - 10, 0, standardFont, standardFontSize);
        // Moves from the label to the value column. The cursor stays there afterwards, so callers
        // move back by −secondColumnIndent.
        contentStream.newLineAtOffset(secondColumnIndent, 0);
        for (int i = 0; i < partition.size(); i++) {
            // The first line shares the label's baseline. Each later line moves down by the close
            // spacing, and heightTracker follows so it keeps matching the cursor.
            if (i > 0) {
                heightTracker = heightTracker + verticalOffsetBetweenCloseLines;
                contentStream.newLineAtOffset(0, verticalOffsetBetweenCloseLines);
            }
            contentStream.showText(partition.get(i));
        }
        return heightTracker;
    }

    /**
     * Draws one certificate's rows: overall result, owner, issuer, type, serial number, validity,
     * algorithm, and the mathematical, timestamp, offline and online checks. Before each row it
     * checks for space and, if needed, continues at the top of nextContentStream. The returned y
     * is on whichever page it ended.
     */
    private static float addCertificateInspection(
            PDPageContentStream currentContentStream,
            PDPageContentStream nextContentStream,
            float startingHeight,
            float pageWidth,
            float pageHeight,
            int pageBorder,
            float secondColumnIndent,
            PDFont standardFont,
            float standardFontSize,
            float verticalOffsetBetweenNormalLines,
            float verticalOffsetBetweenCloseLines,
            CertificateDetails certificateDetails
    ) throws IOException {
        // A certificate without an inspection draws nothing and returns startingHeight unchanged,
        // so the caller sees no page change.
        if (certificateDetails.getInspection() == null) {
            return startingHeight;
        }
        // Opens a text block on the current stream; the caller must not have one open on it.
        currentContentStream.beginText();
        currentContentStream.setFont(standardFont, standardFontSize);
        float heightTracker = startingHeight;

        // If even the first row is below the limit, the block starts on the next page.
        // isPageOutOfSpace has already ended the old text block and opened one on the new stream.
        if (isPageOutOfSpace(heightTracker, pageBorder, currentContentStream, nextContentStream, standardFont, standardFontSize)) {
            // The top row after a break uses the same y as the report title, 15 pt below the top
            // margin.
            heightTracker = pageHeight - pageBorder - 15;
            // Only the local reference switches; the caller learns of the switch through the
            // higher returned height.
            currentContentStream = nextContentStream;
        }
        currentContentStream.newLineAtOffset(pageBorder + 5, heightTracker);
        currentContentStream.showText("Zertifikatsprüfungsergebniszusammenfassung");
        currentContentStream.newLineAtOffset(secondColumnIndent, 0);
        // The overall result must be non-null here, because its value() is printed without a
        // check.
        currentContentStream.showText(certificateDetails.getInspection().getOverallValidationResult().value());

        // OWNER
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        // Every row follows this pattern. On a break it positions absolutely at the label column
        // of the new page; otherwise it moves back from the value column and down one row.
        if (isPageOutOfSpace(heightTracker, pageBorder, currentContentStream, nextContentStream, standardFont, standardFontSize)) {
            heightTracker = pageHeight - pageBorder - 15;
            currentContentStream = nextContentStream;
            currentContentStream.newLineAtOffset(pageBorder + 5, heightTracker);
        } else {
            currentContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        }
        currentContentStream.showText("Inhaber des Zertifikats");
        // Owner and issuer may wrap over several lines. The space check runs only before each row,
        // so a wrapped value is printed in full on the page where its row began.
        String fullOwnerDetails = formatCertificatePrincipalDetails(certificateDetails.getOwnerDetails());
        heightTracker = showMultipleLines(pageWidth,
                pageBorder,
                currentContentStream,
                standardFont,
                standardFontSize,
                secondColumnIndent,
                verticalOffsetBetweenCloseLines,
                heightTracker,
                fullOwnerDetails
        );
        // ISSUER
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        if (isPageOutOfSpace(heightTracker, pageBorder, currentContentStream, nextContentStream, standardFont, standardFontSize)) {
            heightTracker = pageHeight - pageBorder - 15;
            currentContentStream = nextContentStream;
            currentContentStream.newLineAtOffset(pageBorder + 5, heightTracker);
        } else {
            currentContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        }
        currentContentStream.showText("Aussteller des Zertifikats");
        String fullIssuerDetails = formatCertificatePrincipalDetails(certificateDetails.getIssuerDetails());
        heightTracker = showMultipleLines(pageWidth,
                pageBorder,
                currentContentStream,
                standardFont,
                standardFontSize,
                secondColumnIndent,
                verticalOffsetBetweenCloseLines,
                heightTracker,
                fullIssuerDetails
        );
        // CERTIFICATE TYPE
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        if (isPageOutOfSpace(heightTracker, pageBorder, currentContentStream, nextContentStream, standardFont, standardFontSize)) {
            heightTracker = pageHeight - pageBorder - 15;
            currentContentStream = nextContentStream;
            currentContentStream.newLineAtOffset(pageBorder + 5, heightTracker);
        } else {
            currentContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        }
        currentContentStream.showText("Zertifikatstyp");
        currentContentStream.newLineAtOffset(secondColumnIndent, 0);
        // Null type, serial number, algorithm or result values leave the value column empty while
        // still printing the label.
        if (certificateDetails.getCertificateType() != null) {
            currentContentStream.showText(certificateDetails.getCertificateType());
        }
        // SERIAL NUMBER
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        if (isPageOutOfSpace(heightTracker, pageBorder, currentContentStream, nextContentStream, standardFont, standardFontSize)) {
            heightTracker = pageHeight - pageBorder - 15;
            currentContentStream = nextContentStream;
            currentContentStream.newLineAtOffset(pageBorder + 5, heightTracker);
        } else {
            currentContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        }
        currentContentStream.showText("Seriennummer des Zertifikats ");
        currentContentStream.newLineAtOffset(secondColumnIndent, 0);
        if (certificateDetails.getSerialNumber() != null) {
            currentContentStream.showText(certificateDetails.getSerialNumber().toString());
        }
        // VALIDITY
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        if (isPageOutOfSpace(heightTracker, pageBorder, currentContentStream, nextContentStream, standardFont, standardFontSize)) {
            heightTracker = pageHeight - pageBorder - 15;
            currentContentStream = nextContentStream;
            currentContentStream.newLineAtOffset(pageBorder + 5, heightTracker);
        } else {
            currentContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        }
        currentContentStream.showText("Gültigkeitszeitraum des Zertifikats ");
        currentContentStream.newLineAtOffset(secondColumnIndent, 0);
        String notBefore = TimeHelpers.formatDateForCertificateReport(certificateDetails.getNotBefore());
        String notAfter = TimeHelpers.formatDateForCertificateReport(certificateDetails.getNotAfter());
        // Validity is shown only when both dates format to non-blank text, as "von … bis …".
        if (!StringUtils.isBlank(notBefore) && !StringUtils.isBlank(notAfter)) {
            currentContentStream.showText("von " + notBefore + " bis " + notAfter);
        }
        // SIGNATURE ALGORITHM
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        if (isPageOutOfSpace(heightTracker, pageBorder, currentContentStream, nextContentStream, standardFont, standardFontSize)) {
            heightTracker = pageHeight - pageBorder - 15;
            currentContentStream = nextContentStream;
            currentContentStream.newLineAtOffset(pageBorder + 5, heightTracker);
        } else {
            currentContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        }
        currentContentStream.showText("Signaturalgorithmus");
        currentContentStream.newLineAtOffset(secondColumnIndent, 0);
        if (certificateDetails.getSignatureAlgorithm() != null) {
            currentContentStream.showText(certificateDetails.getSignatureAlgorithm());
        }
        // MATHEMATICAL INSPECTION
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        if (isPageOutOfSpace(heightTracker, pageBorder, currentContentStream, nextContentStream, standardFont, standardFontSize)) {
            heightTracker = pageHeight - pageBorder - 15;
            currentContentStream = nextContentStream;
            currentContentStream.newLineAtOffset(pageBorder + 5, heightTracker);
        } else {
            currentContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        }
        currentContentStream.showText("Mathematische Prüfung des Zertifikats");
        currentContentStream.newLineAtOffset(secondColumnIndent, 0);
        if (certificateDetails.getInspection().getMathResult() != null) {
            currentContentStream.showText(certificateDetails.getInspection().getMathResult().value());
        }
        // TIMESTAMP VALIDATION
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        if (isPageOutOfSpace(heightTracker, pageBorder, currentContentStream, nextContentStream, standardFont, standardFontSize)) {
            heightTracker = pageHeight - pageBorder - 15;
            currentContentStream = nextContentStream;
            currentContentStream.newLineAtOffset(pageBorder + 5, heightTracker);
        } else {
            currentContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        }
        currentContentStream.showText("Zeitpunkt der Zertifikatsprüfung");
        currentContentStream.newLineAtOffset(secondColumnIndent, 0);
        if (certificateDetails.getInspection().getTimestamp() != null) {
            currentContentStream.showText(TimeHelpers.formatTimeIncludingSecondsForHumans(certificateDetails.getInspection().getTimestamp()));
        }
        // OFFLINE INSPECTION
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        if (isPageOutOfSpace(heightTracker, pageBorder, currentContentStream, nextContentStream, standardFont, standardFontSize)) {
            heightTracker = pageHeight - pageBorder - 15;
            currentContentStream = nextContentStream;
            currentContentStream.newLineAtOffset(pageBorder + 5, heightTracker);
        } else {
            currentContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        }
        currentContentStream.showText("Ergebnis der Offline Prüfung");
        currentContentStream.newLineAtOffset(secondColumnIndent, 0);
        if (certificateDetails.getInspection().getOfflineResult() != null) {
            currentContentStream.showText(certificateDetails.getInspection().getOfflineResult().value());
        }
        // ONLINE INSPECTION
        heightTracker = heightTracker + verticalOffsetBetweenNormalLines;
        if (isPageOutOfSpace(heightTracker, pageBorder, currentContentStream, nextContentStream, standardFont, standardFontSize)) {
            heightTracker = pageHeight - pageBorder - 15;
            currentContentStream = nextContentStream;
            currentContentStream.newLineAtOffset(pageBorder + 5, heightTracker);
        } else {
            currentContentStream.newLineAtOffset(-1 * secondColumnIndent, verticalOffsetBetweenNormalLines);
        }
        currentContentStream.showText("Ergebnis der Online Prüfung");
        currentContentStream.newLineAtOffset(secondColumnIndent, 0);
        if (certificateDetails.getInspection().getOnlineResult() != null) {
            currentContentStream.showText(certificateDetails.getInspection().getOnlineResult().value());
        }
        // The text block is closed on the stream where the block ended, so the caller can draw
        // separator lines on it next.
        currentContentStream.endText();
        return heightTracker;
    }

    /**
     * Uses decimal units rounded to two places. Examples: 999 → "999 B", 1536 → round(153.6) = 154
     * → "1.54 KB", 2_500_000 → "2.5 MB". A null size throws when unboxed.
     */
    private static String formatFileSize(Integer size) {
        if (size < 1000) {
            return size + " B";
        } else if (size < 1_000_000) {
            return Math.round(100f * size / 1000) / 100f + " KB";
        } else if (size < 1_000_000_000) {
            return Math.round(100f * size / 1_000_000) / 100f + " MB";
        } else {
            return Math.round(100f * size / 1_000_000_000) / 100f + " GB";
        }
    }

    /**
     * Joins the principal's non-blank fields with ", " in the order common name, organizational
     * unit, organization, country, user ID, serial number.
     */
    private static String formatCertificatePrincipalDetails(CertificatePrincipalDetails principalDetails) {
        if (principalDetails == null) {
            return "";
        }
        // A null principal or a blank common name yields an empty string, even if other fields are
        // set.
        if (StringUtils.isBlank(principalDetails.getCommonName())) {
            return "";
        }
        List<String> partsInCorrectOrder = new ArrayList<>();
        if (!StringUtils.isBlank(principalDetails.getCommonName())) {
            partsInCorrectOrder.add(principalDetails.getCommonName());
        }
        if (!StringUtils.isBlank(principalDetails.getOrganizationalUnit())) {
            partsInCorrectOrder.add(principalDetails.getOrganizationalUnit());
        }
        if (!StringUtils.isBlank(principalDetails.getOrganization())) {
            partsInCorrectOrder.add(principalDetails.getOrganization());
        }
        if (!StringUtils.isBlank(principalDetails.getCountry())) {
            partsInCorrectOrder.add(principalDetails.getCountry());
        }
        if (!StringUtils.isBlank(principalDetails.getUserId())) {
            partsInCorrectOrder.add(principalDetails.getUserId());
        }
        // The serial number must be non-null, because its toString is called before the blank
        // check.
        if (!StringUtils.isBlank(principalDetails.getSerialNumber().toString())) {
            partsInCorrectOrder.add(principalDetails.getSerialNumber().toString());
        }
        return String.join(", ", partsInCorrectOrder);
    }

    /**
     * Draws a 4 pt line across the text width between the margins. It must be called outside a
     * text block, and the colour and width it sets stay in effect on that stream.
     */
    private static void addHorizontalLine(PDPageContentStream contentStream, float pageWidth, float height, int pageBorder) throws IOException {
        contentStream.moveTo(pageBorder, height);
        contentStream.lineTo(pageWidth - pageBorder, height);
        // PDFBox expects colour components from 0 to 1, so the 0–255 values 0, 154 and 109 are
        // divided by 255.
        contentStream.setStrokingColor(0, (float) 154 / 255, (float) 109 / 255);
        contentStream.setLineWidth(4f);
        contentStream.stroke();
    }

    /**
     * Draws the 1 pt light grey separator between certificate blocks. Callers pass margin + 5, so
     * it is inset 5 pt on each side.
     */
    private static void addThinHorizontalLine(PDPageContentStream contentStream, float pageWidth, float height, int pageBorder) throws IOException {
        contentStream.moveTo(pageBorder, height);
        contentStream.lineTo(pageWidth - pageBorder, height);
        contentStream.setStrokingColor((float) 240 / 255, (float) 240 / 255, (float) 240 / 255);
        contentStream.setLineWidth(1f);
        contentStream.stroke();
    }

    /**
     * Draws the report frame across all report pages: a top edge on the first page, full-height
     * sides on every page but the last, and on the last page sides and a bottom edge that end 8 pt
     * below endHeight.
     */
    private static void addInspectionReportBox(List<PDPageContentStream> contentStreams, float pageWidth, float pageHeight, int pageBorder, float endHeight) throws IOException {
        // Colour and line width are set on every stream first, because each page has its own
        // graphics state.
        for (PDPageContentStream contentStream : contentStreams) {
            contentStream.setStrokingColor(0, (float) 154 / 255, (float) 109 / 255);
            contentStream.setLineWidth(1f);
        }

        // Top
        contentStreams.get(0).moveTo(pageBorder, pageHeight - pageBorder);
        contentStreams.get(0).lineTo(pageWidth - pageBorder, pageHeight - pageBorder);
        contentStreams.get(0).stroke();
        // Sides
        for (int i = 0; i < contentStreams.size() - 1; i++) {
            contentStreams.get(i).moveTo(pageBorder, pageHeight - pageBorder);
            contentStreams.get(i).lineTo(pageBorder, pageBorder);
            contentStreams.get(i).stroke();
            contentStreams.get(i).moveTo(pageWidth - pageBorder, pageHeight - pageBorder);
            contentStreams.get(i).lineTo(pageWidth - pageBorder, pageBorder);
            contentStreams.get(i).stroke();
        }
        // endHeight is the last baseline, so the frame closes 8 pt below the final text line on
        // the last page.
        contentStreams.get(contentStreams.size() - 1).moveTo(pageBorder, pageHeight - pageBorder);
        contentStreams.get(contentStreams.size() - 1).lineTo(pageBorder, endHeight - 8);
        contentStreams.get(contentStreams.size() - 1).stroke();
        contentStreams.get(contentStreams.size() - 1).moveTo(pageWidth - pageBorder, pageHeight - pageBorder);
        contentStreams.get(contentStreams.size() - 1).lineTo(pageWidth - pageBorder, endHeight - 8);
        contentStreams.get(contentStreams.size() - 1).stroke();
        // Bottom
        contentStreams.get(contentStreams.size() - 1).moveTo(pageBorder, endHeight - 8);
        contentStreams.get(contentStreams.size() - 1).lineTo(pageWidth - pageBorder, endHeight - 8);
        contentStreams.get(contentStreams.size() - 1).stroke();
    }

    /**
     * Reports whether y has dropped below margin + 5, i.e. 48 pt. If so, it also ends the text
     * block on the current stream and opens one with the standard font on the next, so the caller
     * must position absolutely and switch to that stream.
     */
    private static boolean isPageOutOfSpace(float height, int pageBorder, PDPageContentStream currentContentStream, PDPageContentStream nextContentStream, PDFont standardFont, float standardFontSize) throws IOException {
        if (height < (pageBorder + 5)) { // out of space for 1-2 lines
            currentContentStream.endText();
            nextContentStream.beginText();
            nextContentStream.setFont(standardFont, standardFontSize);
            return true;
        }
        return false;
    }

    /**
     * Draws "n von m" centred in 8 pt grey at half the bottom margin. It is called last on each
     * stream, so the grey fill colour it sets does not affect other drawing.
     */
    private static void addPageNumber(PDPageContentStream contentStream, float pageWidth, float pageBorder, PDFont standardFont, int currentPageNumber, int totalPageCount) throws IOException {
        String pageNumberText = currentPageNumber + " von " + totalPageCount;
        float fontSize = 8;
        float textWidth = (standardFont.getStringWidth(pageNumberText) / 1000) * fontSize;
        contentStream.beginText();
        contentStream.setFont(standardFont, fontSize);
        contentStream.setNonStrokingColor(0.4f, 0.4f, 0.4f);
        contentStream.newLineAtOffset((pageWidth - textWidth) / 2, pageBorder / 2f);
        contentStream.showText(pageNumberText);
        contentStream.endText();
    }

    /**
     * Word-wraps text into lines that fit horizontalSpace at the given font and size. Lines after
     * the first get horizontalSpace − indentation. Words containing "-" may be split after a
     * hyphen, and a word too long for any line is cut by characters.
     */
    private static List<String> partitionTextIntoLines(String fullText, float horizontalSpace, float indentation, PDFont standardFont, float standardFontSize) throws IOException {
        // Replace all chars with character in codepage of input font
        fullText = PdfTextRenderer.normalizeText(fullText);

        List<String> result = new ArrayList<>();
        // Blank text, or text that fits as a whole, returns as one unchanged line, so the result
        // is never empty.
        if (StringUtils.isBlank(fullText) || (standardFont.getStringWidth(fullText) / 1000) * standardFontSize <= horizontalSpace) {
            result.add(fullText);
            return result;
        }
        // Splitting on single spaces turns consecutive spaces into empty words.
        String[] wordsInText = fullText.split(" ");
        String currentLine = "";
        // first line, different from following ones
        int wordCounter = 0;
        // The test width includes a leading space even for the first word. Example with 5 pt per
        // character and a 50 pt limit: "aa bb cc dd" is 55 pt wide, the line fills to "aa bb cc"
        // (40 pt), and "dd" goes to the next line.
        while (wordCounter < wordsInText.length && (standardFont.getStringWidth(currentLine + " " + wordsInText[wordCounter]) / 1000) * standardFontSize <= horizontalSpace) {
            currentLine = "".equals(currentLine) ? wordsInText[wordCounter] : currentLine + " " + wordsInText[wordCounter]; // attach word to current line
            wordCounter++;
        }
        // When the next word does not fit but contains "-", as many leading pieces as fit are kept
        // on this line, each ending in "-". Example: "Kosten-Festsetzung" can leave "Kosten-" on
        // this line and "Festsetzung" for the next.
        if (wordCounter < wordsInText.length && wordsInText[wordCounter].contains("-")) { // Special case: attach part of word containing a "-", to not split it prematurely
            String[] wordPieces = wordsInText[wordCounter].split("-");
            if ((standardFont.getStringWidth(currentLine + " " + wordPieces[0] + "-") / 1000) * standardFontSize <= horizontalSpace) {
                currentLine = "".equals(currentLine) ? wordPieces[0] + "-" : currentLine + " " + wordPieces[0] + "-";
            }
            int wordPieceCounter = 1;
            while (wordPieceCounter < wordPieces.length && (standardFont.getStringWidth(currentLine + wordPieces[wordPieceCounter] + "-") / 1000) * standardFontSize <= horizontalSpace) {
                currentLine = currentLine + wordPieces[wordPieceCounter] + "-";
                wordPieceCounter++;
            }
            // The unused pieces, rejoined with "-", replace the word, so the next line starts with
            // the remainder.
            wordsInText[wordCounter] = String.join("-", Arrays.asList(wordPieces).subList(wordPieceCounter, wordPieces.length));
        }
        // When not even part of a word fits, the word is cut where the character-counting loop
        // stops.
        if (StringUtils.isBlank(currentLine)) { // Special case: no complete word fits into space from the beginning, split word by characters to fill line
            String currentWord = wordsInText[wordCounter];
            int letterCounter = 0;
            while (letterCounter < currentWord.length() && ((standardFont.getStringWidth(currentWord.substring(0, letterCounter)) / 1000) * standardFontSize) <= horizontalSpace) {
                letterCounter++;
            }
            currentLine = currentWord.substring(0, letterCounter);
            // wordCounter is not advanced, so the cut-off rest of the word starts the next line.
            wordsInText[wordCounter] = currentWord.substring(letterCounter);
        }
        result.add(currentLine);
        // following lines, with prefixed indentation
        while (wordCounter < wordsInText.length) {
            currentLine = "";
            while (wordCounter < wordsInText.length && (standardFont.getStringWidth(currentLine + " " + wordsInText[wordCounter]) / 1000) * standardFontSize <= horizontalSpace - indentation) {
                currentLine = "".equals(currentLine) ? wordsInText[wordCounter] : currentLine + " " + wordsInText[wordCounter]; // attach word to current line
                wordCounter++;
            }
            if (wordCounter < wordsInText.length && wordsInText[wordCounter].contains("-")) { // Special case: attach part of word containing a "-", to not split it prematurely
                String[] wordPieces = wordsInText[wordCounter].split("-");
                if ((standardFont.getStringWidth(currentLine + " " + wordPieces[0] + "-") / 1000) * standardFontSize <= horizontalSpace) {
                    currentLine = "".equals(currentLine) ? wordPieces[0] + "-" : currentLine + " " + wordPieces[0] + "-";
                }
                int wordPieceCounter = 1;
                while (wordPieceCounter < wordPieces.length && (standardFont.getStringWidth(currentLine + wordPieces[wordPieceCounter] + "-") / 1000) * standardFontSize <= horizontalSpace) {
                    currentLine = currentLine + wordPieces[wordPieceCounter] + "-";
                    wordPieceCounter++;
                }
                wordsInText[wordCounter] = String.join("-", Arrays.asList(wordPieces).subList(wordPieceCounter, wordPieces.length));
            }
            if (StringUtils.isBlank(currentLine)) { // Special case: no complete word fits into space from the beginning, split word by characters to fill line
                String currentWord = wordsInText[wordCounter];
                int letterCounter = 0;
                while (letterCounter < currentWord.length() && ((standardFont.getStringWidth(currentWord.substring(0, letterCounter)) / 1000) * standardFontSize) <= horizontalSpace - indentation) {
                    letterCounter++;
                }
                // Appending keeps any hyphen pieces already placed on this line.
                currentLine += currentWord.substring(0, letterCounter);
                wordsInText[wordCounter] = currentWord.substring(letterCounter);
            }
            result.add(currentLine);
        }
        // Lines come back in display order, ready for the callers to draw one below another.
        return result;
    }
}
