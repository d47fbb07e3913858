/*
 * Fetches identity data for one safe id. It returns the data converted by IdentityDTOConverter
 * from the SOAP identity object into the REST IdentityDTO. call() builds a new request with the
 * safe id and session id, sends it through the port captured when the instance was created, and
 * passes the identity from the response to the converter. Exceptions the converter raises are not
 * caught here.
 */
package com.norravio.fydlox.bea.callables;

import com.norravio.fydlox.bea.authentication.IdentityDTOConverter;
import com.norravio.fydlox.bea.util.SessionUtil;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.brak.bea.application.dto.rest.IdentityDTO;
import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.brak.bea.application.dto.soap.types.GetIdentityDataRequest;
import de.brak.bea.application.dto.soap.types.GetIdentityDataResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetIdentityData extends LoggingCallable<IdentityDTO> {
	private static final Logger LOGGER = LogManager.getLogger(GetIdentityData.class);
	private final BeAServicePortType beAPortType = SessionUtil.getInstance().getBeAPortType();
	private final String safeId;
	private final String sessionId;
	
	public GetIdentityData(String safeId, String sessionId) {
		this.safeId = safeId;
		this.sessionId = sessionId;
	}
	
	@Override
	public void logRetryWarning(int attempt, Exception e) {
		LOGGER.warn("Retrying after exception during attempt " + attempt + " of GetIdentityData: " + e.getMessage());
	}
	
	@Override
	public IdentityDTO call()  throws BeaFault{
		final GetIdentityDataRequest request = new GetIdentityDataRequest();
		request.setSafeId(safeId);
		request.setSessionId(sessionId);
		
		final GetIdentityDataResponse response = beAPortType.getIdentityData(request);
		// Conversion runs inside call(), so the caller receives the REST DTO and never handles the
		// SOAP identity object.
		return IdentityDTOConverter.convert(response.getIdentity());
	}
}
