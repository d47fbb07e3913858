/*
 * Loads one message by id for a session and returns the message DTO from the response. The
 * two-argument constructor delegates with markAsExport set to false. The three-argument
 * constructor lets the caller choose the flag, which is passed on in the request. call() builds a
 * new request each time from the stored values and sends it through the port captured at
 * construction.
 */
package com.norravio.fydlox.bea.callables;

import com.norravio.fydlox.bea.util.SessionUtil;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.brak.bea.application.dto.soap.dto.MessageResponseSoapDTO;
import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.brak.bea.application.dto.soap.types.GetMessageRequest;
import de.brak.bea.application.dto.soap.types.GetMessageResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetMessage extends LoggingCallable<MessageResponseSoapDTO> {
	private static final Logger LOGGER = LogManager.getLogger(GetMessage.class);
	private final BeAServicePortType beAPortType = SessionUtil.getInstance().getBeAPortType();
	private final long messageId;
	private final String sessionId;
	/**
	 * False unless the three-argument constructor was given true, and sent unchanged in every
	 * request.
	 */
	private final boolean markAsExport;
	
	public GetMessage(long messageId, String sessionId) {
		// Delegating keeps a single place where the fields are assigned.
		this(messageId, sessionId, false);
	}

	public GetMessage(long messageId, String sessionId, boolean markAsExport) {
		this.messageId = messageId;
		this.sessionId = sessionId;
		this.markAsExport = markAsExport;
	}

	@Override
	public void logRetryWarning(int attempt, Exception e) {
		LOGGER.warn("Retrying after exception during attempt " + attempt + " of GetMessage: " + e.getMessage());
	}
	
	@Override
	public MessageResponseSoapDTO call()  throws BeaFault{
		GetMessageRequest getMessageRequest = new GetMessageRequest();
		getMessageRequest.setSessionId(sessionId);
		getMessageRequest.setMarkAsExport(markAsExport);
		
		getMessageRequest.setMessageId(messageId);
		GetMessageResponse getMessageResponse = beAPortType.getMessage(getMessageRequest);
		return getMessageResponse.getMessage();
	}
}
