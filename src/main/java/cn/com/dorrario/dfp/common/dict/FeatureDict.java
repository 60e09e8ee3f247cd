/*
 * Maps each fingerprint element name to a label, an ignore-mask type, a shared collector and a
 * pre-collect flag, and resolves element values by name. getValueByName finds the constant and
 * calls collect. collect returns null when DfpConfig's ignore mask covers all of the constant's
 * type bits, reads a cached value for pre-collected elements, and otherwise asks the collector
 * live. preCollect fills that cache by collecting every unmasked pre element and saving them
 * together in FingerprintCache, so it has to run before those elements are read. The mask is
 * checked again at read time, so a mask changed after preCollect still hides an element.
 */
package cn.com.dorrario.dfp.common.dict;

import cn.com.dorrario.dfp.IgnoreCollectType;
import cn.com.dorrario.dfp.collector.FeatureCollector;
import cn.com.dorrario.dfp.collect.probe.AppInfoCollector;
import cn.com.dorrario.dfp.c.probe.CellCollector;
import cn.com.dorrario.dfp.c.probe.DeviceInfoCollector;
import cn.com.dorrario.dfp.c.probe.EnvironmentCollector;
import cn.com.dorrario.dfp.collect.probe.GeneralCollector;
import cn.com.dorrario.dfp.collect.probe.HardwareCollector;
import cn.com.dorrario.dfp.c.probe.NetworkInfoCollector;
import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.store.FingerprintCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every constant calls its collector's getInstance() while this enum is first loaded.
 * @ClassName : FeatureDict 指纹元素字典
 */
public enum FeatureDict {
    //通用指纹元素
    CUST_ID("custID", "渠道ID", 0,GeneralCollector.getInstance()),
    PLATFORM("platform", "平台", 0,GeneralCollector.getInstance()),
    /**
     * Every general element has type 0, so none of them can be switched off through the ignore
     * mask.
     */
    TIMESTAMP("timestamp", "当前时间", 0,GeneralCollector.getInstance()),
    SDK_VERSION("sdkVersion", "sdk 版本", 0,GeneralCollector.getInstance()),
    COOKIE_CODE("cookieCode", "缓存的加密cookie", 0,GeneralCollector.getInstance()),
    /**
     * isPre is true, so reads come from the cache that preCollect fills, not from a live collector
     * call.
     */
    COOKIE_SOURCE("cookieSource", "是否为备份换机", 0,GeneralCollector.getInstance(),true),
    UUID("dfpUUID", "前端随机值", 0,GeneralCollector.getInstance()),

    //应用指纹元素
    ANDROID_ID("androidID", "android id", IgnoreCollectType.ANDROID_ID,AppInfoCollector.getInstance()),
    PACKAGE_NAME("packageName", "应用包名", 0,AppInfoCollector.getInstance()),
    APP_VERSION("appVersion", "应用版本", 0,AppInfoCollector.getInstance()),
    PERMISSION("permission", "应用权限列表", 0,AppInfoCollector.getInstance()),
    FIRST_INSTALL_TIME("firstInstallTime", "应用第一次安装时间", 0,AppInfoCollector.getInstance()),
    APP_UPDATE_TIME("appUpdateTime", "应用最后一次更新时间", 0,AppInfoCollector.getInstance()),
    APP_INSTALL_POSITION("appInstallPosition", "应用安装的位置", 0,AppInfoCollector.getInstance()),
    /**
     * One of eight pre-collected elements; unlike COOKIE_SOURCE it also has a mask type, and a
     * masked pre element is skipped by both preCollect and collect.
     */
    SIGN_ID("signId", "应用签名", IgnoreCollectType.SIGN_ID,AppInfoCollector.getInstance(),true),

