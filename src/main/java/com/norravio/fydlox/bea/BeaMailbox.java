/*
 * Implements the beA mailbox type, logging in either with a hardware token through the KSW toolkit
 * or with a certificate file and PIN. Both login paths first drop any existing session, then store
 * a new Login and a matching AES handler on the shared MailboxConfiguration. retrieveMessages
 * requires that Login, computes a time window from the configuration, hands it to
 * BeaMessageArchiver and stamps the result with the window's end time. Because retrieval always
 * logs out, a login is needed before each retrieval, and getUserPostboxSafeIds only returns data
 * between a login and the next retrieval.
 */
package com.norravio.fydlox.bea;

import com.norravio.fydlox.bea.authentication.AESHandlerFactory;
import com.norravio.fydlox.bea.authentication.KSWCommunicatorImpl;
import com.norravio.fydlox.bea.authentication.Login;
import com.norravio.fydlox.bea.helpers.ExportBuilder;
import com.norravio.fydlox.bea.helpers.OsciMessageBuilder;
import com.norravio.fydlox.bea.services.BeaMessageArchiver;
import com.norravio.fydlox.bea.util.ServiceUtil;
import com.norravio.fydlox.bea.util.SessionUtil;
import com.norravio.fydlox.common.BaseMailbox;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.common.dto.MailboxResult;
import com.norravio.fydlox.common.exceptions.LoginFailedException;
import com.norravio.fydlox.common.utilities.TimeHelpers;
import com.norravio.fydlox.ui.AppConfig;

