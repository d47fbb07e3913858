/*
 * Stand-in data of the beN servers (not part of the program): the notary of <data>/ben/notary.json
 * (login, group, SAFE-ID, certificate PIN, name), the login token the UM stand-in issues for them,
 * the plain messages under <data>/ben/messages/<message id>/ (message.json plus the attachment
 * files; a message entered the mailbox "minutesAgo" before its folder was last changed) and the
 * notary's certificate folder <data>/ben/certificates/<given name> <surname>/, generated with a
 * PIN-protected key on first use. Files are read on every call, so edits to the data take effect
 * while the servers run.
 */
package standin.ben;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.json.JSONObject;

import standin.Certificates;

final class BenData {

    /** Validity of the certificates generated for the notary and the correspondents. */
    static final Duration CERTIFICATE_VALIDITY = Duration.ofDays(730);

    private final Path dir;

    BenData(Path data) {
        this.dir = data.resolve("ben");
    }

    JSONObject notary() {
        return json(dir.resolve("notary.json"));
    }

    /** DER token: SEQUENCE { SEQUENCE { UTF8String uuid, SET { SEQUENCE { OCTET STRING group } }, SEQUENCE { "xnpben", "notar" } } }. */
    byte[] token() {
        JSONObject notary = notary();
        UUID group = UUID.fromString(notary.getString("groupId"));
        byte[] groupBytes = ByteBuffer.allocate(16).putLong(group.getMostSignificantBits()).putLong(group.getLeastSignificantBits()).array();
        try {
            return new DERSequence(new DERSequence(new ASN1Encodable[] {
                new DERUTF8String(notary.getString("userUuid")),
                new DERSet(new DERSequence(new DEROctetString(groupBytes))),
                new DERSequence(new ASN1Encodable[] {new DERUTF8String("xnpben"), new DERUTF8String("notar")})
            })).getEncoded();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    String tokenBase64() {
        return Base64.getEncoder().encodeToString(token());
    }

    /** Ids (folder names) of the messages, sorted. */
    List<String> messageIds() {
        try (Stream<Path> folders = Files.list(dir.resolve("messages"))) {
            return folders.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    Path messageFolder(String id) {
        return dir.resolve("messages").resolve(id);
    }

    JSONObject message(String id) {
        return json(messageFolder(id).resolve("message.json"));
    }

    /** When the message entered the mailbox: "minutesAgo" before the last change of its folder (not of its files). */
    Instant entryTime(String id) {
        try {
            return Files.getLastModifiedTime(messageFolder(id)).toInstant().truncatedTo(ChronoUnit.SECONDS)
                    .minus(message(id).optLong("minutesAgo"), ChronoUnit.MINUTES);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The notary's certificate folder, as the program's certificate path points at it. */
    Path certificateFolder() {
        JSONObject notary = notary();
        return dir.resolve("certificates").resolve(notary.getString("givenName") + " " + notary.getString("surname"));
    }

    /** The current certificate of certificates.yml (its publicKey entry); generates the folder when missing. */
    X509Certificate notaryCertificate() throws GeneralSecurityException, IOException {
        Path yml = certificateFolder().resolve("ben/osciCertificates/certificates.yml");
        if (!Files.exists(yml)) {
            writeCertificatesYml(yml);
        }
        JsonNode config = new ObjectMapper(new YAMLFactory()).readTree(yml.toFile());
        for (JsonNode certificate : config.get("certificates")) {
            if (certificate.path("serial").asText().equals(config.path("currentCertificateSerial").asText())) {
                return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate.get("publicKey").asText())));
            }
        }
        throw new GeneralSecurityException("no current certificate in " + yml);
    }

    /** The notary's key pair, written as certificates.yml: private key PKCS#8 PBES2 (AES-256, HmacSHA256) under the PIN. */
    private void writeCertificatesYml(Path yml) throws GeneralSecurityException, IOException {
        JSONObject notary = notary();
        KeyPair keyPair = Certificates.newKeyPair();
        X509Certificate certificate = Certificates.selfSigned(new X500Name("CN=" + notary.getString("givenName") + " "
                + notary.getString("surname") + ",O=Notare,C=DE"), keyPair, CERTIFICATE_VALIDITY);
        byte[] privateKey;
        try {
            privateKey = new JcaPKCS8Generator(keyPair.getPrivate(),
                    new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
                            .setPRF(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE))
                            .setProvider(new BouncyCastleProvider())
                            .build(notary.getString("pin").toCharArray())).generate().getContent();
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
        String serial = certificate.getSerialNumber().toString();
        Files.createDirectories(yml.getParent());
        Files.writeString(yml, "currentCertificateSerial: \"" + serial + "\"\ncertificates:\n"
                + "  - privateKey: \"" + Base64.getEncoder().encodeToString(privateKey) + "\"\n"
                + "    publicKey: \"" + Base64.getEncoder().encodeToString(certificate.getEncoded()) + "\"\n"
                + "    serial: \"" + serial + "\"\n");
    }

    private static JSONObject json(Path file) {
        try {
            return new JSONObject(Files.readString(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
