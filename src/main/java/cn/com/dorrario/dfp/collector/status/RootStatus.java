/*
 * Reports root traces as a three-character tag string, from a su binary on known paths, a
 * test-keys build tag and an installed root manager app, and folds it into one flag. Package
 * lookups need a context set in DfpConfig; without one the app check is a miss. Nothing is cached,
 * so each call reruns all checks.
 */
package cn.com.dorrario.dfp.collector.status;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.util.Logger;

import java.io.File;

/**
 * Root detection. Tags: one '0'/'1' a check, in the order su binary, test-keys, root manager app.
 */
public class RootStatus {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sbin/su", "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su"};
    private static final String[] ROOT_APPS = {"com.topjohnwu.magisk", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.noshufou.android.su"};

    private static class InstanceHolder {
        public static final RootStatus INSTANCE = new RootStatus();
    }

    public static RootStatus getInstance() {
        return RootStatus.InstanceHolder.INSTANCE;
    }

    /**
     * @return 1:已ROOT 0:未ROOT
     */
    public String isRooted() {
        // Any single hit makes the flag "1".
        return getTags().contains("1") ? "1" : "0";
    }

    /**
     * @return for example "010": only test-keys hit
     */
    public String getTags() {
        return bit(hasSuBinary()) + bit(hasTestKeys()) + bit(hasRootApp());
    }

    private boolean hasSuBinary() {
        try {
            for (String path : SU_PATHS) {
                // Stops at the first path that exists; an exception ends the scan and counts as no
                // su binary.
                if (new File(path).exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.error("su binary check failed");
        }
        return false;
    }

    private boolean hasTestKeys() {
        String tags = Build.TAGS;
        // A null Build.TAGS counts as no hit.
        return tags != null && tags.contains("test-keys");
    }

    private boolean hasRootApp() {
        return anyInstalled(ROOT_APPS);
    }

    /**
     * Whether any of the packages is installed; also XposedStatus's installer check.
     */
    static boolean anyInstalled(String[] packages) {
        Context context = DfpConfig.getInstance().getContext();
        // Without a context every package counts as not installed.
        if (context == null) {
            return false;
        }
        for (String pkg : packages) {
            try {
                // getPackageInfo returns only for an installed package; NameNotFoundException
                // means not installed, and any other exception is logged, and in both cases the
                // loop goes on to the next name.
                context.getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            } catch (Exception e) {
                Logger.error("package check failed for " + pkg);
            }
        }
        return false;
    }

    private static String bit(boolean hit) {
        return hit ? "1" : "0";
    }
}