import de.brak.bea.application.dto.converter.DateConverterUtil;
import de.brak.bea.application.dto.rest.IdentityDTO;
import de.brak.bea.application.dto.soap.dto.PostboxSoapDTO;
import de.brak.bea.application.dto.soap.dto.PostboxesSoapDTO;
import de.brak.bea.application.dto.soap.types.BeAServicePortType;
import de.brak.bea.application.dto.soap.types.BeaFault;
import de.governikus.bea.beaToolkit.BeaToolkitContext;
import de.governikus.bea.beaToolkit.exceptions.BeaException;
import de.governikus.bea.kswtoolkit.KSWCommunicator;
import de.governikus.bea.kswtoolkit.KSWToolkit;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import javafx.application.Platform;
import javafx.stage.Stage;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BeaMailbox extends BaseMailbox {
    protected static final Logger LOGGER = LogManager.getLogger(BeaMailbox.class);
    /**
     * Taken from the configuration at construction; the software-token login replaces it when both
     * of its arguments are non-null.
     */
    private char[] pin;
    private final ExportBuilder exportBuilder;
    private final OsciMessageBuilder osciMessageBuilder;
    private final BeAServicePortType beAPortType;

    public BeaMailbox(MailboxConfiguration configuration) {
        super(configuration);
        if (configuration.getCertificatePin() != null) {
            this.pin = configuration.getCertificatePin().toCharArray();
        }
        this.exportBuilder = new ExportBuilder();
        this.osciMessageBuilder = new OsciMessageBuilder();
        // Port type from the SessionUtil singleton, passed to every Login this mailbox creates.
        this.beAPortType = SessionUtil.getInstance().getBeAPortType();
    }

    public Login loginWithHwToken(Stage stage) {
        // Ends the previous session so the configuration never holds two Logins.
        logoutExistingSession();
        KSWToolkit.getInstance();
        Platform.setImplicitExit(false);
        // The toolkit receives the stage, presumably so its token dialogs can use it.
        BeaToolkitContext.getInstance().setPrimaryStage(stage);
        try {
            KSWToolkit.getInstance().setCommunicator(new KSWCommunicatorImpl());
        } catch (BeaException e) {
            LOGGER.error("Login failed: ", e);
            // The checked BeaException is rethrown unchecked, so callers see a RuntimeException.
            throw new RuntimeException(e);
        }

        Login login = login();
        getMailboxConfiguration().setLogin(login);
        // The AES handler here is built from the Login itself, unlike the software path, which
        // uses the login response, file and PIN.
        AESHandlerFactory aesHandlerFactory = new AESHandlerFactory(login);
        getMailboxConfiguration().setAesHandler(aesHandlerFactory.getAESHandler());
        return login;
    }

    public MailboxResult retrieveMessages() {
        MailboxConfiguration beaConfig = getMailboxConfiguration();
        // Precondition: one of the login methods must have run since the last retrieval.
        if (beaConfig.getLogin() == null) {
            throw new LoginFailedException("pin missing. User must log in.");
        }

        try {
            // Captured once so the same instant serves as the window's end and as the stored
            // retrieval time, letting the next window start exactly where this one ended.
            GregorianCalendar endTimeCalendar = new GregorianCalendar();
            XMLGregorianCalendar endTime = DateConverterUtil.convertToXMLDate(endTimeCalendar.getTime());

            XMLGregorianCalendar startTime;
            LocalDateTime latestRetrievalTime = beaConfig.getLatestRetrievalTime();
            // One-shot flag: a full archive from the beginning of time, after which the flag is
            // cleared so later runs are incremental.
            if (beaConfig.isOldMessageArchivalDesired()) {
                startTime = TimeHelpers.getBeginningOfTime();
                beaConfig.setOldMessageArchivalDesired(false);
            } else if (latestRetrievalTime == null) {
                // First run with no stored time: AppConfig chooses between the start of today and
                // the beginning of time.
                startTime = AppConfig.getInstance().isDefaultStartTimeToday() ? TimeHelpers.getBeginningOfToday() : TimeHelpers.getBeginningOfTime();
            } else {
                DatatypeFactory datatypeFactory = initializeDatatypeFactory();
                if (datatypeFactory == null) {
                    LOGGER.error("Failed to initialize Datatype Factory.");
                    // Returns null rather than an empty result; the finally block still logs out.
                    return null;
                }

                // The stored LocalDateTime is read as system-default-zone time. Example: 09:30
                // local becomes an XML calendar of 09:30 with that zone's offset.
                startTime = datatypeFactory.newXMLGregorianCalendar(GregorianCalendar.from(latestRetrievalTime.atZone(ZoneId.systemDefault())));
            }

            LOGGER.info("Fetching new beA messages between " + startTime + " and " + endTime);

            BeaMessageArchiver archiver = new BeaMessageArchiver(beaConfig, this.exportBuilder, this.osciMessageBuilder);
            MailboxResult result = archiver.archiveMessages(startTime, endTime);

            ZonedDateTime zonedDateTime = endTimeCalendar.toZonedDateTime();
            // The end instant is converted back to local time in the system default zone, matching
            // how latestRetrievalTime is read above.
            result.setRetrievalTime(ZonedDateTime.ofInstant(zonedDateTime.toInstant(), ZoneId.systemDefault()).toLocalDateTime());

            return result;
        } catch (DatatypeConfigurationException ex) {
            LOGGER.error("Failed to fetch new messages: ", ex);
            // On this failure an empty result without a retrieval time is returned.
            return new MailboxResult();
        } finally {
            // Logs out on every exit path, including returns and exceptions, and clears the Login
            // from the configuration.
            logoutExistingSession();
        }
    }

    public MailboxType getType() {
        return MailboxType.BEA;
    }

    /**
     * The certificate file comes from the configuration's path; certFilepath only gates, together
     * with certificatePin, whether the trimmed PIN replaces the stored one.
     */
    public Login loginWithSoftwareTokenAndPin(String certFilepath, String certificatePin) throws Exception {
        logoutExistingSession();
        MailboxConfiguration beaConfig = getMailboxConfiguration();

        // The security provider is registered before the communicator and Login are created.
        BeaToolkitContext.insertSecurityProvider();
        KSWToolkit.getInstance().setCommunicator(new KSWCommunicatorImpl());

        File certFile = new File(beaConfig.getCertificateFilepath());
        if (certificatePin != null && certFilepath != null) {
            pin = certificatePin.trim().toCharArray();
        }

        Login login = new Login(pin, certFile, beAPortType);

        beaConfig.setLogin(login);
        AESHandlerFactory aesHandlerFactory = new AESHandlerFactory(login.getLoginUserResponse(), certFile, pin);
        beaConfig.setAesHandler(aesHandlerFactory.getAESHandler());
        // Stores the untrimmed argument, while the trimmed copy was used for the login.
        setCertificatePin(certificatePin);
        return login;
    }

    /**
     * Returns null on any failure so retrieveMessages can log and stop.
     */
    private static DatatypeFactory initializeDatatypeFactory() {
        try {
            return DatatypeFactory.newInstance();
        } catch (Exception ex) {
            LOGGER.error("Failed to initialize Datatype Factory: ", ex);
            return null;
        }
    }

    /**
     * Does nothing without a Login; otherwise logs out and clears it so retrieveMessages'
     * precondition fails until the next login.
     */
    private void logoutExistingSession() {
        Login existingLogin = getMailboxConfiguration().getLogin();
        if (existingLogin != null) {
            existingLogin.logoutUser();
            getMailboxConfiguration().setLogin(null);
        }
    }

    private Login login() {
        try {
            return new Login(beAPortType);
        } catch (Exception e) {
            LOGGER.error("Login failed: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a fresh communicator per call and does not check for an active login.
     */
    public IdentityDTO getIdentityFromSafeId(String safeId, String sessionId) {
        KSWCommunicator kswCommunicator = new KSWCommunicatorImpl();
        return kswCommunicator.loadIdentity(safeId, sessionId);
    }

    /**
     * Yields one safe ID per postbox in the service's order; the list is empty when no session
     * exists, including after any retrieval, or when the service raises BeaFault.
     */
    public List<String> getUserPostboxSafeIds() {
        MailboxConfiguration beaConfig = getMailboxConfiguration();
        if (beaConfig != null && beaConfig.getLogin() != null && beaConfig.getLogin().getSessionId() != null) {
            ServiceUtil serviceUtil = new ServiceUtil(beaConfig.getLogin().getSessionId());
            try {
                PostboxesSoapDTO postboxesSoapDTO = serviceUtil.getPostboxes();
                return postboxesSoapDTO.getPostbox().stream().map(PostboxSoapDTO::getPostboxSafeId).toList();
            } catch (BeaFault ex) {
                LOGGER.error("Failed to get postboxes for logged in user: ", ex);
                return Collections.emptyList();
            }
        } else {
            LOGGER.info("No user postbox safe Ids found, because user is not logged in.");
            return Collections.emptyList();
        }
    }
}
