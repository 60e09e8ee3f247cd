package cn.com.dorrario.dfp.network.obj;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The generate answer: {"dfp":"...","expiration":seconds,"cacheSource":"..."}.
 */
public class FingerprintResponse {
    private final String fingerprint;
    private final long expiration;
    private final String cacheSource;

    /**
     * Throws JSONException for a body that is no JSON object or has no dfp.
     */
    public FingerprintResponse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        fingerprint = json.getString("dfp");
        // A missing expiration reads as 0, which the cache treats as already expired (see
        // FrmsTest).
        expiration = json.optLong("expiration");
        // Null, not an empty string, when cacheSource is absent.
        cacheSource = json.optString("cacheSource", null);
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public long getExpiration() {
        return expiration;
    }

    public String getCacheSource() {
        return cacheSource;
    }
}
