/* Stand-in for the smart card JCA provider's CipherRetryCounterExpiredException: a card key's PIN is blocked (unchecked, a ProviderException). */
package de.bos_bremen.gov2.jca_provider;

import java.security.ProviderException;

public class CipherRetryCounterExpiredException extends ProviderException {
}
