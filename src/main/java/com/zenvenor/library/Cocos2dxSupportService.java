/*
 * Turns a start request into a notification titled with the app's label. Only type 1001 posts one,
 * and each start ends with stopSelf(startId). It does not support binding.
 */
package com.zenvenor.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the alarms of Cocos2dxSupportClass (type 1001): shows info as a notification.
 */
public class Cocos2dxSupportService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getIntExtra("type", 0) == 1001) {
			Notification notification = new Notification.Builder(this)
					.setSmallIcon(android.R.drawable.ic_dialog_info)
					.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
					.setContentText(intent.getStringExtra("info"))
					.setAutoCancel(true)
					.build();
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(startId, notification);
		}
		// stopSelf with the id stops the service only if no newer start has arrived since.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
