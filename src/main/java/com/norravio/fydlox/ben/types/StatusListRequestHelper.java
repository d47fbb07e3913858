/*
 * Builds a message box status list request for a time window, asking for the list in its metadata
 * form and writing the message direction into the selector's extension field.
 */
package com.norravio.fydlox.ben.types;

import com.norravio.fydlox.common.constants.MessageDirection;

import eu.calvilia.ws._2008._05.transport.MsgBoxStatusListRequestType;
import eu.calvilia.ws._2008._05.transport.MsgSelector;
import eu.calvilia.ws._2008._05.transport.ObjectFactory;

import javax.xml.datatype.XMLGregorianCalendar;

public class StatusListRequestHelper {

    /**
     * The start and end times become the selector's lower and upper entry-time bounds and are
     * passed through unchecked. The new-entry flag is set to false explicitly. A null direction
     * throws NullPointerException at the toString call.
     */
    public static MsgBoxStatusListRequestType buildListRequest(final MessageDirection direction, final XMLGregorianCalendar startTime, final XMLGregorianCalendar endTime) {
        final ObjectFactory requestFactory = new ObjectFactory();
        final MsgBoxStatusListRequestType statusListRequestType = requestFactory.createMsgBoxStatusListRequestType();
        final MsgSelector msgSelector = requestFactory.createMsgSelector();
        msgSelector.setNewEntry(false);
        msgSelector.setMsgBoxEntryTimeFrom(startTime);
        msgSelector.setMsgBoxEntryTimeTo(endTime);
        msgSelector.setExtension(direction.toString());
        statusListRequestType.setMsgSelector(msgSelector);
        statusListRequestType.setListForm("MessageMetaData");
        return statusListRequestType;
    }
}
