package cn.com.dorrario.dfp.collector;

import cn.com.dorrario.dfp.common.dict.FeatureDict;

/**
 * One source of fingerprint elements. A collector answers each FeatureDict constant it owns and
 * null for the others.
 */
public interface FeatureCollector {

    /**
     * Null means another collector owns the constant, not that the value is empty.
     */
    String collect(FeatureDict featureName);
}
