/*
 * Stores each key as a UTF-8 file named after the key, in whatever folder getDirectory returns.
 * ExternalFileStore reuses all of this and overrides only getDirectory. Every call first resolves
 * the file through file(key). With no folder, get gives null and put and remove do nothing. I/O
 * failures are logged, never thrown.
 */
package cn.com.dorrario.dfp.store.impl;

import android.content.Context;

import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.store.KeyValueStore;
import cn.com.dorrario.dfp.util.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * One file a key in the app's files directory. A missing key or a failed read gives null.
 */
public class InternalFileStore implements KeyValueStore {

    /**
     * The folder the key files live in, or null when it can't be had.
     */
    protected File getDirectory() {
        Context context = DfpConfig.getInstance().getContext();
        return context == null ? null : context.getFilesDir();
    }

    /**
     * The key is used unchanged as the file name. Null means there is no folder, and each caller
     * checks for it.
     */
    private File file(String key) {
        File directory = getDirectory();
        return directory == null ? null : new File(directory, key);
    }

    @Override
    public String get(String key) {
        File file = file(key);
        // isFile also turns away a directory that happens to carry the key's name.
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.error("read " + key + " failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void put(String key, String value) {
        File file = file(key);
        if (file == null) {
            return;
        }
        try {
            // Creates the folder when needed. If that fails, the write below throws and the
            // failure is logged.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.error("write " + key + " failed: " + e.getMessage());
        }
    }

    @Override
    public void remove(String key) {
        File file = file(key);
        // Removing a key that was never written is not an error. Only a failed delete of an
        // existing file is logged.
        if (file != null && file.exists() && !file.delete()) {
            Logger.error("remove " + key + " failed");
        }
    }
}
