package cn.com.dorrario.dfp.util;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.com.dorrario.dfp.common.config.DfpConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * @ClassName : CommonUtils
 */
public class CommonUtils {

    /**
     * The URL without its query. For example "http://h/p?custID=a" gives "http://h/p".
     */
    public static String getBaseUrl(String url) {
        // Only the first '?' counts. A url without one comes back unchanged, and a null url
        // throws.
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }

    /**
     * False without a context, so every permission-guarded collector then gives null.
     */
    public static boolean hasPermission(String permission) {
        Context context = DfpConfig.getInstance().getContext();
        // Context.checkSelfPermission needs API 23 or later.
        return context != null
                && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * android.os.SystemProperties is hidden API, so it is reached by reflection.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            // The method is static, hence the null receiver. Any failure here, including a blocked
            // hidden API, gives null.
            return (String) properties.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            Logger.error("system property " + key + " read failed");
            return null;
        }
    }

    /**
     * SHA-256 of the UTF-8 text as lower-case hex, or null for null text.
     */
    public static String hexDigest(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero and reads negative bytes as unsigned (10 gives "0a",
                // -1 gives "ff"), so the result is always 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Logger.error("digest failed");
            return null;
        }
    }
}
