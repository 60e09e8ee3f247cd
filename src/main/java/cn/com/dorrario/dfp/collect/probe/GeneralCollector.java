package cn.com.dorrario.dfp.collect.probe;

import cn.com.dorrario.dfp.collector.FeatureCollector;
import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.common.dict.FeatureDict;
import cn.com.dorrario.dfp.common.result.Constants;
import cn.com.dorrario.dfp.store.FingerprintCache;
import cn.com.dorrario.dfp.util.Logger;

/**
 * Collects the general elements: channel, platform, SDK version, time and the cached cookie and
 * uuid. Cache reads return null when the cache holds nothing or cannot be read.
 */
public class GeneralCollector implements FeatureCollector {

    private static class InstanceHolder {
        public static final GeneralCollector INSTANCE = new GeneralCollector();
    }

    public static GeneralCollector getInstance() {
        return GeneralCollector.InstanceHolder.INSTANCE;
    }

    /**
     * The cookie the server issued earlier, from preferences or the external backup.
     */
    private String detectCookieCode() {
        try {
            return FingerprintCache.getInstance().getUdid();
        } catch (Exception e) {
            Logger.error("cookieCode collect error");
            return null;
        }
    }

    /**
     * "0" when the cached cookie source matches the local cookie, "1" when it does not (a restored
     * backup or a new device).
     */
    private String detectCookieSource() {
        try {
            return FingerprintCache.getInstance().getCacheSource();
        } catch (Exception e) {
            Logger.error("cookieSource collect error");
            return null;
        }
    }

    private String detectUuid() {
        try {
            return DfpConfig.getInstance().getUuid();
        } catch (Exception e) {
            Logger.error("dfpUUID collect error");
            return null;
        }
    }

    @Override
    public String collect(FeatureDict featureName) {
        switch (featureName) {
            case CUST_ID:
                return DfpConfig.getInstance().getCustId();
            case PLATFORM:
                return Constants.PLATFORM;
            case SDK_VERSION:
                return Constants.SDK_VERSION;
            case TIMESTAMP:
                return String.valueOf(System.currentTimeMillis());
            case COOKIE_CODE:
                return detectCookieCode();
            case COOKIE_SOURCE:
                return detectCookieSource();
            case UUID:
                return detectUuid();
            default:
                break;
        }
        return null;
    }
}
