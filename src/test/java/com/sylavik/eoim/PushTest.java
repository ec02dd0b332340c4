/*
 * Checks the Firebase messaging service and what it leaves for the rest of the app. A data message
 * posts a notification, and when it carries usu_PK it stores that id and adds it to the preference
 * comunicat_new_arr. The start menu picks the notices icon from that list, and opening the notices
 * list empties it, so after a resume the icon goes back to normal. New tokens are stored under
 * registration_id.
 */
package com.sylavik.eoim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends EscolaTest {

    /**
     * Base message from sender 658 whose titol holds HTML tags; each test adds title and usu_PK as
     * it needs.
     */
    static RemoteMessage.Builder missatge() {
        return new RemoteMessage.Builder("658@fcm.googleapis.com").addData("titol", "Nou <b>comunicat</b> de l'escola");
    }

    List<Notification> notificacions() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aDataMessageMarksTheSchoolAndNotifies() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        RemoteMessage message = missatge().addData("title", "Escola Sant Jordi").addData("usu_PK", "658").build();
        service.onMessageReceived(message);
        // The same message delivered twice leaves 658 in the list once and a single notification
        // in the manager.
        service.onMessageReceived(message);
        assertEquals("[\"658\"]", prefs().getString("comunicat_new_arr", null));
        assertEquals("658", prefs().getString("usu_PK", null));

        assertEquals(1, notificacions().size());
        Notification notification = notificacions().get(0);
        assertEquals("Escola Sant Jordi", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification text is titol with its <b> tags stripped, while the payload's title
        // becomes the notification's title.
        assertEquals("Nou comunicat de l'escola", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The menu shows the marker until the notices list is opened
        ActivityController<MenuInici> menu = menu(TEL);
        ImageView comunicats = menu.get().findViewById(R.id.img_comunicats);
        // sec1_new marks new notices while comunicat_new_arr has entries.
        assertEquals(R.drawable.sec1_new, drawable(comunicats));
        comunicats.performClick();
        segueix(menu.get(), AndroidXMLParsingActivity.class);
        // Opening the list stores "[]" rather than removing the key; after a pause and resume the
        // menu shows the plain sec1 again.
        assertEquals("[]", prefs().getString("comunicat_new_arr", null));
        menu.pause().resume();
        assertEquals(R.drawable.sec1, drawable(comunicats));

        // The payload's id becomes the active one
        service.onMessageReceived(missatge().addData("usu_PK", "12").build());
        // usu_PK 12 replaces 658, and the list, emptied above, now holds "12" alone.
        assertEquals("12", prefs().getString("usu_PK", null));
        assertEquals("[\"12\"]", prefs().getString("comunicat_new_arr", null));
    }

    @Test
    public void theLastTokenIsKeptForTheMenu() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("token-1");
        service.onNewToken("token-2");
        // Only the latest token is kept, so token-1 is overwritten.
        assertEquals("token-2", prefs().getString("registration_id", null));
    }

    @Test
    public void aMessageWithoutTitleIsTitledEscolaApp() {
        // With no title in the payload the notification is titled "Escola App", and with no usu_PK
        // the key comunicat_new_arr is never written.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(missatge().build());
        Notification notification = notificacions().get(0);
        assertEquals("Escola App", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(prefs().contains("comunicat_new_arr"));
    }
}
