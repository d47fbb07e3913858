package com.norravio.fydlox.ben.authentication.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Address of a safe entity; only the city is read, unknown properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddressCard {

    /**
     * Null when the JSON has no city; Jackson fills it through the setter.
     */
    private String city;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
