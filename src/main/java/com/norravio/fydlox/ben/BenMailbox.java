/*
 * Retrieves beN messages for one configured mailbox and logs a user in to obtain the token that
 * retrieval needs. loginWithUsernameAndPassword runs the three-step exchange in TokenFetcher,
 * Base64-decodes the returned string and stores both forms in the mailbox configuration.
 * retrieveMessages refuses to run until that token and a certificate PIN are present. It then
 * builds the XTA ports into the two instance fields and works out a time window. It loads unlocked
 * private keys and passes all of this to BenMessageFetcher. The result it returns carries the
 * window's end as the new retrieval time.
 */
package com.norravio.fydlox.ben;

import com.norravio.fydlox.ben.authentication.TokenFetcher;
import com.norravio.fydlox.ben.callables.InitializeXtaService;
import com.norravio.fydlox.ben.message.MessageProcessor;
import com.norravio.fydlox.ben.services.BenMessageFetcher;
import com.norravio.fydlox.common.BaseMailbox;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.MailboxType;
import com.norravio.fydlox.common.decryption.configuration.CertificateConfigurationService;
import com.norravio.fydlox.common.dto.MailboxResult;
import com.norravio.fydlox.common.dto.SaveFolders;
import com.norravio.fydlox.common.exceptions.FaultyCertificateFilepathException;
import com.norravio.fydlox.common.exceptions.LoginFailedException;
import com.norravio.fydlox.common.utilities.FydloxUtility;
import com.norravio.fydlox.common.utilities.Retryer;
import com.norravio.fydlox.common.utilities.TimeHelpers;
import com.norravio.fydlox.ui.AppConfig;

import de.brak.bea.application.dto.converter.DateConverterUtil;
import de.ixnotec.transport.xta._211.ManagementIdentityTokenPortType;
import de.ixnotec.transport.xta._211.MsgBoxIdentityTokenPortType;
import de.ixnotec.transport.xta._211.XTAService;

