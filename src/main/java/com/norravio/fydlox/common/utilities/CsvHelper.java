/*
 * Replaces commas in field values with a marker string and back, so values fit comma-separated
 * lines; null becomes empty text.
 */
package com.norravio.fydlox.common.utilities;

public final class CsvHelper {

  public static final String ESCAPE_CHARACTER = "/COMMA/";

  private CsvHelper() {
  }

  public static String escapeCommas(String value) {
    return (value == null) ? "" : value.replace(",", ESCAPE_CHARACTER);
  }

  public static String unescapeCommas(String value) {
    return (value == null) ? "" : value.replace(ESCAPE_CHARACTER, ",");
  }
}
