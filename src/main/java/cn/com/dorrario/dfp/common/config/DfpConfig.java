/*
 * Holds process-wide SDK settings in one lazily created object that setters fill and getters read.
 * The three endpoint getters build a path from baseUrl when their URL field is empty, store it
 * back into that field, and then append channel and custID query parameters on every call.
 * setServerUrl therefore has to run before the first endpoint getter, otherwise the path built
 * from an unset baseUrl stays in the field for good. getUuid and getElements fall back to
 * FingerprintCache and a built-in element list when nothing was set, and isUploadEnabled reads the
 * server-supplied config object.
 */
package cn.com.dorrario.dfp.common.config;

import android.content.Context;
import android.text.TextUtils;

import cn.com.dorrario.dfp.common.result.Constants;
import cn.com.dorrario.dfp.util.Logger;
import cn.com.dorrario.dfp.util.CommonUtils;
import cn.com.dorrario.dfp.store.FingerprintCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide settings for collection and upload, reached through getInstance().
 * @ClassName : DfpConfig
 */
public class DfpConfig {
    private Context context;

    private String generateUrl;
    private String collectionsUrl;
    private String sdkConfigUrl;
    private String baseUrl;

    private String custId = "default";
    private String uuid ;

    private String key = "04f5a10593348801f8aad282c8e1a2c5b9923a63f78c312716730ee4e0313c39206a07b6194bf9bfdc17199d99376ecaea8dcc49bacb59e527b0eaed664ddf4db8";
    private boolean debug;
    private long memoryTotal;

    /**
     * Bit mask read by FeatureDict, which skips an element only when every bit of that element's
     * type is set here.
     */
    private long ignoreCollectType;


    /**
     * Server-supplied settings; while null, uploads are off and getElements returns the built-in
     * list.
     */
    private JSONObject config;

    /**
     * volatile so the double-checked locking in getInstance keeps other threads from seeing a
     * partly built object.
     */
    private static volatile DfpConfig instance;

    private DfpConfig() {
    }

    public static DfpConfig getInstance() {
        if (instance == null) {
            synchronized (DfpConfig.class) {
                if (instance == null)
                    instance = new DfpConfig();
            }
        }
        return instance;
    }

    /**
     * Replaces the shared object outright for every thread; passing null makes the next
     * getInstance build a fresh one with default values.
     */
    public static void setInstance(DfpConfig config) {
        instance = config;
    }

