/*
 * Retrieves process cards for several messages in one request and returns the card list from the
 * response. call() builds a new request each time, adds every stored message id to the request's
 * id list, and sends it through the port captured at construction. Because the request is fresh,
 * ids from an earlier run are never sent a second time.
 */
package com.norravio.fydlox.bea.callables;

import com.norravio.fydlox.bea.util.SessionUtil;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.brak.bea.application.dto.soap.dto.MessageProcessCardSoapDTO;
import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.brak.bea.application.dto.soap.types.GetProcessCardsRequest;
import de.brak.bea.application.dto.soap.types.GetProcessCardsResponse;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetProcessCards extends LoggingCallable<List<MessageProcessCardSoapDTO>> {
	private static final Logger LOGGER = LogManager.getLogger(GetProcessCards.class);
	private final BeAServicePortType beAPortType = SessionUtil.getInstance().getBeAPortType();
	/**
	 * Stored by reference, so ids added to or removed from this list before call() runs change
	 * what is sent.
	 */
	private final List<Long> messageIds;
	private final String sessionId;
	
	public GetProcessCards(List<Long> messageIds, String sessionId) {
		this.messageIds = messageIds;
		this.sessionId = sessionId;
	}
	
	@Override
	public void logRetryWarning(int attempt, Exception e) {
		LOGGER.warn("Retrying after exception during attempt " + attempt + " of GetProcessCards: " + e.getMessage());
	}

	@Override
	public List<MessageProcessCardSoapDTO> call()  throws BeaFault{
		GetProcessCardsRequest getProcessCardsRequest = new GetProcessCardsRequest();
		getProcessCardsRequest.setSessionId(sessionId);
		// The ids are added in list order, and an empty list yields a request with no ids.
		getProcessCardsRequest.getMessageIds().addAll(messageIds);
		GetProcessCardsResponse getProcessCardsResponse = beAPortType.getProcessCards(getProcessCardsRequest);
		return getProcessCardsResponse.getMessageProcessCards();
	}
}
