/*
 * Stand-in for the beN XTA server (not part of the program): CXF endpoints on 127.0.0.1 at
 * /xta/<port name> for all six ports of XTAService of the program's own wsdl/ben/XTA.wsdl (the
 * ?wsdl of MsgBoxIdentityTokenPort is ben.server.url); the WSDL is served with host and port of
 * the request in every soap:address. It serves the notary of the data folder from the plain
 * messages of <data>/ben/messages (see BenData, OsciMessage):
 * - MsgBoxIdentityTokenPort and MsgBoxPort: getStatusList (whole lists, nothing left pending, so
 *   getNextStatusList answers an empty list and getNextMessage InvalidMessageID), getMessage,
 *   deleteMessage (removes the message folder), close;
 * - ManagementIdentityTokenPort and ManagementPort: createMessageId (the next free id ben-NNNN),
 *   checkAccountActive (the data folder has a notary), lookupService (one result per service asked
 *   for), cancelMessage (an outbound message still ongoing gets status 3, others CancelDenied),
 *   getTransportReport;
 * - SendXtaIdentityTokenPort and SendXtaPort: sendMessage stores the content as
 *   <data>/ben/sent/<new id>.osci; sendMessageSync answers SyncAsync (the mailbox takes messages
 *   asynchronously only).
 * The identity-token ports want the notary's identity token and author (their group id); the
 * plain ports carry no identity and act for the notary. A request the stand-in cannot serve (none,
 * or no message id) gets the declared fault of its operation.
 */
package standin.ben;

import de.ixnotec.transport.xta._211.AdditionalReportListType;
import de.ixnotec.transport.xta._211.CancelDeniedException;
import de.ixnotec.transport.xta._211.CancelDeniedExceptionType;
import de.ixnotec.transport.xta._211.ContentType;
import de.ixnotec.transport.xta._211.GenericContentContainer;
import de.ixnotec.transport.xta._211.InvalidMessageIDException;
import de.ixnotec.transport.xta._211.InvalidMessageIDExceptionType;
import de.ixnotec.transport.xta._211.LookupServiceRequest;
import de.ixnotec.transport.xta._211.LookupServiceResponse;
import de.ixnotec.transport.xta._211.LookupServiceResultType;
import de.ixnotec.transport.xta._211.ManagementIdentityTokenPortType;
import de.ixnotec.transport.xta._211.ManagementPortType;
import de.ixnotec.transport.xta._211.MessageStatusType;
import de.ixnotec.transport.xta._211.MsgBoxIdentityTokenPortType;
import de.ixnotec.transport.xta._211.ParameterIsNotValidException;
import de.ixnotec.transport.xta._211.ParameterIsNotValidExceptionType;
import de.ixnotec.transport.xta._211.PermissionDeniedException;
import de.ixnotec.transport.xta._211.PermissionDeniedExceptionType;
import de.ixnotec.transport.xta._211.SendIdentityTokenPortType;
import de.ixnotec.transport.xta._211.SendPortType;
import de.ixnotec.transport.xta._211.SyncAsyncException;
import de.ixnotec.transport.xta._211.SyncAsyncExceptionType;
import de.ixnotec.transport.xta._211.TransportReport;
import de.ixnotec.transport.xta._211.XTAWSTechnicalProblemException;
import de.ixnotec.transport.xta._211.XTAWSTechnicalProblemExceptionType;
import de.pelvodor.soap.MsgBoxDeleteRequest;

