/*
 * Fetches the journal of one message for a session and returns the journal list DTO from the
 * response. call() creates a new request on every run, sets the message id and session id, and
 * sends it through the port read from SessionUtil when the instance was built. A BeaFault from the
 * service is not caught and passes to the caller.
 */
package com.norravio.fydlox.bea.callables;

import com.norravio.fydlox.bea.util.SessionUtil;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.brak.bea.application.dto.soap.dto.JournalListSoapDTO;
import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.brak.bea.application.dto.soap.types.GetMessageJournalRequest;
import de.brak.bea.application.dto.soap.types.GetMessageJournalResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetMessageJournal extends LoggingCallable<JournalListSoapDTO> {
	private static final Logger LOGGER = LogManager.getLogger(GetMessageJournal.class);
	private final BeAServicePortType beAPortType = SessionUtil.getInstance().getBeAPortType();
	/**
	 * Held as a primitive long, so a null message id can never reach the request.
	 */
	private final long messageId;
	private final String sessionId;
	
	public GetMessageJournal(long messageId, String sessionId) {
		this.messageId = messageId;
		this.sessionId = sessionId;
	}
	
	@Override
	public void logRetryWarning(int attempt, Exception e) {
		LOGGER.warn("Retrying after exception during attempt " + attempt + " of GetMessageJournal: " + e.getMessage());
	}

	@Override
	public JournalListSoapDTO call() throws BeaFault{
		GetMessageJournalRequest getMessageJournalRequest = new GetMessageJournalRequest();
		getMessageJournalRequest.setMessageId(messageId);
		getMessageJournalRequest.setSessionId(sessionId);
		
		
		GetMessageJournalResponse getMessageJournalResponse = beAPortType.getMessageJournal(getMessageJournalRequest);
		// Returned as the service delivered it, with no unwrapping or conversion done here.
		return getMessageJournalResponse.getMessageJournals();
	}
}
