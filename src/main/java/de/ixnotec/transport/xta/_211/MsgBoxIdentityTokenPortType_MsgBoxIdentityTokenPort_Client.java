/*
 * Command-line driver that builds a service proxy for the identity-token mailbox port and calls
 * each of its six operations once, in a fixed order, printing what comes back. The WSDL location
 * defaults to the service class constant, and the first argument can replace it. Each operation
 * runs in its own block and passes an author identifier and an identity token along with the
 * request. Extra outputs are read from Holder objects that the call fills in. Declared faults are
 * printed so the next block still runs. Any other exception leaves main and skips the remaining
 * calls.
 */
package de.ixnotec.transport.xta._211;

import de.pelvodor.soap.MsgBoxDeleteRequest;

import eu.calvilia.ws._2008._05.transport.MsgBoxCloseRequestType;
import eu.calvilia.ws._2008._05.transport.MsgBoxFetchRequest;
import eu.calvilia.ws._2008._05.transport.MsgBoxGetNextRequestType;
import eu.calvilia.ws._2008._05.transport.MsgBoxResponseType;
import eu.calvilia.ws._2008._05.transport.MsgBoxStatusListRequestType;
import eu.calvilia.ws._2008._05.transport.MsgStatusListType;
import eu.calvilia.ws._2014._10.transport.MessageMetaData;
import eu.calvilia.ws._2014._10.transport.PartyType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

/**
 * Has a private constructor so it cannot be instantiated; only the static entry point is used.
 */
public final class MsgBoxIdentityTokenPortType_MsgBoxIdentityTokenPort_Client {
  /**
   * The qualified service name looked up in the WSDL, so its namespace and local part must match
   * the service declared there.
   */
  private static final QName SERVICE_NAME = new QName("http://ixnotec.de/transport/xta/211", "XTAService");
  private MsgBoxIdentityTokenPortType_MsgBoxIdentityTokenPort_Client() {}

