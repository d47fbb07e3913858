package de.ixnotec.transport.xta._211;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "XTAService", wsdlLocation = "file:///C:/dev/fydlox/src/main/resources/wsdl/ben/XTA.wsdl", targetNamespace = "http://ixnotec.de/transport/xta/211")
public class XTAService
    extends Service {

    public final static URL WSDL_LOCATION;
    /**
     * Every port name below shares this namespace; a port QName must match the WSDL exactly or
     * getPort cannot find the endpoint.
     */
    public final static QName SERVICE = new QName("http://ixnotec.de/transport/xta/211", "XTAService");
    public final static QName ManagementPort = new QName("http://ixnotec.de/transport/xta/211", "ManagementPort");
    public final static QName ManagementIdentityTokenPort = new QName("http://ixnotec.de/transport/xta/211", "ManagementIdentityTokenPort");
    public final static QName MsgBoxIdentityTokenPort = new QName("http://ixnotec.de/transport/xta/211", "MsgBoxIdentityTokenPort");
    public final static QName SendXtaPort = new QName("http://ixnotec.de/transport/xta/211", "SendXtaPort");
    public final static QName MsgBoxPort = new QName("http://ixnotec.de/transport/xta/211", "MsgBoxPort");
    public final static QName SendXtaIdentityTokenPort = new QName("http://ixnotec.de/transport/xta/211", "SendXtaIdentityTokenPort");
    static {
        URL url = null;
        try {
            url = new URL("file:///C:/dev/fydlox/src/main/resources/wsdl/ben/XTA.wsdl");
        } catch (MalformedURLException e) {
            Logger.getLogger(XTAService.class.getName()).log(Level.INFO, "Can not initialize the default wsdl from {0}", "file:///C:/dev/fydlox/src/main/resources/wsdl/ben/XTA.wsdl");
        }
        // Assigned exactly once here because the field is final; the catch branch falls through
        // with url still null.
        WSDL_LOCATION = url;
    }

    /**
     * Lets a caller supply a reachable WSDL instead of the hard-coded file location.
     */
    public XTAService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public XTAService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Depends on WSDL_LOCATION, which is a local file path and may be null.
     */
    public XTAService() {
        super(WSDL_LOCATION, SERVICE);
    }

    public XTAService(WebServiceFeature... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public XTAService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public XTAService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns ManagementPortType
     */
    @WebEndpoint(name = "ManagementPort")
    public ManagementPortType getManagementPort() {
        // Each call asks Service for a proxy for this port name and interface; the other getters
        // follow the same pattern with their own QName and type.
        return super.getPort(ManagementPort, ManagementPortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ManagementPortType
     */
    @WebEndpoint(name = "ManagementPort")
    public ManagementPortType getManagementPort(WebServiceFeature... features) {
        // Features given here apply to this proxy only; supported features that are left out keep
        // their default values.
        return super.getPort(ManagementPort, ManagementPortType.class, features);
    }

    /**
     * 
     * @return
     *     returns ManagementIdentityTokenPortType
     */
    @WebEndpoint(name = "ManagementIdentityTokenPort")
    public ManagementIdentityTokenPortType getManagementIdentityTokenPort() {
        return super.getPort(ManagementIdentityTokenPort, ManagementIdentityTokenPortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ManagementIdentityTokenPortType
     */
    @WebEndpoint(name = "ManagementIdentityTokenPort")
    public ManagementIdentityTokenPortType getManagementIdentityTokenPort(WebServiceFeature... features) {
        return super.getPort(ManagementIdentityTokenPort, ManagementIdentityTokenPortType.class, features);
    }

    /**
     * 
     * @return
     *     returns MsgBoxIdentityTokenPortType
     */
    @WebEndpoint(name = "MsgBoxIdentityTokenPort")
    public MsgBoxIdentityTokenPortType getMsgBoxIdentityTokenPort() {
        return super.getPort(MsgBoxIdentityTokenPort, MsgBoxIdentityTokenPortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns MsgBoxIdentityTokenPortType
     */
    @WebEndpoint(name = "MsgBoxIdentityTokenPort")
    public MsgBoxIdentityTokenPortType getMsgBoxIdentityTokenPort(WebServiceFeature... features) {
        return super.getPort(MsgBoxIdentityTokenPort, MsgBoxIdentityTokenPortType.class, features);
    }

    /**
     * 
     * @return
     *     returns SendPortType
     */
    @WebEndpoint(name = "SendXtaPort")
    public SendPortType getSendXtaPort() {
        // The port name SendXtaPort maps to the interface SendPortType, so the QName and the Java
        // type names differ here.
        return super.getPort(SendXtaPort, SendPortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns SendPortType
     */
    @WebEndpoint(name = "SendXtaPort")
    public SendPortType getSendXtaPort(WebServiceFeature... features) {
        return super.getPort(SendXtaPort, SendPortType.class, features);
    }

    /**
     * 
     * @return
     *     returns MsgBoxPortType
     */
    @WebEndpoint(name = "MsgBoxPort")
    public MsgBoxPortType getMsgBoxPort() {
        return super.getPort(MsgBoxPort, MsgBoxPortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns MsgBoxPortType
     */
    @WebEndpoint(name = "MsgBoxPort")
    public MsgBoxPortType getMsgBoxPort(WebServiceFeature... features) {
        return super.getPort(MsgBoxPort, MsgBoxPortType.class, features);
    }

    /**
     * 
     * @return
     *     returns SendIdentityTokenPortType
     */
    @WebEndpoint(name = "SendXtaIdentityTokenPort")
    public SendIdentityTokenPortType getSendXtaIdentityTokenPort() {
        // SendXtaIdentityTokenPort maps to SendIdentityTokenPortType.
        return super.getPort(SendXtaIdentityTokenPort, SendIdentityTokenPortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns SendIdentityTokenPortType
     */
    @WebEndpoint(name = "SendXtaIdentityTokenPort")
    public SendIdentityTokenPortType getSendXtaIdentityTokenPort(WebServiceFeature... features) {
        return super.getPort(SendXtaIdentityTokenPort, SendIdentityTokenPortType.class, features);
    }

}
