package cn.com.dorrario.dfp.session;

import cn.com.dorrario.dfp.common.config.DfpConfig;

/**
 * Whether FingerprintCollector's init work (config and pre-collect) has run for this session.
 */
public class SessionManager {
    /**
     * Volatile, so a flag set on the SDK's worker thread is seen by calls from other threads.
     */
    private volatile boolean initialized;

    /**
     * The holder class makes the instance lazily, and only once, on the first getInstance.
     */
    private static class InstanceHolder {
        private static final SessionManager INSTANCE = new SessionManager();
    }

    public static SessionManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Drops the config too, so the next getFingerPrint initialises again.
     */
    public void reset() {
        initialized = false;
        DfpConfig.getInstance().setConfig(null);
    }
}
