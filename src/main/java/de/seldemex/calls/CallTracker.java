package de.seldemex.calls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Zustandsautomat über Anruf-Benachrichtigungen mit Entprellung.
 *
 * "START" bei neuer Anruf-Benachrichtigung, "END" nur wenn die zugehörige
 * Benachrichtigung {@link CallRules#END_DEBOUNCE_MS} lang nicht wiederkommt.
 * Ein erneutes Posting desselben Keys löscht den anhängigen Ende-Eintrag.
 *
 * Reine Klasse ohne Uhr und ohne Android-Typen: now kommt von außen, damit
 * das Verhalten ohne Gerät testbar ist.
 */
public final class CallTracker {

    /**
     * Insertion order keeps activeSources() in start order.
     */
    private final Map<String, Long> active = new LinkedHashMap<>(); // key -> gestartet
    private final Map<String, Long> endCandidates = new HashMap<>(); // key -> verschwunden seit

    /** Neue Anruf-Benachrichtigung: liefert ein START-Event wenn nicht schon aktiv. */
    public synchronized CallEvent onPosted(final String key, final long now) {
        // Erneutes Posting desselben Anrufs hebt ein anhängiges Ende auf — egal
        // ob der Anruf schon aktiv war oder unmittelbar danach neu startet.
        endCandidates.remove(key);
        if (active.containsKey(key)) {
            return null;
        }
        active.put(key, now);
        // The key becomes the event source; the start time is kept for the active entry.
        return new CallEvent(UUID.randomUUID().toString(), CallEvent.START, key, now);
    }

    /** Benachrichtigung verschwunden: Ende erst nach Debounce-Zeit melden. */
    public synchronized void onRemoved(final String key, final long now) {
        // Only the first removal time counts, so repeated removals do not extend the debounce;
        // keys that are not active are ignored.
        if (active.containsKey(key) && !endCandidates.containsKey(key)) {
            endCandidates.put(key, now);
        }
    }

    /** Liefert nach Debounce fällige END-Events und bereinigt sie. */
    public synchronized List<CallEvent> poll(final long now) {
        final List<CallEvent> ends = new ArrayList<>();
        final List<String> due = new ArrayList<>();
        for (final Map.Entry<String, Long> entry : endCandidates.entrySet()) {
            // Example: removed at 1000, a poll at 5999 yields nothing, a poll at 6000 yields an
            // END.
            if (now - entry.getValue() >= CallRules.END_DEBOUNCE_MS) {
                // The END carries the removal time, not the poll time.
                ends.add(new CallEvent(
                    UUID.randomUUID().toString(),
                    CallEvent.END,
                    entry.getKey(),
                    entry.getValue()
                ));
                due.add(entry.getKey());
            }
        }
        // Removed after the loop so endCandidates is not modified while being iterated.
        for (final String key : due) {
            endCandidates.remove(key);
            active.remove(key);
        }
        return ends;
    }

    /** Ob noch ein Ende anhängig ist. */
    public synchronized boolean hasPendingEnds() {
        return !endCandidates.isEmpty();
    }

    public synchronized boolean isActive(final String key) {
        return active.containsKey(key);
    }

    /**
     * A copy, so callers can iterate it without holding the lock.
     */
    public synchronized List<String> activeSources() {
        return new ArrayList<>(active.keySet());
    }

    /** Alle aktiven und anhängigen Anrufe verwerfen. */
    public synchronized void reset() {
        // Pending ends are discarded without emitting END events.
        active.clear();
        endCandidates.clear();
    }
}
