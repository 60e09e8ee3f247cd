/*
 * Detects whether the app runs inside a clone host by checking where its data directory lives and
 * by looking for known clone package names in its paths and memory maps. getTags reads the context
 * from DfpConfig, so it returns "00" until a context has been set there. Both checks catch their
 * own failures and count them as misses, and isMulti folds the two-character tags into one flag.
 */
package cn.com.dorrario.dfp.collector.status;

import android.content.Context;

import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Pattern;

/**
 * Multi-open (app clone) detection. Tags: one '0'/'1' a check, in the order data dir not the app's
 * own, a clone app in the package path or /proc/self/maps. "00" without a context.
 */
public class MultiStatus {

    /**
     * These names are matched as substrings of paths and maps lines; the app's own package is
     * skipped if it is one of them.
     */
    private static final String[] CLONE_APPS = {"com.lbe.parallel", "com.excelliance.dualaid",
            "com.lody.virtual", "com.qihoo.magic", "io.va.exposed", "com.bly.dkplat"};

    private static class InstanceHolder {
        public static final MultiStatus INSTANCE = new MultiStatus();
    }

    public static MultiStatus getInstance() {
        return MultiStatus.InstanceHolder.INSTANCE;
    }

    /**
     * @return 1:使用多开分身 0:没有使用多开分身
     */
    public String isMulti() {
        return getTags().contains("1") ? "1" : "0";
    }

    public String getTags() {
        Context context = DfpConfig.getInstance().getContext();
        if (context == null) {
            return "00";
        }
        // Stays null when reading the data dir fails; foreignDataDir then reports false, and
        // clonePath still checks sourceDir and the maps.
        String dataDir = null;
        try {
            File files = context.getFilesDir();
            // The parent of the files dir is the data dir itself, e.g. /data/user/0/<pkg>/files
            // gives /data/user/0/<pkg>; ApplicationInfo.dataDir is used only when getFilesDir
            // returns null.
            dataDir = files != null ? files.getParent() : context.getApplicationInfo().dataDir;
        } catch (Exception e) {
            Logger.error("data dir read failed");
        }
        return bit(foreignDataDir(context, dataDir)) + bit(clonePath(context, dataDir));
    }

    private boolean foreignDataDir(Context context, String dataDir) {
        // The own data dir is /data/data/<pkg> or /data/user/<user>/<pkg>; a clone host puts it elsewhere.
        try {
            // Pattern.quote keeps the dots in the package name literal, and matches() needs the
            // whole path, so /data/user/10/<pkg> is the app's own while /data/user/10/<pkg>/x is
            // foreign.
            String own = "/data/(data|user/\\d+)/" + Pattern.quote(context.getPackageName());
            return dataDir != null && !dataDir.matches(own);
        } catch (Exception e) {
            Logger.error("data dir check failed");
            return false;
        }
    }

    private boolean clonePath(Context context, String dataDir) {
        try {
            String pkg = context.getPackageName();
            // A null dataDir joins as the text "null", which holds no clone name.
            String paths = context.getApplicationInfo().sourceDir + "|" + dataDir;
            if (containsClone(paths, pkg)) {
                return true;
            }
            // The maps are read only when the paths held no clone name; the first matching line
            // ends the scan.
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (containsClone(line, pkg)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("clone app check failed");
        }
        return false;
    }

    private static boolean containsClone(String text, String ownPackage) {
        for (String clone : CLONE_APPS) {
            // Skipping ownPackage keeps a clone app from flagging itself.
            if (!clone.equals(ownPackage) && text.contains(clone)) {
                return true;
            }
        }
        return false;
    }

    private static String bit(boolean hit) {
        return hit ? "1" : "0";
    }
}