    //设备指纹元素
    TIME_ZONE("timezone", "时区", IgnoreCollectType.TIME_ZONE,DeviceInfoCollector.getInstance()),
    /**
     * Uses the same mask type as TIME_ZONE, so one setting hides both; the six storage values, the
     * four battery values, IMEI with IMEIS, and LOCAL_CODE with IP_INFO_HASH are grouped the same
     * way.
     */
    TIME_ZONE_OFFSET("timezoneOffset", "时区偏移", IgnoreCollectType.TIME_ZONE,DeviceInfoCollector.getInstance()),
    BRIGHTNESS("brightness", "屏幕亮度", IgnoreCollectType.BRIGHTNESS,DeviceInfoCollector.getInstance()),
    STARTUP_TIME("startupTime", "开机时间", 0,DeviceInfoCollector.getInstance()),
    DEEP_SLEEP_TIME("deepSleepTime", "深度睡眠时间", 0,DeviceInfoCollector.getInstance()),
    SCREEN_OFF_TIME("screenOffTime", "熄屏时间", 0,DeviceInfoCollector.getInstance()),
    SYSTEM_VERSION("systemVersion", "系统版本", 0,DeviceInfoCollector.getInstance()),
    USER_AGENT("userAgent", "浏览器UA", 0,DeviceInfoCollector.getInstance()),
    RESOLUTION("resolution", "屏幕分辨率", IgnoreCollectType.RESOLUTION,DeviceInfoCollector.getInstance()),
    LANGUAGE("language", "语言", 0 ,DeviceInfoCollector.getInstance()),
    CARRIER("carrier", "运营商", IgnoreCollectType.CARRIER,DeviceInfoCollector.getInstance()),
    GPS_ENABLE("gpsEnable", "开启GPS", IgnoreCollectType.GPS_ENABLE,DeviceInfoCollector.getInstance()),
    DEVICE_NAME("deviceName", "手机名称", IgnoreCollectType.DEVICE_NAME,DeviceInfoCollector.getInstance()),
    AVAILABLE_SD("availableSD", "SD卡可用容量", IgnoreCollectType.STORAGE_SIZE,DeviceInfoCollector.getInstance()),
    TOTAL_SD("totalSD", "SD卡总容量", IgnoreCollectType.STORAGE_SIZE,DeviceInfoCollector.getInstance()),
    AVAILABLE_SYSTEM("availableSystem", "系统可用容量", IgnoreCollectType.STORAGE_SIZE,DeviceInfoCollector.getInstance()),
    TOTAL_SYSTEM("totalSystem", "系统总容量", IgnoreCollectType.STORAGE_SIZE,DeviceInfoCollector.getInstance()),
    AVAILABLE_MEMORY("availableMemory", "内存可用容量", IgnoreCollectType.STORAGE_SIZE,DeviceInfoCollector.getInstance()),
    TOTAL_MEMORY("totalMemory", "内存总容量", IgnoreCollectType.STORAGE_SIZE,DeviceInfoCollector.getInstance()),

    //硬件指纹元素
    BOARD("board", "设备基板", 0,HardwareCollector.getInstance()),
    BOOTLOADER("bootLoader", "设备引导程序版本号", 0,HardwareCollector.getInstance()),
    BRAND("brand", "设备品牌", 0 ,HardwareCollector.getInstance()),
    CPU_ABI("cpuABI","设备指令集", 0,HardwareCollector.getInstance()),
    DISPLAY("display", "设备显示的版本号", 0 ,HardwareCollector.getInstance()),
    FINGER_PRINT("fingerprint", "设备的唯一标识", 0 ,HardwareCollector.getInstance()),
    HARDWARE("hardware", "硬件名称", 0 ,HardwareCollector.getInstance()),
    HOST("host","设备主机地址", 0 ,HardwareCollector.getInstance()),
    SYSTEM_ID("systemID", "设备版本号", 0 ,HardwareCollector.getInstance()),
    MANUFACTURER("manufacturer", "设备制造商", 0 ,HardwareCollector.getInstance()),
    MODEL("model", "手机型号", 0 ,HardwareCollector.getInstance()),
    PRODUCT("product", "产品型号", 0 ,HardwareCollector.getInstance()),
    TAGS("tags","设备标签", 0 ,HardwareCollector.getInstance()),
    DEVICE_TYPE("deviceType", "设备类型", IgnoreCollectType.DEVICE_TYPE,HardwareCollector.getInstance()),
    IS_HARMONY("isHarmony", "是否为鸿蒙系统", IgnoreCollectType.IS_HARMONY,HardwareCollector.getInstance()),
    BATTERY_STATUS("batteryStatus", "充电状态", IgnoreCollectType.BATTERY,HardwareCollector.getInstance()),
    BATTERY_LEVEL("batteryLevel", "电量", IgnoreCollectType.BATTERY,HardwareCollector.getInstance()),
    BATTERY_HEALTH("batteryHealth", "电池健康度", IgnoreCollectType.BATTERY,HardwareCollector.getInstance()),
    BATTERY_TEMPERATURE("batteryTemperature", "电池温度", IgnoreCollectType.BATTERY,HardwareCollector.getInstance()),
    IMEI("IMEI", "IMEI",IgnoreCollectType.IMEI,HardwareCollector.getInstance()),
    IMEIS("IMEIS","IMEIS" ,IgnoreCollectType.IMEI,HardwareCollector.getInstance()),
    IMSI("IMSI", "IMSI",IgnoreCollectType.IMSI,HardwareCollector.getInstance()),
    CPU_NAME("cpuName", "cpu名称", 0,HardwareCollector.getInstance()),
    HAS_SIM_CARD("hasSimCard", "是否包含SIM卡", 0,HardwareCollector.getInstance()),
    SENSOR_LIST_HASH("sensorListHash", "传感器列表", IgnoreCollectType.SENSOR,HardwareCollector.getInstance(),true),
    SIM_COUNT("simCount", "sim卡数量", IgnoreCollectType.SIM_COUNT,HardwareCollector.getInstance()),

