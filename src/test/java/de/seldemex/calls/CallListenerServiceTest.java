/*
 * Tests that CallListenerService turns posted and removed call notifications into START and END
 * events in CallEventStore. The END is debounced on the main looper, so advance() moves
 * Robolectric's clock to decide when it fires. notification() builds an ongoing notification for a
 * given package and category and is reused by the plugin tests. The shared tracker is reset before
 * each test because it outlives test instances. The last test checks the store's cap of 100 and
 * that adding and draining from two store instances at once neither loses nor duplicates events.
 */
package de.seldemex.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Anruferkennung aus Benachrichtigungen bis in den Ereignispuffer. */
@RunWith(RobolectricTestRunner.class)
public class CallListenerServiceTest {

    private CallListenerService service;
    private CallEventStore store;

    @Before
    public void createService() {
        // The tracker lives as long as its class, across tests.
        CallListenerService.tracker().reset();
        service = Robolectric.buildService(CallListenerService.class).create().get();
        // Built on the service's context, so it reads the same buffer the service writes to.
        store = new CallEventStore(service);
    }

    /**
     * Every notification gets id 1 and the package as both package names, so posting the same
     * package twice refers to one notification.
     */
    static StatusBarNotification notification(final String packageName, final String category) {
        final Notification notification = new Notification();
        notification.category = category;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification,
            Process.myUserHandle(), null, System.currentTimeMillis());
    }

    private static void advance(final long millis) {
        // idleFor moves the looper clock forward and runs every task due within that span, which
        // is how a debounced END gets delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void callNotificationGivesStartAndDebouncedEnd() {
        final StatusBarNotification zoom = notification("us.zoom.videomeetings", Notification.CATEGORY_CALL);
        service.onNotificationPosted(zoom);
        List<CallEvent> events = store.drain();
        assertEquals(1, events.size());
        assertEquals(CallEvent.START, events.get(0).type);
        assertEquals("zoom", events.get(0).source);

        // The END is stamped with the removal time rather than the time the debounce fires: a
        // START at t removed 1000 ms later gives t + 1000.
        final long removedAt = events.get(0).at + 1000L;
        advance(1000L);
        service.onNotificationRemoved(zoom);
        // One millisecond short of the debounce, no END exists yet; the last millisecond delivers
        // it.
        advance(CallRules.END_DEBOUNCE_MS - 1);
        assertTrue(store.drain().isEmpty());
        advance(1);
        events = store.drain();
        assertEquals(1, events.size());
        assertEquals("END:zoom@" + removedAt, events.get(0).toString());

        service.onNotificationPosted(zoom);
        store.drain();
        service.onNotificationRemoved(zoom);
        // Reposting inside the debounce window cancels the pending END: no event follows and zoom
        // stays active.
        advance(2000);
        service.onNotificationPosted(zoom);
        advance(2 * CallRules.END_DEBOUNCE_MS);
        assertTrue(store.drain().isEmpty());
        assertTrue(CallListenerService.tracker().isActive("zoom"));
    }

    @Test
    public void switchOffUnknownPackageAndOtherNotificationsGiveNothing() {
        // An unknown package, a non-call category and a switched-off store each produce no event
        // and no active source.
        service.onNotificationPosted(notification("com.example.chat", Notification.CATEGORY_CALL));
        service.onNotificationPosted(notification("us.zoom.videomeetings", Notification.CATEGORY_MESSAGE));
        store.setEnabled(false);
        service.onNotificationPosted(notification("com.microsoft.teams", Notification.CATEGORY_CALL));
        assertTrue(store.drain().isEmpty());
        assertTrue(CallListenerService.tracker().activeSources().isEmpty());
    }

    @Test
    public void storeKeepsNewestHundredAndDrainEmptiesIt() {
        // 101 adds against a cap of 100 drop the oldest, so id0 is gone and id1 through id100
        // remain.
        for (int i = 0; i < 101; i++) {
            store.add(new CallEvent("id" + i, CallEvent.START, "zoom", i));
        }
        final List<CallEvent> events = store.drain();
        assertEquals(100, events.size());
        assertEquals("id1", events.get(0).id);
        assertEquals("id100", events.get(99).id);
        assertTrue(store.drain().isEmpty());

        // The service adds while the plugin drains through its own store instance; rounds of
        // 100 keep the buffer within its cap.
        final CallEventStore pluginStore = new CallEventStore(service);
        // 20 rounds of 100 adds must drain exactly 2000 events, each once.
        int drained = 0;
        for (int round = 0; round < 20; round++) {
            final Thread adder = new Thread(() -> {
                for (int i = 0; i < 100; i++) {
                    store.add(new CallEvent("n" + i, CallEvent.START, "zoom", i));
                }
            });
            adder.start();
            while (adder.isAlive()) {
                drained += pluginStore.drain().size();
            }
            // This final drain catches events added after the adder's last loop check.
            drained += pluginStore.drain().size();
        }
        assertEquals(2000, drained);
    }
}
