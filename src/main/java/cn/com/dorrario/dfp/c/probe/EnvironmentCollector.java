/*
 * Answers runtime-environment questions one FeatureDict entry at a time, dispatched from collect,
 * mostly as "1"/"0" flags or as tag strings. Network checks read local interfaces and JVM proxy
 * properties. Location, ADB and lock checks read Android services, settings and a system property.
 * Root, Xposed, multi-instance, VM and debug checks delegate to shared status singletons and only
 * filter or prefix their results. VmStatus must run detect with the current Context before it is
 * queried, so each VM method calls detect first.
 */
package cn.com.dorrario.dfp.c.probe;

import android.Manifest.permission;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.TextUtils;

import cn.com.dorrario.dfp.collector.FeatureCollector;
import cn.com.dorrario.dfp.collector.status.DebugStatus;
import cn.com.dorrario.dfp.collector.status.MultiStatus;
import cn.com.dorrario.dfp.collector.status.RootStatus;
import cn.com.dorrario.dfp.collector.status.VmStatus;
import cn.com.dorrario.dfp.collector.status.XposedStatus;
import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.common.dict.FeatureDict;
import cn.com.dorrario.dfp.util.CommonUtils;
import cn.com.dorrario.dfp.util.Logger;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

/**
 * 运行时环境检测类
 */
public class EnvironmentCollector implements FeatureCollector {

    /**
     * Lazily created, thread-safe singleton through the holder class, as in the other collectors.
     */
    private static class InstanceHolder {
        public static final EnvironmentCollector INSTANCE = new EnvironmentCollector();
    }

    public static EnvironmentCollector getInstance() {
        return EnvironmentCollector.InstanceHolder.INSTANCE;
    }