import eu.calvilia.ws._2008._05.transport.MsgBoxCloseRequestType;
import eu.calvilia.ws._2008._05.transport.MsgBoxFetchRequest;
import eu.calvilia.ws._2008._05.transport.MsgBoxGetNextRequestType;
import eu.calvilia.ws._2008._05.transport.MsgBoxRequestType;
import eu.calvilia.ws._2008._05.transport.MsgBoxResponseType;
import eu.calvilia.ws._2008._05.transport.MsgBoxStatusListRequestType;
import eu.calvilia.ws._2008._05.transport.MsgSelector;
import eu.calvilia.ws._2008._05.transport.MsgStatusListType;
import eu.calvilia.ws._2014._10.transport.DeliveryAttributes;
import eu.calvilia.ws._2014._10.transport.Destinations;
import eu.calvilia.ws._2014._10.transport.KeyCodeType;
import eu.calvilia.ws._2014._10.transport.MessageMetaData;
import eu.calvilia.ws._2014._10.transport.MessageProperties;
import eu.calvilia.ws._2014._10.transport.MsgIdentification;
import eu.calvilia.ws._2014._10.transport.Originators;
import eu.calvilia.ws._2014._10.transport.PartyIdentifierType;
import eu.calvilia.ws._2014._10.transport.PartyType;
import eu.calvilia.ws._2014._10.transport.PropertyType;
import eu.calvilia.ws._2014._10.transport.Qualifier;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.activation.DataHandler;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.ws.Holder;

import org.apache.commons.io.FileUtils;
import org.apache.cxf.attachment.ByteDataSource;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JAXWSMethodInvoker;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.apache.cxf.ws.addressing.AttributedURIType;
import org.bouncycastle.asn1.x500.X500Name;
import org.json.JSONObject;

import standin.Certificates;

public final class XtaServer implements AutoCloseable {

    private static final String NS = "http://ixnotec.de/transport/xta/211";
    private static final String WSDL = "wsdl/ben/XTA.wsdl";
    private static final Pattern ID = Pattern.compile("ben-(\\d+)");

    private final BenData data;
    private final Path sent;
    private final int port;
    private final Map<String, OsciMessage.Party> parties = new ConcurrentHashMap<>();
    private final List<Server> servers = new ArrayList<>();

    private XtaServer(Path data, int port) throws Exception {
        this.data = new BenData(data);
        this.sent = data.resolve("ben/sent");
        this.port = port;
        this.data.notaryCertificate();
        MsgBox msgBox = new MsgBox();
        Management management = new Management();
        Send send = new Send();
        publish(MsgBoxIdentityTokenPortType.class, msgBox, "MsgBoxIdentityTokenPort");
        // the plain mailbox port type is package-private; msgBox has its methods
        publish(Class.forName("de.ixnotec.transport.xta._211.MsgBoxPortType"), msgBox, "MsgBoxPort");
        publish(ManagementIdentityTokenPortType.class, management, "ManagementIdentityTokenPort");
        publish(ManagementPortType.class, management, "ManagementPort");
        publish(SendIdentityTokenPortType.class, send, "SendXtaIdentityTokenPort");
        publish(SendPortType.class, send, "SendXtaPort");
    }

    /** Starts the endpoints on 127.0.0.1:port; generates the notary's certificate folder when missing. */
    public static XtaServer start(Path data, int port) throws Exception {
        return new XtaServer(data, port);
    }

    @Override
    public void close() {
        servers.forEach(Server::destroy);
        JettyHTTPServerEngineFactory.destroyForPort(port);
    }

    private void publish(Class<?> portType, Object implementor, String portName) {
        servers.add(publish(portType, implementor, WSDL, new QName(NS, "XTAService"), portName, "http://127.0.0.1:" + port + "/xta/" + portName));
    }

    /**
     * Publishes the implementor as the port of the service of the WSDL at the address. Each operation is answered by the
     * implementor's method of the same signature (the plain mailbox port type is package-private); a request with an empty
     * body gives null parameters (holders empty).
     */
    static Server publish(Class<?> portType, Object implementor, String wsdl, QName service, String portName, String address) {
        JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
        factory.setServiceClass(portType);
        factory.setServiceBean(implementor);
        factory.setWsdlLocation(wsdl);
        factory.setServiceName(service);
        factory.setEndpointName(new QName(service.getNamespaceURI(), portName));
        factory.setAddress(address);
        factory.setProperties(new HashMap<>(Map.of("autoRewriteSoapAddressForAllServices", true)));
        factory.setInvoker(new JAXWSMethodInvoker(implementor) {
            @Override
            protected Object performInvocation(Exchange exchange, Object target, Method method, Object[] parameters) throws Exception {
                Class<?>[] types = method.getParameterTypes();
                Object[] arguments = Arrays.copyOf(parameters == null ? new Object[0] : parameters, types.length);
                for (int i = 0; i < types.length; i++) {
                    if (arguments[i] == null && types[i] == Holder.class) {
                        arguments[i] = new Holder<>();
                    }
                }
                return super.performInvocation(exchange, target, target.getClass().getMethod(method.getName(), types), arguments);
            }
        });
        return factory.create();
    }

