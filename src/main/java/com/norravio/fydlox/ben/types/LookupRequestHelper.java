/*
 * Builds an XTA lookup service request about a single reader party, using generated object factory
 * types. The reader is placed in one lookup service entry, which is added as the only element of
 * the request's list.
 */
package com.norravio.fydlox.ben.types;

import de.ixnotec.transport.xta._211.LookupServiceRequest;
import de.ixnotec.transport.xta._211.LookupServiceType;
import de.ixnotec.transport.xta._211.ObjectFactory;

import eu.calvilia.ws._2014._10.transport.PartyType;

public class LookupRequestHelper {

    /**
     * The caller supplies the reader, for example from PartyHelper.buildPartyType. The request
     * list gets exactly one element, and the service type is fixed rather than taken from an
     * argument.
     */
    public static LookupServiceRequest buildLookupServiceRequest(final PartyType reader) {
        final ObjectFactory objectFactory = new ObjectFactory();
        final LookupServiceRequest lookupServiceRequest = objectFactory.createLookupServiceRequest();
        final LookupServiceRequest.LookupServiceRequestList lookupServiceRequestList = objectFactory.createLookupServiceRequestLookupServiceRequestList();
        final LookupServiceType lookupServiceType = objectFactory.createLookupServiceType();
        lookupServiceType.setReader(reader);
        lookupServiceType.setServiceType("");
        lookupServiceRequestList.setLookupService(lookupServiceType);
        lookupServiceRequest.getLookupServiceRequestList().add(lookupServiceRequestList);

        return lookupServiceRequest;
    }
}
