/*
 * Stand-in for the SOAP attribute service of the beN directory (VAS) (not part of the program): CXF
 * endpoints on 127.0.0.1 at /vas/<port name> for the three services of the program's own
 * wsdl/vas/VAS.wsdl (ports AttributeServiceNoSTSPort, AttributeServiceOpenSearchPort,
 * AttributeServiceOpenSearchV2Port, all of AttributeServicePortType), on the port of the XTA
 * stand-in (that of ben.server.url); the WSDL is served with host and port of the request in every
 * soap:address. The program's SPML request and response types have no members, so there is nothing
 * of the directory entry (BenRestServer) to carry: each operation answers an empty response of its
 * type, and the operations declare no faults.
 */
package standin.ben;

import de.elrolix.attribute.AttributeServicePortType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import oasis.names.tc.spml._2._0.ListTargetsRequestType;
import oasis.names.tc.spml._2._0.ListTargetsResponseType;
import oasis.names.tc.spml._2._0.LookupRequestType;
import oasis.names.tc.spml._2._0.LookupResponseType;
import oasis.names.tc.spml._2._0.ResponseType;
import oasis.names.tc.spml._2._0.search.CloseIteratorRequestType;
import oasis.names.tc.spml._2._0.search.IterateRequestType;
import oasis.names.tc.spml._2._0.search.SearchRequestType;
import oasis.names.tc.spml._2._0.search.SearchResponseType;

import org.apache.cxf.endpoint.Server;

public final class VasServer implements AutoCloseable, AttributeServicePortType {

    private static final String NS = "http://attribute.elrolix.de/";

    private final List<Server> servers = new ArrayList<>();

    private VasServer(int port) {
        for (String service : List.of("AttributeServiceNoSTS", "AttributeServiceOpenSearch", "AttributeServiceOpenSearchV2")) {
            servers.add(XtaServer.publish(AttributeServicePortType.class, this, "wsdl/vas/VAS.wsdl", new QName(NS, service),
                    service + "Port", "http://127.0.0.1:" + port + "/vas/" + service + "Port"));
        }
    }

    /** Starts the endpoints on 127.0.0.1:port (the XTA stand-in's port). */
    public static VasServer start(int port) {
        return new VasServer(port);
    }

    @Override
    public void close() {
        servers.forEach(Server::destroy);
    }

    @Override
    public LookupResponseType lookup(LookupRequestType body) {
        return new LookupResponseType();
    }

    @Override
    public ResponseType closeIterator(CloseIteratorRequestType body) {
        return new ResponseType();
    }

    @Override
    public ListTargetsResponseType listTargets(ListTargetsRequestType body) {
        return new ListTargetsResponseType();
    }

    @Override
    public SearchResponseType search(SearchRequestType body) {
        return new SearchResponseType();
    }

    @Override
    public SearchResponseType iterate(IterateRequestType body) {
        return new SearchResponseType();
    }
}
