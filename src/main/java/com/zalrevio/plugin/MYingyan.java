/*
 * Exposes a tracking client to JavaScript through @Action methods that set gather and pack
 * intervals, location mode and protocol, start and stop a trace, query history and entity lists,
 * and check service, GPS and settings state. initialize creates the client, startTrace builds the
 * Trace that stopTrace needs, and a successful stop replaces the client with a new one. startTrace
 * saves its callback context and notification text in fields. When location permission is missing
 * it only requests it, and onRequestPermissionResult resumes the start from those fields. Query
 * results are sent with keepCallback set, so one JavaScript callback can receive several results.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.LocationMode;
import com.baidu.trace.OnEntityListener;
import com.baidu.trace.OnStartTraceListener;
import com.baidu.trace.OnStopTraceListener;
import com.baidu.trace.OnTrackListener;
import com.baidu.trace.Trace;
import com.zalrevio.core.BaseCordovaPlugin;
import com.zalrevio.core.L;
import com.zalrevio.core.annotation.Action;
import com.zalrevio.plugin.baidu.JsonUtil;
import com.zalrevio.plugin.baidu.KeepAliveService;

import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MYingyan extends BaseCordovaPlugin {
    private static final String TAG = "MYingyan";

    /**
     * Created in initialize and replaced after each successful stop, so code must read the field
     * each time rather than keep a reference.
     */
    private LBSTraceClient client;

    /**
     * 定位权限请求码
     */
    private static final int REQ_PERM_LOCATION = 32;

    /**
     * Null until startTrace reaches its construction; stopTrace returns false while it is null.
     */
    private Trace trace;

    /**
     * One shared instance: each queryEntityList call resets its callback context, so results of an
     * earlier query still pending go to the latest caller.
     */
    private CustomOnEntityListener mCustomOnEntityListener = new CustomOnEntityListener(); //查询实体回调
    //轨迹服务类接口
    private CustomOnTrackListener mCustomOnTrackListener = new CustomOnTrackListener(); //历史轨迹回调

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        client = new LBSTraceClient(getContext());
    }

    @Action("setInterval")
    public void setInterval(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject option = args.getJSONObject(0);

            // Both keys are required; a missing one lands in the catch and its message goes to the
            // callback. Values are passed on without range checks.
            int gatherInterval = option.getInt("gatherInterval");
            int packInterval = option.getInt("packInterval");

            client.setInterval(gatherInterval, packInterval);
            callbackContext.success();
        } catch (JSONException e) {
            Log.v(TAG, "设置上传间隔失败");
            callbackContext.error(e.getMessage());
        }
    }

    @Action("setLocationMode")
    public void setLocationMode(JSONArray args, CallbackContext callbackContext) {
        try {

            JSONObject option = args.getJSONObject(0);

            // Default for codes outside 0 to 2: locationMode 5 matches no case and leaves
            // High_Accuracy.
            LocationMode lm = LocationMode.High_Accuracy;

            switch (option.getInt("locationMode")) {
                case 0:
                    lm = LocationMode.High_Accuracy;
                    break;
                case 1:
                    lm = LocationMode.Battery_Saving;
                    break;
                case 2:
                    lm = LocationMode.Device_Sensors;
                    break;
            }

            client.setLocationMode(lm);
            callbackContext.success();
        } catch (Exception e) {

            Log.v(TAG, "设置上传间隔失败");
            callbackContext.error(e.getMessage());
        }
    }


    //设置上传协议类型
    @Action("setProtocolType")
    public void setProtocolType(JSONArray args, CallbackContext callbackContext) {
        int protocolType;
        try {
            // A missing first argument or key throws, and the catch reports its message.
            protocolType = args.getJSONObject(0).getInt("protocolType");
            client.setProtocolType(protocolType);
            callbackContext.success();
        } catch (Exception e) {
            Log.v(TAG, "设置协议失败");
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Context of the latest startTrace call; the track-failure callback and the permission handler
     * both report through it.
     */
    private volatile CallbackContext mCallbackContext = null;

    /**
     * Kept so the start can resume with the same notification text after a permission request.
     */
    private String androidText;

    //开启服务
    @Action("startTrace")
    public boolean startTrace(JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Outside the try, so a missing first argument throws JSONException out of the method
        // instead of returning false.
        final JSONObject options = args.getJSONObject(0);

        long serviceId;
        String entityName;
        int traceType;

        try {
            serviceId = options.getLong("serviceId");//serviceId必须和鹰眼API控制中心中的一致。

            entityName = options.getString("entityName");
            traceType = options.getInt("operationMode");

            androidText = options.optString("androidText", "正在搜索GPS");

        } catch (JSONException e) {

            Log.v(TAG, "不存在参数");
            // Returns false without sending anything to the callback.
            return false;
        }

        // Stored before the permission check, since onRequestPermissionResult needs it to resume
        // or report denial.
        mCallbackContext = callbackContext;
        //创建Trace参数:entity标识 entityName
        trace = new Trace(getContext(), serviceId, entityName, traceType);


        // 设置定位和推送监听器
        client.setOnTrackListener(new OnTrackListener() {
            // 请求失败回调接口
            @Override
            public void onRequestFailedCallback(String s) {
                Log.v(TAG, "请求失败, 请求查询历史?");
                mCallbackContext.error("onRequestFailedCallback:" + s);
            }

            //添加自定义属性
            @Override
            public Map onTrackAttrCallback() {

                Map customAttr = null;
                try {
                    // customAttr is optional; when absent or not an object the superclass default
                    // is returned instead.
                    JSONObject customAttrJson = options.getJSONObject("customAttr");
                    Log.v(TAG, customAttrJson.toString());
                    customAttr = JsonUtil.json2Map(customAttrJson);
                } catch (JSONException e) {
                    Log.v(TAG, "customAttr 参数");
                    customAttr = super.onTrackAttrCallback();
                }

                return customAttr;
            }
        });

        // Without permission the request is issued and the method still returns true; the start
        // then happens in onRequestPermissionResult.
        if (hasLocationPermission()) {
            invodeStartTrace(androidText, callbackContext);
        }


        return true;
    }

    private void invodeStartTrace(final String androidText, final CallbackContext callbackContext) {
        L.d(TAG, "invodeStartTrace");
        client.startTrace(trace, new OnStartTraceListener() {

            // 开启轨迹服务回调接口（arg0 : 消息编码，arg1 : 消息内容，详情查看类参考）
            @Override
            public void onTraceCallback(int arg0, String arg1) {
                // Started on every start callback, whatever code arg0 carries.
                KeepAliveService.start(getContext(), androidText);
                L.d(TAG, "arg0:" + arg0 + ", arg1:" + arg1);
                // arg0 is forwarded as the result code together with the message arg1.
                callback(arg0, callbackContext, true, arg1);
            }

            // 轨迹服务推送接口（用于接收服务端推送消息，arg0 : 消息类型，arg1 : 消息内容，详情查看类参考）
            @Override
            public void onTracePushCallback(byte arg0, String arg1) {
                Log.v(TAG, "轨迹服务推送,并未使用");
            }
        });
    }

    //关闭服务
    @Action("stopTrace")
    public boolean stopTrace(JSONArray args, final CallbackContext callbackContext) {
        // Calling stop before any start returns false and sends nothing.
        if (client == null || trace == null) {
            return false;
        }
        // Stopped at once, before the outcome of stopTrace arrives.
        KeepAliveService.stop(getContext());

        client.stopTrace(trace, new OnStopTraceListener() {
            // 轨迹服务停止成功
            @Override
            public void onStopTraceSuccess() {
                Log.i(TAG, "onStopTraceSuccess");
                // The client is destroyed only when the stop succeeds, and a new one takes its
                // place for later actions. A failed stop leaves it running.
                client.onDestroy();
                client = new LBSTraceClient(getContext());
                if (callbackContext != null) {
                    callbackContext.success();
                }

            }

            // 轨迹服务停止失败（arg0 : 错误编码，arg1 : 消息内容，详情查看类参考）
            @Override
            public void onStopTraceFailed(int arg0, String arg1) {
                if (callbackContext != null) {
                    callbackContext.error(arg1);
                }
            }
        });

        return true;
    }

    //2、获取历史轨迹

    private class CustomOnTrackListener extends OnTrackListener {

        /**
         * Each query gets its own listener instance, which keeps that query's context.
         */
        private CallbackContext mCallbackContext;

        public void setCallbackContext(CallbackContext callbackContext) {
            this.mCallbackContext = callbackContext;
        }

        @Override
        public void onQueryHistoryTrackCallback(String message) {
            Log.d(TAG, "OnTrackListener onQueryHistoryTrackCallback() called with: message = [" + message + "]");
            PluginResult result = new PluginResult(PluginResult.Status.OK, message);
            // keepCallback keeps the JavaScript callback open for further pages; a failure ends it
            // with error.
            result.setKeepCallback(true);
            mCallbackContext.sendPluginResult(result);
        }

        @Override
        public void onRequestFailedCallback(String message) {
            Log.d(TAG, "OnTrackListener onRequestFailedCallback() called with: arg0 = [" + message + "]");
            mCallbackContext.error(message);
        }
    }


    //查询实体回调
    private class CustomOnEntityListener extends OnEntityListener {

        /**
         * Reset by every queryEntityList call; null until the first one.
         */
        private CallbackContext mCallbackContext;

        public void setCallbackContext(CallbackContext callbackContext) {
            this.mCallbackContext = callbackContext;
        }

        @Override
        public void onRequestFailedCallback(String s) {
            Log.d(TAG, "onRequestFailedCallback() called with: message = [" + s + "]");
            mCallbackContext.error(s);
        }

        @Override
        public void onQueryEntityListCallback(String message) {
            Log.d(TAG, "onQueryEntityListCallback() called with: message = [" + message + "]");
            PluginResult result = new PluginResult(PluginResult.Status.OK, message);
            // Same keepCallback handling as the history listener, so repeated results reach one
            // callback.
            result.setKeepCallback(true);
            mCallbackContext.sendPluginResult(result);
        }
    }

    @Action("getTrackHistory")
    public boolean queryHistoryTrack(JSONArray args, CallbackContext callbackContext) {

        if (null == client) {
            return false;
        } else {

            try {
                JSONObject options = args.getJSONObject(0);

                long serviceId = options.getLong("serviceId");
                String entityName = options.getString("entityName");
                // Optional values default to simpleReturn 0, pageSize 1000, pageIndex 1,
                // "isProcesed" 0 and processOption null.
                int simpleReturn = options.optInt("simpleReturn", 0);
                // startTime and endTime are required; a missing one returns false with no callback
                // result.
                int startTime = options.getInt("startTime");
                int endTime = options.getInt("endTime");

                int pageSize = options.optInt("pageSize", 1000);
                int pageIndex = options.optInt("pageIndex", 1);

                int processed = options.optInt("isProcesed", 0);
                String processOption = options.optString("processOption", null);

                // A fresh listener per call lets each query answer its own caller even if several
                // overlap.
                mCustomOnTrackListener = new CustomOnTrackListener();
                mCustomOnTrackListener.setCallbackContext(callbackContext);
                client.queryHistoryTrack(serviceId, entityName, simpleReturn, processed, processOption, startTime, endTime, pageSize, pageIndex, mCustomOnTrackListener);

            } catch (JSONException e) {
                Log.v(TAG, "不存在参数");
                return false;
            }
        }

        return true;

    }

    @Action("queryEntityList")
    public void queryEntityList(JSONArray args, CallbackContext callbackContext) {
        if (null != client) {

            try {
                JSONObject options = args.getJSONObject(0);

                long serviceId = options.getLong("serviceId");
                String entityNames = options.getString("entityNames");
                // Defaults are columnKey "", returnType 0, pageSize 10 and pageIndex 1; activeTime
                // is required.
                String columnKey = options.optString("columnKey", "");
                int returnType = options.optInt("returnType", 0);
                int activeTime = options.getInt("activeTime");

                int pageSize = options.optInt("pageSize", 10);
                int pageIndex = options.optInt("pageIndex", 1);


                mCustomOnEntityListener.setCallbackContext(callbackContext);
                client.queryEntityList(serviceId, entityNames, columnKey, returnType, activeTime, pageSize, pageIndex, mCustomOnEntityListener);

            } catch (JSONException e) {
                Log.v(TAG, "不存在参数");
                // Unlike queryHistoryTrack, a parsing error here is sent to the callback.
                error(callbackContext, e.getMessage());
                return;
            }

        }

    }


    /**
     * 动态请求权限
     */
    private boolean hasLocationPermission() {

        // Returns true at once when already granted; otherwise the request runs asynchronously and
        // false means the caller must wait for the result handler.
        if (!cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            cordova.requestPermission(this, REQ_PERM_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            L.i(TAG, "请求使用定位权限…");
            return false;
        }

        return true;

    }

    /*
     *Result handler from requesting a permission
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        L.d(TAG, "onRequestPermissionResult:" + requestCode);


        // Results for any other request code are left to the superclass.
        if (requestCode == REQ_PERM_LOCATION) {

            // An empty grantResults array matches no denial and falls through to starting the
            // trace.
            for (int grantResult : grantResults) {
                L.d(TAG, "grantResults:" + grantResult);
                // Any single denial aborts the start and reports an error.
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    L.e(TAG, "请求相机权限失败");
                    if (mCallbackContext != null) {
                        error(mCallbackContext, "请求定位权限失败");
                    }

                    return;
                }
            }

            // Resumes with the text and context saved by the latest startTrace.
            if (mCallbackContext != null) {
                this.invodeStartTrace(androidText, mCallbackContext);
            }


        }

    }

    @Action("isTraceRunning")
    public void isTraceRunning(JSONArray args, CallbackContext callbackContext) {

        //检测LBSTraceService是否存在，  "com.baidu.trace.LBSTraceService"
        ComponentName componentName = new ComponentName(getContext().getPackageName(), "com.baidu.trace.LBSTraceService");
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // At most 1024 running services are returned and searched.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(1024);

        boolean exists = false;
        for (final ActivityManager.RunningServiceInfo runningServiceInfo : serviceList) {
            if (componentName.equals(runningServiceInfo.service)) {
                L.d(TAG, "info.service:" + runningServiceInfo.service.getClassName());
                exists = true;
                break;
            }
        }
        L.d(TAG, "com.baidu.trace.LBSTraceService.exists" + exists);

        success(callbackContext, exists);


    }

    @Action("isGpsOpen")
    public void isGpsOpen(JSONArray args, CallbackContext context) {

        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-based location alone reports false.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        L.d(TAG, "isGpsOpen:" + gpsEnabled);
        success(context, gpsEnabled);
    }

    @Action("openGps")
    public void openGps(JSONArray args, CallbackContext context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Needed when starting an activity outside a task; this action sends no result to its
        // callback.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().startActivity(intent);
    }


}
