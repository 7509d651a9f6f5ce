package de.seldemex.calls;

/**
 * Reine Erkennungsregeln ohne Android-Typen, damit sie ohne Gerät
 * testbar sind.
 */
public final class CallRules {

    /** Puffer zwischen Entfernen der Anruf-Benachrichtigung und gemeldetem END. */
    public static final long END_DEBOUNCE_MS = 5000L;

    /** Benachrichtigungskategorie für Anrufe. */
    public static final String CATEGORY_CALL = "call";

    private CallRules() {}

    /** Meeting-App-Quelle eines Benachrichtigungs-Pakets; null für unbekannte Pakete. */
    public static String sourceForPackage(final String packageName) {
        if (packageName == null) {
            return null;
        }
        // Exact, case-sensitive package match; two different packages both map to meet.
        return switch (packageName) {
            case "us.zoom.videomeetings" -> "zoom";
            case "com.microsoft.teams" -> "teams";
            case "com.cisco.webex.meetings" -> "webex";
            case "org.jitsi.meet" -> "jitsi";
            case "com.google.android.apps.tachyon", "com.google.android.apps.meetings" -> "meet";
            case "com.gotomeeting" -> "gotomeeting";
            case "com.Slack" -> "slack";
            default -> null;
        };
    }

    /** Erkennt Anruf-Benachrichtigungen apps-übergreifend (Kategorie oder Extra). */
    public static boolean isCallNotification(
        final boolean sdkSupported,
        final String category,
        final boolean isCallExtra
    ) {
        // When sdkSupported is false, nothing counts as a call, whatever the category or extra.
        if (!sdkSupported) {
            return false;
        }
        // The constant comes first, so a null category yields false instead of throwing.
        return CATEGORY_CALL.equals(category) || isCallExtra;
    }

    /** Ob eine Entfernung ein Ende signalisiert; gibt den übergebenen Wert zurück. */
    public static boolean endsCall(final boolean ongoing) {
        return ongoing;
    }
}
