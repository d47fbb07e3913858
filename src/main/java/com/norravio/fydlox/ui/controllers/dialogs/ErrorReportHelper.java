/*
 * Collects application log text, blanks out values that follow credential-like keys, and submits
 * it as a JSON HTTP POST; if that fails, it writes a multipart .eml draft and opens it in the
 * desktop mail handler. handleSendErrorReport drives the single-log path: readOutputLog, then
 * sanitizeLogContent, then sendReport, then openFallbackEmail on failure, with the button showing
 * the outcome. readLogsForLastThreeWeeks, sendReportWithDescription and
 * openFallbackEmailWithDescription form a parallel set for reports that carry a user description.
 * Both readers keep at most MAX_LOG_SIZE bytes per file, taken from the end of the file.
 */
package com.norravio.fydlox.ui.controllers.dialogs;

import com.norravio.fydlox.common.utilities.LogFileManager;
import com.norravio.fydlox.ui.AppConfig;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.Base64;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Shared helper for error-report sending logic used by ErrorDialogController and InfoDialogController.
 */
public final class ErrorReportHelper {

    private static final Logger LOGGER = LogManager.getLogger(ErrorReportHelper.class);
    /**
     * Read once when the class initializes, from the AppConfig singleton; both send methods post
     * to this one URL.
     */
    static final String ERROR_REPORT_URL = AppConfig.getInstance().getSendLogFileUrl();
    /**
     * Used both in the To header and in the body text of the two fallback e-mail drafts.
     */
    static final String FALLBACK_EMAIL_RECIPIENT = "support@reports.example";
    /**
     * Each pattern is case-insensitive and matches a key, optional whitespace, an '=' or ':',
     * optional whitespace and then the run of non-whitespace characters after it, so "pwd =
     * abc123" is matched whole. sanitizeLogContent applies them in array order, so each pattern
     * sees the output of the one before.
     */
    static final Pattern[] SENSITIVE_PATTERNS = {
        // password=..., passwort=..., pwd=...
        Pattern.compile("(?i)(password|passwort|pwd)\\s*[=:]\\s*\\S+"),
        // pin=..., certificatePin=..., cert_pin=...
        Pattern.compile("(?i)(pin|certificatePin|cert[_-]?pin)\\s*[=:]\\s*\\S+"),
        // token=..., benToken=..., session_key=...
        Pattern.compile("(?i)(token|benToken|ben[_-]?token|session[_-]?key|sessionKey)\\s*[=:]\\s*\\S+"),
        // secret=..., api_key=..., apiKey=..., appKey=..., beaKey=...
        Pattern.compile("(?i)(secret|api[_-]?key|apiKey|appKey|beaKey)\\s*[=:]\\s*\\S+"),
        // Authorization: Bearer ...
        Pattern.compile("(?i)(authorization|bearer)\\s*[=:]\\s*(?:bearer\\s+)?\\S+"),
        // enc.bea.key=..., enc.ben.key=...
        Pattern.compile("(?i)(enc\\.bea\\.key|enc\\.ben\\.key)\\s*[=:]\\s*\\S+"),
    };
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, which fits in an int, so the (int) casts on the buffer
     * size cannot overflow.
     */
    static final long MAX_LOG_SIZE = 5 * 1024 * 1024;

    private ErrorReportHelper() {
    }

    /**
     * Reads the current log file from disk.
     *
     * @return the log file contents as a string
     */
    public static String readOutputLog() {
        // Flushing before the file is located lets buffered log lines reach the disk before the
        // file is read.
        LogFileManager.flushOutputStreams();
        Path logPath = LogFileManager.getOrFindCurrentLogFile();
        LOGGER.info("Current log file path: {}", logPath != null ? logPath.toString() : "null");
        // With no known log file the result is empty; sanitizeLogContent returns it unchanged, and
        // an empty log is still sent.
        if (logPath == null) {
            return "";
        }
        // Flushes again after the path is known so that pending output lands in that file before
        // its size is taken.
        LogFileManager.flushOutputStreams();
        try {
            if (!Files.exists(logPath)) {
                return "";
            }
            long fileSize = Files.size(logPath);
            byte[] bytes;
            // Larger files keep only their tail: a 6 MiB file is positioned at 1 MiB and its last
            // 5,242,880 bytes are read.
            if (fileSize <= MAX_LOG_SIZE) {
                bytes = Files.readAllBytes(logPath);
            } else {
                try (SeekableByteChannel channel = Files.newByteChannel(logPath)) {
                    channel.position(fileSize - MAX_LOG_SIZE);
                    bytes = new byte[(int) MAX_LOG_SIZE];
                    ByteBuffer buf = ByteBuffer.wrap(bytes);
                    // A single read may fill only part of the buffer, so reading repeats until the
                    // buffer is full.
                    while (buf.hasRemaining()) {
                        channel.read(buf);
                    }
                }
            }
            // The cut can split a multi-byte UTF-8 character at the start; the String constructor
            // turns such bytes into replacement characters rather than failing.
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Every I/O error is logged and turned into an empty string, so callers never see an
            // exception from reading.
            LOGGER.error("Failed to read log file.", e);
            return "";
        }
    }

