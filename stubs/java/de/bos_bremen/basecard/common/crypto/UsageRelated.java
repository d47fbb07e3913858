/* Stand-in for the smart card library's UsageRelated: what a card key is used for. */
package de.bos_bremen.basecard.common.crypto;

public interface UsageRelated {

    enum Usage {
        AUTHENTICATION, SIGNATURE, CIPHER
    }
}
