/*
 * Drives the fingerprint flow on one scheduled worker thread: init schedules session setup,
 * collect schedules a generate run, and tasks run one at a time so they never overlap. A generate
 * run checks the context, sets up the session if that has not happened yet, gathers the configured
 * elements plus the caller's entries, encrypts them, posts them to the server and reports a result
 * code to the callback. On failure finish falls back to the locally cached fingerprint.
 * CollectTimer marks each phase so the timing record can be uploaded at the end. Shared state
 * lives in the DfpConfig, SessionManager, FingerprintCache and CollectTimer singletons.
 */
package cn.com.dorrario.dfp.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.com.dorrario.dfp.callback.Callback;
import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.common.dict.FeatureDict;
import cn.com.dorrario.dfp.common.dict.ResultCode;
import cn.com.dorrario.dfp.common.result.CollectResult;
import cn.com.dorrario.dfp.common.result.CollectTimer;
import cn.com.dorrario.dfp.network.HttpClient;
import cn.com.dorrario.dfp.network.obj.DFPCallback;
import cn.com.dorrario.dfp.network.obj.FingerprintResponse;
import cn.com.dorrario.dfp.session.SessionManager;
import cn.com.dorrario.dfp.store.FingerprintCache;
import cn.com.dorrario.dfp.util.Crypto;
import cn.com.dorrario.dfp.util.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs all SDK work on one worker thread, so init always runs before a collect. Callbacks come on
 * that thread.
 */
public class FingerprintCollector {
    /**
     * startup() returns before the setters chained after it run, so init waits this long for the
     * URL they set.
     */
    private static final int INIT_DELAY_MILLIS = 200;
    /**
     * These names are always written into the request body after the collected data, so they
     * replace any entry with the same name.
     */
    private static final String[] GENERAL_ELEMENTS = {"custID", "platform", "timestamp", "sdkVersion"};
    /**
     * One thread makes the isInitialized check and initSession happen together with respect to
     * other tasks, without locking.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private static class InstanceHolder {
        private static final FingerprintCollector INSTANCE = new FingerprintCollector();
    }

    public static FingerprintCollector getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void init() {
        executor.schedule(() -> {
            // Skipped when a generate run has already done the setup.
            if (!SessionManager.getInstance().isInitialized()) {
                initSession();
            }
        }, INIT_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Cached config, then the server's config, then the pre-collect. Failures are logged.
     */
    private void initSession() {
        DfpConfig config = DfpConfig.getInstance();
        try {
            // The cached config is applied first, so a failed server fetch still leaves the last
            // known config in place.
            String cached = FingerprintCache.getInstance().getConfig();
            if (!TextUtils.isEmpty(cached)) {
                config.setConfig(new JSONObject(cached));
            }
            String body = HttpClient.get(config.getSdkConfigUrl());
            config.setConfig(new JSONObject(body));
            // Reached only after the body has parsed and been applied, so an unparsable reply
            // never replaces the cached copy.
            FingerprintCache.getInstance().saveConfig(body);
        } catch (Exception e) {
            Logger.error("sdk config failed: " + e);
        }
        // Runs, and the session is marked initialized, even when the config fetch failed, so later
        // runs do not retry the fetch.
        FeatureDict.preCollect();
        SessionManager.getInstance().setInitialized(true);
    }

    public void collect(int delay, Map<String, String> customize, DFPCallback callback, boolean matchEngine) {
        // The delay counts in milliseconds from this call.
        executor.schedule(() -> generate(customize, callback, matchEngine), delay, TimeUnit.MILLISECONDS);
    }

    private void generate(Map<String, String> customize, DFPCallback callback, boolean matchEngine) {
        // Marked first so the call timing covers the context check and any session setup.
        CollectTimer.getInstance().markCallStart();
        if (DfpConfig.getInstance().getContext() == null) {
            finish(ResultCode.CONTEXT_NULL.withDetail("call startup first"), callback);
            return;
        }
        if (!SessionManager.getInstance().isInitialized()) {
            initSession();
        }
        // collectElements calls the callback directly, so request and finish run on this worker
        // thread before generate returns.
        collectElements(customize, result -> finish(request(result, matchEngine), callback));
    }

