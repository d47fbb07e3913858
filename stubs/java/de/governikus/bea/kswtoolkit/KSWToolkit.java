/*
 * Stand-in for the beA SDK's KSWToolkit: the toolkit's entry point (configuration, message and
 * attachment decryption, validation). A message's key is its first encrypted object's key,
 * encrypted under the session key (iv || ciphertext || tag); the message's content container
 * (XML: betreff, aktenzeichen.absender, aktenzeichen.empfaenger, eeb.angefordert and the sender's
 * Visitenkarte) and its attachments (iv || ciphertext || tag) are encrypted under that key.
 * Validation runs locally: no validation service is stood in, so validationApi is not used.
 */
package de.governikus.bea.kswtoolkit;

import de.brak.bea.application.dto.converter.EncryptedObjectConverterUtil;
import de.brak.bea.application.dto.encryption.EncryptedObject;
import de.brak.bea.application.dto.soap.dto.AttachmentSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageResponseSoapDTO;
import de.brak.bea.application.dto.soap.dto.Vhn2AttachmentSoapDTO;
import de.brak.bea.application.dto.soap.types.GetConfigurationResponse;
import de.brak.bea.ksw_validation.dto.v1.ValidationApi;
import de.governikus.bea.beaPayload.kanzleisoftware.KanzleiMessage;
import de.governikus.bea.beaToolkit.ManufacturerConfigDTO;
import de.governikus.bea.beaToolkit.crypto.handler.AESHandler;
import de.governikus.bea.kswtoolkit.exceptions.KSWToolkitErrorCode;
import de.governikus.bea.kswtoolkit.exceptions.KSWToolkitException;
import de.governikus.bea.kswtoolkit.payload.AttachmentPayload;
import de.governikus.bea.kswtoolkit.payload.DecryptMessagePayload;
import de.governikus.bea.kswtoolkit.payload.ValidateMessagePayload;
import de.governikus.bea.kswtoolkit.validation.result.ValidateMessageResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.Setter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A single shared instance, whose Lombok setters fill its configuration fields, decrypts and
 * checks messages. Every decryption first recovers the message key in messageKey, which tries each
 * key copy of the first encrypted object with the caller's session-key handler and rethrows the
 * last refusal when none opens. decryptMessage joins all encrypted objects into one XML text
 * before parsing, then takes the first element of each local name in any namespace, with an absent
 * element giving an empty string. validateMessage collects report lines, listing attachments
 * without data as not loaded, and draws them on a single PDF page with characters outside 0x20 to
 * 0xFF replaced by '?'.
 */
@Setter
public final class KSWToolkit {

    private static final KSWToolkit INSTANCE = new KSWToolkit();

    private KSWCommunicator communicator;
    private GetConfigurationResponse beaManufacturerConfig;
    private ManufacturerConfigDTO[] kSWManufacturerConfig;
    private String attachmentHashAlgorithm;
    private GetConfigurationResponse encryptionConfiguration;

    private KSWToolkit() {
    }

    public static KSWToolkit getInstance() {
        return INSTANCE;
    }

