package com.norravio.fydlox.common.configuration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.norravio.fydlox.common.BillWerkApis;
import com.norravio.fydlox.common.dto.SaveFolders;
import com.norravio.fydlox.common.dto.UserDto;
import com.norravio.fydlox.common.services.ConfidentialPasswordService;
import com.norravio.fydlox.common.services.MessageRetryService;
import com.norravio.fydlox.common.utilities.FydloxUtility;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * responsible to handle all the reading and writing of the various configuration files (UsedPort.txt, fydlox.yaml and archive folders)
 *
 */
public class ConfigurationService {

    protected static final Logger LOGGER = LogManager.getLogger(ConfigurationService.class);

    private static final String FYDLOX_DIR_NAME = ".fydlox";
    private final String fydloxUserDataFile;
    private final String fydloxUsedPortFile;
    private static final String FYDLOX_USER_DATA_FILE_NAME = "fydlox.yaml";
    private static final String PORT_FILE_NAME = "UsedPort.txt";
    private static final MessageRetryService messageRetryService = new MessageRetryService();

    /**
     * Paths are fixed at construction from user.home; changing that property later does not affect
     * an existing instance.
     */
    public ConfigurationService() {
        String userHomePath = System.getProperty("user.home");
        String fydloxDirPath = userHomePath + File.separator + FYDLOX_DIR_NAME;
        this.fydloxUserDataFile = fydloxDirPath + File.separator + FYDLOX_USER_DATA_FILE_NAME;
        this.fydloxUsedPortFile = fydloxDirPath + File.separator + PORT_FILE_NAME;
    }

    /**
     * This method is used to load the list of mailbox configurations from filesystem
     *
     * @return the loaded list of mailboxConfigurations configurations for further lazy enrichment {@see ConfigurationData#enrichIfNeeded}
     */
    public List<MailboxConfiguration> loadFydloxConfiguration() {
        try {
            //create fydlox directory if it isn't already existed
            if (isUserDataFileMissing()) {
                // A failure here yields an empty list rather than an exception, so startup
                // continues with no mailboxes.
                createFydloxDir();
            }
        } catch (IOException e) {
            LOGGER.error("IO Exception involving fydlox directory.", e);
            return new ArrayList<>();
        }

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        // ignore unknown properties instead of throwing an exception
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.registerModule(new JavaTimeModule());
        try {
            // Missing, empty or malformed files all land in the catch and give an empty, mutable
            // list that later adds can extend.
            return mapper.readValue(new File(fydloxUserDataFile),
                    mapper.getTypeFactory().constructCollectionType(List.class, MailboxConfiguration.class));
        } catch (Exception e) {
            // ignore if configurations file does not exist, or is not readable
            LOGGER.warn("Could not read configuration file, proceeding with empty configuration");
            keepCopyOfUnreadableConfiguration();
            return new ArrayList<>();
        }
    }