    /**
     * Sanitizes log content by removing sensitive information before sending.
     * Patterns cover: passwords, pins, tokens, secrets, API keys, keys,
     * bearer tokens, and other credentials.
     *
     * @param logContent the raw log content
     * @return the sanitized log content
     */
    public static String sanitizeLogContent(String logContent) {
        // Null or whitespace-only input is returned as it is, so a null log stays null.
        if (StringUtils.isBlank(logContent)) {
            return logContent;
        }
        String sanitized = logContent;
        for (Pattern pattern : SENSITIVE_PATTERNS) {
            // The key and its separator are kept and only the value is replaced; when both '=' and
            // ':' occur, the earlier one wins. "password=abc" becomes "password= [REDACTED]", and
            // "Authorization: Bearer xyz" (':' at index 13) becomes "Authorization: [REDACTED]".
            sanitized = pattern.matcher(sanitized).replaceAll(match -> {
                String matched = match.group();
                int separatorIndex = matched.indexOf('=');
                int colonIndex = matched.indexOf(':');
                if (separatorIndex < 0 || (colonIndex >= 0 && colonIndex < separatorIndex)) {
                    separatorIndex = colonIndex;
                }
                if (separatorIndex >= 0) {
                    return matched.substring(0, separatorIndex + 1) + " [REDACTED]";
                }
                return "[REDACTED]";
            });
        }
        return sanitized;
    }

