/*
 * Keeps every key as a string entry in the private preferences file dfp_cache. The preferences are
 * fetched afresh through DfpConfig's context on each call. Without a context, get gives null and
 * put and remove do nothing beyond the warning.
 */
package cn.com.dorrario.dfp.store.impl;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.store.KeyValueStore;
import cn.com.dorrario.dfp.util.Logger;

/**
 * All keys in one SharedPreferences file. Without a context nothing is read or written.
 */
public class SharedPrefsStore implements KeyValueStore {
    private static final String FILE_NAME = "dfp_cache";

    private SharedPreferences preferences() {
        Context context = DfpConfig.getInstance().getContext();
        if (context == null) {
            Logger.warn("no context for shared preferences");
            return null;
        }
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String get(String key) {
        SharedPreferences preferences = preferences();
        return preferences == null ? null : preferences.getString(key, null);
    }

    @Override
    public void put(String key, String value) {
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            // apply commits in the background, so put returns before the value reaches disk. A get
            // in the same process still sees the new value at once.
            preferences.edit().putString(key, value).apply();
        }
    }

    @Override
    public void remove(String key) {
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            preferences.edit().remove(key).apply();
        }
    }
}
