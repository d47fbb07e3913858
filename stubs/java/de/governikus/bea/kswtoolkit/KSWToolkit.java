/* Stand-in for the beA SDK's KSWToolkit: the toolkit's entry point (configuration, message/attachment decryption, validation). */
package de.governikus.bea.kswtoolkit;

import de.brak.bea.application.dto.soap.types.GetConfigurationResponse;
import de.brak.bea.ksw_validation.dto.v1.ValidationApi;
import de.governikus.bea.beaPayload.kanzleisoftware.KanzleiMessage;
import de.governikus.bea.beaToolkit.ManufacturerConfigDTO;
import de.governikus.bea.kswtoolkit.exceptions.KSWToolkitException;
import de.governikus.bea.kswtoolkit.payload.AttachmentPayload;
import de.governikus.bea.kswtoolkit.payload.DecryptMessagePayload;
import de.governikus.bea.kswtoolkit.payload.ValidateMessagePayload;
import de.governikus.bea.kswtoolkit.validation.result.ValidateMessageResult;

import java.io.File;

import lombok.Setter;

@Setter
public final class KSWToolkit {

    private static final KSWToolkit INSTANCE = new KSWToolkit();

    private KSWCommunicator communicator;
    private GetConfigurationResponse beaManufacturerConfig;
    private ManufacturerConfigDTO[] kSWManufacturerConfig;
    private String attachmentHashAlgorithm;
    private GetConfigurationResponse encryptionConfiguration;

    private KSWToolkit() {
    }

    public static KSWToolkit getInstance() {
        return INSTANCE;
    }

    public KanzleiMessage decryptMessage(DecryptMessagePayload payload) throws KSWToolkitException {
        throw new UnsupportedOperationException("not yet");
    }

    /** Decrypts the attachment into a temporary file named like the attachment. */
    public File decryptAttachment(AttachmentPayload payload) throws KSWToolkitException {
        throw new UnsupportedOperationException("not yet");
    }

    /** Validates the message's signatures, through validationApi when it is not null. */
    public ValidateMessageResult validateMessage(ValidationApi validationApi, ValidateMessagePayload payload)
            throws KSWToolkitException {
        throw new UnsupportedOperationException("not yet");
    }
}
