/*
 * Bit flags for the mask passed to setIgnoreCollectType; each constant holds its own single bit,
 * and callers combine them with bitwise OR, e.g. STORAGE | IMEI = 65536 + 4 = 65540, which
 * FingerprintCache tests with bitwise AND.
 */
package cn.com.dorrario.dfp;

public interface IgnoreCollectType {

    long WIFI_MAC_ADDRESS = 1 << 0;

    long BLUETOOTH = 1 << 1;

    long IMEI = 1 << 2;

    long IMSI = 1 << 3;

    long LOCAL_CODE = 1 << 4;

    long WIFI_LIST_HASH = 1 << 5;

    long NETWORK_TYPE = 1 << 6;

    long RESOLUTION = 1 << 7;

    /**
     * Bit positions do not follow declaration order here: CURRENT_WIFI is bit 9 while
     * NETWORK_OPERATOR below is bit 8.
     */
    long CURRENT_WIFI = 1 << 9;


    long NETWORK_OPERATOR = 1 << 8;

    long PHONE_TYPE = 1 << 10;


    long GPS_ENABLE = 1 << 11;

    long STATION = 1 << 12;


    long CARRIER = 1 << 13;

    long COORDINATES = 1 << 14;

    long DEVICE_NAME = 1 << 15;

    /**
     * Bits 31 and above are written with a long literal, because an int shift by 33 would wrap to
     * 1 << 1 and give 2.
     */
    long DEVICE_TYPE = 1L << 33;

    long STORAGE = 1 << 16;

    long ANDROID_ID = 1 << 17;

    long VPN = 1 << 18;

    long PROXY = 1 << 19;

    long TIME_ZONE = 1 << 20;

    long BATTERY = 1 << 21;

    long BRIGHTNESS = 1 << 22;

    long NETWORK_COUNTRY = 1 << 23;

    long SIGN_ID = 1 << 24;

    long SENSOR = 1 << 25;

    long ENABLE_ADB = 1L << 35;

    long STORAGE_SIZE = 1 << 26;

    long ROOT = 1 << 27;

    long XPOSED = 1 << 28;

    long VM = 1 << 30;

    long DEBUG = 1 << 29;

    long MULTI = 1L << 31;
    long IS_HARMONY = 1L << 34;
    long IS_MOCK_LOCATION = 1L << 37;
    long IS_LOCK = 1L << 36;
    long SIM_COUNT = 1L << 40;
    long IS_ROAMING = 1L << 38;
    long SIM_COUNTRY = 1L << 39;
}
