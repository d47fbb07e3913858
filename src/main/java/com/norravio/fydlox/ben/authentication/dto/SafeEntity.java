/*
 * Mutable bean that Jackson populates from a JSON object. It holds a safe id, salutation, title
 * and name parts as strings, plus three nested objects bound as their own types. Keys with no
 * matching property are skipped, and any absent key leaves its field null, so every getter may
 * return null.
 */
package com.norravio.fydlox.ben.authentication.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SafeEntity {

    /**
     * Jackson maps nested JSON objects into these types with the same setter-based binding; a JSON
     * null or a missing key leaves the field null.
     */
    private AddressCard addressCard;
    private EjusticeAttributes ejusticeAttributes;
    private String givenName;
    private MessageContact messageContact;
    private String safeId;
    private String salutation;
    private String surname;
    private String title;

    public AddressCard getAddressCard() {
        return addressCard;
    }

    public void setAddressCard(AddressCard addressCard) {
        this.addressCard = addressCard;
    }

    public EjusticeAttributes getEjusticeAttributes() {
        return ejusticeAttributes;
    }

    public void setEjusticeAttributes(EjusticeAttributes ejusticeAttributes) {
        this.ejusticeAttributes = ejusticeAttributes;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public MessageContact getMessageContact() {
        return messageContact;
    }

    public void setMessageContact(MessageContact messageContact) {
        this.messageContact = messageContact;
    }

    public String getSafeId() {
        return safeId;
    }

    public void setSafeId(String safeId) {
        this.safeId = safeId;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
