/*
 * Runs each operation of the identity-token send port once from the command line. main chooses the
 * WSDL location, builds an XTAService for it and the service name, obtains the port, then calls
 * sendMessage and after it sendMessageSync, each with a null container, printing any declared
 * fault. The port is the only state the two calls share.
 */
package de.ixnotec.transport.xta._211;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Holder;

public final class SendIdentityTokenPortType_SendXtaIdentityTokenPort_Client {

    /**
     * Passed with the WSDL URL; JAX-WS needs this service to be declared in that WSDL to build the
     * service.
     */
    private static final QName SERVICE_NAME = new QName("http://ixnotec.de/transport/xta/211", "XTAService");

    /**
     * Private constructor: the class is used only through its static main.
     */
    private SendIdentityTokenPortType_SendXtaIdentityTokenPort_Client() {
    }

    public static void main(String args[]) throws Exception {
        URL wsdlURL = XTAService.WSDL_LOCATION;
        // An optional first argument overrides the built-in WSDL location; a null or empty
        // argument keeps the default. For example, "local.wsdl" naming an existing file becomes a
        // file: URL, while a string with no such file is parsed as a URL.
        if (args.length > 0 && args[0] != null && !"".equals(args[0])) { 
            File wsdlFile = new File(args[0]);
            try {
                if (wsdlFile.exists()) {
                    wsdlURL = wsdlFile.toURI().toURL();
                } else {
                    wsdlURL = new URL(args[0]);
                }
            } catch (MalformedURLException e) {
              // When the argument is neither an existing file nor a valid URL, the trace is
              // printed and wsdlURL keeps XTAService.WSDL_LOCATION.
              e.printStackTrace();
            }
        }
      
        XTAService ss = new XTAService(wsdlURL, SERVICE_NAME);
        SendIdentityTokenPortType port = ss.getSendXtaIdentityTokenPort();  
        
        {
        System.out.println("Invoking sendMessage...");
        de.ixnotec.transport.xta._211.GenericContentContainer _sendMessage_genericContainer = null;
        try {
            // All six declared faults are caught below and printed; any other exception, such as a
            // runtime exception from the web-service stack, leaves main and skips sendMessageSync
            // and System.exit.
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
        // INOUT parameter: the Holder carries the container to the service and receives the
        // container sent back.
        Holder<de.ixnotec.transport.xta._211.GenericContentContainer> _sendMessageSync_genericContainer = new Holder<de.ixnotec.transport.xta._211.GenericContentContainer>(_sendMessageSync_genericContainerVal);
        try {
            port.sendMessageSync(_sendMessageSync_genericContainer);


            // Reached only on success; value now holds the returned container in place of the null
            // that was sent.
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

        // Ends the JVM with status 0 once both calls have returned or ended in a caught fault.
        System.exit(0);
    }

}
