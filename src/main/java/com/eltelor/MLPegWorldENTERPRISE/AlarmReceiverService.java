/*
 * Reacts to any broadcast it receives by asking the expansion-file downloader marshaller to start
 * OwnDownloaderService if a download is still required.
 */
package com.eltelor.MLPegWorldENTERPRISE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class AlarmReceiverService extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try 
		{
			DownloaderClientMarshaller.startDownloadServiceIfRequired( context, intent, OwnDownloaderService.class );
		} catch (PackageManager.NameNotFoundException e) 
		{
			// A missing package entry is only logged, so the receiver returns without starting the
			// service.
			e.printStackTrace();
		}
	}
}
