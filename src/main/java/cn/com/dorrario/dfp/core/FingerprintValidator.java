package cn.com.dorrario.dfp.core;

import java.util.regex.Pattern;

/**
 * Fingerprints, cookies and the cache record are made only of letters, digits, '#', '.', '-' and
 * '_'. Base64 ciphertext is not, so it is never taken for a plain value.
 */
public class FingerprintValidator {
    private static final Pattern VALID = Pattern.compile("[A-Za-z0-9#._-]+");

    public static boolean isValid(String value) {
        // Null and "" are invalid: '+' needs at least one character, and matches() needs the whole
        // value to fit.
        return value != null && VALID.matcher(value).matches();
    }
}
