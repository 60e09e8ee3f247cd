package cn.com.dorrario.dfp.common.dict;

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
 * @ClassName : FeatureDict 指纹元素字典
 */
public enum FeatureDict {
    //通用指纹元素
    CUST_ID("custID", "渠道ID", 0,GeneralCollector.getInstance()),
    /**
     * Every constant calls its collector's getInstance() while this enum is first loaded.
     */
    PLATFORM("platform", "平台", 0,GeneralCollector.getInstance()),
    TIMESTAMP("timestamp", "当前时间", 0,GeneralCollector.getInstance()),
    SDK_VERSION("sdkVersion", "sdk 版本", 0,GeneralCollector.getInstance()),
    COOKIE_CODE("cookieCode", "缓存的加密cookie", 0,GeneralCollector.getInstance()),
    COOKIE_SOURCE("cookieSource", "是否为备份换机", 0,GeneralCollector.getInstance(),true),
    UUID("dfpUUID", "前端随机值", 0,GeneralCollector.getInstance()),

    //应用指纹元素
    ANDROID_ID("androidID", "android id", 131072L,AppInfoCollector.getInstance()),
    PACKAGE_NAME("packageName", "应用包名", 0,AppInfoCollector.getInstance()),
    APP_VERSION("appVersion", "应用版本", 0,AppInfoCollector.getInstance()),
    PERMISSION("permission", "应用权限列表", 0,AppInfoCollector.getInstance()),
    FIRST_INSTALL_TIME("firstInstallTime", "应用第一次安装时间", 0,AppInfoCollector.getInstance()),
    APP_UPDATE_TIME("appUpdateTime", "应用最后一次更新时间", 0,AppInfoCollector.getInstance()),
    APP_INSTALL_POSITION("appInstallPosition", "应用安装的位置", 0,AppInfoCollector.getInstance()),
    SIGN_ID("signId", "应用签名", 16777216L,AppInfoCollector.getInstance(),true),

    //设备指纹元素
    TIME_ZONE("timezone", "时区", 1048576L,DeviceInfoCollector.getInstance()),
    TIME_ZONE_OFFSET("timezoneOffset", "时区偏移", 1048576L,DeviceInfoCollector.getInstance()),
    BRIGHTNESS("brightness", "屏幕亮度", 4194304L,DeviceInfoCollector.getInstance()),
    STARTUP_TIME("startupTime", "开机时间", 0,DeviceInfoCollector.getInstance()),
    DEEP_SLEEP_TIME("deepSleepTime", "深度睡眠时间", 0,DeviceInfoCollector.getInstance()),
    SCREEN_OFF_TIME("screenOffTime", "熄屏时间", 0,DeviceInfoCollector.getInstance()),
    SYSTEM_VERSION("systemVersion", "系统版本", 0,DeviceInfoCollector.getInstance()),
    USER_AGENT("userAgent", "浏览器UA", 0,DeviceInfoCollector.getInstance()),
    RESOLUTION("resolution", "屏幕分辨率", 128L ,DeviceInfoCollector.getInstance()),
    LANGUAGE("language", "语言", 0 ,DeviceInfoCollector.getInstance()),
    CARRIER("carrier", "运营商", 8192L ,DeviceInfoCollector.getInstance()),
    GPS_ENABLE("gpsEnable", "开启GPS", 2048L ,DeviceInfoCollector.getInstance()),
    DEVICE_NAME("deviceName", "手机名称", 32768L ,DeviceInfoCollector.getInstance()),
    AVAILABLE_SD("availableSD", "SD卡可用容量", 67108864L ,DeviceInfoCollector.getInstance()),
    TOTAL_SD("totalSD", "SD卡总容量", 67108864L ,DeviceInfoCollector.getInstance()),
    AVAILABLE_SYSTEM("availableSystem", "系统可用容量", 67108864L ,DeviceInfoCollector.getInstance()),
    TOTAL_SYSTEM("totalSystem", "系统总容量", 67108864L ,DeviceInfoCollector.getInstance()),
    AVAILABLE_MEMORY("availableMemory", "内存可用容量", 67108864L ,DeviceInfoCollector.getInstance()),
    TOTAL_MEMORY("totalMemory", "内存总容量", 67108864L ,DeviceInfoCollector.getInstance()),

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
    DEVICE_TYPE("deviceType", "设备类型", 8589934592L ,HardwareCollector.getInstance()),
    IS_HARMONY("isHarmony", "是否为鸿蒙系统", 17179869184L ,HardwareCollector.getInstance()),
    BATTERY_STATUS("batteryStatus", "充电状态", 2097152L ,HardwareCollector.getInstance()),
    BATTERY_LEVEL("batteryLevel", "电量", 2097152L ,HardwareCollector.getInstance()),
    BATTERY_HEALTH("batteryHealth", "电池健康度", 2097152L ,HardwareCollector.getInstance()),
    BATTERY_TEMPERATURE("batteryTemperature", "电池温度", 2097152L ,HardwareCollector.getInstance()),
    IMEI("IMEI", "IMEI",4L,HardwareCollector.getInstance()),
    IMEIS("IMEIS","IMEIS" ,4L,HardwareCollector.getInstance()),
    IMSI("IMSI", "IMSI",8L,HardwareCollector.getInstance()),
    CPU_NAME("cpuName", "cpu名称", 0,HardwareCollector.getInstance()),
    HAS_SIM_CARD("hasSimCard", "是否包含SIM卡", 0,HardwareCollector.getInstance()),
    SENSOR_LIST_HASH("sensorListHash", "传感器列表", 33554432L,HardwareCollector.getInstance(),true),
    SIM_COUNT("simCount", "sim卡数量", 1099511627776L,HardwareCollector.getInstance()),