    /**
     * Every configured element that has a value, plus the app's own entries.
     */
    private void collectElements(Map<String, String> customize, Callback callback) {
        CollectTimer.getInstance().markCollectStart();
        // ConcurrentHashMap rejects null keys and values, which is why nulls are filtered before
        // each put.
        ConcurrentHashMap<String, String> data = new ConcurrentHashMap<>();
        Exception exception = null;
        try {
            JSONArray elements = DfpConfig.getInstance().getElements();
            // A null element list adds nothing, and an element whose value is null is left out.
            for (int i = 0; elements != null && i < elements.length(); i++) {
                String name = elements.getString(i);
                String value = FeatureDict.getValueByName(name);
                if (value != null) {
                    data.put(name, value);
                }
            }
            if (customize != null) {
                for (Map.Entry<String, String> entry : customize.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        // Custom entries go in after the configured ones, so a custom key replaces
                        // an element of the same name.
                        data.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (Exception e) {
            // Entries gathered before the failure stay in the map, but request turns any exception
            // into GET_FINGER_ERROR without sending them.
            exception = e;
        }
        CollectTimer.getInstance().markCollectEnd();
        callback.onResult(new CollectResult(data, exception));
    }

    /**
     * Sends the collected elements to the generate URL. The code returned carries its message.
     */
    private ResultCode request(CollectResult result, boolean matchEngine) {
        // The checks run in order: collection exception, empty data, then network, so the first
        // problem found decides the code.
        if (result.getException() != null) {
            return ResultCode.GET_FINGER_ERROR.withDetail(result.getException().toString());
        }
        if (result.getData().isEmpty()) {
            return ResultCode.COLLECT_DATA_NULL.withDetail("elements " + DfpConfig.getInstance().getElements());
        }
        if (!isNetworkAvailable()) {
            return ResultCode.NO_NETWORK.withDetail("no active network");
        }
        String body;
        try {
            JSONObject json = new JSONObject(result.getData());
            for (String name : GENERAL_ELEMENTS) {
                // org.json removes a key whose put value is null, so a general element without a
                // value is left out.
                json.put(name, FeatureDict.getValueByName(name));
            }
            json.put("matchEngine", matchEngine ? "1" : "0");
            body = Crypto.getInstance().sm2Encrypt(json.toString());
        } catch (Exception e) {
            return ResultCode.ENCRYPT_REQUEST_BODY_ERROR.withDetail(e.toString());
        }
        CollectTimer.getInstance().markGenerateStart();
        try {
            // MalformedURLException and SocketTimeoutException extend IOException, so their
            // catches must stay above it to get their own codes.
            FingerprintResponse response = new FingerprintResponse(
                    HttpClient.post(DfpConfig.getInstance().getGenerateUrl(), body));
            // The fingerprint is cached before the success code is built, so a later failed run
            // can fall back to it.
            FingerprintCache.getInstance().saveFingerprint(response);
            return ResultCode.SUCCESS.withDetail(response.getFingerprint());
        } catch (MalformedURLException e) {
            return ResultCode.REQUEST_URL_NULL.withDetail(e.getMessage());
        } catch (SocketTimeoutException e) {
            return ResultCode.TIMEOUT_ERROR.withDetail(e.getMessage());
        } catch (IOException e) {
            return ResultCode.REQUEST_ERROR.withDetail(e.toString());
        } catch (JSONException e) {
            return ResultCode.RESPONSE_ERROR.withDetail(e.getMessage());
        } catch (Exception e) {
            return ResultCode.GET_FINGER_ERROR.withDetail(e.toString());
        } finally {
            // Runs on every path, so the generate phase is closed even on failure.
            CollectTimer.getInstance().markGenerateEnd();
        }
    }

    private boolean isNetworkAvailable() {
        // The context was checked to be non-null in generate before this is reached.
        ConnectivityManager manager = (ConnectivityManager) DfpConfig.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * A failure is answered with the unexpired local fingerprint when there is one. Then the
     * timing record is uploaded when the server's config asks for it.
     */
    private void finish(ResultCode code, DFPCallback callback) {
        if (code != ResultCode.SUCCESS) {
            // The original failure is logged before it may be replaced by the cached fallback.
            Logger.warn(code.getCode() + " " + code.getMessage());
            String local = getLocalFingerPrint();
            if (local != null) {
                code = ResultCode.CACHE_SUCCESS.withDetail(local);
            }
        }
        if (code == ResultCode.SUCCESS || code == ResultCode.CACHE_SUCCESS) {
            // CACHE_SUCCESS also reaches onSuccess, with the cached fingerprint as the message.
            callback.onSuccess(code.getMessage());
        } else {
            callback.onFailed(code.getCode(), code.getMessage());
        }
        CollectTimer timer = CollectTimer.getInstance();
        // Marked after the callback, so the call time includes the callback's own work; the status
        // code stored is the final one, e.g. CACHE_SUCCESS after a fallback.
        timer.markCallEnd();
        timer.setStatusCode(code.getCode());
        if (DfpConfig.getInstance().isUploadEnabled()) {
            try {
                // An upload failure is only logged, since the callback has already been answered;
                // the upload runs on the worker thread and delays any queued task.
                HttpClient.post(DfpConfig.getInstance().getCollectionsUrl(), timer.toJson());
            } catch (Exception e) {
                Logger.error("upload failed: " + e);
            }
        }
    }

    /**
     * The cached record is fingerprint#expiration#cacheSource#timestamp#7.1.0. The fingerprint is
     * returned while now is before timestamp + expiration seconds.
     */
    public String getLocalFingerPrint() {
        String record = FingerprintCache.getInstance().getFingerprint();
        if (record == null) {
            return null;
        }
        try {
            String[] parts = record.split("#");
            // Timestamp is in milliseconds and expiration in seconds: "abc#60#sp#1000000#7.1.0"
            // gives 1000000 + 60 * 1000 = 1060000, so "abc" is returned while now is below
            // 1060000.
            long expiresAt = Long.parseLong(parts[3]) + Long.parseLong(parts[1]) * 1000;
            return System.currentTimeMillis() < expiresAt ? parts[0] : null;
        } catch (RuntimeException e) {
            Logger.warn("cached fingerprint unreadable");
            return null;
        }
    }
}
