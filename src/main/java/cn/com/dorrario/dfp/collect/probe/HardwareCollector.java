/*
 * Answers hardware and identity features: collect reads Build fields inline and sends everything
 * else to detect methods grouped by source, namely screen configuration, the battery broadcast,
 * telephony, /proc/cpuinfo, the sensor list and a reflective OS-brand check. Telephony is reached
 * two ways: telephony, used for SIM state and modem count without a permission check, and phone,
 * which gates IMEI and IMSI reads on READ_PHONE_STATE. Each detect method looks up the context
 * from DfpConfig at call time and turns any exception into a logged null, so a denied or failing
 * source affects only its own feature.
 */
package cn.com.dorrario.dfp.collect.probe;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.com.dorrario.dfp.collector.FeatureCollector;
import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.common.dict.FeatureDict;
import cn.com.dorrario.dfp.util.CommonUtils;
import cn.com.dorrario.dfp.util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;

/**
 * Collects Build fields, device type, battery, phone identifiers, CPU and sensor features. Every
 * method returns null when the context, a permission, the system service or the data is missing.
 */
public class HardwareCollector implements FeatureCollector {

    /**
     * The holder is initialized by the JVM only on the first getInstance call, so the single
     * instance is created lazily and once.
     */
    private static class InstanceHolder {
        public static final HardwareCollector INSTANCE = new HardwareCollector();
    }

    public static HardwareCollector getInstance() {
        return HardwareCollector.InstanceHolder.INSTANCE;
    }

