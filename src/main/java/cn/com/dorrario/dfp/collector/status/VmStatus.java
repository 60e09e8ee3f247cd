/*
 * Decides whether the app runs on an emulator from two kinds of evidence: strong traces from
 * system properties and files, and seven weak signals from Build fields and missing hardware.
 * detect computes everything into locals and only then publishes it to the volatile fields, so the
 * getters return the results of the last finished detect. Before any detect, isVm is "0",
 * primaryTags is empty, and vmName and secondaryTags are null. Any strong trace, or more than half
 * of the weak signals, makes isVm "1".
 */
package cn.com.dorrario.dfp.collector.status;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import cn.com.dorrario.dfp.util.CommonUtils;
import cn.com.dorrario.dfp.util.Logger;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Emulator detection. detect() re-runs every check and keeps the results.
 * Primary tags: the names (property keys, file paths) of strong emulator traces, joined by ",".
 * Secondary tags: one '0'/'1' a weak check, in the order FINGERPRINT, MODEL, MANUFACTURER/BRAND,
 * HARDWARE, no sensors, no bluetooth, no SIM.
 */
public class VmStatus {

    private static final String EMULATOR = "AndroidEmulator";
    // {property, lower-case keyword, emulator}; ro.kernel.qemu is "1" only on qemu
    private static final String[][] PROP_TRACES = {
            {"ro.kernel.qemu", "1", EMULATOR}, {"ro.hardware", "goldfish", EMULATOR}, {"ro.hardware", "ranchu", EMULATOR},
            {"ro.hardware", "vbox86", "Genymotion"}, {"ro.product.device", "generic", EMULATOR},
            {"ro.product.device", "emulator", EMULATOR}, {"ro.product.device", "vbox86", "Genymotion"},
            {"ro.product.model", "sdk_gphone", EMULATOR}, {"ro.product.model", "google_sdk", EMULATOR},
            {"ro.product.model", "android sdk built for", EMULATOR}, {"ro.product.model", "emulator", EMULATOR}};
    // {path, emulator}
    private static final String[][] FILE_TRACES = {
            {"/dev/socket/qemud", EMULATOR}, {"/dev/qemu_pipe", EMULATOR},
            {"/system/lib/libc_malloc_debug_qemu.so", EMULATOR}, {"/sys/qemu_trace", EMULATOR},
            {"/system/bin/qemu-props", EMULATOR}, {"/dev/socket/genyd", "Genymotion"},
            {"/dev/socket/baseband_genyd", "Genymotion"}, {"/system/bin/nox-prop", "Nox"},
            {"/system/lib/libnoxspeedup.so", "Nox"},
            {"/data/.bluestacks.prop", "BlueStacks"}, {"/sdcard/windows/BstSharedFolder", "BlueStacks"}};

    /**
     * Starts at "0" so isVm has an answer before detect has run.
     */
    private volatile String vm = "0";
    private volatile String vmName;
    private volatile String primaryTags = "";
    /**
     * Null until the first detect.
     */
    private volatile String secondaryTags;

    private static class InstanceHolder {
        public static final VmStatus INSTANCE = new VmStatus();
    }

    public static VmStatus getInstance() {
        return VmStatus.InstanceHolder.INSTANCE;
    }

    public synchronized void detect(Context context) {
        // LinkedHashSet keeps table order and holds each key once, e.g. ro.product.device
        // "generic_emulator" hits two rows but is listed once.
        Set<String> traces = new LinkedHashSet<>();
        String name = null;
        for (String[] trace : PROP_TRACES) {
            try {
                // The property value is lower-cased (null becomes "") and checked for the keyword
                // as a substring.
                if (lower(CommonUtils.getSystemProperty(trace[0])).contains(trace[1])) {
                    traces.add(trace[0]);
                    name = pick(name, trace[2]);
                }
            } catch (Exception e) {
                Logger.error("property " + trace[0] + " check failed");
            }
        }
        for (String[] trace : FILE_TRACES) {
            try {
                if (new File(trace[0]).exists()) {
                    traces.add(trace[0]);
                    name = pick(name, trace[1]);
                }
            } catch (Exception e) {
                Logger.error("emulator file check failed");
            }
        }
        // The array order fixes the order of the secondary tag characters; with a null context the
        // three hardware checks throw, are caught and count as misses.
        boolean[] weak = {
                has(Build.FINGERPRINT, "generic", "unknown"),
                has(Build.MODEL, "google_sdk", "emulator", "android sdk built for", "sdk_gphone"),
                has(Build.MANUFACTURER, "genymotion", "unknown") || lower(Build.BRAND).startsWith("generic"),
                has(Build.HARDWARE, "goldfish", "ranchu", "vbox86", "nox"),
                noSensors(context), noBluetooth(context), noSim(context)};
        StringBuilder secondary = new StringBuilder();
        int hits = 0;
        for (boolean hit : weak) {
            secondary.append(hit ? '1' : '0');
            hits += hit ? 1 : 0;
        }
        // No strong traces give an empty primaryTags.
        primaryTags = String.join(",", traces);
        secondaryTags = secondary.toString();
        // Stays null when only weak signals hit, even if isVm becomes "1".
        vmName = name;
        // weak.length is 7, so at least 4 weak hits are needed: 4 * 2 = 8 > 7, while 3 * 2 = 6 is
        // not.
        vm = !traces.isEmpty() || hits * 2 > weak.length ? "1" : "0";
    }

    /**
     * @return "0":不是虚拟环境 "1":是虚拟环境
     */
    public String isVm() {
        return vm;
    }

    public String getVmName() {
        return vmName;
    }

    public String getPrimaryTags() {
        return primaryTags;
    }

    public String getSecondaryTags() {
        return secondaryTags;
    }

    private boolean noSensors(Context context) {
        try {
            SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // A missing sensor manager counts as no sensors, but an exception counts as a miss.
            return sm == null || sm.getSensorList(Sensor.TYPE_ALL).isEmpty();
        } catch (Exception e) {
            Logger.error("sensor check failed");
            return false;
        }
    }

    private boolean noBluetooth(Context context) {
        try {
            BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            // A null manager or a null adapter both count as no bluetooth.
            return bm == null || bm.getAdapter() == null;
        } catch (Exception e) {
            Logger.error("bluetooth check failed");
            return false;
        }
    }

    private boolean noSim(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return true;
            }
            int state = tm.getSimState();
            // Only ABSENT and UNKNOWN count; any other state, such as a locked or not-ready SIM,
            // counts as a SIM being there.
            return state == TelephonyManager.SIM_STATE_ABSENT || state == TelephonyManager.SIM_STATE_UNKNOWN;
        } catch (Exception e) {
            Logger.error("sim check failed");
            return false;
        }
    }

    // A specific emulator name wins over the generic AndroidEmulator.
    private static String pick(String current, String found) {
        // If ro.hardware "goldfish" first gives AndroidEmulator, a later /dev/socket/genyd hit
        // replaces it with Genymotion, and an even later Nox hit does not replace Genymotion: the
        // first specific name is kept.
        return current == null || EMULATOR.equals(current) ? found : current;
    }

    private static boolean has(String value, String... keywords) {
        for (String keyword : keywords) {
            if (lower(value).contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private static String lower(String value) {
        // Locale.ROOT keeps lower-casing the same on every device locale.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
