/*
 * Declares the attribute service's SOAP operations as a JAX-WS service endpoint interface, from
 * which a JAX-WS runtime builds a client proxy that maps each method to one operation. With BARE
 * parameter style the single parameter is the whole SOAP body, so each element name and namespace
 * in WebParam and WebResult must match the service's messages or marshalling fails. XmlSeeAlso
 * adds that ObjectFactory's types to the JAXB context so their elements can be bound inside these
 * messages.
 */
package de.elrolix.attribute;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

import oasis.names.tc.spml._2._0.ListTargetsRequestType;
import oasis.names.tc.spml._2._0.ListTargetsResponseType;
import oasis.names.tc.spml._2._0.LookupRequestType;
import oasis.names.tc.spml._2._0.LookupResponseType;
import oasis.names.tc.spml._2._0.ResponseType;
import oasis.names.tc.spml._2._0.search.CloseIteratorRequestType;
import oasis.names.tc.spml._2._0.search.IterateRequestType;
import oasis.names.tc.spml._2._0.search.SearchRequestType;
import oasis.names.tc.spml._2._0.search.SearchResponseType;

/**
 * SEI of the attribute service (SPML 2.0 lookup, listTargets and search operations). BARE style:
 * each request and response is the SPML element named in its WebParam/WebResult.
 */
@WebService(targetNamespace = "http://attribute.elrolix.de/", name = "AttributeServicePortType")
@XmlSeeAlso({de.almedor.names.safe._1_0.spmlcapabilitydata.ObjectFactory.class})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface AttributeServicePortType {

    // Sends one lookupRequest in the core SPML namespace and returns the unmarshalled
    // lookupResponse.
    @WebMethod
    @WebResult(name = "lookupResponse", targetNamespace = "urn:oasis:names:tc:SPML:2:0", partName = "body")
    public LookupResponseType lookup(
        @WebParam(partName = "body", name = "lookupRequest", targetNamespace = "urn:oasis:names:tc:SPML:2:0")
        LookupRequestType body
    );

    // Returns only the base SPML ResponseType with no search results; it belongs to the search
    // namespace like search and iterate.
    @WebMethod
    @WebResult(name = "closeIteratorResponse", targetNamespace = "urn:oasis:names:tc:SPML:2:0:search", partName = "body")
    public ResponseType closeIterator(
        @WebParam(partName = "body", name = "closeIteratorRequest", targetNamespace = "urn:oasis:names:tc:SPML:2:0:search")
        CloseIteratorRequestType body
    );

    // Core SPML namespace, like lookup; the other three operations use the search sub-namespace.
    @WebMethod
    @WebResult(name = "listTargetsResponse", targetNamespace = "urn:oasis:names:tc:SPML:2:0", partName = "body")
    public ListTargetsResponseType listTargets(
        @WebParam(partName = "body", name = "listTargetsRequest", targetNamespace = "urn:oasis:names:tc:SPML:2:0")
        ListTargetsRequestType body
    );

    // Request and response elements must be in the SPML search namespace, not the core one used by
    // lookup and listTargets.
    @WebMethod
    @WebResult(name = "searchResponse", targetNamespace = "urn:oasis:names:tc:SPML:2:0:search", partName = "body")
    public SearchResponseType search(
        @WebParam(partName = "body", name = "searchRequest", targetNamespace = "urn:oasis:names:tc:SPML:2:0:search")
        SearchRequestType body
    );

    // Returns the same SearchResponseType as search, so later result pages are handled exactly
    // like the first.
    @WebMethod
    @WebResult(name = "iterateResponse", targetNamespace = "urn:oasis:names:tc:SPML:2:0:search", partName = "body")
    public SearchResponseType iterate(
        @WebParam(partName = "body", name = "iterateRequest", targetNamespace = "urn:oasis:names:tc:SPML:2:0:search")
        IterateRequestType body
    );
}
