/*
 * Lists the message overviews of one folder for a session, filtered by the given criteria. call()
 * builds a new request from the three stored values and sends it through the SOAP port. It then
 * unwraps the folder overview and returns only its message list. Because the request is built anew
 * each time, repeated calls send identical requests.
 */
package com.norravio.fydlox.bea.callables;

import com.norravio.fydlox.bea.util.SessionUtil;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.brak.bea.application.dto.soap.dto.FolderFilterCriteriaSoapDTO;
import de.brak.bea.application.dto.soap.dto.MessageOverviewSoapDTO;
import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.brak.bea.application.dto.soap.types.GetFolderOverviewRequest;
import de.brak.bea.application.dto.soap.types.GetFolderOverviewResponse;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetFolderOverview extends LoggingCallable<List<MessageOverviewSoapDTO>>{
	private static final Logger LOGGER = LogManager.getLogger(GetFolderOverview.class);
	private final BeAServicePortType beAPortType = SessionUtil.getInstance().getBeAPortType();
	private final long folderId;
	/**
	 * Stored by reference and set on the request as is, so changes the caller makes to it before
	 * call() runs are sent.
	 */
	private final FolderFilterCriteriaSoapDTO folderFilterCriteria;
	private final String sessionId;
	
	public GetFolderOverview(long folderId, FolderFilterCriteriaSoapDTO folderFilterCriteria, String sessionId) {
		this.folderId = folderId;
		this.folderFilterCriteria = folderFilterCriteria;
		this.sessionId = sessionId;
	}
	
	@Override
	public void logRetryWarning(int attempt, Exception e) {
		LOGGER.warn("Retrying after exception during attempt " + attempt + " of GetFolderOverview: " + e.getMessage());
	}

	@Override
	public List<MessageOverviewSoapDTO> call()  throws BeaFault{
		GetFolderOverviewRequest getFolderOverviewRequest = new GetFolderOverviewRequest();
		getFolderOverviewRequest.setSessionId(sessionId);
		
		getFolderOverviewRequest.setFolderId(folderId);

		getFolderOverviewRequest.setFilterCriteria(folderFilterCriteria);
		GetFolderOverviewResponse getFolderOverviewResponse = beAPortType.getFolderOverview(getFolderOverviewRequest);
		// The wrapper object is dropped, and only its message overview list is passed to the
		// caller.
		return getFolderOverviewResponse.getFolderOverview().getMessageOverview();
	}
}
