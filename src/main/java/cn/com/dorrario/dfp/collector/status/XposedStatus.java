/*
 * Looks for the Xposed framework in four independent ways and reports the numbers of the checks
 * that hit as the tag string; isXposed is "1" when the string is not empty. Each check handles its
 * own failures and counts them as misses. The installer check reuses RootStatus.anyInstalled and
 * so needs a context set in DfpConfig. No result is cached.
 */
package cn.com.dorrario.dfp.collector.status;

import cn.com.dorrario.dfp.util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Xposed detection. Tags are the numbers of the checks that hit, e.g. "13": 1 XposedBridge class
 * loadable, 2 installer package present, 3 XposedBridge in the current stack, 4 XposedBridge in
 * /proc/self/maps.
 */
public class XposedStatus {

    private static final String BRIDGE = "de.robv.android.xposed.XposedBridge";
    private static final String[] INSTALLERS = {"de.robv.android.xposed.installer", "org.lsposed.manager"};

    private static class InstanceHolder {
        public static final XposedStatus INSTANCE = new XposedStatus();
    }

    public static XposedStatus getInstance() {
        return XposedStatus.InstanceHolder.INSTANCE;
    }

    /**
     * @return 1:嵌套 0:没有嵌套
     */
    public String isXposed() {
        return getTags().isEmpty() ? "0" : "1";
    }

    public String getTags() {
        StringBuilder tags = new StringBuilder();
        // Checks are appended in a fixed order, so the digits are always ascending.
        if (bridgeLoadable()) tags.append('1');
        if (installerPresent()) tags.append('2');
        if (bridgeInStack()) tags.append('3');
        if (bridgeInMaps()) tags.append('4');
        return tags.toString();
    }

    private boolean bridgeLoadable() {
        // The app's own loader, then the system loader Xposed injects into.
        for (ClassLoader loader : new ClassLoader[]{XposedStatus.class.getClassLoader(), ClassLoader.getSystemClassLoader()}) {
            try {
                // initialize=false only looks the class up, so none of its static code runs;
                // LinkageError is caught as well, since it is not an Exception.
                Class.forName(BRIDGE, false, loader);
                return true;
            } catch (Exception | LinkageError e) {
                // Not finding the class is the usual outcome, so this logs at debug level and
                // tries the next loader.
                Logger.debug("XposedBridge not loadable");
            }
        }
        return false;
    }

    private boolean installerPresent() {
        return RootStatus.anyInstalled(INSTALLERS);
    }

    private boolean bridgeInStack() {
        try {
            // Only the current thread's call chain is seen, so this hits only when the bridge is
            // on that chain.
            for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                if (BRIDGE.equals(element.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.error("xposed stack check failed");
        }
        return false;
    }

    private boolean bridgeInMaps() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Any mapping whose line contains the name matches; the first one ends the scan,
                // and a read failure counts as a miss.
                if (line.contains("XposedBridge")) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.error("xposed maps check failed");
        }
        return false;
    }
}
