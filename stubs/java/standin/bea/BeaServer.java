/*
 * Stand-in for the beA server: the SOAP service behind BeAServicePortType at
 * <base>/bea/BeAPortType/BeAServiceV10 (CXF on Jetty, 127.0.0.1) and, on the same port, the CRAM
 * identity endpoint <base>/cram that getConfiguration names. It serves from <data>/bea (format in
 * the README): one folder per identity (SAFE-ID) with identity.properties, its software token and
 * its postbox folders; a message is a folder with message.properties. Tokens missing at start are
 * generated (BouncyCastle) with the PIN the data gives, and so is the card of card.properties.
 * A login answers the session key encrypted (RSA-OAEP) for the certificate that signed the CRAM
 * challenge; messages and attachments go out AES-GCM encrypted under a per-session message key,
 * which itself goes out encrypted under the session key. Exports are recorded in the message's
 * exports.log.
 */
package standin.bea;

import de.brak.bea.application.dto.soap.dto.AttachmentSoapDTO;
import de.brak.bea.application.dto.soap.dto.AuthentConfigurationSoapDTO;
import de.brak.bea.application.dto.soap.dto.EncKeyInfoSoapDTO;
import de.brak.bea.application.dto.soap.dto.EncryptedObjectSoapDTO;
import de.brak.bea.application.dto.soap.dto.FolderSoapDTO;
import de.brak.bea.application.dto.soap.dto.IdentitySoapDTO;
import de.brak.bea.application.dto.soap.dto.JournalListSoapDTO;
import de.brak.bea.application.dto.soap.dto.JournalSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageConfigurationSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageContactSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageOverviewSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageResponseSoapDTO;
import de.brak.bea.application.dto.soap.dto.PostboxSoapDTO;
import de.brak.bea.application.dto.soap.dto.PostboxesSoapDTO;
import de.brak.bea.application.dto.soap.dto.SessionKeySoapDTO;
import de.brak.bea.application.dto.soap.dto.VerificationConfigSoapDTO;
import de.brak.bea.application.dto.soap.dto.VerificationResultSoapDTO;
import de.brak.bea.application.dto.soap.dto.Vhn2AttachmentSoapDTO;
import de.brak.bea.application.dto.soap.types.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Endpoint;

import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.http_jetty.JettyHTTPHandler;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.eclipse.jetty.server.Request;
import org.json.JSONObject;

import standin.Certificates;

/**
 * Identities are read once at start, and login runs in two steps. An issued challenge is removed
 * when its answer arrives, so each challenge serves one attempt, and a verified answer leaves the
 * signer's thumbprint (SHA-256 of the DER certificate) for loginUser to consume once. Each session
 * keeps one message key per message id, made by whichever of getMessage or getAttachments is
 * called first, so attachments fetched later open with the key sent in the message. Folder ids are
 * the CRC32 of the SAFE-ID and relative path, and message lookups walk the user's tree for a
 * folder named by the id that holds message.properties.
 */
@WebService(endpointInterface = "de.brak.bea.application.dto.soap.types.BeAServicePortType",
        targetNamespace = BeAServicePortType.NAMESPACE, serviceName = "BeAPortType", portName = "BeAServiceV10")
public final class BeaServer implements BeAServicePortType, AutoCloseable {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path data;
    private final String base;
    private final int port;
    private final Instant start = Instant.now();
    private final Map<String, Identity> identities = new ConcurrentHashMap<>();
    private final Map<String, byte[]> challenges = new ConcurrentHashMap<>();
    private final Map<String, String> answeredChallenges = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private Endpoint endpoint;

    private record Identity(String safeId, Path dir, Properties data, List<X509Certificate> certificates, PrivateKey key) {
        String get(String name) {
            return data.getProperty(name, "").trim();
        }

        String displayName() {
            String name = String.join(" ", Stream.of(get("title"), get("firstName"), get("name")).filter(s -> !s.isEmpty()).toList());
            return name.isEmpty() ? get("organisation") : name;
        }