    /**
     * Sends the error report via HTTP POST.
     * Optionally includes the user's e-mail address for correspondence.
     *
     * @param logContent the sanitized log content
     * @param email optional e-mail address (blank allowed)
     * @throws IOException if the report could not be sent
     */
    public static void sendReport(String logContent, String email) throws IOException {
        // The body holds "log" and, only when the address is not blank, a trimmed "email".
        JSONObject json = new JSONObject();
        json.put("log", logContent);
        if (StringUtils.isNotBlank(email)) {
            json.put("email", email.trim());
        }
        // The client and the response are closed by try-with-resources; any status of 300 or more,
        // redirects included, is reported as an IOException.
        try (final CloseableHttpClient httpClient = HttpClients.createDefault()) {
            final HttpPost httpPost = new HttpPost(ERROR_REPORT_URL);

            httpPost.setHeader("Content-Type", "application/json");
            StringEntity entity = new StringEntity(json.toString(), StandardCharsets.UTF_8);
            httpPost.setEntity(entity);
            try (final CloseableHttpResponse response = httpClient.execute(httpPost)) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode >= 300) {
                    throw new IOException("Error report submission failed with status " + statusCode);
                }
            }
        }
    }

    /**
     * Reads log files from the last three weeks and appends them to one string.
     *
     * @return the combined log contents
     */
    public static String readLogsForLastThreeWeeks() {
        LogFileManager.flushOutputStreams();
        // Files are looked up in ~/.fydlox by ISO week-based year and week without zero padding,
        // so week 7 of week-based year Y is "Y-7.log".
        Path logDir = Path.of(System.getProperty("user.home"), ".fydlox");
        // 30 is only the starting capacity; the builder grows as files are appended.
        StringBuilder sb = new StringBuilder(30);
        LocalDate now = LocalDate.now();
        // weeksBack 0, 1 and 2 cover the current week and the two before it; using the week-based
        // year keeps weeks near New Year in the right year. Missing files are skipped without any
        // message.
        for (int weeksBack = 0; weeksBack < 3; weeksBack++) {
            LocalDate weekDate = now.minusWeeks(weeksBack);
            int year = weekDate.get(IsoFields.WEEK_BASED_YEAR);
            int week = weekDate.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
            Path logFile = logDir.resolve(year + "-" + week + ".log");
            if (Files.exists(logFile)) {
                try {
                    long fileSize = Files.size(logFile);
                    byte[] bytes;
                    if (fileSize <= MAX_LOG_SIZE) {
                        bytes = Files.readAllBytes(logFile);
                    } else {
                        try (SeekableByteChannel channel = Files.newByteChannel(logFile)) {
                            channel.position(fileSize - MAX_LOG_SIZE);
                            bytes = new byte[(int) MAX_LOG_SIZE];
                            ByteBuffer buf = ByteBuffer.wrap(bytes);
                            while (buf.hasRemaining()) {
                                channel.read(buf);
                            }
                        }
                    }
                    // Each file gets a header line and is capped on its own, so the result can
                    // reach three times MAX_LOG_SIZE plus the headers.
                    sb.append("=== Log: ").append(logFile.getFileName()).append(" ===\n");
                    sb.append(new String(bytes, StandardCharsets.UTF_8)).append("\n");
                } catch (IOException e) {
                    // A failure on one file is logged and the loop goes on with the remaining
                    // weeks.
                    LOGGER.error("Failed to read log file {}", logFile, e);
                }
            }
        }
        LogFileManager.flushOutputStreams();
        return sb.toString();
    }

    /**
     * Sends the error report with problem description via HTTP POST.
     * Includes a user-provided problem description along with the log.
     *
     * @param logContent the sanitized log content
     * @param email optional e-mail address (blank allowed)
     * @param description the problem description (may be blank)
     * @throws IOException if the report could not be sent
     */
    public static void sendReportWithDescription(String logContent, String email, String description)
            throws IOException {
        JSONObject json = new JSONObject();
        json.put("log", logContent);
        // The description is always put, unlike the e-mail, which is added only when it is not
        // blank.
        json.put("description", description);
        if (StringUtils.isNotBlank(email)) {
            json.put("email", email.trim());
        }
        try (final CloseableHttpClient httpClient = HttpClients.createDefault()) {
            LOGGER.info("Sending error report with description to {}", ERROR_REPORT_URL);
            final HttpPost httpPost = new HttpPost(ERROR_REPORT_URL);
            httpPost.setHeader("Content-Type", "application/json");
            StringEntity entity = new StringEntity(json.toString(), StandardCharsets.UTF_8);
            httpPost.setEntity(entity);
            try (final CloseableHttpResponse response = httpClient.execute(httpPost)) {
                int statusCode = response.getStatusLine().getStatusCode();
                String statusMessage = response.getStatusLine().getReasonPhrase();
                LOGGER.info("Error report submission response status: {} - {}", statusCode, statusMessage);
                // A status of 300 or more aborts with an exception carrying the code, after the
                // status line has been logged.
                if (statusCode >= 300) {
                    throw new RuntimeException("Report submission failed with status " + statusCode);
                }
            }
        }
    }

    /**
     * Handles the full send-error-report flow: disables button, sends the report,
     * updates button text on success, falls back to e-mail on failure.
     *
     * @param sendReportButton the send report button to update
     * @param emailTextField the e-mail text field (may be null)
     * @param resources the resource bundle for localized button text
     */
    public static void handleSendErrorReport(Button sendReportButton, TextField emailTextField,
            ResourceBundle resources) {
        // Disabling the button first keeps repeated clicks from starting a second send. All of
        // this runs on the calling thread, around a blocking POST; the button is enabled again
        // only if both the POST and the fallback fail.
        sendReportButton.setDisable(true);
        // A null field gives an empty address, so no "email" key is sent.
        String email = emailTextField != null ? emailTextField.getText() : "";
        String logContent = readOutputLog();
        String sanitizedLog = sanitizeLogContent(logContent);
        // Catching Exception sends runtime failures from the HTTP client, not only IOException, to
        // the e-mail fallback.
        try {
            sendReport(sanitizedLog, email);
            sendReportButton.setText(resources.getString("error.report.sent"));
        } catch (Exception e) {
            LOGGER.error("Failed to send error report via HTTP, falling back to e-mail.", e);
            try {
                // The fallback reuses the sanitized log, and the same "sent" text is shown once
                // the draft has been opened.
                openFallbackEmail(sanitizedLog, email);
                sendReportButton.setText(resources.getString("error.report.sent"));
            } catch (Exception fallbackEx) {
                LOGGER.error("Fallback e-mail also failed.", fallbackEx);
                sendReportButton.setText(resources.getString("error.report.failed"));
                sendReportButton.setDisable(false);
            }
        }
    }

    static void openFallbackEmail(String sanitizedLog, String email) throws IOException {
        String boundary = "----=_FydloxErrorReport";
        // The MIME encoder wraps its output at 76 characters with CRLF, the line form that base64
        // mail bodies expect.
        String logBase64 = Base64.getMimeEncoder().encodeToString(sanitizedLog.getBytes(StandardCharsets.UTF_8));
        // The message is built by hand: CRLF line ends, a blank line after the headers, a text
        // part, a base64 attachment part, and a closing boundary ending in "--".
        String eml = "To: " + FALLBACK_EMAIL_RECIPIENT + "\r\n"
                + "Subject: Fydlox Error Report\r\n"
                + "MIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n"
                + "\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Type: text/plain; charset=\"UTF-8\"\r\n"
                + "\r\n"
                + "Sehr geehrtes FYDLOX-Team,\r\n"
                + "\r\n"
                + "bitte finden Sie die FYDLOX-Logdatei im Anhang.\r\n"
                + (StringUtils.isNotBlank(email) ? "Bitte richten Sie Ihre Rückfragen an: " + email + "\r\n" : "")
                + "\r\n"
                + "Falls diese E-Mail nicht versandbereit ist, leiten Sie die angehängte Log-Datei bitte an "
                + FALLBACK_EMAIL_RECIPIENT + " weiter.\r\n"
                + "\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Type: text/plain; charset=\"UTF-8\"; name=\"fydlox-log.txt\"\r\n"
                + "Content-Disposition: attachment; filename=\"fydlox-log.txt\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n"
                + "\r\n"
                + logBase64 + "\r\n"
                + "\r\n"
                + "--" + boundary + "--\r\n";
        // The draft is a temporary file marked for deletion, so it lasts only until the JVM exits
        // normally.
        Path tempEml = Files.createTempFile("fydlox-error-report-", ".eml");
        Files.writeString(tempEml, eml, StandardCharsets.UTF_8);
        File emlFile = tempEml.toFile();
        emlFile.deleteOnExit();
        // Desktop.getDesktop throws where desktop support is missing; that exception, like an
        // IOException from open, goes to the caller's fallback catch.
        Desktop desktop = Desktop.getDesktop();
        desktop.open(emlFile);
    }


    static void openFallbackEmailWithDescription(String sanitizedLog, String email, String description)
            throws IOException {
        // Same layout as openFallbackEmail, but the body carries the description as given and
        // mentions the logs of the last three weeks.
        String boundary = "----=_FydloxProblemReport";
        String logBase64 = Base64.getMimeEncoder().encodeToString(sanitizedLog.getBytes(StandardCharsets.UTF_8));
        String eml = "To: " + FALLBACK_EMAIL_RECIPIENT + "\r\n"
                + "Subject: Fydlox Problem Report\r\n"
                + "MIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n"
                + "\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Type: text/plain; charset=\"UTF-8\"\r\n"
                + "\r\n"
                + "Sehr geehrtes FYDLOX-Team,\r\n"
                + "\r\n"
                + "Problembeschreibung:\r\n"
                + description + "\r\n"
                + "\r\n"
                + (StringUtils.isNotBlank(email) ? "Kontakt-E-Mail: " + email + "\r\n\r\n" : "")
                + "Bitte finden Sie die FYDLOX-Logdateien der letzten 3 Wochen im Anhang.\r\n"
                + "\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Type: text/plain; charset=\"UTF-8\"; name=\"fydlox-log.txt\"\r\n"
                + "Content-Disposition: attachment; filename=\"fydlox-log.txt\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n"
                + "\r\n"
                + logBase64 + "\r\n"
                + "\r\n"
                + "--" + boundary + "--\r\n";
        Path tempEml = Files.createTempFile("fydlox-problem-report-", ".eml");
        Files.writeString(tempEml, eml, StandardCharsets.UTF_8);
        File emlFile = tempEml.toFile();
        emlFile.deleteOnExit();
        Desktop desktop = Desktop.getDesktop();
        desktop.open(emlFile);
    }
}
