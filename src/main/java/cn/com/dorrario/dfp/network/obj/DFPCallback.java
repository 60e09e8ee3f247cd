package cn.com.dorrario.dfp.network.obj;

/**
 * Implemented by the app. Called on the SDK's worker thread with the fingerprint or the error.
 */
public interface DFPCallback {

    /**
     * Runs on the worker thread, so post to the main thread before touching views.
     */
    void onSuccess(String fingerprint);

    void onFailed(int errorCode, String errorMessage);
}
