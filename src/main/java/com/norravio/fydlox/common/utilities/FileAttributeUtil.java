package com.norravio.fydlox.common.utilities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.DosFileAttributeView;

/**
 * Utility for platform-independent file attribute operations.
 */
public final class FileAttributeUtil {

  private FileAttributeUtil() {
  }

  /**
   * Sets the hidden attribute on a file if the file system supports it (e.g. Windows).
   * On file systems that do not support hidden attributes (e.g. Linux, macOS) this is a no-op.
   *
   * @param file   the file to modify
   * @param hidden whether to mark the file as hidden
   * @throws IOException if the attribute cannot be set
   */
  public static void setHiddenIfSupported(Path file, boolean hidden) throws IOException {
    // NOFOLLOW_LINKS sets the attribute on a symbolic link itself, not its target. A null view
    // means the file system has no DOS attributes, so nothing is changed.
    DosFileAttributeView attributeView = Files.getFileAttributeView(file, DosFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
    if (attributeView != null) {
      attributeView.setHidden(hidden);
    }
  }
}
