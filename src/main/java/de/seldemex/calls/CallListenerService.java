package de.seldemex.calls;

/**
 * Hält den prozessweiten CallTracker; beim Schließen der App wird er
 * zurückgesetzt.
 */
public final class CallListenerService {

    /**
     * One tracker per process, living as long as the class is loaded.
     */
    private static final CallTracker TRACKER = new CallTracker();

    private CallListenerService() {}

    static CallTracker tracker() {
        return TRACKER;
    }

    static void onAppClosed() {
        TRACKER.reset();
    }

    /**
     * Opening keeps the current tracker state.
     */
    static void onAppOpened() {}
}
