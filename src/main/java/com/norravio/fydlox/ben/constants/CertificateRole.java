/*
 * A plain set of four certificate role constants, with no labels or lookup.
 */
package com.norravio.fydlox.ben.constants;

public enum CertificateRole {
    ORIGINATOR, AUTHOR, ADDRESSEE, READER
}