    /** The mailbox ports; the methods without identity headers are those of the plain port. */
    public class MsgBox implements MsgBoxIdentityTokenPortType {

        /** The messages of the direction (Extension) whose entry time lies in [from, to). */
        @Override
        public MsgStatusListType getStatusList(MsgBoxStatusListRequestType request, PartyType author, byte[] token,
                                               Holder<MsgBoxResponseType> response)
                throws XTAWSTechnicalProblemException, PermissionDeniedException {
            check(author, token);
            MsgSelector selector = request == null ? null : request.getMsgSelector();
            if (selector == null) {
                throw technical("no message selector");
            }
            MsgStatusListType list = new MsgStatusListType();
            for (String id : data.messageIds()) {
                JSONObject message = data.message(id);
                Instant entry = data.entryTime(id);
                if (message.getString("direction").equals(selector.getExtension())
                        && (selector.getMsgBoxEntryTimeFrom() == null || !entry.isBefore(instant(selector.getMsgBoxEntryTimeFrom())))
                        && (selector.getMsgBoxEntryTimeTo() == null || entry.isBefore(instant(selector.getMsgBoxEntryTimeTo())))) {
                    list.getMessageMetaData().add(metaData(id, message));
                }
            }
            response.value = new MsgBoxResponseType();
            return list;
        }

        @Override
        public GenericContentContainer getMessage(MsgBoxFetchRequest request, PartyType author, byte[] token,
                                                  Holder<MessageMetaData> metaData, Holder<MsgBoxResponseType> response)
                throws XTAWSTechnicalProblemException, InvalidMessageIDException, PermissionDeniedException {
            check(author, token);
            String id = messageIds(request).get(0);
            metaData.value = metaData(id, known(id));
            ContentType content = new ContentType();
            try {
                content.setValue(new DataHandler(new ByteDataSource(new OsciMessage(data, id, XtaServer.this::party).bytes(), "application/octet-stream")));
            } catch (Exception e) {
                throw technical(e.toString());
            }
            GenericContentContainer.ContentContainer container = new GenericContentContainer.ContentContainer();
            container.setMessage(content);
            GenericContentContainer result = new GenericContentContainer();
            result.setContentContainer(container);
            response.value = new MsgBoxResponseType();
            return result;
        }

        /** Removes the folders of the selected messages from the data folder. */
        @Override
        public void deleteMessage(MsgBoxDeleteRequest request, PartyType author, byte[] token)
                throws XTAWSTechnicalProblemException, InvalidMessageIDException, PermissionDeniedException {
            check(author, token);
            List<String> ids = messageIds(request);
            for (String id : ids) {
                known(id);
            }
            try {
                for (String id : ids) {
                    FileUtils.deleteDirectory(data.messageFolder(id).toFile());
                }
            } catch (IOException e) {
                throw technical(e.toString());
            }
        }

        /** getMessage hands out the one message asked for, so no message is ever pending. */
        @Override
        public GenericContentContainer getNextMessage(MsgBoxGetNextRequestType request, PartyType author, byte[] token,
                                                      Holder<MessageMetaData> metaData, Holder<MsgBoxResponseType> response)
                throws XTAWSTechnicalProblemException, InvalidMessageIDException, PermissionDeniedException {
            check(author, token);
            required(request);
            throw new InvalidMessageIDException("no message pending", new InvalidMessageIDExceptionType());
        }

        /** getStatusList hands out whole lists, so the rest of a list is always empty. */
        @Override
        public MsgStatusListType getNextStatusList(MsgBoxGetNextRequestType request, PartyType author, byte[] token,
                                                   Holder<MsgBoxResponseType> response)
                throws XTAWSTechnicalProblemException, PermissionDeniedException {
            check(author, token);
            required(request);
            response.value = new MsgBoxResponseType();
            return new MsgStatusListType();
        }

