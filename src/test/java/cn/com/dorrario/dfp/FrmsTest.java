/*
 * Drives the public FRMS calls against an in-process FingerprintServer on a free port. The tests
 * check both what the server received and what the SDK cached. Each test starts from a fresh
 * DfpConfig aimed at that server and a released FRMS, so no fingerprint or config carries over.
 * The server's requests and uploads are read in arrival order.
 */
package cn.com.dorrario.dfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Environment;

import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.network.obj.DFPCallback;
import cn.com.dorrario.dfp.store.FingerprintCache;

import fingerprint.FingerprintServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job of FRMS against the stand-in server, started in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class FrmsTest {
    static final String TEST_KEY = "04517762c5b6ef258ebb1938c63810b4f39f020b8d9ea8d45f83ea4f3eae70377abfd9f9ec7e4da0ccf6c1be5eacbd7862762daa4816e41a9eb425f145a4aaba84";
    private FingerprintServer server;
    private String url;

    /** What one getFingerPrint call answered. */
    static class Answer implements DFPCallback {
        /**
         * Counted down by whichever callback comes. Only the fields that callback sets are filled.
         */
        final CountDownLatch done = new CountDownLatch(1);
        String fingerprint;
        int errorCode;

        @Override
        public void onSuccess(String fingerprint) {
            this.fingerprint = fingerprint;
            done.countDown();
        }

        @Override
        public void onFailed(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            done.countDown();
        }

        /**
         * Fails the test when no callback arrives within 30 seconds. Otherwise it returns this, so
         * fingerPrint can chain it.
         */
        Answer await() throws InterruptedException {
            assertTrue("no callback", done.await(30, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT);
        // Drops the previous test's config, including its URL and ignore mask, so startup builds a
        // new one.
        DfpConfig.setInstance(null);
        server = new FingerprintServer(0);
        url = "http://127.0.0.1:" + server.getPort();
        FRMS.instance().startup(context).setURL(url).setSM2PublicKey(TEST_KEY);
        FRMS.instance().release();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Answer fingerPrint(boolean matchEngine) throws InterruptedException {
        Answer answer = new Answer();
        FRMS.instance().getFingerPrint(0, answer, matchEngine);
        return answer.await();
    }

    @Test
    public void getFingerPrintSendsDeviceElementsCustomizeAndMatchEngine() throws Exception {
        // The custID in the URL's query must arrive in the request as its own element, here shop7.
        FRMS.instance().setURL(url + "?custID=shop7").setDebug(true);
        Answer answer = new Answer();
        // The extra map is merged into the request, and matchEngine true is sent as "1".
        FRMS.instance().getFingerPrintWithElements(0, Collections.singletonMap("orderId", "A17"), answer, true);
        answer.await();

        JSONObject request = server.getRequests().get(0);
        // FingerprintServer answers a SHA-256 hex digest, which is 64 lower-case hex digits.
        assertTrue(answer.fingerprint, answer.fingerprint.matches("[0-9a-f]{64}"));
        assertEquals(Build.MODEL, request.getString("model"));
        assertEquals("shop7", request.getString("custID"));
        assertEquals("A17", request.getString("orderId"));
        assertEquals("1", request.getString("matchEngine"));
        assertEquals(answer.fingerprint, FRMS.instance().getLocalFingerPrint());
    }

    @Test
    public void matchEngineKeepsTheDfpOfAKnownCookie() throws Exception {
        String first = fingerPrint(false).fingerprint;
        // Ignoring the resolution changes one element the server hashes. A fresh computation
        // therefore differs from the first, while matchEngine keeps the value stored under the
        // cookie.
        FRMS.instance().setIgnoreCollectType(IgnoreCollectType.RESOLUTION);

        assertEquals(first, fingerPrint(true).fingerprint);
        assertNotEquals(first, fingerPrint(false).fingerprint);
        // The second request carries the cookie the first answer returned, and matchEngine looks
        // it up.
        assertTrue(server.getRequests().get(1).has("cookieCode"));
    }

    @Test
    public void localFingerPrintIsNullBeforeAnyAndAfterItExpires() throws Exception {
        assertNull(FRMS.instance().getLocalFingerPrint());
        // An expiration of 0 makes the saved record stale at once. The call still succeeds, but
        // the local read gives null.
        server.setExpiration(0);
        assertNotNull(fingerPrint(false).fingerprint);
        assertNull(FRMS.instance().getLocalFingerPrint());
    }

    @Test
    public void releaseDropsTheCacheAndTheNextCallInitialisesAgain() throws Exception {
        fingerPrint(false);
        FRMS.instance().release();

        assertNull(FRMS.instance().getLocalFingerPrint());
        // release also empties the cached server config, and the next call fetches it again.
        assertNull(FingerprintCache.getInstance().getConfig());
        assertNotNull(fingerPrint(false).fingerprint);
        assertNotNull(FingerprintCache.getInstance().getConfig());
    }

    @Test
    public void serverConfigChoosesTheElementsAndAsksForTheUpload() throws Exception {
        // The config lists only brand and isDebug and asks for an upload. So model must be
        // missing, and an upload with statusCode 1 must follow.
        Path config = Files.createTempFile("sdk-config", ".json");
        Files.writeString(config, "{\"elements\":[\"brand\",\"isDebug\"],\"upload\":\"1\"}");
        server.setConfigFile(config);
        FRMS.instance().release();
        fingerPrint(false);

        JSONObject request = server.getRequests().get(0);
        assertEquals(Build.BRAND, request.getString("brand"));
        assertFalse(request.has("model"));
        assertEquals("0", request.getString("isDebug"));
        assertEquals(1, new JSONObject(awaitUpload()).getInt("statusCode"));
    }

    @Test
    public void explicitUrlsOverrideTheServerUrl() throws Exception {
        // The server URL points at a path that does not exist. Success therefore shows that each
        // explicit URL is used in place of one derived from it.
        FRMS.instance().setURL(url + "/missing").setConfigUrl(url + "/public/sdkConfig/get")
                .setGenerateUrl(url + "/public/generate/post").setUploadUrl(url + "/public/collections");

        assertNotNull(fingerPrint(false).fingerprint);
        assertNotNull(awaitUpload());
    }

    /** The upload follows the callback on the SDK's thread. */
    private String awaitUpload() throws InterruptedException {
        // Polls 100 times at 50 ms, about five seconds in all, and gives null if no upload
        // arrived.
        for (int i = 0; i < 100 && server.getUploads().isEmpty(); i++) {
            Thread.sleep(50);
        }
        return server.getUploads().isEmpty() ? null : server.getUploads().get(0);
    }

    @Test
    public void ignoredElementsAreNotSentNorStorageWritten() throws Exception {
        // The flags are OR-ed into one mask. STORAGE keeps the cookie file out of external
        // storage.
        FRMS.instance().setIgnoreCollectType(IgnoreCollectType.ANDROID_ID | IgnoreCollectType.STORAGE);
        fingerPrint(false);

        assertFalse(server.getRequests().get(0).has("androidID"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".bscachesource").exists());
    }

    @Test
    public void errorsFallBackToTheCachedFingerprint() throws Exception {
        DfpConfig.setInstance(null);
        FRMS.instance().startup(RuntimeEnvironment.getApplication()).setSM2PublicKey(TEST_KEY);
        // With no URL set, the call fails with code 1009.
        assertEquals(1009, fingerPrint(false).errorCode);

        DfpConfig.setInstance(null);
        FRMS.instance().startup(RuntimeEnvironment.getApplication()).setURL(url).setSM2PublicKey(TEST_KEY);
        String cached = fingerPrint(false).fingerprint;
        // With the server down, the call still answers the fingerprint the previous call cached.
        server.stop();
        assertEquals(cached, fingerPrint(false).fingerprint);

        FRMS.instance().release();
        // After release there is neither a server nor a cache, giving 1005.
        assertEquals(1005, fingerPrint(false).errorCode);
    }
}
