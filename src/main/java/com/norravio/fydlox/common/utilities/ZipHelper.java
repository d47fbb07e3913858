/*
 * Packs a directory into a plain zip in-process, or into a password-protected 7z archive by
 * running an external 7-Zip program, and deletes directory trees. For 7z, the two public entry
 * methods choose the working directory and the source argument, and sevenZip checks the inputs and
 * runs the process. findSevenZipExecutable picks the program: first a system property, then a
 * bundled copy under "jars", then Windows install folders or a bare command name. On macOS a
 * temporary executable copy may be made; PreparedExecutable holds it and deletes it when the
 * try-with-resources block closes.
 */
package com.norravio.fydlox.common.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains methods to create zip and encrypted 7z archives from a folder and to delete a folder.
 * 
 *
 */
public class ZipHelper {
	private static final Logger LOGGER = LogManager.getLogger(ZipHelper.class);

	/**
	 * Only regular files become entries, so empty subdirectories do not appear in the zip.
	 */
	public static void zipFolder(final Path sourceDir, final Path zipFile) throws IOException {
		try (ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(zipFile.toFile()));
				Stream<Path> walk = Files.walk(sourceDir)) {
			walk.filter(path -> !Files.isDirectory(path)).forEach(path -> {
				// Entry names are relative to sourceDir, e.g. /data/out/a/b.txt under /data/out
				// becomes the entry a/b.txt.
				final ZipEntry zipEntry = new ZipEntry(sourceDir.relativize(path).toString());
				try {
					zipStream.putNextEntry(zipEntry);
					Files.copy(path, zipStream);
					zipStream.closeEntry();
				} catch (final IOException e) {
					// A file that fails is logged and the error is passed on to the caller.
					LOGGER.error("Failed to add file: " + path + " -> " + e);
					// The forEach lambda cannot throw the checked IOException, so it is wrapped
					// here and unwrapped below.
					throw new UncheckedIOException(e);
				}
			});
		} catch (final UncheckedIOException e) {
			// Unwrapping lets callers see a plain IOException, whether it came from copying a file
			// or from Files.walk itself.
			throw e.getCause();
		}
	}

	/**
	 * Running in sourceDir with "*" stores the folder's contents at the archive root, without the
	 * folder itself.
	 */
	public static void sevenZipFolder(final Path sourceDir, final Path sevenZipFile, final String password)
			throws IOException {
		Objects.requireNonNull(sourceDir, "sourceDir must not be null");
		sevenZip(sourceDir, sevenZipFile, password, "*");
	}

	/**
	 * Running in the parent with the folder's name keeps the folder as the archive root, e.g.
	 * /data/export runs in /data with source "export".
	 */
	public static void sevenZipFolderWithRootFolder(final Path sourceDir, final Path sevenZipFile, final String password)
			throws IOException {
		Objects.requireNonNull(sourceDir, "sourceDir must not be null");
		final Path absoluteSourceDir = sourceDir.toAbsolutePath();
		final Path sourceParent = absoluteSourceDir.getParent();
		// A filesystem root such as "/" has no parent and is rejected.
		if (sourceParent == null || absoluteSourceDir.getFileName() == null) {
			throw new IOException("Source folder must have a parent and a name");
		}
		sevenZip(sourceParent, sevenZipFile, password, absoluteSourceDir.getFileName().toString());
	}

	private static void sevenZip(final Path workingDirectory, final Path sevenZipFile, final String password,
			final String sourcePath) throws IOException {
		Objects.requireNonNull(workingDirectory, "workingDirectory must not be null");
		Objects.requireNonNull(sevenZipFile, "sevenZipFile must not be null");
		Objects.requireNonNull(password, "password must not be null");

		// An empty password is rejected before any process is started.
		if (password.isEmpty()) {
			throw new IOException("Cannot create an encrypted 7z file with an empty password");
		}

		// Creates any missing parent folders of the target archive.
		Files.createDirectories(sevenZipFile.toAbsolutePath().getParent());
		// Closing the executable after the process has finished removes a temporary copy, on
		// failure as well.
		try (PreparedExecutable executable = findSevenZipExecutable()) {
			// -mhe=on encrypts the archive headers (file names) as well. A bare -p makes 7-Zip ask
			// for the password, which is written to its standard input and so never shows in the
			// process list.
			final List<String> command = List.of(executable.path().toString(), "a", "-t7z", "-mhe=on", "-p",
					sevenZipFile.toAbsolutePath().toString(), sourcePath);

			// Merging stderr into stdout lets one read capture all output, so the process cannot
			// block on an unread error pipe.
			final Process process = new ProcessBuilder(command).directory(workingDirectory.toFile())
					.redirectErrorStream(true).start();
			// Closing stdin after the password line ends 7-Zip's input.
			try (OutputStream input = process.getOutputStream()) {
				input.write((password + "\n").getBytes(StandardCharsets.UTF_8));
			}
			// Reads until 7-Zip closes its output, and only then waits for the exit code; the
			// collected output goes into the failure message.
			final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			final int exitCode = process.waitFor();
			if (exitCode != 0) {
				throw new IOException("7z failed with exit code " + exitCode + ": " + output);
			}
		} catch (final InterruptedException ex) {
			// Restores the interrupt flag before turning the interruption into an IOException.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while creating encrypted 7z file", ex);
		}
	}

	private static PreparedExecutable findSevenZipExecutable() throws IOException {
		final String configuredExecutable = System.getProperty("fydlox.7z.executable");
		if (configuredExecutable != null && !configuredExecutable.isBlank()) {
			return resolveExecutable(configuredExecutable);
		}

		final Path bundledExecutable = findBundledExecutable();
		if (bundledExecutable != null) {
			return prepareExecutable(bundledExecutable);
		}

		for (final String executable : List.of("C:\\Program Files\\7-Zip\\7z.exe",
				"C:\\Program Files (x86)\\7-Zip\\7z.exe", "7z", "7z.exe")) {
			// Paths containing a backslash are used only if the file exists; bare names like "7z"
			// are accepted unchecked and left to the system's command lookup when the process
			// starts.
			if (!executable.contains("\\") || Files.isRegularFile(Path.of(executable))) {
				return new PreparedExecutable(Path.of(executable), false);
			}
		}
		return new PreparedExecutable(Path.of("7z.exe"), false);
	}

	private static PreparedExecutable resolveExecutable(final String executable) throws IOException {
		final Path configuredPath = Path.of(executable);
		// An absolute path, or one that exists relative to the working directory, is used
		// directly; otherwise the name is searched in the application folders, and if it is still
		// not found it is passed on as given.
		if (configuredPath.isAbsolute() || Files.isRegularFile(configuredPath)) {
			return prepareExecutable(configuredPath.toAbsolutePath());
		}
		final Path resolvedPath = findApplicationPath(configuredPath);
		return resolvedPath != null ? prepareExecutable(resolvedPath)
				: new PreparedExecutable(Path.of(executable), false);
	}

	private static PreparedExecutable prepareExecutable(final Path executable) throws IOException {
		// Only macOS with a non-executable file needs work; it first tries to add the permission
		// to the file itself.
		if (isMacOs() && !Files.isExecutable(executable)) {
			try {
				addOwnerExecutePermission(executable);
			} catch (final IOException | UnsupportedOperationException | SecurityException ex) {
				LOGGER.warn("Could not set execute permission on bundled 7-Zip, using a temporary copy.", ex);
			}
			if (Files.isExecutable(executable)) {
				return new PreparedExecutable(executable, false);
			}

			// If the file itself cannot be made executable, a copy in the temp folder is used and
			// marked temporary so close() deletes it.
			final Path temporaryExecutable = Files.createTempFile("fydlox-7zz-", "");
			try {
				Files.copy(executable, temporaryExecutable, StandardCopyOption.REPLACE_EXISTING);
				addOwnerExecutePermission(temporaryExecutable);
				if (!Files.isExecutable(temporaryExecutable)) {
					throw new IOException("Temporary 7-Zip copy is not executable");
				}
				return new PreparedExecutable(temporaryExecutable, true);
			} catch (final IOException | UnsupportedOperationException | SecurityException ex) {
				// A failed copy is removed before the error is reported.
				Files.deleteIfExists(temporaryExecutable);
				throw new IOException("Cannot prepare 7-Zip executable: " + executable, ex);
			}
		}
		return new PreparedExecutable(executable, false);
	}

	private static void addOwnerExecutePermission(final Path executable) throws IOException {
		final Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(executable);
		// The owner execute bit is added to the existing permissions, leaving all others as they
		// are.
		permissions.addAll(EnumSet.of(PosixFilePermission.OWNER_EXECUTE));
		Files.setPosixFilePermissions(executable, permissions);
	}

	private static boolean isMacOs() {
		return System.getProperty("os.name", "").toLowerCase().contains("mac");
	}

	private static Path findBundledExecutable() {
		final String osName = System.getProperty("os.name", "").toLowerCase();
		// macOS looks for jars/7zz, every other system for jars/7zz.exe.
		final Path relativePath = osName.contains("mac") ? Path.of("jars", "7zz") : Path.of("jars", "7zz.exe");
		return findApplicationPath(relativePath);
	}

	private static Path findApplicationPath(final Path relativePath) {
		// Candidates are tried in order: working directory, code location, then its parent; the
		// set drops duplicates but keeps this order.
		final Set<Path> candidates = new LinkedHashSet<>();
		candidates.add(Path.of(System.getProperty("user.dir", ".")).resolve(relativePath));
		try {
			Path codeLocation = Path
					.of(ZipHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// When running from a jar the location is the jar file, so its folder is used instead.
			if (Files.isRegularFile(codeLocation)) {
				codeLocation = codeLocation.getParent();
			}
			if (codeLocation != null) {
				candidates.add(codeLocation.resolve(relativePath));
				if (codeLocation.getParent() != null) {
					candidates.add(codeLocation.getParent().resolve(relativePath));
				}
			}
		} catch (final URISyntaxException ex) {
			LOGGER.warn("Could not resolve the application location while locating 7-Zip", ex);
		}

		// The first candidate that is an existing regular file wins; null means none was found.
		return candidates.stream().map(Path::toAbsolutePath).filter(Files::isRegularFile).findFirst().orElse(null);
	}

	/*
	 * A 7-Zip executable; temporary copies are deleted on close.
	 */
	private record PreparedExecutable(Path path, boolean temporary) implements AutoCloseable {
		@Override
		public void close() throws IOException {
			if (temporary) {
				Files.deleteIfExists(path);
			}
		}
	}

	/**
	 * Reverse ordering puts deeper paths before their parents, so contents are deleted before
	 * their folder; allMatch stops at the first failed delete and returns false, leaving the
	 * remaining paths in place.
	 */
	public static boolean deleteFolder(final Path directory) throws IOException {
		try (Stream<Path> walk = Files.walk(directory)) {
			return walk
					.sorted(Comparator.reverseOrder())
					.map(Path::toFile)
					.allMatch(File::delete);
		}
	}
}
