/*
 * Fixed SDK identifiers used in URLs and reports, plus a volatile global enable flag.
 */
package cn.com.dorrario.dfp.common.result;

/**
 * @ClassName : Constants
 */
public class Constants {

    /**
     * sdk版本号
     */
    public static final String SDK_VERSION = "7.1.0";
    public static final String PLATFORM = "AND";
    public static volatile boolean ENABLED = true;

}
