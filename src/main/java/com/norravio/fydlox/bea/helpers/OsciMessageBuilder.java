/*
 * Turns a received message response into an OSCI content-data XML file on disk. buildOsciMessage
 * decrypts every encrypted object with this mailbox's copy of the message key and strips the XML
 * declaration and the EncryptedData blocks. It then gathers the certificates, the Base64 message
 * id, an inspection report, the creation time and the subject, and feeds them to the
 * oscicontentdata.ftl FreeMarker template. The static FreeMarker configuration is shared by both
 * templates and loads them from the classpath folder /osci/. Output is rendered to a temporary
 * file, copied line by line to the target with CRLF endings, and the temporary file is then
 * deleted.
 */
package com.norravio.fydlox.bea.helpers;

import com.fasterxml.jackson.databind.util.StdDateFormat;

import de.brak.bea.application.dto.converter.EncryptedObjectConverterUtil;
import de.brak.bea.application.dto.encryption.EncryptedObject;
import de.brak.bea.application.dto.rest.MessageDTO;
import de.brak.bea.application.dto.soap.dto.EncKeyInfoSoapDTO;
import de.brak.bea.application.dto.soap.dto.EncryptedObjectSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageResponseSoapDTO;
import de.brak.bea.application.dto.soap.dto.Vhn2AttachmentSoapDTO;
import de.brak.bea.osci.model.CoCoAttachmentMetaData;
import de.brak.bea.osci.vhn2.service.impl.Vhn2CoCoCreatorImpl;
import de.governikus.bea.beaToolkit.crypto.handler.AESHandler;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OsciMessageBuilder {

    private static final Logger LOGGER = LogManager.getLogger(OsciMessageBuilder.class);

    /**
     * The reluctant .*? with DOTALL matches each EncryptedData element on its own across line
     * breaks; a greedy match would remove everything from the first opening tag to the last
     * closing tag.
     */
    private static final Pattern XMLENC_PATTERN =
            Pattern.compile("<xenc:EncryptedData.*?</xenc:EncryptedData>", Pattern.DOTALL);

    /**
     * #CERT# is replaced by the Base64 of a DER-encoded certificate; the other two fragments embed
     * this block.
     */
    private static final String CERTIFICATE_EXPORT_XML =
            "\t<ds:X509Data>\n" +
                    "\t\t<ds:X509Certificate>#CERT#</ds:X509Certificate>\n" +
                    "\t</ds:X509Data>\n";

    private static final String SIGNATURE_CERTIFICATE_ORIGINATOR_XML =
            "<osci:SignatureCertificateOriginator Id=\"originator_signature\">\n" +
                    CERTIFICATE_EXPORT_XML +
                    "</osci:SignatureCertificateOriginator>\n";

    /**
     * #REFID# receives the id derived in buildCipherCertificateXmls, for example
     * author1_cipher_3fa0.
     */
    private static final String CIPHER_CERTIFICATE_OTHER_AUTHOR_XML =
            "<osci:CipherCertificateOtherAuthor Id=\"#REFID#\">\n" +
                    CERTIFICATE_EXPORT_XML +
                    "</osci:CipherCertificateOtherAuthor>\n";

    private static final Configuration FREEMARKER_CFG = new Configuration(Configuration.VERSION_2_3_23);

    private final Vhn2CoCoCreatorImpl vhn2CoCoCreator = new Vhn2CoCoCreatorImpl(StandardCharsets.UTF_8);

    static {
        // Template names such as inspectionReport.ftl are resolved relative to /osci/ on this
        // class's classpath.
        TemplateLoader templateLoader = new ClassTemplateLoader(OsciMessageBuilder.class, "/osci/");
        FREEMARKER_CFG.setDefaultEncoding("UTF-8");
        FREEMARKER_CFG.setOutputEncoding("UTF-8");
        FREEMARKER_CFG.setTemplateLoader(templateLoader);
        // With the ignore handler, a failing template expression is skipped and rendering goes on
        // instead of throwing.
        FREEMARKER_CFG.setTemplateExceptionHandler(TemplateExceptionHandler.IGNORE_HANDLER);
    }

    /**
     * Group 1 excludes the leading '#', so for URI="#author1_signature_3fa0" it captures
     * author1_signature_3fa0.
     */
    private static final Pattern RETRIEVAL_METHOD_PATTERN =
            Pattern.compile("RetrievalMethod\\s+URI=\"#(author\\d+_signature_[a-f0-9]+)\"");

    /**
     * Generates the OSCI XML content data file and writes it with CRLF line endings
     * to the given output path.
     */
    public void buildOsciMessage(MessageResponseSoapDTO messageDto,
                                 AESHandler aesHandler,
                                 XMLGregorianCalendar receptionTime,
                                 String mailboxSafeId,
                                 byte[] authorCipherCert,
                                 Path outputFile) {
        // Every Exception, including a failed decryption or certificate parse, is only logged, so
        // the caller cannot tell from this method whether outputFile was written.
        try {
            // 1. Decrypt content containers and strip encrypted data blocks
            String cocoXml = decryptContentContainers(messageDto, aesHandler, mailboxSafeId);

            // 2. Build VHN coco (empty if no attachments)
            String vhnCocoXml = buildVhnCoco(messageDto);

            // 4. Parse originator certificate for inspection report
            byte[] originatorCertBytes = messageDto.getMetaData().getOriginatorCertificate();
            // Unlike the optional parts, a missing or unparsable originator certificate ends the
            // whole build in the outer catch.
            X509Certificate originatorCert = parseCertificate(originatorCertBytes);

            // 5. Build template context values
            String originatorBase64 = Base64.getEncoder().encodeToString(originatorCert.getEncoded());

            String originatorSignatureXml =
                    SIGNATURE_CERTIFICATE_ORIGINATOR_XML.replace("#CERT#", originatorBase64);

            // Taken from the first encrypted object's key info for this mailbox; when there is
            // none, the originator certificate stands in as addressee.
            byte[] addresseeCertBytes = findAddresseeCertificate(messageDto, mailboxSafeId);
            String addresseeBase64;
            if (addresseeCertBytes != null) {
                addresseeBase64 = Base64.getEncoder().encodeToString(
                        parseCertificate(addresseeCertBytes).getEncoded());
            } else {
                addresseeBase64 = originatorBase64;
            }

            // 6. Build cipher certificate XMLs (for the other author)
            List<String> cipherCertificateXmls = buildCipherCertificateXmls(authorCipherCert, cocoXml);

            // 7. Message ID
            String osciMessageId = messageDto.getOsciMessageId();
            // The OSCI id is preferred; otherwise the numeric message id is used as text, so id 42
            // becomes "42" and then "NDI=".
            byte[] messageIdBytes = osciMessageId != null
                    ? osciMessageId.getBytes(StandardCharsets.UTF_8)
                    : String.valueOf(messageDto.getMessageId()).getBytes(StandardCharsets.UTF_8);
            String messageIdBase64 = Base64.getEncoder().encodeToString(messageIdBytes);

            // 8. Inspection report
            String inspectionReportXml = buildInspectionReport(originatorCert, receptionTime);

            // 9. Creation time
            String creationTime = formatCreationTime(receptionTime);

            // 10. OSCI subject
            String osciSubject = messageDto.getOsciSubject();
            try {
                // Maps an enum constant name to its display name; null gives NullPointerException
                // and an unknown name gives IllegalArgumentException, and in both cases the raw
                // value is kept.
                osciSubject = MessageDTO.OSCISubjectTypeDTO.valueOf(osciSubject).getDisplayName();
            } catch (IllegalArgumentException | NullPointerException e) {
                LOGGER.debug("No OSCI subject mapping for '{}', using raw value", osciSubject);
            }

            // 11. Render template to a temporary file
            File tempFile = File.createTempFile("osci_", ".xml.tmp");
            // The finally block removes the temporary file even when rendering or copying fails.
            try {
                // The writer must be closed, and thus flushed, before step 12 reads the file,
                // which is why its try-with-resources ends first.
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8)) {
                    processOsciTemplate(cocoXml,
                            vhnCocoXml,
                            cipherCertificateXmls,
                            originatorBase64,
                            originatorSignatureXml,
                            addresseeBase64,
                            messageIdBase64,
                            inspectionReportXml,
                            creationTime,
                            osciSubject,
                            writer);
                }

                // 12. Copy with CRLF line endings to target location
                rewriteWithCrlfLineEndings(tempFile, outputFile);
            } finally {
                // The boolean result is ignored, so a file that cannot be deleted stays behind
                // silently.
                tempFile.delete();
            }

            LOGGER.info("Generated OSCI message file: {}", outputFile);
        } catch (Exception e) {
            LOGGER.error("Failed to generate OSCI message file for message {}", messageDto.getMessageId(), e);
        }
    }

    /**
     * For each encrypted object, the session handler opens this mailbox's message key, and a new
     * AES handler built on that key decrypts the data with its IV, tag and the message's symmetric
     * algorithm. The plaintexts are joined in list order before cleanup.
     */
    private String decryptContentContainers(MessageResponseSoapDTO messageDto, AESHandler aesHandler,
                                            String mailboxSafeId) throws Exception {
        StringBuilder cocoXml = new StringBuilder();
        // An empty list gives an empty coco string; a null list throws and is caught by
        // buildOsciMessage.
        for (EncryptedObjectSoapDTO encObjSoap : messageDto.getEncryptedObject()) {
            EncryptedObject encObj = EncryptedObjectConverterUtil.convertToDTO(encObjSoap);
            // The message key is encrypted for each party; this mailbox's copy is the one its
            // session key opens.
            byte[] messageKey = aesHandler.decrypt(findMailboxKeyInfo(encObjSoap.getEncKeyInfo(), mailboxSafeId).getEncKey());
            AESHandler messageAesHandler = new AESHandler(messageKey);
            byte[] decryptedBytes = messageAesHandler.decrypt(encObj.getIv(),
                    encObj.getEnc_data(), encObj.getTag(), messageDto.getSymEncAlgorithm());
            cocoXml.append(new String(decryptedBytes, StandardCharsets.UTF_8));
        }
        return prepareOsciMessage(cocoXml.toString());
    }

    /**
     * Only a declaration at the very start of the joined text is removed, cut at its first '>':
     * "<?xml version=\"1.0\"?><a/>" becomes "<a/>". Every EncryptedData block is then deleted
     * wherever it occurs.
     */
    private String prepareOsciMessage(String xml) {
        String result = xml;
        if (result.startsWith("<?xml")) {
            result = result.substring(result.indexOf(">") + 1);
        }
        return XMLENC_PATTERN.matcher(result).replaceAll("");
    }

    /**
     * Builds the VHN coco XML from the message's vhn2Attachments metadata.
     * Returns an empty string if the message has no VHN attachments.
     */
    private String buildVhnCoco(MessageResponseSoapDTO messageDto) {
        // Any failure yields an empty string, so the OSCI file is still built without VHN content.
        try {
            List<Vhn2AttachmentSoapDTO> vhn2Attachments = messageDto.getVhn2Attachments();
            if (vhn2Attachments == null || vhn2Attachments.isEmpty()) {
                return "";
            }
            List<CoCoAttachmentMetaData> metaDataList = new ArrayList<>();
            for (Vhn2AttachmentSoapDTO vhn2Att : vhn2Attachments) {
                CoCoAttachmentMetaData metaData = new CoCoAttachmentMetaData();
                // Only the reference is carried over from each attachment; no other metadata field
                // is set.
                metaData.setReference(vhn2Att.getReference());
                metaDataList.add(metaData);
            }
            return vhn2CoCoCreator.getVhnCoco(metaDataList);
        } catch (Exception e) {
            LOGGER.error("Failed to build VHN coco XML", e);
            return "";
        }
    }

    /**
     * Only the first encrypted object's key infos are searched. Null is returned when the objects
     * or key infos are missing or empty, which triggers the originator fallback in
     * buildOsciMessage.
     */
    private byte[] findAddresseeCertificate(MessageResponseSoapDTO messageDto, String mailboxSafeId) {
        List<EncryptedObjectSoapDTO> encObjects = messageDto.getEncryptedObject();
        if (encObjects == null || encObjects.isEmpty()) return null;
        List<EncKeyInfoSoapDTO> keyInfos = encObjects.get(0).getEncKeyInfo();
        if (keyInfos == null || keyInfos.isEmpty()) return null;
        return findMailboxKeyInfo(keyInfos, mailboxSafeId).getEncCertificate();
    }

    /** The key info addressed to the mailbox's SAFE-ID, else the first one. */
    private EncKeyInfoSoapDTO findMailboxKeyInfo(List<EncKeyInfoSoapDTO> keyInfos, String mailboxSafeId) {
        // A null SAFE-ID skips the search and falls through to the first entry.
        if (mailboxSafeId != null) {
            for (EncKeyInfoSoapDTO keyInfo : keyInfos) {
                if (mailboxSafeId.equals(keyInfo.getSafeId())) {
                    return keyInfo;
                }
            }
        }
        // An empty list throws IndexOutOfBoundsException here; findAddresseeCertificate checks for
        // that first.
        return keyInfos.get(0);
    }

    /**
     * An empty result means the template gets no CipherCertificateOtherAuthor block; at most one
     * entry is ever added.
     */
    private List<String> buildCipherCertificateXmls(byte[] authorCipherCert, String cocoXml) {
        List<String> result = new ArrayList<>();
        if (authorCipherCert == null) {
            LOGGER.debug("No author cipher certificate provided");
            return result;
        }

        // Derive cipher ID from the coco signing block's RetrievalMethod
        String cipherRefId = "author_cipher";
        Matcher matcher = RETRIEVAL_METHOD_PATTERN.matcher(cocoXml);
        if (matcher.find()) {
            // author1_signature_3fa0 becomes author1_cipher_3fa0, tying the cipher certificate id
            // to the signing block's id.
            cipherRefId = matcher.group(1).replace("_signature_", "_cipher_");
        }

        try {
            String certBase64 = Base64.getEncoder().encodeToString(
                    parseCertificate(authorCipherCert).getEncoded());
            String xml = CIPHER_CERTIFICATE_OTHER_AUTHOR_XML
                    .replace("#REFID#", cipherRefId)
                    .replace("#CERT#", certBase64);
            result.add(xml);
        } catch (Exception e) {
            LOGGER.error("Could not parse author cipher certificate", e);
        }
        return result;
    }

    /**
     * Returns an empty string on any failure, so the template then gets an empty inspection
     * report.
     */
    private String buildInspectionReport(X509Certificate originatorCert, XMLGregorianCalendar receptionTime) {
        try {
            Template template = FREEMARKER_CFG.getTemplate("inspectionReport.ftl");
            Map<String, Object> mapping = new HashMap<>();
            mapping.put("issuerName", originatorCert.getIssuerX500Principal().getName("RFC2253"));
            mapping.put("serialNumber", originatorCert.getSerialNumber().toString());
            // Only the certificate's validity at reception is checked here; the mathematical check
            // needs the issuer's certificate, which is not at hand.
            Date checkDate = receptionTime != null ? receptionTime.toGregorianCalendar().getTime() : new Date();
            // Both bounds are inclusive: a check date exactly equal to notBefore or notAfter
            // counts as valid.
            boolean validAtReception = !checkDate.before(originatorCert.getNotBefore())
                    && !checkDate.after(originatorCert.getNotAfter());
            // The mathematical result is always reported as indeterminate.
            mapping.put("mathResult", "indeterminate");
            mapping.put("offlineResult", validAtReception ? "valid" : "invalid");
            mapping.put("creationTime", formatCreationTime(receptionTime));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing the BufferedWriter at the end of the try block flushes it into the byte
            // buffer; reading the buffer before that could lose buffered text.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
                template.process(mapping, writer);
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.error("Failed to build inspection report", e);
            return "";
        }
    }

    /**
     * Null gives an empty string. Otherwise the instant is rendered in Jackson's ISO-8601 style in
     * the CET zone, so the same instant always gives the same text whatever the JVM default zone.
     */
    private String formatCreationTime(XMLGregorianCalendar receptionTime) {
        if (receptionTime == null) {
            return "";
        }
        Date date = receptionTime.toGregorianCalendar().getTime();
        StdDateFormat stdDateFormat = new StdDateFormat().withTimeZone(TimeZone.getTimeZone("CET"));
        StringBuffer strBuff = new StringBuffer();
        stdDateFormat.format(date, strBuff, null);
        return strBuff.toString();
    }

    /**
     * Each key must match a name used in oscicontentdata.ftl. The signature certificate and MIME
     * attachment lists are always passed empty.
     */
    private void processOsciTemplate(String coco,
                                     String vhnCoco,
                                     List<String> cipherCertificateXmls,
                                     String originatorBase64,
                                     String originatorSignatureXml,
                                     String addresseeBase64,
                                     String messageIdBase64,
                                     String inspectionReportXml,
                                     String creationTime,
                                     String osciSubject,
                                     Writer writerOut) throws TemplateException, IOException {
        Template template = FREEMARKER_CFG.getTemplate("oscicontentdata.ftl");
        Map<String, Object> mapping = new HashMap<>();
        mapping.put("coco", coco);
        mapping.put("vhn", vhnCoco);
        mapping.put("cipher_certificates", cipherCertificateXmls);
        mapping.put("signature_certificates", new ArrayList<String>());
        mapping.put("originator_cert", originatorBase64);
        mapping.put("originator_signature", originatorSignatureXml);
        mapping.put("addressee_cert", addresseeBase64);
        mapping.put("messageIdBase64", messageIdBase64);
        mapping.put("inspectionReport", inspectionReportXml);
        mapping.put("creationTime", creationTime);
        mapping.put("osciSubject", osciSubject);
        mapping.put("mimeattachments", new ArrayList<String>());
        template.process(mapping, writerOut);
    }

    /**
     * readLine strips \n, \r\n or \r, so mixed endings all become CRLF, and a final line without a
     * newline also gets one. Files.newOutputStream creates the target or truncates an existing
     * one.
     */
    private void rewriteWithCrlfLineEndings(File source, Path target) throws IOException {
        try (FileInputStream fis = new FileInputStream(source);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(fis, StandardCharsets.UTF_8));
             OutputStream out = Files.newOutputStream(target)) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * The cast assumes the factory returns an X.509 certificate, which the "X509" type guarantees;
     * malformed bytes raise CertificateException.
     */
    private X509Certificate parseCertificate(byte[] certBytes) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X509")
                .generateCertificate(new ByteArrayInputStream(certBytes));
    }
}
