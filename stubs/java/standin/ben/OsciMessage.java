/*
 * Stand-in (not part of the program) for the OSCI 1.2 messages of the beN mailbox: builds one
 * message of the data folder as the MIME message the XTA server hands out and its process card.
 * The content package and the attachments are encrypted with AES-256-GCM (IV 12 || ciphertext ||
 * tag); the content key is wrapped with RSA-OAEP (SHA-256, MGF1-SHA-256) for the notary's
 * certificate of certificates.yml and for the correspondent (only for the correspondent when
 * message.json says "wrongKey": true). The content package names one key for all attachments.
 * Attachments listed in "signed" get a detached CMS signature "<name>.p7s" of the author. With
 * "vhn": "<issuer CN>" the message carries vhn.xml (the visiting card visitenkarte.xml and whether
 * the VHN property says secure) and its signature vhn.xml.p7s as plain parts, signed with a key
 * whose self-signed certificate has that CN.
 */
package standin.ben;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

final class OsciMessage {

    /** A key pair with its certificate: a correspondent's cipher or signature key. */
    record Party(KeyPair keys, X509Certificate certificate) {
    }

    private static final String BOUNDARY = "MIME_boundary_standin";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final BenData data;
    private final String id;
    private final JSONObject message;
    private final boolean inbound;
    private final X509Certificate notary;
    private final Party correspondent;
    private final Party signer;
    private final Function<String, Party> parties;

    /** parties gives the key of "cipher:<name>" or "signature:<name>", made once per name. */
    OsciMessage(BenData data, String id, Function<String, Party> parties) throws GeneralSecurityException, IOException {
        this.data = data;
        this.id = id;
        this.parties = parties;
        this.message = data.message(id);
        this.inbound = "inbound".equals(message.getString("direction"));
        this.notary = data.notaryCertificate();
        JSONObject notaryData = data.notary();
        String correspondentName = message.getString("correspondentName");
        this.correspondent = parties.apply("cipher:" + correspondentName);
        this.signer = parties.apply("signature:" + (inbound ? correspondentName
                : notaryData.getString("givenName") + " " + notaryData.getString("surname")));
    }

    /** The OSCI MIME message: the SOAP envelope with the encrypted content package, then one part per attachment. */
    byte[] bytes() throws GeneralSecurityException, IOException {
        byte[] contentKey = newKey();
        byte[] attachmentKey = newKey();
        Map<String, byte[]> attachments = attachments();
        StringBuilder content = new StringBuilder("<osci:ContentPackage xmlns:osci=\"http://www.osci.de/2002/04/osci\""
                + " xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">\n");
        for (String name : attachments.keySet()) {
            content.append("<xenc:EncryptedData Id=\"").append(name).append("\"><ds:KeyInfo><ds:MgmtData>")
                    .append(base64(attachmentKey)).append("</ds:MgmtData></ds:KeyInfo><xenc:CipherData><xenc:CipherReference URI=\"cid:")
                    .append(name).append("\"/></xenc:CipherData></xenc:EncryptedData>\n");
        }
        content.append("</osci:ContentPackage>\n");

        StringBuilder mime = new StringBuilder("MIME-Version: 1.0\nContent-Type: Multipart/Related; boundary=\"" + BOUNDARY + "\"; type=text/xml\n\n");
        mime.append("--").append(BOUNDARY).append("\nContent-Type: text/xml; charset=UTF-8\nContent-ID: <osci@").append(id).append(">\n\n");
        mime.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:osci=\"http://www.osci.de/2002/04/osci\""
                + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\">\n<soap:Header>\n<osci:NonIntermediaryCertificates>\n");
        mime.append(certificateElement("CipherCertificateOriginator", originator()));
        mime.append(certificateElement("CipherCertificateAddressee", addressee()));
        mime.append(certificateElement("SignatureCertificateOriginator", signer.certificate()));
        mime.append("</osci:NonIntermediaryCertificates>\n</soap:Header>\n<soap:Body>\n<xenc:EncryptedData MimeType=\"Multipart/Related\">\n"
                + "<xenc:EncryptionMethod Algorithm=\"http://www.w3.org/2009/xmlenc11#aes256-gcm\"/>\n<ds:KeyInfo>\n");
        if (!message.optBoolean("wrongKey")) {
            mime.append(encryptedKey(notary.getPublicKey(), contentKey));
        }
        mime.append(encryptedKey(correspondent.certificate().getPublicKey(), contentKey));
        mime.append("</ds:KeyInfo>\n<xenc:CipherData><xenc:CipherValue>")
                .append(base64(encrypt(contentKey, content.toString().getBytes(StandardCharsets.UTF_8))))
                .append("</xenc:CipherValue></xenc:CipherData>\n</xenc:EncryptedData>\n</soap:Body>\n</soap:Envelope>\n\n");
        for (Map.Entry<String, byte[]> attachment : attachments.entrySet()) {
            mime.append(part(attachment.getKey(), encrypt(attachmentKey, attachment.getValue())));
        }
        if (message.has("vhn")) {
            String vhn = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VHN>\n<Sicherer_Uebermittlungsweg>"
                    + (message.optJSONObject("properties", new JSONObject()).optBoolean("VHN") ? "ja" : "nein") + "</Sicherer_Uebermittlungsweg>\n"
                    + new String(attachments.get("visitenkarte.xml"), StandardCharsets.UTF_8).replaceFirst("<\\?xml[^>]*>\\s*", "") + "</VHN>\n";
            byte[] vhnBytes = vhn.getBytes(StandardCharsets.UTF_8);
            mime.append(part("vhn.xml", vhnBytes)).append(part("vhn.xml.p7s", sign(vhnBytes, parties.apply("signature:" + message.getString("vhn")))));
        }
        mime.append("--").append(BOUNDARY).append("--\n");
        return mime.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The process card bundle in the form the program's XmlParser reads, with one inspection per envelope certificate. */
    String processCard() {
        Instant entry = data.entryTime(id);
        // Creation is always written as exactly one minute before Reception, and
        // RecentModification equals Reception; in a real OSCI process card these are the times the
        // intermediary actually recorded for the message.
        StringBuilder card = new StringBuilder("<osci:ProcessCardBundle xmlns:osci=\"http://www.osci.de/2002/04/osci\">\n<osci:MessageId>")
                .append(base64(UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8)))
                .append("</osci:MessageId>\n<osci:ProcessCard RecentModification=\"").append(time(entry)).append("\">\n")
                .append("<osci:Creation>").append(timestamp(entry.minus(1, ChronoUnit.MINUTES))).append("</osci:Creation>\n")
                .append("<osci:Reception>").append(timestamp(entry)).append("</osci:Reception>\n</osci:ProcessCard>\n<osci:InspectionReport>\n");
        Set<X509Certificate> certificates = new LinkedHashSet<>(List.of(originator(), addressee(), signer.certificate()));
        for (X509Certificate certificate : certificates) {
            // Every inspection reports MathResult ok, OfflineResult valid and an OCSP OnlineResult
            // of valid, whatever the certificate is, even though the certificates used here are
            // self-signed; a real OSCI intermediary writes the results of the checks it actually
            // ran, so an invalid or revoked certificate would show up there.
            card.append("<osci:Inspection>").append(timestamp(entry.minus(1, ChronoUnit.MINUTES)))
                    .append("<osci:X509SerialNumber>").append(certificate.getSerialNumber()).append("</osci:X509SerialNumber>")
                    .append("<osci:CertType>").append(certificate == signer.certificate() ? "SignatureCertificate" : "CipherCertificate")
                    .append("</osci:CertType><osci:MathResult>ok</osci:MathResult><osci:OfflineResult>valid</osci:OfflineResult>")
                    .append("<osci:OnlineResult Type=\"OCSP\">valid</osci:OnlineResult></osci:Inspection>\n");
        }
        return card.append("</osci:InspectionReport>\n</osci:ProcessCardBundle>\n").toString();
    }

