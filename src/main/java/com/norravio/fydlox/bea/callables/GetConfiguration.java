/*
 * Requests the service configuration through the SOAP port and returns the whole response object
 * unchanged. The request is sent empty, with no session id or other field set, so the constructor
 * takes no arguments.
 */
package com.norravio.fydlox.bea.callables;

import com.norravio.fydlox.bea.util.SessionUtil;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.brak.bea.application.dto.soap.types.GetConfigurationRequest;
import de.brak.bea.application.dto.soap.types.GetConfigurationResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetConfiguration extends LoggingCallable<GetConfigurationResponse> {
	private static final Logger LOGGER = LogManager.getLogger(GetConfiguration.class);
	/**
	 * Taken from the SessionUtil singleton when the instance is created, so the port in use is
	 * fixed from then on.
	 */
	private final BeAServicePortType beAPortType = SessionUtil.getInstance().getBeAPortType();

	public GetConfiguration(){
	}
	
	@Override
	public void logRetryWarning(int attempt, Exception e) {
		LOGGER.warn("Retrying after exception during attempt " + attempt + " of GetConfiguration: " + e.getMessage());
	}
	
	@Override
	public GetConfigurationResponse call()  throws BeaFault{
		GetConfigurationRequest getConfigurationRequest = new GetConfigurationRequest();
		return beAPortType.getConfiguration(getConfigurationRequest);
	}
}