    public void setIgnoreCollectType(long ignoreCollectType) {
        this.ignoreCollectType = ignoreCollectType;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setGenerateUrl(String generateUrl) {
        this.generateUrl = generateUrl;
    }

    public void setConfig(JSONObject jsonObject) {
        config = jsonObject;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Still returns null, after logging, when setContext was never called, so callers must check.
     */
    public Context getContext() {
        if (context == null) {
            Logger.debug("context is null");
        }
        return context;
    }

    public void setMemoryTotal(long totalMemory) {
        memoryTotal = totalMemory;
    }

    public void setCollectionsUrl(String collectionsUrl) {
        this.collectionsUrl = collectionsUrl;
    }

    public void setSdkConfigUrl(String sdkConfigUrl) {
        this.sdkConfigUrl = sdkConfigUrl;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getGenerateUrl() {
        // The derived path is written back into generateUrl, so later calls skip this branch even
        // if baseUrl changes; e.g. base X gives X/public/generate/post?channel=AND&custID=default.
        if(TextUtils.isEmpty(generateUrl)){
            generateUrl=baseUrl+"/public/generate/post";
        }
        return generateUrl+"?channel="+Constants.PLATFORM+"&custID="+getCustId();
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    public String getCollectionsUrl() {
        if(TextUtils.isEmpty(collectionsUrl)){
            collectionsUrl=baseUrl+"/public/collections";
        }
        // Differs from the generate URL only in path and the extra type=1 parameter.
        return  collectionsUrl+"?type=1&channel="+Constants.PLATFORM+"&custID="+getCustId();
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSdkConfigUrl() {
        if(TextUtils.isEmpty(sdkConfigUrl)){
            sdkConfigUrl=baseUrl+"/public/sdkConfig/get";
        }
        // This URL also carries uuid, which getUuid may load from FingerprintCache, and the SDK
        // version.
        return sdkConfigUrl+"?channel="+Constants.PLATFORM+
                "&custID="+getCustId()+
                "&uuid="+getUuid()+
                "&sdkVersion="+ Constants.SDK_VERSION;

    }

    /**
     * Takes the custID value up to the next '&'. For example "X?custID=abc&k=1" sets custId to
     * "abc". An empty custID, or one without '=', sets custId to "". Without "custID" the whole
     * string becomes baseUrl and custId is left unchanged.
     */
    public void setServerUrl(String serverUrl) {
        if(serverUrl.contains("custID")){
            String[] splits = serverUrl.split("custID=");
            String custID = splits.length > 1 ? splits[1].split("&")[0] : "";
            this.baseUrl=CommonUtils.getBaseUrl(serverUrl);
            this.custId=custID;
        }else{
            this.baseUrl=serverUrl;
        }
    }

    public long getIgnoreCollectType() {
        return ignoreCollectType;
    }

    public String getCustId() {
        return custId;
    }

    public String getKey() {
        return key;
    }

    public int getHalfMemory() {
        // Integer division, then an int cast: memoryTotal 7 gives 3, and halves above 2147483647
        // do not fit in an int.
        return (int)(memoryTotal/2);
    }

    /**
     * Returns the same value as getHalfMemory.
     */
    public int getMemoryQuota() {
        return (int)(memoryTotal/2);
    }

    public int getTimeoutMillis() {
        // 超时固定为10s
        return 1000*10;
    }

    public String getUuid() {
        // Loaded once from FingerprintCache; a null from the cache leaves uuid null, so the next
        // call asks again.
        if(uuid==null) {
            uuid = FingerprintCache.getInstance().getUuid();
        }
        return uuid;
    }

    public boolean isUploadEnabled() {
        if (config == null)
            return false;
        // optString gives an empty string for a missing key, so only an explicit "1" turns uploads
        // on.
        return config.optString("upload").equals("1");
    }

    /**
     * 获取所有指纹元素
     * @return JSONArray
     */
    public JSONArray getElements() {
        // With config set, its list is returned as is, or null when config has no array under
        // "elements".
        if (config != null) {
            return config.optJSONArray("elements");
        } else {
            try {
                // Default element names used before any config is set; the empty array below is
                // reached only if parsing this literal throws.
                return new JSONArray( "[\"cookieCode\",\"androidID\",\"localCode\",\"wifiMacAddress\",\"startupTime\",\"IMEI\",\"IMSI\",\"bluetooth\",\"model\",\"display\",\"fingerprint\",\"deviceName\",\"dfpUUID\",\"cookieSource\",\"baseStation\",\"nearbyBaseStation\",\"coordinates\",\"packageName\",\"appVersion\",\"permission\",\"firstInstallTime\",\"appUpdateTime\",\"deepSleepTime\",\"screenOffTime\",\"systemVersion\",\"userAgent\",\"brightness\",\"resolution\",\"language\",\"carrier\",\"signId\",\"timezone\",\"timezoneOffset\",\"gpsEnable\",\"appInstallPosition\",\"availableSD\",\"totalSD\",\"availableSystem\",\"totalSystem\",\"availableMemory\",\"totalMemory\",\"board\",\"bootLoader\",\"brand\",\"cpuABI\",\"hardware\",\"host\",\"systemID\",\"manufacturer\",\"product\",\"tags\",\"deviceType\",\"isHarmony\",\"batteryStatus\",\"batteryLevel\",\"batteryHealth\",\"batteryTemperature\",\"IMEIS\",\"cpuName\",\"hasSimCard\",\"sensorListHash\",\"wifiListHash\",\"currentWiFi\",\"networkType\",\"isRoaming\",\"ipInfoHash\",\"networkOperator\",\"phoneType\",\"simCountry\",\"simCount\",\"networkCountry\",\"isVPN\",\"isProxy\",\"isXposed\",\"xposedTags\",\"isRooted\",\"rootTags\",\"isVM\",\"vmName\",\"vmTags\",\"isMulti\",\"multiTags\",\"isDebug\",\"debugTags\",\"enableAdb\",\"isLock\",\"isMockLocation\"]");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONArray();
    }

}
