/*
 * Static helpers for the mailbox workflow: validating a logged-in beA or beN user against the
 * contract service and the stored mailbox configuration, comparing dotted version strings, looking
 * up and copying stored configurations, building per-mailbox save folders, moving directories with
 * a copy fallback, and appending to a hidden archive log. Both validate methods fetch the
 * contract, then call isCurrentVersionCompatible. They report the first failed check as a
 * UserValidationResult with a LoginError instead of throwing. createArchivedTodayFile writes into
 * the save file path of the SaveFolders it is given, such as those built by getSaveFolders.
 */
package com.norravio.fydlox.common.utilities;

import com.norravio.fydlox.FydloxApp;
import com.norravio.fydlox.bea.authentication.Login;
import com.norravio.fydlox.ben.authentication.UserLookup;
import com.norravio.fydlox.ben.authentication.dto.UserManagerLookupResult;
import com.norravio.fydlox.common.BillWerkApis;
import com.norravio.fydlox.common.configuration.ConfigurationData;
import com.norravio.fydlox.common.configuration.MailboxConfiguration;
import com.norravio.fydlox.common.constants.LoginError;
import com.norravio.fydlox.common.constants.UserConstants;
import com.norravio.fydlox.common.dto.SaveFolders;
import com.norravio.fydlox.common.dto.UserDto;
import com.norravio.fydlox.common.dto.UserValidationResult;
import com.norravio.fydlox.ui.AppConfig;

