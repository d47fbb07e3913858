/*
 * Command-line run against the OpenSearchV2 port. main takes the WSDL URL from the first argument
 * when one is given, else from the class-load default, builds AttributeServiceOpenSearchV2 with
 * the same name as its SERVICE constant, and obtains the port proxy. It calls lookup,
 * closeIterator, listTargets, search and iterate in that fixed order, each with a null request
 * body, and prints each result. Because exceptions propagate out of main, one failing call stops
 * all the calls after it.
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

public final class AttributeServicePortType_AttributeServiceOpenSearchV2Port_Client {

    /**
     * Identical namespace and local name to AttributeServiceOpenSearchV2.SERVICE.
     */
    private static final QName SERVICE_NAME = new QName("http://attribute.elrolix.de/", "AttributeServiceOpenSearchV2");

    /**
     * Private constructor; the class exists only to carry main.
     */
    private AttributeServicePortType_AttributeServiceOpenSearchV2Port_Client() {
    }

    public static void main(String args[]) throws Exception {
        URL wsdlURL = AttributeServiceOpenSearchV2.WSDL_LOCATION;
        // Absent, null or empty first argument means the default from AttributeServiceOpenSearchV2
        // is used.
        if (args.length > 0 && args[0] != null && !"".equals(args[0])) { 
            File wsdlFile = new File(args[0]);
            try {
                // Existing files are turned into file URLs first; otherwise the text is parsed as
                // a URL. For instance "other.wsdl", when no such file exists, has no scheme,
                // throws MalformedURLException, and the default URL remains.
                if (wsdlFile.exists()) {
                    wsdlURL = wsdlFile.toURI().toURL();
                } else {
                    wsdlURL = new URL(args[0]);
                }
            } catch (MalformedURLException e) {
                // Printing the stack trace is the only handling; the earlier URL is kept and the
                // run continues.
                e.printStackTrace();
            }
        }
      
        AttributeServiceOpenSearchV2 ss = new AttributeServiceOpenSearchV2(wsdlURL, SERVICE_NAME);
        // Proxy created once and then reused by all five operations.
        AttributeServicePortType port = ss.getAttributeServiceOpenSearchV2Port();  
        
        {
        System.out.println("Invoking lookup...");
        // Each block confines its request and result variables to a single operation.
        LookupRequestType _lookup_body = null;
        LookupResponseType _lookup__return = port.lookup(_lookup_body);
        // If the call returns null, concatenation prints the word "null".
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

        // Terminates with status 0 once every call has returned.
        System.exit(0);
    }

}
