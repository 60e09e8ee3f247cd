/*
 * String get, put and remove contract behind each FingerprintCache store.
 */
package cn.com.dorrario.dfp.store;

public interface KeyValueStore {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

}