import de.brak.bea.application.dto.soap.dto.SessionKeySoapDTO;
import de.brak.bea.application.dto.soap.types.LoginUserResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.scene.Parent;
import javafx.scene.Scene;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FydloxUtility {

  private static final Logger LOGGER = LogManager.getLogger(FydloxUtility.class);

  private FydloxUtility() {
  }

  /**
   * Checks run in a fixed order and the first failure wins: version, login present, session key
   * present, registered SafeId (only when one is registered), active subscription, and finally the
   * logged-in SafeId must be in postboxSafeIds. The contract lookup and version check run even
   * when login is null.
   */
  public static UserValidationResult validateLoggedInBeaUser(Login login, MailboxConfiguration mailboxConfiguration, List<String> postboxSafeIds) {
    try (BillWerkApis billWerkApis = new BillWerkApis()) {
      UserDto user = billWerkApis.checkContractValidityAndSafeId(mailboxConfiguration.getContractId());
      String minVersion = user.getMinVersion();
      String currentVersion = AppConfig.getInstance().getProjectVersion();
      if (!isCurrentVersionCompatible(minVersion, currentVersion)) {
        LOGGER.error("Installed Fydlox version " + currentVersion + " is out of date. Please update to current version.");
        return new UserValidationResult(false, LoginError.UPDATE_REQUIRED);
      }
      String registeredSafeId = user.getSafeId();
      if (login == null) {
        LOGGER.warn("User is not logged in");
        return new UserValidationResult(false, LoginError.NOT_LOGGED_IN);
      } else if (login.getLoginUserResponse().getSessionKey() == null) {
        LOGGER.error("Logged-in user missing session key in login response");
        return new UserValidationResult(false, LoginError.NOT_MAIN_USER);
      }
      String loggedInSafeId = login.getLoginUserResponse().getSessionKey().getSafeId();
      // A blank registered SafeId skips this comparison, so any logged-in SafeId passes here; the
      // postbox ownership check below still applies.
      if (StringUtils.isNotBlank(registeredSafeId) && !StringUtils.equals(registeredSafeId, loggedInSafeId)) {
        LOGGER.error("Logged-in user does not match registered Postbox SafeId");
        return new UserValidationResult(false, LoginError.SAFE_ID_MISMATCH);
      } else if (!UserConstants.Status.Active.equals(user.getStatus())) {
        LOGGER.error("Logged-in user license subscription is not active");
        return new UserValidationResult(false, LoginError.SUBSCRIPTION_EXPIRED);
      } else if (!postboxSafeIds.contains(loggedInSafeId)) {
        LOGGER.error("Logged-in user is not owner of postbox");
        return new UserValidationResult(false, LoginError.SAFE_ID_MISMATCH);
      }
    } catch (Exception e) {
      LOGGER.error("Logged-in user is not valid", e);
      return new UserValidationResult(false, LoginError.UNKNOWN_ERROR);
    }
    LOGGER.info("Logged-in beA user is valid");
    return new UserValidationResult(true, null);
  }

  /**
   * Unlike the beA check, a null token returns NOT_LOGGED_IN without contacting the contract
   * service, and subscription status is checked before the version. On a SafeId match the user
   * UUID and organization id are written into benConfig's additional properties map, so the passed
   * configuration is changed as a side effect.
   */
  public static UserValidationResult validateLoggedInBenUser(byte[] benToken, MailboxConfiguration benConfig) {
    if (benToken == null) {
      return new UserValidationResult(false, LoginError.NOT_LOGGED_IN);
    }
    try (BillWerkApis billWerkApis = new BillWerkApis()) {
      UserDto user = billWerkApis.checkContractValidityAndSafeId(benConfig.getContractId());
      if (!UserConstants.Status.Active.equals(user.getStatus())) {
        LOGGER.error("Logged-in user license subscription is not active");
        return new UserValidationResult(false, LoginError.SUBSCRIPTION_EXPIRED);
      }
      String minVersion = user.getMinVersion();
      String currentVersion = AppConfig.getInstance().getProjectVersion();
      if (!isCurrentVersionCompatible(minVersion, currentVersion)) {
        LOGGER.error("Installed Fydlox version " + currentVersion + " is out of date. Please update to current version.");
        return new UserValidationResult(false, LoginError.UPDATE_REQUIRED);
      }
      UserManagerLookupResult validationResult = UserLookup.validateCurrentUserMatchesSafeId(benConfig.getSafeId(),
          benConfig.getUsername(), benConfig.getPassword(), benToken, benConfig.getBenTokenString());
      Map<String, String> additionalProperties = benConfig.getAdditionalProperties();
      if (validationResult.isSafeIdMatch()) {
        additionalProperties.put("userUUID", validationResult.getUserUuid());
        additionalProperties.put("groupId", validationResult.getOrganizationId());
        return new UserValidationResult(true, null);
      }

      LOGGER.error("Cannot match logged-in user to SAFE-ID.");

      return new UserValidationResult(false, LoginError.SAFE_ID_MISMATCH);
    } catch (Exception e) {
      LOGGER.error("Logged-in user is not valid.", e);
      return new UserValidationResult(false, LoginError.UNKNOWN_ERROR);
    }
  }

  /**
   * Compares dot-separated numeric parts left to right, treating a missing part as 0; the first
   * differing part decides, and equal versions count as compatible. Example: minimum 1.10 and
   * current 1.9.5 compare 1=1, then 9<10, so false; minimum 2.0 and current 2.0.0 are equal, so
   * true. A blank minimum always passes, and a part that is not an integer makes Integer.parseInt
   * throw NumberFormatException.
   */
  public static boolean isCurrentVersionCompatible(String minVersion, String currentVersion) {
    if (StringUtils.isBlank(minVersion)) {
      return true;
    }

    String[] currentVersionParts = currentVersion.split("\\.");
    String[] minVersionParts = minVersion.split("\\.");

    int length = Math.max(currentVersionParts.length, minVersionParts.length);

    for (int i = 0; i < length; i++) {
      int currentVersionPart = (i < currentVersionParts.length) ? Integer.parseInt(currentVersionParts[i]) : 0;
      int minVersionPart = (i < minVersionParts.length) ? Integer.parseInt(minVersionParts[i]) : 0;

      if (currentVersionPart < minVersionPart) {
        return false;
      } else if (currentVersionPart > minVersionPart) {
        return true;
      }
    }

    return true;
  }

  /**
   * Walks login, response and session key, returning false at the first null, then compares the
   * SafeIds ignoring case.
   */
  public static boolean isBeaLoginValid(String safeId, Login login) {
    if (login == null) {
      return false;
    }

    LoginUserResponse loginUserResponse = login.getLoginUserResponse();
    if (loginUserResponse == null) {
      return false;
    }

    SessionKeySoapDTO sessionKey = loginUserResponse.getSessionKey();
    if (sessionKey == null) {
      return false;
    }

    return StringUtils.equalsIgnoreCase(safeId, sessionKey.getSafeId());
  }

  /**
   * An explicit display name wins; otherwise title, first name and surname are joined with single
   * spaces. A blank title or first name is left out, and a null surname becomes empty text.
   * Example: title Dr., blank first name and surname Smith give Dr. Smith.
   */
  public static String getDisplayName(MailboxConfiguration mailboxConfiguration) {
    if (StringUtils.isNotBlank(mailboxConfiguration.getDisplayName())) {
      return mailboxConfiguration.getDisplayName();
    }
    String title = StringUtils.isBlank(mailboxConfiguration.getTitle()) ? "" : mailboxConfiguration.getTitle() + " ";
    String firstName = StringUtils.isBlank(mailboxConfiguration.getFirstName()) ? "" : mailboxConfiguration.getFirstName() + " ";
    return title + firstName + Objects.toString(mailboxConfiguration.getSurname(), StringUtils.EMPTY);
  }

  /**
   * True only when the stored list is non-empty and one entry has exactly this license code; a
   * null code matches an entry whose code is also null.
   */
  public static boolean isConfigurationPersistent(String licenseCode) {
    List<MailboxConfiguration> mailboxConfigurations = ConfigurationData.getInstance().getMailboxConfigurations();
    if (CollectionUtils.isEmpty(mailboxConfigurations)) {
      return false;
    }
    return mailboxConfigurations.stream().anyMatch(c -> StringUtils.equals(c.getLicenseCode(), licenseCode));
  }

  /**
   * Returns the first configuration with an equal license code, or null when none matches.
   */
  public static MailboxConfiguration getConfigurationByLicenseCode(String licenseCode) {
    List<MailboxConfiguration> mailboxConfigurations = ConfigurationData.getInstance().getMailboxConfigurations();
    return mailboxConfigurations.stream()
        .filter(c -> StringUtils.equals(c.getLicenseCode(), licenseCode))
        .findFirst()
        .orElse(null);
  }

  /**
   * Rejects a null or empty license code, then builds a new configuration from the listed fields
   * of the stored one; title, zip save path, credentials and additional properties are not carried
   * over.
   */
  public static MailboxConfiguration copyMailBoxConfiguration(String licenseCode) {
    ObjectUtils.requireNonEmpty(licenseCode, "The license code can not be null or empty");
    MailboxConfiguration mailboxConfiguration = getConfigurationByLicenseCode(licenseCode);
    return MailboxConfiguration.builder()
        .id(mailboxConfiguration.getId())
        .safeId(mailboxConfiguration.getSafeId())
        .surname(mailboxConfiguration.getSurname())
        .firstName(mailboxConfiguration.getFirstName())
        .licenseCode(mailboxConfiguration.getLicenseCode())
        .saveFilePath(mailboxConfiguration.getSaveFilePath())
        .contractId(mailboxConfiguration.getContractId())
        .displayName(mailboxConfiguration.getDisplayName())
        .certificateFilepath(mailboxConfiguration.getCertificateFilepath())
        .currentlyRetrievingMessage(mailboxConfiguration.getCurrentlyRetrievingMessage())
        .mailboxType(mailboxConfiguration.getMailboxType())
        .isSafeIdValid(mailboxConfiguration.isSafeIdValid())
        .isSafeIdSaved(mailboxConfiguration.isSafeIdSaved())
        .build();
  }

  /**
   * The stylesheet is resolved from the classpath root; if it is absent, requireNonNull throws
   * before any scene is returned.
   */
  public static Scene initializeScene(Parent root) {
    Scene scene = new Scene(root);
    root.getStyleClass().add("dialog-borders");
    scene.getStylesheets().add(Objects.requireNonNull(FydloxApp.class.getResource("/css/fydlox.css")).toExternalForm());
    return scene;
  }

  public static SaveFolders getSaveFolders(MailboxConfiguration mailboxConfiguration) {
    String saveFilePath = buildFolderName(mailboxConfiguration.getSaveFilePath(), mailboxConfiguration);
    String saveZipFilePath = buildFolderName(mailboxConfiguration.getSaveZipFilePath(), mailboxConfiguration);
    return new SaveFolders(saveFilePath, saveZipFilePath);
  }

  public static Path createTemporaryDirectory(String prefix) throws IOException {
    return Files.createTempDirectory(prefix);
  }

  /**
   * Tries a direct move first. If that throws, for example across file systems, the source is
   * copied into a dot-prefixed temporary folder beside the target, and that folder is then moved
   * into place. This way the target name only appears once the copy is complete.
   */
  public static void moveDirectory(Path source, Path target) throws IOException {
    Files.createDirectories(target.getParent());
    try {
      Files.move(source, target);
    } catch (IOException moveException) {
      Path transferDirectory = null;
      try {
        transferDirectory = Files.createTempDirectory(target.getParent(), ".fydlox-final-");
        FileUtils.copyDirectory(source.toFile(), transferDirectory.toFile());
        Files.move(transferDirectory, target);
      } catch (IOException transferException) {
        if (transferDirectory != null) {
          try {
            FileUtils.deleteDirectory(transferDirectory.toFile());
          } catch (IOException cleanupException) {
            transferException.addSuppressed(cleanupException);
          }
        }
        // On fallback failure the partial copy is removed, and both the cleanup error and the
        // first move error are attached as suppressed, so the thrown exception carries the whole
        // chain.
        transferException.addSuppressed(moveException);
        throw transferException;
      }
      // The data already sits at the target here, so failing to delete the source is only logged,
      // not thrown.
      try {
        FileUtils.deleteDirectory(source.toFile());
      } catch (IOException cleanupException) {
        LOGGER.warn("Could not remove temporary source directory after moving it to {}", target, cleanupException);
      }
    }
  }

  /**
   * Appends the subfolder type-firstName-surname unless the path already contains it, so a second
   * call on its own result does not nest. Example with type X, first name A and surname B: /data
   * becomes /data/X-A-B, which a second call leaves unchanged. A null first name or surname
   * appears as the text null.
   */
  private static String buildFolderName(String folderName, MailboxConfiguration mailboxConfiguration) {
    if (folderName == null) {
      return null;
    }
    if (folderName.contains(mailboxConfiguration.getMailboxType().getType() + "-" + mailboxConfiguration.getFirstName() + "-"
        + mailboxConfiguration.getSurname())) {
      return folderName;
    }
    return String.join(File.separator, folderName,
        mailboxConfiguration.getMailboxType().getType() + "-" + mailboxConfiguration.getFirstName() + "-" + mailboxConfiguration.getSurname());
  }

  public static String replaceInvalidCharacters(String original) {
    if (StringUtils.isBlank(original)) {
      return "";
    }
    // Each of / | \ * : " ' < > { } ? % and comma becomes a hyphen, then outer whitespace is
    // trimmed; for example " a/b:c " becomes "a-b-c".
    return original.replaceAll("[/|\\\\*:\"'<>{}?%,]", "-").trim();
  }

  /**
   * Appends one line holding the current timestamp, the message time and the folder name, each
   * comma-escaped through CsvHelper, to .archived_today.fyd in the save file path; that folder
   * must already exist.
   */
  public static void createArchivedTodayFile(SaveFolders saveFolders, String folderName, String formattedMessageTime) throws IOException {
    Path archivedTodayFile = Paths.get(saveFolders.getSaveFilePath(), ".archived_today.fyd");
    String line = CsvHelper.escapeCommas(LocalDateTime.now().toString()) + "," + CsvHelper.escapeCommas(formattedMessageTime) + "," + CsvHelper.escapeCommas(folderName)
        + System.lineSeparator();
    // The hidden attribute is set only when this call creates the file; later calls just append.
    if (!Files.exists(archivedTodayFile)) {
      Files.writeString(archivedTodayFile, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      FileAttributeUtil.setHiddenIfSupported(archivedTodayFile, true);
    } else {
      Files.writeString(archivedTodayFile, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
  }
}
