/*
 * Collects device and app details as strings: a phone identifier, the app's version code, today's
 * date and a pipe-joined build description. Each method is static, and the identifier, telephony
 * service handle, build description and model are cached in fields after the first read, so later
 * calls skip the lookups. Most lookup failures become empty strings rather than exceptions.
 */
package com.xiaomi.migamechannel.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceInfo {
    private static String deviceId;
    private static TelephonyManager telephonyManager;

    private static String buildInfo;
    private static String model;

    public static String getDeviceId(Context context) {
        // Only a non-null id stays cached; if the service hands back null, null is returned and
        // the lookup repeats on the next call.
        if (deviceId == null) {
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager == null) {
                    return "";
                }
            }
            // Because the denied case returns before assigning the field, the lookup is retried on
            // every call.
            try {
                deviceId = telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                // Recent Android versions refuse the id without privileged phone permission.
                return "";
            }
        }
        return deviceId;
    }

    public static String getAppVersionCode(Context context) {
        String retVersion = "";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // Any failure, including an unknown package name, leaves the result as the empty
            // string.
            retVersion = String.valueOf(pinfo.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVersion;
    }

    public static String getDateString() {
        Date date = new Date();
        // The pattern gives eight digits, year then month then day, in the default time zone; a
        // new formatter per call avoids sharing a SimpleDateFormat across threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

        String dateString = formatter.format(date);
        if (TextUtils.isEmpty(dateString)) {
            dateString = "";
        }
        return dateString;
    }

    public static String getBuildInfo() {
        // Built once from six fields joined with "|"; an unreadable property leaves its field
        // empty, so a failed manufacturer read makes the string start with "|".
        if (null == buildInfo) {
            StringBuffer sb = new StringBuffer();
            sb.append(getSystemProperty("ro.product.manufacturer"));
            sb.append("|");
            sb.append(getModel());
            sb.append("|");
            sb.append(getSystemProperty("ro.build.version.release"));
            sb.append("|");
            sb.append(getSystemProperty("ro.build.display.id"));
            sb.append("|");
            sb.append(getSystemProperty("ro.build.version.sdk"));
            sb.append("|");
            sb.append(getSystemProperty("ro.product.device"));
            buildInfo = sb.toString();
        }
        return buildInfo;
    }

    // android.os.SystemProperties is hidden, so it is read via reflection
    private static String getSystemProperty(String key) {
        String value = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // SystemProperties.get is static, so the receiver passed to invoke is ignored.
            value = (String) get.invoke(c, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private static String getModel() {
        if (null == model) {
            model = Build.MODEL;
        }
        return model;
    }
}
