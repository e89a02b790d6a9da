/*
 * Receives GCM messages and turns those whose "type" is "notice" into a system notification.
 * onMessageReceived reads the type from the data bundle, logs and stops when it is empty, and
 * passes notices to sendNotification. "push" and any other type are ignored. sendNotification
 * takes the text from the "alert" key and puts it into an intent for NotificationActivity as
 * "content". It then posts a notification that uses the app name as its title and plays the
 * default notification sound.
 */
package com.qualario.jetblackpro.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.NotificationActivity;
import com.qualario.jetblackpro.utils.Log;

public class MyGcmListenerService extends GcmListenerService
{
	private static final String TAG = "MyGcmListenerService";

	private static final String TYPE_EMAIL = "email";
	private static final String TYPE_SMS = "sms";
	private static final String TYPE_NOTICE = "notice";
	private static final String TYPE_PUSH = "push";

	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		// A missing key and an empty string both count as undefined and end handling here.
		String type = data.getString("type");

		if (TextUtils.isEmpty(type))
		{
			Log.e("type of notification is undefined");
			return;
		}

		switch (type)
		{
			case TYPE_NOTICE:
			{
				sendNotification(data);
				break;
			}

			// Push messages, and types that match no case, leave the switch without any effect.
			case TYPE_PUSH: break;
		}
	}

	/**
	 * Create and show a simple notification containing the received GCM message.
	 *
	 * @param data the GCM data received.
	 */
	private void sendNotification(Bundle data)
	{
		// An absent or empty alert is logged and no notification is shown.
		String message = data.getString("alert");

		if (TextUtils.isEmpty(message))
		{
			Log.e("message of notice is undefined");
			return;
		}

		Intent intent = new Intent(this, NotificationActivity.class);
		intent.putExtra("content", message);
		// Request code 0 means every notice reuses the same PendingIntent slot, which can be used
		// once; FLAG_UPDATE_CURRENT puts this notice's extras into it.
		PendingIntent pendingIntent =
			PendingIntent.getActivity(this, 0 /* Request code */, intent,
									  PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Uri defaultSoundUri =
			RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Context context = getBaseContext();
		NotificationCompat.Builder notificationBuilder =
			new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_notification)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
														   R.drawable.ic_launcher))
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
			(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;

		// The fixed ID 0 makes each new notice replace any notice still on screen rather than
		// stacking beside it.
		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
	}
}
