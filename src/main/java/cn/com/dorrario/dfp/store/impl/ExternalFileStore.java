package cn.com.dorrario.dfp.store.impl;

import android.os.Environment;

import java.io.File;

/**
 * One file a key in external storage. These files outlive a reinstall, which is how a restored
 * or reinstalled app is told apart (cookieSource).
 */
public class ExternalFileStore extends InternalFileStore {

    @Override
    protected File getDirectory() {
        // Only the folder differs. Reading, writing, and null on failure all come from
        // InternalFileStore.
        return Environment.getExternalStorageDirectory();
    }
}
