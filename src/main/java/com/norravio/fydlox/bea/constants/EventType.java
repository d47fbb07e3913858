/*
 * Maps journal event constant names to German display labels. When a name matches no constant, the
 * raw name comes back instead, so callers can pass any event-type string they received and still
 * get text to print.
 */
package com.norravio.fydlox.bea.constants;

public enum EventType {
  MESSAGE_ZEITPUNKT_ERSTE_ERSTELLUNG(
      "Zeitpunkt der ersten Erstellung"), MESSAGE_ZEITPUNKT_INITIERUNG_VERSAND(
      "Zeitpunkt der Initiierung des Versands"), MESSAGE_ZEITPUNKT_ERFOLGREICHER_VERSAND(
      "Zeitpunkt des erfolgreichen Versands (bei versandten Nachrichten)"), MESSAGE_ZEITPUNKT_EMPFANG(
      "Zeitpunkt des Empfangs (bei empfangenen Nachrichten)"), MESSAGE_ZEITPUNKT_ABGABE_EB(
      "Zeitpunkt der Abgabe des EB (bei empfangenen Nachrichten mit EB)"), MESSAGE_OEFFNEN_DER_NACHRICHT(
      "Öffnen der Nachricht durch einen Benutzer"), MESSAGE_ABHOLEN_DER_NACHRICHT_KSW(
      "Abholen der Nachricht über die KSW-Schnittstelle durch einen Benutzer"), MESSAGE_NACHRICHT_WURDE_SIGNIERT(
      "Nachricht wurde signiert"), MESSAGE_ZERTIFIKAT_ERFOLGREICH(
      "Das Empfängerzertifikat wurde erfolgreich geprüft."), MESSAGE_SIGNATURPRUEFUNG_ERFOLGREICH(
      "Signaturprüfung war erfolgreich"), MESSAGE_SIGNATURPRUEFUNG_TEILWEISE(
      "Signaturprüfung vollständig nicht möglich"), MESSAGE_SIGNATURPRUEFUNG_FEHLGESCHLAGEN(
      "Signaturprüfung ist fehlgeschlagen"), MESSAGE_NACHRICHT_GEAENDERT(
      "Nachricht wurde geändert"), MESSAGE_NACHRICHT_GEAENDERT_SIGNATUR_ENTFERNT(
      "Signatur eines Nachrichtenentwurfs wurde entfernt"), MESSAGE_RECIPIENTS_REMOVED(
      "Nicht erfolgreiche Empfänger wurden entfernt"), EGVP_NACHRICHT_EMPFANGEN(
      "Absender der EGVP-Nachricht"), MESSAGE_LOESCHUNG_JOURNAL("Das Nachrichtenjournal wurde gelöscht");

  /**
   * The human-readable label for an event.
   */
  private final String label;

  /**
   * Each constant receives its label once, at class initialization, and the label is never
   * reassigned afterwards.
   */
  private EventType(String label) {
    this.label = label;
  }

  /**
   * Gets the associated label for a given event name. Returns the value of rawType if not found.
   */
  public static String labelFromName(String rawType) {
    try {
      // valueOf needs the exact, case-sensitive constant name, e.g.
      // "MESSAGE_NACHRICHT_WURDE_SIGNIERT" yields "Nachricht wurde signiert".
      return EventType.valueOf(rawType).label;
    } catch (IllegalArgumentException e) {
      // An unknown or differently cased name, such as "message_nachricht_wurde_signiert", makes
      // valueOf throw, and the input is returned unchanged.
      return rawType;
    }
  }
}
