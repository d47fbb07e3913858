/* Stand-in for the smart card JCA provider's GovCS: the card service behind a card key. */
package de.bos_bremen.gov2.jca_provider.ocf.cards;

public interface GovCS {

    /** Whether the card terminal's own keyboard may be used for PIN entry. */
    void setKeyboardAllowed(boolean allowed);

    CardTerminal getCardTerminal();

    /** The terminal the card sits in. */
    interface CardTerminal {
        String getName();
    }
}
