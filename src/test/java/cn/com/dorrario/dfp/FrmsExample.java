/*
 * Runs the SDK end to end once. It grants the permissions the collectors check, configures FRMS
 * from system properties and asks for a fingerprint. It then waits for either callback, prints the
 * locally cached value and releases. Nothing is asserted, so the run only prints.
 */
package cn.com.dorrario.dfp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import cn.com.dorrario.dfp.network.obj.DFPCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example: a host app on the Robolectric device asks the server at -Ddfp.url for its
 * fingerprint. Not part of mvn test (run it with -Dtest=FrmsExample).
 */
@RunWith(RobolectricTestRunner.class)
public class FrmsExample {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT);
        // dfp.url and dfp.key come from -D options. Without them, setURL and setSM2PublicKey
        // receive null.
        FRMS.instance().startup(context).setURL(System.getProperty("dfp.url"))
                .setSM2PublicKey(System.getProperty("dfp.key")).setDebug(true);

        CountDownLatch done = new CountDownLatch(1);
        FRMS.instance().getFingerPrint(0, new DFPCallback() {
            @Override
            public void onSuccess(String fingerprint) {
                System.out.println("onSuccess " + fingerprint);
                done.countDown();
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                System.out.println("onFailed " + errorCode + " " + errorMessage);
                done.countDown();
            }
        });
        // The await result is ignored. After 30 seconds with no callback, the run goes on and
        // still prints the local fingerprint.
        done.await(30, TimeUnit.SECONDS);
        System.out.println("local fingerprint " + FRMS.instance().getLocalFingerPrint());
        // release drops the cache, and FrmsTest checks that getLocalFingerPrint gives null
        // afterwards.
        FRMS.instance().release();
    }
}
