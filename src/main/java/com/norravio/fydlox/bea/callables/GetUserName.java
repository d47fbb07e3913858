/*
 * Looks up the user name for one identity safe id and returns the full SOAP response rather than a
 * single field from it. call() fills a new request with the identity safe id and session id. It
 * sends the request through the port taken from SessionUtil when the instance was created.
 */
package com.norravio.fydlox.bea.callables;

import com.norravio.fydlox.bea.util.SessionUtil;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.brak.bea.application.dto.soap.types.GetUserNameRequest;
import de.brak.bea.application.dto.soap.types.GetUserNameResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetUserName extends LoggingCallable<GetUserNameResponse> {
	private static final Logger LOGGER = LogManager.getLogger(GetUserName.class);
	private final BeAServicePortType beAPortType = SessionUtil.getInstance().getBeAPortType();
	private final String identitySafeId;
	private final String sessionId;

	public GetUserName(String identitySafeId, String sessionId) {
		this.identitySafeId = identitySafeId;
		this.sessionId = sessionId;
	}
	
	@Override
	public void logRetryWarning(int attempt, Exception e) {
		LOGGER.warn("Retrying after exception during attempt " + attempt + " of GetUserName: " + e.getMessage());
	}
	
	@Override
	public GetUserNameResponse call()  throws BeaFault{
		GetUserNameRequest getUserNameRequest = new GetUserNameRequest();
		getUserNameRequest.setIdentitySafeId(identitySafeId);
		getUserNameRequest.setSessionId(sessionId);
		
		// No unwrapping is done here, so the caller reads the name from the response object.
		return beAPortType.getUserName(getUserNameRequest);
	}
}