    /**
     * This method will enrich the mailboxConfiguration object with the safeId, display name and confidential message
     * archiving option determined from the billwerk API, and updates the latestRetrievalTime from the archive folder.
     * The confidential message archiving option is reset to null first, so it stays null if fetching the data didn't work.
     */
    public void enrichMailboxConfigurations(List<MailboxConfiguration> mailboxConfigurations) {
        // One client is shared for all mailboxes and closed once at the end; a close failure is
        // only logged.
        try (BillWerkApis billWerkApis = new BillWerkApis()) {
            for (MailboxConfiguration mailboxConfiguration : mailboxConfigurations) {
                // Reset before the remote call so a failed lookup leaves the option null rather
                // than a stale value.
                mailboxConfiguration.setConfidentialMessageArchivingOption(null);
                try {
                    // Each mailbox is wrapped on its own, so one failing contract leaves the rest
                    // of the list still enriched.
                    UserDto userDto = billWerkApis.checkContractValidityAndSafeId(mailboxConfiguration.contractId);

                    String safeId = userDto.getSafeId();
                    mailboxConfiguration.setSafeId(safeId);
                    mailboxConfiguration.setSafeIdSaved(StringUtils.isNotBlank(safeId));

                    String fullName = userDto.getFullName();
                    mailboxConfiguration.setDisplayName(fullName);

                    mailboxConfiguration.setConfidentialMessageArchivingOption(
                        ConfidentialPasswordService.getConfiguredArchivingOption(
                            userDto.getConfidentialMessageJson(),
                            String.valueOf(mailboxConfiguration.getId())
                        )
                    );

                    // Only reached when the remote lookup succeeded, so a failed contract also
                    // keeps its old retrieval time.
                    updateLatestRetrievalTimeFromArchiveFolder(mailboxConfiguration);
                } catch (Exception e) {
                    LOGGER.warn("Could not check status of contract {}", mailboxConfiguration.contractId, e);
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to close BillWerkApis http client", e);
        }
    }

    /**
     * Used during runtime to fetch the latestRetrievalTime from the archive folder to set it into the mailboxConfiguration object
     *
     * @param mailboxConfiguration
     */
    public void updateLatestRetrievalTimeFromArchiveFolder(MailboxConfiguration mailboxConfiguration) {
        SaveFolders saveFolders = FydloxUtility.getSaveFolders(mailboxConfiguration);
        LocalDateTime latestRetrievalTimeFromArchive = null;
        // The plain save folder wins; the zip folder is read only as a fallback when it holds no
        // time.
        if (saveFolders.getSaveFilePath() != null) {
            latestRetrievalTimeFromArchive = messageRetryService.getLatestRetrievalTime(saveFolders.getSaveFilePath());
        }
        //Check the latestRetrievalTime of the zip folder only if none was found in the normal directory
        if (saveFolders.getSaveZipFilePath() != null && latestRetrievalTimeFromArchive == null) {
            latestRetrievalTimeFromArchive = messageRetryService.getLatestRetrievalTime(saveFolders.getSaveZipFilePath());
        }
        // A time is only ever set, never cleared, so a value already in the configuration survives
        // when neither folder has one.
        if (latestRetrievalTimeFromArchive != null) {
            mailboxConfiguration.setLatestRetrievalTime(latestRetrievalTimeFromArchive);
        }
    }

    /**
     * This method saves the {@see MailboxConfiguration#latestRetrievalTime} of the given {@see mailboxConfiguration}
     * object into its archive folders and afterwards writes the whole current configuration list to the fydlox.yaml file
     *
     * @param mailboxConfiguration
     * @throws IOException
     */
    public void saveFydloxConfiguration(MailboxConfiguration mailboxConfiguration) throws IOException {
        // Archive write failures are logged and swallowed so the yaml file is still written
        // afterwards.
        try {
            LocalDateTime latestRetrievalTime = mailboxConfiguration.getLatestRetrievalTime();
            if (latestRetrievalTime != null) {
                SaveFolders saveFolders = FydloxUtility.getSaveFolders(mailboxConfiguration);
                if (saveFolders.getSaveFilePath() != null) {
                    messageRetryService.saveLatestRetrievalTime(saveFolders.getSaveFilePath(), latestRetrievalTime);
                }
                if (saveFolders.getSaveZipFilePath() != null) {
                    messageRetryService.saveLatestRetrievalTime(saveFolders.getSaveZipFilePath(), latestRetrievalTime);
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Could not save latest retrieval time in archive folder for contract " + mailboxConfiguration.contractId, e);
        }

        // Writes the shared singleton list, not the argument; the argument is only used for its
        // archive folders.
        saveFydloxConfigurationList(ConfigurationData.getInstance().getMailboxConfigurations());
    }

    /**
     * Save given mailboxConfigurationList to fydlox config file.
     *
     * @param mailboxConfigurations -- given mailboxConfiguration List
     * @throws IOException
     */
    public void saveFydloxConfigurationList(List<MailboxConfiguration> mailboxConfigurations) throws IOException {
        //create fydlox directory if it isn't already existed
        if (isUserDataFileMissing()) {
            createFydloxDir();
        }

        // No leading document marker, and dates as ISO text rather than numeric timestamps, so the
        // file stays readable and loads back through JavaTimeModule.
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER));
        mapper.registerModule(new JavaTimeModule());
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

        try {
            mapper.writeValue(new File(fydloxUserDataFile), mailboxConfigurations);
        } catch (IOException e) {
            // Write errors are logged, not rethrown, so callers never see the declared IOException
            // from this step.
            LOGGER.error("Could not save configuration file", e);
        }
    }

    /**
     * Read used port number from the port file in the fydlox directory.
     *
     * @return priorUsedPort -- the port fydlox used previously.
     * @throws IOException
     */
    public String loadUsedPortFromFile() throws IOException {
        //create fydlox directory if it isn't already existed
        if (isUserDataFileMissing()) {
            createFydloxDir();
        }

        File file = new File(fydloxUsedPortFile);
        // Throws if the port file has never been written; the content is returned raw, untrimmed
        // and unparsed.
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * Write the listening port into the port file in the fydlox directory.
     *
     * @param listeningPort
     * @throws IOException
     */
    public void writeUsedPortToFile(int listeningPort) throws IOException {
        //create fydlox directory if it isn't already existed
        if (isUserDataFileMissing()) {
            createFydloxDir();
        }

        File file = new File(fydloxUsedPortFile);
        FileUtils.writeStringToFile(file, Integer.toString(listeningPort), StandardCharsets.UTF_8);
    }

    private void createFydloxDir() throws IOException {
        String userHome = System.getProperty("user.home");
        Path applicationDir = Paths.get(userHome, FYDLOX_DIR_NAME);
        Files.createDirectories(applicationDir);
    }

    private void keepCopyOfUnreadableConfiguration() {
        Path path = Paths.get(fydloxUserDataFile);
        if (Files.exists(path)) {
            try {
                Files.copy(path, Paths.get(fydloxUserDataFile + "." + System.currentTimeMillis() + ".bak"));
            } catch (IOException e) {
                LOGGER.error("Could not keep a copy of the unreadable configuration file", e);
            }
        }
    }

    private boolean isUserDataFileMissing() {
        // Checks the yaml file, not the directory, so the directory is re-created (a no-op)
        // whenever only the file is missing.
        Path path = Paths.get(fydloxUserDataFile);
        return !Files.exists(path);
    }

}
