/*
 * Result codes that pair a fixed numeric code with a message that withDetail can rewrite.
 */
package cn.com.dorrario.dfp.common.dict;

public enum ResultCode {
    SUCCESS(1, ""),
    CACHE_SUCCESS(2,""),
    NO_NETWORK(1000, "no network"),
    RESPONSE_ERROR(1002, "The response data is wrong"),
    GET_FINGER_ERROR(1003, "Get fingerPrint exception"),
    TIMEOUT_ERROR(1004, "Time out"),
    REQUEST_ERROR(1005,"Request exception"),
    REQUEST_URL_NULL(1009,"Request url is null"),
    ENCRYPT_REQUEST_BODY_ERROR(1012, "encrypt request body fail"),
    COLLECT_DATA_NULL(2000,"no data collected"),
    CONTEXT_NULL(2001,"context is null")
    ;


    private final int code;
    private String message;

    ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Changes the message on the shared constant itself, so the change stays until the next call.
     * E.g. REQUEST_ERROR.withDetail("a") gives "Request exception :a"; a later call with "b" cuts
     * at one before the colon, which drops the space, and gives "Request exception :b". SUCCESS
     * and CACHE_SUCCESS simply take str.
     */
    public ResultCode withDetail(String str) {
        if (!this.equals(SUCCESS)  && !this.equals(CACHE_SUCCESS)) {
            if (message.contains(":")) {
                message = message.substring(0, message.indexOf(":") - 1);
            }
            str = message + " :" + str;
        }
        message = str;
        return this;
    }


    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
