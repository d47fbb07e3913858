/* Stand-in for the smart card JCA provider's ("OCF") OCFPrivateKey: a private key held on a smart card. */
package de.bos_bremen.gov2.jca_provider;

import de.bos_bremen.basecard.common.crypto.Algorithm;
import de.bos_bremen.basecard.common.crypto.UsageRelated;
import de.bos_bremen.gov2.jca_provider.ocf.cards.GovCS;

import java.security.PrivateKey;
import java.util.List;

public interface OCFPrivateKey extends PrivateKey {

    List<Algorithm<OCFPrivateKey, ?>> getAlgorithms(UsageRelated.Usage usage);

    GovCS getCardService();
}
