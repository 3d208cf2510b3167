package com.xiaomi.migamechannel.net;

import android.text.TextUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queues each report on one background thread, so the network stays off the game's thread, the
 * reports go out in order, and HttpUtil's shared client is used by one thread at a time.
 */
public class ReportSender {
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Returns true once the report is queued; an empty jsonCode is nothing to send.
	 */
	public static boolean send(String jsonCode) {
		if (TextUtils.isEmpty(jsonCode)) return false;
		executor.execute(new PixelReportTask(jsonCode));
		return true;
	}
}
