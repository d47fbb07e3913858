/*
 * Parses message files whose parts are separated by lines starting with "--MIME_boundary".
 * parseEncryptedMessage reads the file twice: first as raw bytes, split into sections whose bodies
 * follow an empty line, then as text lines. In the text pass, the first part after the header
 * yields the CipherValue strings for the encrypted keys and the message content, and each later
 * part becomes an attachment named by its Content-ID or by a generated name. The two passes are
 * matched by attachment position, and raw bytes are Base64-encoded whenever their text differs
 * from the joined lines. parseDecryptedMessageContent scans decrypted XML text for base64Content
 * elements and mgmtData keys.
 */
package com.norravio.fydlox.ben.message;

import com.norravio.fydlox.ben.message.dto.DecryptedMessage;
import com.norravio.fydlox.ben.message.dto.EncryptedMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

import static java.nio.charset.StandardCharsets.UTF_8;

public class MessageParser {

    private static final Logger LOGGER = LogManager.getLogger(MessageParser.class);

    /**
     * These are tried in this order, so "\r\n" wins ties in the boundary split and in the body
     * search below.
     */
    private static final List<String> newlineCharacters = List.of("\r\n", "\n");

    /**
     * Returns the raw body of each attachment section in file order; section 0 (before the first
     * boundary) and section 1 (the main content) are skipped.
     */
    public static List<byte[]> parseEncryptedMessageWithBinaryAttachments(File encryptedMessage) throws IOException {

        final var rawBytes = Files.readAllBytes(encryptedMessage.toPath());

        List<byte[]> splitArrayByMimeBoundary = new ArrayList<>();
        int numberOfSplitSections = 0;
        // Both delimiters are tried and the split with more pieces is kept. Every
        // "\r\n--MIME_boundary" also contains "\n--MIME_boundary", so a CRLF file gives equal
        // counts, and the strict comparison keeps the first, CRLF split; that way no stray "\r"
        // ends a section.
        for(var newlineCharacter : newlineCharacters){
            final byte[] mimeBoundaryDelimiter = (newlineCharacter + "--MIME_boundary").getBytes(UTF_8);
            final var testSplit = splitByteArray(rawBytes, mimeBoundaryDelimiter);
            if(testSplit.size() > numberOfSplitSections){
                splitArrayByMimeBoundary = testSplit;
                numberOfSplitSections = testSplit.size();
            }
        }

        List<byte[]> extractedAttachments = new ArrayList<>();
        // Each attachment section starts with the rest of its boundary line and its headers, and
        // its body begins after the first empty line.
        for(int i=2; i<splitArrayByMimeBoundary.size(); i++){
            final var initialMimeSection = splitArrayByMimeBoundary.get(i);

            for(var newlineCharacter : newlineCharacters) {
                final byte[] delimiter = (newlineCharacter + newlineCharacter).getBytes(UTF_8);
                final var resultBytes = getBytesAfterDelimiter(initialMimeSection, delimiter);

                // A section with no empty line adds nothing, so the list can be shorter than the
                // number of sections, and every later position shifts down.
                if(resultBytes != null){
                    extractedAttachments.add(resultBytes);
                    break;
                }
            }
        }

        return extractedAttachments;
    }

    /**
     * Splits on every occurrence of the delimiter by comparing byte by byte at each start
     * position; k matches give k+1 pieces, none of which contains the delimiter. For example,
     * "a,b,,c" split on "," gives "a", "b", "", "c". An empty array gives one empty piece, while
     * an empty delimiter gives an empty list.
     */
    public static List<byte[]> splitByteArray(byte[] array, byte[] delimiter) {
        final List<byte[]> byteArrays = new ArrayList<>();
        if (delimiter.length == 0) {
            return byteArrays;
        }
        int begin = 0;

        outer:
        for (int i = 0; i < array.length - delimiter.length + 1; i++) {
            for (int j = 0; j < delimiter.length; j++) {
                if (array[i + j] != delimiter[j]) {
                    continue outer;
                }
            }

            // If delimiter is at the beginning then there will not be any data.
            byteArrays.add(Arrays.copyOfRange(array, begin, i));
            begin = i + delimiter.length;
        }

        // The tail after the last match is always added, so a delimiter at the very end yields a
        // trailing empty piece.
        byteArrays.add(Arrays.copyOfRange(array, begin, array.length));
        return byteArrays;
    }