    /**
     * Folds null and "" into null so callers test for one missing value.
     */
    private static String orNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * The TelephonyManager, or null without a context or the service.
     */
    private TelephonyManager telephony() {
        Context context = DfpConfig.getInstance().getContext();
        return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The TelephonyManager for identifiers, null without READ_PHONE_STATE. Android 10+ also wants a
     * privileged permission there and throws SecurityException, which the callers turn into null.
     */
    private TelephonyManager phone() {
        // The permission is checked on every call, so a permission granted later takes effect
        // without any reset.
        return CommonUtils.hasPermission(permission.READ_PHONE_STATE) ? telephony() : null;
    }

    /**
     * "pad" when the screen layout is large or bigger, else "phone".
     */
    private String detectDeviceType() {
        try {
            Context context = DfpConfig.getInstance().getContext();
            if (context == null) {
                return null;
            }
            // The mask keeps only the size bits: SMALL 1, NORMAL 2, LARGE 3, XLARGE 4; e.g. XLARGE
            // 4 >= 3 gives "pad", while UNDEFINED 0 counts as "phone".
            int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "pad" : "phone";
        } catch (Exception e) {
            Logger.error("deviceType collect error");
            return null;
        }
    }

    /**
     * "1" when Huawei's BuildEx reports the "harmony" OS brand; "0" when it does not or the class
     * is missing (not a Huawei ROM).
     */
    private String detectHarmony() {
        try {
            // A missing class is an expected outcome, answered with "0" below and not logged.
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            // The static method is invoked with a null receiver; String.valueOf turns a null brand
            // into "null", which then gives "0".
            Object brand = buildEx.getMethod("getOsBrand").invoke(null);
            return "harmony".equalsIgnoreCase(String.valueOf(brand)) ? "1" : "0";
        } catch (ClassNotFoundException e) {
            return "0";
        } catch (Exception e) {
            Logger.error("isHarmony collect error");
            return null;
        }
    }

    /**
     * One int extra of the sticky ACTION_BATTERY_CHANGED intent; registering a null receiver only
     * reads the last broadcast.
     */
    private String detectBattery(String extra) {
        try {
            Context context = DfpConfig.getInstance().getContext();
            if (context == null) {
                return null;
            }
            // Each battery feature reads the sticky broadcast again, so the four battery values
            // may come from different broadcasts.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // The hasExtra check keeps the 0 default of getIntExtra from being reported as a real
            // reading.
            if (battery == null || !battery.hasExtra(extra)) {
                return null;
            }
            // Values stay raw: the level is not divided by EXTRA_SCALE, temperature is in tenths
            // of a degree Celsius, e.g. 312 is 31.2, and status and health are BatteryManager
            // constants.
            return String.valueOf(battery.getIntExtra(extra, 0));
        } catch (Exception e) {
            Logger.error("battery collect error");
            return null;
        }
    }

    private String detectImei() {
        try {
            TelephonyManager tm = phone();
            // Without a slot argument getImei answers for the default slot only.
            return tm == null ? null : orNull(tm.getImei());
        } catch (Exception e) {
            Logger.error("IMEI collect error");
            return null;
        }
    }

    /**
     * The IMEI of every active modem slot, joined by ","; e.g. "8612...,8612...".
     */
    private String detectImeis() {
        try {
            TelephonyManager tm = phone();
            if (tm == null) {
                return null;
            }
            StringBuilder imeis = new StringBuilder();
            // The modem count is read again on each pass; empty slots are skipped, so the text
            // never holds a doubled comma, e.g. an empty slot 1 leaves only slot 0's IMEI.
            for (int slot = 0; slot < tm.getActiveModemCount(); slot++) {
                String imei = tm.getImei(slot);
                if (!TextUtils.isEmpty(imei)) {
                    imeis.append(imeis.length() > 0 ? "," : "").append(imei);
                }
            }
            // No IMEI in any slot leaves the builder empty, which becomes null.
            return orNull(imeis.toString());
        } catch (Exception e) {
            Logger.error("IMEIS collect error");
            return null;
        }
    }

    private String detectImsi() {
        try {
            TelephonyManager tm = phone();
            // getSubscriberId returns the IMSI of the SIM; an empty value becomes null.
            return tm == null ? null : orNull(tm.getSubscriberId());
        } catch (Exception e) {
            Logger.error("IMSI collect error");
            return null;
        }
    }

    /**
     * The value of the "Hardware" line of /proc/cpuinfo, e.g. "Qualcomm Technologies, Inc SM8150".
     */
    private String detectCpuName() {
        // try-with-resources closes the reader on every exit, including the early return from
        // inside the loop.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // The key is trimmed because cpuinfo pads keys with whitespace before the colon,
                // e.g. "Hardware\t: X"; lines without a colon give -1 and are skipped.
                if (colon > 0 && line.substring(0, colon).trim().equals("Hardware")) {
                    return orNull(line.substring(colon + 1).trim());
                }
            }
            // Reached when no "Hardware" line exists in the file.
            return null;
        } catch (Exception e) {
            Logger.error("cpuName collect error");
            return null;
        }
    }

    private String detectHasSimCard() {
        try {
            TelephonyManager tm = telephony();
            if (tm == null) {
                return null;
            }
            // Only SIM_STATE_READY gives "1"; an absent, PIN-locked or not-yet-ready card all give
            // "0".
            return tm.getSimState() == TelephonyManager.SIM_STATE_READY ? "1" : "0";
        } catch (Exception e) {
            Logger.error("hasSimCard collect error");
            return null;
        }
    }

    /**
     * SHA-256 hex of every sensor's name and vendor, concatenated in list order.
     */
    private String detectSensorListHash() {
        try {
            Context context = DfpConfig.getInstance().getContext();
            SensorManager sm = context == null ? null : (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // TYPE_ALL asks for every sensor the device reports, of any type.
            List<Sensor> sensors = sm == null ? null : sm.getSensorList(Sensor.TYPE_ALL);
            if (sensors == null || sensors.isEmpty()) {
                return null;
            }
            StringBuilder data = new StringBuilder();
            for (Sensor sensor : sensors) {
                // Name and vendor are appended with no separator, e.g. name "Accel" and vendor
                // "V1" give "AccelV1", and in list order, so a reordered list changes the digest.
                data.append(sensor.getName()).append(sensor.getVendor());
            }
            return CommonUtils.hexDigest(data.toString());
        } catch (Exception e) {
            Logger.error("sensorListHash collect error");
            return null;
        }
    }

    private String detectSimCount() {
        try {
            TelephonyManager tm = telephony();
            // Counts logical modems currently active, whether or not a card sits in each slot.
            return tm == null ? null : String.valueOf(tm.getActiveModemCount());
        } catch (Exception e) {
            Logger.error("simCount collect error");
            return null;
        }
    }

    @Override
    public String collect(FeatureDict featureName) {
        // A null featureName throws NullPointerException at this enum switch; values not listed
        // return null.
        switch (featureName) {
            case BOARD:
                return orNull(Build.BOARD);
            case BOOTLOADER:
                return orNull(Build.BOOTLOADER);
            case BRAND:
                return orNull(Build.BRAND);
            case CPU_ABI:
                // SUPPORTED_ABIS is in preference order, e.g. "arm64-v8a,armeabi-v7a,armeabi".
                return Build.SUPPORTED_ABIS == null ? null : orNull(String.join(",", Build.SUPPORTED_ABIS));
            case DISPLAY:
                return orNull(Build.DISPLAY);
            case FINGER_PRINT:
                return orNull(Build.FINGERPRINT);
            case HARDWARE:
                return orNull(Build.HARDWARE);
            case HOST:
                return orNull(Build.HOST);
            case SYSTEM_ID:
                return orNull(Build.ID);
            case MANUFACTURER:
                return orNull(Build.MANUFACTURER);
            case MODEL:
                return orNull(Build.MODEL);
            case PRODUCT:
                return orNull(Build.PRODUCT);
            case TAGS:
                return orNull(Build.TAGS);
            case DEVICE_TYPE:
                return detectDeviceType();
            case IS_HARMONY:
                return detectHarmony();
            case BATTERY_STATUS:
                return detectBattery(BatteryManager.EXTRA_STATUS);
            case BATTERY_LEVEL:
                return detectBattery(BatteryManager.EXTRA_LEVEL);
            case BATTERY_HEALTH:
                return detectBattery(BatteryManager.EXTRA_HEALTH);
            case BATTERY_TEMPERATURE:
                return detectBattery(BatteryManager.EXTRA_TEMPERATURE);
            case IMEI:
                return detectImei();
            case IMEIS:
                return detectImeis();
            case IMSI:
                return detectImsi();
            case CPU_NAME:
                return detectCpuName();
            case HAS_SIM_CARD:
                return detectHasSimCard();
            case SENSOR_LIST_HASH:
                return detectSensorListHash();
            case SIM_COUNT:
                return detectSimCount();
            default:
                break;
        }
        return null;
    }
}
