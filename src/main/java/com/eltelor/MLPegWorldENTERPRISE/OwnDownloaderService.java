package com.eltelor.MLPegWorldENTERPRISE;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * Downloads the expansion files; AlarmReceiverService restarts it while they are still needed.
 */
public class OwnDownloaderService extends DownloaderService {
	@Override
	public String getAlarmReceiverClassName() {
		return AlarmReceiverService.class.getName();
	}
}
