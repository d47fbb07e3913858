/*
 * Stand-in for the beN XTA server (not part of the program): CXF endpoints on 127.0.0.1 at
 * /xta/<port name> for the ports MsgBoxIdentityTokenPort (its ?wsdl is ben.server.url) and
 * ManagementIdentityTokenPort of the program's own wsdl/ben/XTA.wsdl; the WSDL is served with host
 * and port of the request in every soap:address.
 * It answers getStatusList, getMessage and getTransportReport for the notary of the data folder
 * (the identity token and the author's group id must be theirs) from the plain messages of
 * <data>/ben/messages (see BenData, OsciMessage); the other operations are not served.
 */
package standin.ben;

import de.ixnotec.transport.xta._211.AdditionalReportListType;
import de.ixnotec.transport.xta._211.ContentType;
import de.ixnotec.transport.xta._211.GenericContentContainer;
import de.ixnotec.transport.xta._211.InvalidMessageIDException;
import de.ixnotec.transport.xta._211.InvalidMessageIDExceptionType;
import de.ixnotec.transport.xta._211.LookupServiceRequest;
import de.ixnotec.transport.xta._211.LookupServiceResponse;
import de.ixnotec.transport.xta._211.ManagementIdentityTokenPortType;
import de.ixnotec.transport.xta._211.MessageStatusType;
import de.ixnotec.transport.xta._211.MsgBoxIdentityTokenPortType;
import de.ixnotec.transport.xta._211.PermissionDeniedException;
import de.ixnotec.transport.xta._211.PermissionDeniedExceptionType;
import de.ixnotec.transport.xta._211.TransportReport;
import de.ixnotec.transport.xta._211.XTAWSTechnicalProblemException;
import de.ixnotec.transport.xta._211.XTAWSTechnicalProblemExceptionType;
import de.pelvodor.soap.MsgBoxDeleteRequest;

import eu.calvilia.ws._2008._05.transport.MsgBoxCloseRequestType;
import eu.calvilia.ws._2008._05.transport.MsgBoxFetchRequest;
import eu.calvilia.ws._2008._05.transport.MsgBoxGetNextRequestType;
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

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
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

import javax.activation.DataHandler;
import javax.jws.WebService;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Holder;

import org.apache.cxf.attachment.ByteDataSource;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.apache.cxf.ws.addressing.AttributedURIType;
import org.json.JSONObject;

public final class XtaServer implements AutoCloseable {

    private static final String NS = "http://ixnotec.de/transport/xta/211";
    private static final String WSDL = "wsdl/ben/XTA.wsdl";

    private final BenData data;
    private final int port;
    private final Map<String, OsciMessage.Party> parties = new ConcurrentHashMap<>();
    private final List<Endpoint> endpoints = new ArrayList<>();

    private XtaServer(Path data, int port) throws Exception {
        this.data = new BenData(data);
        this.port = port;
        this.data.notaryCertificate();
        publish(new MsgBox(), "/xta/MsgBoxIdentityTokenPort");
        publish(new Management(), "/xta/ManagementIdentityTokenPort");
    }

    /** Starts the endpoints on 127.0.0.1:port; generates the notary's certificate folder when missing. */
    public static XtaServer start(Path data, int port) throws Exception {
        return new XtaServer(data, port);
    }

    @Override
    public void close() {
        endpoints.forEach(Endpoint::stop);
        JettyHTTPServerEngineFactory.destroyForPort(port);
    }

    private void publish(Object implementor, String path) {
        Endpoint endpoint = Endpoint.create(implementor);
        Map<String, Object> properties = new HashMap<>();
        properties.put("autoRewriteSoapAddressForAllServices", true);
        endpoint.setProperties(properties);
        endpoint.publish("http://127.0.0.1:" + port + path);
        endpoints.add(endpoint);
    }

