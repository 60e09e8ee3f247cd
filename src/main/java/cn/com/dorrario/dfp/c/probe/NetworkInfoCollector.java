/*
 * Answers network-related features: collect routes each FeatureDict value to a detect method, and
 * the four telephony string features share detectTelephony, which switches again on the same
 * value. System services come from the generic service helper, which looks up the application
 * context from DfpConfig at every call; interface data comes straight from
 * java.net.NetworkInterface and needs no context. Methods that depend on a permission check it
 * first through CommonUtils.hasPermission and answer null without touching the service. The Wi-Fi
 * scan and the interface list are reduced to one hex digest each through CommonUtils.hexDigest.
 */
package cn.com.dorrario.dfp.c.probe;

import android.Manifest.permission;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.com.dorrario.dfp.collector.FeatureCollector;
import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.common.dict.FeatureDict;
import cn.com.dorrario.dfp.util.CommonUtils;
import cn.com.dorrario.dfp.util.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects Wi-Fi, mobile network, Bluetooth and IP features. Every method returns null when the
 * context, a permission, the system service or the data is missing.
 */
public class NetworkInfoCollector implements FeatureCollector {

    /**
     * The holder is initialized by the JVM only on the first getInstance call, so the single
     * instance is created lazily and once, without explicit locking.
     */
    private static class InstanceHolder {
        public static final NetworkInfoCollector INSTANCE = new NetworkInfoCollector();
    }

    public static NetworkInfoCollector getInstance() {
        return NetworkInfoCollector.InstanceHolder.INSTANCE;
    }

    /**
     * Folds null and "" into null so callers test for one missing value only.
     */
    private static String orNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * A system service of the given class, or null without a context or the service.
     */
    private <T> T service(String name) {
        Context context = DfpConfig.getInstance().getContext();
        // The cast is unchecked: T is picked by the caller's assignment, so a name paired with the
        // wrong type fails with ClassCastException at that assignment, which sits inside each
        // caller's try and becomes null.
        @SuppressWarnings("unchecked") T service = context == null ? null : (T) context.getApplicationContext().getSystemService(name);
        return service;
    }

