/*
 * Listens to system notifications and turns call notifications from known meeting apps into START
 * and END events. A posted notification goes through callSource and straight into the shared
 * TRACKER. A removal registers a pending end and schedules pollEnds on the main looper, which runs
 * again every END_DEBOUNCE_MS while ends are still pending. Each emitted event is stored in
 * CallEventStore and announced to the WebView through CallDetectionPlugin.
 */
package de.seldemex.calls;

import android.app.Notification;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Hält den prozessweiten CallTracker; beim Schließen der App wird er
 * zurückgesetzt. Als Benachrichtigungs-Lauscher der App meldet er Anrufe
 * bekannter Meeting-Apps an CallEventStore und CallDetectionPlugin.
 */
public final class CallListenerService extends NotificationListenerService {

    /**
     * Static so that the plugin and AppState reach the same state as the service instance; calls
     * are keyed by source name, so two calls from one app count as one.
     */
    private static final CallTracker TRACKER = new CallTracker();

    private final Handler handler = new Handler(Looper.getMainLooper());

    static CallTracker tracker() {
        return TRACKER;
    }

    static void onAppClosed() {
        TRACKER.reset();
    }

    static void onAppOpened() {}

    /** Quelle einer Anruf-Benachrichtigung; null wenn ausgeschaltet, unbekannt oder kein Anruf. */
    private String callSource(final StatusBarNotification sbn) {
        final String source = CallRules.sourceForPackage(sbn.getPackageName());
        if (source == null || !new CallEventStore(this).isEnabled()) {
            return null;
        }
        final Notification notification = sbn.getNotification();
        // Notification.CallStyle sets EXTRA_CALL_TYPE.
        final boolean isCallExtra = notification.extras.containsKey(Notification.EXTRA_CALL_TYPE);
        // Below Android 12 (API 31), isCallNotification rejects every notification.
        final boolean sdkSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        return CallRules.isCallNotification(sdkSupported, notification.category, isCallExtra)
            ? source : null;
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        final String source = callSource(sbn);
        if (source != null) {
            publish(TRACKER.onPosted(source, System.currentTimeMillis()));
        }
    }

    @Override
    public void onNotificationRemoved(final StatusBarNotification sbn) {
        final String source = callSource(sbn);
        if (source != null && CallRules.endsCall(sbn.isOngoing())) {
            TRACKER.onRemoved(source, System.currentTimeMillis());
            // The check is scheduled after the full debounce interval; if the same source posts
            // again in the meantime, onPosted drops the pending end and poll emits nothing.
            handler.postDelayed(this::pollEnds, CallRules.END_DEBOUNCE_MS);
        }
    }

    /** Fällige END-Events melden; solange Enden anhängig sind, erneut prüfen. */
    private void pollEnds() {
        for (final CallEvent event : TRACKER.poll(System.currentTimeMillis())) {
            publish(event);
        }
        if (TRACKER.hasPendingEnds()) {
            handler.postDelayed(this::pollEnds, CallRules.END_DEBOUNCE_MS);
        }
    }

    private void publish(final CallEvent event) {
        if (event != null) {
            new CallEventStore(this).add(event);
            CallDetectionPlugin.notifyEvent();
        }
    }
}
