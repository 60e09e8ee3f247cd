/*
 * Reports whether the process is being debugged by combining three independent checks into a
 * three-character tag string, then folds that string into a single flag. Each check catches its
 * own exceptions, logs them and counts as a miss, so one failed probe never hides the others or
 * throws to the caller. The singleton keeps no state, so every call reruns all three checks.
 */
package cn.com.dorrario.dfp.collector.status;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import cn.com.dorrario.dfp.util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Debug detection. Tags: one '0'/'1' a check, in the order debugger connected, app debuggable,
 * TracerPid not 0.
 */
public class DebugStatus {

    private static class InstanceHolder {
        public static final DebugStatus INSTANCE = new DebugStatus();
    }

    public static DebugStatus getInstance() {
        return DebugStatus.InstanceHolder.INSTANCE;
    }

    /**
     * @return 1:调试中 0:未调试
     */
    public String isDebug(Context context) {
        // The flag is "1" when any tag character is "1"; for example tags "001" (only TracerPid)
        // still give "1".
        return getTags(context).contains("1") ? "1" : "0";
    }

    public String getTags(Context context) {
        // The concatenation order fixes each check's position in the tag string.
        return bit(debuggerConnected()) + bit(debuggable(context)) + bit(traced());
    }

    private boolean debuggerConnected() {
        try {
            // waitingForDebugger also counts, so a process paused to wait for a debugger is
            // reported before one attaches.
            return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
        } catch (Exception e) {
            Logger.error("debugger check failed");
            return false;
        }
    }

    private boolean debuggable(Context context) {
        try {
            // A null context counts as not debuggable instead of failing.
            return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            Logger.error("debuggable check failed");
            return false;
        }
    }

    private boolean traced() {
        // A ptrace-attached tracer shows as a non-zero "TracerPid:" line.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    // A line "TracerPid:\t1234" trims to "1234" and gives true, while
                    // "TracerPid:\t0" gives false; the first matching line decides, and a missing
                    // line or unreadable file falls through to false.
                    return Integer.parseInt(line.substring("TracerPid:".length()).trim()) != 0;
                }
            }
        } catch (Exception e) {
            Logger.error("TracerPid check failed");
        }
        return false;
    }

    private static String bit(boolean hit) {
        return hit ? "1" : "0";
    }
}
