/*
 * Fetches chosen attachments of one message from the SOAP service and returns the attachment DTOs
 * from the response. The constructor only stores its inputs. call() builds a new request each time
 * it runs, so a repeated call sends the references once instead of adding them again to an earlier
 * request.
 */
package com.norravio.fydlox.bea.callables;

import com.norravio.fydlox.bea.util.SessionUtil;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.brak.bea.application.dto.soap.dto.AttachmentSoapDTO;
import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.brak.bea.application.dto.soap.types.GetAttachmentsRequest;
import de.brak.bea.application.dto.soap.types.GetAttachmentsResponse;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetAttachments extends LoggingCallable<List<AttachmentSoapDTO>> {
	private static final Logger LOGGER = LogManager.getLogger(GetAttachments.class);
	/**
	 * Read once when the object is built, so this instance keeps the port SessionUtil held at that
	 * moment.
	 */
	private final BeAServicePortType beAPortType = SessionUtil.getInstance().getBeAPortType();
	private final long messageId;
	private final String sessionId;
	private final List<String> attachmentReferences;
	
	public GetAttachments(long messageId, List<String> attachmentReferences, String sessionId) {
		this.messageId = messageId;
		this.sessionId = sessionId;
		// The list is kept by reference, not copied, and its contents are read only when call()
		// runs.
		this.attachmentReferences = attachmentReferences;
	}

	/**
	 * Only the exception message goes into the warning, not the stack trace.
	 */
	@Override
	public void logRetryWarning(int attempt, Exception e) {
		LOGGER.warn("Retrying after exception during attempt " + attempt + " of GetAttachments: " + e.getMessage());
	}

	@Override
	public List<AttachmentSoapDTO> call()  throws BeaFault{
		GetAttachmentsRequest request = new GetAttachmentsRequest();
		request.setSessionId(sessionId);
		request.setMessageId(messageId);
		// Set to true so the response carries the attachment data itself.
		request.setFetchData(true);
		request.getAttachmentReference().addAll(attachmentReferences);
		GetAttachmentsResponse response = beAPortType.getAttachments(request);
		return response.getAttachment();
	}
}
