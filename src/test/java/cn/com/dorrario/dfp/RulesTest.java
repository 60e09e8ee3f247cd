/*
 * Checks the layers beneath FRMS directly. These are how FingerprintCache stores a server answer
 * and its cookie, how DfpConfig builds each endpoint from a server URL, and how ResultCode takes a
 * detail. setUp gives a fresh DfpConfig the Robolectric context and clears the cache, so each test
 * starts empty.
 */
package cn.com.dorrario.dfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.common.dict.ResultCode;
import cn.com.dorrario.dfp.core.FingerprintValidator;
import cn.com.dorrario.dfp.network.obj.FingerprintResponse;
import cn.com.dorrario.dfp.store.FingerprintCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on: the cache record and cookie, the server URLs, the result messages.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String COOKIE = "0123456789abcdef0123456789abcdef";
    private final FingerprintCache cache = FingerprintCache.getInstance();

    @Before
    public void setUp() {
        DfpConfig.setInstance(null);
        DfpConfig.getInstance().setContext(RuntimeEnvironment.getApplication());
        cache.clear();
    }

    @Test
    public void fingerprintRecordAndCookieAreCached() throws Exception {
        cache.saveFingerprint(new FingerprintResponse("{\"dfp\":\"ab12\",\"expiration\":60,\"cacheSource\":\"" + COOKIE + "\"}"));

        // The cached record joins dfp, expiration, cookie, a run of digits and 7.1.0 with '#'.
        assertTrue(cache.getFingerprint(), cache.getFingerprint().matches("ab12#60#" + COOKIE + "#\\d+#7\\.1\\.0"));
        // getUdid gives back the cacheSource string the server sent.
        assertEquals(COOKIE, cache.getUdid());
        assertEquals("0", cache.getCacheSource());
    }

    @Test
    public void cookieOutlivesWipedPreferencesInExternalStorage() throws Exception {
        cache.saveFingerprint(new FingerprintResponse("{\"dfp\":\"ab12\",\"expiration\":60,\"cacheSource\":\"" + COOKIE + "\"}"));
        // Clearing the preferences file loses the fingerprint record. The cookie survives because
        // it is also kept in external storage.
        RuntimeEnvironment.getApplication().getSharedPreferences("dfp_cache", Context.MODE_PRIVATE).edit().clear().commit();

        assertNull(cache.getFingerprint());
        assertEquals(COOKIE, cache.getUdid());
        assertFalse(FingerprintValidator.isValid("q83v+Qh/AA=="));
    }

    @Test
    public void serverUrlSetsCustIdAndDerivesEachUrl() {
        DfpConfig config = DfpConfig.getInstance();
        config.setServerUrl("http://h/api?custID=shop7&k=1");
        // The query is cut off the base and only custID is carried over, so k=1 is dropped. Each
        // endpoint path gets channel=AND, and the config URL also gets uuid and sdkVersion.
        assertEquals("http://h/api/public/generate/post?channel=AND&custID=shop7", config.getGenerateUrl());
        assertEquals("http://h/api/public/collections?type=1&channel=AND&custID=shop7", config.getCollectionsUrl());
        assertEquals("http://h/api/public/sdkConfig/get?channel=AND&custID=shop7&uuid=" + config.getUuid()
                + "&sdkVersion=7.1.0", config.getSdkConfigUrl());

        DfpConfig.setInstance(null);
        // With no custID in the URL, custID becomes default. An explicit generate URL replaces the
        // derived one but still gets the query parameters.
        DfpConfig.getInstance().setServerUrl("http://h");
        DfpConfig.getInstance().setGenerateUrl("http://g/gen");
        assertEquals("http://g/gen?channel=AND&custID=default", DfpConfig.getInstance().getGenerateUrl());
    }

    @Test
    public void withDetailReplacesTheLastDetail() {
        // Each withDetail replaces the earlier detail instead of appending to it, so the second
        // message ends in y alone. SUCCESS takes the detail as its whole message.
        assertEquals("no network :x", ResultCode.NO_NETWORK.withDetail("x").getMessage());
        assertEquals("no network :y", ResultCode.NO_NETWORK.withDetail("y").getMessage());
        assertEquals("ab12", ResultCode.SUCCESS.withDetail("ab12").getMessage());
    }
}
