package com.norravio.fydlox.bea.helpers;

import de.governikus.bea.beaToolkit.BeaToolkitContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class that is used to transform xJustiz into HTML.
 */
public class BeaXjustizTransformer {

  private static final Logger LOGGER = LogManager.getLogger(BeaXjustizTransformer.class);

  /**
   * Cached extraction directory, shared by all callers and guarded by the synchronized getter. It
   * is null until the first successful extraction.
   */
  private static Path eebStylesheetDir = null;

  /**
   * Transforms xJustiz XML to HTML using the EEB stylesheet from the BeaToolkit.
   *
   * @param xjustizXml the xJustiz XML string
   * @return the HTML representation, or null if transformation fails
   */
  public static String transformXjustizToHtml(String xjustizXml) {
    try {
      // Extraction happens before the file check, so a missing toolkit JAR surfaces as an
      // IOException and ends in the catch below.
      Path stylesheetDir = getEebStylesheetDir();
      Path xsltFile =
          stylesheetDir.resolve("xslt" + File.separator + "stylesheet_xjustiz_eeb_362.xslt");
      if (!Files.exists(xsltFile)) {
        LOGGER.warn("EEB XSLT stylesheet not found at " + xsltFile);
        return null;
      }

      Path xjustizFile = stylesheetDir.resolve("xjustiz_nachricht.xml");
      // The XML is written next to the stylesheet, but the transformation reads from the in-memory
      // string; each call overwrites this one file.
      Files.writeString(xjustizFile, xjustizXml, StandardCharsets.UTF_8);

      TransformerFactory factory = TransformerFactory.newInstance();
      // The XML comes from received messages, so external DTDs and entities are not resolved
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      // Loading the XSLT from a file lets relative includes resolve against the extracted
      // directory.
      Source xsltSource = new StreamSource(xsltFile.toFile());
      Transformer transformer = factory.newTransformer(xsltSource);

      Source xmlSource = new StreamSource(new StringReader(xjustizXml));
      StringWriter writer = new StringWriter();
      Result result = new StreamResult(writer);
      transformer.transform(xmlSource, result);

      return writer.toString();
    } catch (Exception e) {
      LOGGER.error("XSLT transformation of xjustiz XML to HTML failed", e);
      return null;
    }
  }

  /**
   * Extracts the EEB stylesheet XSLT and supporting files from the BeaToolkit JAR to a temporary
   * directory, and returns that directory. The extracted directory is reused as long as it exists.
   *
   * @return the path to the temporary directory containing the extracted stylesheet
   */
  private static synchronized Path getEebStylesheetDir() throws IOException {
    // The existence check re-extracts the files if the temp directory was deleted while the
    // process was running.
    if (eebStylesheetDir != null && Files.exists(eebStylesheetDir)) {
      return eebStylesheetDir;
    }

    // A fresh temp directory is created on every extraction, and earlier ones are not removed.
    Path tempDir = Files.createTempDirectory("fydlox-eeb-stylesheet");
    String jarPrefix = "eeb-stylesheet-362/";

    // try-with-resources accepts a null resource, so the null check inside runs without an
    // exception on close.
    try (JarFile jar = findBeaToolkitJar()) {
      if (jar == null) {
        throw new IOException("BeaToolkit JAR not found in classpath");
      }

      Enumeration<JarEntry> entries = jar.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        String name = entry.getName();
        // Directory entries are skipped; parent folders are created from each file path instead.
        if (name.startsWith(jarPrefix) && !entry.isDirectory()) {
          String relativePath = name.substring(jarPrefix.length());
          // JAR entry names always use '/', so they are converted to the platform separator before
          // resolving.
          Path targetPath = tempDir.resolve(relativePath.replace('/', File.separatorChar));
          Files.createDirectories(targetPath.getParent());
          try (InputStream is = jar.getInputStream(entry)) {
            Files.copy(is, targetPath, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }

    // Only set after every entry is copied, so a failed extraction leaves the cache empty and the
    // next call retries.
    eebStylesheetDir = tempDir;
    return tempDir;
  }

  /**
   * Locates the BeaToolkit JAR file that is either in the application's lib directory or on the
   * classpath.
   *
   * @return the JarFile, or null if not found
   */
  private static JarFile findBeaToolkitJar() {
    try {
      // Look in the lib directory first
      File libDir = new File("lib");
      if (libDir.isDirectory()) {
        // The first match in listFiles order wins if several toolkit JARs are present.
        for (File file : libDir.listFiles()) {
          if (file.getName().startsWith("BeaToolkit-") && file.getName().endsWith(".jar") && !file.getName()
              .contains("sources") && !file.getName().contains("javadoc")) {
            return new JarFile(file);
          }
        }
      }

      // Fallback: use the code source location of the BeaToolkit classes
      URL url = BeaToolkitContext.class.getProtectionDomain().getCodeSource().getLocation();
      if (url == null) {
        return null;
      }
      File jarFile = new File(url.toURI());
      // When run from an exploded classes directory, the location is not a JAR and no stylesheet
      // can be found.
      if (!jarFile.getName().endsWith(".jar")) {
        return null;
      }
      return new JarFile(jarFile);
    } catch (Exception e) {
      LOGGER.error("Failed to find BeaToolkit JAR", e);
      return null;
    }
  }
}
