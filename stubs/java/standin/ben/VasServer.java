/*
 * Stand-in for the SOAP attribute service of the beN directory (VAS) (not part of the program): CXF
 * endpoints on 127.0.0.1 at /vas/<port name> for the three services of the program's own
 * wsdl/vas/VAS.wsdl (ports AttributeServiceNoSTSPort, AttributeServiceOpenSearchPort,
 * AttributeServiceOpenSearchV2Port, all of AttributeServicePortType), on the port of the XTA
 * stand-in (that of ben.server.url); the WSDL is served with host and port of the request in every
 * soap:address. It answers from the directory of the beN data (the notary of <data>/ben/notary.json,
 * as BenRestServer): lookup finds an entry by its SAFE-ID, search lists the entries below the base
 * SAFE-ID (all without one); search returns all results at once and keeps no iterator, so iterate
 * and closeIterator fail. The operations declare no faults: a request that cannot be served is
 * answered with status "failure" and its error message.
 */
package standin.ben;

import de.elrolix.attribute.AttributeServicePortType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import oasis.names.tc.spml._2._0.ListTargetsRequestType;
import oasis.names.tc.spml._2._0.ListTargetsResponseType;
import oasis.names.tc.spml._2._0.LookupRequestType;
import oasis.names.tc.spml._2._0.LookupResponseType;
import oasis.names.tc.spml._2._0.PSOIdentifierType;
import oasis.names.tc.spml._2._0.PSOType;
import oasis.names.tc.spml._2._0.ResponseType;
import oasis.names.tc.spml._2._0.search.CloseIteratorRequestType;
import oasis.names.tc.spml._2._0.search.IterateRequestType;
import oasis.names.tc.spml._2._0.search.SearchRequestType;
import oasis.names.tc.spml._2._0.search.SearchResponseType;

import org.apache.cxf.endpoint.Server;

public final class VasServer implements AutoCloseable, AttributeServicePortType {

    private static final String NS = "http://attribute.elrolix.de/";

    private final List<Server> servers = new ArrayList<>();
    private final BenData data;

    private VasServer(Path data, int port) {
        this.data = new BenData(data);
        for (String service : List.of("AttributeServiceNoSTS", "AttributeServiceOpenSearch", "AttributeServiceOpenSearchV2")) {
            servers.add(XtaServer.publish(AttributeServicePortType.class, this, "wsdl/vas/VAS.wsdl", new QName(NS, service),
                    service + "Port", "http://127.0.0.1:" + port + "/vas/" + service + "Port"));
        }
    }

    /** Starts the endpoints on 127.0.0.1:port (the XTA stand-in's port), serving the directory of the data folder. */
    public static VasServer start(Path data, int port) {
        return new VasServer(data, port);
    }

    @Override
    public void close() {
        servers.forEach(Server::destroy);
    }

    @Override
    public LookupResponseType lookup(LookupRequestType body) {
        LookupResponseType response = new LookupResponseType();
        String id = body == null || body.getPsoID() == null ? null : body.getPsoID().getID();
        if (id == null) {
            return answer(response, "no psoID");
        }
        if (!entries().contains(id)) {
            return answer(response, "noSuchIdentifier: " + id);
        }
        response.setPso(pso(id));
        return answer(response, null);
    }

    @Override
    public ResponseType closeIterator(CloseIteratorRequestType body) {
        return answer(new ResponseType(), "no open iterator");
    }

    @Override
    public ListTargetsResponseType listTargets(ListTargetsRequestType body) {
        return answer(new ListTargetsResponseType(), null);
    }

    @Override
    public SearchResponseType search(SearchRequestType body) {
        SearchResponseType response = new SearchResponseType();
        PSOIdentifierType base = body == null || body.getQuery() == null ? null : body.getQuery().getBasePsoID();
        entries().stream().filter(id -> base == null || id.equals(base.getID())).map(VasServer::pso).forEach(response.getPso()::add);
        return answer(response, null);
    }

    @Override
    public SearchResponseType iterate(IterateRequestType body) {
        return answer(new SearchResponseType(), "no open iterator");
    }

    /** The SAFE-IDs of the directory. */
    private List<String> entries() {
        // The directory holds the notary alone. A lookup of any other SAFE-ID therefore gives
        // noSuchIdentifier, and a search finds at most this one entry, whereas the beN directory
        // lists its registered participants.
        return List.of(data.notary().getString("safeId"));
    }

    private static PSOType pso(String id) {
        PSOIdentifierType psoId = new PSOIdentifierType();
        psoId.setID(id);
        PSOType pso = new PSOType();
        pso.setPsoID(psoId);
        return pso;
    }

    /** The response with status success, or failure with the error message. */
    private static <T extends ResponseType> T answer(T response, String error) {
        response.setStatus(error == null ? "success" : "failure");
        response.setErrorMessage(error);
        return response;
    }
}