    /**
     * Returns the parsed binary attachment at the given index if available, otherwise falls back
     * to UTF-8 encoded text content and logs a warning.
     */
    private static byte[] getBinaryAttachmentOrFallback(List<byte[]> binaryAttachments, int index, String fallback) {
        if(index >= 0 && index < binaryAttachments.size()) {
            return binaryAttachments.get(index);
        }
        LOGGER.warn("No binary attachment available at index {} (found {}); using parsed text content instead.",
                index, binaryAttachments.size());
        // The fallback is the part's lines joined without line breaks, so callers comparing it
        // with that same text see a match and keep the text.
        return fallback.getBytes(UTF_8);
    }

    /**
     * Returns a copy of everything after the first occurrence of the delimiter, an empty array if
     * the delimiter ends the input, or null if it never occurs. For example, "H1\r\n\r\nBODY" with
     * "\r\n\r\n" gives "BODY". An empty delimiter matches at position 0 and returns the whole
     * array.
     */
    public static byte[] getBytesAfterDelimiter(byte[] array, byte[] delimiter){

        outer:
        for(int i = 0; i< array.length - delimiter.length +1; i++){
            for(int j=0; j<delimiter.length; j++){
                if(array[i+j] != delimiter[j]){
                    continue outer;
                }
            }
            return Arrays.copyOfRange(array, i+ delimiter.length, array.length);
        }

        return null;
    }

