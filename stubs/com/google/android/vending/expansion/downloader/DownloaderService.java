package com.google.android.vending.expansion.downloader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Small replacement for the Play expansion downloader's service base. The licence check that must
 * pass before any download stands in for the licensing server: it holds no key and always refuses.
 * On refusal a retry alarm is set for the receiver that getAlarmReceiverClassName() names, and the
 * service stops.
 */
public abstract class DownloaderService extends Service {
	private static final long RETRY_DELAY_MS = 60 * 1000;

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!isLicensed()) {
			Log.w("DownloaderService", "licence check refused: no expansion download");
			scheduleRetry();
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/** The licensing server cannot be reached from here: no licence is ever granted. */
	private boolean isLicensed() {
		return false;
	}

	private void scheduleRetry() {
		Intent retry = new Intent();
		retry.setClassName(getPackageName(), getAlarmReceiverClassName());
		PendingIntent pending = PendingIntent.getBroadcast(this, 0, retry,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS, pending);
	}
}
