package com.norravio.fydlox.ben.authentication.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * E-justice attributes of a safe entity; none of them is read, so all properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EjusticeAttributes {
}
