package com.norravio.fydlox.bea.constants;

/**
 * EMPTY maps the name "EMPTY" to an empty label.
 */
public enum AttachmentType {
  ATTACHMENT("Anlage"), STRUKTURDATENSATZ("Strukturdatensatz"),EMPTY("");

  /**
   * The human-readable label for an attachment.
   */
  private final String label;

  private AttachmentType(String label) {
    this.label = label;
  }

  /**
   * Gets the associated label for a given attachment name. Returns the value of rawType if not
   * found.
   */
  public static String labelFromName(String rawType) {
    // valueOf needs the exact constant name; any other text, including lowercase, is passed
    // through unchanged.
    try {
      return AttachmentType.valueOf(rawType).label;
    } catch (IllegalArgumentException e) {
      return rawType;
    }
  }
}
