/*
 * Collects display data for one X.509 certificate together with the Inspection that describes its
 * validation. The static factory reads the serial number, validity window and signature algorithm
 * straight from the certificate. It builds issuer and owner details through CertificateHelpers and
 * takes the certificate type from the inspection. Roles are not set by the factory; callers append
 * them afterwards with addRole.
 */
package com.norravio.fydlox.ben.message.dto;

import com.norravio.fydlox.ben.constants.CertificateRole;
import com.norravio.fydlox.ben.message.CertificateHelpers;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CertificateDetails {
	private BigInteger serialNumber;
	private CertificatePrincipalDetails issuerDetails;
	private CertificatePrincipalDetails ownerDetails;
	/**
	 * Final and created empty, so getRoles never returns null; it hands out the live list, and
	 * because it is an ArrayList, duplicate roles are kept.
	 */
	private final List<CertificateRole> roles = new ArrayList<>();
	private Date notBefore;
	private Date notAfter;
	private String certificateType;
	private String signatureAlgorithm;
	private Inspection inspection;

	/**
	 * Returns null when either argument is null, so callers must check the result; otherwise every
	 * field except roles is filled.
	 */
	public static CertificateDetails fromCertificateAndInspection(final X509Certificate certificate, final Inspection inspection) {
		if(certificate == null || inspection == null) {
			return null;
		}

		final CertificateDetails certificateDetails = new CertificateDetails();
		certificateDetails.setSerialNumber(certificate.getSerialNumber());
		certificateDetails.setIssuerDetails(CertificateHelpers.buildCertificateIssuer(certificate));
		certificateDetails.setOwnerDetails(CertificateHelpers.buildCertificateOwner(certificate));
		certificateDetails.setNotBefore(certificate.getNotBefore());
		certificateDetails.setNotAfter(certificate.getNotAfter());

		// isBlank treats null, empty and whitespace-only types alike, and all of them fall back to
		// the placeholder below, so certificateType is never null when built here.
		if(!StringUtils.isBlank(inspection.getCertType())) {
			certificateDetails.setCertificateType(inspection.getCertType());
		} else {
			certificateDetails.setCertificateType("unbekannt");
		}

		certificateDetails.setSignatureAlgorithm(certificate.getSigAlgName());
		// Keeps the given Inspection reference itself, so later changes to that object show
		// through getInspection.
		certificateDetails.setInspection(inspection);

		return certificateDetails;
	}

	public CertificateDetails() {}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	public CertificatePrincipalDetails getIssuerDetails() {
		return issuerDetails;
	}

	public void setIssuerDetails(CertificatePrincipalDetails issuerDetails) {
		this.issuerDetails = issuerDetails;
	}

	public CertificatePrincipalDetails getOwnerDetails() {
		return ownerDetails;
	}

	public void setOwnerDetails(CertificatePrincipalDetails ownerDetails) {
		this.ownerDetails = ownerDetails;
	}

	public List<CertificateRole> getRoles() {
		return roles;
	}

	public void addRole(final CertificateRole role) {
		roles.add(role);
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}

	public String getCertificateType() {
		return certificateType;
	}

	public void setCertificateType(String certificateType) {
		this.certificateType = certificateType;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public Inspection getInspection() {
		return inspection;
	}

	public void setInspection(Inspection inspection) {
		this.inspection = inspection;
	}
}
