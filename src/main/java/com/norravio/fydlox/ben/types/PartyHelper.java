/*
 * Builds a transport party whose identifier carries the organization id as its name and the user
 * UUID as its value, with fixed type and category strings.
 */
package com.norravio.fydlox.ben.types;

import eu.calvilia.ws._2014._10.transport.ObjectFactory;
import eu.calvilia.ws._2014._10.transport.PartyIdentifierType;
import eu.calvilia.ws._2014._10.transport.PartyType;

public class PartyHelper {

    /**
     * Both arguments are stored as given, without checks, and a new factory and identifier are
     * created on each call, so returned parties share no objects.
     */
    public static PartyType buildPartyType(final String organizationId, final String userUuid) {
        final ObjectFactory partyFactory = new ObjectFactory();

        final PartyType partyType = partyFactory.createPartyType();

        final PartyIdentifierType partyIdentifierType = new PartyIdentifierType();
        partyIdentifierType.setType("buerger_rueck");
        partyIdentifierType.setCategory("VAS");
        partyIdentifierType.setName(organizationId);
        partyIdentifierType.setValue(userUuid);
        partyType.setIdentifier(partyIdentifierType);
        return partyType;
    }
}