    //网络指纹元素
    WIFI_MAC_ADDRESS("wifiMacAddress", "mac地址", IgnoreCollectType.WIFI_MAC_ADDRESS,NetworkInfoCollector.getInstance()),
    WIFI_LIST_HASH("wifiListHash", "wifi列表", IgnoreCollectType.WIFI_LIST_HASH,NetworkInfoCollector.getInstance(),true),
    CURRENT_WIFI("currentWiFi", "当前链接的wifi", IgnoreCollectType.CURRENT_WIFI,NetworkInfoCollector.getInstance()),
    NETWORK_TYPE("networkType", "网络类型", IgnoreCollectType.NETWORK_TYPE,NetworkInfoCollector.getInstance()),
    IS_ROAMING("isRoaming", "是否漫游", IgnoreCollectType.IS_ROAMING,NetworkInfoCollector.getInstance()),
    BLUETOOTH("bluetooth", "蓝牙mac", IgnoreCollectType.BLUETOOTH,NetworkInfoCollector.getInstance()),
    LOCAL_CODE("localCode", "本地IP", IgnoreCollectType.LOCAL_CODE,NetworkInfoCollector.getInstance()),
    /**
     * Hidden by the LOCAL_CODE mask type rather than a type of its own.
     */
    IP_INFO_HASH("ipInfoHash", "ip信息", IgnoreCollectType.LOCAL_CODE,NetworkInfoCollector.getInstance(),true),
    NETWORK_OPERATOR("networkOperator", "MCC +跨国公司的注册网络运营商", IgnoreCollectType.NETWORK_OPERATOR,NetworkInfoCollector.getInstance()),
    PHONE_TYPE("phoneType", "SIM卡提供的移动国家码和移动网络码", IgnoreCollectType.PHONE_TYPE,NetworkInfoCollector.getInstance()),
    SIM_COUNTRY_ISO("simCountry", "SIM卡运营商的国家代码", IgnoreCollectType.SIM_COUNTRY,NetworkInfoCollector.getInstance()),
    NETWORK_COUNTRY_ISO("networkCountry", "注册的网络运营商的国家代码", IgnoreCollectType.NETWORK_COUNTRY,NetworkInfoCollector.getInstance()),

    //基站指纹
    BASE_STATION("baseStation", "当前基站信息", IgnoreCollectType.STATION,CellCollector.getInstance(),true),
    NEARBY_BASE_STATION("nearbyBaseStation", "临近基站信息", IgnoreCollectType.STATION,CellCollector.getInstance(),true),
    COORDINATES("coordinates", "经纬度", IgnoreCollectType.COORDINATES,CellCollector.getInstance(),true),

