/*
 * Capacitor plugin that exposes call detection to the WebView: status queries, the user toggle,
 * draining buffered events and opening system settings. CallListenerService produces the events
 * and stores them in CallEventStore. The plugin only reads and clears that store, and it pushes a
 * payload-free "callEvent" so the web side knows to call consumeEvents. The loaded instance is
 * kept in a static field so the service can reach it without holding a reference.
 */
package de.seldemex.calls;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin-Brücke zwischen WebView und Anruferkennung.
 * Neue Events werden über notifyEvent() als "callEvent" gemeldet.
 */
@CapacitorPlugin(name = "CallDetection")
public class CallDetectionPlugin extends Plugin {

    /**
     * Set in load and null until Capacitor loads the plugin; while it is null, notifyEvent does
     * nothing and events simply wait in the store.
     */
    private static volatile CallDetectionPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    static void notifyEvent() {
        // The field is read once into a local, so a concurrent change to instance cannot cause a
        // null dereference between the check and the call.
        final CallDetectionPlugin plugin = instance;
        if (plugin != null) {
            plugin.notifyListeners("callEvent", new JSObject());
        }
    }

    /**
     * A fresh store per call works because all instances share one preferences file and one static
     * lock.
     */
    private CallEventStore store() {
        return new CallEventStore(getContext());
    }

    // --- Status ---------------------------------------------------------------

    /**
     * Ob der Lauscher-Dienst in dieser App-Variante überhaupt existiert. Eine
     * Variante ohne Anruferkennung enthält ihn als Manifest-Eintrag gar nicht.
     */
    private boolean isSupported() {
        try {
            final Context context = getContext();
            context.getPackageManager().getServiceInfo(
                    new ComponentName(context.getPackageName(),
                            "de.seldemex.calls.CallListenerService"), 0);
            return true;
        } catch (final PackageManager.NameNotFoundException exception) {
            return false;
        }
    }

    /**
     * Ob die Benachrichtigungszugriff-Berechtigung erteilt ist, geprüft über
     * getEnabledListenerPackages().
     */
    private boolean isGranted() {
        // Unsupported variants report not granted without querying the enabled listener list.
        if (!isSupported()) {
            return false;
        }
        final Context context = getContext();
        return NotificationManagerCompat.getEnabledListenerPackages(context)
            .contains(context.getPackageName());
    }

    @PluginMethod
    public void getStatus(final PluginCall call) {
        final JSObject result = new JSObject();
        result.put("supported", isSupported());
        result.put("granted", isGranted());
        result.put("enabled", store().isEnabled());
        final JSArray active = new JSArray();
        // The active list is held only in memory and is cleared when the app closes, so calls
        // started before that are not listed.
        for (final String source : CallListenerService.tracker().activeSources()) {
            active.put(source);
        }
        result.put("active", active);
        // Hinweis auf eingeschränkte Einstellungen ab Android 13.
        result.put("restrictedHint", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
        call.resolve(result);
    }

    @PluginMethod
    public void setEnabled(final PluginCall call) {
        // Boolean.TRUE.equals turns a null result into false instead of throwing on unboxing.
        store().setEnabled(Boolean.TRUE.equals(call.getBoolean("enabled", true)));
        call.resolve();
    }

    /** Native Puffer auslesen; danach leeren. */
    @PluginMethod
    public void consumeEvents(final PluginCall call) {
        final JSArray events = new JSArray();
        // drain removes the buffer in the same locked step, so each stored event reaches the web
        // side at most once through this method.
        for (final CallEvent event : store().drain()) {
            final JSObject item = new JSObject();
            item.put("id", event.id);
            item.put("type", event.type);
            item.put("source", event.source);
            item.put("at", event.at);
            events.put(item);
        }
        final JSObject result = new JSObject();
        result.put("events", events);
        call.resolve(result);
    }

    @PluginMethod
    public void openSettings(final PluginCall call) {
        if (!isSupported()) {
            // Ohne die Manifest-Komponente hat die Einstellungsseite nichts zu
            // listen — sie zu öffnen wäre eine Sackgasse. Sauber ablehnen.
            call.reject("Anruferkennung ist in dieser App-Variante nicht enthalten");
            return;
        }
        final Context context = getContext();

        // Ab Android 11 direkt auf den eigenen Eintrag der Benachrichtigungs-
        // zugriff-Dienste springen; darunter nur die allgemeine Liste.
        final Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            intent = new Intent(
                    Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
            // The detail screen expects the component as a flattened "package/class" string.
            intent.putExtra(
                    Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                    new ComponentName(context, CallListenerService.class).flattenToString());
        } else {
            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        }
        // NEW_TASK allows startActivity to be called from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // On success the method returns early; an ActivityNotFoundException or SecurityException
        // falls through to the generic list below.
        try {
            context.startActivity(intent);
            call.resolve();
            return;
        } catch (final ActivityNotFoundException | SecurityException expected) {
            // auf den allgemeinen Listen-Screen zurückfallen
        }
        // On Android 10 and below the fallback repeats the same action that has just failed.
        try {
            final Intent fallback = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(fallback);
            call.resolve();
        } catch (final ActivityNotFoundException | SecurityException exception) {
            call.reject("Einstellungen konnten nicht geöffnet werden");
        }
    }

    /** Systemseite „App-Info" dieser App öffnen. */
    @PluginMethod
    public void openAppInfo(final PluginCall call) {
        final Context context = getContext();
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI selects this app's own details page.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            call.resolve();
        } catch (final ActivityNotFoundException | SecurityException exception) {
            call.reject("App-Infos konnten nicht geöffnet werden");
        }
    }
}
