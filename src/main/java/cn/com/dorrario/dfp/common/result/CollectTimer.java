/*
 * Records wall-clock marks for a call, for element collection and for fingerprint generation in
 * one shared object. It then reports the differences, together with status and identity fields, as
 * JSON. Each start and end mark must be set before toJson; an unset mark stays 0, so its
 * difference equals the other raw timestamp or its negative. toJson resets every field, so each
 * report covers one run.
 */
package cn.com.dorrario.dfp.common.result;

import cn.com.dorrario.dfp.collect.probe.AppInfoCollector;
import cn.com.dorrario.dfp.c.probe.NetworkInfoCollector;
import cn.com.dorrario.dfp.common.config.DfpConfig;
import cn.com.dorrario.dfp.common.dict.FeatureDict;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectTimer {
    private long callStart;         // 接口调用开始时间
    private long callEnd;           // 接口调用结束时间

    private long collectStart;      //采集元素开始时间
    private long collectEnd;        //采集元素结束时间

    private long generateStart;      //指纹生成开始时间
    private long generateEnd;        //指纹生成结束时间
    private int statusCode;
    /**
     * All callers share these plain fields, so runs must not overlap or they overwrite each
     * other's marks.
     */
    private static final CollectTimer INSTANCE = new CollectTimer();

    public static CollectTimer getInstance() {
        return INSTANCE;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode=statusCode;
    }

    public void markCallStart() {    //调用开始标记
        callStart = System.currentTimeMillis();
    }

    public void markCallEnd() {      //调用结束标记
        callEnd = System.currentTimeMillis();
    }

    public void markCollectStart() { //采集指纹元素开始标记
        collectStart = System.currentTimeMillis();
    }

    public void markCollectEnd() {   //采集指纹元素结束标记
        collectEnd = System.currentTimeMillis();
    }

    public void markGenerateStart() { //指纹生成开始标记
        generateStart=System.currentTimeMillis();
    }
    public void markGenerateEnd(){
        generateEnd=System.currentTimeMillis();
    }

    public String toJson() {         //封装产生json
        JSONObject json = new JSONObject();
        try {
            json.put("statusCode", statusCode);  //状态码
            json.put("platform", Constants.PLATFORM);   //平台
            json.put("custID", DfpConfig.getInstance().getCustId());  //custID
            json.put("uuid", DfpConfig.getInstance().getUuid());      //uuid
            // Calls the collectors directly, so DfpConfig's ignore mask does not apply to these
            // two fields.
            json.put("packageName", AppInfoCollector.getInstance().collect(FeatureDict.PACKAGE_NAME));  //包名
            json.put("network", NetworkInfoCollector.getInstance().collect(FeatureDict.NETWORK_TYPE));  //network
            json.put("sdkVersion", Constants.SDK_VERSION);    //sdk版本
            // E.g. callStart 1000 and callEnd 1350 give 350.
            json.put("callTime", callEnd - callStart); //接口调用时间
            json.put("generateTime", generateEnd - generateStart); //指纹生成时间
            json.put("collectTime", collectEnd - collectStart);    //采集指纹元素耗时
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reset();              //json产生之后，需要将timer状态重置
        return json.toString();
    }
    public void reset(){       //timer状态重置
        callStart=0;
        callEnd = 0;
        collectStart = 0;
        collectEnd=0;
        statusCode=0;
        generateStart=0;
        generateEnd=0;
    }
}
