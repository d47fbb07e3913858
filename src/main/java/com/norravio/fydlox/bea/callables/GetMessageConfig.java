/*
 * Reads the message limits for a session and copies them into a new REST MessageConfigurationDTO.
 * call() sends a new request carrying the session id through the port captured at construction and
 * takes the SOAP configuration from the response. It copies three values across: the maximum
 * attachment count, the maximum attachment size in KB and the attachment extension blacklist.
 */
package com.norravio.fydlox.bea.callables;

import com.norravio.fydlox.bea.util.SessionUtil;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.brak.bea.application.dto.rest.MessageConfigurationDTO;
import de.brak.bea.application.dto.soap.dto.MessageConfigurationSoapDTO;
import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.brak.bea.application.dto.soap.types.GetMessageConfigRequest;
import de.brak.bea.application.dto.soap.types.GetMessageConfigResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetMessageConfig extends LoggingCallable<MessageConfigurationDTO> {
	private static final Logger LOGGER = LogManager.getLogger(GetMessageConfig.class);
	private final BeAServicePortType beAPortType = SessionUtil.getInstance().getBeAPortType();
	private final String sessionId;
	
	public GetMessageConfig(String sessionId) {
		this.sessionId = sessionId;
	}
	
	@Override
	public void logRetryWarning(int attempt, Exception e) {
		LOGGER.warn("Retrying after exception during attempt " + attempt + " of GetMessageConfig: " + e.getMessage());
	}
	
	@Override
	public MessageConfigurationDTO call()  throws BeaFault{
		final GetMessageConfigRequest request = new GetMessageConfigRequest();
		request.setSessionId(sessionId);
		
		final GetMessageConfigResponse response = beAPortType.getMessageConfig(request);
		final MessageConfigurationSoapDTO config = response.getMessageConfig();
		// Callers receive this REST-side object, so the SOAP configuration type does not leave
		// call().
		final MessageConfigurationDTO result = new MessageConfigurationDTO();
		result.setMaxAttachmentCount(config.getMaxAttachmentCount());
		result.setMaxAttachmentSizeInKB(config.getMaxAttachmentSizeInKB());
		result.setAttachmentExtensionBlacklist(config.getAttachmentExtensionBlacklist());
		return result;
	}
}
