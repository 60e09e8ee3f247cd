/*
 * Answers features about the host application: collect maps each FeatureDict value to one detect
 * method, which reads from the context DfpConfig holds at call time. The version, permission,
 * install-time and signature methods share packageInfo, which queries the PackageManager for the
 * app's own package with only the flags that method needs. Each detect method catches its own
 * failures, logs them under the feature's name and returns null.
 */
package cn.com.dorrario.dfp.collect.probe;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.text.TextUtils;

import cn.com.dorrario.dfp.collector.FeatureCollector;
import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.common.dict.FeatureDict;
import cn.com.dorrario.dfp.util.CommonUtils;
import cn.com.dorrario.dfp.util.Logger;

/**
 * Collects the host application's elements: android id, package, version, permissions, install
 * times, install path and signature. Every method returns null when the context or the data is
 * missing.
 */
public class AppInfoCollector implements FeatureCollector {

    /**
     * The holder is initialized by the JVM only on the first getInstance call, so the single
     * instance is created lazily and once.
     */
    private static class InstanceHolder {
        public static final AppInfoCollector INSTANCE = new AppInfoCollector();
    }

    public static AppInfoCollector getInstance() {
        return AppInfoCollector.InstanceHolder.INSTANCE;
    }

    /**
     * Folds null and "" into null so callers see one missing value.
     */
    private static String orNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * The host package's PackageInfo with the given flags, or null without a context.
     */
    private PackageInfo packageInfo(int flags) throws PackageManager.NameNotFoundException {
        Context context = DfpConfig.getInstance().getContext();
        // Flags 0 fill the basic fields, GET_PERMISSIONS fills requestedPermissions and
        // GET_SIGNATURES fills signatures; NameNotFoundException is left to each caller's catch.
        return context == null ? null : context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }

    private String detectAndroidId() {
        try {
            Context context = DfpConfig.getInstance().getContext();
            if (context == null) {
                return null;
            }
            // On Android 8 and later the value is scoped to the app signing key and user, so
            // different apps on one device may read different ids.
            return orNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            Logger.error("androidID collect error");
            return null;
        }
    }

    private String detectPackageName() {
        try {
            Context context = DfpConfig.getInstance().getContext();
            return context == null ? null : orNull(context.getPackageName());
        } catch (Exception e) {
            Logger.error("packageName collect error");
            return null;
        }
    }

    private String detectAppVersion() {
        try {
            PackageInfo info = packageInfo(0);
            // versionName is null when the manifest sets none, and orNull passes that on.
            return info == null ? null : orNull(info.versionName);
        } catch (Exception e) {
            Logger.error("appVersion collect error");
            return null;
        }
    }

    /**
     * The permissions the manifest requests, joined by ",".
     */
    private String detectPermission() {
        try {
            PackageInfo info = packageInfo(PackageManager.GET_PERMISSIONS);
            String[] permissions = info == null ? null : info.requestedPermissions;
            // Lists what the manifest requests, granted or not, in manifest order, e.g.
            // "android.permission.INTERNET,android.permission.CAMERA".
            return permissions == null || permissions.length == 0 ? null : String.join(",", permissions);
        } catch (Exception e) {
            Logger.error("permission collect error");
            return null;
        }
    }

    private String detectFirstInstallTime() {
        try {
            PackageInfo info = packageInfo(0);
            // Milliseconds since the epoch; this stays fixed across updates.
            return info == null ? null : String.valueOf(info.firstInstallTime);
        } catch (Exception e) {
            Logger.error("firstInstallTime collect error");
            return null;
        }
    }

    private String detectAppUpdateTime() {
        try {
            PackageInfo info = packageInfo(0);
            // Changes on every update and equals the first install time when the app was never
            // updated.
            return info == null ? null : String.valueOf(info.lastUpdateTime);
        } catch (Exception e) {
            Logger.error("appUpdateTime collect error");
            return null;
        }
    }

    /**
     * The path of the installed APK, e.g. "/data/app/.../base.apk".
     */
    private String detectAppInstallPosition() {
        try {
            Context context = DfpConfig.getInstance().getContext();
            // sourceDir is the path of the installed base APK.
            return context == null ? null : orNull(context.getApplicationInfo().sourceDir);
        } catch (Exception e) {
            Logger.error("appInstallPosition collect error");
            return null;
        }
    }

    /**
     * SHA-256 hex of the first signing certificate's character form.
     */
    @SuppressWarnings("deprecation")
    private String detectSignId() {
        try {
            PackageInfo info = packageInfo(PackageManager.GET_SIGNATURES);
            Signature[] signatures = info == null ? null : info.signatures;
            // Only the first certificate is used; a missing array or null first entry gives null
            // instead of a digest.
            if (signatures == null || signatures.length == 0 || signatures[0] == null) {
                return null;
            }
            // toCharsString turns the certificate bytes into hex text, and the digest is taken
            // over that text rather than over the raw bytes.
            return CommonUtils.hexDigest(signatures[0].toCharsString());
        } catch (Exception e) {
            Logger.error("signId collect error");
            return null;
        }
    }

    @Override
    public String collect(FeatureDict featureName) {
        // A null featureName throws NullPointerException at this enum switch; values not listed
        // return null.
        switch (featureName) {
            case ANDROID_ID:
                return detectAndroidId();
            case PACKAGE_NAME:
                return detectPackageName();
            case APP_VERSION:
                return detectAppVersion();
            case PERMISSION:
                return detectPermission();
            case FIRST_INSTALL_TIME:
                return detectFirstInstallTime();
            case APP_UPDATE_TIME:
                return detectAppUpdateTime();
            case APP_INSTALL_POSITION:
                return detectAppInstallPosition();
            case SIGN_ID:
                return detectSignId();
            default:
                break;
        }
        return null;
    }
}
