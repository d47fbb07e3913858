/* Stand-in for the beA SDK's ValidationFeignApi: the Feign client interface of the validation service's REST API. */
package de.governikus.bea.kswtoolkit.validation;

import de.brak.bea.ksw_validation.dto.v1.ValidationApi;

public interface ValidationFeignApi extends ValidationApi {
}
