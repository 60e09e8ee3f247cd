/*
 * Persists the server-issued fingerprint and related values in three KeyValueStore back ends that
 * getStore creates lazily. saveFingerprint writes an encrypted record to shared preferences and
 * copies the cache source to external files unless the STORAGE bit is set in the ignore mask.
 * getUdid and getCacheSource read these values back, looking in preferences first and then in
 * external files, and pass each result through FingerprintValidator. Pre-collected elements are
 * also held in memory, loaded from preferences on first read, and clear removes the entries
 * written here.
 */
package cn.com.dorrario.dfp.store;

import android.text.TextUtils;

import cn.com.dorrario.dfp.IgnoreCollectType;
import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.common.dict.StorageType;
import cn.com.dorrario.dfp.common.result.Constants;
import cn.com.dorrario.dfp.core.FingerprintValidator;
import cn.com.dorrario.dfp.network.obj.FingerprintResponse;
import cn.com.dorrario.dfp.store.impl.ExternalFileStore;
import cn.com.dorrario.dfp.store.impl.InternalFileStore;
import cn.com.dorrario.dfp.store.impl.SharedPrefsStore;
import cn.com.dorrario.dfp.util.Crypto;
import cn.com.dorrario.dfp.util.Logger;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerprintCache {
    /**
     * Keys for preference entries; the two dot-prefixed names below serve as keys in the external
     * file store.
     */
    private final String fingerprintKey = "FINGERPRINT";
    private final String cookieCodeKey = "cookieCode";
    private final String udidKey = "UDID";
    private final String cacheSourceKey = "CACHESOURCE";
    private final String utdidFileName = ".bsutdid";
    private final String cacheSourceFileName = ".bscachesource";
    private final String uuidKey = "UUID";
    private final String configKey = "config";
    private final String permissionKey = "PERMISSION";
    private final String preCollectKey = "preCollectElements";
    /**
     * Each store is created on the first getStore call for its type and then reused.
     */
    private KeyValueStore spStore;
    private KeyValueStore internalStore;
    private KeyValueStore externalStore;
    /**
     * In-memory copy of the pre-collected elements, set by savePreCollectElements or parsed on
     * demand by getPreCollectElement.
     */
    private JSONObject preCollectJson;

    private FingerprintCache() {
    }

    private static class InstanceHolder {
        private static final FingerprintCache INSTANCE = new FingerprintCache();
    }

    public static FingerprintCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void saveFingerprint(final FingerprintResponse response) {
        String fingerprint = response.getFingerprint();
        long expiration = response.getExpiration();
        long timestamp = System.currentTimeMillis();
        String cacheSource = response.getCacheSource();
        // An empty fingerprint leaves every store unchanged; a negative expiration is only logged
        // and is still written.
        if (TextUtils.isEmpty(fingerprint)) {
            Logger.warn("response dfp is null");
            return;
        }
        if (expiration < 0) {
            Logger.warn("expiration time is wrong");
        }
        // Record layout is fingerprint#expiration#cacheSource#timestamp#version; a null
        // cacheSource is concatenated as the text "null".
        String src = fingerprint + "#" + expiration + "#" + cacheSource + "#" + timestamp + "#" + Constants.SDK_VERSION;
        String result = Crypto.getInstance().encrypt(src);
        getStore(StorageType.SP).put(fingerprintKey, result);
        // The cache source is stored twice: encrypted under cookieCode, which getUdid falls back
        // to, and plain under CACHESOURCE, which getCacheSource reads.
        if (cacheSource != null) {
            String encryptCacheSource = Crypto.getInstance().encrypt(cacheSource);
            getStore(StorageType.SP).put(cookieCodeKey, encryptCacheSource);
            getStore(StorageType.SP).put(cacheSourceKey, cacheSource);
            // external files are only written when storage collection is not ignored
            if ((DfpConfig.getInstance().getIgnoreCollectType() & IgnoreCollectType.STORAGE) != IgnoreCollectType.STORAGE) {
                getStore(StorageType.EXTERNAL).put(utdidFileName, encryptCacheSource);
                getStore(StorageType.EXTERNAL).put(cacheSourceFileName, cacheSource);
            }
        }
    }

    public void saveConfig(String config) {
        // An empty or null config is ignored, so the previously saved config stays.
        if (!TextUtils.isEmpty(config)) {
            getStore(StorageType.SP).put(configKey, config);
        }

    }

    public void savePreCollectElements(JSONObject jsonObject) {
        if (jsonObject != null) {
            // The memory copy is set before persisting, so later reads skip parsing the stored
            // string.
            this.preCollectJson = jsonObject;
            getStore(StorageType.SP).put(preCollectKey, jsonObject.toString());
        }
    }

    public String getFingerprint() {
        String fingerPrint = getStore(StorageType.SP).get(fingerprintKey);
        // The stored value is decrypted first; if that yields nothing valid, the raw stored value
        // is returned when it passes validation, otherwise null.
        String decrypted = Crypto.getInstance().decrypt(fingerPrint);
        if (!TextUtils.isEmpty(decrypted) && FingerprintValidator.isValid(decrypted)) {
            return decrypted;
        } else if (FingerprintValidator.isValid(fingerPrint)) {
            return fingerPrint;
        } else {
            return null;
        }
    }

    public void savePermission(String permission) {
        if (!TextUtils.isEmpty(permission)) {
            getStore(StorageType.SP).put(permissionKey, permission);
        }
    }

    public String getUdid() {
        // A value found under UDID is used as is; only the fallback values, from cookieCode and
        // then the external file, may be decrypted.
        String udid = getStore(StorageType.SP).get(udidKey);
        if (TextUtils.isEmpty(udid)) {
            udid = getStore(StorageType.SP).get(cookieCodeKey);
            if (TextUtils.isEmpty(udid)) {
                udid = getStore(StorageType.EXTERNAL).get(utdidFileName);
            }
            if (!TextUtils.isEmpty(udid)) {
                // A 32-character value is taken as plain, any other length is decrypted first.
                if (udid.length() != 32) {
                    udid = Crypto.getInstance().decrypt(udid);
                }
            }
        }
        if (TextUtils.isEmpty(udid)) {
            return null;
        } else if (FingerprintValidator.isValid(udid)) {
            return udid;
        } else {
            return null;
        }
    }



    public String getPreCollectElement(String element) {
        try {
            // Parsing happens only while the memory copy is null; if parsing fails, the copy stays
            // null and the next call tries again.
            if (preCollectJson == null) {
                String elements = getStore(StorageType.SP).get(preCollectKey);
                if (!TextUtils.isEmpty(elements)) {
                    preCollectJson = new JSONObject(elements);
                }
            }
            if (preCollectJson != null) {
                // JSONObject.getString throws on a missing key, so an absent element is logged and
                // null is returned.
                return preCollectJson.getString(element);
            }
        } catch (JSONException ex) {
            Logger.error(ex.getMessage());
        }
        return null;
    }

    public String getCacheSource() {
        // Reads preferences first and falls back to the external file, then returns a flag rather
        // than the source itself.
        String cacheSource = getStore(StorageType.SP).get(cacheSourceKey);
        if (TextUtils.isEmpty(cacheSource)) {
            cacheSource = getStore(StorageType.EXTERNAL).get(cacheSourceFileName);
        }
        Logger.debug("cache source:" + cacheSource);
        if (TextUtils.isEmpty(cacheSource)) {
            return null;
        } else if (FingerprintValidator.isValid(cacheSource)) {
            // "0" when the cached source matches the local udid, otherwise "1"
            if (TextUtils.isEmpty(getUdid()) || !getUdid().equals(cacheSource)) {
                return "1";
            }else {
                return "0";
            }
        } else {
            return null;
        }
    }

    public String getConfig() {
        return getStore(StorageType.SP).get(configKey);
    }

    public String  getPermission() {
        return getStore(StorageType.SP).get(permissionKey);
    }

    public String getUuid() {
        // A random UUID is generated on the first call and persisted, so later calls return the
        // same value until clear removes it.
        String uuid = getStore(StorageType.SP).get(uuidKey);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            getStore(StorageType.SP).put(uuidKey, uuid);
        }
        return uuid;
    }

    /**
     * Removes the cached fingerprint, config and related entries.
     */
    public void clear() {
        // Both the preference entries and their external-file copies are removed; the UDID key and
        // the internal store are left untouched.
        getStore(StorageType.SP).remove(fingerprintKey);
        getStore(StorageType.SP).remove(cookieCodeKey);
        getStore(StorageType.SP).remove(cacheSourceKey);
        getStore(StorageType.EXTERNAL).remove(utdidFileName);
        getStore(StorageType.EXTERNAL).remove(cacheSourceFileName);
        getStore(StorageType.SP).remove(permissionKey);
        getStore(StorageType.SP).remove(configKey);
        getStore(StorageType.SP).remove(preCollectKey);
        getStore(StorageType.SP).remove(uuidKey);
    }


    private KeyValueStore getStore(StorageType type) {
        // A type not listed in the switch falls back to the preference store field as it currently
        // stands.
        KeyValueStore store = spStore;
        switch (type) {
            case SP:
                if (spStore == null) {
                    spStore = new SharedPrefsStore();
                }
                store = spStore;
                break;
            case INTERNAL:
                if (internalStore == null) {
                    internalStore = new InternalFileStore();
                }
                store = internalStore;
                break;
            case EXTERNAL:
                if (externalStore == null) {
                    externalStore = new ExternalFileStore();
                }
                store = externalStore;
                break;
            default:
                break;
        }
        return store;
    }
}
