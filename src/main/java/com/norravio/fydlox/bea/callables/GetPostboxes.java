/*
 * Lists the postboxes available to a session and returns the postboxes DTO from the response. The
 * session id is the only input. call() builds a new request with it on each run and sends it
 * through the port captured from SessionUtil at construction.
 */
package com.norravio.fydlox.bea.callables;

import com.norravio.fydlox.bea.util.SessionUtil;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.brak.bea.application.dto.soap.dto.PostboxesSoapDTO;
import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.brak.bea.application.dto.soap.types.GetPostboxesRequest;
import de.brak.bea.application.dto.soap.types.GetPostboxesResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetPostboxes extends LoggingCallable<PostboxesSoapDTO>{
	private static final Logger LOGGER = LogManager.getLogger(GetPostboxes.class);
	private final BeAServicePortType beAPortType = SessionUtil.getInstance().getBeAPortType();
	private final String sessionId;


	public GetPostboxes(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public void logRetryWarning(int attempt, Exception e) {
		LOGGER.warn("Retrying after exception during attempt " + attempt + " of GetPostboxes: " + e.getMessage());
	}
	
	@Override
	public PostboxesSoapDTO call()  throws BeaFault{
		final GetPostboxesRequest request = new GetPostboxesRequest();
		request.setSessionId(sessionId);
		
		final GetPostboxesResponse response = beAPortType.getPostboxes(request);
		// The PostboxesSoapDTO wrapper is returned whole, and the caller reads the postboxes from
		// it.
		return response.getPostboxes();
	}
}
