package kr.velrovio.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import kr.velrovio.iclooplayer.BKService;
import kr.velrovio.iclooplayer.BKSplashActivity;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.TestEnv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, delivered the way Firebase delivers them: as intents to the app's BKService. */
@RunWith(RobolectricTestRunner.class)
public class BKFirebaseMessageServiceTest {
    BKService service;

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
        service = Robolectric.buildService(BKService.class).create().get();
    }

    @Test
    public void newTokenIsRegisteredWithServer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Message[] reply = new Message[1];
        // Swaps in a handler that keeps only the message with what 500. Message.obtain copies it,
        // because Android recycles the original once handleMessage returns.
        main.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 500) reply[0] = Message.obtain(msg);
            }
        };

        // The NEW_TOKEN action with a token extra is how Firebase hands a fresh token to the
        // service.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
        // The registration reply arrives asynchronously. This waits up to 200 rounds of 100 ms,
        // about 20 s, running the main looper each round so the posted reply gets handled.
        for (int i = 0; i < 200 && reply[0] == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer to the token registration", reply[0]);
        assertEquals(0, reply[0].arg1);
        assertEquals("token registered", reply[0].obj);
    }

    @Test
    public void messageIsShownAsNotification() {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "m1").putExtra("from", "1")
                .putExtra("title", "New ghosts").putExtra("body", "Three new swings to compare");
        // No looper run follows, so the notification must be posted within handleIntent itself.
        service.handleIntent(message);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("New ghosts", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Three new swings to compare", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // getSavedIntent returns the intent the content PendingIntent was built from.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BKSplashActivity.class.getName(), open.getComponent().getClassName());
    }
}
