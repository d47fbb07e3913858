package com.norravio.fydlox.common.parsers;

import com.norravio.fydlox.ben.constants.CertValidationOnlineResult;
import com.norravio.fydlox.ben.message.CertificateHelpers;
import com.norravio.fydlox.ben.message.dto.Inspection;
import com.norravio.fydlox.ben.message.dto.ProcessCard;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML documents of beA and beN messages. Elements are matched by local name, whatever
 * their namespace or prefix. Null, blank or malformed input gives null (lists: empty); no method
 * throws a checked exception. Expected elements:
 * <ul>
 * <li><b>XJustiz message</b> (xjustiz_nachricht.xml, e.g. nachricht.gds.uebermittlungSchriftgutobjekte.0005005,
 * namespace http://www.xjustiz.de): nachrichtenkopf/aktenzeichen.absender and
 * nachrichtenkopf/aktenzeichen.empfaenger (several are joined with ", "); subject from
 * nachrichtenkopf/betreff, else the standard's grunddaten/verfahrensdaten/instanzdaten/kurzrubrum;
 * processing number from grunddaten/verfahrensdaten/verfahrensnummer; confidential when any
 * vertraulichkeitsstufe (nachrichtenkopf/vertraulichkeit, akte, dokument) holds a code.</li>
 * <li><b>Visiting card</b> (visitenkarte.xml, beA business card): Visitenkarte with SAFE_ID, Titel,
 * Vorname, Nachname, Organisation and Ort. The name is "Titel Vorname Nachname", or Organisation
 * when those are empty.</li>
 * <li><b>VHN</b> (vhn.xml): any root holding a Visitenkarte element (besides
 * Sicherer_Uebermittlungsweg, which MessageProcessor reads itself).</li>
 * <li><b>OSCI 1.2 envelope</b> (soap:Envelope, header osci:NonIntermediaryCertificates): each
 * certificate as ds:X509Data/ds:X509Certificate (Base64 DER) inside CipherCertificateOriginator
 * (sender), CipherCertificateAddressee (recipient), CipherCertificateOtherAuthor (authors),
 * CipherCertificateOtherReader (readers), SignatureCertificateOriginator and
 * SignatureCertificateOtherAuthor (signers).</li>
 * <li><b>OSCI 1.2 process card</b>: ProcessCardBundle with MessageId (Base64),
 * ProcessCard/Creation and ProcessCard/Reception (each a Plain xs:dateTime), and
 * InspectionReport/Inspection elements with Timestamp/Plain, X509SerialNumber (decimal), CertType,
 * MathResult (ok|indeterminate|corrupted), OfflineResult (valid|invalid|...) and OnlineResult
 * (valid|invalid|..., attribute Type = OCSP or CRL).</li>
 * </ul>
 */
public class XmlParser {

    private static final Logger LOGGER = LogManager.getLogger(XmlParser.class);

    private XmlParser() {
    }

    // =========================================================================
    // XJustiz message
    // =========================================================================

    public static String extractSubjectFromXjustiz(String xjustizXml) {
        // betreff is tried across the whole document first; kurzrubrum only when no betreff has
        // non-blank text.
        return firstText(parse(xjustizXml), "betreff", "kurzrubrum");
    }

    /**
     * The beN name of {@link #extractSubjectFromXjustiz}; both read the same XJustiz message.
     */
    public static String extractSubjectFromXjustizMessageXml(String xjustizXml) {
        return extractSubjectFromXjustiz(xjustizXml);
    }

    public static String extractSenderReferenceFromXjustiz(String xjustizXml) {
        // Every matching element counts: "1 O 23/24" and "4 U 5/25" give "1 O 23/24, 4 U 5/25";
        // none gives null.
        return joinedTexts(parse(xjustizXml), "aktenzeichen.absender");
    }

    public static String extractRecipientReferenceFromXjustiz(String xjustizXml) {
        return joinedTexts(parse(xjustizXml), "aktenzeichen.empfaenger");
    }

    public static String extractProcessingNumberFromXjustiz(String xjustizXml) {
        return firstText(parse(xjustizXml), "verfahrensnummer");
    }

    public static boolean isConfidentialXjustizMessage(String xjustizXml) {
        // Any non-blank vertraulichkeitsstufe makes the message confidential; its code value is
        // not checked. Unreadable input gives false.
        return firstText(parse(xjustizXml), "vertraulichkeitsstufe") != null;
    }

    // =========================================================================
    // Visiting card and VHN
    // =========================================================================

    /**
     * The Visitenkarte element of the VHN as XML text, or null when it has none.
     */
    public static String extractVisitingCardFromVhnXml(String vhnXml) {
        // The search includes the root, so a document whose root is a Visitenkarte returns the
        // whole document.
        Element card = first(parse(vhnXml), "Visitenkarte");
        if (card == null) {
            return null;
        }
        try {
            // A new transformer on every call, because Transformer instances must not be shared
            // between threads.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Without an XML declaration the result can be parsed again or embedded as a fragment.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(card), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            // Any failure here reaches the caller only as null.
            LOGGER.warn("Could not extract the visiting card from the VHN", e);
            return null;
        }
    }

    /**
     * The card holder's name; may be blank.
     */
    public static String extractNameFromVisitingCard(String visitingCardXml) {
        // Null for unreadable input; blank when the card has no name parts and no Organisation.
        return nameOf(visitingCard(parse(visitingCardXml)));
    }

    public static String extractSafeIdFromVisitingCard(String visitingCardXml) {
        return firstText(visitingCard(parse(visitingCardXml)), "SAFE_ID");
    }

    /**
     * "Name, Ort" of a business card or of the visiting card inside a VHN; never null.
     */
    public static String extractSenderFromBusinessCard(String businessCardXml) {
        Element card = visitingCard(parse(businessCardXml));
        // A null name becomes "", so the result is never null.
        String name = Objects.toString(nameOf(card), "");
        String city = firstText(card, "Ort");
        // The city is added only to a non-empty name: "Example Office" and "Hamburg" give "Example
        // Office, Hamburg"; with no name the result is "", even when a city is set.
        return city == null || name.isEmpty() ? name : name + ", " + city;
    }

    private static Element visitingCard(Document document) {
        Element card = first(document, "Visitenkarte");
        // Falls back to the root element, so a card whose root has another name is still read;
        // only a null document gives null.
        return card != null || document == null ? card : document.getDocumentElement();
    }

    private static String nameOf(Element card) {
        if (card == null) {
            return null;
        }
        // Blank parts are skipped, so there are no double spaces: with only Vorname and Nachname
        // set, the result is "Vorname Nachname".
        String name = joinNonBlank(" ", firstText(card, "Titel"), firstText(card, "Vorname"), firstText(card, "Nachname"));
        // Organisation is used only when all three name parts are blank; a missing Organisation
        // gives "".
        return name.isEmpty() ? Objects.toString(firstText(card, "Organisation"), "") : name;
    }

    // =========================================================================
    // OSCI envelope certificates
    // =========================================================================

    public static Document getDocumentFromXml(String xml) {
        // Null for blank or unparseable XML; the extract methods below accept null and return null
        // or an empty list.
        return parse(xml);
    }

    public static String extractSenderCertificate(Document envelope) {
        // Only the first originator certificate counts; null when there is none.
        return certificates(envelope, "CipherCertificateOriginator").stream().findFirst().orElse(null);
    }

    public static String extractRecipientCertificate(Document envelope) {
        return certificates(envelope, "CipherCertificateAddressee").stream().findFirst().orElse(null);
    }

    public static List<String> extractAuthorCertificates(Document envelope) {
        return certificates(envelope, "CipherCertificateOtherAuthor");
    }

    public static List<String> extractReaderCertificates(Document envelope) {
        return certificates(envelope, "CipherCertificateOtherReader");
    }

    public static List<String> extractSignerCertificates(Document envelope) {
        // Originator signers come before other-author signers, each group in document order.
        return certificates(envelope, "SignatureCertificateOriginator", "SignatureCertificateOtherAuthor");
    }

    /**
     * Base64 certificates (whitespace removed) inside the named containers, in document order.
     */
    private static List<String> certificates(Document envelope, String... containerNames) {
        List<String> result = new ArrayList<>();
        for (String containerName : containerNames) {
            for (Element container : elements(envelope, containerName)) {
                // Takes only the first X509Certificate with non-blank text in each container.
                String certificate = firstText(container, "X509Certificate");
                if (certificate != null) {
                    // Whitespace is removed because the Base64 text in the envelope may be wrapped
                    // over several lines.
                    result.add(StringUtils.deleteWhitespace(certificate));
                }
            }
        }
        return result;
    }

    // =========================================================================
    // OSCI process card
    // =========================================================================

    /**
     * Never null: without a readable card the message id is "" and there are no inspections.
     * Inspections are keyed by certificate serial number.
     */
    public static ProcessCard parseProcessCardString(String rawProcessCard) {
        ProcessCard processCard = new ProcessCard();
        // Starts as an empty map, so callers can read it even for an unreadable card.
        processCard.setInspections(new HashMap<>());
        Document document = parse(rawProcessCard);
        processCard.setMessageId(Objects.toString(firstText(document, "MessageId"), ""));
        processCard.setCreationTime(timestamp(first(document, "Creation")));
        processCard.setReceptionTime(timestamp(first(document, "Reception")));
        for (Element element : elements(document, "Inspection")) {
            String serial = firstText(element, "X509SerialNumber");
            // isNumeric rejects null, "" and signs, so only digits reach BigInteger.
            if (!StringUtils.isNumeric(serial)) {
                LOGGER.warn("Skipping inspection with unusable serial number '{}'", serial);
                continue;
            }
            // A later inspection with the same serial number replaces the earlier one.
            processCard.getInspections().put(new BigInteger(serial), toInspection(element));
        }
        return processCard;
    }

    private static Inspection toInspection(Element element) {
        Inspection inspection = new Inspection();
        inspection.setTimestamp(timestamp(first(element, "Timestamp")));
        inspection.setCertType(firstText(element, "CertType"));
        inspection.setMathResultFromString(firstText(element, "MathResult"));
        inspection.setOfflineResultFromString(firstText(element, "OfflineResult"));
        inspection.setOnlineResult(onlineResult(elements(element, "OnlineResult")));
        // Must stay after the setters above, because it is given the filled-in inspection.
        inspection.setOverallValidationResult(CertificateHelpers.computeOverallResult(inspection));
        return inspection;
    }

    /**
     * Any invalid online check wins; otherwise the first valid one by its Type (OCSP or CRL);
     * otherwise UNKNOWN.
     */
    private static CertValidationOnlineResult onlineResult(List<Element> results) {
        CertValidationOnlineResult found = CertValidationOnlineResult.UNKNOWN;
        for (Element result : results) {
            // An element's text content is "" rather than null, so trim() cannot fail here.
            String value = result.getTextContent().trim();
            String type = result.getAttribute("Type");
            if ("invalid".equalsIgnoreCase(value)) {
                // Returns at once, so one invalid result decides whatever order the results come
                // in.
                return CertValidationOnlineResult.INVALID;
            } else if ("valid".equalsIgnoreCase(value) && found == CertValidationOnlineResult.UNKNOWN) {
                // Only the first valid result sets the value, and only with Type OCSP or CRL; a
                // valid one with another Type leaves UNKNOWN for later results.
                if ("OCSP".equalsIgnoreCase(type)) {
                    found = CertValidationOnlineResult.OSCP_VALID;
                } else if ("CRL".equalsIgnoreCase(type)) {
                    found = CertValidationOnlineResult.CRL_VALID;
                }
            }
        }
        return found;
    }

    /**
     * The xs:dateTime of the element's Plain child, or of the element itself.
     */
    private static XMLGregorianCalendar timestamp(Element element) {
        // A null element gives null here, because no elements are found under it.
        String text = firstText(element, "Plain");
        if (text == null && element != null) {
            text = StringUtils.trimToNull(element.getTextContent());
        }
        if (text == null) {
            return null;
        }
        try {
            // Expects a lexical xs:dateTime; an offset, if present, is kept.
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(text);
        } catch (Exception e) {
            // Any failure leaves the field null instead of failing the whole card.
            LOGGER.warn("Invalid timestamp '{}' in process card", text);
            return null;
        }
    }

    // =========================================================================
    // DOM helpers
    // =========================================================================

    /**
     * Parses namespace-aware; a document with undeclared prefixes is parsed again without
     * namespaces. DOCTYPE declarations are refused.
     */
    private static Document parse(String xml) {
        // Null, empty or whitespace-only input returns null without a log entry.
        if (StringUtils.isBlank(xml)) {
            return null;
        }
        Exception failure = null;
        // A prefix with no declaration fails the namespace-aware pass; the second pass reads it as
        // part of a plain name.
        for (boolean namespaceAware : new boolean[] {true, false}) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(namespaceAware);
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                // If the parser lacks this feature, setFeature throws, both passes fail and every
                // call returns null.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                // DefaultHandler ignores warnings and recoverable errors instead of printing them;
                // fatal errors still throw.
                builder.setErrorHandler(new DefaultHandler());
                return builder.parse(new InputSource(new StringReader(xml)));
            } catch (Exception e) {
                failure = e;
            }
        }
        // Reached only after both passes failed, so failure is set; only the last failure is
        // logged.
        LOGGER.warn("Could not parse XML: {}", failure.getMessage());
        return null;
    }

    private static String localName(Node node) {
        // Without namespaces getLocalName() is null, so the prefix is cut from the qualified name:
        // "ds:X509Certificate" gives "X509Certificate".
        String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        // For a name with no colon, indexOf gives -1 and substring(0) keeps the whole name.
        return name.substring(name.indexOf(':') + 1);
    }

    /**
     * Descendant elements with the local name, in document order.
     */
    private static List<Element> elements(Node root, String localName) {
        List<Element> result = new ArrayList<>();
        if (root == null) {
            return result;
        }
        // From a Document the root element is included; from an Element only its descendants are
        // included, not the element itself.
        NodeList all = root instanceof Document document
                ? document.getElementsByTagName("*") : ((Element) root).getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            // The match is case-sensitive.
            if (localName.equals(localName(all.item(i)))) {
                result.add((Element) all.item(i));
            }
        }
        return result;
    }

    private static Element first(Node root, String localName) {
        List<Element> found = elements(root, localName);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Trimmed text of the first element, by the first name that has one with non-blank text.
     */
    private static String firstText(Node root, String... localNames) {
        for (String localName : localNames) {
            for (Element element : elements(root, localName)) {
                // Text content joins all descendant text, so a container's text includes that of
                // its child elements.
                String text = StringUtils.trimToNull(element.getTextContent());
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private static String joinedTexts(Node root, String localName) {
        // Texts are trimmed and empty ones dropped before joining; null when none is left.
        String joined = elements(root, localName).stream()
                .map(element -> element.getTextContent().trim())
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.joining(", "));
        return joined.isEmpty() ? null : joined;
    }

    private static String joinNonBlank(String separator, String... parts) {
        // isNotBlank(null) is false, so null parts are skipped too; all-blank parts give "".
        return Arrays.stream(parts).filter(StringUtils::isNotBlank).collect(Collectors.joining(separator));
    }
}
