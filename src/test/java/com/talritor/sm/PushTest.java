/*
 * Feeds push payloads straight to SMFirebaseMessagingService.onMessageReceived and inspects the
 * notification, its channel and the intent it opens through Robolectric's NotificationManager
 * shadow. The service is created per test after AppHost signs a user in, so token registration and
 * list reloads run against an authenticated session. The last test launches SMMainActivity with
 * the in_purchases extra these intents carry and checks which pager page it shows.
 */
package com.talritor.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.talritor.sm.models.SMMessage;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push messages, the push token, and the page a notification opens; ivanova signed in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The repository singleton is the one the service also uses, so the list changes a push causes
     * are visible here.
     */
    private final DataRepository repo = DataRepository.getInstance();
    private Application app;
    private SMFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        app = AppHost.startSignedIn();
        service = Robolectric.buildService(SMFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** Hands the service a push whose data entry is the given JSON; returns notification 1. */
    private Notification push(String json) {
        // The payload travels as a JSON string under the data key of the message's data map.
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("data", json).build());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The count is exactly one after every call, including the second and third push in one
        // test, so each push reuses id 1 and replaces the previous notification.
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getNotification(1);
    }

    /** From Android 8 a notification sounds and vibrates as its channel says, which must exist. */
    private NotificationChannel channel(Notification n) {
        // From Android 8 the channel, not the notification, carries sound and vibration, so the
        // assertions read the channel the notification names.
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId());
        assertNotNull("no channel " + n.getChannelId(), channel);
        return channel;
    }

    @Test
    public void messagePostsNotificationOpeningPurchasesAndReloadsThem() {
        boolean[] done = {false};
        // Loads purchases first, so there is a list for the push to refresh; true as the third
        // argument selects the purchase list, as in the repository tests.
        repo.loadMessages(0, true, true, true, (c, m) -> done[0] = c == 200);
        AppHost.waitFor(() -> done[0]);
        // The device lacks the newest purchase, as when a push announces it; the reload brings it.
        List<SMMessage> purchases = repo.getPurchases();
        // Dropping the newest entry plays the item the push announces; the reload must put it back
        // at index 0, with no duplicates among the first 25.
        long newest = purchases.remove(0).messageId;
        Notification n = push("{\"type\":\"4\",\"alert\":\"Новый оффер\"}");
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SMMainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("in_purchases", false));
        assertEquals("Новый оффер", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel(n).getSound());
        assertTrue(channel(n).shouldVibrate());
        AppHost.waitFor(() -> purchases.size() > 25);
        assertEquals(26, purchases.size());
        assertEquals(newest, purchases.get(0).messageId);
        assertEquals(25, purchases.subList(0, 25).stream().map(p -> p.messageId).distinct().count());
        // A purchase push leaves the messages list untouched.
        assertEquals(0, repo.getMessages().size());
    }

    @Test
    public void messageSoundVibrationAndPageFollowTheData() {
        // "no sound" gives a silent channel, "1" turns vibration on, and type 5 opens the messages
        // page.
        Notification n = push("{\"type\":\"5\",\"alert\":\"a\",\"sound\":\"no sound\",\"vibrate\":\"1\"}");
        assertNull(channel(n).getSound());
        assertTrue(channel(n).shouldVibrate());
        assertFalse(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("in_purchases", true));

        // A content URI becomes the sound itself, "0" turns vibration off, and type 4 opens
        // purchases.
        n = push("{\"type\":\"4\",\"alert\":\"b\",\"sound\":\"content://media/internal/audio/media/7\",\"vibrate\":\"0\"}");
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), channel(n).getSound());
        assertFalse(channel(n).shouldVibrate());
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("in_purchases", false));

        // "default" maps to the system notification sound, and "true" does not enable vibration,
        // so of these values only "1" does. Android keeps a channel's sound fixed once the channel
        // is created, so the differing sounds across these three pushes show each combination
        // landed in a channel of its own.
        n = push("{\"type\":\"5\",\"alert\":\"c\",\"sound\":\"default\",\"vibrate\":\"true\"}");
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel(n).getSound());
        assertFalse(channel(n).shouldVibrate());
    }

    @Test
    public void newTokenIsRegisteredWithTheServer() {
        service.onNewToken("fcm-token-42");
        // Registration does not finish on the test thread; the test waits until the server records
        // the token for the signed-in account.
        AppHost.waitFor(() -> "fcm-token-42".equals(AppHost.server.deviceTokenOf("ivanova")));
    }

    @Test
    public void launchFromNotificationShowsTheChosenPage() {
        Intent messages = new Intent(app, SMMainActivity.class).putExtra("in_purchases", false);
        SMMainActivity activity = Robolectric.buildActivity(SMMainActivity.class, messages).setup().get();
        // in_purchases false selects page 1 and true selects page 0, both at launch and through
        // onNewIntent on a running activity.
        assertEquals(1, activity.pager.getCurrentItem());
        activity.onNewIntent(new Intent(app, SMMainActivity.class).putExtra("in_purchases", true));
        assertEquals(0, activity.pager.getCurrentItem());
        activity.onNewIntent(messages);
        assertEquals(1, activity.pager.getCurrentItem());
    }
}
