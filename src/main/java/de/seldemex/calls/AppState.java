/*
 * Process-wide flag for whether the UI is open; each change is forwarded to CallListenerService,
 * where closing resets the call tracker.
 */
package de.seldemex.calls;

/**
 * Sichtbarkeit der App-UI. Änderungen werden an CallListenerService
 * weitergegeben.
 */
public final class AppState {

    private static volatile boolean open = false;

    private AppState() {}

    public static boolean isOpen() {
        return open;
    }

    public static void setOpen(boolean open) {
        AppState.open = open;
        if (open) {
            CallListenerService.onAppOpened();
        } else {
            CallListenerService.onAppClosed();
        }
    }
}
