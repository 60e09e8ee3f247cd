/*
 * Checks FeatureDict.getValueByName element by element on the Robolectric device, each against the
 * value the framework or a shadow was given. Every test starts from a fresh DfpConfig holding the
 * application context, because the permission checks and the ignore mask are read from there.
 * Permissions and shadow values set inside a test are exactly what the collectors see in that
 * test.
 */
package cn.com.dorrario.dfp.common.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

import cn.com.dorrario.dfp.IgnoreCollectType;
import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.store.FingerprintCache;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Elements as FeatureDict collects them on the Robolectric device.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureDictTest {
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        DfpConfig.setInstance(null);
        DfpConfig.getInstance().setContext(context);
    }

    @Test
    public void elementsComeFromTheDevice() {
        // batteryLevel reads this sticky broadcast's level of 57. No health extra is set, so
        // batteryHealth gives null.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        assertEquals(Build.MODEL, FeatureDict.getValueByName("model"));
        assertEquals(context.getPackageName(), FeatureDict.getValueByName("packageName"));
        // Resolution is the display's pixel width and height joined by '*'.
        assertEquals(metrics.widthPixels + "*" + metrics.heightPixels, FeatureDict.getValueByName("resolution"));
        assertEquals(TimeZone.getDefault().getID(), FeatureDict.getValueByName("timezone"));
        assertEquals("57", FeatureDict.getValueByName("batteryLevel"));
        assertNotNull(FeatureDict.getValueByName("totalMemory"));
        assertNull(FeatureDict.getValueByName("batteryHealth"));
    }

    @Test
    public void maskedOrUnpermittedElementsAreNull() {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setImei("861234567890123");
        // Without READ_PHONE_STATE the IMEI is null, even though the shadow holds one.
        assertNull(FeatureDict.getValueByName("IMEI"));

        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("861234567890123", FeatureDict.getValueByName("IMEI"));

        // The ignore mask wins over a granted permission, and both ignored elements give null.
        DfpConfig.getInstance().setIgnoreCollectType(IgnoreCollectType.IMEI | IgnoreCollectType.RESOLUTION);
        assertNull(FeatureDict.getValueByName("IMEI"));
        assertNull(FeatureDict.getValueByName("resolution"));
    }

    @Test
    public void preElementsAreDetectedOnceAndReadFromTheCache() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperator("46001");
        GsmCellLocation cell = new GsmCellLocation();
        // Operator 46001 splits into MCC 460 and MNC 01. With LAC 21 and cell id 4077 this gives
        // gsm:460,1,4077,21, so the MNC loses its leading zero and the cell id comes before the
        // LAC.
        cell.setLacAndCid(21, 4077);
        shadowOf(telephony).setCellLocation(cell);
        // preCollect detects the pre-elements once and saves them, and later reads come from that
        // saved set.
        FeatureDict.preCollect();

        assertEquals("gsm:460,1,4077,21", FeatureDict.getValueByName("baseStation"));
        // Replacing the saved set with one holding only signId makes baseStation null. This shows
        // these elements are read from the cache, not detected again.
        FingerprintCache.getInstance().savePreCollectElements(new JSONObject().put("signId", "cached"));
        assertEquals("cached", FeatureDict.getValueByName("signId"));
        assertNull(FeatureDict.getValueByName("baseStation"));
    }

    @Test
    public void environmentChecksReportTagsOnlyWithAHit() {
        // With no hits, each flag reads "0" and the matching tags element is null.
        assertEquals("0", FeatureDict.getValueByName("isRooted"));
        assertNull(FeatureDict.getValueByName("rootTags"));
        assertEquals("0", FeatureDict.getValueByName("isDebug"));
        assertNull(FeatureDict.getValueByName("debugTags"));

        // One hit per check: test-keys in the build tags, the debuggable flag, and the qemu system
        // property. After these, the flags read "1" and each tags element is present.
        ShadowBuild.setTags("release-keys,test-keys");
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ShadowSystemProperties.override("ro.kernel.qemu", "1");

        assertEquals("1", FeatureDict.getValueByName("isRooted"));
        assertEquals("010", FeatureDict.getValueByName("rootTags"));
        assertEquals("1", FeatureDict.getValueByName("isDebug"));
        assertEquals("010", FeatureDict.getValueByName("debugTags"));
        assertEquals("1", FeatureDict.getValueByName("isVM"));
        assertEquals("AndroidEmulator", FeatureDict.getValueByName("vmName"));
        assertEquals("tags1:ro.kernel.qemu", FeatureDict.getValueByName("vmTags"));
    }
}
