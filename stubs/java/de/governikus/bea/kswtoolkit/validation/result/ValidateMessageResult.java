/* Stand-in for the beA SDK's ValidateMessageResult: the validation report (PDF) and the VHN validation result. */
package de.governikus.bea.kswtoolkit.validation.result;

public record ValidateMessageResult(byte[] pdfReport, VhnValidationResult vhnValidationResult) {

    /** The VHN's validation as an ETSI report (XML). */
    public record VhnValidationResult(String etsiReport) {
    }
}