    //网络指纹元素
    WIFI_MAC_ADDRESS("wifiMacAddress", "mac地址", 1L,NetworkInfoCollector.getInstance()),
    WIFI_LIST_HASH("wifiListHash", "wifi列表", 32L,NetworkInfoCollector.getInstance(),true),
    CURRENT_WIFI("currentWiFi", "当前链接的wifi", 512L,NetworkInfoCollector.getInstance()),
    NETWORK_TYPE("networkType", "网络类型", 64L,NetworkInfoCollector.getInstance()),
    IS_ROAMING("isRoaming", "是否漫游", 274877906944L,NetworkInfoCollector.getInstance()),
    BLUETOOTH("bluetooth", "蓝牙mac", 2L,NetworkInfoCollector.getInstance()),
    LOCAL_CODE("localCode", "本地IP", 16L,NetworkInfoCollector.getInstance()),
    IP_INFO_HASH("ipInfoHash", "ip信息", 16L,NetworkInfoCollector.getInstance(),true),
    NETWORK_OPERATOR("networkOperator", "MCC +跨国公司的注册网络运营商", 256L,NetworkInfoCollector.getInstance()),
    PHONE_TYPE("phoneType", "SIM卡提供的移动国家码和移动网络码", 1024L,NetworkInfoCollector.getInstance()),
    SIM_COUNTRY_ISO("simCountry", "SIM卡运营商的国家代码", 549755813888L,NetworkInfoCollector.getInstance()),
    NETWORK_COUNTRY_ISO("networkCountry", "注册的网络运营商的国家代码", 8388608L,NetworkInfoCollector.getInstance()),

    //基站指纹
    BASE_STATION("baseStation", "当前基站信息", 4096L,CellCollector.getInstance(),true),
    NEARBY_BASE_STATION("nearbyBaseStation", "临近基站信息", 4096L,CellCollector.getInstance(),true),
    COORDINATES("coordinates", "经纬度", 16384L,CellCollector.getInstance(),true),

