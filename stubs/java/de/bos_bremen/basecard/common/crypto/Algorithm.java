/* Stand-in for the smart card library's Algorithm: a crypto algorithm a card key supports (K: the key type, P: its parameters). */
package de.bos_bremen.basecard.common.crypto;

public interface Algorithm<K, P> {

    String getAlgorithmName();

    String getAlternativeAlgorithmName();
}
