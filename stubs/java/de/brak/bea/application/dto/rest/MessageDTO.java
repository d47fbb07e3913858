/* Stand-in for the beA SDK's MessageDTO: holds only the OSCI subject type enum. */
package de.brak.bea.application.dto.rest;

public class MessageDTO {

    /**
     * OSCI subject types with their display names. No constants are known to the stand-in, so
     * valueOf always fails and callers keep the raw subject.
     */
    public enum OSCISubjectTypeDTO {
        ;

        private final String displayName;

        OSCISubjectTypeDTO(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