    //环境指纹
    IS_VPN("isVPN", "使用VPN", IgnoreCollectType.VPN,EnvironmentCollector.getInstance()),
    IS_PROXY("isProxy", "使用代理", IgnoreCollectType.PROXY,EnvironmentCollector.getInstance()),
    IS_XPOSED("isXposed", "使用xposed",IgnoreCollectType.XPOSED,EnvironmentCollector.getInstance()),
    XPOSED_TAGS("xposedTags", "xposed标签",IgnoreCollectType.XPOSED,EnvironmentCollector.getInstance()),
    IS_ROOTED("isRooted", "越狱",IgnoreCollectType.ROOT,EnvironmentCollector.getInstance()),
    ROOT_TAGS("rootTags", "越狱标签",IgnoreCollectType.ROOT,EnvironmentCollector.getInstance()),
    IS_VM("isVM", "是否模拟器",IgnoreCollectType.VM,EnvironmentCollector.getInstance()),
    VM_NAME("vmName", "模拟器名称",IgnoreCollectType.VM,EnvironmentCollector.getInstance()),
    VM_TAGS("vmTags", "模拟器标签",IgnoreCollectType.VM,EnvironmentCollector.getInstance()),
    IS_MULTI("isMulti", "多开",IgnoreCollectType.MULTI,EnvironmentCollector.getInstance()),
    MULTI_TAGS("multiTags", "多开标签",IgnoreCollectType.MULTI,EnvironmentCollector.getInstance()),
    IS_DEBUG("isDebug", "调试",IgnoreCollectType.DEBUG,EnvironmentCollector.getInstance()),
    DEBUG_TAGS("debugTags", "调试标签",IgnoreCollectType.DEBUG,EnvironmentCollector.getInstance()),
    ENABLE_ADB("enableAdb", "adb是否可用",IgnoreCollectType.ENABLE_ADB,EnvironmentCollector.getInstance()),
    IS_LOCK("isLock", "手机是否解锁bootloader",IgnoreCollectType.IS_LOCK,EnvironmentCollector.getInstance()),
    IS_MOCK_LOCATION("isMockLocation", "虚拟定位（非root）",IgnoreCollectType.IS_MOCK_LOCATION,EnvironmentCollector.getInstance());

    /**
     * Key used for lookup in getValueByName, as the cache key, and as the key in preCollect's
     * JSON, e.g. "androidID".
     */
    private final String name;
    /**
     * Descriptive label; within this enum it is only returned by getCname.
     */
    private final String cname;
    //屏蔽位，0 表示不可通过配置屏蔽
    private final long type;
    /**
     * Shared collector. collect(this) lets one collector serve many constants.
     */
    private final FeatureCollector collector;
    /**
     * Set only by the five-argument constructor; constants built with four arguments keep false.
     */
    private boolean isPre;
    FeatureDict(String name, String cname, long type, FeatureCollector collector) {
        this.name = name;
        this.cname = cname;
        this.type = type;
        this.collector = collector;
    }
    FeatureDict(String name, String cname, long type, FeatureCollector collector,boolean isPre){
        this.name = name;
        this.cname = cname;
        this.type = type;
        this.collector = collector;
        this.isPre = isPre;
    }

    private String collect(){
        //   屏蔽位被配置时不采集；预采集元素从缓存读取，其余直接采集
        if(type!=0 && (DfpConfig.getInstance().getIgnoreCollectType()& type)==type){
            return null;
        }
        if(isPre){
            // Returns whatever FingerprintCache holds for this name, which is fresh only if
            // preCollect has run.
            return FingerprintCache.getInstance().getPreCollectElement(name);
        }else{
            // Passes this constant so that the shared collector can choose which value to produce.
            return collector.collect(this);
        }
    }
    /**
     * Linear scan by exact, case-sensitive name; an unknown name and a masked element both give
     * null, so callers cannot tell them apart.
     */
    public static String getValueByName(String name){
        for (FeatureDict dict : FeatureDict.values()) {
            if (dict.name.equals(name)) {
                return dict.collect();
            }
        }
        return null;
    }
    public static void preCollect(){
        JSONObject json = new JSONObject();
        // 采集所有的预加载的指纹元素
        for (FeatureDict dict : FeatureDict.values()) {
            // Same all-bits mask test as collect, so masked pre elements never reach the cache.
            if(dict.type!=0 && (DfpConfig.getInstance().getIgnoreCollectType()& dict.type)==dict.type){
                continue;
            }
            if(dict.isPre){
                try {
                    // Putting a null value into a JSONObject removes the key, so an element whose
                    // collector returns null is missing from the saved object.
                    json.put(dict.name,dict.collector.collect(dict));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs once after the loop, and saves an empty object when nothing was collected.
        FingerprintCache.getInstance().savePreCollectElements(json);
    }
    public String getCname() {
        return cname;
    }

    public String getName() {
        return name;
    }
    /**
     * Mask bits; 0 for elements that the ignore mask cannot hide.
     */
    public long getType() {
        return type;
    }

    public boolean isPre() {
        return isPre;
    }
}
