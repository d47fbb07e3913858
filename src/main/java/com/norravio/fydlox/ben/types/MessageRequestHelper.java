/*
 * Builds a message box fetch request whose selector picks a single message by its XTA message id.
 */
package com.norravio.fydlox.ben.types;

import eu.calvilia.ws._2008._05.transport.MsgBoxFetchRequest;
import eu.calvilia.ws._2008._05.transport.MsgSelector;
import eu.calvilia.ws._2008._05.transport.ObjectFactory;

import org.apache.cxf.ws.addressing.AttributedURIType;

public class MessageRequestHelper {

    /**
     * The id is wrapped in a WS-Addressing AttributedURIType and added to the selector's message
     * ID list, so the selector holds exactly one id. The id is passed through without any null or
     * blank check.
     */
    public static MsgBoxFetchRequest buildMessageRequest(final String xtaMessageId) {
        final ObjectFactory messageRequestFactory = new ObjectFactory();
        final MsgBoxFetchRequest messageFetchRequest = messageRequestFactory.createMsgBoxFetchRequest();
        final MsgSelector msgSelector = messageRequestFactory.createMsgSelector();
        final AttributedURIType messageID = new AttributedURIType();
        messageID.setValue(xtaMessageId);
        msgSelector.getMessageID().add(messageID);
        messageFetchRequest.setMsgSelector(msgSelector);
        return messageFetchRequest;
    }
}