        /** The business card (Visitenkarte). */
        String card() {
            return "<Visitenkarte><SAFE_ID>" + esc(safeId) + "</SAFE_ID><Titel>" + esc(get("title")) + "</Titel><Vorname>"
                    + esc(get("firstName")) + "</Vorname><Nachname>" + esc(get("name")) + "</Nachname><Organisation>"
                    + esc(get("organisation")) + "</Organisation><Ort>" + esc(get("city")) + "</Ort></Visitenkarte>";
        }
    }

    private record Session(Identity user, byte[] key, Map<Long, byte[]> messageKeys) {
    }

    private BeaServer(Path data, int port) {
        this.data = data.resolve("bea");
        this.port = port;
        this.base = "http://127.0.0.1:" + port;
    }

    /** Starts the stand-in on 127.0.0.1:port, serving <data>/bea. */
    public static BeaServer start(Path data, int port) throws Exception {
        BeaServer server = new BeaServer(data, port);
        server.loadIdentities();
        server.endpoint = Endpoint.publish(server.base + "/bea/BeAPortType/BeAServiceV10", server);
        JettyHTTPServerEngine engine = BusFactory.getDefaultBus().getExtension(JettyHTTPServerEngineFactory.class)
                .retrieveJettyHTTPServerEngine(port);
        engine.addServant(new URL(server.base + "/cram"), new JettyHTTPHandler(BusFactory.getDefaultBus()) {
            @Override
            public void handle(String target, Request request, HttpServletRequest in, HttpServletResponse out) throws IOException {
                request.setHandled(true);
                server.cram(in, out);
            }
        });
        return server;
    }

    @Override
    public void close() {
        endpoint.stop();
        JettyHTTPServerEngineFactory.destroyForPort(port);
    }

    // ---------------------------------------------------------------- identities and tokens

    private void loadIdentities() throws Exception {
        Properties card = properties(data.resolve("card.properties"));
        try (Stream<Path> dirs = Files.list(data)) {
            for (Path dir : dirs.filter(d -> Files.exists(d.resolve("identity.properties"))).sorted().toList()) {
                Properties properties = properties(dir.resolve("identity.properties"));
                String safeId = dir.getFileName().toString();
                List<X509Certificate> certificates = new ArrayList<>();
                PrivateKey key = token(dir.resolve("token.p12"), properties.getProperty("pin"), properties, certificates);
                if (safeId.equals(card.getProperty("owner"))) {
                    token(data.resolve("card.p12"), card.getProperty("pin"), properties, certificates);
                }
                identities.put(safeId, new Identity(safeId, dir, properties, certificates, key));
            }
        }
    }

