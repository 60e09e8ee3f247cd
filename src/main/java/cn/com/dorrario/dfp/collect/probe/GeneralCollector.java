package cn.com.dorrario.dfp.collect.probe;

import cn.com.dorrario.dfp.collector.FeatureCollector;
import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.common.dict.FeatureDict;
import cn.com.dorrario.dfp.common.result.Constants;
import cn.com.dorrario.dfp.store.FingerprintCache;

/**
 * Collects the general elements: channel, platform, SDK version, time and the cached cookie and
 * uuid. Cache reads return null when the cache holds nothing or cannot be read.
 */
public class GeneralCollector implements FeatureCollector {

    /**
     * Holder idiom: the instance is created lazily and exactly once, on the first getInstance
     * call.
     */
    private static class InstanceHolder {
        public static final GeneralCollector INSTANCE = new GeneralCollector();
    }

    public static GeneralCollector getInstance() {
        return GeneralCollector.InstanceHolder.INSTANCE;
    }

    @Override
    public String collect(FeatureDict featureName) {
        switch (featureName) {
            case CUST_ID:
                // Passed on exactly as DfpConfig holds it, null included. Unlike the other
                // collectors, an empty value is not mapped to null.
                return DfpConfig.getInstance().getCustId();
            case PLATFORM:
                return Constants.PLATFORM;
            case SDK_VERSION:
                return Constants.SDK_VERSION;
            case TIMESTAMP:
                // Read at the moment of the call, so each collect call returns a different value.
                return String.valueOf(System.currentTimeMillis());
            case COOKIE_CODE:
                // the cookie the server issued earlier, from preferences or the external backup
                return FingerprintCache.getInstance().getUdid();
            case COOKIE_SOURCE:
                // "0" when the cached cookie source matches the local cookie, else "1"
                return FingerprintCache.getInstance().getCacheSource();
            case UUID:
                return DfpConfig.getInstance().getUuid();
            default:
                break;
        }
        return null;
    }
}
