/*
 * Sends a single addressee lookup for one safe ID within a session and returns the service's
 * response object unchanged. The port comes from the SessionUtil singleton and is captured once,
 * when the instance is built.
 */
package com.norravio.fydlox.bea.callables;

import com.norravio.fydlox.bea.util.SessionUtil;
import com.norravio.fydlox.common.utilities.LoggingCallable;

import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.brak.bea.application.dto.soap.types.LookupAddresseeRequest;
import de.brak.bea.application.dto.soap.types.LookupAddresseeResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LookupAddressee extends LoggingCallable<LookupAddresseeResponse> {

  private static final Logger LOGGER = LogManager.getLogger(LookupAddressee.class);

  private final BeAServicePortType beAPortType = SessionUtil.getInstance().getBeAPortType();

  private final String safeId;

  private final String sessionId;

  public LookupAddressee(String safeId, String sessionId) {
    this.safeId = safeId;
    this.sessionId = sessionId;
  }

  @Override
  public void logRetryWarning(int retryCount, Exception ex) {
    // The warning carries the attempt number and the exception message only, without the stack
    // trace.
    LOGGER.warn(
        "Retrying after exception during attempt " + retryCount + " of LookupAddressee: " + ex.getMessage());
  }

  @Override
  public LookupAddresseeResponse call() throws BeaFault {
    LookupAddresseeRequest request = new LookupAddresseeRequest();
    request.setSafeId(safeId);
    request.setSessionId(sessionId);
    // The whole response is returned without unwrapping, and any BeaFault from the port propagates
    // to the caller.
    return beAPortType.lookupAddressee(request);
  }
}
