/*
 * Command-line sample that resolves a WSDL location, creates the service, gets the identity-token
 * management port and calls all five operations once in a fixed order, printing each result or
 * declared fault. Declared faults are caught per call so that the later calls still run; any other
 * exception leaves main and skips the remaining calls.
 */
package de.ixnotec.transport.xta._211;

import eu.calvilia.ws._2014._10.transport.PartyType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.cxf.ws.addressing.AttributedURIType;

public final class ManagementIdentityTokenPortType_ManagementIdentityTokenPort_Client {

    /**
     * Qualified name of the service inside the WSDL; the port is looked up under this name, so it
     * has to match the service element there.
     */
    private static final QName SERVICE_NAME = new QName("http://ixnotec.de/transport/xta/211", "XTAService");

    private ManagementIdentityTokenPortType_ManagementIdentityTokenPort_Client() {
    }

    public static void main(String args[]) throws Exception { 
        URL wsdlURL = XTAService.WSDL_LOCATION;
        // A non-empty first argument overrides the WSDL location; with no arguments, the location
        // held by the service class is used.
        if (args.length > 0 && args[0] != null && !"".equals(args[0])) { 
            File wsdlFile = new File(args[0]);
            try {
                // An existing local path wins, so an argument naming a saved WSDL file becomes a
                // file URL, while anything else is parsed as a URL.
                if (wsdlFile.exists()) {
                    wsdlURL = wsdlFile.toURI().toURL();
                } else {
                    wsdlURL = new URL(args[0]);
                }
            } catch (MalformedURLException e) {
                // A malformed URL is only printed, and the run goes on. wsdlURL keeps the default
                // because the failed constructor never assigned it.
                e.printStackTrace();
            }
        }
      
        XTAService ss = new XTAService(wsdlURL, SERVICE_NAME);
        // Every call below goes through this one proxy, in order: createMessageId,
        // checkAccountActive, lookupService, cancelMessage, getTransportReport.
        ManagementIdentityTokenPortType port = ss.getManagementIdentityTokenPort();  
        
        {
        System.out.println("Invoking createMessageId...");
        AttributedURIType _createMessageId__return = null;
        try {
            // The returned ID is only printed; it is not passed to the later cancelMessage or
            // getTransportReport calls, which send their own newly constructed ID objects.
            _createMessageId__return = port.createMessageId();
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
            // Returns nothing, so reaching the next line means the account check ended without a
            // fault.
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
        // The request stays null when lookupService is invoked.
        LookupServiceRequest _lookupService_lookupServiceRequest = null;
        LookupServiceResponse _lookupService__return = null;
        try {
            _lookupService__return = port.lookupService(_lookupService_lookupServiceRequest);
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
        AttributedURIType _getTransportReport_messageID = new AttributedURIType();
        // The author party and identity token go as SOAP headers; here they are an empty PartyType
        // and a zero-length byte array.
        PartyType authorIdentifier = new PartyType();
        byte[] identityToken = new byte[0];
        TransportReport _getTransportReport__return = null;
        try {
            _getTransportReport__return = port.getTransportReport(_getTransportReport_messageID, authorIdentifier, identityToken);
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

        // Exits with status 0 whenever main gets here, even if every call above ended in a caught
        // fault.
        System.exit(0);
    }

}