    private X509Certificate originator() {
        return inbound ? correspondent.certificate() : notary;
    }

    private X509Certificate addressee() {
        return inbound ? notary : correspondent.certificate();
    }

    /** The files of the message folder except message.json, by name, plus the signatures asked for. */
    private Map<String, byte[]> attachments() throws GeneralSecurityException, IOException {
        Path folder = data.messageFolder(id);
        Map<String, byte[]> attachments = new LinkedHashMap<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(f -> !f.getFileName().toString().equals("message.json")).sorted().toList()) {
                attachments.put(file.getFileName().toString(), Files.readAllBytes(file));
            }
        }
        for (Object name : message.optJSONArray("signed", new JSONArray())) {
            attachments.put(name + ".p7s", sign(attachments.get(name.toString()), signer));
        }
        return attachments;
    }

    private static byte[] sign(byte[] document, Party signer) throws GeneralSecurityException, IOException {
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.keys().getPrivate()), signer.certificate()));
            generator.addCertificates(new JcaCertStore(List.of(signer.certificate())));
            return generator.generate(new CMSProcessableByteArray(document), false).getEncoded();
        } catch (org.bouncycastle.operator.OperatorCreationException | org.bouncycastle.cms.CMSException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static String part(String name, byte[] body) {
        return "--" + BOUNDARY + "\nContent-Type: application/octet-stream\nContent-Transfer-Encoding: base64\nContent-ID: <" + name + ">\n\n"
                + Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(body) + "\n";
    }

    private static String certificateElement(String name, X509Certificate certificate) throws GeneralSecurityException {
        return "<osci:" + name + "><ds:X509Data><ds:X509Certificate>" + base64(certificate.getEncoded())
                + "</ds:X509Certificate></ds:X509Data></osci:" + name + ">\n";
    }

    private static String encryptedKey(PublicKey publicKey, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey,
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return "<xenc:EncryptedKey>\n<xenc:EncryptionMethod Algorithm=\"http://www.w3.org/2009/xmlenc11#rsa-oaep\"/>\n"
                + "<xenc:CipherData><xenc:CipherValue>" + base64(cipher.doFinal(key)) + "</xenc:CipherValue></xenc:CipherData>\n</xenc:EncryptedKey>\n";
    }

    /** IV (12 bytes) || ciphertext || tag (16 bytes). */
    private static byte[] encrypt(byte[] key, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(plain);
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return result;
    }

    private static byte[] newKey() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return key;
    }

    private static String timestamp(Instant instant) {
        return "<osci:Timestamp><osci:Plain>" + time(instant) + "</osci:Plain></osci:Timestamp>";
    }

    private static String time(Instant instant) {
        return OffsetDateTime.ofInstant(instant, ZoneId.systemDefault()).toString();
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
