// Stand-in for the Baidu trace SDK's com.baidu.trace.LBSTraceClient. startTrace runs LBSTraceService, which gathers the
// device's fix (android.location.LocationManager, in bd09ll) every gather interval; with trace type 2 each new fix is
// kept, with the listener's custom attributes, as what the trace server would hold. History and entity queries answer
// from those points, or through onRequestFailedCallback where nothing was gathered.
package com.baidu.trace;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.baidu.location.DeviceFix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In this stub, unlike the Baidu trace SDK, which uploads gathered points to Baidu's trace server
 * and answers queries from there, points stay in a static map of this process. Queries therefore
 * see only what this process gathered, and everything is lost when the process ends.
 */
public class LBSTraceClient {
    /** The uploaded points per service and entity, in the order gathered. */
    private static final Map<Long, Map<String, List<JSONObject>>> uploaded = new LinkedHashMap<>();

    private final Context context;
    volatile int gatherInterval = 5;
    private volatile LocationMode locationMode = LocationMode.High_Accuracy;
    private volatile OnTrackListener trackListener;
    private volatile Trace trace;
    private OnStartTraceListener startListener;
    private OnStopTraceListener stopListener;
    private boolean running;
    private long lastFixTime;

    public LBSTraceClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** In seconds; points are kept as they are gathered, so the pack interval changes nothing here. */
    public void setInterval(int gatherInterval, int packInterval) {
        this.gatherInterval = gatherInterval;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    /** 0 http, 1 https: nothing is sent anywhere. */
    public void setProtocolType(int protocolType) {
    }

    public void setOnTrackListener(OnTrackListener listener) {
        trackListener = listener;
    }

    public void startTrace(Trace trace, OnStartTraceListener listener) {
        this.trace = trace;
        startListener = listener;
        LBSTraceService.client = this;
        context.startService(new Intent(context, LBSTraceService.class));
    }

    public void stopTrace(Trace trace, OnStopTraceListener listener) {
        if (!running) {
            listener.onStopTraceFailed(1, "轨迹服务未开启");
            return;
        }
        stopListener = listener;
        context.stopService(new Intent(context, LBSTraceService.class));
    }

    public void onDestroy() {
        trackListener = null;
        startListener = null;
        stopListener = null;
    }

    /** LBSTraceService runs. */
    void started() {
        running = true;
        if (startListener != null) startListener.onTraceCallback(0, "轨迹服务开启成功");
    }

    /** LBSTraceService has stopped. */
    void stopped() {
        running = false;
        if (stopListener != null) stopListener.onStopTraceSuccess();
    }

    /** One gather: the device's fix, kept when it is new and the trace uploads. */
    void gather() {
        Trace traced = trace;
        Location fix = DeviceFix.last(context, locationMode != LocationMode.Battery_Saving,
                locationMode != LocationMode.Device_Sensors);
        if (fix == null || fix.getTime() == lastFixTime) return;
        lastFixTime = fix.getTime();
        if (traced.traceType != 2) return;
        double[] bd = DeviceFix.convert("bd09ll", fix.getLatitude(), fix.getLongitude());
        try {
            JSONObject point = new JSONObject();
            point.put("location", new JSONArray().put(bd[1]).put(bd[0]));
            point.put("loc_time", fix.getTime() / 1000);
            OnTrackListener listener = trackListener;
            Map<?, ?> attrs = listener == null ? null : listener.onTrackAttrCallback();
            if (attrs != null) {
                for (Map.Entry<?, ?> attr : attrs.entrySet()) point.put(String.valueOf(attr.getKey()), attr.getValue());
            }
            synchronized (uploaded) {
                Map<String, List<JSONObject>> entities = uploaded.get(traced.serviceId);
                if (entities == null) uploaded.put(traced.serviceId, entities = new LinkedHashMap<>());
                List<JSONObject> points = entities.get(traced.entityName);
                if (points == null) entities.put(traced.entityName, points = new ArrayList<>());
                points.add(point);
            }
        } catch (JSONException e) {
            // a fix that is no number is not kept
        }
    }

    public void queryHistoryTrack(long serviceId, String entityName, int simpleReturn, int isProcessed,
                                  String processOption, int startTime, int endTime, int pageSize, int pageIndex,
                                  OnTrackListener listener) {
        List<JSONObject> points;
        synchronized (uploaded) {
            Map<String, List<JSONObject>> entities = uploaded.get(serviceId);
            points = entities == null || !entities.containsKey(entityName) ? null : new ArrayList<>(entities.get(entityName));
        }
        if (points == null) {
            listener.onRequestFailedCallback("no track gathered for entity " + entityName + " of service " + serviceId);
            return;
        }
        // In this stub any query asking for a processed track fails. The SDK's server can instead
        // correct the track when isProcessed is 1.
        if (isProcessed != 0) {
            listener.onRequestFailedCallback("track processing needs the trace server");
            return;
        }
        try {
            JSONArray page = new JSONArray();
            int total = 0;
            for (JSONObject point : points) {
                long time = point.getLong("loc_time");
                if (time < startTime || time > endTime) continue;
                if (total++ / pageSize + 1 != pageIndex) continue;
                page.put(simpleReturn == 0 ? point
                        : new JSONObject().put("location", point.get("location")).put("loc_time", time));
            }
            JSONObject answer = new JSONObject().put("status", 0).put("message", "成功").put("entity_name", entityName)
                    .put("total", total).put("size", page.length()).put("points", page);
            listener.onQueryHistoryTrackCallback(answer.toString());
        } catch (JSONException e) {
            listener.onRequestFailedCallback(e.getMessage());
        }
    }

    /**
     * entityNames: comma separated, empty for all; columnKey: "key=value,..." the latest point's attributes must hold;
     * activeTime: the latest point at or after it (seconds); returnType 1: the names alone.
     */
    public void queryEntityList(long serviceId, String entityNames, String columnKey, int returnType, int activeTime,
                                int pageSize, int pageIndex, OnEntityListener listener) {
        Map<String, List<JSONObject>> entities;
        synchronized (uploaded) {
            entities = uploaded.containsKey(serviceId) ? new LinkedHashMap<>(uploaded.get(serviceId)) : null;
        }
        if (entities == null) {
            listener.onRequestFailedCallback("no entity gathered for service " + serviceId);
            return;
        }
        List<String> names = entityNames.isEmpty() ? null : Arrays.asList(entityNames.split(","));
        try {
            JSONArray page = new JSONArray();
            int total = 0;
            for (Map.Entry<String, List<JSONObject>> entity : entities.entrySet()) {
                List<JSONObject> points = entity.getValue();
                JSONObject latest = points.get(points.size() - 1);
                if (names != null && !names.contains(entity.getKey()) || latest.getLong("loc_time") < activeTime
                        || !holds(latest, columnKey)) continue;
                if (total++ / pageSize + 1 != pageIndex) continue;
                JSONObject item = new JSONObject().put("entity_name", entity.getKey());
                if (returnType == 0) item.put("realtime_point", latest);
                page.put(item);
            }
            JSONObject answer = new JSONObject().put("status", 0).put("message", "成功").put("total", total)
                    .put("size", page.length()).put("entities", page);
            listener.onQueryEntityListCallback(answer.toString());
        } catch (JSONException e) {
            listener.onRequestFailedCallback(e.getMessage());
        }
    }

    private static boolean holds(JSONObject point, String columnKey) {
        for (String pair : columnKey.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && !kv[1].equals(point.optString(kv[0].trim(), null))) return false;
        }
        return true;
    }
}
