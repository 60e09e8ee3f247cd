package cn.com.dorrario.dfp.common.result;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the map as given. Neither field is copied or checked for null.
 * @ClassName : CollectResult
 */
public class CollectResult {
    Exception exception;
    ConcurrentHashMap<String,String> data;

    public CollectResult(ConcurrentHashMap<String, String> data, Exception exception) {
        this.exception = exception;
        this.data =data ;

    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void setData(ConcurrentHashMap<String, String> data) {
        this.data = data;
    }

    public ConcurrentHashMap<String, String> getData() {
        return data;
    }
}
