package cn.com.dorrario.dfp;

import android.content.Context;

import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.core.FingerprintCollector;
import cn.com.dorrario.dfp.network.obj.DFPCallback;
import cn.com.dorrario.dfp.session.SessionManager;
import cn.com.dorrario.dfp.store.FingerprintCache;

import java.util.Map;

/**
 * sdk门面类 主要客户端方法调用入口
 */
public class FRMS {

    /**
     * The holder class is loaded only on the first call to instance(). Class loading guarantees
     * that FRMS is built once, even when several threads call it.
     */
    private static class InstanceHolder {
        private static final FRMS INSTANCE = new FRMS();
    }

    public static FRMS instance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 指纹解释： 生成并获取指纹
     *
     * @param delay    延时n毫秒生成指纹
     * @param callback 指纹回调
     */
    public void getFingerPrint(int delay, DFPCallback callback) {
        // Same as the four-argument overload, with no custom fields and the match engine off.
        getFingerPrintWithElements(delay, null, callback, false);
    }

    /**
     * 指纹解释： 生成并获取指纹
     *
     * @param delay    延时n毫秒生成指纹
     * @param callback 指纹回调
     * @param matchEngine 是否使用匹配引擎
     */
    public void getFingerPrint(int delay, DFPCallback callback, boolean matchEngine) {
        getFingerPrintWithElements(delay, null, callback, matchEngine);
    }

    /**
     * 指纹解释： 生成并获取指纹
     *
     * @param delay     延时n毫秒生成指纹
     * @param callback  指纹回调
     * @param customize 自定义字段 如果不需要可以传null
     */
    public void getFingerPrintWithElements(int delay, Map<String, String> customize, DFPCallback callback) {
        getFingerPrintWithElements(delay, customize, callback, false);
    }

    /**
     * 指纹解释： 生成并获取指纹
     *
     * @param delay     延时n毫秒生成指纹
     * @param callback  指纹回调
     * @param customize 自定义字段 如果不需要可以传null
     * @param matchEngine 是否使用匹配引擎
     */
    public void getFingerPrintWithElements(int delay, Map<String, String> customize, DFPCallback callback, boolean matchEngine) {
        // Every getFingerPrint overload ends here. Delay, collection and the callback are all
        // handled by the collector.
        FingerprintCollector.getInstance().collect(delay, customize, callback, matchEngine);
    }


    /**
     * 指纹解释： 获取本地指纹
     *
     * @return 本地指纹
     */
    public String getLocalFingerPrint() {
        return FingerprintCollector.getInstance().getLocalFingerPrint();
    }


    /**
     * 指纹解释： 重置Sdk内部参数
     */
    public void release() {
        // Resets the session, then removes the cached fingerprint, config, uuid and external cache
        // files.
        SessionManager.getInstance().reset();
        FingerprintCache.getInstance().clear();
    }

    /**
     * 指纹解释： 初始化数据
     *
     * @param context 调用类的上下文
     */
    public FRMS startup(Context context) {
        // The context is stored in the config before init runs, so it is already there when the
        // collector initialises.
        DfpConfig.getInstance().setContext(context);
        FingerprintCollector.getInstance().init();
        return this;
    }


    /**
     * 设置产品登录名
     * @param custID 产品登录名
     */
    public FRMS setCustID(String custID) {
        // Each setter writes straight into the shared config and returns this, so calls can be
        // chained after startup.
        DfpConfig.getInstance().setCustId(custID);
        return this;
    }

    /**
     * 设置sm2公钥
     * @param key sm2公钥
     */
    public FRMS setSM2PublicKey(String key) {
        DfpConfig.getInstance().setKey(key);
        return this;
    }

    /**
     * 设置指纹接口请求路径
     * @param url 指纹接口请求路径
     */
    public FRMS setURL(String url) {
        DfpConfig.getInstance().setServerUrl(url);
        return this;
    }

    /**
     * 设置Debug模式
     * @param debug 是否为Debug模式
     */
    public FRMS setDebug(boolean debug) {
        DfpConfig.getInstance().setDebug(debug);
        return this;
    }

    /**
     * 设置配置数据请求地址
     * @param configUrl 配置数据请求地址
     */
    public FRMS setConfigUrl(String configUrl) {
        DfpConfig.getInstance().setSdkConfigUrl(configUrl);
        return this;
    }

    /**
     * 设置数据上传地址
     * @param url 数据上传地址
     */
    public FRMS setUploadUrl(String url) {
        DfpConfig.getInstance().setCollectionsUrl(url);
        return this;
    }

    /**
     * 设置指纹生成接口
     * @param url 指纹生成接口
     */
    public FRMS setGenerateUrl(String url) {
        DfpConfig.getInstance().setGenerateUrl(url);
        return this;
    }

    /**
     * 设置屏蔽指纹字段
     * @param ignoreCollectType 屏蔽字段枚举
     */
    public FRMS setIgnoreCollectType(long ignoreCollectType) {
        DfpConfig.getInstance().setIgnoreCollectType(ignoreCollectType);
        return this;
    }




}