  /**
   * Declared as throwing Exception, so undeclared runtime faults from the proxy end the program
   * rather than being printed.
   */
  public static void main(String args[]) throws Exception {
    URL wsdlURL = XTAService.WSDL_LOCATION;
    // An absent, null or empty first argument keeps the default location. An argument naming an
    // existing file on disk becomes a file URL, and any other string is parsed as a URL.
    if (args.length > 0 && args[0] !=null && !"".equals(args[0])) { 
      File wsdlFile = new File(args[0]);
      try {
        if (wsdlFile.exists()) {
          wsdlURL = wsdlFile.toURI().toURL();
        } else {
          wsdlURL = new URL(args[0]);
        }
      } catch (MalformedURLException e) {
        // If the string cannot be parsed, the assignment never happens, so wsdlURL keeps its
        // earlier value and the run continues with the default WSDL.
        e.printStackTrace();
      }
    }
      
    // The service is built from whichever location was chosen above, paired with the qualified
    // name.
    XTAService ss = new XTAService(wsdlURL, SERVICE_NAME);
    // The proxy returned here carries every call below, so all six operations go to the same
    // endpoint.
    MsgBoxIdentityTokenPortType port = ss.getMsgBoxIdentityTokenPort();  
    
    {
    System.out.println("Invoking getStatusList...");
    MsgBoxStatusListRequestType _getStatusList_fetchRequest = null;
    PartyType _getStatusList_authorIdentifier = null;
    // The token is sent as an empty byte array alongside the request and author identifier.
    byte[] _getStatusList_identityToken = new byte[]{};
    // The Holder starts with a null value. The call stores the response header in it, which is why
    // it is printed only after the call returns.
    javax.xml.ws.Holder<MsgBoxResponseType> _getStatusList_fetchResponseHeader = new javax.xml.ws.Holder<MsgBoxResponseType>();
    try {
      // The body result comes back as the return value, while the header comes back through the
      // Holder.
      MsgStatusListType _getStatusList__return = port.getStatusList(_getStatusList_fetchRequest, _getStatusList_authorIdentifier, _getStatusList_identityToken, _getStatusList_fetchResponseHeader);
      System.out.println("getStatusList.result=" + _getStatusList__return);

      System.out.println("getStatusList._getStatusList_fetchResponseHeader=" + _getStatusList_fetchResponseHeader.value);


    } catch (XTAWSTechnicalProblemException e) { 
      // Catching each declared fault and printing it lets the following operation blocks still
      // run.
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
    PartyType _getMessage_authorIdentifier = null;
    byte[] _getMessage_identityToken = new byte[]{};
    // Two Holders are needed here because this call returns the message metadata and the response
    // header as separate outputs besides the content container.
    javax.xml.ws.Holder<MessageMetaData> _getMessage_messageMetaData = new javax.xml.ws.Holder<MessageMetaData>();
    javax.xml.ws.Holder<MsgBoxResponseType> _getMessage_fetchResponseHeader = new javax.xml.ws.Holder<MsgBoxResponseType>();
    try {
      // If this call throws, neither Holder is read, so their null values are never printed.
      GenericContentContainer _getMessage__return = port.getMessage(_getMessage_fetchRequest, _getMessage_authorIdentifier, _getMessage_identityToken, _getMessage_messageMetaData, _getMessage_fetchResponseHeader);
      System.out.println("getMessage.result=" + _getMessage__return);

      System.out.println("getMessage._getMessage_messageMetaData=" + _getMessage_messageMetaData.value);

      System.out.println("getMessage._getMessage_fetchResponseHeader=" + _getMessage_fetchResponseHeader.value);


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
    PartyType _deleteMessage_authorIdentifier = null;
    byte[] _deleteMessage_identityToken = new byte[]{};
    try {
      // deleteMessage returns nothing and takes no Holder, so a successful call prints nothing
      // beyond the "Invoking" line.
      port.deleteMessage(_deleteMessage_deleteMsgRequest, _deleteMessage_authorIdentifier, _deleteMessage_identityToken);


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
    PartyType _getNextMessage_authorIdentifier = null;
    byte[] _getNextMessage_identityToken = new byte[]{};
    javax.xml.ws.Holder<MessageMetaData> _getNextMessage_messageMetaData = new javax.xml.ws.Holder<MessageMetaData>();
    javax.xml.ws.Holder<MsgBoxResponseType> _getNextMessage_fetchResponseHeader = new javax.xml.ws.Holder<MsgBoxResponseType>();
    try {
      // Filled the same way as getMessage: the content container is the return value, and metadata
      // and header arrive through the two Holders.
      GenericContentContainer _getNextMessage__return = port.getNextMessage(_getNextMessage_fetchRequest, _getNextMessage_authorIdentifier, _getNextMessage_identityToken, _getNextMessage_messageMetaData, _getNextMessage_fetchResponseHeader);
      System.out.println("getNextMessage.result=" + _getNextMessage__return);

      System.out.println("getNextMessage._getNextMessage_messageMetaData=" + _getNextMessage_messageMetaData.value);

      System.out.println("getNextMessage._getNextMessage_fetchResponseHeader=" + _getNextMessage_fetchResponseHeader.value);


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
    PartyType _getNextStatusList_authorIdentifier = null;
    byte[] _getNextStatusList_identityToken = new byte[]{};
    javax.xml.ws.Holder<MsgBoxResponseType> _getNextStatusList_fetchResponseHeader = new javax.xml.ws.Holder<MsgBoxResponseType>();
    try {
      // Returns a status list like getStatusList but takes the get-next request type, with the
      // header again delivered through a Holder.
      MsgStatusListType _getNextStatusList__return = port.getNextStatusList(_getNextStatusList_fetchRequest, _getNextStatusList_authorIdentifier, _getNextStatusList_identityToken, _getNextStatusList_fetchResponseHeader);
      System.out.println("getNextStatusList.result=" + _getNextStatusList__return);

      System.out.println("getNextStatusList._getNextStatusList_fetchResponseHeader=" + _getNextStatusList_fetchResponseHeader.value);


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
    PartyType _close_authorIdentifier = null;
    byte[] _close_identityToken = new byte[]{};
    try {
      // close has no outputs, so only its faults produce any printed text.
      port.close(_close_fetchRequest, _close_authorIdentifier, _close_identityToken);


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

    // Ends the JVM with status 0 once the last block finishes, even if threads started by the web
    // service stack are still alive.
    System.exit(0);
  }

}