        /** Nothing stays open between requests, so there is nothing to close. */
        @Override
        public void close(MsgBoxCloseRequestType request, PartyType author, byte[] token)
                throws XTAWSTechnicalProblemException, PermissionDeniedException {
            check(author, token);
            required(request);
        }

        public MsgStatusListType getStatusList(MsgBoxStatusListRequestType request)
                throws XTAWSTechnicalProblemException, PermissionDeniedException {
            return getStatusList(request, notaryAuthor(), data.token(), new Holder<>());
        }

        public GenericContentContainer getMessage(MsgBoxFetchRequest request)
                throws XTAWSTechnicalProblemException, InvalidMessageIDException, PermissionDeniedException {
            return getMessage(request, notaryAuthor(), data.token(), new Holder<>(), new Holder<>());
        }

        public void deleteMessage(MsgBoxDeleteRequest request)
                throws XTAWSTechnicalProblemException, InvalidMessageIDException, PermissionDeniedException {
            deleteMessage(request, notaryAuthor(), data.token());
        }

        public GenericContentContainer getNextMessage(MsgBoxGetNextRequestType request)
                throws XTAWSTechnicalProblemException, InvalidMessageIDException, PermissionDeniedException {
            return getNextMessage(request, notaryAuthor(), data.token(), new Holder<>(), new Holder<>());
        }

        public MsgStatusListType getNextStatusList(MsgBoxGetNextRequestType request)
                throws XTAWSTechnicalProblemException, PermissionDeniedException {
            return getNextStatusList(request, notaryAuthor(), data.token(), new Holder<>());
        }

        public void close(MsgBoxCloseRequestType request) throws XTAWSTechnicalProblemException, PermissionDeniedException {
            close(request, notaryAuthor(), data.token());
        }
    }

    /** The management ports; getTransportReport without identity headers is that of the plain port. */
    public class Management implements ManagementIdentityTokenPortType, ManagementPortType {

        @Override
        public AttributedURIType createMessageId() throws XTAWSTechnicalProblemException {
            AttributedURIType id = new AttributedURIType();
            id.setValue(newMessageId());
            return id;
        }

        @Override
        public void checkAccountActive() throws PermissionDeniedException {
            try {
                data.notary();
            } catch (UncheckedIOException e) {
                throw new PermissionDeniedException("no account: " + e.getMessage(), new PermissionDeniedExceptionType());
            }
        }

        /** One result per service asked for. */
        @Override
        public LookupServiceResponse lookupService(LookupServiceRequest request) throws ParameterIsNotValidException {
            if (request == null || request.getLookupServiceRequestList().isEmpty()) {
                throw notValid("no service to look up");
            }
            LookupServiceResponse response = new LookupServiceResponse();
            response.setLookupServiceResultList(new LookupServiceResponse.LookupServiceResultList());
            for (LookupServiceRequest.LookupServiceRequestList entry : request.getLookupServiceRequestList()) {
                if (entry.getLookupService() == null) {
                    throw notValid("no service to look up");
                }
                response.getLookupServiceResultList().getLookupServiceResult().add(new LookupServiceResultType());
            }
            return response;
        }

        /** An outbound message still ongoing (status 0) gets status 3 (error) in its message.json. */
        @Override
        public void cancelMessage(AttributedURIType messageId)
                throws CancelDeniedException, ParameterIsNotValidException, XTAWSTechnicalProblemException {
            String id = messageId == null ? null : messageId.getValue();
            if (!data.messageIds().contains(id)) {
                throw notValid("unknown message " + id);
            }
            JSONObject message = data.message(id);
            if (!"outbound".equals(message.getString("direction")) || message.optInt("status", 1) != 0) {
                throw new CancelDeniedException("message " + id + " is no longer ongoing", new CancelDeniedExceptionType());
            }
            try {
                Files.writeString(data.messageFolder(id).resolve("message.json"), message.put("status", 3).toString());
            } catch (IOException e) {
                throw technical(e.toString());
            }
        }