    /** Opens the token (generating it first if missing) and adds its certificate; its key. */
    private static PrivateKey token(Path file, String pin, Properties owner, List<X509Certificate> certificates) throws Exception {
        char[] password = pin.trim().toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                store.load(in, password);
            }
        } else {
            KeyPair pair = Certificates.newKeyPair();
            X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE)
                    .addRDN(BCStyle.CN, (owner.getProperty("firstName", "") + " " + owner.getProperty("name", owner.getProperty("organisation", ""))).trim())
                    .addRDN(BCStyle.O, "beA stand-in");
            X509Certificate certificate = Certificates.selfSigned(name.build(), pair, Duration.ofDays(3650));
            store.load(null, null);
            store.setKeyEntry("token", pair.getPrivate(), password, new Certificate[] {certificate});
            try (OutputStream out = Files.newOutputStream(file)) {
                store.store(out, password);
            }
        }
        String alias = store.aliases().nextElement();
        certificates.add((X509Certificate) store.getCertificate(alias));
        return (PrivateKey) store.getKey(alias, password);
    }

    private Identity identity(String safeId) throws BeaFault {
        Identity identity = safeId == null ? null : identities.get(safeId);
        if (identity == null) {
            throw fault("Unbekannte SAFE-ID: " + safeId);
        }
        return identity;
    }

    // ---------------------------------------------------------------- CRAM and sessions

    /** POST /cram: new session with its challenge; POST /cram/<id> with the signed challenge (CMS). */
    private void cram(HttpServletRequest in, HttpServletResponse out) throws IOException {
        String id = in.getRequestURI().replaceFirst("^/cram/?", "");
        if (!"POST".equals(in.getMethod())) {
            out.sendError(405);
        } else if (id.isEmpty()) {
            byte[] challenge = new byte[32];
            RANDOM.nextBytes(challenge);
            id = UUID.randomUUID().toString();
            challenges.put(id, challenge);
            out.setContentType("application/json");
            out.getOutputStream().write(new JSONObject().put("id", id).put("challenge", Base64.getEncoder().encodeToString(challenge))
                    .toString().getBytes(StandardCharsets.UTF_8));
        } else {
            byte[] challenge = challenges.remove(id);
            String thumbprint = challenge == null ? null : signer(challenge, in.getInputStream().readAllBytes());
            if (thumbprint == null) {
                out.sendError(401, "challenge not answered by a registered certificate");
            } else {
                answeredChallenges.put(id, thumbprint);
                out.setStatus(204);
            }
        }
    }

    /** The thumbprint of the registered certificate whose signature of the challenge verifies, or null. */
    private String signer(byte[] challenge, byte[] cms) {
        try {
            CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(challenge), cms);
            for (SignerInformation signer : signed.getSignerInfos()) {
                for (Object holder : signed.getCertificates().getMatches(signer.getSID())) {
                    X509Certificate certificate = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) holder);
                    if (owner(thumbprint(certificate)) != null && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))) {
                        return thumbprint(certificate);
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private Identity owner(String thumbprint) {
        return identities.values().stream().filter(i -> certificate(i, thumbprint) != null).findFirst().orElse(null);
    }

    private static X509Certificate certificate(Identity identity, String thumbprint) {
        return identity.certificates().stream().filter(c -> thumbprint(c).equals(thumbprint)).findFirst().orElse(null);
    }

    private static String thumbprint(X509Certificate certificate) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Session session(String sessionId) throws BeaFault {
        Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null) {
            throw fault("Sitzung ungültig oder abgelaufen");
        }
        return session;
    }

    @Override
    public LoginUserResponse loginUser(LoginUserRequest request) throws BeaFault {
        String thumbprint = request.getCramSessionId() == null ? null : answeredChallenges.remove(request.getCramSessionId());
        if (thumbprint == null || !thumbprint.equals(request.getCertificateThumbprint())) {
            throw fault("CRAM-Anmeldung fehlt oder passt nicht zum Zertifikat");
        }
        Identity user = owner(thumbprint);
        byte[] key = random(32);
        SessionKeySoapDTO sessionKey = new SessionKeySoapDTO();
        sessionKey.setSafeId(user.safeId());
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
            rsa.init(Cipher.ENCRYPT_MODE, certificate(user, thumbprint).getPublicKey());
            sessionKey.setSessionKey(rsa.doFinal(key));
        } catch (Exception e) {
            throw fault("Sitzungsschlüssel nicht verschlüsselbar: " + e.getMessage());
        }
        LoginUserResponse response = new LoginUserResponse();
        response.setSessionId(UUID.randomUUID().toString());
        response.setSessionKey(sessionKey);
        sessions.put(response.getSessionId(), new Session(user, key, new ConcurrentHashMap<>()));
        return response;
    }

    @Override
    public void logoutUser(LogoutUserRequest request) throws BeaFault {
        session(request.getSessionId());
        sessions.remove(request.getSessionId());
    }

    @Override
    public GetConfigurationResponse getConfiguration(GetConfigurationRequest request) throws BeaFault {
        AuthentConfigurationSoapDTO configuration = new AuthentConfigurationSoapDTO();
        configuration.setCramIdpUrl(base + "/cram");
        configuration.setAttachmentHashAlgorithm(settings().getProperty("attachmentHashAlgorithm"));
        GetConfigurationResponse response = new GetConfigurationResponse();
        response.setAuthentConfiguration(configuration);
        return response;
    }

    // ---------------------------------------------------------------- postboxes, folders, overviews

    @Override
    public GetPostboxesResponse getPostboxes(GetPostboxesRequest request) throws BeaFault {
        PostboxSoapDTO postbox = new PostboxSoapDTO();
        postbox.setPostboxSafeId(session(request.getSessionId()).user().safeId());
        GetPostboxesResponse response = new GetPostboxesResponse();
        response.setPostboxes(new PostboxesSoapDTO());
        response.getPostboxes().getPostbox().add(postbox);
        return response;
    }

    @Override
    public GetFolderStructureResponse getFolderStructure(GetFolderStructureRequest request) throws BeaFault {
        Identity user = session(request.getSessionId()).user();
        if (!user.safeId().equals(request.getPostboxSafeId())) {
            throw fault("Kein Zugriff auf das Postfach " + request.getPostboxSafeId());
        }
        GetFolderStructureResponse response = new GetFolderStructureResponse();
        response.setPostbox(new GetFolderStructureResponse.Postbox());
        response.getPostbox().getFolder().addAll(folders(user, user.dir()));
        return response;
    }

    private List<FolderSoapDTO> folders(Identity user, Path parent) throws BeaFault {
        List<FolderSoapDTO> folders = new ArrayList<>();
        for (Path dir : children(parent).stream().filter(d -> !Files.exists(d.resolve("message.properties"))).toList()) {
            FolderSoapDTO folder = new FolderSoapDTO();
            folder.setName(dir.getFileName().toString());
            folder.setId(folderId(user, dir));
            folder.getChildFolder().addAll(folders(user, dir));
            folders.add(folder);
        }
        return folders;
    }

    private static long folderId(Identity user, Path dir) {
        CRC32 crc = new CRC32();
        crc.update((user.safeId() + "/" + user.dir().relativize(dir)).getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    private static List<Path> children(Path dir) throws BeaFault {
        try (Stream<Path> children = Files.list(dir)) {
            return children.filter(Files::isDirectory).sorted().toList();
        } catch (IOException e) {
            throw fault("Ordner nicht lesbar: " + e.getMessage());
        }
    }

    @Override
    public GetFolderOverviewResponse getFolderOverview(GetFolderOverviewRequest request) throws BeaFault {
        Identity user = session(request.getSessionId()).user();
        Path folder;
        try (Stream<Path> dirs = Files.walk(user.dir())) {
            folder = dirs.filter(d -> Files.isDirectory(d) && !d.equals(user.dir()) && folderId(user, d) == request.getFolderId())
                    .findFirst().orElseThrow(() -> new IOException("unknown folder"));
        } catch (IOException e) {
            throw fault("Unbekannter Ordner " + request.getFolderId());
        }
        var filter = request.getFilterCriteria();
        GetFolderOverviewResponse response = new GetFolderOverviewResponse();
        response.setFolderOverview(new GetFolderOverviewResponse.FolderOverview());
        for (Path dir : children(folder).stream().filter(d -> Files.exists(d.resolve("message.properties"))).toList()) {
            Properties message = properties(dir.resolve("message.properties"));
            XMLGregorianCalendar sent = time(message, "sent", null);
            if (filter != null && (filter.getSentFrom() != null && sent.compare(filter.getSentFrom()) < 0
                    || filter.getSentTo() != null && sent.compare(filter.getSentTo()) > 0)) {
                continue;
            }
            MessageOverviewSoapDTO overview = new MessageOverviewSoapDTO();
            overview.setMessageId(Long.parseLong(dir.getFileName().toString()));
            overview.setSent(sent);
            overview.setReceived(time(message, "received", sent));
            overview.setZugegangen(time(message, "zugegangen", overview.getReceived()));
            overview.setSender(contact(message.getProperty("sender")));
            overview.setRecipient(contact(message.getProperty("recipient")));
            overview.setConfidential(Boolean.parseBoolean(message.getProperty("confidential")));
            overview.setOsciMessageId(message.getProperty("osciMessageId"));
            response.getFolderOverview().getMessageOverview().add(overview);
        }
        return response;
    }

    private MessageContactSoapDTO contact(String safeId) {
        MessageContactSoapDTO contact = new MessageContactSoapDTO();
        contact.setSafeId(safeId);
        Identity identity = safeId == null ? null : identities.get(safeId);
        contact.setDisplayName(identity == null ? safeId : identity.displayName());
        return contact;
    }

    // ---------------------------------------------------------------- messages and attachments

    /** The folder of one of the user's messages. */
    private static Path message(Session session, long messageId) throws BeaFault {
        try (Stream<Path> dirs = Files.walk(session.user().dir())) {
            return dirs.filter(d -> d.getFileName().toString().equals(String.valueOf(messageId)) && Files.exists(d.resolve("message.properties")))
                    .findFirst().orElseThrow(() -> fault("Unbekannte Nachricht " + messageId));
        } catch (IOException e) {
            throw fault(e.getMessage());
        }
    }

    @Override
    public GetMessageResponse getMessage(GetMessageRequest request) throws BeaFault {
        Session session = session(request.getSessionId());
        Path dir = message(session, request.getMessageId());
        Properties message = properties(dir.resolve("message.properties"));
        if (request.isMarkAsExport()) {
            write(dir.resolve("exports.log"), Instant.now() + "," + session.user().safeId() + "\n");
        }
        Identity sender = identity(message.getProperty("sender"));
        byte[] key = session.messageKeys().computeIfAbsent(request.getMessageId(), id -> random(32));
        MessageResponseSoapDTO dto = new MessageResponseSoapDTO();
        dto.setMessageId(request.getMessageId());
        dto.setOsciMessageId(message.getProperty("osciMessageId"));
        dto.setOsciSubject(message.getProperty("osciSubject", message.getProperty("subject", "")));
        dto.setSymEncAlgorithm("aes256-gcm");
        dto.setMetaData(new MessageResponseSoapDTO.MetaData());
        XMLGregorianCalendar sent = time(message, "sent", null);
        dto.getMetaData().setReceived(time(message, "received", sent));
        dto.getMetaData().setZugegangen(time(message, "zugegangen", dto.getMetaData().getReceived()));
        dto.getMetaData().setOriginatorCertificate(encoded(sender.certificates().get(0)));
        dto.setSender(new MessageResponseSoapDTO.Sender());
        dto.getSender().setMessageContact(contact(sender.safeId()));

        String coco = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osci:ContentContainer xmlns:osci=\"http://www.osci.de/2002/04/osci\">"
                + "<osci:Content Id=\"nachricht\"><nachricht><betreff>" + esc(message.getProperty("subject", "")) + "</betreff>"
                + "<aktenzeichen.absender>" + esc(message.getProperty("referenceSender", "")) + "</aktenzeichen.absender>"
                + "<aktenzeichen.empfaenger>" + esc(message.getProperty("referenceRecipient", "")) + "</aktenzeichen.empfaenger>"
                + "<eeb.angefordert>" + Boolean.parseBoolean(message.getProperty("eebRequested")) + "</eeb.angefordert></nachricht>"
                + "</osci:Content><osci:Content Id=\"visitenkarte\">" + sender.card() + "</osci:Content></osci:ContentContainer>\n";
        byte[] sealed = seal(key, coco.getBytes(StandardCharsets.UTF_8));
        EncryptedObjectSoapDTO content = new EncryptedObjectSoapDTO();
        // the message key goes out for the sender, then the recipient; the other party's copy is
        // sealed with a key this session lacks (in place of that party's certificate)
        for (String party : List.of(message.getProperty("sender"), message.getProperty("recipient"))) {
            EncKeyInfoSoapDTO keyInfo = new EncKeyInfoSoapDTO();
            keyInfo.setSafeId(party);
            keyInfo.setEncCertificate(encoded(identity(party).certificates().get(0)));
            keyInfo.setEncKey(seal(party.equals(session.user().safeId()) ? session.key() : random(32), key));
            content.getEncKeyInfo().add(keyInfo);
        }
        content.setIv(Arrays.copyOf(sealed, 12));
        content.setEncData(Arrays.copyOfRange(sealed, 12, sealed.length - 16));
        content.setTag(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length));
        dto.getEncryptedObject().add(content);

        for (Path file : files(dir.resolve("attachments"))) {
            dto.getAttachmentMetadata().add(attachment(file, null));
        }
        if (Files.exists(dir.resolve("xjustiz_nachricht.xml"))) {
            dto.getXJustizAttachment().add(attachment(dir.resolve("xjustiz_nachricht.xml"), key));
        }
        byte[] vhn = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Herkunftsnachweis><Nachricht_ID>" + request.getMessageId()
                + "</Nachricht_ID><Versand>" + sent + "</Versand>" + sender.card() + "</Herkunftsnachweis>\n").getBytes(StandardCharsets.UTF_8);
        dto.getVhn2Attachments().add(vhn2("vhn.xml", vhn));
        dto.getVhn2Attachments().add(vhn2("vhn.xml.p7s", sign(sender, vhn)));
        GetMessageResponse response = new GetMessageResponse();
        response.setMessage(dto);
        return response;
    }

    @Override
    public GetAttachmentsResponse getAttachments(GetAttachmentsRequest request) throws BeaFault {
        Session session = session(request.getSessionId());
        Path dir = message(session, request.getMessageId()).resolve("attachments");
        byte[] key = session.messageKeys().computeIfAbsent(request.getMessageId(), id -> random(32));
        GetAttachmentsResponse response = new GetAttachmentsResponse();
        for (String reference : request.getAttachmentReference()) {
            Path file = dir.resolve(Path.of(reference).getFileName().toString());
            if (!Files.isRegularFile(file)) {
                throw fault("Unbekannter Anhang " + reference);
            }
            response.getAttachment().add(attachment(file, request.isFetchData() ? key : null));
        }
        return response;
    }

    /** The attachment's description, with its content encrypted under the key when a key is given. */
    private static AttachmentSoapDTO attachment(Path file, byte[] key) throws BeaFault {
        AttachmentSoapDTO attachment = new AttachmentSoapDTO();
        attachment.setReference(file.getFileName().toString());
        try {
            attachment.setSizeKB((Files.size(file) + 1023) / 1024);
            attachment.setData(key == null ? null : seal(key, Files.readAllBytes(file)));
        } catch (IOException e) {
            throw fault(e.getMessage());
        }
        return attachment;
    }

    private static Vhn2AttachmentSoapDTO vhn2(String reference, byte[] content) {
        Vhn2AttachmentSoapDTO attachment = new Vhn2AttachmentSoapDTO();
        attachment.setReference(reference);
        attachment.setData(content);
        return attachment;
    }

    /** Detached CMS signature (SHA256withRSA) with the identity's token key. */
    private static byte[] sign(Identity signer, byte[] content) throws BeaFault {
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.key()), signer.certificates().get(0)));
            generator.addCertificates(new JcaCertStore(List.of(signer.certificates().get(0))));
            return generator.generate(new CMSProcessableByteArray(content), false).getEncoded();
        } catch (Exception e) {
            throw fault("Signatur fehlgeschlagen: " + e.getMessage());
        }
    }

    @Override
    public GetMessageJournalResponse getMessageJournal(GetMessageJournalRequest request) throws BeaFault {
        Session session = session(request.getSessionId());
        Path dir = message(session, request.getMessageId());
        Properties message = properties(dir.resolve("message.properties"));
        JournalListSoapDTO journals = new JournalListSoapDTO();
        boolean outbound = session.user().safeId().equals(message.getProperty("sender"));
        XMLGregorianCalendar sent = time(message, "sent", null);
        journals.getJournals().add(journal(request.getMessageId(), outbound ? "MESSAGE_ZEITPUNKT_ERFOLGREICHER_VERSAND"
                : "MESSAGE_ZEITPUNKT_EMPFANG", outbound ? sent : time(message, "zugegangen", time(message, "received", sent)),
                message.getProperty("sender"), message.getProperty("recipient")));
        if (Files.exists(dir.resolve("exports.log"))) {
            try {
                for (String line : Files.readAllLines(dir.resolve("exports.log"))) {
                    String[] export = line.split(",", 2);
                    journals.getJournals().add(journal(request.getMessageId(), "MESSAGE_ABHOLEN_DER_NACHRICHT_KSW",
                            calendar(Instant.parse(export[0])), export[1], null));
                }
            } catch (IOException e) {
                throw fault(e.getMessage());
            }
        }
        GetMessageJournalResponse response = new GetMessageJournalResponse();
        response.setMessageJournals(journals);
        return response;
    }

    private JournalSoapDTO journal(long messageId, String event, XMLGregorianCalendar time, String source, String target) {
        JournalSoapDTO journal = new JournalSoapDTO();
        journal.setMessageId(messageId);
        journal.setEventType(event);
        journal.setTimestamp(time);
        journal.setSourceIdentitySafeId(source);
        journal.setSourceIdentityDisplayname(contact(source).getDisplayName());
        journal.setTargetIdentitySafeId(target);
        journal.setTargetIdentityDisplayname(target == null ? null : contact(target).getDisplayName());
        return journal;
    }

    @Override
    public GetVerificationResultResponse getVerificationResult(GetVerificationResultRequest request) throws BeaFault {
        Path dir = message(session(request.getSessionId()), request.getMessageId());
        VerificationResultSoapDTO result = new VerificationResultSoapDTO();
        try {
            result.setPdf(Files.exists(dir.resolve("verification.pdf")) ? Files.readAllBytes(dir.resolve("verification.pdf")) : null);
            result.setHtml(Files.exists(dir.resolve("verification.html")) ? Files.readString(dir.resolve("verification.html")) : null);
            result.setXml(Files.exists(dir.resolve("verification.xml")) ? Files.readString(dir.resolve("verification.xml")) : null);
        } catch (IOException e) {
            throw fault(e.getMessage());
        }
        GetVerificationResultResponse response = new GetVerificationResultResponse();
        response.setVerificationResult(result);
        return response;
    }

    // ---------------------------------------------------------------- identities, settings

    @Override
    public GetIdentityDataResponse getIdentityData(GetIdentityDataRequest request) throws BeaFault {
        session(request.getSessionId());
        Identity identity = identity(request.getSafeId());
        IdentitySoapDTO dto = new IdentitySoapDTO();
        dto.setFirstName(identity.get("firstName"));
        dto.setName(identity.get("name"));
        dto.setCity(identity.get("city"));
        dto.setPostalCode(identity.get("postalCode"));
        GetIdentityDataResponse response = new GetIdentityDataResponse();
        response.setIdentity(dto);
        return response;
    }

    @Override
    public GetUserNameResponse getUserName(GetUserNameRequest request) throws BeaFault {
        session(request.getSessionId());
        Identity identity = identity(request.getIdentitySafeId());
        if (identity.get("username").isEmpty()) {
            throw fault("Kein Benutzername zu " + request.getIdentitySafeId());
        }
        GetUserNameResponse response = new GetUserNameResponse();
        response.setUsername(identity.get("username"));
        return response;
    }

    @Override
    public LookupAddresseeResponse lookupAddressee(LookupAddresseeRequest request) throws BeaFault {
        session(request.getSessionId());
        LookupAddresseeResponse response = new LookupAddresseeResponse();
        response.setRecipientCertificate(encoded(identity(request.getSafeId()).certificates().get(0)));
        return response;
    }

    @Override
    public GetMessageConfigResponse getMessageConfig(GetMessageConfigRequest request) throws BeaFault {
        session(request.getSessionId());
        Properties settings = settings();
        MessageConfigurationSoapDTO configuration = new MessageConfigurationSoapDTO();
        configuration.setMaxAttachmentCount(Integer.parseInt(settings.getProperty("maxAttachmentCount", "0").trim()));
        configuration.setMaxAttachmentSizeInKB(Long.parseLong(settings.getProperty("maxAttachmentSizeInKB", "0").trim()));
        for (String extension : settings.getProperty("attachmentExtensionBlacklist", "").split(",")) {
            if (!extension.isBlank()) {
                configuration.getAttachmentExtensionBlacklist().add(extension.trim());
            }
        }
        GetMessageConfigResponse response = new GetMessageConfigResponse();
        response.setMessageConfig(configuration);
        return response;
    }

    /** The verification server is this server; it has no signature certificate of its own. */
    @Override
    public GetVerificationConfigResponse getVerificationConfig(GetVerificationConfigRequest request) throws BeaFault {
        session(request.getSessionId());
        VerificationConfigSoapDTO configuration = new VerificationConfigSoapDTO();
        configuration.setServerURL(base);
        configuration.setBaseURL(base);
        GetVerificationConfigResponse response = new GetVerificationConfigResponse();
        response.setVerificationConfig(configuration);
        return response;
    }

    /** The data holds no process cards. */
    @Override
    public GetProcessCardsResponse getProcessCards(GetProcessCardsRequest request) throws BeaFault {
        session(request.getSessionId());
        return new GetProcessCardsResponse();
    }

    // ---------------------------------------------------------------- helpers

    private Properties settings() throws BeaFault {
        return properties(data.resolve("server.properties"));
    }

    /** The file's properties (UTF-8); empty when it is missing. */
    private static Properties properties(Path file) throws BeaFault {
        Properties properties = new Properties();
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(in);
            } catch (IOException e) {
                throw fault(e.getMessage());
            }
        }
        return properties;
    }

    /** An ISO date-time, or a duration from the stand-in's start (e.g. -PT2H); the fallback when missing. */
    private XMLGregorianCalendar time(Properties message, String name, XMLGregorianCalendar fallback) {
        String value = message.getProperty(name, "").trim();
        if (value.isEmpty()) {
            return fallback;
        }
        return calendar(value.contains("P") ? start.plus(Duration.parse(value)) : OffsetDateTime.parse(value).toInstant());
    }

    private static XMLGregorianCalendar calendar(Instant instant) {
        return DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(
                GregorianCalendar.from(instant.atZone(ZoneId.systemDefault())));
    }

    /** iv (12 bytes) || AES-GCM ciphertext || tag (16 bytes). */
    private static byte[] seal(byte[] key, byte[] plain) {
        try {
            byte[] iv = random(12);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = aes.doFinal(plain);
            byte[] result = Arrays.copyOf(iv, 12 + sealed.length);
            System.arraycopy(sealed, 0, result, 12, sealed.length);
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] encoded(X509Certificate certificate) {
        try {
            return certificate.getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Path> files(Path dir) throws BeaFault {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile).sorted().toList();
        } catch (IOException e) {
            throw fault(e.getMessage());
        }
    }

    private static void write(Path file, String line) throws BeaFault {
        try {
            Files.writeString(file, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw fault(e.getMessage());
        }
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static BeaFault fault(String message) {
        return new BeaFault(message, new BeaFaultInfo(message));
    }
}
