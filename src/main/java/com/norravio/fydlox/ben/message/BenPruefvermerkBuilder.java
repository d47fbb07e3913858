/*
 * Renders a two-page A4 PDF report about one message with PDFBox. The first page lists the
 * message's dates, subject, parties and IDs. The second page shows a table with one block per
 * attached document, and for signed documents one row per signer with check results.
 * buildExportPdf loads the fonts, resolves the status text and signature data once, then calls the
 * two page builders in order and saves. Every drawing helper writes to the page's shared content
 * stream and takes a y coordinate that shrinks down the page. Most helpers return the y where the
 * next element should start. Row heights for signers are computed separately from the drawing, so
 * both must follow the same layout.
 */
package com.norravio.fydlox.ben.message;

import com.norravio.fydlox.ben.message.dto.CertificateDetails;
import com.norravio.fydlox.ben.message.dto.MessageListItem;
import com.norravio.fydlox.ben.message.pdf.PdfSvgImageRenderer;
import com.norravio.fydlox.ben.message.pdf.PdfTextRenderer;
import com.norravio.fydlox.ben.message.pdf.SignatureAnalyzer;
import com.norravio.fydlox.ben.message.pdf.VhnStatusResolver;
import com.norravio.fydlox.common.constants.MessageDirection;
import com.norravio.fydlox.common.dto.MessageMetadata;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class BenPruefvermerkBuilder {
    private static final Logger LOGGER = LogManager.getLogger(BenPruefvermerkBuilder.class);

    /**
     * A4 size in PDF points (about 595 by 842), with the origin at the bottom-left corner; that is
     * why y values decrease as content moves down the page.
     */
    private static final float PAGE_WIDTH = PDRectangle.A4.getWidth();
    private static final float PAGE_HEIGHT = PDRectangle.A4.getHeight();

    private static final float MARGIN = 35;
    /**
     * About 525 points (595 minus two 35-point margins); wrapped text, table rules and the header
     * band all span this width.
     */
    private static final float CONTENT_WIDTH = PAGE_WIDTH - 2 * MARGIN;

    private static final float TITLE_FONT_SIZE = 19;
    private static final float SECTION_FONT_SIZE = 12;
    private static final float BODY_FONT_SIZE = 11;
    private static final float PAGE_NUMBER_FONT_SIZE = 10;
    private static final float TABLE_HEADER_FONT_SIZE = 9;
    private static final float TABLE_BODY_FONT_SIZE = 9;

    /**
     * Vertical gap subtracted from y between groups of label/value lines and between page
     * sections.
     */
    private static final float SECTION_SPACING = 20;

    /**
     * Values start this far right of the margin, so they wrap within CONTENT_WIDTH minus 180,
     * about 345 points.
     */
    private static final float LABEL_COLUMN_WIDTH = 180;

    /**
     * Attachment names ending in one of these suffixes are left out of the document table; the
     * match is case-sensitive because it uses endsWith.
     */
    private static final Set<String> SIGNATURE_EXTENSIONS = Set.of(".pkcs7", ".p7s");

    /**
     * Needs non-null messageMetadata and attachmentSizes, since both are dereferenced before any
     * page is drawn. Any IOException from font loading, drawing or saving is caught below. In that
     * case nothing is written and the method returns normally, so callers cannot tell success from
     * failure by its result.
     */
    public static void buildExportPdf(MessageListItem message,
                                      MessageDirection direction,
                                      String savePath,
                                      MessageMetadata messageMetadata,
                                      Map<String, Integer> attachmentSizes,
                                      List<CertificateDetails> certificateDetails,
                                      String rawProcessCard,
                                      String folderPath) {
        // try-with-resources closes the document after saving and also when an exception aborts
        // the build.
        try (PDDocument document = new PDDocument()) {
            // The three fonts are loaded once into this document and handed to every drawing
            // helper on both pages.
            PDFont regularFont = PdfTextRenderer.loadFont(document, "/fonts/NotoSans-Regular.ttf");
            PDFont boldFont = PdfTextRenderer.loadFont(document, "/fonts/NotoSans-Bold.ttf");
            PDFont italicFont = PdfTextRenderer.loadFont(document, "/fonts/NotoSans-Italic.ttf");

            // A blank result here makes the first page skip the status line and its following gap
            // entirely.
            String vhnStatusText = VhnStatusResolver.determineVhnStatusText(
                    direction, messageMetadata.isSecureTransmission(), folderPath);

            // Keyed by attachment name; buildDocumentsPage looks each document up by that same
            // name, and a missing entry is drawn as unsigned.
            Map<String, SignatureAnalyzer.SignatureInfo> signatureInfoMap =
                    SignatureAnalyzer.analyzeSignatures(attachmentSizes, folderPath);

            // Exactly two pages are added below, one per builder, so the footer reads "Seite 1 von
            // 2" and "Seite 2 von 2".
            int totalPages = 2;

            buildPruefvermerkPage(document, message, direction, messageMetadata,
                    vhnStatusText, regularFont, boldFont, 1, totalPages);

            buildDocumentsPage(document, attachmentSizes, signatureInfoMap,
                    regularFont, boldFont, italicFont, 2, totalPages);

            document.save(savePath);
        } catch (IOException ex) {
            // Logging is the only failure signal; the exception is not rethrown.
            LOGGER.error("Failed to generate beN Prüfvermerk pdf", ex);
        }
    }

    /**
     * Passes empty strings for the raw process card and folder path, so status text and signature
     * analysis run with an empty folder path.
     */
    public static void buildExportPdf(MessageListItem message,
                                      MessageDirection direction,
                                      String savePath,
                                      MessageMetadata messageMetadata,
                                      Map<String, Integer> attachmentSizes,
                                      List<CertificateDetails> certificateDetails) {
        buildExportPdf(message, direction, savePath, messageMetadata, attachmentSizes, certificateDetails, "", "");
    }

    /**
     * Adds a fresh A4 page and fills it top-down. It draws the title, the subtitle with the
     * delivery time and the section heading, then the optional status line. After that it draws
     * label/value pairs, each call returning the y for the next one. The two message IDs come
     * last, and the page footer is drawn at a fixed height.
     */
    private static void buildPruefvermerkPage(PDDocument document,
                                              MessageListItem message,
                                              MessageDirection direction,
                                              MessageMetadata messageMetadata,
                                              String vhnStatusText,
                                              PDFont regularFont, PDFont boldFont,
                                              int pageNumber, int totalPages) throws IOException {
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);

        try (PDPageContentStream cs = new PDPageContentStream(document, page)) {
            // Starts at the top margin (about 807) and then drops 55 more points, so the title
            // baseline sits near 752.
            float y = PAGE_HEIGHT - MARGIN;

            y -= 55;
            // Only inbound selects the first title and subtitle; every other direction, including
            // null, gets the second pair.
            String titleText = MessageDirection.inbound.equals(direction) ? "Prüfvermerk" : "Eingangsbestätigung";
            y = PdfTextRenderer.drawText(cs, regularFont, TITLE_FONT_SIZE, MARGIN, y, titleText);
            y -= 1.4F;
            String directionText = MessageDirection.inbound.equals(direction) ?
                    "der empfangenen Nachricht vom " : "der versendeten Nachricht vom ";
            // A null delivery time formats to an empty string, leaving the subtitle ending after
            // "vom ".
            String subtitle = directionText + formatDateTimeWithComma(messageMetadata.getDeliverTime());
            y = PdfTextRenderer.drawText(cs, regularFont, TITLE_FONT_SIZE, MARGIN, y, subtitle);

            y -= SECTION_SPACING;
            y = PdfTextRenderer.drawText(cs, boldFont, SECTION_FONT_SIZE, MARGIN, y, "Angaben zur Nachricht");
            // drawText has already returned a y below the heading, so one line of the section font
            // size is added back to tie the underline to the heading's own line.
            PdfTextRenderer.drawUnderline(cs, boldFont, SECTION_FONT_SIZE, MARGIN, y + SECTION_FONT_SIZE * PdfTextRenderer.LINE_SPACING, "Angaben zur Nachricht");
            y -= 1.4F;

            // Blank or null status text skips both the line and the SECTION_SPACING after it.
            if (!StringUtils.isBlank(vhnStatusText)) {
                y = PdfTextRenderer.drawText(cs, regularFont, BODY_FONT_SIZE, MARGIN, y, vhnStatusText);
                y -= SECTION_SPACING;
            }

            // Uses the current time at generation, through the Date overload of the formatter.
            y = drawLabelValue(cs, regularFont, boldFont, y, "Prüfvermerk vom:", formatDateTimeWithComma(new Date()));
            y = drawLabelValue(cs, regularFont, boldFont, y, "Nachricht eingegangen am:", formatDateTimeWithComma(messageMetadata.getDeliverTime()));
            // A null fetch time prints a fallback phrase instead of leaving the value empty.
            y = drawLabelValue(cs, regularFont, boldFont, y, "Nachricht abgerufen am:", formatDateTimeWithCommaOrFallback(messageMetadata.getFetchTime()));

            y -= SECTION_SPACING;
            // defaultString turns null into "", and drawLabelValue then draws only the label and
            // moves down one line.
            y = drawLabelValue(cs, regularFont, boldFont, y, "Betreff:", StringUtils.defaultString(messageMetadata.getSubject()));

            y -= SECTION_SPACING;
            y = drawLabelValue(cs, regularFont, boldFont, y, "Absender:", StringUtils.defaultString(messageMetadata.getSenderName()));
            y -= SECTION_SPACING;
            y = drawLabelValue(cs, regularFont, boldFont, y, "Nutzer-ID des Absenders:", StringUtils.defaultString(messageMetadata.getSenderSafeId()));
            y = drawLabelValue(cs, regularFont, boldFont, y, "AZ des Absenders:", StringUtils.defaultString(messageMetadata.getSenderReference()));

            y -= SECTION_SPACING;
            y = drawLabelValue(cs, regularFont, boldFont, y, "Empfänger:", StringUtils.defaultString(messageMetadata.getRecipientName()));

            y -= SECTION_SPACING;
            y = drawLabelValue(cs, regularFont, boldFont, y, "Nutzer-ID des Empfängers:", StringUtils.defaultString(messageMetadata.getRecipientSafeId()));
            y = drawLabelValue(cs, regularFont, boldFont, y, "AZ des Empfängers:", StringUtils.defaultString(messageMetadata.getRecipientReference()));
            y -= SECTION_SPACING;
            // Both IDs stack in the value column, and blank ones are skipped. The returned y is
            // not used because only the fixed-position footer follows.
            String osciId = StringUtils.defaultString(messageMetadata.getMessageSafeId());
            String xtaId = StringUtils.defaultString(message.getMessageId());
            drawLabelWithMultiLineValue(cs, regularFont, boldFont, y, "Nachrichten-IDs:", List.of(osciId, xtaId));

            // The footer is placed at y = 45 regardless of how far the content above has reached.
            addPageNumber(cs, regularFont, pageNumber, totalPages);
        }
    }

    /**
     * Six columns: format, signed flag, signer, authority, date and result. The first five are
     * fixed and sum to 423 points, and the last takes the rest of CONTENT_WIDTH, about 102 points.
     * Since CONTENT_WIDTH is computed at class initialisation from the A4 width, this array must
     * stay declared after it.
     */
    private static final float[] TABLE_COL_WIDTHS = {45, 60, 114, 129, 75,
        CONTENT_WIDTH - (45 + 60 + 114 + 129 + 75)};
    private static final float TABLE_BORDER_WIDTH = 0.5f;
    /**
     * Gray level for the header fill; 0 is black and 1 is white.
     */
    private static final float HEADER_BG_GRAY = 0.85f;
    /**
     * Height of the band above each document's data rows that carries the italic file name.
     */
    private static final float FILE_ROW_HEIGHT = 20;
    /**
     * Unsigned documents get one data row of this height instead of per-signer rows.
     */
    private static final float UNSIGNED_DATA_HEIGHT = 20;

    /**
     * Draws the heading and intro text, then the table header. Each remaining attachment then gets
     * a name band, a white data area and a closing rule. After the loop, both outer vertical
     * borders are drawn from the header top to the final y. Table rows are not split across pages.
     */
    private static void buildDocumentsPage(PDDocument document, Map<String, Integer> attachmentSizes,
                                           Map<String, SignatureAnalyzer.SignatureInfo> signatureInfoMap,
                                           PDFont regularFont, PDFont boldFont, PDFont italicFont,
                                           int pageNumber, int totalPages) throws IOException {
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);

        try (PDPageContentStream cs = new PDPageContentStream(document, page)) {
            float y = PAGE_HEIGHT - MARGIN;

            y -= 30;

            y = PdfTextRenderer.drawText(cs, boldFont, SECTION_FONT_SIZE, MARGIN, y, "Angaben zu Dokumenten");
            PdfTextRenderer.drawUnderline(cs, boldFont, SECTION_FONT_SIZE, MARGIN, y + SECTION_FONT_SIZE * PdfTextRenderer.LINE_SPACING, "Angaben zu Dokumenten");
            String description = "Die unten aufgeführten Dokumente sind elektronisch eingegangen. " +
                    "Die technische Prüfung der elektronischen Dokumente hat folgendes Ergebnis erbracht:";
            y = PdfTextRenderer.drawWrappedText(cs, regularFont, BODY_FONT_SIZE, MARGIN, y, CONTENT_WIDTH, description);
            y -= 1.4F;

            // Example: keys "Klage.pdf" and "Klage.pdf.p7s" leave only "Klage.pdf". The row order
            // follows the key iteration order of the map passed in.
            List<String> documentNames = attachmentSizes.keySet().stream()
                    .filter(name -> SIGNATURE_EXTENSIONS.stream().noneMatch(name::endsWith))
                    .toList();

            // Remembered so the outer left and right borders drawn after the loop cover the header
            // and every document block.
            float tableTop = y;
            // The header's horizontal split sits 25 points below its top, leaving 50 points for
            // the column captions.
            float headerHeight = 75;
            y = drawStyledTableHeader(cs, boldFont, TABLE_HEADER_FONT_SIZE, MARGIN, y, headerHeight);

            for (String docName : documentNames) {
                SignatureAnalyzer.SignatureInfo sigInfo = signatureInfoMap.get(docName);
                // A null map entry and an entry that reports unsigned are handled the same way.
                boolean isSigned = sigInfo != null && sigInfo.isSigned();
                float dataHeight;

                // The height is the sum of calculateSignatureRowHeight over all signers. That is
                // the same per-row amount the drawing loop below subtracts, so the white fill and
                // dividers line up with the text. With one-line name, authority and serial, each
                // signer adds 16 points plus two lines of 9-point text. An empty signer list gives
                // a height of 0, so only the name band and closing rule appear.
                if (isSigned) {
                    dataHeight = 0;
                    String fileExt = getFileExtension(docName);
                    for (SignatureAnalyzer.SignerEntry entry : sigInfo.getSigners()) {
                        dataHeight += calculateSignatureRowHeight(regularFont, entry, fileExt);
                    }
                } else {
                    dataHeight = UNSIGNED_DATA_HEIGHT;
                }

                float fileRowTop = y;
                y -= FILE_ROW_HEIGHT;
                // The name is not wrapped; its baseline sits 13 points below the band top and 6
                // points inside the left border.
                PdfTextRenderer.drawTextAt(cs, italicFont, TABLE_BODY_FONT_SIZE, MARGIN + 6, fileRowTop - 13, "Datei: " + docName);

                float dataRowTop = y;
                // Paints the data area white using the fill colour; the header's gray fill was
                // reset to black by drawStyledTableHeader before this.
                cs.setNonStrokingColor(1.0f, 1.0f, 1.0f);
                cs.addRect(MARGIN, dataRowTop - dataHeight, CONTENT_WIDTH, dataHeight);
                cs.fill();

                String fileExt = getFileExtension(docName);

                if (isSigned) {
                    // Column dividers span the whole signed block, so the signer rows share one
                    // set of vertical lines.
                    drawDataRowColumnDividers(cs, MARGIN, dataRowTop, dataHeight);
                    float sigY = dataRowTop;
                    for (int si = 0; si < sigInfo.getSigners().size(); si++) {
                        SignatureAnalyzer.SignerEntry entry = sigInfo.getSigners().get(si);
                        // Only the last signer's row prints the file extension, so each file shows
                        // its format once, on the lowest row of its block.
                        drawSignatureRow(cs, regularFont, MARGIN, sigY, entry, fileExt, document,
                                si == sigInfo.getSigners().size() - 1);
                        // Advances by the same height used to size the block, keeping sigY in step
                        // with dataHeight.
                        sigY -= calculateSignatureRowHeight(regularFont, entry, fileExt);
                        // Separators between signers start after the format column, so that column
                        // reads as one merged cell for the whole file.
                        if (si < sigInfo.getSigners().size() - 1) {
                            cs.setStrokingColor(0, 0, 0);
                            cs.setLineWidth(TABLE_BORDER_WIDTH);
                            cs.moveTo(MARGIN + TABLE_COL_WIDTHS[0], sigY);
                            cs.lineTo(MARGIN + CONTENT_WIDTH, sigY);
                            cs.stroke();
                        }
                    }
                } else {
                    float col1Right = MARGIN + TABLE_COL_WIDTHS[0];
                    cs.setStrokingColor(0, 0, 0);
                    cs.setLineWidth(TABLE_BORDER_WIDTH);
                    cs.moveTo(col1Right, dataRowTop);
                    cs.lineTo(col1Right, dataRowTop - dataHeight);
                    cs.stroke();
                    float row1Y = dataRowTop - 10F;
                    PdfTextRenderer.drawTextAt(cs, regularFont, TABLE_BODY_FONT_SIZE, MARGIN + 15, row1Y, fileExt);
                    PdfTextRenderer.drawTextAt(cs, regularFont, TABLE_BODY_FONT_SIZE, col1Right + 20, row1Y, "nein");
                }

                // y moves to the bottom of this block, where the closing rule is drawn and the
                // next document's name band begins.
                y = dataRowTop - dataHeight;
                cs.setStrokingColor(0, 0, 0);
                cs.setLineWidth(TABLE_BORDER_WIDTH);
                cs.moveTo(MARGIN, y);
                cs.lineTo(MARGIN + CONTENT_WIDTH, y);
                cs.stroke();
            }

            // With no documents, tableBottom equals the header bottom and the outer borders cover
            // only the header.
            float tableBottom = y;
            cs.setStrokingColor(0, 0, 0);
            cs.setLineWidth(TABLE_BORDER_WIDTH);
            cs.moveTo(MARGIN, tableTop);
            cs.lineTo(MARGIN, tableBottom);
            cs.stroke();
            cs.moveTo(MARGIN + CONTENT_WIDTH, tableTop);
            cs.lineTo(MARGIN + CONTENT_WIDTH, tableBottom);
            cs.stroke();

            addPageNumber(cs, regularFont, pageNumber, totalPages);
        }
    }

    /**
     * Fills a gray band of headerHeight, draws its top and bottom rules and a full-height divider
     * after the format column. A rule 25 points down spans columns 1 to 5. The dividers between
     * those columns only appear below it, so the upper strip forms one merged title cell. Returns
     * y minus headerHeight as the top of the first document block.
     */
    private static float drawStyledTableHeader(PDPageContentStream cs, PDFont font, float fontSize,
                                               float x, float y, float headerHeight) throws IOException {
        float tableRight = x + CONTENT_WIDTH;
        float headerBottom = y - headerHeight;

        cs.setNonStrokingColor(HEADER_BG_GRAY, HEADER_BG_GRAY, HEADER_BG_GRAY);
        cs.addRect(x, headerBottom, CONTENT_WIDTH, headerHeight);
        cs.fill();

        cs.setStrokingColor(0, 0, 0);
        cs.setLineWidth(TABLE_BORDER_WIDTH);
        cs.moveTo(x, y);
        cs.lineTo(tableRight, y);
        cs.stroke();
        cs.moveTo(x, headerBottom);
        cs.lineTo(tableRight, headerBottom);
        cs.stroke();

        float col1Right = x + TABLE_COL_WIDTHS[0];
        cs.moveTo(col1Right, y);
        cs.lineTo(col1Right, headerBottom);
        cs.stroke();

        float subDivY = y - 25;
        cs.moveTo(col1Right, subDivY);
        cs.lineTo(tableRight, subDivY);
        cs.stroke();

        float colX = col1Right;
        // Runs for columns 1 to 4 and draws each one's right edge. The last column's right edge is
        // the outer border, drawn by buildDocumentsPage.
        for (int i = 1; i < TABLE_COL_WIDTHS.length - 1; i++) {
            colX += TABLE_COL_WIDTHS[i];
            cs.moveTo(colX, subDivY);
            cs.lineTo(colX, headerBottom);
            cs.stroke();
        }

        // Resets the fill colour from gray to black so the captions are not drawn in the
        // background colour.
        cs.setNonStrokingColor(0, 0, 0);
        // The merged title is placed at a fixed 140-point offset rather than centred by measured
        // width.
        PdfTextRenderer.drawTextAt(cs, font, fontSize, x + 140, y - 15, "Informationen zu qualifizierten elektronischen Signaturen");
        PdfTextRenderer.drawTextAt(cs, font, fontSize, x + 4, y - 45, "Format");

        float col2X = col1Right + 4;
        // The column 1 caption wraps within 54 points (60 minus 6) and starts 37 points below the
        // header top.
        float col2Width = TABLE_COL_WIDTHS[1] - 6;
        List<String> col2Lines = PdfTextRenderer.wrapText("qualifiziert signiert nach ERVB", font, fontSize, col2Width);
        float col2Y = y - 37;
        for (String line : col2Lines) {
            PdfTextRenderer.drawTextAt(cs, font, fontSize, col2X, col2Y, line);
            col2Y -= fontSize * PdfTextRenderer.LINE_SPACING;
        }

        String[][] lowerHeaders = {
                {"durch"},
                {"Behörden- bzw.", "Berufsträgereigenschaft"},
                {"am"},
                {"Prüfergebnis"}
        };
        // Each lower caption is centred in its column minus 6 points. Width is font units divided
        // by 1000 times the size. A 12-point-wide word in the 75-point date column gets an offset
        // of (69 − 12) / 2 = 28.5. Text wider than the cell gets a negative offset and starts left
        // of the column.
        colX = col1Right + TABLE_COL_WIDTHS[1];
        for (int i = 0; i < lowerHeaders.length; i++) {
            int colIdx = i + 2;
            float cellWidth = TABLE_COL_WIDTHS[colIdx] - 6;
            // Captions start 25 points below the split, 50 below the header top, and two-line
            // captions step downward toward the header bottom.
            float textY = subDivY - 25;
            for (String line : lowerHeaders[i]) {
                float lineWidth = font.getStringWidth(line) / 1000f * fontSize;
                float offsetX = (cellWidth - lineWidth) / 2;
                PdfTextRenderer.drawTextAt(cs, font, fontSize, colX + offsetX, textY, line);
                textY -= fontSize * PdfTextRenderer.LINE_SPACING;
            }
            colX += TABLE_COL_WIDTHS[colIdx];
        }

        return headerBottom;
    }

    /**
     * Draws the right edges of columns 0 to 4 over the given height; the last column's right edge
     * is left to the outer table border.
     */
    private static void drawDataRowColumnDividers(PDPageContentStream cs, float x, float top, float height)
            throws IOException {
        cs.setStrokingColor(0, 0, 0);
        cs.setLineWidth(TABLE_BORDER_WIDTH);
        float colX = x;
        for (int i = 0; i < TABLE_COL_WIDTHS.length - 1; i++) {
            colX += TABLE_COL_WIDTHS[i];
            cs.moveTo(colX, top);
            cs.lineTo(colX, top - height);
            cs.stroke();
        }
    }

    /**
     * PASS draws a green tick as a polyline, and INDETERMINATE draws an amber triangle outline
     * with a small square dot and a vertical bar. Any other status value draws an SVG icon at 1.2
     * times the size, or nothing if the loader returns null. Both colours are reset to black at
     * the end, because callers draw text next on the same stream.
     */
    private static void drawStatusCheckmark(PDPageContentStream cs, float x, float y, float size, int status, PDDocument document)
            throws IOException {
        // Drops the icon one point so it sits on the text baseline at y.
        float cy = y - 1f;
        if (status == SignatureAnalyzer.SIG_STATUS_PASS) {
            cs.setStrokingColor(0.04f, 0.65f, 0.24f);
            cs.setLineWidth(1.5f);
            cs.moveTo(x + size * 0.1f, cy + size * 0.5f);
            cs.lineTo(x + size * 0.4f, cy + size * 0.15f);
            cs.lineTo(x + size * 0.9f, cy + size * 0.85f);
            cs.stroke();
        } else if(status == SignatureAnalyzer.SIG_STATUS_INDETERMINATE) {
            cs.setStrokingColor(0.74f, 0.54f, 0.03f);
            cs.setNonStrokingColor(0.74f, 0.54f, 0.03f);
            cs.setLineWidth(1.1f);
            cs.moveTo(x + size * 0.5f, cy + size * 0.88f);
            cs.lineTo(x + size * 0.05f, cy + size * 0.1f);
            cs.lineTo(x + size * 0.95f, cy + size * 0.1f);
            cs.closePath();
            cs.stroke();
            float dotX = x + size * 0.47f;
            cs.addRect(dotX, cy + size * 0.2f, size * 0.06f, size * 0.06f);
            cs.fill();
            cs.setLineWidth(1.0f);
            cs.moveTo(x + size * 0.5f, cy + size * 0.35f);
            cs.lineTo(x + size * 0.5f, cy + size * 0.7f);
            cs.stroke();
        } else {
            PDImageXObject errorIcon = PdfSvgImageRenderer.loadIcon(document, "/icons/error.svg", size * 1.2f);
            if (errorIcon != null) {
                cs.drawImage(errorIcon, x, cy, size * 1.2f, size * 1.2f);
            }
        }
        cs.setStrokingColor(0, 0, 0);
        cs.setNonStrokingColor(0, 0, 0);
    }

    /**
     * Draws the bold label and the wrapped value on the same starting baseline, then returns the
     * lower of one line below y and the line after the last value line. A value wrapping to 3
     * lines returns y minus 3 line heights. A blank value, or a wrap result with no lines, returns
     * y minus one line.
     */
    private static float drawLabelValue(PDPageContentStream cs, PDFont regularFont, PDFont boldFont,
                                        float y, String label, String value) throws IOException {
        float lineHeight = BODY_FONT_SIZE * PdfTextRenderer.LINE_SPACING;
        PdfTextRenderer.drawTextAt(cs, boldFont, BODY_FONT_SIZE, MARGIN, y, label);
        if(!StringUtils.isBlank(value)) {
            float valueX = MARGIN + LABEL_COLUMN_WIDTH;
            float valueWidth = CONTENT_WIDTH - LABEL_COLUMN_WIDTH;
            List<String> valueLines = PdfTextRenderer.wrapText(value, regularFont, BODY_FONT_SIZE, valueWidth);
            float valueY = y;
            for(String line : valueLines) {
                PdfTextRenderer.drawTextAt(cs, regularFont, BODY_FONT_SIZE, valueX, valueY, line);
                valueY -= lineHeight;
            }
            return Math.min(y - lineHeight, valueY);
        } else {
            return y - lineHeight;
        }
    }

    /**
     * Same layout as drawLabelValue, but each non-blank entry continues on the line after the
     * previous one. If every entry is blank, only the label is drawn and one line is consumed.
     */
    private static float drawLabelWithMultiLineValue(PDPageContentStream cs, PDFont regularFont, PDFont boldFont,
                                                     float y, String label, List<String> values) throws IOException {
        float lineHeight = BODY_FONT_SIZE * PdfTextRenderer.LINE_SPACING;
        PdfTextRenderer.drawTextAt(cs, boldFont, BODY_FONT_SIZE, MARGIN, y, label);

        float valueX = MARGIN + LABEL_COLUMN_WIDTH;
        float valueWidth = CONTENT_WIDTH - LABEL_COLUMN_WIDTH;
        float valueY = y;

        for (String value : values) {
            if (StringUtils.isBlank(value)) continue;

            List<String> wrappedLines = PdfTextRenderer.wrapText(value, regularFont, BODY_FONT_SIZE, valueWidth);
            for (String line : wrappedLines) {
                PdfTextRenderer.drawTextAt(cs, regularFont, BODY_FONT_SIZE, valueX, valueY, line);
                valueY -= lineHeight;
            }
        }

        return Math.min(y - lineHeight, valueY);
    }

    /**
     * Centred horizontally using the measured text width, with its baseline 45 points above the
     * bottom edge.
     */
    private static void addPageNumber(PDPageContentStream cs, PDFont font, int currentPage, int totalPages)
            throws IOException {
        String pageText = "Seite " + currentPage + " von " + totalPages;
        float width = PdfTextRenderer.textWidth(pageText, font, PAGE_NUMBER_FONT_SIZE);
        float x = (PAGE_WIDTH - width) / 2;
        float y = 45;
        PdfTextRenderer.drawTextAt(cs, font, PAGE_NUMBER_FONT_SIZE, x, y, pageText);
    }

    /**
     * Day.month.four-digit year, a comma, then 24-hour time. Conversion uses the JVM default time
     * zone. A new SimpleDateFormat is built per call, since that class keeps mutable state while
     * formatting.
     */
    private static String formatDateTimeWithComma(XMLGregorianCalendar time) {
        if (time == null) return "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");
        return dateFormat.format(time.toGregorianCalendar().getTime());
    }

    private static String formatDateTimeWithComma(Date date) {
        if (date == null) return "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");
        return dateFormat.format(date);
    }

    /**
     * Only null triggers the fallback phrase; any non-null time is formatted normally.
     */
    private static String formatDateTimeWithCommaOrFallback(XMLGregorianCalendar time) {
        if (time == null) return "noch nicht vom Empfänger abgeholt";
        return formatDateTimeWithComma(time);
    }

    /**
     * Mirrors drawSignatureRow's layout. Row 1 takes the larger of the wrapped signer-name and
     * authority line counts, at least 1. Row 2 takes the wrapped "(serial)" line count, at least
     * 1. Height is 10 + row1·L + 2 + row2·L + 4, where L is one 9-point line. Example: a name
     * wrapping to 2 lines with a one-line serial gives 16 + 3L.
     */
    private static float calculateSignatureRowHeight(PDFont font, SignatureAnalyzer.SignerEntry info, String fileExt)
            throws IOException {
        float lineHeight = TABLE_BODY_FONT_SIZE * PdfTextRenderer.LINE_SPACING;
        float signerWidth = TABLE_COL_WIDTHS[2] - 8;
        float profWidth = TABLE_COL_WIDTHS[3] - 8;

        int row1Lines = 1;
        if (!StringUtils.isBlank(info.getSignerName())) {
            row1Lines = Math.max(row1Lines, PdfTextRenderer.wrapText(info.getSignerName(), font, TABLE_BODY_FONT_SIZE, signerWidth).size());
        }
        if (!StringUtils.isBlank(info.getAuthorityInfo())) {
            row1Lines = Math.max(row1Lines, PdfTextRenderer.wrapText(info.getAuthorityInfo(), font, TABLE_BODY_FONT_SIZE, profWidth).size());
        }

        int row2Lines = 1;
        if (!StringUtils.isBlank(info.getSerialNumber())) {
            String serialText = "(" + info.getSerialNumber() + ")";
            row2Lines = Math.max(row2Lines, PdfTextRenderer.wrapText(serialText, font, TABLE_BODY_FONT_SIZE, signerWidth).size());
        }

        return 10 + row1Lines * lineHeight + 2 + row2Lines * lineHeight + 4;
    }

    /**
     * Draws one signer's two text rows within the shared column grid. Row 1 holds the signer,
     * authority, date and validity result. Row 2 holds the extension (optional), "ja", the serial,
     * the time and the integrity result. Returns y minus the computed row height, which the caller
     * recomputes itself.
     */
    private static float drawSignatureRow(PDPageContentStream cs, PDFont font,
                                          float x, float y, SignatureAnalyzer.SignerEntry info, String fileExt,
                                          PDDocument document, boolean shouldIncludeFileExtension)
            throws IOException {
        float lineHeight = TABLE_BODY_FONT_SIZE * PdfTextRenderer.LINE_SPACING;
        float checkmarkSize = TABLE_BODY_FONT_SIZE;
        float checkmarkGap = 3;

        float col1X = x + 15;
        float col2X = x + TABLE_COL_WIDTHS[0] + 20;
        // Column text starts 4 points inside each column: signer at x+109, then each further
        // column adds the previous column's width.
        float signerX = x + TABLE_COL_WIDTHS[0] + TABLE_COL_WIDTHS[1] + 4;
        float profX = signerX + TABLE_COL_WIDTHS[2];
        float dateX = profX + TABLE_COL_WIDTHS[3];
        float resultX = dateX + TABLE_COL_WIDTHS[4];

        float signerWidth = TABLE_COL_WIDTHS[2] - 8;
        float profWidth = TABLE_COL_WIDTHS[3] - 8;

        // The signing date is split on a newline, first part on row 1 and second on row 2; without
        // a newline the time cell stays empty.
        String datePart = "";
        String timePart = "";
        if (!StringUtils.isBlank(info.getSigningDate())) {
            String[] parts = info.getSigningDate().split("\n");
            datePart = parts[0];
            timePart = parts.length > 1 ? parts[1] : "";
        }

        float row1Y = y - 10;
        float textY;

        // A null signer name becomes "" and is still passed through wrapping and drawing.
        List<String> signerLines = PdfTextRenderer.wrapText(StringUtils.defaultString(info.getSignerName()), font, TABLE_BODY_FONT_SIZE, signerWidth);
        textY = row1Y;
        for (String line : signerLines) {
            PdfTextRenderer.drawTextAt(cs, font, TABLE_BODY_FONT_SIZE, signerX, textY, line);
            textY -= lineHeight;
        }

        if (!StringUtils.isBlank(info.getAuthorityInfo())) {
            List<String> profLines = PdfTextRenderer.wrapText(info.getAuthorityInfo(), font, TABLE_BODY_FONT_SIZE, profWidth);
            textY = row1Y;
            for (String line : profLines) {
                PdfTextRenderer.drawTextAt(cs, font, TABLE_BODY_FONT_SIZE, profX, textY, line);
                textY -= lineHeight;
            }
        }

        PdfTextRenderer.drawTextAt(cs, font, TABLE_BODY_FONT_SIZE, dateX, row1Y, datePart);

        if (!StringUtils.isBlank(info.getValidityResult())) {
            drawStatusCheckmark(cs, resultX + 4, row1Y, checkmarkSize, info.getValidityStatus(), document);
            PdfTextRenderer.drawTextAt(cs, font, TABLE_BODY_FONT_SIZE, resultX + 4 + checkmarkSize + checkmarkGap, row1Y, info.getValidityResult());
        }

        // Recomputes row 1's line count exactly as calculateSignatureRowHeight does, so row 2
        // starts below the taller of the signer and authority blocks.
        int row1Lines = 1;
        if (!StringUtils.isBlank(info.getSignerName())) {
            row1Lines = Math.max(row1Lines, PdfTextRenderer.wrapText(info.getSignerName(), font, TABLE_BODY_FONT_SIZE, signerWidth).size());
        }
        if (!StringUtils.isBlank(info.getAuthorityInfo())) {
            row1Lines = Math.max(row1Lines, PdfTextRenderer.wrapText(info.getAuthorityInfo(), font, TABLE_BODY_FONT_SIZE, profWidth).size());
        }

        // The 10-point top offset plus this 2-point gap match the 10 and 2 terms in the height
        // formula.
        float row2Y = row1Y - row1Lines * lineHeight - 2;

        if(shouldIncludeFileExtension) {
            PdfTextRenderer.drawTextAt(cs, font, TABLE_BODY_FONT_SIZE, col1X, row2Y, fileExt);
        }
        // Every signer row shows "ja", while the extension beside it is printed only when the flag
        // is set.
        PdfTextRenderer.drawTextAt(cs, font, TABLE_BODY_FONT_SIZE, col2X, row2Y, "ja");

        if (!StringUtils.isBlank(info.getSerialNumber())) {
            String serialText = "(" + info.getSerialNumber() + ")";
            List<String> serialLines = PdfTextRenderer.wrapText(serialText, font, TABLE_BODY_FONT_SIZE, signerWidth);
            textY = row2Y;
            for (String line : serialLines) {
                PdfTextRenderer.drawTextAt(cs, font, TABLE_BODY_FONT_SIZE, signerX, textY, line);
                textY -= lineHeight;
            }
        }

        PdfTextRenderer.drawTextAt(cs, font, TABLE_BODY_FONT_SIZE, dateX, row2Y, timePart);

        if (!StringUtils.isBlank(info.getIntegrityResult())) {
            drawStatusCheckmark(cs, resultX + 4, row2Y, checkmarkSize, info.getIntegrityStatus(), document);
            PdfTextRenderer.drawTextAt(cs, font, TABLE_BODY_FONT_SIZE, resultX + 4 + checkmarkSize + checkmarkGap, row2Y, info.getIntegrityResult());
        }
        // Uses the same formula the caller sums, so the returned bottom equals where the caller's
        // next separator is drawn.
        float rowHeight = calculateSignatureRowHeight(font, info, fileExt);
        return y - rowHeight;
    }

    /**
     * Returns the lower-cased text after the last dot, or "" when that dot is the first or last
     * character. "Antrag.PDF" gives "pdf", "a.tar.gz" gives "gz", and ".hidden" and "datei." give
     * "".
     */
    private static String getFileExtension(String filename) {
        int lastDot = filename.lastIndexOf('.');
        if (lastDot > 0 && lastDot < filename.length() - 1) {
            return filename.substring(lastDot + 1).toLowerCase();
        }
        return "";
    }
}