        /** Status (0 ongoing, 3 error, else done), metadata with properties, and the process card as first additional report. */
        @Override
        public TransportReport getTransportReport(AttributedURIType messageId, PartyType author, byte[] token)
                throws InvalidMessageIDException, PermissionDeniedException, XTAWSTechnicalProblemException {
            check(author, token);
            String id = messageId == null ? null : messageId.getValue();
            JSONObject message = known(id);
            TransportReport report = new TransportReport();
            report.setMessageMetaData(metaData(id, message));
            report.setReportTime(calendar(Instant.now()));
            MessageStatusType status = new MessageStatusType();
            status.setStatus(BigInteger.valueOf(message.optInt("status", 1)));
            report.setMessageStatus(status);
            AdditionalReportListType.Report processCard = new AdditionalReportListType.Report();
            try {
                processCard.setData(new OsciMessage(data, id, XtaServer.this::party).processCard().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw technical(e.toString());
            }
            report.setAdditionalReports(new AdditionalReportListType());
            report.getAdditionalReports().getReport().add(processCard);
            return report;
        }

        @Override
        public TransportReport getTransportReport(AttributedURIType messageId)
                throws InvalidMessageIDException, PermissionDeniedException, XTAWSTechnicalProblemException {
            return getTransportReport(messageId, notaryAuthor(), data.token());
        }
    }

    /** The send ports (both have the same operations). */
    public class Send implements SendIdentityTokenPortType, SendPortType {

        @Override
        public void sendMessage(GenericContentContainer container) throws ParameterIsNotValidException, XTAWSTechnicalProblemException {
            DataHandler content = content(container);
            try {
                Files.createDirectories(sent);
                synchronized (XtaServer.this) {
                    Files.write(sent.resolve(newMessageId() + ".osci"), content.getInputStream().readAllBytes());
                }
            } catch (IOException e) {
                throw technical(e.toString());
            }
        }

        @Override
        public void sendMessageSync(Holder<GenericContentContainer> container) throws ParameterIsNotValidException, SyncAsyncException {
            content(container.value);
            throw new SyncAsyncException("the mailbox takes messages asynchronously only (sendMessage)", new SyncAsyncExceptionType());
        }

        private DataHandler content(GenericContentContainer container) throws ParameterIsNotValidException {
            if (container == null || container.getContentContainer() == null || container.getContentContainer().getMessage() == null
                    || container.getContentContainer().getMessage().getValue() == null) {
                throw notValid("no message content");
            }
            return container.getContentContainer().getMessage().getValue();
        }
    }

    /** The next free id ben-NNNN after those of the messages and the sent messages. */
    private synchronized String newMessageId() throws XTAWSTechnicalProblemException {
        List<String> names = new ArrayList<>(data.messageIds());
        if (Files.isDirectory(sent)) {
            try (Stream<Path> files = Files.list(sent)) {
                files.forEach(file -> names.add(file.getFileName().toString()));
            } catch (IOException e) {
                throw technical(e.toString());
            }
        }
        int last = 0;
        for (String name : names) {
            Matcher number = ID.matcher(name);
            if (number.lookingAt()) {
                last = Math.max(last, Integer.parseInt(number.group(1)));
            }
        }
        return String.format("ben-%04d", last + 1);
    }

    /** The message ids of the request's selector; none: InvalidMessageID. */
    private static List<String> messageIds(MsgBoxRequestType request) throws XTAWSTechnicalProblemException, InvalidMessageIDException {
        required(request);
        List<String> ids = new ArrayList<>();
        if (request.getMsgSelector() != null) {
            request.getMsgSelector().getMessageID().forEach(id -> ids.add(id.getValue()));
        }
        if (ids.isEmpty()) {
            throw new InvalidMessageIDException("no message id", new InvalidMessageIDExceptionType());
        }
        return ids;
    }

    private static void required(Object request) throws XTAWSTechnicalProblemException {
        if (request == null) {
            throw technical("no request");
        }
    }

    private static XTAWSTechnicalProblemException technical(String text) {
        return new XTAWSTechnicalProblemException(text, new XTAWSTechnicalProblemExceptionType());
    }

    private static ParameterIsNotValidException notValid(String text) {
        return new ParameterIsNotValidException(text, new ParameterIsNotValidExceptionType());
    }

