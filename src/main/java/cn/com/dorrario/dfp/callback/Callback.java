/*
 * Single-method interface through which a CollectResult is handed to the caller.
 */
package cn.com.dorrario.dfp.callback;

import cn.com.dorrario.dfp.common.result.CollectResult;

/**
 * @ClassName : Callback
 */
public interface Callback {
    void onResult(CollectResult collectResult);
}
