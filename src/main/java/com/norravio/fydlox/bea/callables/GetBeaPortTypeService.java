/*
 * Wraps the construction of a BeAPortTypeService for a given URL in a LoggingCallable, so it runs
 * like the other callables and has a warning logger for retried attempts. Each call() creates a
 * new service object rather than returning a cached one.
 */
package com.norravio.fydlox.bea.callables;

import com.norravio.fydlox.bea.services.BeAPortTypeService;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetBeaPortTypeService extends LoggingCallable<BeAPortTypeService> {

	private static final Logger LOGGER = LogManager.getLogger(GetBeaPortTypeService.class);
	private final URL url;
	
	public GetBeaPortTypeService(URL url) {
		this.url = url;
	}
	
	@Override
	public void logRetryWarning(int attempt, Exception e) {
		LOGGER.warn("Retrying after exception during attempt " + attempt + " of GetBeaPortTypeService: " + e.getMessage());
	}

	@Override
	public BeAPortTypeService call() throws Exception {
		// Any exception from the constructor reaches the caller of call() unchanged, since call()
		// declares Exception.
		return new BeAPortTypeService(url);
	}
}