    @WebService(serviceName = "XTAService", portName = "MsgBoxIdentityTokenPort", targetNamespace = NS, wsdlLocation = WSDL,
            endpointInterface = "de.ixnotec.transport.xta._211.MsgBoxIdentityTokenPortType")
    public class MsgBox implements MsgBoxIdentityTokenPortType {

        /** The messages of the direction (Extension) whose entry time lies in [from, to). */
        @Override
        public MsgStatusListType getStatusList(MsgBoxStatusListRequestType request, PartyType author, byte[] token,
                                               Holder<MsgBoxResponseType> response) throws PermissionDeniedException {
            check(author, token);
            MsgSelector selector = request.getMsgSelector();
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
            String id = request.getMsgSelector().getMessageID().get(0).getValue();
            metaData.value = metaData(id, known(id));
            ContentType content = new ContentType();
            try {
                content.setValue(new DataHandler(new ByteDataSource(new OsciMessage(data, id, XtaServer.this::party).bytes(), "application/octet-stream")));
            } catch (Exception e) {
                throw new XTAWSTechnicalProblemException(e.toString(), new XTAWSTechnicalProblemExceptionType());
            }
            GenericContentContainer.ContentContainer container = new GenericContentContainer.ContentContainer();
            container.setMessage(content);
            GenericContentContainer result = new GenericContentContainer();
            result.setContentContainer(container);
            response.value = new MsgBoxResponseType();
            return result;
        }

        @Override
        public void deleteMessage(MsgBoxDeleteRequest request, PartyType author, byte[] token) {
            throw new UnsupportedOperationException("not served by the stand-in");
        }

        @Override
        public GenericContentContainer getNextMessage(MsgBoxGetNextRequestType request, PartyType author, byte[] token,
                                                      Holder<MessageMetaData> metaData, Holder<MsgBoxResponseType> response) {
            throw new UnsupportedOperationException("not served by the stand-in");
        }

        @Override
        public MsgStatusListType getNextStatusList(MsgBoxGetNextRequestType request, PartyType author, byte[] token,
                                                   Holder<MsgBoxResponseType> response) {
            throw new UnsupportedOperationException("not served by the stand-in");
        }

        @Override
        public void close(MsgBoxCloseRequestType request, PartyType author, byte[] token) {
            throw new UnsupportedOperationException("not served by the stand-in");
        }
    }

    @WebService(serviceName = "XTAService", portName = "ManagementIdentityTokenPort", targetNamespace = NS, wsdlLocation = WSDL,
            endpointInterface = "de.ixnotec.transport.xta._211.ManagementIdentityTokenPortType")
    public class Management implements ManagementIdentityTokenPortType {

        /** Status (0 ongoing, 3 error, else done), metadata with properties, and the process card as first additional report. */
        @Override
        public TransportReport getTransportReport(AttributedURIType messageId, PartyType author, byte[] token)
                throws InvalidMessageIDException, PermissionDeniedException, XTAWSTechnicalProblemException {
            check(author, token);
            String id = messageId.getValue();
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
                throw new XTAWSTechnicalProblemException(e.toString(), new XTAWSTechnicalProblemExceptionType());
            }
            report.setAdditionalReports(new AdditionalReportListType());
            report.getAdditionalReports().getReport().add(processCard);
            return report;
        }

        @Override
        public AttributedURIType createMessageId() {
            throw new UnsupportedOperationException("not served by the stand-in");
        }

        @Override
        public void checkAccountActive() {
            throw new UnsupportedOperationException("not served by the stand-in");
        }

        @Override
        public LookupServiceResponse lookupService(LookupServiceRequest request) {
            throw new UnsupportedOperationException("not served by the stand-in");
        }

        @Override
        public void cancelMessage(AttributedURIType messageId) {
            throw new UnsupportedOperationException("not served by the stand-in");
        }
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
                var keys = BenData.newKeyPair();
                return new OsciMessage.Party(keys, BenData.certificate("CN=" + k.substring(k.indexOf(':') + 1) + ",C=DE", keys));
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
