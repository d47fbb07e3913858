/*
 * Command-line run against the NoSTS port. main picks a WSDL URL, builds AttributeServiceNoSTS
 * with the same name as its SERVICE constant, obtains the port proxy, then calls lookup,
 * closeIterator, listTargets, search and iterate in that order and prints each result. Every
 * request body passed is null. Since main declares throws Exception, the first call that throws
 * ends the run and the remaining calls are skipped.
 */
package de.elrolix.attribute;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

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

public final class AttributeServicePortType_AttributeServiceNoSTSPort_Client {

    /**
     * Same namespace and local name as AttributeServiceNoSTS.SERVICE.
     */
    private static final QName SERVICE_NAME = new QName("http://attribute.elrolix.de/", "AttributeServiceNoSTS");

    /**
     * Private, so the class only serves as a holder for main.
     */
    private AttributeServicePortType_AttributeServiceNoSTSPort_Client() {
    }

    public static void main(String args[]) throws Exception {
        URL wsdlURL = AttributeServiceNoSTS.WSDL_LOCATION;
        // A missing, null or empty first argument keeps the class-load default URL.
        if (args.length > 0 && args[0] != null && !"".equals(args[0])) { 
            File wsdlFile = new File(args[0]);
            try {
                // An existing file path wins; otherwise the argument is parsed as a URL. For
                // example "missing.wsdl" names no file and has no scheme, so new URL throws
                // MalformedURLException and the default stays.
                if (wsdlFile.exists()) {
                    wsdlURL = wsdlFile.toURI().toURL();
                } else {
                    wsdlURL = new URL(args[0]);
                }
            } catch (MalformedURLException e) {
                // The exception is only printed; execution continues with the URL set before the
                // failure.
                e.printStackTrace();
            }
        }
      
        AttributeServiceNoSTS ss = new AttributeServiceNoSTS(wsdlURL, SERVICE_NAME);
        // The proxy is obtained once here and reused for all five calls below.
        AttributeServicePortType port = ss.getAttributeServiceNoSTSPort();  
        
        {
        System.out.println("Invoking lookup...");
        // Each brace block keeps one call's request and result variables local to it.
        LookupRequestType _lookup_body = null;
        LookupResponseType _lookup__return = port.lookup(_lookup_body);
        // String concatenation prints "null" when the operation returns null.
        System.out.println("lookup.result=" + _lookup__return);


        }
        {
        System.out.println("Invoking closeIterator...");
        CloseIteratorRequestType _closeIterator_body = null;
        ResponseType _closeIterator__return = port.closeIterator(_closeIterator_body);
        System.out.println("closeIterator.result=" + _closeIterator__return);


        }
        {
        System.out.println("Invoking listTargets...");
        ListTargetsRequestType _listTargets_body = null;
        ListTargetsResponseType _listTargets__return = port.listTargets(_listTargets_body);
        System.out.println("listTargets.result=" + _listTargets__return);


        }
        {
        System.out.println("Invoking search...");
        SearchRequestType _search_body = null;
        SearchResponseType _search__return = port.search(_search_body);
        System.out.println("search.result=" + _search__return);


        }
        {
        System.out.println("Invoking iterate...");
        IterateRequestType _iterate_body = null;
        SearchResponseType _iterate__return = port.iterate(_iterate_body);
        System.out.println("iterate.result=" + _iterate__return);


        }

        // Ends the JVM with status 0 once all five calls have returned.
        System.exit(0);
    }

}
