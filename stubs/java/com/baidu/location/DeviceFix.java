// Stand-in helper (no counterpart in the Baidu SDKs): the device's last fix from android.location.LocationManager and the
// conversion of WGS-84 coordinates to GCJ-02 and BD-09 (bd09ll), shared by the location and trace stand-ins.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public final class DeviceFix {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    private DeviceFix() {
    }

    /** The GPS provider's last fix when gps is asked and enabled, else the network provider's; null when none. */
    public static Location last(Context context, boolean gps, boolean network) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (gps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix != null) return fix;
        }
        if (network && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return null;
    }

    /** {latitude, longitude} of a WGS-84 point in coorType: "bd09ll", "wgs84", else gcj02. Outside China both stay WGS-84. */
    public static double[] convert(String coorType, double lat, double lng) {
        if ("wgs84".equals(coorType) || lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[]{lat, lng};
        }
        double x = lng - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        double gcjLat = lat + dLat * 180.0 / (A * (1 - EE) / (magic * sqrtMagic) * Math.PI);
        double gcjLng = lng + dLng * 180.0 / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        if (!"bd09ll".equals(coorType)) return new double[]{gcjLat, gcjLng};
        double xPi = Math.PI * 3000.0 / 180.0;
        double z = Math.sqrt(gcjLng * gcjLng + gcjLat * gcjLat) + 0.00002 * Math.sin(gcjLat * xPi);
        double theta = Math.atan2(gcjLat, gcjLng) + 0.000003 * Math.cos(gcjLng * xPi);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }
}
