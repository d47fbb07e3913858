package com.norravio.fydlox.common.configuration;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Properly use this class throughout the application for shared variables ({@link MailboxConfiguration}
 * objects) as it contains the variables that are shared among all application functions.
 *
 * The list of mailbox configurations is loaded and enriched lazily to postpone the check of http-connectivity.
 *
 */
public class ConfigurationData {

    private List<MailboxConfiguration> mailboxConfigurations;
    private static ConfigurationData instance;
    private boolean enriched = false;

    private ConfigurationData() {
        // read in the configured mailboxes from $USER_HOME/.fydlox/fydlox.yaml
        ConfigurationService configurationService = new ConfigurationService();
        mailboxConfigurations = configurationService.loadFydloxConfiguration();
        // Enrichment of configuration data is triggered lazily via enrichIfNeeded
    }

    /**
     * Lazy and unsynchronized: two threads calling this at the same time could each build an
     * instance and read the file twice.
     */
    public static ConfigurationData getInstance(){
        if(instance == null){
            instance = new ConfigurationData();
        }
        return instance;
    }

    /**
     * Kept separate from construction so the billwerk calls happen on first use, not when the file
     * is loaded.
     */
    public void enrichIfNeeded() {
        // Enrichment runs only once and only if mailboxes are configured
        if (!enriched && !mailboxConfigurations.isEmpty()) {
            ConfigurationService configurationService = new ConfigurationService();
            configurationService.enrichMailboxConfigurations(mailboxConfigurations);
            enriched = true;
        }
    }

    public static void addOrUpdateMailboxConfiguration(MailboxConfiguration mailboxConfiguration) {
        if (mailboxConfiguration == null) {
            return;
        }
        // License code acts as the key: any entry with the same code, including a null one, is
        // replaced, so the list holds at most one per code.
        getInstance().getMailboxConfigurations().removeIf(c -> StringUtils.equals(c.licenseCode, mailboxConfiguration.licenseCode));
        getInstance().mailboxConfigurations.add(mailboxConfiguration);
    }

    /**
     * Despite taking one configuration, this writes the whole shared list to fydlox.yaml, so add
     * or update it first.
     */
    public static void saveCurrentConfiguration(MailboxConfiguration mailboxConfiguration) throws IOException {
        ConfigurationService configurationService = new ConfigurationService();
        configurationService.saveFydloxConfiguration(mailboxConfiguration);
    }

    public List<MailboxConfiguration> getMailboxConfigurations() {
        return mailboxConfigurations;
    }

}