    //环境指纹
    IS_VPN("isVPN", "使用VPN", 262144L,EnvironmentCollector.getInstance()),
    IS_PROXY("isProxy", "使用代理", 524288L,EnvironmentCollector.getInstance()),
    IS_XPOSED("isXposed", "使用xposed",268435456L,EnvironmentCollector.getInstance()),
    XPOSED_TAGS("xposedTags", "xposed标签",268435456L,EnvironmentCollector.getInstance()),
    IS_ROOTED("isRooted", "越狱",134217728L,EnvironmentCollector.getInstance()),
    ROOT_TAGS("rootTags", "越狱标签",134217728L,EnvironmentCollector.getInstance()),
    IS_VM("isVM", "是否模拟器",1073741824L,EnvironmentCollector.getInstance()),
    VM_NAME("vmName", "模拟器名称",1073741824L,EnvironmentCollector.getInstance()),
    VM_TAGS("vmTags", "模拟器标签",1073741824L,EnvironmentCollector.getInstance()),
    IS_MULTI("isMulti", "多开",2147483648L,EnvironmentCollector.getInstance()),
    MULTI_TAGS("multiTags", "多开标签",2147483648L,EnvironmentCollector.getInstance()),
    IS_DEBUG("isDebug", "调试",536870912L,EnvironmentCollector.getInstance()),
    DEBUG_TAGS("debugTags", "调试标签",536870912L,EnvironmentCollector.getInstance()),
    ENABLE_ADB("enableAdb", "adb是否可用",34359738368L,EnvironmentCollector.getInstance()),
    IS_LOCK("isLock", "手机是否解锁bootloader",68719476736L,EnvironmentCollector.getInstance()),
    IS_MOCK_LOCATION("isMockLocation", "虚拟定位（非root）",137438953472L,EnvironmentCollector.getInstance());

    private final String name;
    private final String cname;
    //屏蔽位，0 表示不可通过配置屏蔽
    private final long type;
    /**
     * Shared collector. collect(this) lets one collector serve many constants.
     */
    private final FeatureCollector elements;
    /**
     * When true, the value is read from FingerprintCache instead of being collected live. The
     * four-argument constructor leaves this false.
     */
    private boolean isPre;
    FeatureDict(String name, String cname, long type, FeatureCollector elements) {
        this.name = name;
        this.cname = cname;
        this.type = type;
        this.elements = elements;
    }
    FeatureDict(String name, String cname, long type, FeatureCollector elements,boolean isPre){
        this.name = name;
        this.cname = cname;
        this.type = type;
        this.elements = elements;
        this.isPre = isPre;
    }

    /**
     * Returns null when the element is masked. Masked elements are never collected, not even
     * pre-collected ones.
     */
    private String collect(){
        //   屏蔽位被配置时不采集；预采集元素从缓存读取，其余直接采集
        if(type!=0 && (DfpConfig.getInstance().getIgnoreCollectType()& type)==type){
            return null;
        }
        String obj;
        if(isPre){
            obj=FingerprintCache.getInstance().getPreCollectElement(name);
        }else{
            obj= elements.collect(this);
        }
        return obj;
    }
    /**
     * Linear search on the wire name, such as "dfpUUID", not the constant name. Returns null both
     * for an unknown name and for a masked element.
     */
    public static String getValueByName(String name){
        for (FeatureDict dict : FeatureDict.values()) {
            if (dict.name.equals(name)) {
                return dict.collect();
            }
        }
        return null;
    }
    /**
     * Gathers every unmasked isPre element into one JSON object and hands it to the cache.
     */
    public static void preCollect(){
        JSONObject json = new JSONObject();
        // 采集所有的预加载的指纹元素
        for (FeatureDict dict : FeatureDict.values()) {
            if(dict.type!=0 && (DfpConfig.getInstance().getIgnoreCollectType()& dict.type)==dict.type){
                continue;
            }
            if(dict.isPre){
                String s = dict.elements.collect(dict);
                try {
                    // JSONObject.put with a null value drops the key, so a pre element that yields
                    // null is missing from the saved JSON.
                    json.put(dict.name,s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs even when the JSON object is empty, so it can replace earlier cached pre values
        // with nothing.
        FingerprintCache.getInstance().savePreCollectElements(json);
    }
    public String getCname() {
        return cname;
    }

    public String getName() {
        return name;
    }
    public long getType() {
        return type;
    }

    public boolean isPre() {
        return isPre;
    }
}
