package de.seldemex.calls;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistenter Ereignispuffer zwischen Dienst und WebView in den
 * SharedPreferences. Der Puffer ist auf MAX_EVENTS gedeckelt; ältere
 * Events fallen heraus.
 */
public final class CallEventStore {

    private static final String PREFS = "seldemex_calls";
    private static final String KEY_EVENTS = "events";
    private static final String KEY_ENABLED = "enabled";
    /**
     * Upper bound on stored events; the oldest are dropped first.
     */
    private static final int MAX_EVENTS = 100;

    /** One lock for all instances, as they all share one preferences file. */
    private static final Object LOCK = new Object();

    private final SharedPreferences prefs;

    public CallEventStore(final Context context) {
        // The application context makes every instance use the same file, whoever creates it.
        this.prefs = context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Nutzerschalter; default an. */
    public boolean isEnabled() {
        return prefs.getBoolean(KEY_ENABLED, true);
    }

    public void setEnabled(final boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /**
     * Read, append, trim and write happen under the lock that all instances share.
     */
    public void add(final CallEvent event) {
        synchronized (LOCK) {
            try {
                // If the stored JSON is unreadable, the new event is dropped and the old buffer is
                // left as it is.
                final JSONArray array = new JSONArray(prefs.getString(KEY_EVENTS, "[]"));
                final JSONObject item = new JSONObject();
                item.put("id", event.id);
                item.put("type", event.type);
                item.put("source", event.source);
                item.put("at", event.at);
                array.put(item);
                final JSONArray trimmed = new JSONArray();
                // Keeps the newest MAX_EVENTS: with 101 entries the loop starts at index 1.
                for (int i = Math.max(0, array.length() - MAX_EVENTS); i < array.length(); i++) {
                    trimmed.put(array.get(i));
                }
                // apply() updates memory at once and writes to disk asynchronously.
                prefs.edit().putString(KEY_EVENTS, trimmed.toString()).apply();
            } catch (JSONException ignored) {
                // Puffer ist best effort; das Event wird verworfen.
            }
        }
    }

    /** Alle Events zurückgeben und den Puffer leeren. */
    public List<CallEvent> drain() {
        synchronized (LOCK) {
            final List<CallEvent> events = new ArrayList<>();
            try {
                final JSONArray array = new JSONArray(prefs.getString(KEY_EVENTS, "[]"));
                // A bad entry stops parsing; events read before it are still returned.
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject item = array.getJSONObject(i);
                    events.add(new CallEvent(
                        item.getString("id"),
                        item.getString("type"),
                        item.getString("source"),
                        item.getLong("at")
                    ));
                }
            } catch (JSONException ignored) {
                // defekter Puffer wird unten entfernt
            }
            // Removed even after a parse error, so a broken value cannot block later reads.
            prefs.edit().remove(KEY_EVENTS).apply();
            return events;
        }
    }

    public void clear() {
        synchronized (LOCK) {
            prefs.edit().remove(KEY_EVENTS).apply();
        }
    }
}
