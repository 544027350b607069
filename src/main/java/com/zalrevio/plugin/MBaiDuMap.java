/*
 * Returns the device's current position once per "getCurrentPosition" call through the location
 * SDK's LocationClient. initialize creates the client, registers the listener and applies the
 * options, so all of this is in place before any start. A request stores its callback, checks the
 * fine-location runtime permission on API 23 and above (asking for it if needed), then starts the
 * client on a pool thread. The listener stops the client on its first callback and answers the
 * stored callback, either with coordinates and address details or with the SDK's location type as
 * an error code.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MBaiDuMap extends MCordovaPlugin {
    private static final String TAG = "MBaiDuMap";
    private static final String ACTION_GETCURRENTPOSITION = "getCurrentPosition";
    //声明LocationClient类对象
    private LocationClient mLocationClient = null;
    /**
     * Created when the plugin object is built and registered with the client in initialize.
     */
    private BDLocationListener myListener = new MyLocationListener();

    /**
     * Request code that onRequestPermissionResult matches to recognise this plugin's own
     * permission request.
     */
    private static final int SDK_PERMISSION_REQUEST = 127;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        mLocationClient = new LocationClient(getContext());
        //注册定位监听
        mLocationClient.registerLocationListener(myListener);

        initLocation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the client so no further location requests run after the plugin is destroyed.
        mLocationClient.stop();
    }

    /**
     * Holds the callback of the most recent request only; a second request before a reply
     * overwrites it, so only the latest caller is answered.
     */
    private CallbackContext mCallbackContext;

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
        if (ACTION_GETCURRENTPOSITION.equals(action)) {
            mCallbackContext = callbackContext;
            // From API 23 the permission must be granted at runtime; on older versions it is
            // granted at install, so the client starts directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getPersimmions();
            } else {
                //如果 版本号<23
                startLoaction();
            }
            return true;
        }
        return false;
    }

    private void startLoaction() {
        // start() is called on a Cordova pool thread instead of the calling thread.
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                mLocationClient.start();
            }
        });
    }

    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        // The latitude and longitude sent back are therefore in this coordinate system, with no
        // conversion applied.
        option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系
        int span = 1000;
        // Although a 1000 ms interval means repeated fixes, the listener stops the client on its
        // first callback, so each request gets one reply.
        option.setScanSpan(span);//可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
        option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
        option.setOpenGps(true);//可选，默认false,设置是否使用gps
        option.setLocationNotify(true);//可选，默认false，设置是否当gps有效时按照1S/1次频率输出GPS结果
        option.setIsNeedLocationDescribe(true);//可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
        option.setIsNeedLocationPoiList(true);//可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList里得到
        option.setIgnoreKillProcess(true);//可选，默认true，定位SDK内部是一个SERVICE，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认不杀死
        option.SetIgnoreCacheException(false);//可选，默认false，设置是否收集CRASH信息，默认收集
        option.setEnableSimulateGps(false);//可选，默认false，设置是否需要过滤gps仿真结果，默认需要
        mLocationClient.setLocOption(option);
    }

    private void getPersimmions() {
        // The list only ever receives fine location. If that permission is already granted the
        // client starts now; otherwise it starts later in onRequestPermissionResult.
        ArrayList<String> permissions = new ArrayList<>();
        // 定位精确位置
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            startLoaction();
        }
        if (permissions.size() > 0) {
            cordova.requestPermissions(this, SDK_PERMISSION_REQUEST, permissions.toArray(new String[permissions.size()]));
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws
            JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        // Only the first result is checked, matching the single permission requested; an empty
        // result array produces no reply at all.
        if (requestCode == SDK_PERMISSION_REQUEST && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLoaction();
            } else {
                error(mCallbackContext, "定位失败,未能获取权限");
            }
        }
    }

    class MyLocationListener implements BDLocationListener {
        @Override
        public void onConnectHotSpotMessage(String s, int i) {

        }

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Stops before inspecting the result, whether it succeeds or fails, so later fixes do
            // not send further replies.
            mLocationClient.stop();
            // GPS, network and offline fixes count as success; any other type goes back as an
            // error whose code is that type value.
            if (bdLocation.getLocType() == BDLocation.TypeGpsLocation || bdLocation.getLocType() == BDLocation.TypeNetWorkLocation || bdLocation.getLocType() == BDLocation.TypeOffLineLocation) {
                try {
                    // TODO: 坐标转换
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("latitude", bdLocation.getLatitude());
                    jsonObject.put("longitude", bdLocation.getLongitude());
                    jsonObject.put("address", bdLocation.getAddrStr());
                    JSONObject addressDetailObject = new JSONObject();
                    addressDetailObject.put("streetNumber", bdLocation.getStreetNumber());
                    addressDetailObject.put("streetName", bdLocation.getStreet());
                    addressDetailObject.put("district", bdLocation.getDistrict());
                    addressDetailObject.put("city", bdLocation.getCity());
                    addressDetailObject.put("province", bdLocation.getProvince());
                    addressDetailObject.put("country", bdLocation.getCountry());
                    jsonObject.put("addressDetail", addressDetailObject);
                    success(mCallbackContext, jsonObject);
                } catch (JSONException e) {
                    // A JSON failure is only logged, so the caller gets no reply.
                    e.printStackTrace();
                }

            } else {
                error(mCallbackContext, bdLocation.getLocType(), "定位失败,具体信息请参考百度地图相关错误码");
            }
        }
    }

}