import java.security.PrivateKey;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BenMailbox extends BaseMailbox {
    protected static final Logger LOGGER = LogManager.getLogger(BenMailbox.class);
    /**
     * Set only by initializeXtaServicePort; retrieveMessages reads both ports right after calling
     * it and passes them to BenMessageFetcher.
     */
    private MsgBoxIdentityTokenPortType msgBoxIdentityTokenPortType;
    private ManagementIdentityTokenPortType managementIdentityTokenPortType;

    public BenMailbox(MailboxConfiguration configuration) {
        super(configuration);
    }

    @Override
    public MailboxResult retrieveMessages() {
        /* ------ Step 0: Prepare data and parameters */
        MailboxConfiguration benConfig = getMailboxConfiguration();
        byte[] token = benConfig.getBenToken();

        // Check whether user has already logged in
        if (token == null) {
            LOGGER.info("User must log in before retrieving messages");
            throw new LoginFailedException("The login-token is missing user must log in");
        }

        if (StringUtils.isBlank(benConfig.getCertificatePin())) {
            LOGGER.info("Certificate Pin is missing. User must login");
            throw new LoginFailedException("The certificate pin is missing");
        }

        this.initializeXtaServicePort(AppConfig.getInstance().getBenServerUrl());

        // initializeXtaServicePort swallows its own failures, so this null check is the only sign
        // that setup failed.
        if (msgBoxIdentityTokenPortType == null || managementIdentityTokenPortType == null) {
            LOGGER.error("Failed to initialize XTA Service.");
            return null;
        }

        DatatypeFactory datatypeFactory = initializeDatatypeFactory();
        if (datatypeFactory == null) {
            LOGGER.error("Failed to initialize Datatype Factory.");
            return null;
        }

        try {
            // The end of the window is fixed once, before fetching, so this same instant is later
            // stored as the retrieval time.
            GregorianCalendar endTimeCalendar = new GregorianCalendar();
            XMLGregorianCalendar endTime = DateConverterUtil.convertToXMLDate(endTimeCalendar.getTime());
            LocalDateTime latestRetrievalTime = benConfig.getLatestRetrievalTime();

            XMLGregorianCalendar startTime;
            // The old-message flag wins over any stored time and always reaches back 120 days;
            // with no stored time the app setting picks today's midnight or 120 days back.
            if (benConfig.isOldMessageArchivalDesired()) {
                startTime = TimeHelpers.get120DaysAgo();
            } else if (latestRetrievalTime == null) {
                startTime = AppConfig.getInstance().isDefaultStartTimeToday() ? TimeHelpers.getBeginningOfToday() :
                        TimeHelpers.get120DaysAgo();
            } else {
                startTime =
                        datatypeFactory.newXMLGregorianCalendar(GregorianCalendar.from(latestRetrievalTime.
                                atZone(ZoneId.systemDefault())));
                // compare returns 1 when the 120-day limit lies after the stored time, so the
                // start is clamped: a time stored 200 days ago becomes a start 120 days ago, while
                // one stored 3 days ago is used unchanged.
                if (1 == TimeHelpers.get120DaysAgo().compare(startTime)) {
                    startTime = TimeHelpers.get120DaysAgo();
                }
            }
            LOGGER.info("Fetching new beN messages between {} and {}", startTime, endTime);

            SaveFolders saveFolders = FydloxUtility.getSaveFolders(benConfig);
            String certificateFilepath = benConfig.getCertificateFilepath();
            String certificatePin = benConfig.getCertificatePin();
            List<PrivateKey> privateKeys =
                    CertificateConfigurationService.loadUnlockedPrivateKeysFromCertificatesYml(certificateFilepath,
                            certificatePin);

            MessageProcessor.resetNewBenExportCheck();
            String groupIdProperty = benConfig.getAdditionalProperties().get("groupId");
            String uuid = benConfig.getAdditionalProperties().get("userUUID");
            // Messages go to the plain save path, and the zip path is used only when that one is
            // null.
            String folder = saveFolders.getSaveFilePath() == null ?
                    saveFolders.getSaveZipFilePath() : saveFolders.getSaveFilePath();
            // The groupId property is a comma list that is trimmed, stripped of blanks and
            // deduplicated, so " a, ,b,a" gives [a, b]; a missing property gives an empty list.
            List<String> groupIds = groupIdProperty == null ?
                    List.of() :
                    Arrays.stream(groupIdProperty.split(",")).map(String::trim)
                            .filter(StringUtils::isNotBlank).distinct().toList();

            MailboxResult result;
            // With no group id nothing is fetched: the empty result has no retrieval time, so the
            // stored time and the old-message flag stay and the window is fetched later.
            if (groupIds.isEmpty()) {
                LOGGER.error("No group id configured. Cannot fetch beN messages.");
                return new MailboxResult();
            } else {
                try {
                    BenMessageFetcher fetcher =
                            new BenMessageFetcher(msgBoxIdentityTokenPortType, managementIdentityTokenPortType,
                                    token, groupIds, uuid, folder, privateKeys, benConfig);
                    result = fetcher.fetchNewMessages(startTime, endTime);
                } catch (FaultyCertificateFilepathException ex) {
                    certificateFilepath = benConfig.getCertificateFilepath();
                    privateKeys = CertificateConfigurationService.loadUnlockedPrivateKeysFromCertificatesYml(
                            certificateFilepath, certificatePin);
                    BenMessageFetcher fetcher =
                            new BenMessageFetcher(msgBoxIdentityTokenPortType, managementIdentityTokenPortType,
                                    token, groupIds, uuid, folder, privateKeys, benConfig);
                    result = fetcher.fetchNewMessages(startTime, endTime);
                }
            }

            LOGGER.info(String.format("Successfully archived %s of total %s incoming messages",
                    result.getIncomingMessageSuccessCount(), result.getIncomingMessageTotalCount()));
            LOGGER.info(String.format("Successfully archived %s of total %s outgoing messages",
                    result.getOutgoingMessageSuccessCount(), result.getOutgoingMessageTotalCount()));

            // The flag is cleared only after a fetch has returned, so a run that throws keeps the
            // 120-day reach for the next run.
            if (benConfig.isOldMessageArchivalDesired()) {
                benConfig.setOldMessageArchivalDesired(false);
            }

            // The stored retrieval time is the window's end in the system zone, so the next run
            // starts where this window stopped.
            ZonedDateTime zonedDateTime = endTimeCalendar.toZonedDateTime();
            result.setRetrievalTime(
                    ZonedDateTime.ofInstant(zonedDateTime.toInstant(), ZoneId.systemDefault()).toLocalDateTime());

            return result;
        } catch (DatatypeConfigurationException ex) {
            LOGGER.error("Failed to fetch new messages: ", ex);
        }

        return null;
    }

    @Override
    public MailboxType getType() {
        return MailboxType.BEN;
    }

    /**
     * Requires um.url and idp.url in AppConfig; it throws on a missing URL, on a blank token or on
     * a malformed Base64 string, and in each case it stores nothing in the configuration.
     */
    public byte[] loginWithUsernameAndPassword(String username, String password) {
        /* ------ Fetch log in token */
        MailboxConfiguration benConfig = getMailboxConfiguration();
        String umUrl = AppConfig.getInstance().getUmUrl();
        String idpUrl = AppConfig.getInstance().getIdpUrl();
        if (umUrl == null) {
            LOGGER.error("Missing um.url in config additional properties: Required to confirm ben token.");
            throw new IllegalArgumentException("umUrl can not be null");
        }
        if (idpUrl == null) {
            LOGGER.error("Missing idp.url in config additional properties: Required to fetch ben token.");
            throw new IllegalArgumentException("idpUrl can not be null");
        }

        String benTokenString = TokenFetcher.getTokenWithUsernameAndPassword(umUrl, idpUrl, username, password);

        if (StringUtils.isBlank(benTokenString)) {
            LOGGER.error("Failed to fetch ben token.");
            throw new RuntimeException("Failed to fetch ben token");
        }

        byte[] benToken =
                Base64.getDecoder().decode(benTokenString);

        if (benToken == null) {
            LOGGER.error("Failed to parse fetched ben token.");
            throw new RuntimeException("Failed to parse fetched ben token");
        }

        // The raw string and the decoded bytes are stored together, and retrieveMessages later
        // reads the decoded bytes through getBenToken.
        benConfig.setBenTokenString(benTokenString);
        benConfig.setBenToken(benToken);

        return benToken;
    }

    private void initializeXtaServicePort(String wsdlUrlString) {
        try {
            InitializeXtaService initializeXtaService = new InitializeXtaService(wsdlUrlString);
            // Any exception here, including one from Retryer, is logged and swallowed, and the
            // port fields keep whatever values they held before.
            XTAService xtaService = Retryer.retry(initializeXtaService, 5);
            msgBoxIdentityTokenPortType = xtaService.getMsgBoxIdentityTokenPort();
            managementIdentityTokenPortType = xtaService.getManagementIdentityTokenPort();
        } catch (Exception ex) {
            LOGGER.error("Failed to initialize XTA Service", ex);
        }
    }

    /**
     * Returns null instead of throwing, and retrieveMessages treats that as a failed run.
     */
    private static DatatypeFactory initializeDatatypeFactory() {
        try {
            return DatatypeFactory.newInstance();
        } catch (Exception ex) {
            LOGGER.error("Failed to initialize Datatype Factory", ex);
        }

        return null;
    }
}
