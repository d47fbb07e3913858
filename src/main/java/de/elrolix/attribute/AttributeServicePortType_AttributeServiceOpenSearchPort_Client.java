/*
 * Command-line run against the OpenSearch port. main resolves a WSDL URL from the first argument
 * or the class-load default, creates AttributeServiceOpenSearch with a service name equal to its
 * SERVICE constant, and gets the port proxy. It then invokes lookup, closeIterator, listTargets,
 * search and iterate in sequence, each with a null body, printing every result. An exception from
 * any call leaves main, so later calls do not run.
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

public final class AttributeServicePortType_AttributeServiceOpenSearchPort_Client {

    /**
     * Matches AttributeServiceOpenSearch.SERVICE in both namespace and local name.
     */
    private static final QName SERVICE_NAME = new QName("http://attribute.elrolix.de/", "AttributeServiceOpenSearch");

    /**
     * No instances; only the static main is used.
     */
    private AttributeServicePortType_AttributeServiceOpenSearchPort_Client() {
    }

    public static void main(String args[]) throws Exception {
        URL wsdlURL = AttributeServiceOpenSearch.WSDL_LOCATION;
        // Without a non-empty first argument the default URL from AttributeServiceOpenSearch is
        // used.
        if (args.length > 0 && args[0] != null && !"".equals(args[0])) { 
            File wsdlFile = new File(args[0]);
            try {
                // A path to an existing file becomes a file URL; anything else must parse as a
                // URL. A plain name such as "vas.wsdl" that does not exist lacks a scheme, fails
                // parsing, and the default is kept.
                if (wsdlFile.exists()) {
                    wsdlURL = wsdlFile.toURI().toURL();
                } else {
                    wsdlURL = new URL(args[0]);
                }
            } catch (MalformedURLException e) {
                // Parsing errors are printed but not rethrown, so the run goes on with the
                // previous URL.
                e.printStackTrace();
            }
        }
      
        AttributeServiceOpenSearch ss = new AttributeServiceOpenSearch(wsdlURL, SERVICE_NAME);
        // The port proxy is fetched once and shared by every call that follows.
        AttributeServicePortType port = ss.getAttributeServiceOpenSearchPort();  
        
        {
        System.out.println("Invoking lookup...");
        // Request and result variables are scoped to this block, one block per operation.
        LookupRequestType _lookup_body = null;
        LookupResponseType _lookup__return = port.lookup(_lookup_body);
        // A null result is printed as the text "null" by the concatenation.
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

        // Explicit exit with status 0 after the last call completes.
        System.exit(0);
    }

}
