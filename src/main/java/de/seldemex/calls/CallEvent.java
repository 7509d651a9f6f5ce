/*
 * Immutable record of one call START or END event, passed from CallTracker through CallEventStore
 * to the WebView.
 */
package de.seldemex.calls;

/** Ein Anruf-Event. type ist START oder END, source die Meeting-App-Quelle. */
public final class CallEvent {

    public static final String START = "START";
    public static final String END = "END";

    public final String id;
    public final String type;
    public final String source;
    /**
     * Milliseconds timestamp; for END it is the moment the notification disappeared, not the
     * moment the event was emitted.
     */
    public final long at;

    public CallEvent(final String id, final String type, final String source, final long at) {
        this.id = id;
        this.type = type;
        this.source = source;
        this.at = at;
    }

    @Override
    public String toString() {
        return type + ":" + source + "@" + at;
    }
}