    /**
     * 判断是否使用模拟地址
     *
     * @return 1:使用模拟地址 0:未使用模拟地址
     */
    public static String detectMockLocation() {
        Context context = DfpConfig.getInstance().getContext();
        if (context == null) {
            return null;
        } else if (!CommonUtils.hasPermission(permission.ACCESS_COARSE_LOCATION)) {
            return null;
        }
        try {
            LocationManager locationManager = (LocationManager) context.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null)
                return "0";
            // Asks for the best enabled provider with default criteria; when none is returned it
            // falls back to GPS.
            String locProvider = locationManager.getBestProvider(new Criteria(), true);
            if (locProvider == null || locProvider.equals(""))
                locProvider = LocationManager.GPS_PROVIDER;
            Location location = locationManager.getLastKnownLocation(locProvider);
            if (location != null)
                return location.isFromMockProvider() ? "1" : "0";
        } catch (Exception e) {
            Logger.debug("is mock location collect failed");
        }
        // A missing fix and a caught exception both end here, so "0" also covers "could not tell".
        return "0";
    }

    /**
     * 判断是否存在VPN
     *
     * @return 1:存在VPN 0:不存在VPN
     */
    private String detectVpn() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface intf : Collections.list(interfaces)) {
                    // Interfaces that are down or have no addresses are ignored, so an idle tunnel
                    // device does not count as a VPN.
                    if (!intf.isUp() || intf.getInterfaceAddresses()
                            .size() == 0) {
                        continue;
                    }
                    // Only the exact names tun0 and ppp0 are treated as VPN interfaces; the first
                    // match returns "1".
                    if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())) {
                        return "1";
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("VPN collect error");
        }
        return "0";
    }

    /**
     * 判断是否使用代理
     *
     * @return 1:使用代理 0:没有使用代理
     */
    private String detectProxy() {
        try {
            String proxyAddress = System.getProperty("http.proxyHost");
            String portStr = System.getProperty("http.proxyPort");
            // An absent port becomes -1, meaning "not set". A non-numeric port throws
            // NumberFormatException, which the catch turns into "0".
            int proxyPort = Integer.parseInt(portStr != null ? portStr : "-1");
            // A proxy counts only when a host is set and a port was given.
            if (!TextUtils.isEmpty(proxyAddress) && (proxyPort != -1))
                return "1";
        } catch (Exception e) {
            Logger.error("Proxy collect error");
            return "0";
        }
        return "0";
    }

    /**
     * 判断是否被Xposed框架嵌套
     *
     * @return 1:嵌套 0:没有嵌套
     */
    private String detectXposed() {
        return XposedStatus.getInstance().isXposed();
    }

    /**
     * 检测xposed使用的标签
     *
     * @return 标签字符串 或 空
     */
    private String detectXposedTags() {
        String result = XposedStatus.getInstance().getTags();
        // The tag string is returned only if it contains any of the characters '1' through '4';
        // otherwise null.
        return result.contains("1") || result.contains("2") || result.contains("3") || result.contains("4") ? result : null;
    }

    /**
     * 检测root状态
     *
     * @return 1:已ROOT 0:未ROOT
     */
    private String detectRoot() {
        return RootStatus.getInstance().isRooted();
    }

    /**
     * 检测root使用的标签
     *
     * @return 标签字符串 或 空
     */
    private String detectRootTags() {
        String tags = RootStatus.getInstance().getTags();
        // Tags are reported only when they contain '1' and the root check itself returns "1", so
        // stray tags on an unrooted device yield null.
        return tags.contains("1") && detectRoot().equals("1") ? tags : null;
    }

    /**
     * 检测是否在虚拟环境
     *
     * @return "0":不是虚拟环境 "1":是虚拟环境
     */
    private String detectVm() {
        Context context = DfpConfig.getInstance().getContext();
        if (context != null) {
            // detect must run before isVm so the answer reflects this Context; without a context
            // the result is "0".
            VmStatus.getInstance().detect(context);
            return VmStatus.getInstance().isVm();
        }
        return "0";
    }

    /**
     * 检测虚拟环境名称
     *
     * @return 虚拟环境名称 或 空
     */
    private String detectVmName() {
        // Unlike detectVm, a missing context gives null here rather than "0".
        Context context = DfpConfig.getInstance().getContext();
        if (context != null) {
            VmStatus.getInstance().detect(context);
            return VmStatus.getInstance().getVmName();
        }
        return null;
    }

    /**
     * 检测虚拟环境使用的标签
     *
     * @return 标签字符串 或 空
     */
    private String detectVmTags() {
        Context context = DfpConfig.getInstance().getContext();
        if (context != null) {
            VmStatus.getInstance().detect(context);

            // primary tags take precedence; fall back to secondary tags
            if (TextUtils.isEmpty(VmStatus.getInstance().getPrimaryTags())) {
                String result = VmStatus.getInstance().getSecondaryTags();
                if (result != null && result.contains("1")) {
                    // The prefix shows which tag set produced the value: secondary tags are used
                    // only when primary tags are empty and the secondary set contains '1'.
                    return "tags2:" + result;
                }
            } else {
                return "tags1:" + VmStatus.getInstance().getPrimaryTags();
            }
        }
        return null;
    }

    /**
     * 检测是否使用多开分身
     *
     * @return 1:使用多开分身 0:没有使用多开分身
     */
    private String detectMulti() {
        return MultiStatus.getInstance().isMulti();
    }

    /**
     * 检测多开分身使用的标签
     *
     * @return 标签字符串 或 空
     */
    private String detectMultiTags() {
        String result = MultiStatus.getInstance().getTags();
        return result.contains("1") ? result : null;
    }

    private String detectDebug() {
        Context context = DfpConfig.getInstance().getContext();
        if (context == null) {
            return null;
        }
        // Returns null when there is no context; otherwise the value comes straight from
        // DebugStatus.
        return DebugStatus.getInstance().isDebug(context);
    }

    private String detectDebugTags() {
        Context context = DfpConfig.getInstance().getContext();
        if (context == null) {
            return null;
        }
        String result = DebugStatus.getInstance().getTags(context);
        // Debug tags are kept only when they contain '1'; otherwise null.
        return result.contains("1") ? result : null;
    }

    /**
     * 检测ADB模式是否启用
     *
     * @return 1:启用 0:未启用
     */
    private String detectAdbEnabled() {
        Context context = DfpConfig.getInstance().getContext();
        if (context == null) {
            return null;
        }
        // The setting defaults to 0 when it is absent, so any positive stored value counts as
        // enabled.
        boolean adbStatus = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) > 0;
        return adbStatus ? "1" : "0";
    }

    /**
     * 仅检测flash_locked的状态
     *
     * @return 1:已标记锁机 0:未标记锁机
     */
    private String detectFlashLocked() {
        String result = CommonUtils.getSystemProperty("ro.boot.flash.locked");
        // Only the exact value "1" counts as locked; a null, empty or other property value gives
        // "0".
        if (result != null && result.equals("1")) {
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * Each supported flag or tag feature goes to its detector; unlisted features return null.
     */
    @Override
    public String collect(FeatureDict featureName) {
        switch (featureName) {
            case IS_VPN:
                return detectVpn();
            case IS_PROXY:
                return detectProxy();
            case IS_VM:
                return detectVm();
            case VM_TAGS:
                return detectVmTags();
            case VM_NAME:
                return detectVmName();
            case IS_ROOTED:
                return detectRoot();
            case ROOT_TAGS:
                return detectRootTags();
            case IS_MULTI:
                return detectMulti();
            case MULTI_TAGS:
                return detectMultiTags();
            case IS_DEBUG:
                return detectDebug();
            case DEBUG_TAGS:
                return detectDebugTags();
            case ENABLE_ADB:
                return detectAdbEnabled();
            case IS_LOCK:
                return detectFlashLocked();
            case IS_XPOSED:
                return detectXposed();
            case XPOSED_TAGS:
                return detectXposedTags();
            case IS_MOCK_LOCATION:
                return detectMockLocation();
            default:
                break;
        }
        return null;
    }
}
