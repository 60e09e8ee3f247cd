/*
 * Answers one device feature per collect call: collect switches on the FeatureDict value and
 * either reads TimeZone, Build, SystemClock or a system property inline or hands off to a private
 * detect method. Each detect method asks the DfpConfig singleton for the context at call time
 * instead of keeping it, so a null context at that moment yields null. Each detect method catches
 * its own exceptions, logs them under the feature's name and returns null, so the caller can go on
 * to the next feature. The only state written back is the total RAM, which detectMemory stores in
 * DfpConfig.
 */
package cn.com.dorrario.dfp.c.probe;

import android.app.ActivityManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.com.dorrario.dfp.collector.FeatureCollector;
import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.common.dict.FeatureDict;
import cn.com.dorrario.dfp.util.Logger;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Collects system, screen, locale, storage and memory features. Every method returns null when
 * the context, the system service or the data is missing.
 */
public class DeviceInfoCollector implements FeatureCollector {

    /**
     * The holder is initialized by the JVM only on the first getInstance call, and class
     * initialization runs once, so the single instance is created lazily without explicit locking.
     */
    private static class InstanceHolder {
        public static final DeviceInfoCollector INSTANCE = new DeviceInfoCollector();
    }

    public static DeviceInfoCollector getInstance() {
        return DeviceInfoCollector.InstanceHolder.INSTANCE;
    }

    /**
     * Folds null and "" into one missing value, so callers test only for null; e.g. an empty SIM
     * operator name "" becomes null.
     */
    private static String orNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * One Settings.System value (brightness, screen-off timeout) as stored, null when unset.
     */
    private String detectSystemSetting(String name) {
        try {
            Context context = DfpConfig.getInstance().getContext();
            // The setting comes back unparsed as text, so brightness and the timeout keep whatever
            // scale the settings provider stores.
            return context == null ? null : orNull(Settings.System.getString(context.getContentResolver(), name));
        } catch (Exception e) {
            Logger.error(name + " collect error");
            return null;
        }
    }

    /**
     * Screen size in pixels as "width*height", e.g. "1080*2340".
     */
    private String detectResolution() {
        try {
            Context context = DfpConfig.getInstance().getContext();
            if (context == null) {
                return null;
            }
            // The metrics belong to the app's resources and follow the current orientation, so the
            // two numbers can swap when the device is rotated.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return metrics.widthPixels + "*" + metrics.heightPixels;
        } catch (Exception e) {
            Logger.error("resolution collect error");
            return null;
        }
    }

    private String detectCarrier() {
        try {
            Context context = DfpConfig.getInstance().getContext();
            TelephonyManager tm = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Reads the operator name stored for the SIM, not the network being served; an empty
            // name becomes null.
            return tm == null ? null : orNull(tm.getSimOperatorName());
        } catch (Exception e) {
            Logger.error("carrier collect error");
            return null;
        }
    }

    private String detectGpsEnable() {
        try {
            Context context = DfpConfig.getInstance().getContext();
            LocationManager lm = context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return null;
            }
            // Reports only whether the GPS provider is switched on, not whether a fix exists or
            // whether this app may use it.
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "1" : "0";
        } catch (Exception e) {
            Logger.error("gpsEnable collect error");
            return null;
        }
    }

    /**
     * The user-visible device name (Settings.Global.DEVICE_NAME).
     */
    private String detectDeviceName() {
        try {
            Context context = DfpConfig.getInstance().getContext();
            return context == null ? null
                    : orNull(Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME));
        } catch (Exception e) {
            Logger.error("deviceName collect error");
            return null;
        }
    }

    /**
     * Available or total bytes of the external storage (SD) or the data partition (system).
     */
    @SuppressWarnings("deprecation")
    private String detectStorage(boolean external, boolean total) {
        try {
            // The flag picks the shared external storage root; otherwise the data directory, where
            // installed apps keep their data.
            File dir = external ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
            if (dir == null) {
                return null;
            }
            // StatFs reports the whole filesystem that holds the path, not the size of the
            // directory itself.
            StatFs statFs = new StatFs(dir.getPath());
            // The available count covers only bytes usable by applications, so it can be lower
            // than the filesystem's raw free space.
            return String.valueOf(total ? statFs.getTotalBytes() : statFs.getAvailableBytes());
        } catch (Exception e) {
            Logger.error("storage collect error");
            return null;
        }
    }

    /**
     * Available or total RAM in bytes. Reading the total also hands it to DfpConfig.
     */
    private String detectMemory(boolean total) {
        try {
            Context context = DfpConfig.getInstance().getContext();
            ActivityManager am = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return null;
            }
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            // getMemoryInfo fills the passed object in place; availMem and totalMem are read from
            // it afterwards.
            am.getMemoryInfo(info);
            if (!total) {
                return String.valueOf(info.availMem);
            }
            // This side effect happens only on the total branch, so DfpConfig learns the memory
            // total only after TOTAL_MEMORY has been collected; AVAILABLE_MEMORY alone leaves it
            // unset.
            DfpConfig.getInstance().setMemoryTotal(info.totalMem);
            return String.valueOf(info.totalMem);
        } catch (Exception e) {
            Logger.error("memory collect error");
            return null;
        }
    }

    @Override
    public String collect(FeatureDict featureName) {
        // Switching on an enum calls ordinal(), so a null featureName throws NullPointerException
        // here; values handled by other collectors fall to default and return null.
        switch (featureName) {
            case TIME_ZONE:
                return orNull(TimeZone.getDefault().getID());
            case TIME_ZONE_OFFSET:
                // raw offset from UTC in minutes, without daylight saving; e.g. "480" for UTC+8
                return String.valueOf(TimeZone.getDefault().getRawOffset() / 60000);
            case BRIGHTNESS:
                return detectSystemSetting(Settings.System.SCREEN_BRIGHTNESS);
            case STARTUP_TIME:
                // wall-clock time of the last boot in ms
                return String.valueOf(System.currentTimeMillis() - SystemClock.elapsedRealtime());
            case DEEP_SLEEP_TIME:
                // time spent in deep sleep since boot in ms: elapsed time minus awake time
                return String.valueOf(SystemClock.elapsedRealtime() - SystemClock.uptimeMillis());
            case SCREEN_OFF_TIME:
                return detectSystemSetting(Settings.System.SCREEN_OFF_TIMEOUT);
            case SYSTEM_VERSION:
                return orNull(Build.VERSION.RELEASE);
            case USER_AGENT:
                // The http.agent system property; an empty or absent property becomes null.
                return orNull(System.getProperty("http.agent"));
            case RESOLUTION:
                return detectResolution();
            case LANGUAGE:
                // Locale.toString joins language and region with an underscore, e.g. "zh_CN", and
                // is "en" alone when no region is set.
                return orNull(Locale.getDefault().toString());
            case CARRIER:
                return detectCarrier();
            case GPS_ENABLE:
                return detectGpsEnable();
            case DEVICE_NAME:
                return detectDeviceName();
            case AVAILABLE_SD:
                return detectStorage(true, false);
            case TOTAL_SD:
                return detectStorage(true, true);
            case AVAILABLE_SYSTEM:
                return detectStorage(false, false);
            case TOTAL_SYSTEM:
                return detectStorage(false, true);
            case AVAILABLE_MEMORY:
                return detectMemory(false);
            case TOTAL_MEMORY:
                return detectMemory(true);
            default:
                break;
        }
        return null;
    }
}
