/*
 * Builds one verification-result request for a fixed message ID and session, sends it through the
 * service port, and returns only the verification-result part of the response. The port comes from
 * the SessionUtil singleton. It is read when the instance is constructed, not on each call, so
 * every call on one instance goes through the same port.
 */
package com.norravio.fydlox.bea.callables;

import com.norravio.fydlox.bea.util.SessionUtil;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.brak.bea.application.dto.soap.dto.VerificationResultSoapDTO;
import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.brak.bea.application.dto.soap.types.GetVerificationResultRequest;
import de.brak.bea.application.dto.soap.types.GetVerificationResultResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetVerificationResult extends LoggingCallable<VerificationResultSoapDTO> {

  private static final Logger LOGGER = LogManager.getLogger(GetVerificationResult.class);

  private final BeAServicePortType beAPortType = SessionUtil.getInstance().getBeAPortType();

  private final long messageId;

  private final String sessionId;

  public GetVerificationResult(long messageId, String sessionId) {
    this.messageId = messageId;
    this.sessionId = sessionId;
  }

  @Override
  public void logRetryWarning(int retryCount, Exception ex) {
    // Only the attempt number and the exception's message text go into the warning; the stack
    // trace is not logged here.
    LOGGER.warn(
        "Retrying after exception during attempt " + retryCount + " of GetVerificationResult: "
            + ex.getMessage());
  }

  @Override
  public VerificationResultSoapDTO call() throws BeaFault {
    GetVerificationResultRequest getVerificationResultRequest = new GetVerificationResultRequest();
    getVerificationResultRequest.setMessageId(messageId);
    getVerificationResultRequest.setSessionId(sessionId);

    GetVerificationResultResponse getVerificationResultResponse = beAPortType.getVerificationResult(
        getVerificationResultRequest);

    // Only the verification-result field is handed back; any other content of the response is
    // dropped.
    return getVerificationResultResponse.getVerificationResult();
  }
}