    /** The author the identity-token ports want: the notary's group id and user id. */
    private PartyType notaryAuthor() {
        JSONObject notary = data.notary();
        PartyIdentifierType identifier = new PartyIdentifierType();
        identifier.setName(notary.getString("groupId"));
        identifier.setValue(notary.getString("userUuid"));
        PartyType author = new PartyType();
        author.setIdentifier(identifier);
        return author;
    }

    private void check(PartyType author, byte[] token) throws PermissionDeniedException {
        JSONObject notary = data.notary();
        PartyIdentifierType identifier = author == null ? null : author.getIdentifier();
        if (!Arrays.equals(token, data.token()) || identifier == null
                || !notary.getString("groupId").equals(identifier.getName()) || !notary.getString("userUuid").equals(identifier.getValue())) {
            throw new PermissionDeniedException("identity token or author does not fit the notary", new PermissionDeniedExceptionType());
        }
    }

    private JSONObject known(String id) throws InvalidMessageIDException {
        if (!data.messageIds().contains(id)) {
            throw new InvalidMessageIDException("unknown message " + id, new InvalidMessageIDExceptionType());
        }
        return data.message(id);
    }

    /** The cipher or signature key of a correspondent ("cipher:<name>", "signature:<name>"), made on first use. */
    private OsciMessage.Party party(String key) {
        return parties.computeIfAbsent(key, k -> {
            try {
                var keys = Certificates.newKeyPair();
                return new OsciMessage.Party(keys, Certificates.selfSigned(new X500Name("CN=" + k.substring(k.indexOf(':') + 1) + ",C=DE"),
                        keys, BenData.CERTIFICATE_VALIDITY));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Author and reader are SAFE-IDs: the correspondent's and the notary's, by direction. */
    private MessageMetaData metaData(String id, JSONObject message) {
        boolean inbound = "inbound".equals(message.getString("direction"));
        String notary = data.notary().getString("safeId");
        String correspondent = message.getString("correspondent");
        MessageMetaData metaData = new MessageMetaData();
        MsgIdentification identification = new MsgIdentification();
        identification.setMessageID(new AttributedURIType());
        identification.getMessageID().setValue(id);
        metaData.setMsgIdentification(identification);
        metaData.setOriginators(new Originators());
        metaData.getOriginators().setAuthor(partyType(inbound ? correspondent : notary));
        metaData.setDestinations(new Destinations());
        metaData.getDestinations().setReader(partyType(inbound ? notary : correspondent));
        Instant entry = data.entryTime(id);
        DeliveryAttributes delivery = new DeliveryAttributes();
        delivery.setOrigin(calendar(inbound ? entry.minus(1, ChronoUnit.MINUTES) : entry));
        delivery.setInitialFetch(inbound ? calendar(entry) : null);
        metaData.setDeliveryAttributes(delivery);
        metaData.setQualifier(new Qualifier());
        metaData.getQualifier().setMessageType(code(message.optString("messageType", "Nachricht")));
        JSONObject properties = message.optJSONObject("properties", new JSONObject());
        if (!properties.isEmpty()) {
            metaData.setMessageProperties(new MessageProperties());
            for (String key : properties.keySet()) {
                PropertyType property = new PropertyType();
                property.setKey(code(key));
                property.setValue(properties.get(key).toString());
                metaData.getMessageProperties().getProperty().add(property);
            }
        }
        return metaData;
    }

    private static PartyType partyType(String safeId) {
        PartyIdentifierType identifier = new PartyIdentifierType();
        identifier.setValue(safeId);
        PartyType party = new PartyType();
        party.setIdentifier(identifier);
        return party;
    }

    private static KeyCodeType code(String code) {
        KeyCodeType key = new KeyCodeType();
        key.setCode(code);
        return key;
    }

    private static XMLGregorianCalendar calendar(Instant instant) {
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(GregorianCalendar.from(ZonedDateTime.ofInstant(instant, ZoneId.systemDefault())));
        } catch (javax.xml.datatype.DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Instant instant(XMLGregorianCalendar calendar) {
        return calendar.toGregorianCalendar().toInstant();
    }
}
