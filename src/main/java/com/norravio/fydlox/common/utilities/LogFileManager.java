package com.norravio.fydlox.common.utilities;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Manages log file rotation by ISO year-week.
 * A new log file is created per ISO week (named year-week.log).
 * At most {@value #MAX_LOG_FILES} log files are kept; older ones are deleted automatically.
 */
public class LogFileManager {

  private static final String FYDLOX_DIR_NAME = ".fydlox";
  private static final int MAX_LOG_FILES = 5;
  /**
   * Resolved once at class load from the user's home directory.
   */
  private static final Path LOG_DIR = Paths.get(System.getProperty("user.home"), FYDLOX_DIR_NAME);
  private static volatile Path currentLogFile;

  private LogFileManager() {
  }

  /**
   * Initializes the log directory, redirects System.out/err to a rotating log stream,
   * and cleans up obsolete log files.
   */
  public static void initialize() throws IOException {
    // The directory must exist before the stream opens its first file.
    Files.createDirectories(LOG_DIR);
    RotatingOutputStream rotatingStream = new RotatingOutputStream();
    PrintStream ps = new PrintStream(rotatingStream, true, StandardCharsets.UTF_8);
    System.setOut(ps);
    System.setErr(ps);
    deleteObsoleteLogFiles();
  }

  /**
   * Returns the current log file path, or null if not yet initialized.
   */
  public static Path getCurrentLogFile() {
    return currentLogFile;
  }

  /**
   * Returns the current log file path, or the most recent existing log file
   * if the logging has not been initialized yet (no exceptions thrown).
   */
  public static Path getOrFindCurrentLogFile() {
    Path path = currentLogFile;
    if (path != null) {
      return path;
    }
    // Picks the newest year-week file by numeric order, not by name order.
    try (Stream<Path> files = Files.list(LOG_DIR)) {
      return files
          .filter(p -> p.getFileName().toString().matches("\\d+-\\d+\\.log"))
          .max(Comparator.comparing(
              p -> p.getFileName().toString(),
              LogFileManager::compareLogFileNames))
          .orElse(null);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Flushes System.out and System.err without exceptions.
   */
  public static void flushOutputStreams() {
    try {
      System.out.flush();
    } catch (Exception ignored) {
    }
    try {
      System.err.flush();
    } catch (Exception ignored) {
    }
  }

  /**
   * Deletes log files beyond the last {@value #MAX_LOG_FILES}, sorted by ISO year-week.
   */
  static void deleteObsoleteLogFiles() throws IOException {
    try (Stream<Path> files = Files.list(LOG_DIR)) {
      List<Path> logFiles = files
          .filter(p -> p.getFileName().toString().matches("\\d+-\\d+\\.log"))
          .sorted(Comparator.comparing(
              p -> p.getFileName().toString(),
              LogFileManager::compareLogFileNames))
          .toList();
      // Deletes the oldest files so that only the newest MAX_LOG_FILES remain. With 7 files, the 2
      // oldest are removed.
      if (logFiles.size() > MAX_LOG_FILES) {
        for (int i = 0; i < logFiles.size() - MAX_LOG_FILES; i++) {
          Files.deleteIfExists(logFiles.get(i));
        }
      }
    }
  }

  /**
   * Compares year and then week as numbers, so 2024-10 sorts after 2024-9.
   */
  private static int compareLogFileNames(String a, String b) {
    String[] partsA = a.replace(".log", "").split("-");
    String[] partsB = b.replace(".log", "").split("-");
    int yearComparison = Integer.compare(Integer.parseInt(partsA[0]), Integer.parseInt(partsB[0]));
    if (yearComparison != 0) {
      return yearComparison;
    }
    return Integer.compare(Integer.parseInt(partsA[1]), Integer.parseInt(partsB[1]));
  }

  /**
   * Checks whether the ISO week has changed and switches to a new log file if needed.
   */
  public static void rotateIfNeeded() throws IOException {
    RotatingOutputStream stream = RotatingOutputStream.instance;
    if (stream != null) {
      stream.rotateIfNeeded();
    }
  }

  /**
   * An OutputStream that writes to the log file of the current ISO week
   * and switches to a new file when rotateIfNeeded() detects a week change.
   */
  private static class RotatingOutputStream extends OutputStream {

    /**
     * Holds the last stream created, so the static rotateIfNeeded can reach it.
     */
    static volatile RotatingOutputStream instance;

    private int currentYear;
    private int currentWeek;
    private FileOutputStream delegate;

    RotatingOutputStream() throws IOException {
      instance = this;
      rotateIfNeeded();
    }

    /**
     * Uses the ISO week-based year, so the days around New Year go into the file of the week they
     * belong to. The first call always opens a file because the year starts at 0.
     */
    synchronized void rotateIfNeeded() throws IOException {
      LocalDate now = LocalDate.now();
      int year = now.get(IsoFields.WEEK_BASED_YEAR);
      int week = now.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
      if (year == currentYear && week == currentWeek) {
        return;
      }
      if (delegate != null) {
        delegate.flush();
        delegate.close();
      }
      currentYear = year;
      currentWeek = week;
      String logFileName = year + "-" + week + ".log";
      Path logFile = LOG_DIR.resolve(logFileName);
      // Opens in append mode, so a restart in the same week continues the existing file.
      delegate = new FileOutputStream(logFile.toFile(), true);
      currentLogFile = logFile;
      deleteObsoleteLogFiles();
    }

    @Override
    public synchronized void write(int b) throws IOException {
      delegate.write(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
      delegate.write(b, off, len);
    }

    @Override
    public synchronized void flush() throws IOException {
      delegate.flush();
    }

    @Override
    public synchronized void close() throws IOException {
      delegate.close();
    }
  }
}
