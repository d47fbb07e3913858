/*
 * Carries the outcome of one certificate check: when it ran, the certificate type, and four
 * validation results as enum values. Math and offline results can be set either directly or from
 * raw strings, which are mapped through each enum's fromStringValue. Online and overall results
 * only have enum setters. All fields stay null until set.
 */
package com.norravio.fydlox.ben.message.dto;

import com.norravio.fydlox.ben.constants.CertValidationMathResult;
import com.norravio.fydlox.ben.constants.CertValidationOfflineResult;
import com.norravio.fydlox.ben.constants.CertValidationOnlineResult;
import com.norravio.fydlox.ben.constants.CertValidationOverallResult;

import javax.xml.datatype.XMLGregorianCalendar;

public class Inspection {
	private XMLGregorianCalendar timestamp;
	/**
	 * Read by CertificateDetails.fromCertificateAndInspection, which substitutes a placeholder
	 * when this value is blank.
	 */
	private String certType;
	private CertValidationMathResult mathResult;
	private CertValidationOfflineResult offlineResult;
	private CertValidationOnlineResult onlineResult;
	private CertValidationOverallResult overallValidationResult;

	public Inspection() {}

	public XMLGregorianCalendar getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(XMLGregorianCalendar timestamp) {
		this.timestamp = timestamp;
	}

	public String getCertType() {
		return certType;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	public CertValidationMathResult getMathResult() {
		return mathResult;
	}

	public void setMathResult(CertValidationMathResult mathResult) {
		this.mathResult = mathResult;
	}

	/**
	 * How unknown or null input is mapped is decided by CertValidationMathResult.fromStringValue,
	 * not here; the result replaces any earlier value.
	 */
	public void setMathResultFromString(final String rawMathResult) {
		this.mathResult = CertValidationMathResult.fromStringValue(rawMathResult);
	}

	public CertValidationOfflineResult getOfflineResult() {
		return offlineResult;
	}

	public void setOfflineResult(CertValidationOfflineResult offlineResult) {
		this.offlineResult = offlineResult;
	}

	/**
	 * Same pattern as setMathResultFromString, using CertValidationOfflineResult.fromStringValue
	 * instead.
	 */
	public void setOfflineResultFromString(final String rawOfflineResult) {
		this.offlineResult = CertValidationOfflineResult.fromStringValue(rawOfflineResult);
	}

	public CertValidationOnlineResult getOnlineResult() {
		return onlineResult;
	}

	public void setOnlineResult(CertValidationOnlineResult onlineResult) {
		this.onlineResult = onlineResult;
	}

	public CertValidationOverallResult getOverallValidationResult() {
		return overallValidationResult;
	}

	public void setOverallValidationResult(CertValidationOverallResult overallValidationResult) {
		this.overallValidationResult = overallValidationResult;
	}
}
