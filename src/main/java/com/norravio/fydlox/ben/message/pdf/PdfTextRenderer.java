package com.norravio.fydlox.ben.message.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * Text rendering utilities for PDFBox operations including font loading and text utilities.
 *
 */
public final class PdfTextRenderer {
    /**
     * Line spacing multiplier for multi-line text blocks.
     */
    public static final float LINE_SPACING = 1.4f;
    private static final String DEFAULT_MISSING_GLYPH_REPLACEMENT = "?";

    private PdfTextRenderer() {
    }

    public static String normalizeText(String text) {
        if (text == null) {
            return "";
        }
        // NFC first, so decomposed letters such as "e" plus a combining accent become one code
        // point the font is more likely to have; line breaks and tabs become spaces because
        // showText cannot draw them.
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFC)
                .replace('\r', ' ')
                .replace('\n', ' ')
                .replace('\t', ' ');
        StringBuilder result = new StringBuilder(normalized.length());
        // All remaining control characters are dropped, since PDF text operators cannot show them.
        normalized.codePoints()
                .filter(codePoint -> !Character.isISOControl(codePoint))
                .forEach(result::appendCodePoint);
        return result.toString();
    }

    public static String prepareTextForFont(String text, PDFont font) {
        String normalized = normalizeText(text);
        if (font == null || StringUtils.isBlank(normalized)) {
            return normalized;
        }

        String replacement = resolveReplacementGlyph(font);
        StringBuilder result = new StringBuilder(normalized.length());
        // Iterates by code point so surrogate pairs are tested and copied as a whole.
        for (int i = 0; i < normalized.length(); ) {
            int codePoint = normalized.codePointAt(i);
            if (supportsCodePoint(font, codePoint)) {
                result.appendCodePoint(codePoint);
            } else if (!isCombiningMark(codePoint) && !replacement.isEmpty()) {
                result.append(replacement);
            }
            i += Character.charCount(codePoint);
        }
        return result.toString();
    }

    /**
     * Loads a TrueType font from the classpath resources.
     *
     * @param document         the PDF document
     * @param resourcePath path to the font resource (relative to classpath)
     * @return the loaded PDFont
     */
    public static PDFont loadFont(PDDocument document, String resourcePath) throws IOException {
        // A missing resource is reported as IOException rather than returning null, so callers
        // never receive a null font.
        try (InputStream fontStream = PdfTextRenderer.class.getResourceAsStream(resourcePath)) {
            if (fontStream == null) {
                throw new IOException("Font resource not found: " + resourcePath);
            }
            return PDType0Font.load(document, fontStream);
        }
    }

    /**
     * Draws text at the given position and returns the y position where the next line begins.
     */
    public static float drawText(PDPageContentStream cs, PDFont font, float fontSize, float x, float y, String text) throws IOException {
        String renderableText = prepareTextForFont(text, font);
        if (StringUtils.isBlank(renderableText)) {
            return y;
        }

        cs.beginText();
        cs.setFont(font, fontSize);
        cs.setNonStrokingColor(0f, 0f, 0f);
        cs.newLineAtOffset(x, y);
        showTextSafely(cs, font, renderableText);
        cs.endText();
        // The next baseline is one line height lower: at 10 pt it moves down by 14.
        return y - fontSize * LINE_SPACING;
    }

    /**
     * Draws text at a specific position without advancing the y coordinate.
     */
    public static void drawTextAt(PDPageContentStream cs, PDFont font, float fontSize, float x, float y, String text) throws IOException {
        String renderableText = prepareTextForFont(text, font);
        if (StringUtils.isBlank(renderableText)) {
            return;
        }

        cs.beginText();
        cs.setFont(font, fontSize);
        cs.setNonStrokingColor(0f, 0f, 0f);
        cs.newLineAtOffset(x, y);
        showTextSafely(cs, font, renderableText);
        cs.endText();
    }

    /**
     * Draws an underline beneath a text string. The line is drawn just below the text baseline.
     *
     * @param cs the content stream
     * @param font the font used for the text (needed for width calculation)
     * @param fontSize the font size
     * @param x the x coordinate where text starts
     * @param y the y coordinate of the text baseline
     * @param text the text to underline
     */
    public static void drawUnderline(PDPageContentStream cs, PDFont font, float fontSize, float x, float y, String text) throws IOException {
        String renderableText = prepareTextForFont(text, font);
        // Glyph widths come in 1/1000 text-space units; 500 units at 12 pt is 6 points. The width
        // is computed without the blank check textWidth does.
        float width = font.getStringWidth(renderableText) / 1000f * fontSize;
        // Two points below the baseline keeps the line clear of descenders in typical sizes.
        float lineOffset = 2f;
        float underlineY = y - lineOffset;

        cs.setStrokingColor(0f, 0f, 0f);
        cs.setLineWidth(0.6f);
        cs.moveTo(x, underlineY);
        cs.lineTo(x + width, underlineY);
        cs.stroke();
    }

    /**
     * Draws wrapped text that breaks into multiple lines when exceeding the given maximum width.
     * Returns the y position where the next line should begin.
     */
    public static float drawWrappedText(PDPageContentStream cs, PDFont font, float fontSize, float x, float y, float maxWidth, String text) throws IOException {
        List<String> lines = wrapText(text, font, fontSize, maxWidth);
        for (String line : lines) {
            y = drawText(cs, font, fontSize, x, y, line);
        }
        return y;
    }

    /**
     * Calculates the width of a text string when rendered at the given font and size.
     */
    public static float textWidth(String text, PDFont font, float fontSize) throws IOException {
        String renderableText = prepareTextForFont(text, font);
        if (StringUtils.isBlank(renderableText)) {
            return 0f;
        }
        return font.getStringWidth(renderableText) / 1000f * fontSize;
    }

    /**
     * Wraps text into multiple lines that fit within the specified maximum width.
     * Breaks on spaces when possible; otherwise breaks on hyphens or mid-word.
     */
    public static List<String> wrapText(String text, PDFont font, float fontSize, float maxWidth) throws IOException {
        text = prepareTextForFont(text, font);
        List<String> result = new ArrayList<>();
        if (StringUtils.isBlank(text)) {
            // A blank input still yields one empty line, so callers always get a non-empty list.
            result.add("");
            return result;
        }

        // Text that fits already is returned as one line, so the common case measures only once.
        if (textWidth(text, font, fontSize) <= maxWidth) {
            result.add(text);
            return result;
        }

        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            // Splitting on single spaces gives empty words for repeated spaces, which merge back
            // into candidates unchanged.
            String candidate = currentLine.length() == 0 ? word : currentLine + " " + word;
            if (textWidth(candidate, font, fontSize) <= maxWidth) {
                currentLine = new StringBuilder(candidate);
            } else if (currentLine.length() > 0 && textWidth(word, font, fontSize) <= maxWidth) {
                result.add(currentLine.toString());
                currentLine = new StringBuilder(word);
            } else {
                if (currentLine.length() > 0) {
                    result.add(currentLine.toString());
                    currentLine = new StringBuilder();
                }
                // Single word exceeds line width - try breaking on existing hyphens
                if (word.contains("-")) {
                    String[] parts = word.split("-");
                    StringBuilder partialLine = new StringBuilder();
                    for (int i = 0; i < parts.length; i++) {
                        String withHyphen = partialLine.length() == 0 ? parts[i] + "-" : partialLine + parts[i] + "-";
                        // The last part is never given a trailing hyphen; it is handled in the
                        // branch below.
                        if (i < parts.length - 1 && textWidth(withHyphen, font, fontSize) <= maxWidth) {
                            partialLine = new StringBuilder(withHyphen);
                        } else {
                            if (i == parts.length - 1) {
                                String lastPart = partialLine.length() == 0 ? parts[i] : partialLine + parts[i];
                                if (textWidth(lastPart, font, fontSize) <= maxWidth) {
                                    currentLine = new StringBuilder(lastPart);
                                } else {
                                    if (partialLine.length() > 0) {
                                        result.add(partialLine.toString());
                                    }
                                    // A final part that is too wide on its own stays on
                                    // currentLine overflowing; it is not split further.
                                    currentLine = new StringBuilder(parts[i]);
                                }
                            } else {
                                if (partialLine.length() > 0) {
                                    result.add(partialLine.toString());
                                }
                                partialLine = new StringBuilder(parts[i]);
                                partialLine.append("-");
                            }
                        }
                    }
                } else {
                    // No hyphen - break mid-word character by character
                    int breakAt = 0;
                    // Finds the longest prefix that fits; the remainder goes to currentLine and is
                    // not split again, so it may still overflow.
                    for (int i = 1; i <= word.length(); i++) {
                        if (textWidth(word.substring(0, i), font, fontSize) > maxWidth) {
                            break;
                        }
                        breakAt = i;
                    }
                    if (breakAt > 0) {
                        result.add(word.substring(0, breakAt));
                        currentLine = new StringBuilder(word.substring(breakAt));
                    } else {
                        // Even one character does not fit here, so the whole word is kept on an
                        // overflowing line.
                        currentLine = new StringBuilder(word);
                    }
                }
            }
        }

        if (currentLine.length() > 0) {
            result.add(currentLine.toString());
        }
        return result;
    }

    private static boolean supportsCodePoint(PDFont font, int codePoint) {
        if (font == null) {
            return false;
        }
        try {
            // A width lookup that throws is taken as proof that the font has no glyph for this
            // code point.
            font.getStringWidth(new String(Character.toChars(codePoint)));
            return true;
        } catch (IOException | IllegalArgumentException ex) {
            return false;
        }
    }

    private static boolean isCombiningMark(int codePoint) {
        int type = Character.getType(codePoint);
        return type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK;
    }

    private static String resolveReplacementGlyph(PDFont font) {
        // Prefers "?", then a space, then nothing, so a replacement is never itself an unsupported
        // glyph.
        if (supportsCodePoint(font, DEFAULT_MISSING_GLYPH_REPLACEMENT.codePointAt(0))) {
            return DEFAULT_MISSING_GLYPH_REPLACEMENT;
        }
        if (supportsCodePoint(font, ' ')) {
            return " ";
        }
        return "";
    }

    private static void showTextSafely(PDPageContentStream cs, PDFont font, String text) throws IOException {
        // Text is prepared again so this stays correct even if callers pass unprepared text.
        String renderableText = prepareTextForFont(text, font);
        if (StringUtils.isBlank(renderableText)) {
            return;
        }
        try {
            cs.showText(renderableText);
        } catch (IllegalArgumentException ex) {
            String strippedText = stripUnsupportedGlyphs(renderableText, font);
            if (!StringUtils.isBlank(strippedText)) {
                try {
                    cs.showText(strippedText);
                } catch (IllegalArgumentException ignored) {
                    // text cannot be rendered with this font; skip it
                }
            }
        }
    }

    private static String stripUnsupportedGlyphs(String text, PDFont font) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (supportsCodePoint(font, codePoint)) {
                result.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return result.toString();
    }
}
