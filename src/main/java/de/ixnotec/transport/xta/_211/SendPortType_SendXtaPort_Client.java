/*
 * Runs each operation of the XTA send port once from the command line. main resolves the WSDL
 * location, creates an XTAService from it and the service name, takes the send port, then calls
 * sendMessage followed by sendMessageSync, both with a null container, printing any declared
 * fault. The two calls share only the port.
 */
package de.ixnotec.transport.xta._211;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Holder;

public final class SendPortType_SendXtaPort_Client {

    /**
     * Given to the XTAService constructor together with the WSDL URL; JAX-WS requires a service of
     * this name in that WSDL.
     */
    private static final QName SERVICE_NAME = new QName("http://ixnotec.de/transport/xta/211", "XTAService");

    /**
     * Private constructor: only the static main is meant to be used.
     */
    private SendPortType_SendXtaPort_Client() {
    }

    public static void main(String args[]) throws Exception {
        URL wsdlURL = XTAService.WSDL_LOCATION;
        // A non-empty first argument replaces the default WSDL location. If it names an existing
        // file, such as "local.wsdl", the file's URI becomes the URL; otherwise the text itself is
        // parsed as a URL.
        if (args.length > 0 && args[0] != null && !"".equals(args[0])) { 
            File wsdlFile = new File(args[0]);
            try {
                if (wsdlFile.exists()) {
                    wsdlURL = wsdlFile.toURI().toURL();
                } else {
                    wsdlURL = new URL(args[0]);
                }
            } catch (MalformedURLException e) {
              // A string that is neither an existing file nor a valid URL only prints the trace;
              // wsdlURL stays at XTAService.WSDL_LOCATION.
              e.printStackTrace();
            }
        }
      
        XTAService ss = new XTAService(wsdlURL, SERVICE_NAME);
        SendPortType port = ss.getSendXtaPort();  
        
        {
        System.out.println("Invoking sendMessage...");
        de.ixnotec.transport.xta._211.GenericContentContainer _sendMessage_genericContainer = null;
        try {
            // The six declared faults are caught and printed below; an undeclared exception from
            // the web-service stack propagates out of main, so sendMessageSync and System.exit
            // never run.
            port.sendMessage(_sendMessage_genericContainer );


        } catch (SyncAsyncException e) { 
            System.out.println("Expected exception: SyncAsyncException has occurred.");
            System.out.println(e.toString());
        } catch (XTAWSTechnicalProblemException e) { 
            System.out.println("Expected exception: XTAWSTechnicalProblemException has occurred.");
            System.out.println(e.toString());
        } catch (MessageVirusDetectionException e) { 
            System.out.println("Expected exception: MessageVirusDetectionException has occurred.");
            System.out.println(e.toString());
        } catch (MessageSchemaViolationException e) { 
            System.out.println("Expected exception: MessageSchemaViolationException has occurred.");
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
        System.out.println("Invoking sendMessageSync...");
        de.ixnotec.transport.xta._211.GenericContentContainer _sendMessageSync_genericContainerVal = null;
        // The container travels in both directions: the Holder sends its value and receives the
        // service's reply.
        Holder<de.ixnotec.transport.xta._211.GenericContentContainer> _sendMessageSync_genericContainer = new Holder<de.ixnotec.transport.xta._211.GenericContentContainer>(_sendMessageSync_genericContainerVal);
        try {
            port.sendMessageSync(_sendMessageSync_genericContainer);


            // Printed only when the call succeeds; value then holds the returned container rather
            // than the null sent.
            System.out.println("sendMessageSync._sendMessageSync_genericContainer=" + _sendMessageSync_genericContainer.value);
        } catch (SyncAsyncException e) { 
            System.out.println("Expected exception: SyncAsyncException has occurred.");
            System.out.println(e.toString());
        } catch (XTAWSTechnicalProblemException e) { 
            System.out.println("Expected exception: XTAWSTechnicalProblemException has occurred.");
            System.out.println(e.toString());
        } catch (MessageVirusDetectionException e) { 
            System.out.println("Expected exception: MessageVirusDetectionException has occurred.");
            System.out.println(e.toString());
        } catch (MessageSchemaViolationException e) { 
            System.out.println("Expected exception: MessageSchemaViolationException has occurred.");
            System.out.println(e.toString());
        } catch (PermissionDeniedException e) { 
            System.out.println("Expected exception: PermissionDeniedException has occurred.");
            System.out.println(e.toString());
        } catch (ParameterIsNotValidException e) { 
            System.out.println("Expected exception: ParameterIsNotValidException has occurred.");
            System.out.println(e.toString());
        }
        }

        // Terminates the JVM with status 0 after both calls, whether they succeeded or ended in a
        // caught fault.
        System.exit(0);
    }

}
