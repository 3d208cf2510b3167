package com.xiaomi.migamechannel.device;

import android.util.Base64;

/**
 * Turns the event's JSON bytes into text that PixelReportTask can append to the query as it is.
 */
public class PayloadEncoder {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