    /** Decrypts the message's content container into subject, metadata and business card. */
    public KanzleiMessage decryptMessage(DecryptMessagePayload payload) throws KSWToolkitException {
        MessageResponseSoapDTO message = payload.getMessage();
        StringBuilder content = new StringBuilder();
        try {
            AESHandler messageKey = new AESHandler(messageKey(payload.getAesHandler(), message));
            for (var soapObject : message.getEncryptedObject()) {
                EncryptedObject object = EncryptedObjectConverterUtil.convertToDTO(soapObject);
                content.append(new String(messageKey.decrypt(object.getIv(), object.getEnc_data(), object.getTag(),
                        message.getSymEncAlgorithm()), StandardCharsets.UTF_8));
            }
            Document coco = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(content.toString())));
            Element card = first(coco, "Visitenkarte");
            return new KanzleiMessage(text(coco, "betreff"), card == null ? "" : cardHtml(card), card == null ? "" : xml(card),
                    new KanzleiMessage.MetaData(Boolean.parseBoolean(text(coco, "eeb.angefordert")),
                            text(coco, "aktenzeichen.absender"), text(coco, "aktenzeichen.empfaenger")));
        } catch (Exception e) {
            throw new KSWToolkitException(KSWToolkitErrorCode.DECRYPTION_EXCEPTION);
        }
    }

    /** Decrypts the attachment into a temporary file named like the attachment. */
    public File decryptAttachment(AttachmentPayload payload) throws KSWToolkitException {
        byte[] plain = decrypt(payload.getAesHandler(), payload.getMessage(), payload.getAttachment());
        try {
            Path folder = Files.createTempDirectory("bea-attachment-");
            folder.toFile().deleteOnExit();
            Path file = folder.resolve(Path.of(payload.getAttachment().getReference()).getFileName().toString());
            return Files.write(file, plain).toFile();
        } catch (IOException e) {
            throw new KSWToolkitException(KSWToolkitErrorCode.IO_EXCEPTION);
        }
    }

    /**
     * Checks the message locally: the digest of each attachment and the sender's signature of the
     * VHN (vhn.xml with its detached CMS signature vhn.xml.p7s). Gives a PDF report and the VHN
     * check as XML.
     */
    public ValidateMessageResult validateMessage(ValidationApi validationApi, ValidateMessagePayload payload)
            throws KSWToolkitException {
        MessageResponseSoapDTO message = payload.getMessage();
        List<String> lines = new ArrayList<>(List.of("Pruefprotokoll der Nachricht " + message.getMessageId(), ""));
        for (AttachmentSoapDTO attachment : payload.getAttachments()) {
            lines.add(attachment.getReference() + ": " + (attachment.getData() == null ? "nicht geladen"
                    : "SHA-256 " + sha256(decrypt(payload.getAesHandler(), message, attachment))));
        }
        Optional<byte[]> vhn = vhn2(message, "vhn.xml");
        Optional<byte[]> signature = vhn2(message, "vhn.xml.p7s");
        String signer = vhn.isPresent() && signature.isPresent() ? verifiedSigner(vhn.get(), signature.get()) : null;
        String indication = vhn.isEmpty() ? "NO_VHN" : signer != null ? "TOTAL_PASSED" : "TOTAL_FAILED";
        lines.add("");
        lines.add("Herkunftsnachweis (VHN): " + indication + (signer == null ? "" : ", signiert von " + signer));
        String etsi = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ValidationReport><SignatureValidationReport>"
                + "<SignedObject>vhn.xml</SignedObject><Signer>" + escape(signer == null ? "" : signer) + "</Signer>"
                + "<Indication>" + indication + "</Indication></SignatureValidationReport></ValidationReport>\n";
        return new ValidateMessageResult(pdf(lines), new ValidateMessageResult.VhnValidationResult(etsi));
    }

    private static byte[] messageKey(AESHandler sessionKey, MessageResponseSoapDTO message) throws GeneralSecurityException {
        EncryptedObject object = EncryptedObjectConverterUtil.convertToDTO(message.getEncryptedObject().get(0));
        // the copy of the message key that the session key opens (AES-GCM refuses the others)
        GeneralSecurityException refused = new GeneralSecurityException("no message key for this session");
        for (EncryptedObject.EncKeyInfo keyInfo : object.getEncKeyInfo()) {
            try {
                return sessionKey.decrypt(keyInfo.getEncKey());
            } catch (GeneralSecurityException e) {
                refused = e;
            }
        }
        throw refused;
    }

    private static byte[] decrypt(AESHandler sessionKey, MessageResponseSoapDTO message, AttachmentSoapDTO attachment)
            throws KSWToolkitException {
        try {
            return new AESHandler(messageKey(sessionKey, message)).decrypt(attachment.getData());
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new KSWToolkitException(KSWToolkitErrorCode.DECRYPTION_EXCEPTION);
        }
    }

    private static Optional<byte[]> vhn2(MessageResponseSoapDTO message, String reference) {
        return message.getVhn2Attachments().stream().filter(a -> reference.equals(a.getReference()))
                .map(Vhn2AttachmentSoapDTO::getData).findFirst();
    }

    /** The subject of the certificate whose signature of the data verifies, or null. */
    private static String verifiedSigner(byte[] data, byte[] signature) {
        try {
            CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data), signature);
            for (SignerInformation signer : signed.getSignerInfos()) {
                for (Object holder : signed.getCertificates().getMatches(signer.getSID())) {
                    if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build((X509CertificateHolder) holder))) {
                        return ((X509CertificateHolder) holder).getSubject().toString();
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] pdf(List<String> lines) throws KSWToolkitException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 9);
                text.setLeading(13);
                text.newLineAtOffset(40, 750);
                for (String line : lines) {
                    text.showText(line.replaceAll("[^\\x20-\\xFF]", "?"));
                    text.newLine();
                }
                text.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new KSWToolkitException(KSWToolkitErrorCode.IO_EXCEPTION);
        }
    }

    /** The business card as a small HTML table of its fields. */
    private static String cardHtml(Element card) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>Visitenkarte</title></head>"
                + "<body><h1>Visitenkarte</h1><table>");
        for (Node child = card.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element field && !field.getTextContent().isBlank()) {
                html.append("<tr><th>").append(escape(field.getLocalName().replace('_', ' '))).append("</th><td>")
                        .append(escape(field.getTextContent().trim())).append("</td></tr>");
            }
        }
        return html.append("</table></body></html>").toString();
    }

    private static String xml(Element element) throws TransformerException {
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(out));
        return out.toString();
    }

    private static Element first(Document document, String localName) {
        return (Element) document.getElementsByTagNameNS("*", localName).item(0);
    }

    /** The element's trimmed text, "" when it is missing. */
    private static String text(Document document, String localName) {
        Element element = first(document, localName);
        return element == null ? "" : element.getTextContent().trim();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
