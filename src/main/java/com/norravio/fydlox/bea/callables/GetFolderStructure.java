/*
 * Reads the folder tree of one postbox, identified by its safe id, and returns the folders listed
 * under that postbox in the response. call() fills a new request with the session id and the safe
 * id. It sends the request through the port held since construction, then unwraps the postbox to
 * reach the folder list.
 */
package com.norravio.fydlox.bea.callables;

import com.norravio.fydlox.bea.util.SessionUtil;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.brak.bea.application.dto.soap.dto.FolderSoapDTO;
import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.brak.bea.application.dto.soap.types.GetFolderStructureRequest;
import de.brak.bea.application.dto.soap.types.GetFolderStructureResponse;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetFolderStructure extends LoggingCallable<List<FolderSoapDTO>>{
	private static final Logger LOGGER = LogManager.getLogger(GetFolderStructure.class);
	private final BeAServicePortType beAPortType = SessionUtil.getInstance().getBeAPortType();
	/**
	 * Sent in the request's postbox safe id field.
	 */
	private final String safeId;
	private final String sessionId;
	
	public GetFolderStructure(String safeId, String sessionId) {
		this.safeId = safeId;
		this.sessionId = sessionId;
	}

	@Override
	public void logRetryWarning(int attempt, Exception e) {
		LOGGER.warn("Retrying after exception during attempt " + attempt + " of GetFolderStructure: " + e.getMessage());
	}

	@Override
	public List<FolderSoapDTO> call() throws BeaFault{
		GetFolderStructureRequest getFolderStructureRequest = new GetFolderStructureRequest();
		getFolderStructureRequest.setSessionId(sessionId);
		getFolderStructureRequest.setPostboxSafeId(safeId);
		GetFolderStructureResponse getFolderStructureResponse = beAPortType.getFolderStructure(getFolderStructureRequest);
		// The postbox wrapper is not returned, and only its folder list reaches the caller.
		return getFolderStructureResponse.getPostbox().getFolder();
	}
}
