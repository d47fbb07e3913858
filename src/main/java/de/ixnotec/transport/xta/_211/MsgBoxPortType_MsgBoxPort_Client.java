/*
 * Command-line driver that builds a service proxy for the plain mailbox port and calls each of its
 * six operations once, in a fixed order, printing each result. Each call passes only its request
 * body, with no author identifier, token or Holder outputs. The first argument, if given, replaces
 * the default WSDL location: it is read as an existing file path, or else parsed as a URL.
 * Declared faults are printed and the next block runs. Other exceptions leave main, and the
 * process ends with System.exit(0).
 */
package de.ixnotec.transport.xta._211;

import de.pelvodor.soap.MsgBoxDeleteRequest;

import eu.calvilia.ws._2008._05.transport.MsgBoxCloseRequestType;
import eu.calvilia.ws._2008._05.transport.MsgBoxFetchRequest;
import eu.calvilia.ws._2008._05.transport.MsgBoxGetNextRequestType;
import eu.calvilia.ws._2008._05.transport.MsgBoxStatusListRequestType;
import eu.calvilia.ws._2008._05.transport.MsgStatusListType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

public final class MsgBoxPortType_MsgBoxPort_Client {
  /**
   * The qualified service name used to find the service in the WSDL, so it must match the service
   * declared there.
   */
  private static final QName SERVICE_NAME = new QName("http://ixnotec.de/transport/xta/211", "XTAService");
  private MsgBoxPortType_MsgBoxPort_Client() {}

  public static void main(String args[]) throws Exception {
    URL wsdlURL = XTAService.WSDL_LOCATION;
    // Example: an argument that names an existing file turns into a file URL. A string that is
    // neither an existing file nor a valid URL leaves the default location, after a stack trace.
    if (args.length > 0 && args[0] !=null && !"".equals(args[0])) { 
      File wsdlFile = new File(args[0]);
      try {
        if (wsdlFile.exists()) {
          wsdlURL = wsdlFile.toURI().toURL();
        } else {
          wsdlURL = new URL(args[0]);
        }
      } catch (MalformedURLException e) {
        // Printing the trace instead of rethrowing lets the client continue with the WSDL location
        // it already had.
        e.printStackTrace();
      }
    }
      
    // The service object is created from the chosen location, and the port proxy below sends every
    // operation in this method.
    XTAService ss = new XTAService(wsdlURL, SERVICE_NAME);
    MsgBoxPortType port = ss.getMsgBoxPort();  
    
    {
    System.out.println("Invoking getStatusList...");
    MsgBoxStatusListRequestType _getStatusList_fetchRequest = null;
    try {
      // The result arrives as the return value only, since this port's methods have no Holder
      // outputs.
      MsgStatusListType _getStatusList__return = port.getStatusList(_getStatusList_fetchRequest);
      System.out.println("getStatusList.result=" + _getStatusList__return);


    } catch (XTAWSTechnicalProblemException e) { 
      // Each declared fault is caught and printed so that a failure in one operation does not stop
      // the later blocks.
      System.out.println("Expected exception: XTAWSTechnicalProblemException has occurred.");
      System.out.println(e.toString());
    } catch (PermissionDeniedException e) { 
      System.out.println("Expected exception: PermissionDeniedException has occurred.");
      System.out.println(e.toString());
    }
    }
    {
    System.out.println("Invoking getMessage...");
    MsgBoxFetchRequest _getMessage_fetchRequest = null;
    try {
      GenericContentContainer _getMessage__return = port.getMessage(_getMessage_fetchRequest);
      System.out.println("getMessage.result=" + _getMessage__return);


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
    {
    System.out.println("Invoking deleteMessage...");
    MsgBoxDeleteRequest _deleteMessage_deleteMsgRequest = null;
    try {
      // Nothing is printed after a successful delete, because the operation returns void.
      port.deleteMessage(_deleteMessage_deleteMsgRequest);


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
    {
    System.out.println("Invoking getNextMessage...");
    MsgBoxGetNextRequestType _getNextMessage_fetchRequest = null;
    try {
      // Same call order as the identity-token client, but the request element alone forms the SOAP
      // body.
      GenericContentContainer _getNextMessage__return = port.getNextMessage(_getNextMessage_fetchRequest);
      System.out.println("getNextMessage.result=" + _getNextMessage__return);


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
    {
    System.out.println("Invoking getNextStatusList...");
    MsgBoxGetNextRequestType _getNextStatusList_fetchRequest = null;
    try {
      // Takes the same request type as getNextMessage, yet returns a status list, and declares no
      // InvalidMessageIDException.
      MsgStatusListType _getNextStatusList__return = port.getNextStatusList(_getNextStatusList_fetchRequest);
      System.out.println("getNextStatusList.result=" + _getNextStatusList__return);


    } catch (XTAWSTechnicalProblemException e) { 
      System.out.println("Expected exception: XTAWSTechnicalProblemException has occurred.");
      System.out.println(e.toString());
    } catch (PermissionDeniedException e) { 
      System.out.println("Expected exception: PermissionDeniedException has occurred.");
      System.out.println(e.toString());
    }
    }
    {
    System.out.println("Invoking close...");
    MsgBoxCloseRequestType _close_fetchRequest = null;
    try {
      // close produces no output on success, and only its declared faults are reported.
      port.close(_close_fetchRequest);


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

    // Forces the JVM to exit with status 0 after the last block, regardless of remaining
    // non-daemon threads.
    System.exit(0);
  }

}
