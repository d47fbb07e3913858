/*
 * Mutable holder with one getter and setter per field; nothing is checked or derived, so each
 * getter returns whatever the last setter stored.
 */
package com.norravio.fydlox.ben.message.dto;

import java.math.BigInteger;

/**
 * Parts of a certificate's subject or issuer name, plus the certificate's serial number. Missing
 * name parts are empty strings.
 */
public class CertificatePrincipalDetails {
	private String commonName;
	private String organizationalUnit;
	private String organization;
	private String country;
	private String userId;
	/**
	 * BigInteger because X.509 serial numbers can be longer than a long can hold.
	 */
	private BigInteger serialNumber;

	/**
	 * Leaves every field null until a setter runs.
	 */
	public CertificatePrincipalDetails() {}

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getOrganizationalUnit() {
		return organizationalUnit;
	}

	public void setOrganizationalUnit(String organizationalUnit) {
		this.organizationalUnit = organizationalUnit;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Keeps the given reference; BigInteger is immutable, so the stored serial cannot change
	 * afterwards.
	 */
	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}
}
