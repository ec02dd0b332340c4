/*
 * Receives FCM data messages and turns each one into a notification. Its title is the "title"
 * entry, or a fixed fallback, and its text is the HTML in "titol" rendered as styled text. A
 * message carrying "usu_PK" also makes that value the device's active usu_PK and adds it to the
 * "comunicat_new_arr" JSON array, which MenuInici.onResume checks to mark communications as new.
 * New FCM tokens are stored as "registration_id" for the server call in MenuInici.
 */
package com.sylavik.eoim;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.text.HtmlCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "MyFirebaseMsgService";

    /* This method is for receiving all the message which is sent from FCM server */
    	@Override
    	public void onMessageReceived(RemoteMessage message) {
    	String title;

    		// The body comes from "titol" while the title comes from "title";
    		// FROM_HTML_MODE_COMPACT separates block elements with single line breaks.
    		final Spanned spanned = HtmlCompat.fromHtml(message.getData().get("titol"), HtmlCompat.FROM_HTML_MODE_COMPACT);

    		if (message.getData().containsKey("title")) {
    			title= message.getData().get("title");

			} else {
				title = "Escola App";
			}

    		if (message.getData().containsKey("usu_PK")) {
    			//Canviem el USU_PK actiu al dispositiu
    			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor=sharedPreferences.edit();
				String usu_PK = message.getData().get("usu_PK");
				editor.putString("usu_PK", usu_PK);

				//Guardar al Json array els usu_PK amb missatges
				String comunicat_new_str = sharedPreferences.getString("comunicat_new_arr", "");
				try {
					// afegirValor returns the updated array text, which replaces the stored one. A
					// JSONException here leaves onMessageReceived before commit, so no preference
					// is written and no notification is shown.
					comunicat_new_str = JsonArrayUtils.afegirValor(comunicat_new_str, usu_PK);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				editor.putString("comunicat_new_arr", comunicat_new_str);
				Log.e("Canviem USU_PK", "usu_PK:" + usu_PK);
				// commit writes both keys together before the notification is posted.
				editor.commit();
			}
		sendNotification(title, spanned);
    	}

	/* FCM hands the token here when it is made and whenever it changes. MenuInici sends it to the server as regid */
	@Override
	public void onNewToken(String token) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("registration_id", token);
		editor.commit();
	}

	private void sendNotification(String title, Spanned text) {

        	Intent intent = new Intent(this, MainActivity.class);
        	TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        	// Tapping the notification opens MainActivity with its declared parent activities
        	// beneath it in the back stack.
        	stackBuilder.addNextIntentWithParentStack(intent);

			PendingIntent pendingIntent;
			// From Android 12 (S) a PendingIntent must state its mutability, so that branch passes
			// FLAG_MUTABLE; older versions use FLAG_UPDATE_CURRENT with the same request code 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_MUTABLE);
			} else  pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        	String channelId = getString(R.string.default_notification_channel_id);
        	Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        	NotificationCompat.Builder notificationBuilder =
        	new NotificationCompat.Builder(this, channelId)
        	.setSmallIcon(R.drawable.ic_stat_name)
        	.setContentTitle(title)
        	.setContentText(text)
        	.setAutoCancel(true)
			.setVibrate(new long[]{1000, 1000, 1000})
			.setLights(Color.BLUE, 1, 1)
        	.setSound(defaultSoundUri)
        	.setContentIntent(pendingIntent);

        	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        	// Since android Oreo notification channel is needed.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        			// The channel's name is the same string as its id. Creating a channel that
        			// already exists does not change its importance, and from Android 8 the
        			// channel's sound, vibration and light settings take the place of those set on
        			// the builder.
        			notificationManager.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.default_notification_channel_id), NotificationManager.IMPORTANCE_DEFAULT));
        	}
			// The launcher badge is set to 1 rather than incremented, to match the single
			// notification slot used below.
			ShortcutBadger.applyCount(getApplicationContext(), 1);
        	// The fixed id 0 makes each new notification replace the one already shown.
        	notificationManager.notify(0, notificationBuilder.build() /* ID of notification */);
    	}
}