    public static EncryptedMessage parseEncryptedMessage(File encryptedMessage) throws IOException {

        final List<byte[]> binaryAttachments = new ArrayList<>();
        // A failure in the byte pass is printed and leaves this list empty, so every attachment
        // then falls back to its joined text.
        try {
            binaryAttachments.addAll(parseEncryptedMessageWithBinaryAttachments(encryptedMessage));
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        EncryptedMessage parsingResult = new EncryptedMessage();
        List<String> unnamedAttachments = new ArrayList<>();

        try(BufferedReader reader = new BufferedReader(new FileReader(encryptedMessage, UTF_8))){
            String currentLine = null;
            boolean isParsingHeader = true;
            boolean isParsingMainMessageContent = false;
            String attachmentName = "";
            // Position of the current attachment part, used as the index into the byte-pass list;
            // it rises for named and unnamed parts alike.
            int attachmentCounter = 0;

            StringBuilder stringBuilder = new StringBuilder();
            while ((currentLine = reader.readLine()) != null){
                if(currentLine == null || currentLine.trim().isEmpty())  continue;

                currentLine = currentLine.replace("\n", "");

                // Everything up to the first line containing "--MIME_boundary_" is header and is
                // dropped; the text pass requires the underscore, while the byte pass does not.
                if(isParsingHeader){
                    if(currentLine.contains("--MIME_boundary_"))
                    {
                        isParsingHeader = false;
                        isParsingMainMessageContent = true;
                    }
                    continue;
                }

                // Each boundary closes the part collected so far. The first part closed is the
                // main content, which supplies the encrypted keys and the message content.
                if(currentLine.contains("--MIME_boundary_")){
                    final var completePart = stringBuilder.toString();
                    stringBuilder = new StringBuilder();
                    if(isParsingMainMessageContent){
                        isParsingMainMessageContent = false;
                        updateResultWithEncryptedKeysAndMessageContent(parsingResult, completePart);
                        attachmentName = "";
                        continue;
                    }

                    // Without a Content-ID, the part's text is kept if it equals the decoded
                    // bytes, either directly or after removing "\r\n" and then "\n"; otherwise the
                    // raw bytes are Base64-encoded. For example, bytes "QUJD\r\nREVG" stripped to
                    // "QUJDREVG" equal the joined lines, so the text is kept.
                    if(attachmentName.trim().isEmpty()){
                        LOGGER.warn("Attachment name not found");
                        final byte[] fallbackBytes = getBinaryAttachmentOrFallback(binaryAttachments, attachmentCounter, completePart);
                        var testString = new String(fallbackBytes, UTF_8);

                        boolean matchFound = completePart.equals(testString);
                        for(var newlineCharacter : newlineCharacters) {
                            testString = testString.replace(newlineCharacter, "");
                            if(completePart.equals(testString)) matchFound = true;
                        }

                        if(matchFound){
                            unnamedAttachments.add(completePart);
                        }
                        else{
                            unnamedAttachments.add(new String(java.util.Base64.getEncoder().encode(fallbackBytes)));
                        }
                        attachmentCounter++;
                        continue;
                    }

                    final byte[] fallbackBytes = getBinaryAttachmentOrFallback(binaryAttachments, attachmentCounter, completePart);
                    var testString = new String(fallbackBytes, UTF_8);

                    boolean matchFound = completePart.equals(testString);
                    for(var newlineCharacter : newlineCharacters) {
                        testString = testString.replace(newlineCharacter, "");
                        if(completePart.equals(testString)) matchFound = true;
                    }

                    // A named part is kept as text only when it matches and also decodes as
                    // Base64; otherwise its raw bytes are encoded, so every named value is Base64
                    // text. A repeated Content-ID overwrites the earlier entry.
                    if(matchFound) {
                        try {
                            java.util.Base64.getDecoder().decode(completePart);
                            parsingResult.getEncryptedAttachments().put(attachmentName, completePart);
                        } catch (IllegalArgumentException ex) {
                            parsingResult.getEncryptedAttachments().put(attachmentName, new String(java.util.Base64.getEncoder().encode(fallbackBytes)));
                        }
                    }
                    else{
                        parsingResult.getEncryptedAttachments().put(attachmentName, new String(java.util.Base64.getEncoder().encode(fallbackBytes)));
                    }
                    attachmentCounter++;
                    // Clearing the name makes the next part unnamed unless it has its own
                    // Content-ID line.
                    attachmentName = "";
                }
                else if(currentLine.toLowerCase().contains("content-id:")){
                    // This throws if the line lacks '<' or '>'; the exception aborts the whole
                    // parse, and the caller gets it instead of a partial result.
                    attachmentName = currentLine.substring(currentLine.indexOf("<")+1, currentLine.indexOf(">"));
                }
                else if(currentLine.toLowerCase().contains("content-")){
                //    Nothing do to here
                }
                else{
                    // Only lines that are not boundaries and contain no "content-" in any case
                    // reach here. They are joined with no separator, and lines after the last
                    // boundary are never flushed.
                    stringBuilder.append(currentLine);
                }
            }

            // Unnamed parts are named only after the loop, so every Content-ID name is already
            // known and skipped. For example, if "Anhang_1" is taken, the first two unnamed parts
            // become "Anhang_2" and "Anhang_3".
            int unnamedAttachmentCounter=1;
            var defaultAttachmentNamePrefix = "Anhang_";
            for(var unnamedAttachment : unnamedAttachments){
                while(parsingResult.getEncryptedAttachments().containsKey(defaultAttachmentNamePrefix + unnamedAttachmentCounter)){
                    unnamedAttachmentCounter++;
                }
                parsingResult.getEncryptedAttachments().put(defaultAttachmentNamePrefix + unnamedAttachmentCounter, unnamedAttachment);
                unnamedAttachmentCounter++;
            }

        } catch (Exception ex) {
            // Any failure, including the RuntimeExceptions from key extraction, is wrapped
            // together with the file name.
            throw new IOException("Exception while parsing " + encryptedMessage, ex);
        }

        return parsingResult;
    }

    /**
     * Maps each base64Content id to its text, and each mgmtData key to the encrypted attachment
     * name found in its block. Matched names are removed from the caller's list, so that list must
     * be modifiable.
     */
    public static DecryptedMessage parseDecryptedMessageContent(File decryptedMessageContent, List<String> encryptedAttachmentNames) throws IOException, SAXException {

        var parsingResult = new DecryptedMessage();

        try(Scanner scanner = new Scanner(decryptedMessageContent, UTF_8)){

            boolean isParsingAttachment = false;
            String attachmentName = "";
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder keyStringBuilder = new StringBuilder();

            while(scanner.hasNextLine()){
                var currentLine = scanner.nextLine();

                if(currentLine == null || currentLine.trim().isEmpty())  continue;

                currentLine = currentLine.replace("\n", "");

                // A start tag, matched case-insensitively, first closes any open attachment with
                // the text before "</" on this line, then opens a new one named by the id up to
                // "\">". For example, <base64Content id="a.pdf">QUJD gives the name "a.pdf" and
                // content starting with "QUJD".
                if(currentLine.toLowerCase().contains("base64content id=\"")){

                    if(isParsingAttachment && currentLine.contains("</")){
                        stringBuilder.append(currentLine.substring(0, currentLine.indexOf("</")));
                        final var completeAttachment = stringBuilder.toString();
                        if(attachmentName.trim().isEmpty()){
                            System.out.println("WARNING: No attachment name");
                        }
                        else {
                            parsingResult.getDecryptedAttachments().put(attachmentName, completeAttachment);
                        }
                        isParsingAttachment = false;
                    }

                    if (!isParsingAttachment) {
                        stringBuilder = new StringBuilder();
                        isParsingAttachment = true;

                        int attachmentNameStart = currentLine.toLowerCase().indexOf("base64content id=\"") + "base64content id=\"".length();
                        final var remainderOfLine = currentLine.substring(attachmentNameStart);

                        attachmentName = remainderOfLine.substring(0, remainderOfLine.indexOf("\">") );
                        stringBuilder.append(remainderOfLine.substring(remainderOfLine.indexOf("\">") + "\">".length()));
                    }
                }
                else if (isParsingAttachment){
                    // An end tag finishes the attachment with the text before "</"; an attachment
                    // without a name is dropped.
                    if(currentLine.contains("</")){
                        stringBuilder.append(currentLine.substring(0, currentLine.indexOf("</")));
                        if(!attachmentName.trim().isEmpty()){
                            parsingResult.getDecryptedAttachments().put(attachmentName, stringBuilder.toString());
                        }
                        isParsingAttachment = false;
                    }
                    else {
                        stringBuilder.append(currentLine);
                    }
                }

                // Key lines are collected whatever the attachment state, concatenated without
                // separators, and parsed after the scan.
                if(currentLine.toLowerCase().contains("retrievalmethod>") ||
                        currentLine.toLowerCase().contains("mgmtdata>")) {
                    keyStringBuilder.append(currentLine);
                }
            }

            // An attachment still open at the end is kept, cut at its first "</", but only when it
            // has a name.
            if(isParsingAttachment && !attachmentName.trim().isEmpty()){
                var remainingAttachment = stringBuilder.toString();
                if(remainingAttachment.contains("</")){
                    remainingAttachment = remainingAttachment.substring(0, remainingAttachment.indexOf("</"));
                }
                parsingResult.getDecryptedAttachments().put(attachmentName, remainingAttachment);
            }

            var completeKeyString = keyStringBuilder.toString();
            // Each case-sensitive "EncryptedData Id=" begins one key block; text before the first
            // one is ignored, hence k starts at 1.
            final var keyStringSplitParts = completeKeyString.split("EncryptedData Id=");

            for(int k=1; k<keyStringSplitParts.length; k++){
                String rawKeyString = keyStringSplitParts[k];
                int keyStartIndex = rawKeyString.toLowerCase().indexOf("mgmtdata>") + "mgmtdata>".length();
                String foundEncryptedAttachmentName = "";

                // The longest matching name is taken and removed from the caller's list; among
                // equally long matches the one with the lowest index wins.
                int foundIndex = -1;
                for(int i=encryptedAttachmentNames.size()-1; i>=0; i--){
                    final var encryptedAttachmentName = encryptedAttachmentNames.get(i);
                    if(rawKeyString.contains(encryptedAttachmentName)
                            && encryptedAttachmentName.length() >= foundEncryptedAttachmentName.length()){
                        foundEncryptedAttachmentName = encryptedAttachmentName;
                        foundIndex = i;
                    }
                }
                if(foundIndex >= 0){
                    encryptedAttachmentNames.remove(foundIndex);
                }

                rawKeyString = rawKeyString.substring(keyStartIndex);
                final var symmetricKeyForAttachment = rawKeyString.substring(0, rawKeyString.indexOf("</"));
                // The key is the text after mgmtData> up to the next "</". A block that matches no
                // name stores its key under the empty string, so such blocks overwrite one
                // another.
                parsingResult.getSymmetricKeysByAttachmentName().put(foundEncryptedAttachmentName, symmetricKeyForAttachment);
            }



        } catch (Exception ex) {
            LOGGER.error("Exception while parsing decrypted message content", ex);
            // IOExceptions pass through unchanged; any other failure, such as a missing "\">" or
            // "</", is wrapped.
            throw ex instanceof IOException ? (IOException) ex : new IOException("Exception while parsing decrypted message content", ex);
        }

        return parsingResult;
    }

    /**
     * Values inside an EncryptedKey element become encrypted keys, and the first value outside all
     * of them becomes the message content.
     */
    private static void updateResultWithEncryptedKeysAndMessageContent(EncryptedMessage parsingResult, String encryptedMessageString){
        List<Integer> cipherValueStartIndexes = new ArrayList<>();
        // Each CipherValue element gives an opening and a closing match; the loop records the
        // position after the opening one, skips the closing one, and throws if the closing one is
        // absent.
        int nextCipherValueIndex = encryptedMessageString.indexOf("CipherValue>");
        int runningIndexMarker = 0;
        while(nextCipherValueIndex > 0){
            runningIndexMarker += nextCipherValueIndex + "CipherValue>".length();
            cipherValueStartIndexes.add(runningIndexMarker);
            nextCipherValueIndex = encryptedMessageString.substring(runningIndexMarker).indexOf("CipherValue>");
            if(nextCipherValueIndex < 0){
                throw new RuntimeException("No closing tag found for cipher value");
            }
            runningIndexMarker += nextCipherValueIndex + "CipherValue>".length();
            nextCipherValueIndex = encryptedMessageString.substring(runningIndexMarker).indexOf("CipherValue>");
        }

        List<Integer> encryptedKeyIndexes = new ArrayList<>();
        // Opening and closing EncryptedKey tags are recorded alike, so index 2i is taken as an
        // opening tag and 2i+1 as its closing tag; no tags, or an odd count, throws.
        int nextEncryptedKeyIndex = encryptedMessageString.indexOf("EncryptedKey>");
        runningIndexMarker = 0;
        while(nextEncryptedKeyIndex > 0){
            runningIndexMarker += nextEncryptedKeyIndex + "EncryptedKey>".length();
            encryptedKeyIndexes.add(runningIndexMarker);
            nextEncryptedKeyIndex = encryptedMessageString.substring(runningIndexMarker).indexOf("EncryptedKey>");
        }

        if(encryptedKeyIndexes.size() == 0 || encryptedKeyIndexes.size() % 2 == 1){
            throw new RuntimeException("Expected positive even number of encrypted key tags but found " + encryptedKeyIndexes.size());
        }

        boolean isMessageContentIndexFound = false;
        boolean isEncryptedKeyValue = false;
        // For example, in
        // "<EncryptedKey><CipherValue>K1</CipherValue></EncryptedKey><CipherValue>M</CipherValue>"
        // the key range is 14 to 58 and the values start at 27 and 71, so "K1" becomes a key and
        // "M" the content; each value ends at the next "<".
        for(int cipherValueStartIndex : cipherValueStartIndexes){
            final var cipherValueEnd = cipherValueStartIndex + encryptedMessageString.substring(cipherValueStartIndex).indexOf("<");

            for(int i=0; i< encryptedKeyIndexes.size()/2; i++){
                final var startKeyIndex = encryptedKeyIndexes.get(2*i);
                final var endKeyIndex = encryptedKeyIndexes.get(2*i + 1);

                if(startKeyIndex < cipherValueStartIndex &&  cipherValueStartIndex < endKeyIndex){
                    parsingResult.getEncryptedKeys().add(encryptedMessageString.substring(cipherValueStartIndex, cipherValueEnd));
                    isEncryptedKeyValue = true;
                    break;
                }
            }
            if(isEncryptedKeyValue) {
                isEncryptedKeyValue = false;
                continue;
            }

            // Later values outside every key range are ignored.
            if(isMessageContentIndexFound) continue;

            parsingResult.setMessageContent(encryptedMessageString.substring(cipherValueStartIndex, cipherValueEnd));
            isMessageContentIndexFound = true;

        }
    }

}
