package com.norravio.fydlox.ui.controllers.setup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible to verify the given path to a beN certificate directory.
 *
 */
public class BenCertificateDirectoryService {

    private static final Logger LOGGER = LogManager.getLogger(BenCertificateDirectoryService.class);

    /**
     * Checks, if the seleted directory is a beN certificate directory,
     * and if the directory name contains a substring which matches the notary name.
     * If notaryName is empty, the folder name is not checked.
     *
     * @param selectedDirectory A candidate for beN certificate directory
     * @param notaryName A string which shall be included in the directory name
     * @return boolean indicating whether the path is a valid path
     */
    public static boolean doesDirectoryMatchNotary(File selectedDirectory, String notaryName) {

        // A null directory never matches.
        if (selectedDirectory == null) {
            return false;
        }
        if (isDirectoryStructureValid(selectedDirectory)) {
            // A blank notary name accepts any valid directory. The name check is case-sensitive.
            return StringUtils.isBlank(notaryName) || selectedDirectory.getName().contains(notaryName);
        }

        return false;
    }

    /**
     * Loops through every subdirecory of the selectedDirectory and returns
     * the first subdirectory, which matches the notaryName and is a valid certificate directory.
     *
     * @param selectedDirectory A candidate for the parent directory of a beN certificate directory
     * @param notaryName A string which is part of the notary's folder name
     * @return the matching subdirectory, or null if none matches
     */
    public static File findSubdirectoryMatchingNotary(File selectedDirectory, String notaryName) {
        // Unlike the single-directory check, a blank notary name returns null here instead of
        // matching everything.
        if (selectedDirectory == null || StringUtils.isBlank(notaryName)) {
            return null;
        }
        // listFiles returns null when the path is not a readable directory, so that case yields
        // null.
        File[] children = selectedDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                // The first match in listing order wins, and that order is not guaranteed.
                if (child.getName().contains(notaryName) && isDirectoryStructureValid(child)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Checks, if the provided directory has a 'ben' and an 'osciCertificates' subfolder, as well as a certificates.yml file.
     *
     * @param directory The directory to be checked
     * @return whether the directory contains the files + folders necessary for access to the mailbox certificates
     */
    public static boolean isDirectoryStructureValid(File directory) {
        // listFiles returning null (not a directory or an I/O error) is turned into a
        // NullPointerException by requireNonNull. It is caught below and means invalid, so a
        // non-directory returns false.
        try {
            for (File benFolder : Objects.requireNonNull(directory.listFiles())) {
                if ("ben".equals(benFolder.getName())) {
                    for (File certificatesFolder : Objects.requireNonNull(benFolder.listFiles())) {
                        if ("osciCertificates".equals(certificatesFolder.getName())) {
                            for (File certificatesFile : Objects.requireNonNull(certificatesFolder.listFiles())) {
                                // Only presence by name is checked, not the file's type or
                                // content.
                                if ("certificates.yml".equals(certificatesFile.getName())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException ex) {
            LOGGER.warn("NullPointerException while checking beN certificate directory: " + ex.getMessage());
        } catch (SecurityException ex) {
            LOGGER.warn("SecurityException while checking beN certificate directory: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Checks the read permissions of the provided directory and of its 'ben' and 'osciCertificates' subfolders
     * as well as the certificates.yml file, where present.
     *
     * @param directory The directory to be checked
     * @return false if any of the checked files or folders is not readable, true otherwise
     */
    public static boolean confirmReadPermissions(File directory) {
        try {
            // A null directory counts as readable, so callers must check existence separately.
            if (directory == null) {
                return true;
            } else if (!directory.canRead()) {
                return false;
            }
            // Only the first certificates.yml found decides the result. If the ben or
            // osciCertificates folders are absent, nothing fails and the result is true.
            for (File benFolder : Objects.requireNonNull(directory.listFiles())) {
                if ("ben".equals(benFolder.getName())) {
                    if (!Files.isReadable(benFolder.toPath())){
                        return false;
                    }
                    for (File certificatesFolder : Objects.requireNonNull(benFolder.listFiles())) {
                        if ("osciCertificates".equals(certificatesFolder.getName())) {
                            if (!Files.isReadable(certificatesFolder.toPath())) {
                                return false;
                            }
                            for (File certificatesFile : Objects.requireNonNull(certificatesFolder.listFiles())) {
                                if ("certificates.yml".equals(certificatesFile.getName())) {
                                    return Files.isReadable(certificatesFile.toPath());
                                }
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException ex) {
            LOGGER.warn("NullPointerException while checking beN certificate directory permissions: " + ex.getMessage());
            // An unlistable folder counts as readable here, unlike a SecurityException, which
            // counts as unreadable.
            return true;
        } catch (SecurityException ex) {
            LOGGER.warn("SecurityException while checking beN certificate directory: " + ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Lists sibling directories of the configured certificate folder that are valid and whose name
     * contains "firstName surname". Returns an empty list if the folder is missing or its parent
     * cannot be listed.
     */
    public static List<String> getAlternativeBenCertificatePaths(String certificatePath, String firstName, String surname) {
        List<String> alternativePaths = new ArrayList<>();
        // A null name part is joined as "null", for example firstName null gives "null Smith".
        String notaryName = String.join(" ", firstName, surname);

        File certificateDirectory = new File(certificatePath);
        if (!certificateDirectory.exists()) {
            LOGGER.error("Certificate directory unexpectedly does not exist.");
            return alternativePaths;
        }

        // A path without a parent component gives null here, and listFiles below would then throw.
        File parentDirectory = certificateDirectory.getParentFile();
        File[] siblings = parentDirectory.listFiles();
        if (siblings == null) {
            LOGGER.error("Certificate directory siblings null.");
            return alternativePaths;
        }

        for (File sibling : siblings) {
            // Paths are compared as strings, so the configured folder is excluded only when its
            // path is spelled the same way.
            if (sibling.isDirectory()
                    && !sibling.getPath().equals(certificateDirectory.getPath())
                    && doesDirectoryMatchNotary(sibling, notaryName)
                    && isDirectoryStructureValid(sibling)) {
                alternativePaths.add(sibling.getPath());
            }
        }

        return alternativePaths;
    }
}
