package cn.com.dorrario.dfp.common.dict;

/**
 * Where FingerprintCache keeps a value: shared preferences, app-private files or external storage.
 */
public enum StorageType {
    /**
     * Reordering the constants changes their ordinal() values.
     */
    SP,
    INTERNAL,
    EXTERNAL
}
