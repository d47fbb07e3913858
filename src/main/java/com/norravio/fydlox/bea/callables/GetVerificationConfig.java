/*
 * Fetches the verification configuration for a session and returns the configuration DTO taken
 * from the response. call() creates a new request on each run, sets only the session id, and sends
 * it through the port read from SessionUtil at construction. A BeaFault raised by the service is
 * not caught and reaches the caller.
 */
package com.norravio.fydlox.bea.callables;

import com.norravio.fydlox.bea.util.SessionUtil;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.brak.bea.application.dto.soap.dto.VerificationConfigSoapDTO;
import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.brak.bea.application.dto.soap.types.GetVerificationConfigRequest;
import de.brak.bea.application.dto.soap.types.GetVerificationConfigResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetVerificationConfig  extends LoggingCallable<VerificationConfigSoapDTO>{
	private static final Logger LOGGER = LogManager.getLogger(GetVerificationConfig.class);
	/**
	 * As an instance field initializer, this asks SessionUtil for the port once per new
	 * GetVerificationConfig, and every later call() on that instance reuses it.
	 */
	private final BeAServicePortType beAPortType = SessionUtil.getInstance().getBeAPortType();
	private final String sessionId;

	public GetVerificationConfig(String sessionId){
		this.sessionId = sessionId;
	}
	
	@Override
	public void logRetryWarning(int attempt, Exception e) {
		LOGGER.warn("Retrying after exception during attempt " + attempt + " of GetVerificationConfig: " + e.getMessage());
	}
	
	@Override
	public VerificationConfigSoapDTO call()  throws BeaFault{
		GetVerificationConfigRequest getVerificationConfigRequest = new GetVerificationConfigRequest();
		getVerificationConfigRequest.setSessionId(sessionId);

		GetVerificationConfigResponse getVerificationConfigresponse = beAPortType.getVerificationConfig(getVerificationConfigRequest);
		return getVerificationConfigresponse.getVerificationConfig();
	}	
}