    /**
     * The hardware address of wlan0 as "aa:bb:cc:dd:ee:ff".
     */
    private String detectWifiMacAddress() {
        try {
            // Only the interface named "wlan0" is looked at; a device that names its Wi-Fi
            // interface differently answers null.
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return null;
            }
            StringBuilder data = new StringBuilder();
            for (byte b : mac) {
                // "%02x" prints each byte as two lowercase hex digits even when the byte is
                // negative, and the separator goes before every byte but the first; e.g. bytes
                // 0x0a, 0xbb give "0a:bb".
                data.append(data.length() > 0 ? ":" : "").append(String.format("%02x", b));
            }
            return data.toString();
        } catch (Exception e) {
            Logger.error("wifiMacAddress collect error");
            return null;
        }
    }

    /**
     * SHA-256 hex of the sorted BSSIDs of the last Wi-Fi scan, joined by ",".
     */
    private String detectWifiListHash() {
        try {
            // Both permissions are required; missing either returns null before the Wi-Fi service
            // is fetched.
            if (!CommonUtils.hasPermission(permission.ACCESS_FINE_LOCATION)
                    || !CommonUtils.hasPermission(permission.ACCESS_WIFI_STATE)) {
                return null;
            }
            WifiManager wifi = service(Context.WIFI_SERVICE);
            // No new scan is requested here; the list is whatever the service holds, possibly
            // empty.
            List<ScanResult> results = wifi == null ? null : wifi.getScanResults();
            if (results == null) {
                return null;
            }
            List<String> bssids = new ArrayList<>();
            for (ScanResult result : results) {
                // Entries without a BSSID are dropped so they add no empty fields to the joined
                // text.
                if (!TextUtils.isEmpty(result.BSSID)) {
                    bssids.add(result.BSSID);
                }
            }
            // Sorting makes the digest independent of scan order, so the same access points listed
            // in another order hash alike; duplicates are kept, so a BSSID reported twice changes
            // the hash.
            Collections.sort(bssids);
            // When filtering leaves nothing, null is returned instead of a digest of the empty
            // string.
            return bssids.isEmpty() ? null : CommonUtils.hexDigest(String.join(",", bssids));
        } catch (Exception e) {
            Logger.error("wifiListHash collect error");
            return null;
        }
    }

    /**
     * The connected Wi-Fi as "SSID,BSSID", e.g. "\"home\",aa:bb:cc:dd:ee:ff".
     */
    @SuppressWarnings("deprecation")
    private String detectCurrentWifi() {
        try {
            if (!CommonUtils.hasPermission(permission.ACCESS_WIFI_STATE)) {
                return null;
            }
            WifiManager wifi = service(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            // A null BSSID means no association, so this returns null rather than a "<ssid>,null"
            // pair.
            if (info == null || info.getBSSID() == null) {
                return null;
            }
            // getSSID wraps a UTF-8 name in double quotes, which is where the quotes in the
            // example come from; they are kept as they are.
            return info.getSSID() + "," + info.getBSSID();
        } catch (Exception e) {
            Logger.error("currentWiFi collect error");
            return null;
        }
    }

    /**
     * "WIFI", "2G", "3G", "4G", "5G" or "NONE" when there is no connected network; null for other
     * transports and unknown mobile types.
     */
    @SuppressWarnings("deprecation")
    private String detectNetworkType() {
        try {
            if (!CommonUtils.hasPermission(permission.ACCESS_NETWORK_STATE)) {
                return null;
            }
            ConnectivityManager cm = service(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return null;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                // "NONE" means the check ran and found no connected network, unlike null, which
                // means the check could not run.
                return "NONE";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                // Transports other than Wi-Fi and mobile, such as Ethernet or VPN, are left
                // unnamed.
                return null;
            }
            // The subtype is a TelephonyManager network type; IWLAN, mobile data carried over
            // Wi-Fi, is counted as "4G", and any subtype not listed, including
            // NETWORK_TYPE_UNKNOWN, falls to default.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS: case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA: case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN: case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS: case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A: case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA: case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA: case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD: case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE: case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    return null;
            }
        } catch (Exception e) {
            Logger.error("networkType collect error");
            return null;
        }
    }

    private String detectRoaming() {
        try {
            TelephonyManager tm = service(Context.TELEPHONY_SERVICE);
            // No permission is checked here; "1" when the current network is roaming, "0"
            // otherwise.
            return tm == null ? null : (tm.isNetworkRoaming() ? "1" : "0");
        } catch (Exception e) {
            Logger.error("isRoaming collect error");
            return null;
        }
    }

    /**
     * The Bluetooth adapter's address (Android 6+ answers a constant placeholder to ordinary apps).
     */
    private String detectBluetooth() {
        try {
            if (!CommonUtils.hasPermission(permission.BLUETOOTH_CONNECT)) {
                return null;
            }
            BluetoothManager bm = service(Context.BLUETOOTH_SERVICE);
            // getAdapter returns null on a device without Bluetooth, which gives null here.
            BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
            return adapter == null ? null : orNull(adapter.getAddress());
        } catch (Exception e) {
            Logger.error("bluetooth collect error");
            return null;
        }
    }

    /**
     * The first non-loopback IPv4 address of any interface, e.g. "192.168.1.23".
     */
    private String detectLocalCode() {
        try {
            // When getNetworkInterfaces returns null, Collections.list throws and the catch below
            // answers null.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Interfaces and addresses come in enumeration order, so with Wi-Fi and mobile
                    // both up, which address wins depends on that order; IPv6 addresses are
                    // skipped.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return orNull(address.getHostAddress());
                    }
                }
            }
            return null;
        } catch (Exception e) {
            Logger.error("localCode collect error");
            return null;
        }
    }

    /**
     * SHA-256 hex of every interface's name followed by its addresses, in enumeration order.
     */
    private String detectIpInfoHash() {
        try {
            StringBuilder data = new StringBuilder();
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                data.append(ni.getName());
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Nothing is sorted, so the same interfaces listed in another order give a
                    // different digest.
                    data.append(',').append(address.getHostAddress());
                }
                data.append(';');
            }
            // The text is empty only when no interface is listed at all; then null is returned
            // instead of a digest.
            return data.length() == 0 ? null : CommonUtils.hexDigest(data.toString());
        } catch (Exception e) {
            Logger.error("ipInfoHash collect error");
            return null;
        }
    }

    /**
     * One TelephonyManager operator/country string, null when empty.
     */
    private String detectTelephony(FeatureDict featureName) {
        try {
            TelephonyManager tm = service(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return null;
            }
            // Switches on the value collect passed in; default covers NETWORK_COUNTRY_ISO, since
            // collect forwards only these four values.
            switch (featureName) {
                case NETWORK_OPERATOR:
                    // getNetworkOperator gives the registered network's MCC followed by its MNC,
                    // five or six digits.
                    return orNull(tm.getNetworkOperator());
                case PHONE_TYPE:
                    // PHONE_TYPE is answered with the SIM's own MCC+MNC, which can differ from the
                    // network operator while roaming.
                    return orNull(tm.getSimOperator());
                case SIM_COUNTRY_ISO:
                    return orNull(tm.getSimCountryIso());
                default:
                    return orNull(tm.getNetworkCountryIso());
            }
        } catch (Exception e) {
            Logger.error(featureName.getName() + " collect error");
            return null;
        }
    }

    @Override
    public String collect(FeatureDict featureName) {
        // A null featureName throws NullPointerException at this enum switch; unhandled values
        // return null.
        switch (featureName) {
            case WIFI_MAC_ADDRESS:
                return detectWifiMacAddress();
            case WIFI_LIST_HASH:
                return detectWifiListHash();
            case CURRENT_WIFI:
                return detectCurrentWifi();
            case NETWORK_TYPE:
                return detectNetworkType();
            case IS_ROAMING:
                return detectRoaming();
            case BLUETOOTH:
                return detectBluetooth();
            case LOCAL_CODE:
                return detectLocalCode();
            case IP_INFO_HASH:
                return detectIpInfoHash();
            case NETWORK_OPERATOR:
            case PHONE_TYPE:
            case SIM_COUNTRY_ISO:
            case NETWORK_COUNTRY_ISO:
                return detectTelephony(featureName);
            default:
                break;
        }
        return null;
    }
}
