/*
 * A command-line demo that works out a WSDL location, builds an XTAService proxy for the
 * management port, then calls five operations in a fixed order and prints each result or declared
 * fault. Each call sits in its own block and catches its own faults, so a declared fault in one
 * call does not stop the ones after it. The arguments are either null or newly built
 * AttributedURIType objects with nothing set, so no call carries real request data.
 */
package de.ixnotec.transport.xta._211;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.cxf.ws.addressing.AttributedURIType;

public final class ManagementPortType_ManagementPort_Client {

    /**
     * The service's qualified name, passed with the WSDL URL to the XTAService constructor; the
     * namespace and local part must match the service element that the WSDL declares.
     */
    private static final QName SERVICE_NAME = new QName("http://ixnotec.de/transport/xta/211", "XTAService");

    /**
     * The class offers only the static main method, so instances are never created.
     */
    private ManagementPortType_ManagementPort_Client() {
    }

    public static void main(String args[]) throws Exception {
        // XTAService.WSDL_LOCATION is the default and is replaced only when a non-empty first
        // argument is given.
        URL wsdlURL = XTAService.WSDL_LOCATION;
        if (args.length > 0 && args[0] != null && !"".equals(args[0])) {
            // An argument that names an existing file becomes a file: URL. Any other argument is
            // parsed as a URL, so a missing "service.wsdl" with no protocol throws
            // MalformedURLException.
            File wsdlFile = new File(args[0]);
            try {
                if (wsdlFile.exists()) {
                    wsdlURL = wsdlFile.toURI().toURL();
                } else {
                    wsdlURL = new URL(args[0]);
                }
            } catch (MalformedURLException e) {
                // Only the stack trace is printed. Because the assignment in the try never
                // completed, wsdlURL still holds the default and the run goes on with it.
                e.printStackTrace();
            }
        }

        // One service and one port proxy are built here, and all five calls below go through this
        // same port.
        XTAService ss = new XTAService(wsdlURL, SERVICE_NAME);
        ManagementPortType port = ss.getManagementPort();

        {
        System.out.println("Invoking createMessageId...");
        try {
            AttributedURIType _createMessageId__return = port.createMessageId();
            // The returned AttributedURIType is printed through its toString.
            System.out.println("createMessageId.result=" + _createMessageId__return);

        } catch (XTAWSTechnicalProblemException e) {
            System.out.println("Expected exception: XTAWSTechnicalProblemException has occurred.");
            System.out.println(e.toString());
        } catch (PermissionDeniedException e) {
            System.out.println("Expected exception: PermissionDeniedException has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        System.out.println("Invoking checkAccountActive...");
        try {
            // This call returns nothing, so success shows only as the absence of a fault message.
            port.checkAccountActive();

        } catch (XTAWSTechnicalProblemException e) {
            System.out.println("Expected exception: XTAWSTechnicalProblemException has occurred.");
            System.out.println(e.toString());
        } catch (PermissionDeniedException e) {
            System.out.println("Expected exception: PermissionDeniedException has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        System.out.println("Invoking lookupService...");
        // The request stays null and no fields are set before the call.
        de.ixnotec.transport.xta._211.LookupServiceRequest _lookupService_lookupServiceRequest = null;
        try {
            de.ixnotec.transport.xta._211.LookupServiceResponse _lookupService__return = port.lookupService(_lookupService_lookupServiceRequest);
            System.out.println("lookupService.result=" + _lookupService__return);

        } catch (XTAWSTechnicalProblemException e) {
            System.out.println("Expected exception: XTAWSTechnicalProblemException has occurred.");
            System.out.println(e.toString());
        } catch (PermissionDeniedException e) {
            System.out.println("Expected exception: PermissionDeniedException has occurred.");
            System.out.println(e.toString());
        } catch (ParameterIsNotValidException e) {
            System.out.println("Expected exception: ParameterIsNotValidException has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        System.out.println("Invoking cancelMessage...");
        // A new AttributedURIType with no value set is sent as the message ID.
        AttributedURIType _cancelMessage_messageID = new AttributedURIType();
        try {
            port.cancelMessage(_cancelMessage_messageID);

        } catch (XTAWSTechnicalProblemException e) {
            System.out.println("Expected exception: XTAWSTechnicalProblemException has occurred.");
            System.out.println(e.toString());
        } catch (CancelDeniedException e) {
            System.out.println("Expected exception: CancelDeniedException has occurred.");
            System.out.println(e.toString());
        } catch (PermissionDeniedException e) {
            System.out.println("Expected exception: PermissionDeniedException has occurred.");
            System.out.println(e.toString());
        } catch (ParameterIsNotValidException e) {
            System.out.println("Expected exception: ParameterIsNotValidException has occurred.");
            System.out.println(e.toString());
        }
        }
        {
        System.out.println("Invoking getTransportReport...");
        // As with cancelMessage, a new AttributedURIType with no value is sent as the message ID.
        AttributedURIType _getTransportReport_messageID = new AttributedURIType();
        try {
            de.ixnotec.transport.xta._211.TransportReport _getTransportReport__return = port.getTransportReport(_getTransportReport_messageID);
            System.out.println("getTransportReport.result=" + _getTransportReport__return);

        } catch (XTAWSTechnicalProblemException e) {
            System.out.println("Expected exception: XTAWSTechnicalProblemException has occurred.");
            System.out.println(e.toString());
        } catch (InvalidMessageIDException e) {
            System.out.println("Expected exception: InvalidMessageIDException has occurred.");
            System.out.println(e.toString());
        } catch (PermissionDeniedException e) {
            System.out.println("Expected exception: PermissionDeniedException has occurred.");
            System.out.println(e.toString());
        }
        }

        // The JVM exits with status 0 whichever declared faults were printed. This line is reached
        // only if no unchecked exception left one of the blocks above.
        System.exit(0);
    }

}
